package com.android.xone.statesaver;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * State that is saved to a binary file: a format version followed by the bundle, written as a
 * marshalled Parcel. Reading a file of another version fails.
 */
public final class PersistableBundleCompat extends StateBundle {

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }

    public void saveToBinaryFile(File file, int version) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(version);
            parcel.writeBundle(bundle);
            byte[] data = parcel.marshall();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } finally {
            parcel.recycle();
        }
    }

    public static StateBundle restoreFromBinaryFile(File file, int version) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
        }
        byte[] data = buffer.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            int fileVersion = parcel.readInt();
            if (fileVersion != version) {
                throw new IOException("State file " + file + " has version " + fileVersion + ", expected " + version);
            }
            Bundle bundle = parcel.readBundle(PersistableBundleCompat.class.getClassLoader());
            return new StateBundle(bundle);
        } finally {
            parcel.recycle();
        }
    }
}
