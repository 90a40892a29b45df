/*
 * A runnable walk-through rather than a check: it asserts nothing and prints what crosses the
 * channels. It writes and reads text over amazing/clipboard, then has the window granted pointer
 * capture and sends one relative mouse move. Finally it prints each call that Dart received on
 * amazing/input.
 */
package com.example.amazing_remote;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.Collections;

/**
 * The start: builds MainActivity under Robolectric and plays the Dart side over its channels.
 * Run with {@code mvn -q test -Dtest=MainActivityExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void run() {
        // setup drives onCreate, so configureFlutterEngine has already joined the channels and the
        // listener.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        BinaryMessenger.Reply written = dart.callFromDart("amazing/clipboard", "setClipboardText",
                Collections.singletonMap("text", "Hello from Dart"));
        System.out.println("setClipboardText -> " + written.value);
        // Text is answered synchronously, so the value can be printed with no executor drain.
        BinaryMessenger.Reply read = dart.callFromDart("amazing/clipboard", "getClipboard", null);
        System.out.println("getClipboard -> " + read.value);

        // Android grants pointer capture to the window; the Flutter view then gets the captured mouse.
        View flutterView = activity.findViewById(MainActivity.FLUTTER_VIEW_ID);
        // Only the system grants capture, so the hidden ViewRootImpl method is reached by
        // reflection. Idling the main looper then delivers the change to onPointerCaptureChanged.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(flutterView, "getViewRootImpl"),
                "dispatchPointerCaptureChanged", ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
        // This uses MainActivityTest's builder, so the move comes from device 9 with relative
        // deltas of 12 and -5.
        MotionEvent move = MainActivityTest.event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, 0, 0, 0,
                MotionEvent.AXIS_RELATIVE_X, 12f, MotionEvent.AXIS_RELATIVE_Y, -5f);
        flutterView.dispatchCapturedPointerEvent(move);
        for (MethodCall call : dart.receivedByDart("amazing/input")) {
            System.out.println("amazing/input <- " + call.method + " " + call.arguments);
        }
        // The event came from MotionEvent.obtain, so it is returned to the pool.
        move.recycle();
    }
}
