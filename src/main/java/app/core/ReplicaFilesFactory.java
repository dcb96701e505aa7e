/*
 * Gets the replica file manager by reflectively invoking the static getInstance(Context) method of
 * a class named by a string, so this code needs no compile-time reference to that class.
 */
package app.core;

import android.content.Context;

import app.error.Reflect;

import com.pelvera.interfaces.ReplicaFilesManager;

public abstract class ReplicaFilesFactory {

  public static ReplicaFilesManager create(Context context) {
    // The result is cast to ReplicaFilesManager, so an object of another type throws
    // ClassCastException, while null passes through.
    return (ReplicaFilesManager) Reflect.invokeStaticMethod(
        Reflect.findMethodInClass(
            "com.pelvera.replicator.helpers.DatabaseFilesHelper",
            "getInstance",
            Context.class),
        context);
  }
}
