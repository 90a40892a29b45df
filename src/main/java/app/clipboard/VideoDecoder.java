/*
 * Keeps the surface that decoded frames go to in step with a Flutter SurfaceProducer. attach
 * stores the producer, raises the generation, and installs a ClipboardImageSlot, stamped with that
 * generation, as the producer's callback. close marks the decoder closed, drops the surface and
 * releases the producer.
 */
package app.clipboard;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

/**
 * Renders decoded video to the surface of a Flutter SurfaceProducer. A ClipboardImageSlot in its
 * callback role follows the producer's surface; surface changes run on uiExecutor.
 */
public final class VideoDecoder implements AutoCloseable {
    public final Handler uiExecutor = new Handler(Looper.getMainLooper());
    public volatile boolean attached;
    public volatile boolean closed;

    /** Raised by each attach, so callbacks of an earlier producer change nothing. */
    public volatile long currentGeneration;

    /** The surface rendered to; null while detached. Set on uiExecutor only. */
    public Surface surface;
    public TextureRegistry.SurfaceProducer producer;

    /** Renders to {@code producer}'s surface from now on, following its surface callbacks. */
    public void attach(TextureRegistry.SurfaceProducer producer) {
        this.producer = producer;
        currentGeneration++;
        attached = true;
        ClipboardImageSlot callback = new ClipboardImageSlot();
        callback.key = this;
        callback.generation = currentGeneration;
        callback.value = producer;
        producer.setCallback(callback);
        // This is invoked directly so that the producer's current surface is taken up at once,
        // rather than only on the producer's next callback.
        callback.onSurfaceAvailable();
    }

    @Override
    public void close() {
        // A repeated close does nothing, so the producer is released at most once.
        if (closed) return;
        closed = true;
        surface = null;
        if (producer != null) producer.release();
    }
}
