/*
 * Calls a print service over Binder. A caller passes the service's IBinder to Stub.asInterface and
 * then calls methods on the result. For a binder with no local implementation, each Proxy method
 * writes the interface token and its arguments into a Parcel and sends it with remote.transact
 * under a fixed numeric code. It then lets reply.readException rethrow any error the service
 * reported, reads a result if there is one, and recycles both Parcels. If transact returns false
 * and Proxy.defaultImpl is set, the call is forwarded there instead. Methods that declare
 * RemoteException let it propagate directly, and the rest catch everything and rethrow it
 * unchanged.
 */
package app.print;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to a print service. Stub turns an IBinder into this interface, and Proxy
 * marshals each call into a Parcel transaction.
 */
public interface XonePrint extends IInterface {

    void connect();

    void flush() throws RemoteException;

    String getVersion() throws DeadObjectException;

    boolean isConnected() throws RemoteException;

    boolean isReady() throws RemoteException;

    void clear() throws RemoteException;

    void print(String text);

    void writeLine(String line) throws RemoteException;

    void drawText(String text, String font, int x, int y) throws RemoteException;

    void drawBitmap(String base64, int x, int y, String align, int alignValue) throws RemoteException;

    void setEncoding(String encoding) throws RemoteException;

    void selectPrinter(String printer) throws RemoteException;

    void setFontSize(int value) throws RemoteException;

    void loadImage(String file) throws RemoteException;

    void printBarcode(String value) throws RemoteException;

    void printQrCode(int version, String data, String level) throws RemoteException;

    void setAutoCut(boolean autoCut);

    void startPrintingDefault();

    void startPrinting(String printerType);

    /**
     * Abstract Binder subclass declared as implementing XonePrint, so a concrete subclass must
     * supply the interface methods. Its static helpers convert an IBinder and expose the fallback
     * implementation, and it owns the DESCRIPTOR token.
     */
    abstract class Stub extends Binder implements XonePrint {

