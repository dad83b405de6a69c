/*
 * Describes one mirror's role and counters and converts them to and from text made of
 * comma-separated NAME=value pairs. toString writes every field in that form, with the two stamps
 * in hexadecimal. parseValues reads the same form back, so a status can travel as a string and be
 * rebuilt with the string constructor. Role tests compare type against fixed words, and copy gives
 * a field-by-field clone.
 */
package com.borland.datastore;

import com.borland.jb.util.FastStringBuffer;

public class MirrorStatus implements Cloneable {
  /**
   * Role word; it stays "NONE" until set, and the methods below test it for "PRIMARY" and
   * "DIRECTORY".
   */
  public String type = "NONE";
  public long id;
  public String name;
  public String host;
  public int port;
  public String fileName;
  public boolean autoFailOver;
  public boolean instantSynch;
  public boolean validatedPrimary;
  public int failOverPriority;
  public long mirrorReplayStamp;
  public int totalAutoFailOverCount;
  public int attachedAutoFailOverCount;
  public int totalInstantSynchCount;
  public int attachedInstantSynchCount;
  public long highestRedoLsn;
  public long lastKnownReplay;
  public String synchMirrorName;
  /**
   * Starts as this object's hashCode, which MirrorStatus does not override; the string constructor
   * can replace it with a parsed CLIENT_HASH_CODE.
   */
  public long clientHashCode = this.hashCode();

  /**
   * @return a shallow copy of this status, or null if it cannot be cloned
   */
  final MirrorStatus copy() {
    MirrorStatus result = null;
    try {
      // Object.clone copies fields without running field initializers, so the copy keeps the
      // original's clientHashCode.
      result = (MirrorStatus) super.clone();
    }
    catch (CloneNotSupportedException clnsux) {
      result = null;
    }
    return result;
  }

  final boolean isDirectory() {
    return this.type.equals("DIRECTORY");
  }

  public final boolean isPrimary() {
    return this.type.equals("PRIMARY");
  }

  final boolean isValidatedPrimary() {
    return this.validatedPrimary && this.isPrimary();
  }

  final boolean hasSynchMirror() {
    // A one-character name counts as no synch mirror, just as null or empty does.
    return this.synchMirrorName != null && this.synchMirrorName.length() > 1;
  }

  public String toString() {
    FastStringBuffer result = new FastStringBuffer();
    // Without a name nothing is written, and the result is an empty string.
    if (this.name != null) {
      this.appendField(result, "ID");
      result.append(Long.toString(this.id));
      this.appendSeparator(result);

      this.appendField(result, "TYPE");
      result.append(this.type);
      this.appendSeparator(result);

      this.appendField(result, "NAME");
      result.append(this.name);
      this.appendSeparator(result);

      this.appendField(result, "HOST");
      result.append(this.host);
      this.appendSeparator(result);

      this.appendField(result, "PORT");
      result.append(Integer.toString(this.port));
      this.appendSeparator(result);

      this.appendField(result, "FILE_NAME");
      result.append(this.fileName);
      this.appendSeparator(result);

      this.appendField(result, "AUTO_FAIL_OVER");
      // Boolean.toString gives "true" or "false", which parseBoolean reads back by the leading
      // 't'.
      result.append(new Boolean(this.autoFailOver).toString());
      this.appendSeparator(result);

      this.appendField(result, "INSTANT_SYNCH");
      result.append(new Boolean(this.instantSynch).toString());
      this.appendSeparator(result);

      this.appendField(result, "VALIDATED_PRIMARY");
      result.append(new Boolean(this.validatedPrimary).toString());
      this.appendSeparator(result);

      this.appendField(result, "FAIL_OVER_PRIORITY");
      result.append(Integer.toString(this.failOverPriority));
      this.appendSeparator(result);

      this.appendField(result, "MIRROR_REPLAY_STAMP");
      // Written in hexadecimal; parseValues reads this field back with radix 16.
      result.append(Long.toHexString(this.mirrorReplayStamp));
      this.appendSeparator(result);

      this.appendField(result, "TOTAL_AUTO_FAIL_OVER_COUNT");
      result.append(Integer.toString(this.totalAutoFailOverCount));
      this.appendSeparator(result);

      this.appendField(result, "ATTACHED_AUTO_FAIL_OVER_COUNT");
      result.append(Integer.toString(this.attachedAutoFailOverCount));
      this.appendSeparator(result);

      this.appendField(result, "TOTAL_INSTANT_SYNCH_COUNT");
      result.append(Integer.toString(this.totalInstantSynchCount));
      this.appendSeparator(result);

      this.appendField(result, "ATTACHED_INSTANT_SYNCH_COUNT");
      result.append(Integer.toString(this.attachedInstantSynchCount));
      this.appendSeparator(result);

      this.appendField(result, "HIGHEST_REDO_STAMP");
      result.append(Long.toHexString(this.highestRedoLsn));
      this.appendSeparator(result);

      this.appendField(result, "CLIENT_HASH_CODE");
      // This is the last field, so no separator follows. parseValues still reads it because
      // indexOfChar returns the length when no comma remains.
      result.append(Long.toString(this.clientHashCode));
    }
    return result.toString();
  }

