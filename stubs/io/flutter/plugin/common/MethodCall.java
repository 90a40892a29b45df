// Stand-in for Flutter's engine (io.flutter.plugin.common.MethodCall), which no registry here
// serves: only the members the project calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A call on a method channel: the method's name and its arguments, as the Dart side gave them. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under {@code key} when the arguments are a map; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null here, unlike Flutter, which also reads a JSONObject and
        // throws otherwise.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
