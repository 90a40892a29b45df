// Stand-in for Flutter's engine (io.flutter.plugin.common.MethodChannel), which no registry here
// serves: only the members the project calls. Calls pass through the messenger as objects; there
// is no codec.
package io.flutter.plugin.common;

/** A named channel between Java and the Dart side, joined through a BinaryMessenger. */
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Answers the Dart side's calls on this channel; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side. The stand-in's Dart side answers nothing, so callback stays unused. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    /**
     * This Result has no error method, unlike Flutter's MethodChannel.Result, which also has
     * error(errorCode, errorMessage, errorDetails) for failed calls.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
