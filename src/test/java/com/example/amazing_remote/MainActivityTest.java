/*
 * Tests MainActivity's wiring under Robolectric with the stub engine. It checks that the clipboard
 * channel and the decoder join on start and close on teardown, and that captured moves, buttons
 * and scroll reach amazing/input with the expected arguments. It also checks that nothing is
 * consumed once capture is lost, and that the decoder follows only its current producer's surface.
 * Capture is toggled through the view root by reflection. Events come from the static event
 * helper, with device 9.
 */
package com.example.amazing_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import app.clipboard.CapturedPointerListener;
import app.clipboard.VideoDecoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;
    private View flutterView;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        flutterView = activity.findViewById(MainActivity.FLUTTER_VIEW_ID);
    }

    @Test
    public void startJoinsTheChannelsAndTheDecoderAndTeardownClosesThem() {
        assertTrue(dart.callFromDart("amazing/clipboard", "getClipboard", null).answered);
        // The producer is cast to the stub renderer's type to reach getSurface and the surface
        // controls that only tests use.
        FlutterRenderer.Producer producer = (FlutterRenderer.Producer) activity.videoDecoder.producer;
        assertSame(producer.getSurface(), activity.videoDecoder.surface);
        assertNotNull(activity.videoDecoder.surface);

        controller.pause().stop().destroy();
        // After destroy the bridge no longer answers, so the messenger reports notImplemented.
        assertTrue(dart.callFromDart("amazing/clipboard", "getClipboard", null).notImplemented);
        assertTrue(activity.clipboardBridge.closed);
        assertTrue(activity.videoDecoder.closed);
        assertNull(activity.videoDecoder.surface);
    }

    @Test
    public void capturedMovesAreSentAsRelativeDeltas() {
        capturePointer(true);
        // With the relative axes set, the deltas are taken from AXIS_RELATIVE_X and
        // AXIS_RELATIVE_Y.
        assertTrue(dispatch(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, 0, 0, 0,
                MotionEvent.AXIS_RELATIVE_X, 3f, MotionEvent.AXIS_RELATIVE_Y, -4f));
        // A relative mouse that leaves the relative axes at zero reports its deltas as x and y.
        assertTrue(dispatch(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, 0, 5f, 6f));
        // A move of zero sends nothing but is consumed.
        assertTrue(dispatch(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, 0, 0, 0));
        List<MethodCall> calls = dart.receivedByDart("amazing/input");
        assertEquals(2, calls.size());
        assertEquals("mouseMoveRelative", calls.get(0).method);
        // The axis floats arrive as doubles, and deviceId 9 comes from the event helper.
        assertEquals(Map.of("deltaX", 3.0, "deltaY", -4.0, "deviceId", 9), calls.get(0).arguments);
        assertEquals(Map.of("deltaX", 5.0, "deltaY", 6.0, "deviceId", 9), calls.get(1).arguments);
        // The zero move is not counted, so the count is 2.
        assertEquals(2, activity.capturedMoveCount);
    }

    @Test
    public void capturedButtonsAndScrollAreSent() {
        capturePointer(true);
        int[] buttons = {MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY, MotionEvent.BUTTON_BACK,
                MotionEvent.BUTTON_FORWARD};
        for (int button : buttons) {
            assertTrue(dispatch(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, button, 0, 0));
            assertTrue(dispatch(MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, button, 0, 0));
        }
        // The primary button is neither consumed nor sent, so only 8 button calls arrive.
        assertFalse(dispatch(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY,
                0, 0));
        assertTrue(dispatch(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 0, 0,
                MotionEvent.AXIS_VSCROLL, 1f));
        // A scroll with no axis value is not consumed and sends nothing.
        assertFalse(dispatch(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 0, 0));

        List<MethodCall> calls = dart.receivedByDart("amazing/input");
        assertEquals(9, calls.size());
        for (int i = 0; i < 8; i++) {
            assertEquals("mouseButton", calls.get(i).method);
            // Calls alternate press and release for each button, so i from 0 to 7 gives button
            // numbers 1,1,2,2,3,3,4,4. Secondary is 1, tertiary 2, back 3 and forward 4.
            assertEquals(Map.of("button", i / 2 + 1, "pressed", i % 2 == 0, "deviceId", 9), calls.get(i).arguments);
        }
        assertEquals("mouseScroll", calls.get(8).method);
        // VSCROLL of 1 becomes a deltaY of -100.0, so the sign is flipped and the value scaled by
        // 100.
        assertEquals(Map.of("deltaX", 0.0, "deltaY", -100.0, "deviceId", 9), calls.get(8).arguments);
    }

    @Test
    public void nothingIsConsumedOnceCaptureIsLost() {
        capturePointer(true);
        capturePointer(false);
        assertFalse(activity.pointerCaptured);
        // An event that still arrives goes straight to the listener, as Android may deliver it late.
        View.OnCapturedPointerListener listener = new CapturedPointerListener(activity);
        MotionEvent move = event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, 0, 0, 0,
                MotionEvent.AXIS_RELATIVE_X, 3f);
        // A fresh listener sees pointerCaptured false and declines the event, sending nothing.
        assertFalse(listener.onCapturedPointer(flutterView, move));
        assertTrue(dart.receivedByDart("amazing/input").isEmpty());
    }

    @Test
    public void decoderFollowsTheProducerSurfaceOfItsGeneration() {
        VideoDecoder decoder = activity.videoDecoder;
        FlutterRenderer.Producer producer = (FlutterRenderer.Producer) decoder.producer;
        // Surface changes land via the main looper, hence the idle before each check.
        producer.cleanUpSurface();
        ShadowLooper.idleMainLooper();
        assertNull(decoder.surface);
        producer.makeSurfaceAvailable();
        ShadowLooper.idleMainLooper();
        assertSame(producer.getSurface(), decoder.surface);

        // Once the decoder is on a new generation, the old producer's callbacks change nothing.
        FlutterRenderer.Producer next = activity.getFlutterEngine().getRenderer().createSurfaceProducer();
        // attach raises the generation, so the old producer's callback now carries a stale one.
        decoder.attach(next);
        ShadowLooper.idleMainLooper();
        producer.cleanUpSurface();
        producer.makeSurfaceAvailable();
        ShadowLooper.idleMainLooper();
        assertSame(next.getSurface(), decoder.surface);

        // Nor does a surface whose attach is still queued once the decoder is closed.
        next.makeSurfaceAvailable();
        // The available-surface change is still queued when close runs. The closed check drops it,
        // so the surface stays null.
        decoder.close();
        ShadowLooper.idleMainLooper();
        assertNull(decoder.surface);
    }

    /** Plays Android granting or taking away pointer capture from the window. */
    private void capturePointer(boolean captured) {
        Object viewRoot = ReflectionHelpers.callInstanceMethod(flutterView, "getViewRootImpl");
        // getViewRootImpl and dispatchPointerCaptureChanged are hidden, hence the reflection. The
        // looper idle delivers the change before pointerCaptured is read.
        ReflectionHelpers.callInstanceMethod(viewRoot, "dispatchPointerCaptureChanged",
                ClassParameter.from(boolean.class, captured));
        ShadowLooper.idleMainLooper();
        assertEquals(captured, activity.pointerCaptured);
    }

    private boolean dispatch(int action, int source, int actionButton, float x, float y, float... axes) {
        return flutterView.dispatchCapturedPointerEvent(event(action, source, actionButton, x, y, axes));
    }

    /** A mouse event from device 9; axes holds pairs of axis and value. */
    static MotionEvent event(int action, int source, int actionButton, float x, float y, float... axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        for (int i = 0; i < axes.length; i += 2) {
            // Entries come in pairs: the even slot is the axis id, cast back from float, and the
            // odd slot is its value.
            coords.setAxisValue((int) axes[i], axes[i + 1]);
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are metaState 0, buttonState set to the action
        // button, precisions of 1, deviceId 9, edgeFlags 0, the given source and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, actionButton, 1f, 1f, 9, 0, source, 0);
        // obtain takes no action button, so it is set afterwards. Press and release events report
        // it.
        event.setActionButton(actionButton);
        return event;
    }
}
