// Stand-in for Flutter's engine (io.flutter.plugin.common.BinaryMessenger), which no registry here
// serves. Beside what the project calls, it lets the Dart side's part be played in process: call a
// method on a channel and get the Java handler's answer, and read the calls that Java sent.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Carries method calls between the channels' Java handlers and the Dart side. */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    /**
     * Flutter's BinaryMessenger is an interface that takes raw byte-message handlers through
     * setMessageHandler, while this class keeps method-call handlers by channel name.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * This only records the call for receivedByDart, whereas Flutter's messenger delivers encoded
     * bytes to the Dart side.
     */
    void send(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /**
     * Plays the Dart side calling {@code method} on {@code channel}. The reply gets the handler's
     * answer, or not implemented when no handler is set, as Flutter answers then.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The calls that Java sent to the Dart side on {@code channel}, oldest first. */
    public List<MethodCall> receivedByDart(String channel) {
        return sentToDart.getOrDefault(channel, new ArrayList<>());
    }

    /** What the Dart side receives as the answer to one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
