// Stand-in for Flutter's MethodCall, whose engine no registry here serves: only what this project calls.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there is none or no arguments at all. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
