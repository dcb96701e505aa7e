/*
 * Reads and writes NFC tags, driven by settings fetched through XoneNFCRuntime, and reports back
 * through a handler message. processIntent handles tag or tech discovered intents. handleTagIntent
 * stores the tag id, then either writes the tag when the check setting is "1" or reads it
 * according to the configured tag type. Readers and writers split the ";"-separated blocks setting
 * into sectors, pages and block offsets, then call sendCallback with an empty error on success or
 * the exception message on failure.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;

import app.util.ValueConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.nfc.NfcHelper;
import app.nfc.ResourceIds;

import app.nfc3.MifareKeys;

import app.core.AppContext;

public final class XoneNFCDriverActivity extends Activity {
    /**
     * Id of the last tag handled; it is set before any read or write so that sendCallback can
     * report it in hex under "id".
     */
    public byte[] tagId;

	/**
	 * True when the tag's technology list includes MifareClassic; used as the last fallback when
	 * the configured type matches no reader.
	 */
	public static boolean hasMifareClassic(final Tag tag) {
        final String techs[] = tag.getTechList();
        return Arrays.asList(techs).contains(MifareClassic.class.getName());
    }

	/**
	 * Extracts the block offsets listed in the parentheses of one blocks entry. For example, in
	 * "2(0,1,2)" the '(' is at 1 and the ')' is at 7, so "0,1,2" is split and each piece is
	 * converted with ValueConverter.toInt. An empty value, a missing '(', a '(' at position 0, or
	 * empty parentheses all yield an empty array.
	 */
	public final int[] getBlocks(final String value) {
		if (TextUtils.isEmpty(value)) {
			return new int[0];	
		}

		final int pos = value.indexOf('(');
		if (pos > 0) {
            final int eb = value.indexOf(')', pos);
			// indexOf from pos returns either a position after '(' or -1, so a missing ')' makes
			// the list run to the end of the string.
			final int pos2 = eb < pos 
					? value.length()
					: eb;
					
			if (Utils.isDebuggable(getApplicationContext())) {
				NfcHelper.log("getBlocks(): String value " + value + " - Read block from position " + (pos + 1) + " to position " + pos2);	
			}
			
			final String blocks = value.substring(pos + 1, pos2);
			if(TextUtils.isEmpty(blocks)) {
				return new int[0];
			}
			
			if (Utils.isDebuggable(getApplicationContext())) {
				NfcHelper.log("getBlocks(): Block value " + blocks);
			}

			final String[] listBlocks = blocks.split(",");
			final int[] result = new int[listBlocks.length];
			
			for (int i = 0; i < listBlocks.length; i++) {
				result[i] = ValueConverter.toInt(listBlocks[i]);
			}
			
			return result;
			
		} else {
			return new int[0];
		}
	}
	
	/**
	 * Returns null when no key setting is stored; writeMifareClassic then authenticates with
	 * NfcHelper.authenticateDefault instead.
	 */
	public final MifareKeys getMifareKeys()
	{
		final String value = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.mifare.keys");
		
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		
		return new MifareKeys(value);
	}
	
	/**
	 * Converts the text before the first '|', so "4|hex" gives "4". With no '|', or a '|' at
	 * position 0, the whole string is converted, and empty input returns -1.
	 */
	public final int parsePageNumber(final String value) {
		if (TextUtils.isEmpty(value)) {
			return -1;	
		}
		
		final int pos = value.indexOf('|');
		if (pos > 0) {
			return ValueConverter.toInt(value.substring(0, pos));
		} else {
			return ValueConverter.toInt(value);
		}
	}
	
	/**
	 * Converts the sector number before '(', so "2(0,1)" gives "2". Like parsePageNumber, it
	 * converts the whole string when there is no '(' and returns -1 for empty input.
	 */
	public final int parseSectorNumber(final String value) {
		if (TextUtils.isEmpty(value)) {
			return -1;	
		}
		
		final int pos = value.indexOf('(');
		if (pos > 0) {
			return ValueConverter.toInt(value.substring(0, pos));
		} else {
			return ValueConverter.toInt(value);
		}
	}
	
	/**
	 * Reads from startPage, where readPages returns four pages (16 bytes) per call. The bytes are
	 * returned either as hex or as trimmed text decoded with the platform default charset.
	 */
	public final String readUltralightPages(final MifareUltralight mifareUltralight, final int startPage, final boolean isHex) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {

            if (!mifareUltralight.isConnected()) {
                throw new IllegalStateException("NFC disconnected");
            }

            final byte[] data = mifareUltralight.readPages(startPage);
            bos.write(data);

            if (isHex) {
                return NfcHelper.bytesToHex(bos.toByteArray());
            } else {
                return bos.toString().trim();
            }

        } finally {
            Utils.closeQuietly(bos);
        }
    }
	
	/**
	 * Reads one MifareClassic sector per ";"-separated blocks entry, in order, so data index i
	 * holds the result for entry i.
	 */
	public final void readMifareClassic(final Tag tag) {
		NfcHelper.log("NFC tag type MifareClassic");

		MifareClassic mfc = null;
		try {
			mfc = MifareClassic.get(tag);
			// The connection is opened before the settings are read, so the finally block still
			// closes it when the blocks setting is empty and the method returns without any
			// callback.
			mfc.connect();

			final String blockValue = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");
			if (TextUtils.isEmpty(blockValue)) {
				return;
			}

			final MifareKeys keys = getMifareKeys();
			final String[] blocks = blockValue.split(";");
			final ArrayList<String> data = new ArrayList<String>();

			for (final String block : blocks) {
				final int  sectorNumber = parseSectorNumber(block);
				final int[] selectedBlocks = getBlocks(block);
				final boolean isHex = NfcHelper.isHexFormat(block);

				final String result = NfcHelper.readClassicSector(mfc, sectorNumber, selectedBlocks, isHex, keys);
				data.add(result);
			}

			sendCallback("readerror", "", "data", data);

		} catch(final Exception e) {
			e.printStackTrace();
			sendCallback("readerror", e.getMessage(), "data", null);
		} finally {
			if (mfc != null) {
				Utils.closeQuietly(mfc);
			}
		}
	}
	
	/**
	 * Follows the same flow as readMifareClassic for Ultralight tags. Each entry names a start
	 * page, optionally marked hex, and contributes one read to data; an error on any entry drops
	 * the whole list and sends the error message instead.
	 */
	public final void readMifareUltralight(final Tag tag) {
		NfcHelper.log("NFC tag type MifareUltralight");

		MifareUltralight mifareUltralight = null;
		try {
			mifareUltralight = MifareUltralight.get(tag);
			mifareUltralight.connect();
			
			final String blockValue = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");
			if (TextUtils.isEmpty(blockValue)) {
				return;
			}
			
			final String[] blocks = blockValue.split(";");
			final ArrayList<String> data = new ArrayList<String>();
			
			for (final String block : blocks) {
				final int page = parsePageNumber(block);
				final boolean isHex = NfcHelper.isHexFormat(block);
				final String result = readUltralightPages(mifareUltralight, page, isHex);
				
				data.add(result);
			}
			
			sendCallback("readerror", "", "data", data);
			
		} catch(Exception ex) {
			ex.printStackTrace();
			sendCallback("readerror", ex.getMessage(), "data", null);
		} finally {
			if (mifareUltralight != null) {
				Utils.closeQuietly(mifareUltralight);
			}
		}
	}

    /**
     * Returns the text of well-known TNF records from the tag's cached NDEF message. The list is
     * empty when the tag lacks Ndef or holds only other record types, and it holds the single
     * marker "##EMPTY_TAG##" when no message is cached.
     */
    public final ArrayList readNdefRecords(final Tag tag) {
        final ArrayList<String> data = new ArrayList<String>();

        final Ndef ndef = Ndef.get(tag);

        if (ndef != null) {

            final NdefMessage nesdk = ndef.getCachedNdefMessage();

            if (nesdk == null) {
                data.add("##EMPTY_TAG##");
            } else {
                final NdefRecord[] ndefRecord = nesdk.getRecords();

                for (final NdefRecord record : ndefRecord) {
                    if (NdefRecord.TNF_WELL_KNOWN == record.getTnf()) {
                        data.add(NfcHelper.recordToString(record));
                    }
                }
            }
        }

        return data;
    }
	
	/**
	 * Returns the tag id in hex when the tag supports NdefFormatable, otherwise null; an
	 * unformatted tag has no message to read, so its id is reported as the data.
	 */
	public final String readFormatableId(final Tag tag) {
		final NdefFormatable formatable = NdefFormatable.get(tag);

		if (formatable == null) {
			return null;
		}

		// NdefFormatable provides no cached value.
		final Tag formatableTag = formatable.getTag();
		if (formatableTag != null) {
			return NfcHelper.bytesToHex(formatableTag.getId());
		}
		
		return null;
	}

	/**
	 * Walks the technologies in the order the tag lists them and acts on the first match. Ndef or
	 * NdefFormatable must yield data or raise an error; NfcA moves on when no well-known records
	 * exist; MifareClassic and MifareUltralight hand off to their own readers. If no technology
	 * matches, no callback is sent.
	 */
	public final void readNdef(final Tag tag) {
		try {
            NfcHelper.log("NFC tag type NDEF");

            final String[] techList = tag.getTechList();

            for (final String tech : techList) {
                if (Ndef.class.getName().equals(tech)) {

                    final ArrayList<String> data = readNdefRecords(tag);

                    if (data.isEmpty()) {
                        throw new Exception("No data found in NDEF message");
                    }

                    sendCallback("readerror", "", "data", data);
                    return;

                } else if (NdefFormatable.class.getName().equals(tech)) {

                    final String tagId = readFormatableId(tag);

                    if (TextUtils.isEmpty(tagId)) {
                        throw new Exception("No data found in NDEF message");
                    }

                    final ArrayList<String> data = new ArrayList<String>();
                    data.add(tagId);
                    sendCallback("readerror", "", "data", data);
                    return;

                } else if (NfcA.class.getName().equals(tech)) {

                    final ArrayList<String> data = readNdefRecords(tag);

                    if (data.isEmpty()) {
                        // An NfcA tag without NDEF records may still list MifareClassic or
                        // MifareUltralight later, so the loop keeps looking.
                        continue;
                    }

                    sendCallback("readerror", "", "data", data);
                    return;
                } else if (MifareClassic.class.getName().equals(tech)) {
                    readMifareClassic(tag);
                    return;
                } else if (MifareUltralight.class.getName().equals(tech)) {
                    readMifareUltralight(tag);
                    return;
                }
            }
		} catch(final Exception e) {
			e.printStackTrace();
			sendCallback("readerror", e.getMessage(), "data", null);
		}
	}

	/**
	 * Dispatches a discovered tag; a null tag extra does nothing. When the check setting is "1"
	 * the tag is written, and a successful write resets the setting to "0" so that later tags are
	 * read.
	 */
	public final void handleTagIntent(final Intent receivedIntent) {
		final Tag tag = receivedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		 
		if (tag != null) {
			tagId = tag.getId();

            if (Utils.isDebuggable(getApplicationContext())) {
                NfcHelper.log("TAG ID: Len(" + tagId.length + ") value in HEX=" + NfcHelper.bytesToHex(tagId));
            }

            if ("1".equals(XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.check"))) {
                if (writeTag(tag)) {
                    XoneNFCRuntime.setValue(this, "com.pelvera.nfc.ViewTag.check", "0");
                }
            } else {
                final String nfcTagType = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.type");

                if (Utils.isDebuggable(getApplicationContext())) {
                    NfcHelper.log("NFC tag type: " + nfcTagType);
                }

                if (nfcTagType.equals(Ndef.class.getName())) {
                    readNdef(tag);
                } else if (nfcTagType.equals(MifareClassic.class.getName())) {
                    readMifareClassic(tag);
                } else if (nfcTagType.equals(MifareUltralight.class.getName())) {
                    readMifareUltralight(tag);
                } else  if (hasMifareClassic(tag)) {
                    readMifareClassic(tag);
                }
            }
        }
	}

    /**
     * Finishes the activity on every path, including a null intent or an empty action. Only
     * TAG_DISCOVERED and TECH_DISCOVERED reach handleTagIntent; any other action is only logged.
     */
    public final void processIntent(final Intent receivedIntent) {
        if (receivedIntent == null) {
            finish();
            return;
        }

        final String action = receivedIntent.getAction();

        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }

        switch (action) {
            case NfcAdapter.ACTION_TAG_DISCOVERED:
            case NfcAdapter.ACTION_TECH_DISCOVERED:
                handleTagIntent(receivedIntent);
                break;
        default:
            NfcHelper.log("Unhandled intent action: " + action);
        }

        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.themeStyleRes);
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // setIntent keeps getIntent in step with the newest tag intent.
        setIntent(intent);
        processIntent(intent);
    }
	
	/**
	 * Posts a message with what 2022 to the application's main handler. Its bundle holds
	 * "nodename" from the CallBackNode setting, "params" naming the keys set, the error under the
	 * type key, and the hex tag id under "id". For example, ("readerror", "", "data", list) gives
	 * params {"readerror","id","data"} and adds the list under "data". Write callbacks pass a null
	 * extra, so they give {"writeerror","id"} and no data. Nothing is sent when the handler is
	 * null.
	 */
	public final void sendCallback(final String type, final String error, final String extra, final ArrayList data) {

        final AppContext application = (AppContext) getApplication();
        final Handler drvHandler = application.getMainHandler();

        if (drvHandler != null) {
			final String nodeName = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.CallBackNode");
			
			final Message msg = drvHandler.obtainMessage();
			msg.what = 2022;
	
			final Bundle bundle = new Bundle();
			bundle.putString("nodename", nodeName);
	
			final String[] params;
			
			if (TextUtils.isEmpty(extra)) {
				params = new String[] {type, "id"};
			} else {
				params = new String[] {type, "id", extra};
				bundle.putStringArrayList("data", data);
			}
				
			bundle.putStringArray("params", params);

			bundle.putString(type, error);
			bundle.putString("id", NfcHelper.bytesToHex(tagId));
			
			msg.setData(bundle);
			drvHandler.sendMessage(msg);
		}
	}

    /**
     * Chooses the writer from the configured type: MifareClassic goes to block writing,
     * NdefFormatable or the NdefMessage class name go to writeNdefTag, and any other type throws
     * IllegalArgumentException to the caller.
     */
    public final boolean writeTag(final Tag tag) {
        final String nfcTagType = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.type");
        if (nfcTagType.equals(MifareClassic.class.getName())) {
            return writeMifareClassic(tag);
        } else if (nfcTagType.equals(NdefFormatable.class.getName()) ||
                nfcTagType.equals(NdefMessage.class.getName())) {
            return writeNdefTag(tag);
        } else {
            throw new IllegalArgumentException("Unknown tag type set when writing data: " + nfcTagType);
        }
    }
	
	/**
	 * For each blocks entry i, writes data value i into that entry's sector after authenticating
	 * with the configured keys or the defaults. A failed authentication aborts the remaining
	 * entries. Returns true after a "writeerror" callback with an empty error, or false after one
	 * carrying the exception message.
	 */
	public final boolean writeMifareClassic(final Tag tag) {
		MifareClassic mfc = null;
		try {

            if (NfcHelper.hasTech(tag, MifareClassic.class)) {
                mfc = MifareClassic.get(tag);
                mfc.connect();

                final String blockValue = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");

                if (TextUtils.isEmpty(blockValue)) {
                    // An empty blocks setting counts as success without a callback, so
                    // handleTagIntent still resets the check setting.
                    return true;
                }

                final String[] blocks = blockValue.split(";");

                for (int i = 0; i < blocks.length; i++) {
                    final int sectorNumber = parseSectorNumber(blocks[i]);
                    final int[] selectedBlocks = getBlocks(blocks[i]);

                    final String value = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data", i);

                    // The value's bytes, in the platform default charset, are padded with zeros or
                    // truncated to 16 bytes per selected block. For example, "abc" with blocks
                    // (0,1) becomes 32 bytes: "abc" followed by 29 zero bytes.
                    final byte[] _data = Arrays.copyOf((TextUtils.isEmpty(value) ? "" : value).getBytes(), 16 * selectedBlocks.length);

                    boolean isAuthenticatedToSector;
                    final MifareKeys mifareKeys = getMifareKeys();

                    if (mifareKeys != null) {
                        isAuthenticatedToSector = mifareKeys.authenticateSector(mfc, sectorNumber);
                    } else {
                        isAuthenticatedToSector = NfcHelper.authenticateDefault(mfc, sectorNumber);
                    }

                    if (isAuthenticatedToSector) {

                        // Block offsets are relative to the sector. For "2(0,1)" on a card with
                        // four-block sectors, sectorToBlock(2) is 8, so blocks 8 and 9 are written
                        // from the 16-byte slices 0 to 15 and 16 to 31.
                        final int firstBlock = mfc.sectorToBlock(sectorNumber);

                        for (int j = 0; j < selectedBlocks.length; j++) {

                            final byte[] data = Arrays.copyOfRange(_data, j * 16, (j + 1) * 16);

                            if (!mfc.isConnected()) {
                                throw new IllegalStateException("NFC disconnected");
                            }

                            mfc.writeBlock(selectedBlocks[j] + firstBlock, data);
                        }

                    } else {
                        throw new SecurityException("No tag access permission.");
                    }
                }

                sendCallback("writeerror", "", null, null);

                return true;
            } else {
                throw new UnsupportedOperationException("MifareClassic is not supported on this tag");
            }
        } catch(Exception e) {
			e.printStackTrace();

            sendCallback("writeerror", e.getMessage(), null, null);
			return false;
		} finally {
			if (mfc != null) {
				Utils.closeQuietly(mfc);
			}
		}
	}

    /**
     * Prefers Ndef, then NdefFormatable, then NfcA. A tag with none of these gets a "writeerror"
     * callback listing its technologies, and the method returns false.
     */
    public final boolean writeNdefTag(final Tag tag) {
        if (NfcHelper.hasTech(tag, Ndef.class)) {
            return writeNdef(tag);
        } else if (NfcHelper.hasTech(tag, NdefFormatable.class)) {
            return formatTag(tag);
        } else if (NfcHelper.hasTech(tag, NfcA.class)) {
            return writeNdef(tag);
        }

        final String error = "Incompatible tag. Available tech on tag: " + NfcHelper.describeTechs(tag);
        NfcHelper.log(error);
        sendCallback("writeerror", error, null, null);

        return false;
    }

    /**
     * Formats an unformatted tag and writes the data setting as an NDEF text message in the same
     * step. It reports the outcome through "writeerror", with an empty error on success, and
     * closes the tag in every case.
     */
    public final boolean formatTag(final Tag tag) {
        final NdefFormatable ndef = NdefFormatable.get(tag);

        try {
            ndef.connect();
            final String formatedData = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data");
            ndef.format(NfcHelper.createNdefTextMessage(formatedData));

            sendCallback("writeerror", "", null, null);

        } catch(Exception e) {
            e.printStackTrace();
            sendCallback("writeerror", e.getMessage(), null, null);

            return false;
        } finally {
            Utils.closeQuietly(ndef);
        }

        return true;
    }

    /**
     * Overwrites the tag's NDEF message with the data setting as text, using the same reporting
     * and return rules as formatTag.
     */
    public final boolean writeNdef(final Tag tag) {
        final Ndef ndef = Ndef.get(tag);

        try {
			ndef.connect();
			final String formatedData = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data");
			ndef.writeNdefMessage(NfcHelper.createNdefTextMessage(formatedData));

            sendCallback("writeerror", "", null, null);
		} catch(Exception e) {
			e.printStackTrace();
            sendCallback("writeerror", e.getMessage(), null, null);
			
			return false;
		} finally {
            Utils.closeQuietly(ndef);
		}
		
		return true;
	}
}