        /**
         * Returns Proxy.defaultImpl, which Proxy methods consult only after transact returns
         * false. Null means there is no fallback.
         */
        public static XonePrint getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Null in gives null out. An in-process implementation is returned as is, so its calls
         * skip parceling. Anything else is wrapped in a Proxy.
         */
        public static XonePrint asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface matches the descriptor string exactly. A binder from another
            // process, or one registered under another name, yields null here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof XonePrint))) {
                return ((XonePrint) iin);
            }
            // A fresh Proxy is made on each call. Instances share only the static defaultImpl.
            return new Proxy(obj);
        }

        /**
         * Implements each XonePrint method as a synchronous transaction on remote. Codes 1 to 19
         * are each used once, and a method's code and argument write order form a wire contract
         * with the service's reading side. Changing either breaks the call.
         */
        public static class Proxy implements XonePrint {
            /**
             * Static fallback shared by all Proxy instances and read through Stub.getDefaultImpl.
             * It is used only when transact returns false, and then receives the same arguments in
             * place of reading the reply.
             */
            public static XonePrint defaultImpl;
            /**
             * Every transaction is sent to this binder, and asBinder returns this same object.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Code 1, no arguments. This method declares no RemoteException, so the outer try
             * catches any Throwable, including failures from transact or readException, and throws
             * it on unchanged through rethrow.
             */
            @Override
            public void connect() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The token must come first in the Parcel, because the receiving side
                        // checks it against its own descriptor before reading any arguments.
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Flag 0 makes the call synchronous, so reply is filled before transact
                        // returns. A false return means the service did not handle the code. In
                        // that case a default, if present, takes the call and the reply is never
                        // read. With no default, control falls through to readException.
                        if ((!remote.transact(1, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            XonePrint.Stub.getDefaultImpl().connect();
                            return;
                        }
                        // Reads the status header the service wrote first. If the header carries
                        // an exception, that exception is rethrown here on the caller's thread.
                        reply.readException();
                    } finally {
                        // The finally block returns both Parcels to the pool on every path: normal
                        // completion, the early return to the default, and any exception. Neither
                        // Parcel may be touched afterwards.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    // Written as a throw so the compiler sees the block end. rethrow itself never
                    // returns normally.
                    throw rethrow(throwable);
                }
            }


            /**
             * Code 6, no arguments. It declares RemoteException, so no catch is needed, and errors
             * reach the caller after the finally block recycles the Parcels.
             */
            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((!remote.transact(6, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().flush();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 8, no arguments, returns a string. The interface declares DeadObjectException,
             * but this override declares nothing and sends any failure out through rethrow.
             */
            @Override
            public String getVersion() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    String _result;
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        if ((!remote.transact(8, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            // The default's answer is returned directly, and the finally block
                            // still recycles both Parcels first.
                            return XonePrint.Stub.getDefaultImpl().getVersion();
                        }
                        reply.readException();
                        // The string is read only after readException has consumed the status
                        // header, and before the finally block recycles reply.
                        _result = reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    return _result;
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }


            /**
             * Code 14, no arguments. It declares RemoteException, so it has no catch.
             */
            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((!remote.transact(14, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        return XonePrint.Stub.getDefaultImpl().isConnected();
                    }
                    reply.readException();
                    // Booleans come back as an int, and any nonzero value counts as true. A reply
                    // of 1 gives true and 0 gives false.
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            /**
             * Code 13, with the same layout as isConnected: the token goes out and one int comes
             * back, read as true when nonzero.
             */
            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((!remote.transact(13, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        return XonePrint.Stub.getDefaultImpl().isReady();
                    }
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }


            /**
             * Code 9, token only. Nothing is read after the status header.
             */
            @Override
            public void clear() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((!remote.transact(9, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().clear();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 2, one string. It declares no RemoteException, so failures leave through
             * rethrow. The default, if used, receives the same text.
             */
            @Override
            public void print(String text) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(text);
                        if ((!remote.transact(2, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            XonePrint.Stub.getDefaultImpl().print(text);
                            return;
                        }
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }


            /**
             * Code 7, one string. It has the same layout as print, but declares RemoteException
             * and so has no catch.
             */
            @Override
            public void writeLine(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    if ((!remote.transact(7, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().writeLine(text);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 15. It writes the two strings and then x and y, in parameter order. Parcel
             * values carry no names, so the service must read them in exactly this sequence.
             */
            @Override
            public void drawText(String key, String value, int x, int y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    data.writeInt(x);
                    data.writeInt(y);
                    if ((!remote.transact(15, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().drawText(key, value, x, y);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 17, laid out as string, int, int, string, int in parameter order. For example,
             * drawBitmap(b, 100, 50, s, 2) writes b, 100, 50, s, 2, and a fallback receives the
             * same five values in that order.
             */
            @Override
            public void drawBitmap(String base64, int width, int height, String asset, int p) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(base64);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeString(asset);
                    data.writeInt(p);
                    if ((!remote.transact(17, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().drawBitmap(base64, width, height, asset, p);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 4, one string. Only the status header is read back.
             */
            @Override
            public void setEncoding(String encoding) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(encoding);
                    if ((!remote.transact(4, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().setEncoding(encoding);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 5, one string after the token.
             */
            @Override
            public void selectPrinter(String printerName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(printerName);
                    if ((!remote.transact(5, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().selectPrinter(printerName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 3, a single int written as given. No range check is made on this side.
             */
            @Override
            public void setFontSize(int fontSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fontSize);
                    if ((!remote.transact(3, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().setFontSize(fontSize);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 18, one string. The Parcel carries only that string.
             */
            @Override
            public void loadImage(String file) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(file);
                    if ((!remote.transact(18, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().loadImage(file);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 19, the highest code here, with one string argument.
             */
            @Override
            public void printBarcode(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    if ((!remote.transact(19, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().printBarcode(value);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 16. It writes the int first and then the two strings in parameter order, so the
             * service must read the int first.
             */
            @Override
            public void printQrCode(int version, String errorLevel, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(version);
                    data.writeString(errorLevel);
                    data.writeString(value);
                    if ((!remote.transact(16, data, reply, 0))
                            && ((XonePrint.Stub.getDefaultImpl() != null))) {
                        XonePrint.Stub.getDefaultImpl().printQrCode(version, errorLevel, value);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Code 12. The flag is sent as an int, 1 for true and 0 for false, the same encoding
             * that isReady and isConnected decode. Failures leave through rethrow.
             */
            @Override
            public void setAutoCut(boolean autoCut) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(autoCut ? 1 : 0);
                        if ((!remote.transact(12, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            XonePrint.Stub.getDefaultImpl().setAutoCut(autoCut);
                            return;
                        }
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            /**
             * Code 10, token only. Unlike startPrinting, it sends no string.
             */
            @Override
            public void startPrintingDefault() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        if ((!remote.transact(10, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            XonePrint.Stub.getDefaultImpl().startPrintingDefault();
                            return;
                        }
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            /**
             * Code 11, one string. Like the other methods without a throws clause, it catches
             * every Throwable and rethrows it unchanged.
             */
            @Override
            public void startPrinting(String printerType) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(printerType);
                        if ((!remote.transact(11, data, reply, 0))
                                && ((XonePrint.Stub.getDefaultImpl() != null))) {
                            XonePrint.Stub.getDefaultImpl().startPrinting(printerType);
                            return;
                        }
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            // Rethrows a checked exception from a method that does not declare it
            private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
                // T is inferred as RuntimeException at each call site, and the cast is erased at
                // run time. No ClassCastException occurs, so the original exception is thrown with
                // its own type and stack trace.
                throw (T) throwable;
            }
        }

        /**
         * This token is written first in every request and is used by asInterface to find a local
         * implementation. It must equal the service's descriptor exactly, or the token check
         * fails.
         */
        private static final String DESCRIPTOR = "com.pelvera.print.interfaces.IXonePrint";
    }
}
