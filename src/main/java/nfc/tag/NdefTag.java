package nfc.tag;

import android.content.Context;
import android.nfc.NdefMessage;
import android.text.TextUtils;

import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;
import com.pelvera.android.utils.Utils;

import app.error.Throwables;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Emulated NDEF tag holding a capability container file and an NDEF file
 */
@SuppressWarnings("unused")
public final class NdefTag {
    public final byte[] ccFile = new byte[15];
    public byte[] ndefFile = new byte[32767];
    public int size = 32767;
    public byte[] password = new byte[0];
    public boolean readAllowed = true;
    public boolean writeAllowed = false;
    public boolean oneShot = true;

    /**
     * Builder to simulate a NFC NDef tag without static content
     */
    public NdefTag() {

    }

    /**
     * Validates the provided tag size
     *
     * @param newTagSize New tag size to validate
     */
    public static void validateSize(int newTagSize) {
        // A size of 2 or less leaves no room past the two-byte length prefix that setMessage
        // writes.
        if (newTagSize <= 2) {
            throw new IllegalArgumentException("Tag size must be larger than 2");
        }

        // The upper bound keeps the size within the two bytes written as max NDEF size in build().
        if (newTagSize > 32767) {
            throw new IllegalArgumentException("Tag size must be lower than 32767");
        }
    }