  private final void appendSeparator(FastStringBuffer result) {
    result.append(',');
  }

  private final void appendField(FastStringBuffer result, String fieldName) {
    result.append(fieldName);
    result.append('=');
  }

  /**
   * Parses comma separated NAME=value pairs into the fields of this status.
   */
  public void parseValues(String values) {
    int currentFieldStart = 0;
    int endOfName;
    // Each pass takes the text before the next '=' as the name and the text up to the next comma,
    // or to the end, as the value. For "ID=5,NAME=m1", id becomes 5 at the first comma and name
    // becomes "m1" at the end. The next '=' search then starts past the end, gets -1 and stops the
    // loop. Unknown names are skipped.
    while ((endOfName = this.indexOfChar(values, currentFieldStart, '=')) > 0) {
      String fieldName = values.substring(currentFieldStart, endOfName);
      int endOfValue = this.indexOfChar(values, endOfName + 1, ',');
      // Negative only when '=' is the last character, as in "ID=5,NAME=", so a trailing empty
      // value is dropped. Trailing text with no '=' ends parsing the same way, since its name runs
      // to the end.
      if (endOfValue < 0) {
        break;
      }
      else {
        String fieldValue = values.substring(endOfName + 1, endOfValue);
        currentFieldStart = endOfValue + 1;

        if (fieldName.equals("TYPE")) {
          this.type = fieldValue;
        }
        else if (fieldName.equals("ID")) {
          this.id = this.parseLong(fieldValue);
        }
        else if (fieldName.equals("NAME")) {
          this.name = fieldValue;
        }
        else if (fieldName.equals("HOST")) {
          this.host = fieldValue;
        }
        else if (fieldName.equals("PORT")) {
          this.port = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("FILE_NAME")) {
          this.fileName = fieldValue;
        }
        else if (fieldName.equals("AUTO_FAIL_OVER")) {
          this.autoFailOver = this.parseBoolean(fieldValue);
        }
        else if (fieldName.equals("INSTANT_SYNCH")) {
          this.instantSynch = this.parseBoolean(fieldValue);
        }
        else if (fieldName.equals("VALIDATED_PRIMARY")) {
          this.validatedPrimary = this.parseBoolean(fieldValue);
        }
        else if (fieldName.equals("FAIL_OVER_PRIORITY")) {
          this.failOverPriority = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("MIRROR_REPLAY_STAMP")) {
          this.mirrorReplayStamp = this.parseLongRadix(fieldValue, 16);
        }
        else if (fieldName.equals("TOTAL_AUTO_FAIL_OVER_COUNT")) {
          this.totalAutoFailOverCount = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("ATTACHED_AUTO_FAIL_OVER_COUNT")) {
          this.attachedAutoFailOverCount = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("TOTAL_INSTANT_SYNCH_COUNT")) {
          this.totalInstantSynchCount = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("ATTACHED_INSTANT_SYNCH_COUNT")) {
          this.attachedInstantSynchCount = this.parseInt(fieldValue);
        }
        else if (fieldName.equals("CLIENT_HASH_CODE")) {
          this.clientHashCode = this.parseLong(fieldValue);
        }
        else if (fieldName.equals("HIGHEST_REDO_STAMP")) {
          this.highestRedoLsn = this.parseLongRadix(fieldValue, 16);
        }
      }
    }
  }

  private boolean parseBoolean(String value) {
    boolean result = false;
    // Only a value starting with lower-case 't' is true, so "TRUE" and "" give false.
    if (value.length() < 1) {
      result = false;
    }
    else if (value.charAt(0) == 't') {
      result = true;
    }
    return result;
  }

  private long parseLong(String value) {
    return this.parseLongRadix(value, 10);
  }

  private long parseLongRadix(String value, int radix) {
    long result = 0;
    // Empty values give 0; any other text goes to Long.parseLong, which throws
    // NumberFormatException if the text is malformed.
    if (value.length() < 1) {
      result = 0;
    }
    else {
      result = Long.parseLong(value, radix);
    }
    return result;
  }

  private int parseInt(String value) {
    int result = 0;
    if (value.length() < 1) {
      result = 0;
    }
    else {
      result = Integer.parseInt(value);
    }
    return result;
  }

  /**
   * Returns -1 only when fromIndex is at or past the end. If ch is absent it returns the length,
   * e.g. indexOfChar("A=1", 2, ',') is 3.
   */
  private int indexOfChar(String values, int fromIndex, char ch) {
    int result = -1;
    int maxLen = values.length();
    if (maxLen > fromIndex) {
      result = -1;
      for (int i = fromIndex; i < maxLen; i++) {
        if (values.charAt(i) == ch) {
          result = i;
          break;
        }
      }
      // if an error then return the length
      if (result < 0) {
        result = values.length();
      }
    }
    return result;
  }

  public MirrorStatus(String initialValues) {
    this();
    this.clientHashCode = this.hashCode();
    // Parsed fields override the defaults, including clientHashCode when the text carries
    // CLIENT_HASH_CODE.
    this.parseValues(initialValues);
  }

  public MirrorStatus() {
    super();
  }
}
