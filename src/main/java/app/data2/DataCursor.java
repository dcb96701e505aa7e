/*
 * Builds a forward-only row cursor for the DbResultSet interface from a loosely typed payload: a
 * Map, a String, or nested Object arrays. The constructor calls load, which dispatches on the
 * payload type. A map may first throw its error entry, then fill rows from its "datos" entry, from
 * an array of maps, or from the map itself. Other arrays go through buildRows, which picks a fill
 * strategy from the connection settings, the options bits, mode and level. The fill methods write
 * into the shared groups list through addValue and ensureColumn, and nested arrays become child
 * DataCursor cell values. next or isNullAt then move position over the rows map, and the getters
 * read the current row by 1-based column number or by column name.
 */
package app.data2;

import android.text.TextUtils;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class DataCursor implements DbResultSet {

  public final XmlRpcSession config;
  /**
   * Index n here is read as column n+1 by the name-based getters, while getColumnName takes the
   * 0-based index.
   */
  public final List columnNames;
  /**
   * Working rows, each a List of cells, written by the fill methods; buildRows clears it first and
   * then copies each entry into rows.
   */
  public final List groups;
  /**
   * Maps a row index (Integer from 0) to that row's Object[] cells; every loader uses consecutive
   * keys from 0, which next relies on when it probes position + 1.
   */
  public final Map rows;
  public final int options;
  public final int level;
  /**
   * -1 means before the first row, so the first next looks up key 0.
   */
  public int position;
  /**
   * Set to position whenever a move fails; the starting -1000 never equals position, so isEmpty
   * stays false until a move fails.
   */
  public int endPosition;
  public int mode;

  public DataCursor(XmlRpcSession session, Object data, int options, int level, int mode) {
    this.columnNames = new Vector();
    this.groups = new ArrayList();
    this.rows = new Hashtable();
    this.position = -1;
    this.endPosition = -1000;
    this.mode = 0;
    this.mode = mode;
    this.config = session;
    this.options = options;
    this.level = level;
    // Loading runs last because the load methods read the collections, config, options and level
    // set above.
    load(data);
  }

  public DataCursor(XmlRpcSession session, Object data, int options, int level) {
    this(session, data, options, level, 0);
  }

  /**
   * Rows are Lists inside groupList. A row index at or past the end appends one new row, and a
   * column at or past the row's size appends at its end, so gaps are not padded: in an empty row,
   * column 3 lands at position 0. Object[] values are wrapped as a child cursor one level deeper.
   */
  public final void addValue(List groupList, List columnList, Object value, int column, int row) {

    List targetGroups = groupList;
    if (targetGroups == null)
      targetGroups = new ArrayList();

    List targetColumns = columnList;
    if (targetColumns == null)
      targetColumns = new Vector();

    List list = null;
    if (row < targetGroups.size()) {
      list = (List)targetGroups.get(row);
    } else {
      list = new Vector();
      targetGroups.add(list);
    }
    ensureColumn(column, targetColumns);

    Object cellValue = value;
    if ((cellValue instanceof Object[])) {
      cellValue = new DataCursor(this.config, cellValue, this.options, this.level + 1);
    }
    if (column < list.size()) {
      list.set(column, cellValue);
    } else {
      list.add(cellValue);
    }
  }

  /**
   * True only when levelList's entry at index parses as an integer equal to currentLevel; a null
   * list, an index past the end, or text that fails to parse (the exception is caught) gives
   * false. Example: {"0","2"}, index 1, level 2 gives true.
   */
  public final boolean levelMatches(int currentLevel, String[] levelList, int index) {
    String[] levels = levelList;
    if (levels == null)
      return false;
    if (levels.length <= index)
      return false;
    boolean bool;
    try {
      bool = Integer.valueOf(levels[index]).equals(Integer.valueOf(currentLevel));
    } catch (Exception e) {
      bool = false;
    }
    return bool;
  }

  /**
   * Throws DbException only when the error text is non-blank after trimming; array entries are
   * joined with newlines, so {"a","b"} gives "a\nb". A null or blank error returns normally and
   * loading continues.
   */
  public final void checkError(Object error) {
    if (error != null) {
      StringBuilder builder = new StringBuilder();
      if ((error instanceof Object[])) {
        Object[] messages = (Object[])error;
        for (int i = 0; i < messages.length; i++) {
          if (i > 0)
            builder.append("\n");
          builder.append(messages[i]);
        }
      } else {
        builder.append(error);
      }
      String str = builder.toString().trim();
      if (!TextUtils.isEmpty(str))
        throw new DbException(str);
    }
  }

  @Override
  public void close() {
    // position and endPosition are left as they are, so later moves simply find no rows.
    try {
      this.rows.clear();
      this.columnNames.clear();
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  // Adds a placeholder column name, keeping a trailing "ID" column last.
  public final void ensureColumn(int column, List columnList) {
    if (column < columnList.size()) {
      return;
    }
    int size = columnList.size();

    // Only one name is added per call; it goes before a trailing "ID" so the row-number column
    // stays last: ["##0","ID"] with column 1 becomes ["##0","##1","ID"].
    int insertIndex = size;
    if (!columnList.isEmpty())
    {
      if (TextUtils.equals("ID", (CharSequence)columnList.get(columnList.size() - 1))) {
        insertIndex--;
      }
    }
    columnList.add(insertIndex, "##" + column);
  }

  /**
   * One row per map, in array order. Names are collected in first-seen order, but each row's
   * values follow its own map's iteration order, so cells line up with names only when every map
   * yields the same keys in the same order. Array values become child cursors at this same level.
   */
  public final void loadRows(Object[] maps) {
    this.columnNames.clear();
    this.rows.clear();
    for (int i = 0; i < maps.length; i++) {
      Map map = (Map)maps[i];
      ArrayList values = new ArrayList();
      Set entries = map.entrySet();
      for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iterator.next();
        String key = (String)entry.getKey();
        Object value = entry.getValue();
        if ((value instanceof Object[])) {
          value = new DataCursor(this.config, value, this.options, this.level);
        }
        if (!this.columnNames.contains(key)) {
          this.columnNames.add(key);
        }
        values.add(value);
      }
      Object[] rowValues = values.toArray();
      this.rows.put(Integer.valueOf(i), rowValues);
    }
  }

  /**
   * Null or any other payload type leaves the cursor with no rows and no columns.
   */
  public final void load(Object data) {
    if (data != null) {
      if ((data instanceof Map)) {
        Map map = (Map)data;
        loadMap(map);
      } else if ((data instanceof String)) {
        loadText(String.valueOf(data), this.rows, this.columnNames);
      } else if ((data instanceof Object[])) {
        Object[] values = (Object[])data;
        loadValue(values, this.rows, this.columnNames);
      }
    }
  }

  /**
   * Strategy priority: a level list on the connection selects fillByLevel; options bit 0x2 selects
   * fillSimple while level is below the connection's data-in-level value, and fillFlat from there
   * on; a non-zero mode with bit 0x10 selects fillFlat; anything else uses fillNested.
   */
  public final void buildRows(Object[] data, Map rowMap, List columnList)
  {
    if (data != null)
    {
      Map targetRows = rowMap;
      if (targetRows == null)
        targetRows = new Hashtable();

      List targetColumns = columnList;
      if (targetColumns == null)
        targetColumns = new Vector();
      this.groups.clear();
      if (this.config.getConnection().getLevelList() != null)
      {
        fillByLevel(data, targetColumns);
      } else if ((this.options & 0x2) > 0) {
        if (this.level < this.config.getConnection().getDataInLevel())
          fillSimple(data, targetColumns);
        else
          fillFlat(data, targetColumns);
      }
      else if ((this.mode != 0) && ((this.options & 0x10) != 0)) {
        fillFlat(data, targetColumns);
      }
      else {
        fillNested(data, targetColumns);
      }
      // Non-empty rows get their 1-based number as a last cell, so groups [[a,b],[c]] become 0 →
      // [a,b,1] and 1 → [c,2]. "ID" is added once, and only if some column name already exists.
      for (int i = 0; i < this.groups.size(); i++) {
        List group = (List)this.groups.get(i);

        if (!group.isEmpty()) {
          if (!targetColumns.isEmpty() && !targetColumns.contains("ID")) {
            targetColumns.add("ID");
          }
          group.add(Integer.valueOf(i + 1));
        }
        Object[] rowValues = group.toArray(new Object[0]);

        targetRows.put(Integer.valueOf(i), rowValues);
      }
    }
  }

  /**
   * A top-level scalar at index i goes to column i of row 0. For an array at index i, its scalars
   * go down column i, one per row. Inner arrays depend on the level list: when entry i equals this
   * level, inner array j is spread across row j with value k in column k; otherwise it becomes a
   * child cursor one level deeper at column i of row j.
   */
  public final void fillByLevel(Object[] objects, List columnNamesList) {
    for (int i = 0; i < objects.length; ++i) {
      Object currentObject = objects[i];

      if (!(currentObject instanceof Object[])) {
        addValue(this.groups, columnNamesList, currentObject, i, 0);
        continue;
      }

      Object[] levelGroupArray = (Object[])currentObject;
      if (levelMatches(this.level, this.config.getConnection().getLevelList(), i)) {
        for (int j = 0; j < levelGroupArray.length; ++j) {

          if (!(levelGroupArray[j] instanceof Object[])) {
            addValue(this.groups, columnNamesList, levelGroupArray[j], i, j);
          } else {
            Object[] currentLevelGroup = (Object[])levelGroupArray[j];
            for (int k = 0; k < currentLevelGroup.length; ++k) {
              addValue(this.groups, columnNamesList, currentLevelGroup[k], k, j);
            }
          }
        }
      }
      else {
        for (int j = 0; j < levelGroupArray.length; ++j) {
          if (!(levelGroupArray[j] instanceof Object[])) {
            addValue(this.groups, columnNamesList, levelGroupArray[j], i, j);
          } else {
            DataCursor newDataCursor = new DataCursor(this.config, levelGroupArray[j], this.options, this.level + 1);
            addValue(this.groups, columnNamesList, newDataCursor, i, j);
          }
        }
      }
    }
  }

  /**
   * A null or empty array counts as flat.
   */
  public final boolean isFlat(Object[] data) {
    boolean result = true;
    if (data == null)
      return true;
    for (Object obj : data) {
      if (!(obj instanceof Object[])) {
        continue;
      }
      result = false;
      break;
    }

    return result;
  }

  /**
   * Row 0 gets one cell per element that is not spread, in column group order: scalars as they
   * are, arrays as child cursors. Flat arrays of several values, or any flat array below level 0,
   * are spread across row currentIndex instead; at level 0 this happens only while isFirstElement
   * holds. Example at level 0: [x,[a,b]] puts x in column 0, then [a,b] becomes a sub-cursor in
   * column 1.
   */
  public final void fillNested(Object[] objects, List columnNamesList) {
    boolean isFirstElement = true;
    int group = 0;

    for (int currentIndex = 0; currentIndex < objects.length; currentIndex++) {
      Object currentObject = objects[currentIndex];
      if (!(currentObject instanceof Object[])) {
        addValue(this.groups, columnNamesList, currentObject, group, 0);
      } else {
        Object[] currentObjectArray = (Object[]) currentObject;
        if ((!isFlat((Object[]) currentObject)) || ((this.options & 8) > 0)) {

          // Reachable only with options bit 8, since a one-element array of a scalar is flat.
          // Empty text gives an empty child cursor; a null element prints as "null" and is not
          // treated as empty.
          if ((currentObjectArray.length == 1) && (this.level == 0) && !(currentObjectArray[0] instanceof Object[])) {
            Object value = currentObjectArray[0];
            if (TextUtils.isEmpty(String.valueOf(value))) {
              DataCursor emptyDataCursor = new DataCursor(this.config, null, this.options, this.level + 1);
              addValue(this.groups, columnNamesList, emptyDataCursor, group, 0);
              group++;
              continue;
            }
          }

          // The child gets currentIndex as its mode, so the child from index 0 can never take the
          // mode-dependent fillFlat branch of buildRows.
          DataCursor newDataCursor = new DataCursor(this.config, objects[currentIndex], this.options, this.level + 1, currentIndex);
          addValue(this.groups, columnNamesList, newDataCursor, group, 0);
        }
        else if ((currentObjectArray.length != 1) || (this.level != 0)) {
          // Spread the values as columns, except for later top-level rows, which become sub-cursors.
          if ((this.level != 0) || isFirstElement) {
            // continue skips advancing group and clearing isFirstElement, so at level 0 a leading
            // run of flat arrays is spread row by row: [[a,b],[c,d]] gives row 0 a,b and row 1
            // c,d.
            for (int i = 0; i < currentObjectArray.length; i++) {
              addValue(this.groups, columnNamesList, currentObjectArray[i], i, currentIndex);
            }
            continue;
          }
          // The literal options value 2 sends this child down the 0x2 branch of buildRows,
          // whatever this cursor's own options are.
          DataCursor rowDataCursor = new DataCursor(this.config, currentObjectArray, 2, this.level + 1);
          addValue(this.groups, columnNamesList, rowDataCursor, group, 0);
          group++;
          continue;
        }
        else {
          // Left here: a one-element flat array at level 0 without bit 8; empty text gives an
          // empty cursor, any other value a cursor over the whole array.
          Object currentObjectValue = currentObjectArray[0];
          if (!(currentObjectValue instanceof Object[]) && TextUtils.isEmpty(String.valueOf(currentObjectValue))) {
            DataCursor newDataCursor = new DataCursor(this.config, null, this.options, this.level + 1);
            addValue(this.groups, columnNamesList, newDataCursor, group, 0);
          } else {
            DataCursor valueDataCursor = new DataCursor(this.config, objects[currentIndex], this.options, this.level + 1);
            addValue(this.groups, columnNamesList, valueDataCursor, group, 0);
          }
        }
      }
      group++;
      // Only elements that were not spread reach here. After this, flat arrays at level 0 become
      // sub-cursors.
      isFirstElement = false;
    }
  }

  /**
   * Inner array j is written across row j starting at column group, and inner scalar j goes to
   * column group of row j. group then grows by the width of the last inner element only. Example:
   * [[[a,b],[c,d]]] gives row 0 a,b and row 1 c,d, and leaves group at 2.
   */
  public final void fillFlat(Object[] objects, List columnNamesList) {
    int arrayIndex;
    int group;

    for (arrayIndex = 0, group = 0; arrayIndex < objects.length; arrayIndex++) {
      if ((objects[arrayIndex] instanceof Object[])) {
        Object[] arrayObjects = (Object[]) objects[arrayIndex];

        for (int nestedArrayIdx = 0; nestedArrayIdx < arrayObjects.length; nestedArrayIdx++) {
          if ((arrayObjects[nestedArrayIdx] instanceof Object[])) {
            Object[] groupData = (Object[]) arrayObjects[nestedArrayIdx];
            for (int groupIdx = 0; groupIdx < groupData.length; groupIdx++) {
              addValue(this.groups, columnNamesList, groupData[groupIdx], group + groupIdx, nestedArrayIdx);
            }

            if (nestedArrayIdx == arrayObjects.length - 1)
              group += groupData.length;
          }
          else {
            addValue(this.groups, columnNamesList, arrayObjects[nestedArrayIdx], group, nestedArrayIdx);

            if (nestedArrayIdx == arrayObjects.length - 1)
              group++;
          }
        }
      } else {
        // Once the connection's data-row-in-level value is at or below this level, scalars go down
        // column 0 at their array index; otherwise they fill row 0 left to right.
        int dataRowsInLevelParamValue = this.config.getConnection().getDataRowInLevel();
        if (dataRowsInLevelParamValue <= this.level) {
          addValue(this.groups, columnNamesList, objects[arrayIndex], 0, arrayIndex);

          continue;
        }

        addValue(this.groups, columnNamesList, objects[arrayIndex], group, 0);
        group++;
      }
    }
  }

  /**
   * Nothing is spread: each element takes the next column of row 0, and arrays become child
   * cursors one level deeper.
   */
  public final void fillSimple(Object[] objects, List columnNamesList) {
    int arrayObjectIdx = 0;

    for (Object currentObject : objects) {
      if (!(currentObject instanceof Object[])) {
        addValue(this.groups, columnNamesList, currentObject, arrayObjectIdx, 0);
      }
      else {
        DataCursor newDataCursor = new DataCursor(this.config, currentObject, this.options, this.level + 1);
        addValue(this.groups, columnNamesList, newDataCursor, arrayObjectIdx, 0);
      }

      arrayObjectIdx++;
    }
  }

  /**
   * A non-blank error entry throws before any data is read. Text under "datos" gives a single-cell
   * row, other values go through loadValue (a null value leaves the cursor empty), and without
   * that key the map itself becomes one row.
   */
  public final void loadMap(Map map) {
    if (map.containsKey("error")) {
      Object errorCode = map.get("error");
      if (errorCode != null) {
        checkError(errorCode);
      }
    }

    if (map.containsKey("datos")) {
      Object resultSetValueData = map.get("datos");
      if ((resultSetValueData instanceof String)) {
        loadText((String)resultSetValueData, this.rows, this.columnNames);
      } else {
        loadValue(resultSetValueData, this.rows, this.columnNames);
      }
    }
    else
    {
      loadFromMap(map);
    }
  }

  /**
   * Arrays whose elements are all maps or null go to loadRows, which writes this cursor's own
   * collections rather than the arguments. An empty array counts as all maps and just clears them.
   * Other arrays go to buildRows; any other value is stored as its text.
   */
  public final void loadValue(Object resultSetValueData, Map rows, List columNames) {
    if (resultSetValueData == null) {
      return;
    }

    if (rows == null) {
      rows = new Hashtable();
    }

    if (columNames == null) {
      columNames = new Vector();
    }

    if ((resultSetValueData instanceof Object[])) {
      Object[] values = (Object[])resultSetValueData;

      if (isMapArray(values)) {
        loadRows(values);
      }
      else {
        buildRows(values, rows, columNames);
      }
    } else {
      loadText(String.valueOf(resultSetValueData), rows, columNames);
    }
  }

  public final boolean isMapArray(Object[] values) {
    boolean result = true;
    for (Object value : values) {
      if ((value != null) && (!(value instanceof Map))) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Builds a single row 0 from the map's values in iteration order, appending the keys as column
   * names in the same order; array values become child cursors at this same level.
   */
  public final void loadFromMap(Map map) {
    Set entries = map.entrySet();
    Iterator iterator = entries.iterator();
    List values = new ArrayList();

    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      String key = (String)entry.getKey();
      Object value = entry.getValue();
      if ((value != null) && (value.getClass().isArray())) {
        value = new DataCursor(this.config, value, this.options, this.level);
      }
      this.columnNames.add(key);
      values.add(value);
    }

    Object[] rows = values.toArray();
    this.rows.put(Integer.valueOf(0), rows);
  }

  @Override
  public boolean isEmpty() {
    // True once a move fails: a failing first next on a cursor with no rows sets endPosition to
    // -1, equal to position, and the same holds after the last row is passed.
    return this.endPosition == this.position;
  }

  @Override
  public Object getObjectAt(int column, int type) {
    Object value = null;
    switch (type) {
    case 0:
      value = valueAt(column);
      break;
    case 3:
      value = valueAt(column);
      break;
    case 1:
      value = getStringAt(column);
      break;
    case 2:
    default:
      value = getStringAt(column);
    }

    return value;
  }

  public String getStringAt(int column) {
    // A column of 0 or less, or no current row (such as position -1 before next), gives ""; a null
    // cell gives null. A column past the row's end throws, and that is rethrown as DbException.
    try {
      Object[] values = null;
      String str = "";
      if (column > 0) {
        column -= 1;
        if (this.rows.containsKey(Integer.valueOf(this.position))) {
          values = (Object[])this.rows.get(Integer.valueOf(this.position));
          if ((values != null) && (values[column] != null)) {
            Object value = values[column];
            str = String.valueOf(value);
          } else {
            str = null;
          }
        }
      }
      return str;
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  private Object valueAt(int column) {
    // Same 1-based lookup as getStringAt, but it returns null instead of "" when the column is not
    // positive or there is no current row.
    Object value = null;
    if (column > 0) {
      column -= 1;
      try {
        Object[] values = (Object[])this.rows.get(Integer.valueOf(this.position));

        if (values != null)
          value = values[column];
      }
      catch (Exception e) {
        throw new DbException(e);
      }
    }
    return value;
  }

  @Override
  public boolean isNullAt(int row) {
    // Moves to row when that key exists and returns true; otherwise it records the failed move in
    // endPosition and keeps position unchanged.
    boolean rowFound = false;
    try {
      if (this.rows.containsKey(Integer.valueOf(row))) {
        rowFound = true;
        this.position = row;
      } else {
        this.endPosition = this.position;
        rowFound = false;
      }
      return rowFound;
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public Object getObject(String columnName, int type) {
    Object value = null;

    switch (type) {
    case 0:
      value = valueByName(columnName);
      break;
    case 3:
      value = valueByName(columnName);
      break;
    case 1:
      value = getColumnString(columnName);
      break;
    case 2:
    default:
      value = getColumnString(columnName);
    }

    return value;
  }

  private Object valueByName(String columnName) {
    int column = 0;
    try {
      // An unknown name gives indexOf -1, so column 0, and therefore null.
      column = this.columnNames.indexOf(columnName) + 1;
      return valueAt(column);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public int getColumnIndex(String columnName) {
    try {
      // An unknown name yields "" and a null cell yields null; parseInt throws on both, and that
      // is rethrown as DbException.
      return Integer.parseInt(getColumnString(columnName));
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public String getColumnString(String columnName)
  {
    try {
      int column = this.columnNames.indexOf(columnName) + 1;
      return getStringAt(column);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public int getColumnCount()
  {
    return this.columnNames.size();
  }

  @Override
  public String getColumnName(int index) {
    // Takes a 0-based index, unlike the 1-based getters.
    return (String)this.columnNames.get(index);
  }

  @Override
  public boolean next() {
    try {
      boolean bool = false;
      // Advancing by one key at a time only works because row keys run consecutively from 0.
      if (this.rows.containsKey(Integer.valueOf(this.position + 1))) {
        bool = true;
        this.position += 1;
      } else {
        this.endPosition = this.position;
        bool = false;
      }
      return bool;
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  public final void loadText(String text, Map rowMap, List columnList) {
    // Names are appended without clearing columnList. The row number here is the string "1", while
    // buildRows stores Integers.
    columnList.add("##0");
    columnList.add("ID");

    Vector values = new Vector();

    values.add(text);
    values.add(String.valueOf(1));

    Object[] rowValues = values.toArray(new Object[0]);
    rowMap.put(Integer.valueOf(0), rowValues);
  }
}