    /***
     * Reads a nfc tag from provided json object
     * @param json Json representation of the tag
     * @return Tag object, null on error
     */
    public static NdefTag fromJson(final String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing or mistyped key here throws JSONException, which is caught below and
            // yields null.
            final int size = jsonObject.getInt("size");
            final boolean readAllowed = jsonObject.getBoolean("readAllowed");
            final boolean writeAllowed = jsonObject.getBoolean("writeAllowed");
            final boolean oneShot = jsonObject.getBoolean("oneShot");
            // Looked up first so a missing or mistyped array also ends in the catch below.
            jsonObject.getJSONArray("password");
            jsonObject.getJSONArray("data");
            final byte[] password = readPasswordArray(jsonObject, "password");
            final byte[] data = readPasswordArray(jsonObject, "data");

            // Order matters here. setSize allocates a new zeroed NDEF file, so setData must come
            // after it or the data would be dropped. build runs last so the CC reflects the final
            // size and access flags.
            return new NdefTag()
                    .setSize(size)
                    .setPassword(password)
                    .setReadAllowed(readAllowed)
                    .setWriteAllowed(writeAllowed)
                    .setOneShot(oneShot)
                    .setData(data)
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readPasswordArray(final JSONObject jsonObject, final String name) {
        try {
            final JSONArray arr = jsonObject.getJSONArray(name);
            final int len = arr.length();
            final byte[] result = new byte[len];

            for (int i = 0; i < len; i++) {
                // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal. byteValue
                // keeps only the low 8 bits, so "0xFF" becomes -1 and "256" becomes 0. A
                // non-numeric entry throws NumberFormatException, which is not caught here.
                result[i] = Integer.decode(arr.getString(i)).byteValue();
            }

            return result;
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    public static JSONArray toJsonArray(final byte[] data) {
        JSONArray jsonArray = new JSONArray();

        for (byte val : data) {
            // Output is read back by readPasswordArray through Integer.decode, so the format must
            // stay decodable by it.
            jsonArray.put(Utils.formatByteHex(val, false));
        }

        return jsonArray;
    }

    /**
     * Builds the capability container file from the current settings
     *
     * @return Current instance for chaining calls
     */
    public NdefTag build() {
        // Fails with IllegalArgumentException before the CC is written if ndefFile was set to
        // null.
        getFile(FileType.NDEF);

        validateSize(size);

        // The field is public and may have been set to null directly; normalizing it keeps
        // hasPassword false and checkPassword comparing against an empty array.
        if (password == null) {
            password = new byte[0];
        }
        //Capability container file
        final byte[] tempCCFile = new byte[]{
                0, 15, // Len
                0x20, // Mapping version
                0, 64,
                0, 64,
                4,  // NDEF File Control
                0x06,  // V
                (byte) 0xE1, (byte) 0x04,
                (byte) (size >>> 8), (byte) (size), // Max NDEF size
                getReadAllowed() ? (byte) 0x00 : (byte) 0xff, // Read access.
                getWriteAllowed() ? (byte) 0x00 : (byte) 0xff  // Write access
        };

        // The CC carries a 15-byte length, the max NDEF size big-endian and one byte each for read
        // and write access. Size 1000 gives 0x03, 0xE8; access is 0x00 when allowed, 0xFF
        // otherwise. Copying into the existing array means references already taken through
        // getFile(CC) see the new contents.
        System.arraycopy(tempCCFile, 0, ccFile, 0, 15);

        return this;
    }

    /**
     * ccFile is final and always non-null; NONE throws here, and a null file throws
     * NullPointerException from the switch.
     */
    public final byte[] getFile(final FileType file) {
        final byte[] result;

        switch (file) {
            case CC:
                result = ccFile;
                break;
            case NDEF:
                result = ndefFile;
                break;
            default:
                throw new IllegalArgumentException("Select a valid file first");
        }

        if (result == null) {
            throw new IllegalArgumentException("File not set yet");
        }

        return result;
    }

    /**
     * Returns true if provided byte array if equals to tag password
     *
     * @param binaryPassword Password to compare
     * @return True if equals, false otherwise
     */
    public boolean checkPassword(final byte[] binaryPassword) {
        // Compares content, not identity. A null argument never matches, even when the stored
        // password is empty.
        return Arrays.equals(this.password, binaryPassword);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // equals and hashCode cover the same fields; keep both lists in step.
        if (this == o) return true;
        if (!(o instanceof NdefTag)) return false;
        final NdefTag ndefTag = (NdefTag) o;
        if (size != ndefTag.size) return false;
        if (readAllowed != ndefTag.readAllowed) return false;
        if (writeAllowed != ndefTag.writeAllowed) return false;
        if (oneShot != ndefTag.oneShot) return false;
        if (!Arrays.equals(ccFile, ndefTag.ccFile)) return false;
        if (!Arrays.equals(ndefFile, ndefTag.ndefFile)) return false;
        return Arrays.equals(password, ndefTag.password);
    }

    /**
     * Returns whether the tag is a one shot tag
     *
     * @return True if the tag is one shot, false otherwise
     */
    public boolean getOneShot() {
        return oneShot;
    }

    /**
     * Returns true if the current tag has a password protection
     *
     * @return True if tag is password protected, false otherwise
     */
    public boolean hasPassword() {
        return password != null && password.length != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = Arrays.hashCode(ccFile);
        result = 31 * result + Arrays.hashCode(ndefFile);
        result = 31 * result + size;
        result = 31 * result + Arrays.hashCode(password);
        result = 31 * result + (readAllowed ? 1 : 0);
        result = 31 * result + (writeAllowed ? 1 : 0);
        result = 31 * result + (oneShot ? 1 : 0);
        return result;
    }

    /**
     * Returns if tag can be read without authentication
     *
     * @return True if it can be read w/o authentication, false otherwise
     */
    public boolean getReadAllowed() {
        return this.readAllowed;
    }

    /**
     * Returns if tag can be written without authentication
     *
     * @return True if it can be written w/o authentication, false otherwise
     */
    public boolean getWriteAllowed() {
        return this.writeAllowed;
    }

    /**
     * Reads a range of the given file
     *
     * @param file     File to read. Cannot be null
     * @param position Initial position to read
     * @param bytes    Number of bytes to read at current position
     * @return Data read followed by the success status word
     */
    public byte[] read(final FileType file, final int position, final int bytes) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }

        if (position < 0) {
            throw new IllegalArgumentException("Offset cannot be lower than 0");
        }

        if (bytes < 0) {
            throw new IllegalArgumentException("Length cannot be lower than 0");
        }

        final byte[] fileBytes = getFile(file);

        // With the 15-byte CC, position 10 and bytes 5 pass, while bytes 6 throws.
        if (position + bytes > fileBytes.length) {
            throw new IllegalArgumentException("Data to read exceeds buffer boundaries");
        }

        // Read
        byte[] response = new byte[bytes + 2];

        System.arraycopy(fileBytes, position, response, 0, bytes);
        // Only the success word is ever appended; every failure is thrown instead.
        System.arraycopy(ApduConstants.SW_SUCCESS, 0, response, bytes, ApduConstants.SW_SUCCESS.length);

        return response;
    }

    public final NdefTag setData(final byte[] data) {
        if (data.length > ndefFile.length) {
            throw new IllegalArgumentException("Message size exceeds tag capacity");
        }

        // Zeroing clears bytes left by a longer earlier content.
        Arrays.fill(ndefFile, (byte) 0);
        System.arraycopy(data, 0, ndefFile, 0, data.length);

        return this;
    }

    /**
     * Sets a NDEF message to current NDEF tag content
     *
     * @param ndefMessage Message to set. Cannot exceed tag capacity
     * @return Current instance for chaining calls
     */
    public NdefTag setMessage(final NdefMessage ndefMessage) {
        // Writes into the current NDEF array, so a later setSize discards this message.
        byte[] ndefFile = getFile(FileType.NDEF);

        byte[] emulatingContent = ndefMessage.toByteArray();
        ByteBuffer bb = ByteBuffer.allocate(emulatingContent.length + 2);
        // Two-byte big-endian length prefix, so a 300-byte message is preceded by 0x01, 0x2C.
        bb.put((byte) ((emulatingContent.length & 0xff00) >> 8));
        bb.put((byte) (emulatingContent.length & 0xff));
        bb.put(emulatingContent);

        byte[] newContent = bb.array();
        // The prefixed content must be strictly smaller than the file. With size 100, prefix plus
        // message may total at most 99 bytes. setData, by contrast, accepts data exactly as long
        // as the file.
        if (newContent.length >= ndefFile.length) {
            throw new IllegalArgumentException("Message size exceeds tag capacity");
        }

        Arrays.fill(ndefFile, (byte) 0);
        System.arraycopy(newContent, 0, ndefFile, 0, newContent.length);

        return this;
    }

    /**
     * Sets if tag will be used just for a simple read/write operation
     *
     * @param oneShot True if you want a One Shot tag, false otherwise
     * @return Current instance for chaining calls
     */
    public NdefTag setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
        return this;
    }

