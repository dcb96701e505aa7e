// Stand-in for the AIDL callback interface of the meter-reading driver app, whose .aidl files no registry
// serves. Only the members the project calls.
package app.driver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface DriverCallback extends IInterface {

    void onStatusUpdated(String statusAsJson) throws RemoteException;

    abstract class Stub extends Binder implements DriverCallback {
        public static final String DESCRIPTOR = "app.driver.DriverCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
