/*
 * Loads INI text from a file, a stream or a string into a Bundle that maps each section name to an
 * IniSection, with lines before the first header kept under a reserved global key. Every
 * constructor passes lines one at a time to parseLine, which carries the current section name in a
 * shared StringBuilder, so lines must arrive in file order. Lookups, writes and removals take a
 * section name, and an empty name means the global section; the helpers that take only a key
 * always use it. writeTo prints the global section without a header and then each other section
 * under a [name] line, and the whole object can be sent in a Parcel.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.error.Throwables;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Scanner;
import java.util.regex.Pattern;

final public class IniFile implements Parcelable {
  /**
   * Bundle key for the section that holds lines appearing before any [header]; writeTo never
   * prints it as a header line.
   */
  private static final String GLOBAL_SECTION_NAME = "global_section";
  /**
   * Maps section names to IniSection objects; every public method reads or changes this one
   * Bundle.
   */
  public final Bundle bundle;
  /**
   * Absolute path of the source file, used by save(); it is empty for objects built from a stream
   * or a string.
   */
  public final String filePath;

  /**
   * Splits a key line at each '='; parseLine joins every piece after the first back together with
   * '='.
   */
  public static final Pattern separator = Pattern.compile("=");

  /**
   * Parcel entry point; rebuilds the object through the Parcel constructor.
   */
  public static final Parcelable.Creator<IniFile> CREATOR = new IniFileCreator();
  
  public static class IniFileCreator implements Parcelable.Creator<IniFile> {
    @Override
    public IniFile createFromParcel(Parcel source) {
      return new IniFile(source);
    }

    @Override
    public IniFile[] newArray(int size) {
      return new IniFile[size];
    } 
  }

  /**
   * A missing key reaches the converter as an empty string, because getValue returns "" rather
   * than null.
   */
  public boolean getGlobalBoolean (String key, boolean defaultValue) {
    final String value = getValue(GLOBAL_SECTION_NAME, key);
    return ValueConverter.parseBooleanOr(value, defaultValue);
  }
  
  public Bundle getGlobalSection() {
    return getSectionBundle(GLOBAL_SECTION_NAME);
  }

  /**
   * Returns the section's own values field, so edits to it change this IniFile; an unknown section
   * gives a fresh empty Bundle whose edits go nowhere.
   */
  public Bundle getSectionBundle(String sectionName) {
    if (TextUtils.isEmpty(sectionName)) {
      sectionName = GLOBAL_SECTION_NAME;
    }
    IniSection section = bundle.getParcelable(sectionName);
    return section == null ? new Bundle() : section.getValues();
  }

  /**
   * Like getFloat and the other key-only getters, this reads only the global section, and a
   * missing key arrives at ValueConverter as an empty string.
   */
  public int getInt(String key, int defaultValue) {
    String result = getValue(GLOBAL_SECTION_NAME, key);
    return ValueConverter.toIntOr(result, defaultValue);
  }

  public float getFloat(String key, float defaultValue) {
    String result = getValue(GLOBAL_SECTION_NAME, key);
    return ValueConverter.toFloatOr(result, defaultValue);
  }

  public String getString(String key) {
    return getValue(GLOBAL_SECTION_NAME, key);
  }

  public String getStringOrDefault(String key, String defaultValue) {
    return StringUtils.orDefault(getValue(GLOBAL_SECTION_NAME, key), defaultValue);
  }

  public void clear() {
    bundle.clear();
  }

  /**
   * Never returns null: a missing section gives "", and IniSection.getValue gives "" for a missing
   * key; the key is matched ignoring case.
   */
  public String getValue(String sectionName, String key) {
    if (TextUtils.isEmpty(sectionName)) {
      sectionName = GLOBAL_SECTION_NAME;
    }

    final IniSection section = bundle.getParcelable(sectionName);

    if (section == null) {
      return "";
    } else {
      return section.getValue(key);
    }
  }

  public boolean hasGlobalKey(String key) {
    return hasKey(GLOBAL_SECTION_NAME, key);
  }

  /**
   * The key match ignores case through IniSection.resolveKey; a missing section gives false rather
   * than an error.
   */
  public boolean hasKey(String sectionName, String key) {
    if (TextUtils.isEmpty(sectionName)) {
      sectionName = GLOBAL_SECTION_NAME;
    }

    final IniSection section = bundle.getParcelable(sectionName);

    if (section == null) {
      return false;
    } else {
      return section.hasKey(key);
    }
  }

  public void removeGlobalKey(String key) {
    removeKey(GLOBAL_SECTION_NAME, key);
  }

  /**
   * A missing section or key is ignored, so a second removal of the same key has no further
   * effect.
   */
  public void removeKey(String sectionName, String key) {
    if (TextUtils.isEmpty(sectionName)) {
      sectionName = GLOBAL_SECTION_NAME;
    }
    final IniSection section = bundle.getParcelable(sectionName);

    if (section != null) {
      section.removeKey(key);
    }
  }

  /**
   * Saves the modified IniFile to its associated file.
   * @see #saveTo(java.io.File)
   */
  public void save() {
    // Targets the path captured when this object was read; for objects built from a stream or a
    // string filePath is empty, so the FileWriter has no file to open and its IOException goes
    // through Throwables.propagate.
    File file = new File(filePath);
    Writer fw = null;
    try {
      fw = new FileWriter(file);
      writeTo(fw);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      Utils.closeQuietly(fw);
    }
  }

  /**
   * Saves the modified IniFile to a new file,
   * leaving the existing .ini file unchanged.
   *
   * @param file a file to save this INI contents to.
   */
  public void saveTo(File file) {
    // Same flow as save() but with a target chosen by the caller; FileWriter truncates any
    // existing file there.
    Writer fw = null;
    try {
      fw = new FileWriter(file);
      writeTo(fw);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      Utils.closeQuietly(fw);
    }
  }

  /**
   * Global entries come first with no header line, then each other section after a "[name]\r\n"
   * line, in the Bundle's key-set order, which need not match the order they were read.
   */
  public final void writeTo(Writer writer) {
    BufferedWriter bufferedWriter = null;

    try {
      bufferedWriter = new BufferedWriter(writer);
      //First, write globals section
      IniSection section = bundle.getParcelable(GLOBAL_SECTION_NAME);

      // Makes sure a global section exists, so one is always written (possibly empty) and the
      // inner finally block always has something to put back.
      if (section == null) {
        section = new IniSection();
        bundle.putParcelable(GLOBAL_SECTION_NAME, section);
      }

      section.writeTo(bufferedWriter);
      // Taken out for the duration of the loop so the key-set iteration skips it and it is not
      // written a second time under a header.
      bundle.remove(GLOBAL_SECTION_NAME);

      // The inner finally puts the global section back even if a section write throws, so the
      // Bundle ends with the same section names either way.
      try {
      //Then write other sections
      for (String sectionName : bundle.keySet()) {

        final IniSection aSection = bundle.getParcelable(sectionName);

        if (aSection == null) {
          // A null entry stops the write midway, after earlier sections may already have reached
          // the writer.
          throw new NullPointerException("Cannot find .INI file section " + sectionName);
        }

        bufferedWriter.write("[" + sectionName + "]\r\n");
        aSection.writeTo(bufferedWriter);
      }

      } finally {
        //Restore global section in case there're more writes
        bundle.putParcelable(GLOBAL_SECTION_NAME, section);
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      if (bufferedWriter != null) {
        // Nothing above calls flush, so handing the BufferedWriter to Utils.closeQuietly is the
        // only step here that could flush it; closing a BufferedWriter also closes the caller's
        // writer.
        Utils.closeQuietly(bufferedWriter);
      }
    }
  }

  public String serialize() {
    StringWriter writer = null;
    try {
      writer = new StringWriter();
      writeTo(writer);
      // writeTo returns only after its finally has run on the buffered wrapper, so the text is
      // already in the StringWriter, and StringWriter.toString still works after close.
      return writer.toString();
    } finally {
      Utils.closeQuietly(writer);
    }
  }

  public IniFile(File file) {
    this(file, false);
  }

  /**
   * Validates before reading: null throws, a missing file is either created empty or reported as
   * not found, and the path must be a readable regular file. Example: a missing path with
   * createIfNotExist true yields an IniFile with an empty Bundle, because no line ever reaches
   * parseLine.
   */
  public IniFile(File file, boolean createIfNotExist) {
    bundle = new Bundle();

    if (file == null) {
      throw new IllegalArgumentException("Null file parameter");
    } else if (!file.exists()) {
      if (createIfNotExist) {
        try {
          if (!file.createNewFile()) {
            throw new IOException("Cannot create new file " + file.getAbsolutePath());
          }
        } catch (IOException e) {
          throw Throwables.propagate(e);
        }
      } else {
        throw Throwables.throwFileNotFound("File " + file.getAbsolutePath() + " not found");
      }
    }

    if (!file.isFile())
      throw Throwables.throwIo("Path " + file.getAbsolutePath() + " is not a file");

    if (!file.canRead())
      throw Throwables.throwIo("Cannot read file " + file.getAbsolutePath() + ", insufficient file system permissions");

    BufferedReader bufferedReader = null;
    FileReader reader = null;

    try {
      reader = new FileReader(file);
      // filePath is set only after the FileReader has opened; if opening fails, the exception is
      // rethrown and no object is returned.
      filePath = file.getAbsolutePath();
      bufferedReader = new BufferedReader(reader);
      // Holds the current section name across parseLine calls; it starts at the global key so
      // lines before any header land there.
      StringBuilder sectionBuilder = new StringBuilder(GLOBAL_SECTION_NAME);

      String fileLine;

      while ((fileLine = bufferedReader.readLine()) != null) {
        parseLine(sectionBuilder, fileLine);
      }

    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      Utils.closeAll(bufferedReader, reader);
    }
  }

  /**
   * Reads the stream with the platform default charset; the caller's stream is handed to
   * Utils.closeAll at the end along with both readers.
   */
  public IniFile(InputStream inputStream) {
    bundle = new Bundle();
    filePath = "";

    InputStreamReader reader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = null;
    try {
      bufferedReader = new BufferedReader(reader);
      StringBuilder sectionBuilder = new StringBuilder(GLOBAL_SECTION_NAME);

      String fileLine;

      while ((fileLine = bufferedReader.readLine()) != null) {
        parseLine(sectionBuilder, fileLine);
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      Utils.closeAll(bufferedReader, reader, inputStream);
    }
  }

  public IniFile(String data) {
    bundle = new Bundle();
    filePath = "";

    // Null or empty text is rejected, unlike an empty file, which yields an object with no
    // sections.
    if (TextUtils.isEmpty(data)) {
      throw new IllegalArgumentException("Empty INI data argument");
    }
    BufferedReader bufferedReader  = null;
    java.io.StringReader reader = null;
    try {
      // data is the INI text itself (IniParser.ParseFromString), not a path
      reader = new java.io.StringReader(data);
      bufferedReader = new BufferedReader(reader);
      StringBuilder sectionBuilder = new StringBuilder(GLOBAL_SECTION_NAME);
      String fileLine;
      while ((fileLine = bufferedReader.readLine()) != null) {
        parseLine(sectionBuilder, fileLine);
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } finally {
      Utils.closeAll(bufferedReader, reader);
    }
  }

  /**
   * Callers other than the constructors must pass the same builder on each call and feed lines in
   * order, because the builder carries the current section name from one line to the next.
   */
  public final void parseLine(StringBuilder sectionBuilder, String line) {
    final String fileLine = line.trim();

    if (StringUtils.isBlank(fileLine)) {
      return;
    }

    // Any non-blank line creates the global section, so the section exists once a single such line
    // is read, even if every entry sits under a header.
    if (bundle.get(GLOBAL_SECTION_NAME) == null) {
      //First mandatory section in the .ini file
      IniSection global = new IniSection();
      bundle.putParcelable(GLOBAL_SECTION_NAME, global);
    }

    if (fileLine.startsWith("[") && fileLine.endsWith("]")) {
      //New section opens
      int first_index = fileLine.indexOf('[');
      int last_index = fileLine.lastIndexOf(']');
      sectionBuilder.setLength(0);
      // Takes the text between the first '[' and the last ']', so "[ a ]" becomes section " a "
      // with its inner spaces kept.
      sectionBuilder.append(fileLine.substring(first_index + 1, last_index));
      String sectionName = sectionBuilder.toString();
      IniSection section = bundle.getParcelable(sectionName);
      // A repeated header reopens the earlier section, so the keys collected under the first one
      // are kept.
      if (section == null) {
        section = new IniSection();
        bundle.putParcelable(sectionName, section);
      }
    } else {

      // Only ';' starts a comment; a line starting with '#' falls through and is parsed as a key
      // line.
      if (fileLine.startsWith(";")) {
        //Got a comment line
        IniSection localSection = bundle.getParcelable(sectionBuilder.toString());

        if (localSection == null) {
          throw new NullPointerException("Cannot find .INI file section " + sectionBuilder);
        }

        // The whole trimmed line, ';' included, is stored as the value so writeTo can print it
        // back unchanged.
        localSection.addComment(fileLine);
      } else {
        //Got a regular line
        Scanner lineScanner = new Scanner(fileLine);
        lineScanner.useDelimiter(separator);

        // Worked example: "a = b=c" gives tokens "a ", " b" and "c"; the value becomes " b=c", is
        // trimmed to "b=c", and the key is trimmed to "a".
        final String key = lineScanner.hasNext() ? lineScanner.next() : "";
        StringBuilder valueBuilder = new StringBuilder();

        if (lineScanner.hasNext()) {
          valueBuilder.append(lineScanner.next());
        }

        if (lineScanner.hasNext()) {
          //in case value itself contains "=" separators

          while (lineScanner.hasNext()) {
            valueBuilder.append("=");
            valueBuilder.append(lineScanner.next());
          }

        }

        //Preserve trailing "=" if any
        if (valueBuilder.length() > 0 && fileLine.endsWith("=")) {
          // Scanner yields no empty token after a final '=', so "k=v=" would come out as "v"; this
          // step restores "v=". A line "k=" has no value text and skips this step.
          valueBuilder.append("=");
        }

        String trimmedKey = key.trim();

        if (!TextUtils.isEmpty(trimmedKey)) {
          // An empty value makes IniSection.putValue remove the key, so a line "k=" drops any
          // earlier k in this section instead of storing an empty string.
          putValue(sectionBuilder.toString(), trimmedKey, valueBuilder.toString().trim());
        }
      }
    }
  }

  /**
   * Creates the section on first use, so writing to an unknown section name adds that section.
   */
  public void putValue(String sectionName, String key, String value) {
    if (TextUtils.isEmpty(sectionName)) {
      sectionName = GLOBAL_SECTION_NAME;
    }

    IniSection section = bundle.getParcelable(sectionName);
    if (section == null) {
      section = new IniSection();
      bundle.putParcelable(sectionName, section);
    }

    section.putValue(key, value);
  }

  public void putGlobal(String key, String value) {
    putValue (GLOBAL_SECTION_NAME, key, value);
  }

  public IniFile(Parcel parcel) {
    // Reads in the same order writeToParcel writes; the IniSection class loader lets the nested
    // sections be rebuilt.
    bundle = parcel.readBundle(IniSection.class.getClassLoader());
    filePath = parcel.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Lists the path, then each section header with that section's own key -> value text; unlike
    // writeTo, it shows the global section under its reserved name.
    final StringBuilder result = new StringBuilder();

    if (!TextUtils.isEmpty(filePath)) {
      result.append (filePath);
    }

    for (String sectionName : bundle.keySet()) {

      IniSection section = bundle.getParcelable(sectionName);
      result.append("\n[").append(sectionName).append("]").append("\n");

      if (section == null) {
        result.append("null");
      } else {
        result.append(section);
      }
    }

    return result.toString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(bundle);
    dest.writeString(filePath);
  }
}
