/*
 * Carries a task name and a map of extras across a Binder call, written and read as two generic
 * parcel values.
 */
package executor.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public final class ExecutorTask implements Parcelable {

    public String name;

    public Map extras;

    public ExecutorTask() {
    }

    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match createFromParcel, which reads name then extras in the same
        // sequence.
        parcel.writeValue(this.name);
        parcel.writeValue(this.extras);
    }

    public static Parcelable.Creator CREATOR = new ExecutorTaskCreator();

    public static final class ExecutorTaskCreator implements Parcelable.Creator {

        @Override
        public ExecutorTask createFromParcel(Parcel parcel) {
            final ExecutorTask executorTask = new ExecutorTask();
            // Reads use this class's class loader so that values inside the extras map can be
            // rebuilt.
            executorTask.name = (String) parcel.readValue(ExecutorTaskCreator.class.getClassLoader());
            executorTask.extras = (Map) parcel.readValue(ExecutorTaskCreator.class.getClassLoader());
            return executorTask;
        }

        @Override
        public ExecutorTask[] newArray(int i) {
            return new ExecutorTask[i];
        }
    }

    public ExecutorTask(String name) {
        this.name = name;
    }
}
