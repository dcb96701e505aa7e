/*
 * Pads a buffer with a -128 marker byte and zeros up to a block boundary, and strips it again by
 * finding the last marker.
 */
package crypto;

public abstract class BlockPadding {
	public static byte[] padWithCipher(BlockCipher cipher, byte[] input) {
		return pad(input, cipher.blockSize());
	}
	
	public static byte[] pad(byte[] input, int blockSize) {
		// Always adds at least one byte: 5 bytes with block size 8 pad to 8, but 8 bytes pad to
		// 16, leaving room for the marker.
		int neededBytes = (input.length / blockSize + 1) * blockSize;
		byte[] padded = new byte[neededBytes];
		System.arraycopy(input, 0, padded, 0, input.length);
		padded[input.length] = -128;
		return padded;
	}
	
	public static void padFrom(byte[] data, int offset) {
		data[offset] = -128;
		for (int idx = offset + 1; idx < data.length; ++idx) {
			data[idx] = 0;
		}
	}
	
	public static byte[] unpad(byte[] input) {
		int searchEnd = -1;
		
		// Scanning backward finds the last marker, e.g. {1,2,-128,0} gives {1,2}.
		for (int i = input.length - 1; i >= 0; --i) {
			if (input[i] == -128) {
				searchEnd = i;
				break;
			}
		}
		
		// No padding marker found
		if (searchEnd == -1) {
			searchEnd = 0;
		}
		
		// Throws when no marker exists.
		if (searchEnd == 0 && (input.length == 0 || input[0] != -128)) {
			throw new IllegalArgumentException("Cannot unpad buffer");
		}
		
		byte[] result = new byte[searchEnd];
		System.arraycopy(input, 0, result, 0, searchEnd);
		return result;
	}
}
