/*
 * Forwards events from a captured mouse to Flutter. Relative moves and wheel scrolls go out on the
 * activity's inputChannel as "mouseMoveRelative" and "mouseScroll", each tagged with the device
 * id. Secondary, middle, back and forward buttons go through activity.sendMouseButton. The
 * listener reads activity.pointerCaptured and increments capturedMoveCount and
 * capturedScrollCount, which here only throttle logging. Returning true consumes an event; false
 * leaves it to the rest of the view system.
 */
package app.clipboard;

import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.example.amazing_remote.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CapturedPointerListener implements View.OnCapturedPointerListener {
    public final MainActivity activity;

    public CapturedPointerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onCapturedPointer(View view, MotionEvent event) {
        // While the activity reports capture as off, every event is left unconsumed.
        if (!activity.pointerCaptured) return false;
        boolean mouseMove = event.getActionMasked() == MotionEvent.ACTION_MOVE
                || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE;
        if (mouseMove) {
            float dx = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
            float dy = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
            // Both relative axes at zero means they carried nothing; getX/getY are used as the
            // delta only in that case and only for SOURCE_MOUSE_RELATIVE events.
            boolean missingRelativeAxes = dx == 0.0F && dy == 0.0F;
            // Relative mice may report their deltas as the event position instead of the relative axes.
            boolean hasRawDeltaFallback = missingRelativeAxes && event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
            if (hasRawDeltaFallback) {
                dx = event.getX();
                dy = event.getY();
            }
            // Zero-delta moves are consumed without being sent or counted.
            if (dx != 0.0F || dy != 0.0F) {
                MethodChannel mouseChannel = activity.inputChannel;
                // With no channel the move is dropped, but it is still counted and may still be
                // logged.
                if (mouseChannel != null) {
                    mouseChannel.invokeMethod("mouseMoveRelative", MapsKt.mapOf(
                            new Pair<String, Object>("deltaX", Double.valueOf(dx)),
                            new Pair<String, Object>("deltaY", Double.valueOf(dy)),
                            new Pair<String, Object>("deviceId", event.getDeviceId())), null);
                }
                activity.capturedMoveCount++;
                int count = activity.capturedMoveCount;
                // Log the first few events, then only every 500th.
                if (count <= 6 || count % 500 == 0) {
                    Log.i("AmazingRemoteInput", "Forwarding captured relative mouse dx=" + dx + " dy=" + dy);
                }
            }
            // Every move event is consumed, even when nothing was sent.
            return true;
        }
        boolean mouseButton = event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
                || event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE;
        if (mouseButton) {
            Integer button = null;
            // Maps the action button to 1 (secondary), 2 (tertiary), 3 (back) or 4 (forward); the
            // primary button and any other button leave it null, fall through to the scroll check
            // and end up unconsumed.
            switch (event.getActionButton()) {
                case MotionEvent.BUTTON_SECONDARY:
                    button = 1;
                    break;
                case MotionEvent.BUTTON_TERTIARY:
                    button = 2;
                    break;
                case MotionEvent.BUTTON_BACK:
                    button = 3;
                    break;
                case MotionEvent.BUTTON_FORWARD:
                    button = 4;
                    break;
            }
            if (button != null) {
                // The boolean is true for a press and false for a release; "captured" tags where
                // the button came from.
                activity.sendMouseButton(button, event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS, event.getDeviceId(), "captured");
                return true;
            }
        }
        boolean mouseScroll = event.getActionMasked() == MotionEvent.ACTION_SCROLL;
        if (!mouseScroll) return false;
        float dx = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        boolean hasScroll = dx != 0.0F || dy != 0.0F;
        // A scroll event with both axes at zero is not consumed.
        if (!hasScroll) return false;
        // Axis values are scaled by 100 and the vertical sign is inverted, so HSCROLL 0.5 and
        // VSCROLL 1.0 become deltaX 50.0 and deltaY -100.0.
        double scrollDx = dx * 100.0;
        double scrollDy = -dy * 100.0;
        MethodChannel mouseChannel = activity.inputChannel;
        if (mouseChannel != null) {
            mouseChannel.invokeMethod("mouseScroll", MapsKt.mapOf(
                    new Pair<String, Object>("deltaX", Double.valueOf(scrollDx)),
                    new Pair<String, Object>("deltaY", Double.valueOf(scrollDy)),
                    new Pair<String, Object>("deviceId", event.getDeviceId())), null);
        }
        // Counted even when no channel was available to send on.
        activity.capturedScrollCount++;
        int count = activity.capturedScrollCount;
        // Log the first few events, then only every 100th.
        if (count <= 6 || count % 100 == 0) {
            Log.i("AmazingRemoteInput", "Forwarding captured mouse scroll dx=" + scrollDx + " dy=" + scrollDy);
        }
        return true;
    }
}
