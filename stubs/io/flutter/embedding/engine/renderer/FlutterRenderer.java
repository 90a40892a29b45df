// Stand-in for Flutter's engine (io.flutter.embedding.engine.renderer.FlutterRenderer), which no
// registry here serves. Its producers hold a real Surface on a SurfaceTexture, and let Flutter's
// part be played: make the surface anew, or let it go, telling the producer's callback.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

/** The engine's renderer: the TextureRegistry that its producers come from. */
public final class FlutterRenderer implements TextureRegistry {
    @Override
    public Producer createSurfaceProducer() {
        return new Producer();
    }

    public static final class Producer implements TextureRegistry.SurfaceProducer {
        private Surface surface;
        private Callback callback;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void release() {
            // Here release only frees the surface, and getSurface makes a new one later. In
            // Flutter, release ends the producer for good.
            if (surface != null) surface.release();
            surface = null;
        }

        /** Plays Flutter letting the surface go: the callback is told first. */
        public void cleanUpSurface() {
            if (callback != null) callback.onSurfaceCleanup();
            release();
        }

        /** Plays Flutter making the surface anew, then telling the callback. */
        public void makeSurfaceAvailable() {
            getSurface();
            if (callback != null) callback.onSurfaceAvailable();
        }
    }
}
