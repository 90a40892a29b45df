// Stand-in for Flutter's engine (io.flutter.view.TextureRegistry), which no registry here serves:
// only the members the project calls.
package io.flutter.view;

import android.view.Surface;

/** Hands out surfaces that Flutter shows as textures. */
public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    /**
     * Flutter's SurfaceProducer also has an id, a size and further methods, and only these are
     * declared here.
     */
    interface SurfaceProducer {
        Surface getSurface();

        void setCallback(Callback callback);

        void release();

        /** Told when the producer's surface is made anew and when it is about to go. */
        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
