// Stand-in for an NFC tag held to the device: the tag's chip as the NFC service reaches it
// (android.nfc.INfcTag). It keeps an NDEF message that can be read and written, and hands the
// commands sent to an ISO-DEP card to a Card, which answers them.
package app.standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public final class NfcTagStandIn implements INfcTag {

    /** A smart card behind ISO-DEP: one response APDU for each command APDU. */
    public interface Card {
        byte[] transceive(byte[] command);
    }

    // TagTechnology codes (android.nfc.tech.TagTechnology)
    public static final int NFC_A = 1, NFC_B = 2, ISO_DEP = 3, NDEF = 6;

    private final byte[] id;
    private final List<Integer> techs = new ArrayList<>();
    private final List<Bundle> extras = new ArrayList<>();
    private NdefMessage message;
    private boolean writable = true;
    private Card card;
    public final List<byte[]> commands = new ArrayList<>();

    public NfcTagStandIn(byte[] id) {
        this.id = id;
    }

    /** An NFC Forum type 2 tag (NFC-A) holding the message. */
    public NfcTagStandIn ndef(NdefMessage message, boolean writable) {
        this.message = message;
        this.writable = writable;
        final Bundle a = new Bundle();
        a.putShort("sak", (short) 0);
        a.putByteArray("atqa", new byte[] {0x44, 0x00});
        add(NFC_A, a);
        final Bundle n = new Bundle();
        n.putInt("ndefmaxlength", 868);
        n.putInt("ndefcardstate", writable ? 2 : 1);
        n.putInt("ndeftype", 2);
        n.putParcelable("ndefmsg", message);
        add(NDEF, n);
        return this;
    }

    /** An ISO 14443-4 card over NFC-B (as the eID card is) answering through the card. */
    public NfcTagStandIn isoDep(Card card) {
        this.card = card;
        final Bundle b = new Bundle();
        b.putByteArray("appdata", new byte[4]);
        b.putByteArray("protinfo", new byte[3]);
        add(NFC_B, b);
        final Bundle i = new Bundle();
        i.putByteArray("hiresp", new byte[0]);
        add(ISO_DEP, i);
        return this;
    }

    private void add(int tech, Bundle extra) {
        techs.add(tech);
        extras.add(extra);
    }

    /** The tag as the NFC service hands it to the app. */
    public Tag tag() {
        final int[] list = new int[techs.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = techs.get(i);
        return new Tag(id, list, extras.toArray(new Bundle[0]), 1, 1L, this);
    }

    public NdefMessage getMessage() {
        return message;
    }

    @Override public int connect(int handle, int tech) { return techs.contains(tech) ? 0 : -21; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return tag().getTechCodeList(); }
    @Override public boolean isNdef(int handle) { return techs.contains(NDEF); }
    @Override public boolean isPresent(int handle) { return true; }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        commands.add(data);
        if (card == null)
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, card.transceive(data));
    }

    @Override public NdefMessage ndefRead(int handle) { return message; }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (!writable)
            return -1; // ErrorCodes.ERROR_IO: the NFC service's answer when the chip refuses the write
        message = msg;
        return 0;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        writable = false;
        return 0;
    }

    @Override public boolean ndefIsWritable(int handle) { return writable; }

    @Override
    public int formatNdef(int handle, byte[] key) {
        message = null;
        return 0;
    }

    @Override public Tag rediscover(int handle) { return tag(); }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 1000; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return true; }
    @Override public int getMaxTransceiveLength(int technology) { return 65279; }
    @Override public boolean getExtendedLengthApdusSupported() { return true; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
