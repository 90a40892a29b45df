// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry here
// serves: only the members the project calls. No Dart code runs; BinaryMessenger plays its side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

/** One engine: its Dart side and its renderer. */
public final class FlutterEngine {
    /**
     * This is built with no arguments, whereas Flutter's DartExecutor takes a FlutterJNI and an
     * AssetManager.
     */
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }
}
