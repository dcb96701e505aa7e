/*
 * Declares byte-array block cipher operations, whole-buffer, single-block and IV-based, plus the
 * block size BlockPadding pads to.
 */
package crypto;

public interface BlockCipher {
	byte[] encrypt(byte[] input);
	
	byte[] encryptWithIv(byte[] message, byte[] iv);
	
	void encryptInto(byte[] block, byte[] output);
	
	byte[] decrypt(byte[] input);
	
	byte[] decryptBlock(byte[] message);
	
	byte[] processBlock(byte[] data);
	
	int blockSize();
	
	byte[] decryptWithIv(byte[] data, byte[] iv);
}
