package datagroups;

/**
 * DG2: the holder's face image (biometric data block 5F2E or 7F2E).
 */
public final class MrzData extends ImageDataGroup {

    public MrzData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int[] imageTags() {
        return new int[]{0x5F2E, 0x7F2E};
    }
}
