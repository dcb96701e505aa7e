/*
 * Declares a single step that adds replica files from the given directories for one entity and
 * device. It returns its own type, so calls can be chained.
 */
package com.pelvera.interfaces;

import android.content.Context;

import androidx.annotation.Keep;

import java.io.File;
import java.util.List;

import app.config.ReplicaType;

@Keep
public interface ReplicaFilesManager {

    /**
     * Callers may ignore the returned manager, as the UnusedReturnValue suppression allows.
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    @Keep
    ReplicaFilesManager addFiles(Context context, List<File> directories,
                                 ReplicaType type, String entityId, String deviceId,
                                 File filesPath);
}
