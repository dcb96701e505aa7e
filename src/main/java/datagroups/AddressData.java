package datagroups;

/**
 * DG7: the holder's signature image (5F43).
 */
public final class AddressData extends ImageDataGroup {

    public AddressData(byte[] bytes) {
        super(bytes);
    }

    @Override
    public int[] imageTags() {
        return new int[]{0x5F43};
    }
}
