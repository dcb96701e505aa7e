/*
 * Holds MIFARE Classic sector keys parsed from a JSON object and uses them to authenticate
 * sectors. The constructor turns the "typeA" and "typeB" arrays of hex strings into a map keyed
 * "A<index>" and "B<index>", where the array position stands for the sector number.
 * authenticateSector looks up the sector's key A and passes it to MifareClassic.
 */
package app.nfc3;

import android.nfc.tech.MifareClassic;

import app.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MifareKeys {
  public final String json;
  public final Map keys;

  public MifareKeys(String json) {
    this.json = json;
    this.keys = parseKeys(json);
  }

  public static Map parseKeys(String json) {
    HashMap map = new HashMap();
    JSONObject root = JsonUtils.parseJsonObject(json);
    JSONArray typeA = JsonUtils.optJsonArrayOr(root, "typeA", null);
    JSONArray typeB = JsonUtils.optJsonArrayOr(root, "typeB", null);
    if (typeA != null) {
      for (int i = 0; i < typeA.length(); i++) {
        // Element i of the array becomes the key for sector i, so order in the JSON matters.
        map.put("A" + i, hexToBytes(JsonUtils.optStringItem(typeA, i)));
      }
    }
    if (typeB != null) {
      for (int i = 0; i < typeB.length(); i++) {
        map.put("B" + i, hexToBytes(JsonUtils.optStringItem(typeB, i)));
      }
    }
    return map;
  }

  public static byte[] hexToBytes(String hex) {
    int length = hex.length();
    byte[] bytes = new byte[length / 2];
    for (int i = 0; i < length; i += 2) {
      // Each pair of hex digits yields one byte, e.g. "1F" gives 31. An odd-length string throws
      // on its last character.
      bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
    }
    return bytes;
  }

  public boolean authenticateSector(MifareClassic mifareClassic, int sector) throws IOException {
    // Only key A is used here.
    return mifareClassic.authenticateSectorWithKeyA(sector, this.getKeyA(sector));
  }

  public final void checkSector(int sector) {
    // Only the upper bound is checked. A negative sector passes and then fails the lookup below.
    if (sector > 15) {
      throw new IllegalArgumentException("Invalid sector " + sector);
    }
  }

  public byte[] getKeyA(int sector) {
    checkSector(sector);
    String str = "A" + sector;
    if (!this.keys.containsKey(str)) {
      throw new IllegalArgumentException("Key A not found for sector " + sector);
    }
    return (byte[]) this.keys.get(str);
  }
}
