// Stand-in for the AON device's receipt service (MyService, service.PrinterService), which is not
// here: a Binder that takes the print transaction and keeps what it was sent to print.
package recieptservice.com.recieptservice;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

public class PrinterServiceStandIn extends Binder {

    public static final String DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface";

    /** The transaction code that prints a byte array. */
    public static final int PRINT = 1;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public PrinterServiceStandIn() {
        attachInterface(null, DESCRIPTOR);
    }

    /** Every byte printed so far, in order. */
    public byte[] printed() {
        return printed.toByteArray();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != PRINT) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        printed.writeBytes(data.createByteArray());
        reply.writeNoException();
        return true;
    }
}