    /**
     * Sets the tag password
     *
     * @param tagPassword Password to protect. Null is stored as an empty password
     * @return Current instance for chaining calls
     */
    public NdefTag setPassword(final byte[] tagPassword) {
        // The caller's array is stored, not copied, so later changes to it change the password.
        this.password = (tagPassword == null) ? new byte[0] : tagPassword;

        return this;
    }

    /**
     * Sets if tag can be read without authentication
     *
     * @param allowed True to allow read without authentication, false otherwise
     * @return Current instance for chaining calls
     */
    public NdefTag setReadAllowed(final boolean allowed) {
        this.readAllowed = allowed;

        return this;
    }

    /**
     * Sets the emulated tag size and allocates a new empty NDEF file.
     *
     * @param tagSize Size to allocate for current tag. Must be larger than 2 and at most 32767
     * @return Current instance for chaining calls
     */
    public NdefTag setSize(int tagSize) {
        validateSize(tagSize);

        this.size = tagSize;
        // Previous NDEF content is discarded. The CC still holds the old size until build() runs
        // again.
        this.ndefFile = new byte[tagSize];

        return this;
    }

    /**
     * Sets if tag can be written without authentication
     *
     * @param allowed True to allow writing without authentication, false otherwise
     * @return Current instance for chaining calls
     */
    public NdefTag setWriteAllowed(final boolean allowed) {
        this.writeAllowed = allowed;

        return this;
    }

    /**
     * Starts an emulation of the current tag
     *
     * @return Current instance for chaining calls
     */
    public NdefTag startEmulator(final Context context) {
        NdefTagEmulatorService.startEmulation(context, this);

        return this;
    }

    /**
     * Returns a json representation of the tag
     *
     * @return Json object representing tag
     */
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("size", this.size);
            jsonObject.put("readAllowed", this.readAllowed);
            jsonObject.put("writeAllowed", this.writeAllowed);
            jsonObject.put("oneShot", this.oneShot);
            jsonObject.put("password", toJsonArray(this.password));
            // The whole NDEF file is serialized, trailing zeros included, so "data" is always
            // exactly size bytes long and fits setData on reading back.
            jsonObject.put("data", toJsonArray(this.ndefFile));

            return jsonObject;
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Writes data to the input file
     *
     * @param file       File to write. Cannot be null
     * @param data       Binary data to be written
     * @param fileOffset Offset to start writing
     */
    public void write(final FileType file, final byte[] data, final int fileOffset) {
        // Running past the file end throws IndexOutOfBoundsException from System.arraycopy.
        System.arraycopy(data, 0, getFile(file), fileOffset, data.length);
    }
}
