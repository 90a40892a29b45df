/*
 * Carries one clipboard image read across two threads. A mode 0 instance runs on the bridge's I/O
 * executor and decodes the URI. It then posts a mode 1 instance to the main handler, which
 * finishes the Flutter call. The URI string and timestamp pass through unchanged, so the main
 * thread can record them in imageSlot along with the PNG.
 */
package app.clipboard;

import android.net.Uri;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Mode 0 reads the clipboard image on the I/O thread and posts mode 1, which answers the call on
 * the main thread.
 */
public final class ClipboardTask implements Runnable {
    public final int mode;
    public final ClipboardBridge bridge;
    /**
     * Holds the Uri in mode 0 and the PNG bytes, possibly null, in mode 1.
     */
    public final Object payload;
    public final MethodChannel.Result result;
    public final String uriString;
    public final long timestamp;

    public ClipboardTask(ClipboardBridge bridge, Object payload, MethodChannel.Result result, String uriString,
            long timestamp, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.payload = payload;
        this.result = result;
        this.uriString = uriString;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        if (mode == 0) {
            Uri uri = (Uri) payload;
            byte[] bytes;
            try {
                // Any failure, checked or runtime, becomes null, so the main thread still answers
                // the call.
                bytes = bridge.readImageFromUri(uri);
            } catch (Throwable t) {
                Log.w("AmazingClipboard", "Decoding clipboard image failed", t);
                bytes = null;
            }
            bridge.mainHandler.post(new ClipboardTask(bridge, bytes, result, uriString, timestamp, 1));
            return;
        }
        byte[] bytes = (byte[]) payload;
        // Drop the answer once the bridge is closed.
        if (bridge.closed) return;
        if (bytes == null) {
            result.success(null);
            return;
        }
        // Recorded before answering, so the next read of the same URI and timestamp can reply
        // "unchanged".
        bridge.imageSlot.setPending(uriString, timestamp, bytes);
        result.success(
                MapsKt.mapOf(
                        new Pair<String, Object>("format", "image"),
                        new Pair<String, Object>("png", bytes)));
    }
}
