// Stand-in for Flutter's engine (io.flutter.embedding.engine.dart.DartExecutor), which no registry
// here serves: only the members the project calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** The engine's Dart side, reached through its messenger. */
public final class DartExecutor {
    /**
     * Unlike Flutter's, this DartExecutor is not itself a BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
