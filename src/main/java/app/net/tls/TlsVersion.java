package app.net.tls;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps TLS protocol names as used by the Java SSL APIs to versions, listed newest first, which is
 * also the order all() returns.
 */
public enum TlsVersion {
  V1_3("TLSv1.3"),
  V1_2("TLSv1.2"),
  V1_1("TLSv1.1"),
  V1_0("TLSv1"),
  ;
  public final String javaName;

  TlsVersion(String javaName) {
    this.javaName = javaName;
  }

  public String getJavaName() {
    return javaName;
  }

  public static TlsVersion[] all() {
    return new TlsVersion[] {
            V1_3, V1_2, V1_1, V1_0
    };
  }

  /**
   * Returns the TLS versions for the corresponding Java names. Throws an {@link
   * IllegalArgumentException} if a version is unrecognized.
   */
  public static Set<TlsVersion> fromJavaNames(Set<String> javaName) {
    // A null set yields null rather than an empty set.
    if (javaName == null) {
      return null;
    }

    // LinkedHashSet keeps input order and drops duplicates: {"TLSv1.2", "TLS", "TLSv1"} gives
    // [V1_2, V1_0].
    Set<TlsVersion> result = new LinkedHashSet<TlsVersion>();
    for (String version : javaName) {
      switch (version) {
        case "TLSv1.3":
          result.add(V1_3);
          break;
        case "TLSv1.2":
          result.add(V1_2);
          break;
        case "TLSv1.1":
          result.add(V1_1);
          break;
        case "TLSv1":
        // "TLS" is taken as an alias for TLSv1.
        case "TLS":
          result.add(V1_0);
          break;
        default:
          throw new IllegalArgumentException("Unknown TLS version " + version);
      }
    }
    return result;
  }
}
