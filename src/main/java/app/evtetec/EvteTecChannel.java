/*
 * Bridges Flutter method-channel calls to two binder services of the recieptservice package,
 * sending byte payloads as raw Parcel transactions. onMethodCall dispatches by method name, and
 * each print, probe or test path first picks a binder, preferring myServiceBinder over
 * printerBinder. If no binder is held, the path calls bindServices and re-runs on the main-looper
 * handler after 2000 ms, either once or until a binder appears. The binder fields and the two
 * pending-bind flags are state shared by the ServiceConnection callbacks and every call path, so a
 * connection must have been delivered before any transaction is sent. Print payloads use the
 * static transactionCode, and those above 2048 bytes are split into chunks sent 250 ms apart.
 */
package app.evtetec;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flutter method call handler that prints through the recieptservice binder services.
 */
public final class EvteTecChannel implements MethodCallHandler {

    private static final String TAG = "EvteTecChannel";
    public static final Companion Companion = new Companion(null);

    // Transaction code used for print calls.
    public static int transactionCode = 1;

    /**
     * Used for the package lookup and for both bindService and unbindService, so binds and unbinds
     * go through the same Context.
     */
    public final Context context;
    /**
     * Posts to the main looper, the thread on which Android delivers ServiceConnection callbacks,
     * so a delayed retry reads binder fields that those callbacks have already written.
     */
    public final Handler handler;

    /**
     * Set by the connection callbacks and cleared on disconnect or in unbindServices. Every print
     * path uses myServiceBinder when it is non-null and falls back to printerBinder only
     * otherwise.
     */
    public IBinder myServiceBinder;
    public IBinder printerBinder;

    /**
     * True while a bindService request is pending, so repeated bindServices calls do not issue a
     * second request for the same component. Cleared when the connection arrives, when it drops,
     * or when bindService returns false.
     */
    public boolean myServiceBinding;
    public boolean printerServiceBinding;

    public final ServiceConnection myServiceConnection;

    public final ServiceConnection printerServiceConnection;

