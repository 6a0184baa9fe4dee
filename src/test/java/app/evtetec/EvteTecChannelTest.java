/*
 * Drives EvteTecChannel end to end under Robolectric, checking both the Result that Flutter would
 * receive and the bytes that reached each receipt service. Before each test, setUp installs the
 * receipt service package backed by two PrinterServiceStandIn binders and builds a fresh channel.
 * Calls go through ChannelExample.call, which runs the main looper until the Result answers. Some
 * tests reinstall the package with plain Binders or null binders, or delete it, to reach the
 * fallback and error paths.
 */
package app.evtetec;

import static app.evtetec.ChannelExample.installReceiptService;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recieptservice.com.recieptservice.PrinterServiceStandIn;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EvteTecChannelTest {

    private static final String DESCRIPTOR = PrinterServiceStandIn.DESCRIPTOR;

    private Application application;
    private PrinterServiceStandIn myService;
    private PrinterServiceStandIn printerService;
    private EvteTecChannel channel;

    /**
     * Runs before every test, so each test starts with the package installed, neither service
     * bound and nothing printed.
     */
    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        myService = new PrinterServiceStandIn();
        printerService = new PrinterServiceStandIn();
        installReceiptService(application, myService, printerService);
        channel = new EvteTecChannel(application);
    }

    /**
     * Pairs alternate key and value, e.g. call("testSingleCode", "code", 1, "service",
     * "PrinterService") yields {code=1, service=PrinterService}; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private ChannelExample.Answer call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ChannelExample.call(channel, method, arguments);
    }

    /**
     * Values wrap every 256 bytes (index 257 holds 1), so the content is deterministic and a
     * prefix such as bytes(2048) can be compared exactly.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) i;
        return data;
    }

    @Test
    public void connectPrinterServiceAnswersBeforeTheServicesConnect() {
        // The first call is answered before the looper runs the bind callbacks, so it reports
        // false; ChannelExample.call then idles the looper once, so the second call sees both
        // services connected.
        assertEquals(Map.of("myServiceBound", false, "printerServiceBound", false), call("connectPrinterService").value);
        assertEquals(Map.of("myServiceBound", true, "printerServiceBound", true), call("connectPrinterService").value);
    }

    @Test
    public void getServiceStatusReportsBothServices() {
        call("connectPrinterService");
        Map<?, ?> status = (Map<?, ?>) call("getServiceStatus").value;
        assertEquals(true, status.get("myServiceBound"));
        assertEquals(true, status.get("printerServiceBound"));
        assertEquals(DESCRIPTOR, status.get("myServiceDescriptor"));
        assertEquals(DESCRIPTOR, status.get("printerServiceDescriptor"));
        // 1 matches PrinterServiceStandIn.PRINT.
        assertEquals(1, status.get("transactionCodePrint"));
        assertEquals(true, status.get("isAonDevice"));
    }

    @Test
    public void isAonDeviceFollowsTheServicePackage() {
        assertEquals(true, call("isAonDevice").value);
        // The same channel flips to false, so the package check must happen on each call rather
        // than once at construction.
        shadowOf(application.getPackageManager()).deletePackage(ChannelExample.PACKAGE);
        assertEquals(false, call("isAonDevice").value);
    }

    @Test
    public void checkSerialPortAvailableReportsThePortAndServices() {
        call("connectPrinterService");
        Map<?, ?> port = (Map<?, ?>) call("checkSerialPortAvailable").value;
        assertEquals("/dev/ttyS1", port.get("path"));
        // Compared against the host file system, so the test holds whether or not the machine
        // running it has the port.
        assertEquals(new File("/dev/ttyS1").exists(), port.get("exists"));
        assertEquals(true, port.get("isAonDevice"));
        assertEquals(true, port.get("myServiceBound"));
        assertEquals(true, port.get("printerServiceBound"));
        assertEquals(DESCRIPTOR, port.get("myServiceDescriptor"));
        assertEquals(DESCRIPTOR, port.get("printerServiceDescriptor"));
    }

    @Test
    public void printToSerialPortPrintsOnMyService() {
        byte[] data = "HELLO\n".getBytes(UTF_8);
        // No connectPrinterService comes first, yet the bytes still reach MyService;
        // PrinterService gets nothing because MyService accepted the print.
        ChannelExample.Answer answer = call("printToSerialPort", "data", data);
        assertEquals(true, answer.value);
        assertArrayEquals(data, myService.printed());
        assertEquals(0, printerService.printed().length);
    }

    @Test
    public void printToSerialPortSendsLargeDataInChunks() {
        call("connectPrinterService");
        byte[] data = bytes(5000);
        ChannelExample.Answer answer = new ChannelExample.Answer();
        // Calls onMethodCall directly instead of ChannelExample.call, so the looper does not run
        // ahead and each chunk can be observed. The 5000 bytes go out as 2048 + 2048 + 904: the
        // first chunk is sent at once, the second after about 250 ms, and the answer comes only
        // after the last chunk.
        channel.onMethodCall(new MethodCall("printToSerialPort", Map.of("data", data)), answer);
        assertEquals(2048, myService.printed().length);
        assertEquals(0, answer.count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(4096, myService.printed().length);
        assertEquals(0, answer.count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertArrayEquals(data, myService.printed());
        assertEquals(1, answer.count);
        assertEquals(true, answer.value);
    }

    @Test
    public void probeTransactionCodesTriesOneAndNineOnMyService() {
        List<?> probes = (List<?>) call("probeTransactionCodes").value;
        assertEquals(2, probes.size());
        Map<?, ?> first = (Map<?, ?>) probes.get(0);
        Map<?, ?> second = (Map<?, ?>) probes.get(1);
        assertEquals(Arrays.asList(1, "MyService", true), Arrays.asList(first.get("code"), first.get("service"), first.get("success")));
        assertEquals(Arrays.asList(9, "MyService", false), Arrays.asList(second.get("code"), second.get("service"), second.get("success")));
        assertArrayEquals(new byte[]{27, 64, 'P', 'R', 'O', 'B', 'E', '\n', '\n'}, myService.printed());
        assertEquals(0, printerService.printed().length);
    }

    @Test
    public void testInitAndPrintPrintsTheTestTicket() {
        Map<?, ?> answer = (Map<?, ?>) call("testInitAndPrint").value;
        byte[] printed = myService.printed();
        String text = new String(printed, UTF_8);
        assertTrue(text.startsWith("\u001b@=====") && text.contains("   PRUEBA IMPRESORA AON\n") && text.contains("Estado: OK\n"));
        assertEquals(true, answer.get("printOk"));
        assertEquals(1, answer.get("printCode"));
        assertEquals(printed.length, answer.get("dataSize"));
    }

    @Test
    public void testSingleCodeSendsTheTestPayloadToTheNamedService() {
        // The service argument picks which binder receives the payload, so MyService stays empty.
        Map<?, ?> answer = (Map<?, ?>) call("testSingleCode", "code", 1, "service", "PrinterService").value;
        assertArrayEquals("\u001b@PRUEBA AON\n".getBytes(UTF_8), printerService.printed());
        assertEquals(0, myService.printed().length);
        assertEquals(true, answer.get("success"));
        assertEquals(1, answer.get("code"));
        assertEquals("PrinterService", answer.get("service"));
        assertEquals("byteArray", answer.get("argType"));
        assertEquals(DESCRIPTOR, answer.get("binderDescriptor"));
    }

    @Test
    public void unbindServicesLeavesNeitherBound() {
        call("connectPrinterService");
        channel.unbindServices();
        Map<?, ?> status = (Map<?, ?>) call("getServiceStatus").value;
        assertEquals(false, status.get("myServiceBound"));
        assertEquals(false, status.get("printerServiceBound"));

        // A bind still pending when unbindService drops its connection, as Android does.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        // Fakes binds that are still pending; the final assertion holds only if a new bind
        // succeeds after unbindServices despite these flags.
        channel.myServiceBinding = true;
        channel.printerServiceBinding = true;
        channel.unbindServices();
        call("connectPrinterService");
        assertEquals(Map.of("myServiceBound", true, "printerServiceBound", true), call("connectPrinterService").value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // printReceipt is not among the methods the channel handles.
        assertEquals("notImplemented", call("printReceipt").kind);
    }

    @Test
    public void printToSerialPortErrors() {
        // No data argument was given.
        assertEquals("INVALID_ARGUMENT", call("printToSerialPort").code);

        // The package and its components exist but bind to no binder, so neither service ever
        // connects.
        installReceiptService(application, null, null);
        assertEquals("NOT_BOUND", call("printToSerialPort", "data", bytes(4)).code);

        // Without the package, NOT_AON_DEVICE is reported.
        shadowOf(application.getPackageManager()).deletePackage(ChannelExample.PACKAGE);
        assertEquals("NOT_AON_DEVICE", call("printToSerialPort", "data", bytes(4)).code);
    }

    @Test
    public void printFallsBackToPrinterServiceWhenMyServiceRefuses() {
        // A plain Binder returns false for the print code, which makes the channel retry on
        // PrinterService.
        installReceiptService(application, new Binder(), printerService);
        byte[] data = bytes(10);
        assertEquals(true, call("printToSerialPort", "data", data).value);
        assertArrayEquals(data, printerService.printed());

        // A fresh channel binds again and so picks up the newly installed plain binders, so
        // neither service can print.
        channel = new EvteTecChannel(application);
        installReceiptService(application, new Binder(), new Binder());
        assertEquals("PRINT_FAILED", call("printToSerialPort", "data", data).code);
    }

    @Test
    public void aFailedChunkStopsTheChunkedPrint() {
        PrinterServiceStandIn onlyOneChunk = new PrinterServiceStandIn() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Accepts a transaction only while nothing has been printed, so the first chunk
                // succeeds and every later one fails.
                return printed().length == 0 && super.onTransact(code, data, reply, flags);
            }
        };
        // PrinterService yields no binder here, so a failed chunk cannot fall back to it.
        installReceiptService(application, onlyOneChunk, null);
        ChannelExample.Answer answer = call("printToSerialPort", "data", bytes(5000));
        assertEquals("PRINT_FAILED", answer.code);
        // Chunks are counted from 1 and the message gives the size of the failed chunk: the second
        // of three chunks, 2048 bytes.
        assertEquals("Chunk 2/3 failed (2048B)", answer.message);
        // Idling further checks that no scheduled chunk answers the Result a second time and that
        // nothing past the first chunk is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, answer.count);
        assertArrayEquals(bytes(2048), onlyOneChunk.printed());
    }
}
