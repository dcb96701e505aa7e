/*
 * Reads an identity card over NFC in reader mode and reports results through a callback. A caller
 * configures the shared instance with setters (callback, can, password and which parts to read),
 * then calls start with an activity to turn on reader mode. When a tag arrives, the platform calls
 * onTagDiscovered, which opens the chip and reads the selected data groups. It can also load keys
 * and certificates through the DnieKeyStore from the registered provider, then builds a
 * DnieCardData. Progress, the result and any error all go through the callback, and stop turns
 * reader mode off for the stored activity.
 */
package dnie;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;
import android.text.TextUtils;

import chip.DataGroup;
import chip.DnieChipReader;
import datagroups.AddressData;
import datagroups.DataGroup1;
import datagroups.DataGroup11;
import datagroups.DataGroup12;
import datagroups.DocumentData;
import datagroups.MrzData;
import exceptions.ApduException;
import dnie.errors.DnieInvalidPasswordException;

import com.pelvera.android.dniemanager.provider.DnieProvider;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;

public final class DnieManager implements NfcAdapter.ReaderCallback {

	public final Context context;

	/**
	 * Last successfully built card data; it is replaced only by the next successful read.
	 */
	public DnieCardData result;
	public DnieReadCallback callback;

	/**
	 * Passed unchanged to DnieChipReader when a tag is found.
	 */
	public String can;
	/**
	 * Must be non-empty when either certificate flag is set; it is reset to null after an
	 * invalid-password error.
	 */
	public String password;

	public boolean readDocumentInfo = false;

	public boolean readPersonalData = false;

	public boolean readPhoto = false;

	public boolean readSignatureImage = false;

	public boolean readAuthCerts = false;

	public boolean readSignCerts = false;

	/**
	 * Held weakly so the static singleton does not keep the activity alive; stop needs this
	 * reference to turn reader mode off.
	 */
	public WeakReference activityRef;

	/**
	 * Passed unchanged to DnieChipReader.
	 */
	public int timeout = 0;

	public static DnieManager instance;

	/**
	 * Creates the shared instance on first use; later calls ignore their context argument.
	 */
	public static DnieManager getInstance(final Context context) {

		if (instance == null) {

			instance = new DnieManager(context);

		}
		return instance;
	}

	/**
	 * Keeps the application context rather than the one passed in, so an activity context is not
	 * retained. If no provider named DnieProvider exists, it registers one at the highest
	 * preference position. It fails if that name belongs to a provider of another class, since the
	 * key store lookup later requests DnieProvider by name.
	 */
	public DnieManager(final Context context) {

		if (context == null) {

			throw new IllegalArgumentException("Context cannot be null");
        }

		this.context = context.getApplicationContext();

		Provider provider = Security.getProvider("DnieProvider");

		if (provider == null) {

			Security.insertProviderAt(new DnieProvider(), 1);

			provider = Security.getProvider("DnieProvider");

			if (provider == null) {

				throw new IllegalStateException("Failure installing DnieProvider");

			}

		}

		if (!(provider instanceof DnieProvider)) {

			throw new IllegalStateException("Installed provider not an instace of DnieProvider");

		}

	}

	public DnieManager start(final Activity activity) {

		if (activity == null) {

			throw new IllegalArgumentException("Activity argument cannot be null");
		}

		activityRef = new WeakReference(activity);

		// The presence-check delay is 250 milliseconds. Polling is limited to NFC-B and the NDEF
		// check is skipped, so the raw tag goes straight to onTagDiscovered.
		final Bundle bundle = new Bundle();

		bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

		getNfcAdapter().enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, bundle);

