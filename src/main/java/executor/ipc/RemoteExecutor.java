/*
 * Defines a Binder interface with a Stub that receives calls and a Proxy2 that makes them. process
 * is a two-way call, code 1, that sends a task and gets a task back. dispatch, code 2, sends a
 * task and a callback binder and writes no reply. A null task travels as a 0 flag, and a present
 * one as 1 followed by its fields.
 */
package executor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteExecutor extends IInterface {
    ExecutorTask process(ExecutorTask task) throws RemoteException;

    void dispatch(ExecutorTask task, RemoteExecutor callback);

    abstract class Stub extends Binder implements RemoteExecutor {

        public Stub() {
            this.attachInterface(this, Proxy2.DESCRIPTOR);
        }

        /**
         * In the same process the local Stub itself is returned; otherwise calls go through a
         * Proxy2 that transacts with the remote binder.
         */
        public static RemoteExecutor asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            final IInterface queryLocalIntefaceResult = iBinder.queryLocalInterface(Proxy2.DESCRIPTOR);
            return queryLocalIntefaceResult instanceof RemoteExecutor ?
                    (RemoteExecutor) queryLocalIntefaceResult :
                    new Stub.Proxy2(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(Proxy2.DESCRIPTOR);
                    // The leading int marks whether a task follows; 0 means a null task reaches
                    // process.
                    final ExecutorTask task = 0 != data.readInt() ? (ExecutorTask) ExecutorTask.CREATOR.createFromParcel(data) : null;
                    final ExecutorTask resultTask = this.process(task);
                    reply.writeNoException();

                    if (resultTask != null) {
                        reply.writeInt(1);
                        resultTask.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 2:
                    data.enforceInterface(Proxy2.DESCRIPTOR);
                    final ExecutorTask task2 = 0 != data.readInt() ? (ExecutorTask) ExecutorTask.CREATOR.createFromParcel(data) : null;
                    // The callback arrives as a binder and is wrapped with asInterface before
                    // dispatch runs; no reply data is written.
                    this.dispatch(task2, Stub.asInterface(data.readStrongBinder()));
                    return true;
                case 1598968902:
                    // Answers this code with the interface descriptor string.
                    reply.writeString(Proxy2.DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy2 implements RemoteExecutor {

            public static final String DESCRIPTOR = "com.honeywell.IExecutor";

            public final IBinder remote;

            public Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public ExecutorTask process(ExecutorTask task) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                ExecutorTask result;
                try {
                    data.writeInterfaceToken(Proxy2.DESCRIPTOR);
                    if (task != null) {
                        data.writeInt(1);
                        task.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocks until the remote process answers; readException rethrows a remote
                    // failure before the result flag is read.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = 0 != reply.readInt() ? (ExecutorTask) ExecutorTask.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels are returned to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            // This proxy offers no remote dispatch.
            @Override
            public void dispatch(ExecutorTask task, RemoteExecutor callback) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
