package data.buffer;

/**
 * Defines the alternatives for the resizing of the array. Whether to keep the memory of the whole array
 * from the initial index or the maximum index set to the array.
 */
public enum ResizeMode {

    /**
     * Keeps the bytes in the array from the zero index.
     */
    RESIZE_KEEP_FROM_ZERO_INDEX,

    /**
     * Keeps the bytes in the array from the maximum length of the array.
     */
    RESIZE_KEEP_FROM_MAX_LENGTH
}
