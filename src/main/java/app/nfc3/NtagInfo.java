/*
 * Immutable description of an NTAG tag, filled in field by field through NtagInfoBuilder.
 * getTagType derives the model from memorySize (144, 504 or 888). The layout getters switch on
 * that model to return fixed offsets and lengths. Each of those getters throws
 * IllegalStateException for any other size.
 */
package app.nfc3;

public final class NtagInfo {
  public final String uid;
  public final String atqa;
  public final String version;
  public final String vendor;
  public final String product;
  public final int memorySize;
  public final String serial;

  public NtagInfo(String uid, String atqa, String version, String vendor, String product, int memorySize, String serial) {
    this.uid = uid;
    this.atqa = atqa;
    this.version = version;
    this.vendor = vendor;
    this.product = product;
    this.memorySize = memorySize;
    this.serial = serial;
  }

  /**
   * The read length is one page past the data end for each model, e.g. 41 against 40 for Ntag213.
   */
  public int getReadLength() {
    NtagType tagType = getTagType();
    return switch (tagType) {
      case Ntag213 -> 41;
      case Ntag215 -> 131;
      case Ntag216 -> 227;
    };
  }

  public int getDataEndOffset() {
    int headerSize = getHeaderSize();
    NtagType tagType = getTagType();
    // Header plus the user data length. For Ntag213 this gives 4 + 36 = 40, and for Ntag216 4 +
    // 222 = 226.
    return headerSize + switch (tagType) {
      case Ntag213 -> 36;
      case Ntag215 -> 126;
      case Ntag216 -> 222;
    };
  }

  public String getVendor() {
    return this.vendor;
  }

  public String getProduct() {
    return this.product;
  }

  /**
   * The size must match exactly: 144 gives Ntag213, 504 gives Ntag215, and 888 gives Ntag216.
   */
  public NtagType getTagType() {
    int size = this.memorySize;
    if (size != 144) {
      if (size != 504) {
        if (size == 888) {
          return NtagType.Ntag216;
        }
        throw new IllegalStateException("Unknown NTAG type");
      }
      return NtagType.Ntag215;
    }
    return NtagType.Ntag213;
  }

  public String getVersion() {
    return this.version;
  }

  public String getAtqa() {
    return this.atqa;
  }

  public String getSerial() {
    return this.serial;
  }

  /**
   * The signature offset sits two past the read length for each model, e.g. 43 against 41.
   */
  public int getSignatureOffset() {
    NtagType tagType = getTagType();
    return switch (tagType) {
      case Ntag213 -> 43;
      case Ntag215 -> 133;
      case Ntag216 -> 229;
    };
  }

  public int getHeaderSize() {
    NtagType tagType = getTagType();
    return switch (tagType) {
      // All three models share a 4-byte header.
      case Ntag213, Ntag215, Ntag216 -> 4;
    };
  }

  public int getMemorySize() {
    return this.memorySize;
  }

  public int getUserDataLength() {
    NtagType tagType = getTagType();
    return switch (tagType) {
      case Ntag213 -> 36;
      case Ntag215 -> 126;
      case Ntag216 -> 222;
    };
  }

  public String getUid() {
    return this.uid;
  }

  /**
   * Unset fields stay null, and memorySize stays 0. A tag built without setMemorySize therefore
   * throws from every layout getter.
   */
  public static class NtagInfoBuilder {
    public String uid;
    public String atqa;
    public String version;
    public String vendor;
    public String product;
    public int memorySize;
    public String serial;

    public NtagInfo build() {
      return new NtagInfo(this.uid, this.atqa, this.version, this.vendor, this.product, this.memorySize, this.serial);
    }

    public NtagInfoBuilder setVendor(String vendor) {
      this.vendor = vendor;
      return this;
    }

    public NtagInfoBuilder setProduct(String product) {
      this.product = product;
      return this;
    }

    public NtagInfoBuilder setVersion(String version) {
      this.version = version;
      return this;
    }

    public NtagInfoBuilder setAtqa(String atqa) {
      this.atqa = atqa;
      return this;
    }

    public NtagInfoBuilder setSerial(String serial) {
      this.serial = serial;
      return this;
    }

    /**
     * Only 144, 504 or 888 give a usable tag type.
     */
    public NtagInfoBuilder setMemorySize(int memorySizeFromCapacityBytes) {
      this.memorySize = memorySizeFromCapacityBytes;
      return this;
    }

    public NtagInfoBuilder setUid(String uid) {
      this.uid = uid;
      return this;
    }
  }
}
