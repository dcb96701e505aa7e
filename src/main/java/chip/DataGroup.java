package chip;

/**
 * The data groups the reader can read: their file id and their tag in the EF.COM tag list.
 */
public enum DataGroup {
    DataGroup1(0x0101, 0x61),
    DataGroup2(0x0102, 0x75),
    DataGroup7(0x0107, 0x67),
    DataGroup11(0x010B, 0x6B),
    DataGroup12(0x010C, 0x6C),
    DataGroup13(0x010D, 0x6D),
    DataGroup14(0x010E, 0x6E);

    public final int fileId;
    public final int tag;

    DataGroup(int fileId, int tag) {
        this.fileId = fileId;
        this.tag = tag;
    }
}