		return this;
	}

	/**
	 * Does nothing if start was never called or the activity has been collected or destroyed.
	 */
	public DnieManager stop() {

		if (activityRef != null) {

			final Activity activity = (Activity) activityRef.get();

			if (activity != null && !activity.isDestroyed()) {

				getNfcAdapter().disableReaderMode(activity);

			}

		}

		return this;
	}

	/**
	 * Looked up on every call; it throws when the device has no NFC adapter, which makes start
	 * fail on such devices.
	 */
	public final NfcAdapter getNfcAdapter() {

		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

		if (adapter != null) {

			return adapter;

		}
		throw new UnsupportedOperationException("NFC adapter not found");
	}

	public final String getString(final int key) {

		return context.getString(key);
	}

	public DnieManager setCallback(final DnieReadCallback callback) {

		this.callback = callback;

		return this;
	}

	public DnieManager setCan(final String can) {

		this.can = can;

		return this;
	}

	public DnieManager setPassword(final String password) {

		this.password = password;

		return this;
	}

	public DnieManager setReadAuthCerts(final boolean readAuthCerts) {

		this.readAuthCerts = readAuthCerts;

		return this;
	}

	public DnieManager setReadDocumentInfo(final boolean readDocumentInfo) {

		this.readDocumentInfo = readDocumentInfo;

		return this;
	}

	public DnieManager setReadPersonalData(final boolean readPersonalData) {

		this.readPersonalData = readPersonalData;

		return this;
	}

	public DnieManager setReadSignCerts(final boolean readSignCerts) {

		this.readSignCerts = readSignCerts;

		return this;
	}

	public DnieManager setReadSignatureImage(final boolean readSignatureImage) {

		this.readSignatureImage = readSignatureImage;

		return this;
	}

	public DnieManager setReadPhoto(boolean readPhoto) {

		this.readPhoto = readPhoto;

		return this;
	}

	public DnieManager setTimeout(int timeout) {

		this.timeout = timeout;

		return this;
	}

	/**
	 * Runs the whole read for one tag. Argument errors are thrown inside the try, so they reach
	 * the callback rather than the platform; the exception is a missing callback, which the last
	 * handler catches and drops. Progress climbs from 0 to 100, but a step is reported only when
	 * its flag is set and the chip holds the group, so some values can be skipped.
	 */
	@Override
	public void onTagDiscovered(final Tag tag) {

		try {

			Thread.currentThread().setName("DnieManagerNfcThread");

			// TextUtils.isEmpty is true for both null and "", so either one blocks certificate
			// reading.
			if ((readAuthCerts || readSignCerts) && TextUtils.isEmpty(password)) {

				throw new IllegalArgumentException("Password cannot be null when reading user certificates");

			}

			if (this.callback == null) {

				throw new IllegalArgumentException("Callback argument cannot be null");

			}

			this.callback.onProgressUpdated(0, getString(DnieMessageIds.msgStart));

			final DnieChipReader chip = new DnieChipReader(tag, this.can, this.timeout);

			this.callback.onProgressUpdated(10, getString(DnieMessageIds.msgReadingChip));

			final DnieCardData.DnieCardDataBuilder builder = new DnieCardData.DnieCardDataBuilder();

			if (this.readDocumentInfo) {

				DocumentData documentData = chip.readDocumentData();

				builder.setDocumentData(documentData);
			}

			// The personal-data flag is checked twice: here for group 1, and again further down
			// for groups 11 to 14.
			if (this.readPersonalData) {

				// A group is read only when the chip lists it; a missing group leaves its builder
				// field null without raising an error.
				if (chip.hasDataGroup(DataGroup.DataGroup1)) {

					this.callback.onProgressUpdated(20, getString(DnieMessageIds.msgReadingPersonal));

					DataGroup1 dg = chip.readDataGroup1();

					builder.setPhotoData(dg);

				}

			}

			if (this.readPhoto) {

				if (chip.hasDataGroup(DataGroup.DataGroup2)) {

					this.callback.onProgressUpdated(30, getString(DnieMessageIds.msgReadingPhoto));

					MrzData dg = chip.readDataGroup2();

					builder.setMrzData(dg);

				}

			}

			if (this.readSignatureImage) {

				if (chip.hasDataGroup(DataGroup.DataGroup7)) {

					this.callback.onProgressUpdated(40, getString(DnieMessageIds.msgReadingSignature));

					AddressData dg = chip.readDataGroup7();

					builder.setAddressData(dg);

				}

			}

			if (this.readPersonalData) {

				if (chip.hasDataGroup(DataGroup.DataGroup11)) {

					this.callback.onProgressUpdated(50, getString(DnieMessageIds.msgReadingDG11));

					DataGroup11 dg11 = chip.readDataGroup11();

					builder.setFingerprintData(dg11);

				}

				if (chip.hasDataGroup(DataGroup.DataGroup12)) {

					this.callback.onProgressUpdated(60, getString(DnieMessageIds.msgReadingExtra));

					DataGroup12 dg12 = chip.readDataGroup12();

					builder.setSignatureData(dg12);
				}

				if (chip.hasDataGroup(DataGroup.DataGroup13)) {

					this.callback.onProgressUpdated(65, getString(DnieMessageIds.msgReadingExtra));

					builder.setCardInfo(chip.readDataGroup13());

				}

				if (chip.hasDataGroup(DataGroup.DataGroup14)) {

					this.callback.onProgressUpdated(70, getString(DnieMessageIds.msgReadingExtra));

					builder.setFaceData(chip.readDataGroup14());

				}

			}

			if (this.readAuthCerts || this.readSignCerts) {

				// The password must be on the reader before load, because load receives the reader
				// itself.
				chip.setPassword(this.password);

				// Requested from DnieProvider by name, which the constructor has already confirmed
				// is installed with that class.
				final KeyStore keyStore = KeyStore.getInstance("DnieKeyStore", "DnieProvider");

				// the chip reader itself serves as the key store load parameter
				keyStore.load(chip);

				if (this.readAuthCerts) {

					this.callback.onProgressUpdated(80, getString(DnieMessageIds.msgAuthenticating));

					// getKey receives a null password here, so the only password involved is the
					// one set on the chip reader.
					builder.setAuthPublicKey((PublicKey) keyStore.getKey("AuthenticationPublicKey", null));

					builder.setAuthPrivateKey((PrivateKey) keyStore.getKey("KprivAutenticacion", null));

					builder.setAuthCertificate((X509Certificate) keyStore.getCertificate("CertAutenticacion"));

					// getCertificateChain is declared to return Certificate[], so this cast
					// succeeds only if the key store builds an array whose runtime type is
					// X509Certificate[].
					builder.setAuthCertificateChain((X509Certificate[]) keyStore.getCertificateChain("CertAutenticacion"));
				}

				if (this.readSignCerts) {

					this.callback.onProgressUpdated(90, getString(DnieMessageIds.msgSigning));

					builder.setSignaturePublicKey((PublicKey) keyStore.getKey("SignaturePublicKey", null));

					builder.setSignaturePrivateKey((PrivateKey) keyStore.getKey("KprivFirmaDigital", null));

					builder.setSignatureCertificate((X509Certificate) keyStore.getCertificate("CertFirmaDigital"));

					builder.setSignatureCertificateChain((X509Certificate[]) keyStore.getCertificateChain("CertFirmaDigital"));

				}

			}

			this.result = builder.build();

			this.callback.onProgressUpdated(100, getString(DnieMessageIds.msgDone));

			this.callback.onDnieRead(this.result);

		} catch (final DnieInvalidPasswordException ex) {

			// Clearing the password means any later certificate read fails the empty-password
			// check until a new password is set. The callback cannot be null here, because this
			// exception can only arise after the callback check.
			this.password = null;

			this.callback.onDnieReadError(ex);

		} catch (final TagLostException ex) {

			// Tag loss is reported as an ApduException that keeps the original as its cause.
			this.callback.onDnieReadError(new ApduException("Card connection lost", ex));

		} catch (final Exception ex) {

			// The callback is null only when that was the reason for the failure, and in that case
			// the error goes nowhere.
			if (this.callback != null) {

				this.callback.onDnieReadError(ex);

			}

		}
	}

	@Override
	public String toString() {

		return "DnieManager NFC object";
	}

}
