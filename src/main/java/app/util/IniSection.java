/*
 * Holds one INI section's entries in a Bundle, with lookups that ignore key case through a second
 * Bundle that maps lower-case names to a stored spelling. Every access goes through resolveKey,
 * which fills that map, so the first spelling recorded for a key is the one stored and written
 * back. Comments are kept as ordinary entries under numbered reserved keys, and writeTo prints
 * them bare.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.error.Throwables;

import java.io.BufferedWriter;
import java.io.IOException;

public final class IniSection implements Parcelable {
  /**
   * Actual entries, including comments under "##comment##N" keys.
   */
  public final Bundle values;
  /**
   * Cache from lower-case key to its stored spelling; entries are never removed from it, even when
   * removeKey deletes the value.
   */
  public final Bundle keyMap;
  /**
   * Next comment number; it only grows, so each comment key is unique within the section.
   */
  public int commentCount;

  public static final Parcelable.Creator<IniSection> CREATOR = new IniSectionCreator();
  public static class IniSectionCreator implements Parcelable.Creator<IniSection> {
    @Override
    public IniSection createFromParcel(Parcel source) {
      return new IniSection(source);
    }

    @Override
    public IniSection[] newArray(int size) {
      return new IniSection[size];
    } 
  }
  
  public IniSection() {
    values = new Bundle();
    keyMap = new Bundle();
  }

  public void putValue(String key, String value) {
    key = resolveKey(key);

    // A null or empty value deletes the key instead of storing it.
    if (TextUtils.isEmpty(value)) {
      values.remove(key);
    } else {
      values.putString(key, value);
    }
  }

  public void addComment(String comment) {
    putValue("##comment##" + commentCount, comment);
    commentCount++;
  }

  public boolean containsKey(String key) {
    key = resolveKey(key);
    return values.containsKey(key);
  }

  /**
   * Resolves case independent key name
   *
   * @param key any Bundle key name
   * @return the existing key that matches it ignoring case, or
   * key string itself otherwise
   */
  public final String resolveKey(String key) {
    // Worked example: with values holding "Name", resolveKey("NAME") misses the cache, finds
    // "Name" by the scan, caches "name" -> "Name" and returns "Name"; if nothing matched, "NAME"
    // itself is cached, so a later put of "name" is stored as "NAME". A null key throws here.
    String lowerCase = key.toLowerCase();
    String matched = keyMap.getString(lowerCase);

    if (matched != null) {
      return matched;
    }

    for (String existingKey : values.keySet()) {
      if (lowerCase.equals(existingKey.toLowerCase())) {
        matched = existingKey;
      }
    }

    if (matched != null) {
      key = matched;
    }
    keyMap.putString(lowerCase, key);
    return key;
  }

  public Bundle getValues() {
    return values;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getValue(String key) {
    key = resolveKey(key);
    String result = values.getString(key);
    return result == null ? "" : result;
  }

  public boolean hasKey(String key) {
    key = resolveKey(key);
    return values.containsKey(key);
  }

  public void removeKey(String key) {
    key = resolveKey(key);

    if (!TextUtils.isEmpty(key) && containsKey(key)) {
      values.remove(key);
    }
  }

  public boolean writeTo(BufferedWriter bufferedWriter) {
    try {
      // Comment entries print as their stored line and all others as key=value; each line ends
      // with "\r\n", in the Bundle's key-set order.
      for (String key : values.keySet()) {
        String value = values.getString(key);
        if (key.startsWith("##comment##")) {
          bufferedWriter.write(value + "\r\n");
        } else {
          bufferedWriter.write(key + "=" + value + "\r\n");
        }
      }
      return true;
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    // Walks keyMap, so keys that were only looked up and never stored appear with an empty value.
    for (String key : keyMap.keySet()) {
      String resolvedKey = keyMap.getString(key);
      String value = values.getString(resolvedKey);
      resolvedKey = resolvedKey == null ? "" : resolvedKey;
      value = value == null ? "" : value;

      result.append(resolvedKey).append(" -> ").append(value).append('\n');
    }
    return result.toString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the reads in the Parcel constructor below.
    dest.writeBundle(values);
    dest.writeBundle(keyMap);
    dest.writeInt(commentCount);
  }

  public IniSection(Parcel parcel) {
    values = parcel.readBundle(IniSection.class.getClassLoader());
    keyMap = parcel.readBundle(IniSection.class.getClassLoader());
    commentCount = parcel.readInt();
  }
}
