/*
 * Carries one queued surface change for a VideoDecoder, stamped with the generation current when
 * it was made, so that a later attach or a close can void it.
 */
package app.clipboard;

import android.view.Surface;

/**
 * Runs on the decoder's UI executor: sets the surface the decoder renders to (null detaches it),
 * only while the decoder is open and still on this task's generation.
 */
public final class AttachSurfaceTask implements Runnable {
    public final VideoDecoder decoder;
    public final long generation;
    public final Surface surface;

    public AttachSurfaceTask(VideoDecoder decoder, long generation, Surface surface) {
        this.decoder = decoder;
        this.generation = generation;
        this.surface = surface;
    }

    @Override
    public void run() {
        // This is checked when the task runs, not when it is posted, because an attach or a close
        // may happen in between.
        if (decoder.closed || decoder.currentGeneration != generation) return;
        decoder.surface = surface;
    }
}
