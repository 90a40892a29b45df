package app.clipboard;

import android.view.Surface;

import io.flutter.view.TextureRegistry;

/**
 * Holds the last clipboard image: its URI key, the clip timestamp and the PNG bytes. Used as a
 * surface callback, the key holds the owning decoder, the generation its surface generation and
 * the value the surface producer.
 */
public final class ClipboardImageSlot implements TextureRegistry.SurfaceProducer.Callback {
    /**
     * Fields are untyped because the slot serves both as image holder and as surface callback.
     */
    public long generation;
    public Object key;
    public Object value;

    /**
     * Synchronized with setPending and with getClipboard's read, so readers never see a mixed key,
     * generation and value.
     */
    public synchronized void clear() {
        key = null;
        generation = 0L;
        value = null;
    }

    public synchronized void setPending(String key, long generation, byte[] bytes) {
        this.key = key;
        this.generation = generation;
        value = bytes;
    }

    @Override
    public void onSurfaceAvailable() {
        // In the callback role, key must be a VideoDecoder and value a SurfaceProducer, or these
        // casts throw.
        VideoDecoder decoder = (VideoDecoder) key;
        // Attaches only while the decoder is attached, not closed and still on this slot's
        // generation.
        if (decoder.attached && !decoder.closed && decoder.currentGeneration == generation) {
            Surface surface = ((TextureRegistry.SurfaceProducer) value).getSurface();
            decoder.uiExecutor.post(new AttachSurfaceTask(decoder, generation, surface));
        }
    }

    /** Detaches the surface, unless the decoder has moved on to another generation. */
    @Override
    public void onSurfaceCleanup() {
        VideoDecoder decoder = (VideoDecoder) key;
        if (decoder.currentGeneration != generation) return;
        // A null surface posted to the UI executor detaches the surface.
        decoder.uiExecutor.post(new AttachSurfaceTask(decoder, generation, null));
    }
}