    public EvteTecChannel(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        
        // The connected callback stores the binder and clears the pending flag. The descriptor is
        // read only for logging, and a failure there is turned into text, so the binder is still
        // kept.
        this.myServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                myServiceBinder = binder;
                myServiceBinding = false;
                String descriptor;
                try {
                    descriptor = binder.getInterfaceDescriptor();
                } catch (Exception e) {
                    descriptor = "error: " + e.getMessage();
                }
                Log.d(TAG, "MyService connected. descriptor=" + descriptor);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both the binder and the pending flag lets the next bindServices call
                // issue a fresh bind request for MyService.
                myServiceBinder = null;
                myServiceBinding = false;
                Log.d(TAG, "MyService disconnected");
            }
        };

        // Mirrors myServiceConnection for the PrinterService component, writing printerBinder and
        // printerServiceBinding instead.
        this.printerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                printerBinder = binder;
                printerServiceBinding = false;
                String descriptor;
                try {
                    descriptor = binder.getInterfaceDescriptor();
                } catch (Exception e) {
                    descriptor = "error: " + e.getMessage();
                }
                Log.d(TAG, "PrinterService connected. descriptor=" + descriptor);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                printerBinder = null;
                printerServiceBinding = false;
                Log.d(TAG, "PrinterService disconnected");
            }
        };
    }


    /**
     * Dispatches on the method name and answers through the Result either directly or from a
     * delayed runnable; a null or unknown name gets notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "checkSerialPortAvailable":
                checkSerialPort(result);
                break;
            case "connectPrinterService":
                bindServices();
                // Binding is asynchronous, so these flags report only the binders already held. On
                // a first call both are typically false, and the connections arrive later through
                // the callbacks.
                result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("myServiceBound", this.myServiceBinder != null),
                        TuplesKt.to("printerServiceBound", this.printerBinder != null)}));
                break;
            case "printToSerialPort":
                // The Dart side must send a byte list, which the standard codec decodes as byte[].
                // A missing argument is rejected here, before any binding starts.
                byte[] data = (byte[]) call.argument("data");
                if (data == null) {
                    result.error("INVALID_ARGUMENT", "Data cannot be null", null);
                    return;
                }
                printToSerialPort(data, result);
                break;
            case "getServiceStatus":
                getServiceStatus(result);
                break;
            case "isAonDevice":
                result.success(isAonDevice());
                break;
            case "probeTransactionCodes":
                // probeCodes sleeps between transactions and can be interrupted. The checked
                // exception is rethrown unchecked to the channel instead of being answered here.
                try {
                    probeTransactionCodes(result);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                break;
            case "testInitAndPrint":
                testInitAndPrint((byte[]) call.argument("data"), result);
                break;
            // Each missing argument gets a default: code 9, the PrinterInterface descriptor,
            // MyService and byteArray. textData and byteData stay null and receive their own
            // defaults inside testSingleCode.
            case "testSingleCode": {
                Integer codeArg = (Integer) call.argument("code");
                int tc;
                if (codeArg != null) {
                    tc = codeArg;
                } else {
                    tc = 9;
                }

                String desc = (String) call.argument("descriptor");
                if (desc == null) {
                    desc = "recieptservice.com.recieptservice.PrinterInterface";
                }

                String svc = (String) call.argument("service");
                if (svc == null) {
                    svc = "MyService";
                }

                String atype = (String) call.argument("argType");
                if (atype == null) {
                    atype = "byteArray";
                }

                String textData = (String) call.argument("textData");
                testSingleCode(tc, desc, svc, atype, textData, (byte[]) call.argument("byteData"), result);
                break;
            }
            default:
                result.notImplemented();
        }

    }

    /**
     * Sends one transaction with a caller-chosen code, descriptor, target service and payload
     * type, then answers with a map describing the outcome. A failed transaction is reported as
     * success false inside that map rather than as a channel error.
     */
    public final void testSingleCode(final int code, final String descriptor, final String service, final String argType, final String textData, final byte[] byteData, final Result result) {
        IBinder targetBinder;
        // A service of "PrinterService" prefers printerBinder, and any other value prefers
        // myServiceBinder; if the preferred binder is null, the other is used. For example,
        // service "PrinterService" with only myServiceBinder held targets MyService, while the
        // reply still reports service PrinterService.
        IBinder preferredBinder = "PrinterService".equals(service) ? this.printerBinder : this.myServiceBinder;
        if (preferredBinder != null) {
            targetBinder = preferredBinder;
        } else {
            targetBinder = this.myServiceBinder != null ? this.myServiceBinder : this.printerBinder;
        }

        // With no binder at all, it starts binding and re-runs itself after 2000 ms. If it is
        // still unbound then, it binds and waits again, repeating until a binder appears.
        if (targetBinder == null) {
            this.bindServices();
            this.handler.postDelayed(new Runnable() {
                public final void run() {
                    try {
                        EvteTecChannel.this.testSingleCode(code, descriptor, service, argType, textData, byteData, result);
                    } catch (Exception e) {
                        try {
                            result.error("TEST_ERROR", e.getMessage(), null);
                        } catch (Exception ignored) {
                        }
                    }

                }
            }, 2000L);
        } else {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                // An empty descriptor skips the interface token, so the parcel starts directly
                // with the payload.
                if (descriptor.length() > 0) {
                    data.writeInterfaceToken(descriptor);
                }

                // An argType other than byteArray or string writes nothing more, so the parcel
                // holds only the token, or nothing at all when the descriptor is empty.
                switch (argType) {
                    case "byteArray":
                        byte[] d = byteData;
                        // Without byteData, the payload is the two-byte prefix followed by the
                        // UTF-8 text: 2 + 11 = 13 bytes.
                        if (byteData == null) {
                            byte[] prefix = new byte[]{27, 64};
                            byte[] text = "PRUEBA AON\n".getBytes(Charsets.UTF_8);
                            d = ArraysKt.plus(prefix, text);
                        }

                        data.writeByteArray(d);
                        break;
                    case "string":
                        String str = textData != null ? textData : "PRUEBA AON\n";
                        data.writeString(str);
                        break;
                }

                // Flags 0 make this a blocking two-way call. ok is transact's return value, and
                // replyAvail counts the unread bytes the remote wrote into reply.
                boolean ok = targetBinder.transact(code, data, reply, 0);
                int replyAvail = reply.dataAvail();
                Log.i(TAG, "testSingleCode: service=" + service + " desc=" + descriptor + " code=" + code + " argType=" + argType + " → ok=" + ok + " reply=" + replyAvail);
                String binderDesc = "unknown";

                // Reading the descriptor is itself a binder call, so a failure here leaves
                // "unknown" instead of failing the test.
                try {
                    binderDesc = targetBinder.getInterfaceDescriptor();
                } catch (Exception ignored) {
                }

                result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("success", ok),
                        TuplesKt.to("code", code),
                        TuplesKt.to("descriptor", descriptor),
                        TuplesKt.to("service", service),
                        TuplesKt.to("argType", argType),
                        TuplesKt.to("replyBytes", replyAvail),
                        TuplesKt.to("binderDescriptor", binderDesc)}));
            } catch (RemoteException e) {
                // Both catch branches answer through success with success false, so Dart always
                // receives a map from this branch, together with the code that was tried.
                Log.e(TAG, "testSingleCode RemoteException: " + e.getMessage());
                result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("success", false), TuplesKt.to("error", "Remote: " + e.getMessage()), TuplesKt.to("code", code)}));
            } catch (Exception e) {
                Log.e(TAG, "testSingleCode Exception: " + e.getMessage());
                result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("success", false),
                        TuplesKt.to("error", e.getClass().getSimpleName() + ": " + e.getMessage()),
                        TuplesKt.to("code", code)}));
            } finally {
                // Both parcels go back to the pool on every path, including the catch branches.
                data.recycle();
                reply.recycle();
            }
        }
    }

    /**
     * Tries the primary binder first and, on failure, the other stored binder. The fallback is
     * myServiceBinder unless that is the primary, in which case it is printerBinder. So with
     * primary printerBinder and myServiceBinder null, there is no fallback and the result is
     * false.
     */
    public final boolean transactWithFallback(IBinder primaryBinder, int code, byte[] data) {
        if (transactRaw(primaryBinder, "recieptservice.com.recieptservice.PrinterInterface", code, data)) {
            return true;
        }

        // Retry on the other bound service, if any
        IBinder fallback = this.myServiceBinder;
        if (fallback == primaryBinder) {
            fallback = this.printerBinder;
        }

        if (fallback != null && this.transactRaw(fallback, "recieptservice.com.recieptservice.PrinterInterface", code, data)) {
            Log.i(TAG, "Fallback binder succeeded for code " + code);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the interface token and the byte array, transacts synchronously, and turns any
     * exception into false, so callers see only a boolean.
     */
    public final boolean transactRaw(IBinder binder, String descriptor, int code, byte[] data) {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean ok;
        try {
            parcel.writeInterfaceToken(descriptor);
            parcel.writeByteArray(data);
            ok = binder.transact(code, parcel, reply, 0);
            Log.d(TAG, "transact(" + code + ", " + data.length + "B) → ok=" + ok + " replyAvail=" + reply.dataAvail());
        } catch (RemoteException e) {
            Log.d(TAG, "transact(" + code + ") RemoteException: " + e.getMessage());
            // The finally block still recycles both parcels before this early return completes.
            return false;
        } catch (Exception e) {
            Log.d(TAG, "transact(" + code + ") " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        } finally {
            parcel.recycle();
            reply.recycle();
        }

        return ok;
    }

    /**
     * Reports the java.io.File flags for /dev/ttyS1, as seen by this app's process, together with
     * the binder state and descriptors.
     */
    public final void checkSerialPort(Result result) {
        try {
            File serialFile = new File("/dev/ttyS1");

            boolean exists = serialFile.exists();
            boolean canRead = serialFile.canRead();
            boolean canWrite = serialFile.canWrite();
            boolean isAonDevice = this.isAonDevice();

            IBinder myService = this.myServiceBinder;
            String myServiceDescriptor;
            // getInterfaceDescriptor can throw RemoteException, which lands in the outer catch and
            // turns the whole reply into CHECK_ERROR. A null descriptor becomes the string "null".
            if (myService == null || (myServiceDescriptor = myService.getInterfaceDescriptor()) == null) {
                myServiceDescriptor = "null";
            }

            String printerServiceDescriptor = "null";
            IBinder printerService = this.printerBinder;
            if (printerService != null) {
                String descriptor = printerService.getInterfaceDescriptor();
                if (descriptor != null) {
                    printerServiceDescriptor = descriptor;
                }
            }

            result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("exists", exists),
                    TuplesKt.to("canRead", canRead),
                    TuplesKt.to("canWrite", canWrite),
                    TuplesKt.to("isAonDevice", isAonDevice),
                    TuplesKt.to("path", "/dev/ttyS1"),
                    TuplesKt.to("myServiceBound", this.myServiceBinder != null),
                    TuplesKt.to("printerServiceBound", this.printerBinder != null),
                    TuplesKt.to("myServiceDescriptor", myServiceDescriptor),
                    TuplesKt.to("printerServiceDescriptor", printerServiceDescriptor)}));
        } catch (Exception e) {
            result.error("CHECK_ERROR", "Error: " + e.getMessage(), null);
        }

    }

    /**
     * Detects the device by whether the recieptservice package is installed; getPackageInfo throws
     * NameNotFoundException when it is not.
     */
    public final boolean isAonDevice() {
        try {
            this.context.getPackageManager().getPackageInfo("recieptservice.com.recieptservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refuses to print when the package is absent. If neither binder is held, it binds and tries
     * once after 2000 ms; if binding has not completed by then, printBytes answers NOT_BOUND.
     */
    public final void printToSerialPort(final byte[] data, final Result result) {
        if (!this.isAonDevice()) {
            result.error("NOT_AON_DEVICE", "AON printer service not found", null);
        } else {
            if (this.myServiceBinder == null && this.printerBinder == null) {
                this.bindServices();
                this.handler.postDelayed(new Runnable() {
                    public final void run() {
                        try {
                            EvteTecChannel.this.printBytes(data, result);
                        } catch (Exception e) {
                            Log.e(TAG, "Error in delayed print attempt", e);

                            try {
                                result.error("PRINT_ERROR", "Error after binding: " + e.getMessage(), null);
                            } catch (Exception ignored) {
                            }
                        }

                    }
                }, 2000L);
            } else {
                this.printBytes(data, result);
            }

        }
    }

    /**
     * Requests each of the two components only when its binder is null and no request is pending,
     * so repeated calls while a bind is in flight issue no duplicate requests.
     */
    public final void bindServices() {
        if (this.myServiceBinder == null && !this.myServiceBinding) {
            this.myServiceBinding = true;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.MyService"));
            // BIND_AUTO_CREATE starts the service if it is not running.
            boolean bound = this.context.bindService(intent, this.myServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bindService(MyService) = " + bound);
            // A false return means no connection will be delivered, so the pending flag is cleared
            // to allow a later attempt.
            if (!bound) this.myServiceBinding = false;
        }

        if (this.printerBinder == null && !this.printerServiceBinding) {
            this.printerServiceBinding = true;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"));
            boolean bound = this.context.bindService(intent, this.printerServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bindService(PrinterService) = " + bound);
            if (!bound) this.printerServiceBinding = false;
        }
    }

    /**
     * unbindService throws when the connection is not registered, so each call is guarded
     * separately. The state is then reset so the next bindServices starts fresh.
     */
    public final void unbindServices() {
        try {
            this.context.unbindService(this.myServiceConnection);
        } catch (Exception e) {
        }

        try {
            this.context.unbindService(this.printerServiceConnection);
        } catch (Exception e) {
        }

        this.myServiceBinder = null;
        this.printerBinder = null;
        this.myServiceBinding = false;
        this.printerServiceBinding = false;
    }

    /**
     * Uses myServiceBinder when held, otherwise printerBinder, with the static transactionCode.
     * Payloads of up to 2048 bytes, exactly 2048 included, go in one transaction with fallback;
     * larger ones are split.
     */
    public final void printBytes(byte[] data, Result result) {
        IBinder binder = this.myServiceBinder != null ? this.myServiceBinder : this.printerBinder;
        if (binder == null) {
            result.error("NOT_BOUND", "Printer service not connected. Call connectPrinterService first.", null);
        } else {
            int code = transactionCode;
            Log.d(TAG, "doPrintWithBinder: " + data.length + " bytes, code=" + code + ", CHUNK_SIZE=2048");
            if (data.length <= 2048) {
                Log.d(TAG, "Single transact: " + data.length + "B");
                if (this.transactWithFallback(binder, code, data)) {
                    result.success(true);
                } else {
                    result.error("PRINT_FAILED", "AIDL transact code " + code + " failed.", null);
                }
            } else {
                // Ceiling division. For 5000 bytes, (5000 + 2047) / 2048 = 3 chunks of 2048, 2048
                // and 904 bytes; exactly 4096 bytes gives 2 chunks.
                int chunkCount = (data.length + 2047) / 2048;
                Log.d(TAG, "Chunked print: " + data.length + "B → " + chunkCount + " chunks of 2048B, delay=250ms");
                this.printChunks(binder, code, data, 0, chunkCount, result);
            }
        }
    }

    /**
     * Sends the chunk whose index is offset, not a byte offset, and schedules the next one 250 ms
     * later on the main-looper handler. Chunks therefore go out in order, and the Result is
     * answered on the first failure or after the last chunk.
     */
    public final void printChunks(final IBinder binder, final int code, final byte[] data, final int offset, final int totalChunks, final Result result) {
        StringBuilder message;
        if (offset >= totalChunks) {
            message = (new StringBuilder()).append("✓ Chunked print completed: ").append(data.length).append("B in ").append(totalChunks).append(" chunks");
            Log.d(TAG, message.toString());

            result.success(true);
        } else {
            int chunkSize = 2048;
            // Converts the chunk index to a byte position, so index 2 starts at 4096. end is
            // clipped to data.length, so the last chunk may be shorter.
            int start = offset * chunkSize;

            int end = Math.min(start + chunkSize, data.length);
            byte[] chunk = ArraysKt.copyOfRange(data, start, end);
            boolean ok = this.transactWithFallback(binder, code, chunk);
            message = (new StringBuilder()).append("Chunk ").append(offset + 1).append('/').append(totalChunks).append(" (").append(chunk.length).append("B, offset=").append(start).append(") → ").append(ok);
            Log.d(TAG, message.toString());

            // A failed chunk stops the sequence; earlier chunks have already been sent and are not
            // undone.
            if (!ok) {
                Log.e(TAG, "✗ Chunk " + (offset + 1) + '/' + totalChunks + " failed");

                result.error("PRINT_FAILED", "Chunk " + (offset + 1) + '/' + totalChunks + " failed (" + chunk.length + "B)", null);
            } else if (offset + 1 < totalChunks) {
                this.handler.postDelayed(new Runnable() {
                    public final void run() {
                        EvteTecChannel.this.printChunks(binder, code, data, offset + 1, totalChunks, result);
                    }
                }, 250L);
            } else {
                message = (new StringBuilder()).append("✓ Chunked print completed: ").append(data.length).append("B in ").append(totalChunks).append(" chunks");
                Log.d(TAG, message.toString());

                result.success(true);
            }
        }
    }

    /**
     * If no binder is held, it binds and probes once after 2000 ms; if binding is still incomplete
     * then, probeCodes answers NOT_BOUND.
     */
    public final void probeTransactionCodes(final Result result) throws InterruptedException {
        if (this.myServiceBinder == null && this.printerBinder == null) {
            this.bindServices();
            this.handler.postDelayed(new Runnable() {
                public final void run() {
                    try {
                        EvteTecChannel.this.probeCodes(result);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in delayed probe attempt", e);

                        try {
                            result.error("PROBE_ERROR", "Error after binding: " + e.getMessage(), null);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 2000L);
        } else {
            this.probeCodes(result);
        }

    }

    /**
     * Sends a fixed nine-byte payload with code 1 and then code 9 to one binder, preferring
     * MyService, and answers with a list of per-code maps. Thread.sleep blocks the calling thread
     * for 100 ms after each code, 200 ms in total.
     */
    public final void probeCodes(Result result) throws InterruptedException {
        List results = new ArrayList();
        byte[] plainData = new byte[]{27, 64, 80, 82, 79, 66, 69, 10, 10};
        List codes = CollectionsKt.listOf(new Integer[]{1, 9});
        IBinder myService = this.myServiceBinder;
        IBinder primaryBinder = myService;
        if (primaryBinder == null) {
            primaryBinder = this.printerBinder;
        }
        if (primaryBinder == null) {
            result.error("NOT_BOUND", "No binder available", null);
            return;
        }
        // svcName follows the same preference as primaryBinder: MyService whenever myServiceBinder
        // is held.
        String svcName = myService != null ? "MyService" : "PrinterService";
        String descriptor;
        try {
            descriptor = primaryBinder.getInterfaceDescriptor();
            if (descriptor == null) {
                descriptor = "null";
            }
        } catch (Exception e) {
            descriptor = "error";
        }

        StringBuilder header = new StringBuilder();
        header.append("=== Minimal Probe ").append(svcName).append(" descriptor=");
        header.append(descriptor);
        header.append(" ===");
        Log.i(TAG, header.toString());
        Iterator codeIterator = codes.iterator();
        Map entry;
        StringBuilder line;
        while (codeIterator.hasNext()) {
            int code = ((Number) codeIterator.next()).intValue();

            entry = transactProbe(primaryBinder, "recieptservice.com.recieptservice.PrinterInterface", code, plainData, svcName);
            results.add(entry);
            line = (new StringBuilder()).append(Intrinsics.areEqual(entry.get("success"), true) ? "OK " : "ERR").append(" ").append(svcName).append(" code=").append(code).append(" → reply=");
            line.append(entry.get("replyBytes")).append(" err=").append(entry.get("error"));
            Log.i(TAG, line.toString());
            Thread.sleep(100L);
        }

        // Rebuilds each entry with the same six keys that transactProbe produced; the initial
        // capacity is the number of results.
        Collection summaries = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
        for (Object item : results) {
            Map it = (Map) item;
            Pair[] pairs = new Pair[]{TuplesKt.to("code", it.get("code")),
                                      TuplesKt.to("service", it.get("service")),
                                      TuplesKt.to("success", it.get("success")),
                                      TuplesKt.to("replyBytes", it.get("replyBytes")),
                                      TuplesKt.to("argType", it.get("argType")),
                                      TuplesKt.to("error", it.get("error"))};

            summaries.add(MapsKt.mapOf(pairs));
        }

        result.success(summaries);
    }


    /**
     * Sends one transaction with the static transactionCode through transactRaw, without trying
     * the fallback binder. With no binder, it binds and re-runs itself every 2000 ms until one is
     * held.
     */
    public final void testInitAndPrint(final byte[] data, final Result result) {
        IBinder binder = this.myServiceBinder != null ? this.myServiceBinder : this.printerBinder;
        if (binder == null) {
            this.bindServices();
            this.handler.postDelayed(new Runnable() {
                public final void run() {
                    try {
                        EvteTecChannel.this.testInitAndPrint(data, result);
                    } catch (Exception e) {
                        try {
                            result.error("TEST_ERROR", e.getMessage(), null);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 2000L);
        } else {
            // Without data, it builds a test ticket: the two-byte prefix, banner lines, and a
            // timestamp formatted in the device's default locale and time zone, all encoded as
            // UTF-8.
            byte[] payload = data != null ? data : ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(
                    new byte[]{27, 64},
                    "================================\n".getBytes(Charsets.UTF_8)),
                    "   PRUEBA IMPRESORA AON\n".getBytes(Charsets.UTF_8)),
                    "================================\n".getBytes(Charsets.UTF_8)),
                    ("Fecha: " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()) + "\n").getBytes(Charsets.UTF_8)),
                    "Estado: OK\n".getBytes(Charsets.UTF_8)),
                    "================================\n\n\n".getBytes(Charsets.UTF_8));
            int code = transactionCode;
            boolean printOk = this.transactRaw(binder, "recieptservice.com.recieptservice.PrinterInterface", code, payload);
            StringBuilder message = (new StringBuilder()).append("Print (code ").append(code).append(", ").append(payload.length).append("B) → ");
            Log.d(TAG, message.append(printOk).toString());

            // Answers success even when the transaction failed; printOk carries the outcome and
            // dataSize the payload length in bytes.
            result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("printOk", printOk), TuplesKt.to("printCode", code), TuplesKt.to("dataSize", payload.length)}));
        }
    }

    /**
     * Like transactRaw, but returns a six-key map instead of a boolean. On an exception, success
     * is false, replyBytes is 0 and error holds the message; error is null when transact
     * completed.
     */
    public final Map transactProbe(IBinder binder, String descriptor, int code, byte[] data, String serviceName) {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Map probeResult;
        try {
            parcel.writeInterfaceToken(descriptor);
            parcel.writeByteArray(data);
            boolean ok = binder.transact(code, parcel, reply, 0);
            probeResult = MapsKt.mapOf(new Pair[]{TuplesKt.to("service", serviceName), TuplesKt.to("code", code), TuplesKt.to("argType", "byteArray"), TuplesKt.to("success", ok), TuplesKt.to("replyBytes", reply.dataAvail()), TuplesKt.to("error", null)});
        } catch (RemoteException e) {
            probeResult = MapsKt.mapOf(new Pair[]{TuplesKt.to("service", serviceName), TuplesKt.to("code", code), TuplesKt.to("argType", "byteArray"), TuplesKt.to("success", false), TuplesKt.to("replyBytes", 0), TuplesKt.to("error", "Remote: " + e.getMessage())});
        } catch (Exception e) {
            probeResult = MapsKt.mapOf(new Pair[]{TuplesKt.to("service", serviceName), TuplesKt.to("code", code), TuplesKt.to("argType", "byteArray"), TuplesKt.to("success", false), TuplesKt.to("replyBytes", 0), TuplesKt.to("error", e.getClass().getSimpleName() + ": " + e.getMessage())});
        } finally {
            parcel.recycle();
            reply.recycle();
        }

        return probeResult;
    }

    /**
     * Unlike checkSerialPort, a failed or missing descriptor is reported as null rather than the
     * string "null", and a descriptor failure does not turn the reply into a channel error.
     */
    public final void getServiceStatus(Result result) {
        String myServiceDescriptor;
        try {
            IBinder myService = this.myServiceBinder;
            myServiceDescriptor = myService != null ? myService.getInterfaceDescriptor() : null;
        } catch (Exception e) {
            myServiceDescriptor = null;
        }

        String printerServiceDescriptor = null;
        try {
            IBinder printerService = this.printerBinder;
            if (printerService != null) {
                printerServiceDescriptor = printerService.getInterfaceDescriptor();
            }
        } catch (Exception e) {
        }

        result.success(MapsKt.mapOf(new Pair[]{TuplesKt.to("myServiceBound", this.myServiceBinder != null), TuplesKt.to("printerServiceBound", this.printerBinder != null), TuplesKt.to("myServiceDescriptor", myServiceDescriptor), TuplesKt.to("printerServiceDescriptor", printerServiceDescriptor), TuplesKt.to("transactionCodePrint", transactionCode), TuplesKt.to("isAonDevice", this.isAonDevice())}));
    }

    /**
     * Holds no state or members; the static Companion field is created through the marker
     * constructor, which delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
