package app.evtetec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import recieptservice.com.recieptservice.PrinterServiceStandIn;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the host's part that Flutter's engine and the device do elsewhere. It installs the
 * receipt service with a stand-in for each of its services, then hands EvteTecChannel each method
 * named in -Dmethod and prints what the Result answers. Runs only when named, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    static final String PACKAGE = "recieptservice.com.recieptservice";

    /** Installs the receipt service package and has binding MyService and PrinterService connect to these binders. */
    static void installReceiptService(Application application, IBinder myService, IBinder printerService) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(info);
        register(application, new ComponentName(PACKAGE, PACKAGE + ".MyService"), myService);
        register(application, new ComponentName(PACKAGE, PACKAGE + ".service.PrinterService"), printerService);
    }

    private static void register(Application application, ComponentName component, IBinder binder) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
    }

    /** Hands the channel one call, then runs the main looper as a device would until it answers, for 60 s at most. */
    static Answer call(EvteTecChannel channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        channel.onMethodCall(new MethodCall(method, arguments), answer);
        for (int step = 0; step < 1200 && answer.count == 0; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Keeps what a Result was answered, and how often. */
    static final class Answer implements Result {
        int count;
        String kind;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            count++;
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            count++;
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            count++;
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (count == 0) return "no answer";
            if (kind.equals("success")) return "success: " + value;
            return kind.equals("error") ? "error: " + code + " " + message : kind;
        }
    }

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        PrinterServiceStandIn myService = new PrinterServiceStandIn();
        PrinterServiceStandIn printerService = new PrinterServiceStandIn();
        if (!"none".equals(System.getProperty("printer"))) {
            installReceiptService(application, myService, printerService);
        }
        ShadowLog.stream = System.out;

        EvteTecChannel channel = new EvteTecChannel(application);
        Map<String, Object> arguments = new HashMap<>();
        for (String key : new String[]{"data", "byteData"}) {
            if (System.getProperty(key) != null) arguments.put(key, System.getProperty(key).getBytes(UTF_8));
        }
        if (System.getProperty("code") != null) arguments.put("code", Integer.valueOf(System.getProperty("code")));
        for (String key : new String[]{"descriptor", "service", "argType", "textData"}) {
            if (System.getProperty(key) != null) arguments.put(key, System.getProperty(key));
        }

        for (String method : System.getProperty("method", "").split(",")) {
            System.out.println(method + " -> " + call(channel, method, arguments));
        }
        System.out.println("MyService printed: " + new String(myService.printed(), UTF_8));
        System.out.println("PrinterService printed: " + new String(printerService.printed(), UTF_8));
        // As the host does when the channel goes away.
        channel.unbindServices();
    }
}
