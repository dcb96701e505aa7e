/*
 * Base for client-side binder proxies. newRequestParcel starts a request stamped with the
 * interface descriptor, and subclasses write their arguments into it. transact then sends it to
 * the remote binder, rethrows any exception the service wrote into the reply, and recycles both
 * parcels.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

    public final IBinder remote;
    public final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final Parcel newRequestParcel() {
        final Parcel data = Parcel.obtain();
        // The token must come first so that the receiving stub's enforceInterface accepts the
        // request.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    public final void transact(int code, Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes a blocking two-way call. The reply is read only for an exception, so no
            // result data reaches the caller.
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // The request parcel is recycled here, so callers must not touch it after transact
            // returns or throws.
            data.recycle();
            reply.recycle();
        }
    }

}
