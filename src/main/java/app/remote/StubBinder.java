/*
 * Base for service-side binder objects. It registers itself as the local interface for a
 * descriptor, checks each ordinary incoming transaction against that descriptor, and passes it to
 * the subclass's dispatchTransact.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class StubBinder extends Binder implements IInterface {

    public StubBinder(String descriptor) {
        // Registering this object lets queryLocalInterface return it directly to callers in the
        // same process.
        attachInterface(this, descriptor);
    }

    public abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range are system transactions handled by Binder itself
        if (code > 16777215) {
            // If Binder does not handle a code in this range, it still reaches dispatchTransact,
            // without any interface check.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws a SecurityException when the request's token differs from
            // this stub's descriptor, so dispatchTransact is never reached.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransact(code, data, reply, flags);
    }

}
