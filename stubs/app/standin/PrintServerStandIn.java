// Stand-in for the print server app (com.pelvera.print.server/.XonePrintServerService): the binder
// it returns from onBind, answering the IXonePrint transactions the app's proxy sends. It drives no
// printer; it records each call, in order, as "name(arg, ...)".
package app.standin;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PrintServerStandIn extends Binder {

    public static final String DESCRIPTOR = "com.pelvera.print.interfaces.IXonePrint";

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public String library;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1: record("connect"); break;
            case 2: record("print", data.readString()); break;
            case 3: record("setFontSize", data.readInt()); break;
            case 4: record("setEncoding", data.readString()); break;
            case 5: record("selectPrinter", data.readString()); break;
            case 6: record("flush"); break;
            case 7: record("writeLine", data.readString()); break;
            case 8:
                reply.writeNoException();
                reply.writeString("");
                return true;
            case 9: record("clear"); break;
            case 10: record("startPrintingDefault"); break;
            case 11: record("startPrinting", data.readString()); break;
            case 12: record("setAutoCut", data.readInt() != 0); break;
            case 13:
            case 14:
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case 15: record("drawText", data.readString(), data.readString(), data.readInt(), data.readInt()); break;
            case 16: record("printQrCode", data.readInt(), data.readString(), data.readString()); break;
            case 17: record("drawBitmap", data.readString(), data.readInt(), data.readInt(), data.readString(), data.readInt()); break;
            case 18: record("loadImage", data.readString()); break;
            case 19: record("printBarcode", data.readString()); break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }

    private void record(String name, Object... args) {
        final StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        calls.add(sb.append(')').toString());
    }
}
