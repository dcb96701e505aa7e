// Stand-in for the AIDL interface of the meter-reading driver app (com.itron.wh.androiddriver.driverservice),
// whose .aidl files no registry serves. Only the members the project calls. A bound service must live in the
// same process (a test fake that returns a Stub from onBind): without the vendor's transaction codes there is
// no proxy for a remote binder.
package app.driver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface DriverInterface extends IInterface {

    int sendRequestWithCallback(String packageName, String request, DriverCallback callback) throws RemoteException;

    int sendMessageRaw(String message) throws RemoteException;

    abstract class Stub extends Binder implements DriverInterface {
        public static final String DESCRIPTOR = "app.driver.DriverInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DriverInterface asInterface(IBinder binder) {
            if (binder == null)
                return null;
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof DriverInterface)
                return (DriverInterface) local;
            throw new IllegalStateException("Stand-in: only a driver service in this process can be used");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
