/*
 * Parses a DER-encoded private key record into a name, a label and key parameters, all fixed by
 * the constructor. The constructor expects an outer SEQUENCE and then walks its content. For each
 * element it copies the bytes left after an offset into a new DerReader, taking the offset from
 * headerLength() of the reader used for the previous element. A wrong tag at any of the four
 * checks throws ApduException, and a final trailer check is handed to ByteUtils.
 */
package app.keys;

import exceptions.ApduException;
import app.bytes.ByteUtils;
import app.crypto.KeyParams;

public final class PrivateKeyInfo {
	public final String keyName;
	public final String label;
	public final KeyParams key;
	
	public PrivateKeyInfo(DerReader reader) {
		
		// 48 (0x30) is the DER SEQUENCE tag
		if(48 != reader.readTag()) {
			throw new ApduException("Invalid type");
		}
		
		// privateKeyContent is the base array that the name and label offsets below index into.
		byte[] privateKeyContent = reader.readContent();
		
		
		int contentLength = privateKeyContent.length;
		byte[] privateKeyContent2 = new byte[contentLength];
		System.arraycopy(privateKeyContent, 0, privateKeyContent2, 0, privateKeyContent2.length);
		final DerReader derReader = new DerReader(privateKeyContent2);
		
		if(48 != derReader.readTag()) {
			throw new ApduException("Invalid tag type");
		}
				
		final DerReader nameReader = new DerReader(derReader.readContent());
		keyName = nameReader.readString();
		
		// headerLength() is read after the name element was consumed, and it serves as the byte
		// offset of the label SEQUENCE in privateKeyContent.
		int nameLength = derReader.headerLength();
		int remaining = privateKeyContent.length - nameLength;
		byte[] privateKeyContent3 = new byte[remaining];
		System.arraycopy(privateKeyContent, nameLength, privateKeyContent3, 0, privateKeyContent3.length);
		final DerReader labelReader = new DerReader(privateKeyContent3);
		
		if(48 != labelReader.readTag()) {
			throw new ApduException("Invalid type");
		}
		byte[] seqContent = labelReader.readContent();
		
		DerReader contentReader = new DerReader(seqContent);	
		// No charset is passed, so the label bytes are decoded with the platform default charset.
		label = new String(contentReader.readContent());
		
		// The key part starts after both offsets: the name offset plus the label reader's header
		// length.
		int offset = nameLength + labelReader.headerLength();
		int remaining2 = privateKeyContent.length - offset;
		
		byte[] privatekey = new byte[remaining2];
		System.arraycopy(privateKeyContent, offset, privatekey, 0, privatekey.length);
		
		DerReader privateKeyReader = new DerReader(privatekey);
		byte content[] = privateKeyReader.readContent();
		
		DerReader privateKeyReader2 = new DerReader(content);		
		// The first element of the key part is kept as attribContent for the trailer check; the
		// element after it must be a SEQUENCE.
		byte[] attribContent = privateKeyReader2.readContent();
		
		if(48 != privateKeyReader2.readTag()) {
			throw new ApduException("Invalid type");
		}
		byte[] privateKey = privateKeyReader2.readContent();
		
		int len = privateKey.length;
		byte[] privateKey2 = new byte[len];
		System.arraycopy(privateKey, 0, privateKey2, 0, privateKey2.length);
		
		
		final DerReader privateKeyDerReader = new DerReader(privateKey2);
		this.key = ByteUtils.readKeyParams(privateKeyDerReader);
		
		// The same slicing is repeated inside privateKey: the bytes after this offset must start
		// with an INTEGER.
		int keyLength = privateKeyDerReader.headerLength();
		int remaining3 = privateKey.length - keyLength;
		byte[] privatekey2 = new byte[remaining3];
		System.arraycopy(privateKey, keyLength, privatekey2, 0, privatekey2.length);
		DerReader privateKeyReader3 = new DerReader(privatekey2);
		
		// 2 is the DER INTEGER tag
		if(2 != privateKeyReader3.readTag()) {
			throw new ApduException("Invalid type");
		}
		
		ByteUtils.checkKeyTrailer(attribContent, keyLength, privateKeyReader3);
	
	}

	public String getKeyName() {
		return keyName;
	}
	
	public KeyParams getKey() {
		return key;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (keyName != null) {
			sb.append("Nombre de la clave privada: ");
			sb.append(keyName);
		}
		
		return sb.toString();
	}
}
