/*
 * Lists the three supported NTAG models, each of which prints as its uppercase label. all() builds
 * a new array on each call.
 */
package app.nfc3;

public enum NtagType {
  Ntag213("NTAG213"),
  Ntag215("NTAG215"),
  Ntag216("NTAG216");

  public final String label;

  NtagType(String label) {
    this.label = label;
  }

  public static NtagType[] all() {
    return new NtagType[]{Ntag213, Ntag215, Ntag216};
  }

  @Override
  public String toString() {
    return this.label;
  }
}
