/*
 * Wires the app's native parts to the Flutter engine. On configure it builds the clipboard bridge,
 * the input channel, a decoder attached to a new surface producer, and a captured-pointer listener
 * on the Flutter view. On clean-up it closes the bridge and the decoder before the engine goes.
 * Capture is asked for on each focus gain, and pointerCaptured mirrors what the system grants.
 */
package com.example.amazing_remote;

import android.util.Log;

import app.clipboard.CapturedPointerListener;
import app.clipboard.ClipboardBridge;
import app.clipboard.VideoDecoder;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Joins the clipboard channel, the input channel "amazing/input" and the video decoder to the
 * Flutter engine, and forwards the captured mouse of the Flutter view.
 */
public class MainActivity extends FlutterActivity {
    /** Follows onPointerCaptureChanged; CapturedPointerListener consumes nothing while false. */
    public volatile boolean pointerCaptured;
    public MethodChannel inputChannel;
    public int capturedMoveCount;
    public int capturedScrollCount;
    public ClipboardBridge clipboardBridge;
    public VideoDecoder videoDecoder;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        clipboardBridge = new ClipboardBridge(flutterEngine, this);
        inputChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "amazing/input");
        videoDecoder = new VideoDecoder();
        videoDecoder.attach(flutterEngine.getRenderer().createSurfaceProducer());
        // The listener is given the activity itself, so it can read pointerCaptured and send
        // through the channel.
        findViewById(FLUTTER_VIEW_ID).setOnCapturedPointerListener(new CapturedPointerListener(this));
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // These are closed before super, so the bridge stops answering and the producer is
        // released while the engine is still there.
        clipboardBridge.close();
        videoDecoder.close();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Android takes pointer capture away when the window loses focus, so it is requested again
        // on every focus gain.
        if (hasFocus) findViewById(FLUTTER_VIEW_ID).requestPointerCapture();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
        pointerCaptured = hasCapture;
    }

    /** Sends a mouse button change to the Dart side; {@code source} names where it came from in the log. */
    public void sendMouseButton(int button, boolean pressed, int deviceId, String source) {
        MethodChannel channel = inputChannel;
        // The channel is null until configureFlutterEngine has run, and then the button is dropped
        // without a log line.
        if (channel == null) return;
        channel.invokeMethod("mouseButton", MapsKt.mapOf(
                new Pair<String, Object>("button", button),
                new Pair<String, Object>("pressed", pressed),
                new Pair<String, Object>("deviceId", deviceId)), null);
        Log.i("AmazingRemoteInput", "Forwarding " + source + " mouse button " + button + " pressed=" + pressed);
    }
}
