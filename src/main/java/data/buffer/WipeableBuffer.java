package data.buffer;

import java.io.Closeable;
import java.nio.ByteOrder;
import java.security.SecureRandom;

/**
 * A data wrapper that can safely erase the bytes from its memory. It is made to prevent the sensitive
 * data not to be exploited from the memory and not to be found by the storage. It is wise to use a wipeable
 * buffer in the try block through try-with-resources, such that the wiping-out is done gracefully
 * when the buffer goes out of scope.
 *
 * @see BaseBuffer
 */
public final class WipeableBuffer extends BaseBuffer implements Closeable {

    public WipeableBuffer(byte[] data, ByteOrder byteOrder) {
        super(data, byteOrder, WipeableBuffer::new);
    }

    /**
     * Overwrites all the bytes in the array with random bytes from a {@link SecureRandom} generator.
     */
    @Override
    public void close() {
        // Calling close() again just writes new random bytes; the buffer keeps the same array and
        // stays usable, though its old contents are gone.
        fillRandom();
    }
    
    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }
    
    @Override
    public int hashCode() {
        // Hash is taken from the current array and byte order.
        return GroupStyle.hashOf(array(), byteOrder());
    }

    /**
     * Fills the whole array with a random stream of bytes. The array will not hold the same information from then
     * on. It can be used to re-randomize sensitive information from the memory.
     */
    public void fillRandom() {
        
        final SecureRandom random = new SecureRandom();
        GroupStyle.checkNotNull(random, "random param must not be null");

        // An empty buffer has nothing to overwrite, so the generator is not used.
        if (length() > 0) {
            random.nextBytes(array());
        }
    }
}
