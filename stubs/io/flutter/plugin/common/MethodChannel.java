// Stand-in for Flutter's MethodChannel, whose engine no registry here serves: only the two interfaces
// this project implements and calls.
package io.flutter.plugin.common;

public final class MethodChannel {

    private MethodChannel() {
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
