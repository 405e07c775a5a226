/*
 * Keeps an in-memory copy of one storage-backed lookup table, identified by a code, in which each
 * numeric id maps to a term per language, plus localized names for the table itself. Records are
 * grouped in lists keyed by lower-case language. Loading reads rows from the application's data
 * storage, the XML methods import, extend or update terms, and save writes the whole state back.
 * Position-based methods (size, getIndex, getId, moveUp, moveDown, remove, getIds) read whichever
 * list the map yields first and apply the same index to every language list, so they treat the
 * language lists as holding the same ids in the same order. lastId tracks the highest id seen so
 * that getNextId can hand out fresh ids.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class Keytable {

  private CmsApplication app;
  private String keycode;
  /**
   * Localized names of the table itself, keyed by language exactly as passed in (not lower-cased);
   * clear() leaves this map untouched.
   */
  private HashMap<String, String> name;
  /**
   * Records per language, keyed by lower-cased language code, so every lookup goes through
   * lang.toLowerCase().
   */
  private HashMap<String, ArrayList<KeytableRecord>> keytable;
  /**
   * Highest id seen so far, -1 before any record; load, addTerm and addOrReplaceTerm only raise
   * it, clear resets it, and getNextId pre-increments it.
   */
  private long lastId;

  public Keytable(CmsApplication app, String keycode) {
    this.app = app;
    this.keycode = keycode;
    this.lastId = -1;
    // Either creates the storage table or loads its existing rows; see initialise().
    initialise();
  }

  public CmsApplication getApplication() {
    return app;
  }

  /**
   * Re-runs initialise only when the backing table is gone, which recreates it and discards the
   * in-memory records and names.
   */
  public void verify() {
    if (!app.getDatastorage().hasTable("tkey" + keycode))
      initialise();
  }

  private void initialise() {
    name = new HashMap<String, String>();
    keytable = new HashMap<String, ArrayList<KeytableRecord>>();
    if (!app.getDatastorage().hasTable("tkey" + keycode)) {
      // After a successful creation the new table is empty, so loading is skipped; if creation
      // throws, the error is logged and load() still runs.
      try {
        app.createDatabaseKeytables(this);
        return;
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "Cannot create keytable '" + keycode + "': " + ex.getMessage(), ex);
      }
    }
    load();
  }

  public void load() {
    name.clear();
    keytable.clear();
    ArrayList<String> languages = app.getLanguages();
    int countitem = 0;
    SearchResult dq = getApplication().getDatastorage().getKeytable(keycode);
    for (DataRecord row : dq.getResult()) {
      String lang = row.get("lang");
      // Rows whose lang is not a configured application language are ignored; this check uses the
      // raw value, while the map keys are lower-cased.
      if (languages.contains(lang)) {
        KeytableRecord rec = new KeytableRecord(row.getLong("id" + keycode), row.get(keycode + "term"), row.getInt(keycode + "sort"));
        // An empty colour column leaves rec.color null.
        if (!row.isEmpty(keycode + "color"))
          rec.color = row.getInt(keycode + "color");
        // lastId is not reset by load, so after a reload it holds the higher of its old value and
        // the largest loaded id.
        if (rec.id > lastId)
          lastId = rec.id;
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        if (tbl == null) {
          tbl = new ArrayList<KeytableRecord>();
          keytable.put(lang.toLowerCase(), tbl);
        }
        tbl.add(rec);
        countitem++;
      }
    }
    // Every configured language gets a list, even without rows, so lookups in it find an empty
    // list instead of taking the undefined-language error path.
    for (String l : languages) {
      if (!keytable.containsKey(l.toLowerCase())) {
        ArrayList<KeytableRecord> tbl = new ArrayList<KeytableRecord>();
        keytable.put(l.toLowerCase(), tbl);
      }
    }
    // A second query on the same keytable fills the table names from its lang and term columns.
    List<DataRecord> rows = getApplication().getDatastorage().getKeytable(keycode).getResult();
    for (DataRecord row : rows) {
      addName(row.getString("lang"), row.getString("term"));
    }
  }

  /**
   * Replaces the in-memory records with the items of an XML element in the format toXMLElement
   * writes, then persists everything. Items whose id attribute is not a number are skipped
   * silently, and name children are added to the existing names, which clear() does not empty.
   */
  public void initialise(Element et) {
    clear();
    remove(lastId);
    List<Element> items = et.getChildren("item");
    for (Element item : items) {
      try {
        addTerm(item.getAttribute("id").getLongValue(), item.getAttributeValue("lang"),
            item.getAttributeValue("term"), item.getAttributeValue("color"));
      } catch (DataConversionException e) {
      }
    }
    items = et.getChildren("name");
    for (Element item : items)
      addName(item.getAttributeValue("lang"), item.getAttributeValue("term"));
    save();
  }

  /**
   * The keytable receives a XML element containing all terms as 'item'. If an item is not in the
   * Keytable, it is added and a new ID is created for the current keytable. The mapping from the
   * 'et' IDs to the new IDs is returned.
   *
   * @param et Element containing the terms.
   * @returns a HashMap mapping from the 'Import IDs' to the effectively used IDs
   */
  public HashMap<Long, Long> extend(Element et) {
    HashMap<Long, Long> mapping = new HashMap<Long, Long>();
    List<Element> items = et.getChildren("item");
    for (Element item : items) {
      try {
        long xmlId = item.getAttribute("id").getLongValue();
        String lang = item.getAttributeValue("lang");
        String term = item.getAttributeValue("term");
        String color = item.getAttributeValue("color");
        // Terms match case-insensitively within the item's language, and ignoreError keeps a miss
        // silent; an unknown language also yields -1, so addTerm then creates a list for it.
        long tableId = getIdByTerm(term, lang, true);
        if (tableId < 0) {
          // New ids come from lastId, not from the import id: with lastId 7, an unmatched item
          // with id 3 is stored as 8 and mapped from 3 to 8. Each addition is saved at once.
          long newId = getNextId();
          addTerm(newId, lang, term, color);
          mapping.put(xmlId, newId);
          save();
        } else
          mapping.put(xmlId, tableId);
      } catch (DataConversionException e) {
      }
    }
    return mapping;
  }

  /**
   * Adds or overwrites each item under its own XML id without remapping; nothing is written to
   * storage here.
   */
  public void update(Element et) {
    HashMap<Long, Long> mapping = new HashMap<Long, Long>();
    List<Element> items = et.getChildren("item");
    for (Element item : items) {
      try {
        long xmlId = item.getAttribute("id").getLongValue();
        String lang = item.getAttributeValue("lang");
        String term = item.getAttributeValue("term");
        String color = item.getAttributeValue("color");
        addOrReplaceTerm(xmlId, lang, term, color);
      } catch (DataConversionException e) {
      }
    }
  }

  /**
   * Empties the records and resets lastId but keeps the table names.
   */
  public void clear() {
    keytable.clear();
    lastId = -1;
  }

  public ArrayList<String> getLanguages() {
    return app.getLanguages();
  }

  public void addName(String lang, String term) {
    name.put(lang, term);
  }

  /**
   * Returns the name of the keytable in a language.
   *
   * @param lang the language.
   * @return the localised name.
   */
  public String getName(String lang) {
    String term = name.get(lang);
    // Falls back to the table code when no name exists for that language.
    if (term == null)
      return getCode();
    return term;
  }

  public String getName() {
    // The default name is the one for "de", which toString also uses.
    return getName("de");
  }

  public boolean hasName(String lang) {
    return name.get(lang) != null;
  }

  public KeytableRecord addTerm(long id, String lang, String term) {
    return addTerm(id, lang, term, null);
  }

  public KeytableRecord addTerm(long id, String lang, String term, String color) {
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null) {
      tbl = new ArrayList<KeytableRecord>();
      keytable.put(lang.toLowerCase(), tbl);
    }
    // New records go at the end with a sort one above the largest sort in that language, so an
    // empty list starts at 1. A duplicate id in the same language is logged, nothing is added and
    // null is returned.
    int sort = 0;
    for (KeytableRecord rec : tbl) {
      if (rec.id == id) {
        getApplication().getLogger().log(Level.SEVERE, "ID " + id + " already in use in keytable '" + keycode + "'");

        return null;
      }
      if (rec.sort > sort)
        sort = rec.sort;
    }
    KeytableRecord rec = new KeytableRecord(id, term, sort + 1);
    // A colour is accepted as a plain integer or as a string of three comma-separated parts
    // converted by Util.getColorFromString; Integer.MIN_VALUE marks an unparsable value and leaves
    // the colour null.
    if (color != null) {
      int c = Integer.MIN_VALUE;
      if (Util.isInteger(color))
        c = Util.parseInt(color, Integer.MIN_VALUE);
      else if (color.split(",").length == 3)
        c = Util.getColorFromString(color).getRGB();
      if (c != Integer.MIN_VALUE)
        rec.color = c;
    }
    tbl.add(rec);
    if (id > lastId)
      lastId = id;
    return rec;
  }

  public void addOrReplaceTerm(long id, String lang, String term) {
    addOrReplaceTerm(id, lang, term, null);
  }

  public void addOrReplaceTerm(long id, String lang, String term, String color) {
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null) {
      tbl = new ArrayList<KeytableRecord>();
      keytable.put(lang.toLowerCase(), tbl);
    }
    int c = Integer.MIN_VALUE;
    if (color != null) {
      if (Util.isInteger(color))
        c = Util.parseInt(color, Integer.MIN_VALUE);
      else if (color.split(",").length == 3)
        c = Util.getColorFromString(color).getRGB();
    }
    int sort = 0;
    for (KeytableRecord rec : tbl) {
      // An existing id keeps its sort position; only the term changes, and the colour too if one
      // was parsed.
      if (rec.id == id) {
        rec.term = term;
        if (c != Integer.MIN_VALUE)
          rec.color = c;
        return;
      }
      if (rec.sort > sort)
        sort = rec.sort;
    }

    // Otherwise the record is appended as addTerm would do it, with sort one above the largest in
    // that language.
    KeytableRecord rec = new KeytableRecord(id, term, sort + 1);
    if (c != Integer.MIN_VALUE)
      rec.color = c;
    tbl.add(rec);
    if (id > lastId)
      lastId = id;
  }

  public void save() {
    // Creates the storage table if it is missing, then writes all records and the table names.
    if (!app.getDatastorage().hasTable("tkey" + getCode()))
      getApplication().getDatastorage().createKeytable(this);
    getApplication().getDatastorage().populateKeytable(this);
    getApplication().getDatastorage().setKeytableNames(this);
  }

  /**
   * Counts the records of whichever language list the map yields first, so it matches every
   * language only while all lists are the same length.
   */
  public int size() {
    Iterator<ArrayList<KeytableRecord>> it = keytable.values().iterator();
    if (it.hasNext())
      return it.next().size();
    return 0;
  }

  /**
   * Pre-increments, so the first call after clear() returns 0, and after a load with ids up to 7
   * it returns 8.
   */
  public long getNextId() {
    lastId++;
    return lastId;
  }

  /**
   * Computes the largest id in the first language list plus one, independent of lastId: ids 2, 5,
   * 3 give 6, an empty map gives 1 and an empty list gives 0.
   */
  public long createNewId() {
    if (keytable.values().isEmpty())
      return 1;
    ArrayList<KeytableRecord> recs = keytable.values().iterator().next();
    if (recs == null)
      return 1;
    long result = -1;
    for (KeytableRecord rec : recs) {
      result = Math.max(result, rec.id);
    }
    result += 1;
    return result;
  }

  /**
   * Returns the live map, so callers' changes act directly on this keytable.
   */
  public HashMap<String, ArrayList<KeytableRecord>> getTable() {
    return keytable;
  }

  public String getTerm(long id, String lang) {
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    // An unknown language returns the error message itself as the term, while an unknown id
    // returns an empty string; both are logged.
    if (tbl == null) {
      String error = "ERROR: language '" + lang + "' for table '" + this.getCode() + "' not defined";
      getApplication().getLogger().log(Level.SEVERE, error);
      return error;
    }
    for (KeytableRecord rec : tbl) {
      if (rec.id == id)
        return rec.term;
    }
    String error = "Keytable error, ID " + id + " not found for language '" + lang + "' in table '" + this.getCode() + "'";
    getApplication().getLogger().log(Level.WARNING, error);

    return "";
  }

  public long getIdByTerm(String term, String lang) {
    return getIdByTerm(term, lang, false);
  }

  /**
   * Matching ignores case and skips records with a null term; ignoreError silences only the
   * not-found warning, not the severe log for an undefined language.
   */
  public long getIdByTerm(String term, String lang, boolean ignoreError) {
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null) {
      String error = "ERROR: language '" + lang + "' for table '" + this.getCode() + "' not defined (term '" + term + "')";
      getApplication().getLogger().log(Level.SEVERE, error);
      return -1;
    }
    for (KeytableRecord rec : tbl)
      if (rec.term != null && rec.term.equalsIgnoreCase(term))
        return rec.id;
    if (!ignoreError) {
      String error = "ERROR: Term '" + term + "' not found for attribute '" + getCode() + "'";
      getApplication().getLogger().log(Level.WARNING, error);
    }
    return -1;
  }

  /**
   * Unlike extend, the new id comes from createNewId, the first list's maximum plus one, and the
   * term is added in the given language only before the whole table is saved.
   */
  public long getIdByTermAndCreate(String term, String lang) {
    long id = getIdByTerm(term, lang, true);
    if (id < 0) {
      id = createNewId();
      addTerm(id, lang, term);
      save();
    }
    return id;
  }

  public boolean hasId(long id, String lang) {
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null)
      return false;
    for (KeytableRecord rec : tbl) {
      if (rec.id == id)
        return true;
    }
    return false;
  }

  /**
   * Position of the id in the first language list, or -1 when it is absent or the map is empty;
   * moveUp, moveDown and remove apply this position to every language.
   */
  public int getIndex(long id) {
    if (this.keytable.isEmpty())
      return -1;
    ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
    int counter = 0;
    for (KeytableRecord rec : records) {
      if (rec.id == id)
        return counter;
      counter++;
    }
    return -1;
  }

  /**
   * Any index outside 0 to size()-1 ends in an IndexOutOfBoundsException, either from the check or
   * from ArrayList.get; an empty map throws as well.
   */
  public long getId(int idx) {
    if (this.keytable.isEmpty())
      throw new IndexOutOfBoundsException("Keytable '" + this.getCode() + "' is empty");
    ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
    if (idx < 0 || idx > records.size())
      throw new IndexOutOfBoundsException("Keytable '" + this.getCode() + "' has only " + size() + " elements");
    return records.get(idx).id;
  }

  /**
   * Returns the ID of the keytable at a given index. If the index is negative or outside the
   * array, -1 is returned.
   *
   * @param idx the index.
   * @return the ID of the keytable or -1.
   */
  public long getIdSafe(int idx) {
    // Reads the same first language list that getIndex and getId use.
    if (this.keytable.isEmpty())
      return -1;
    ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
    if (idx < 0 || idx >= records.size())
      return -1;
    return records.get(idx).id;
  }

  /**
   * Exact, case-sensitive match over every language in map order, returning the first hit; unlike
   * getIdByTerm it needs no language.
   */
  public long getId(String term) {
    if (term == null)
      return -1;
    for (String lang : keytable.keySet())
      for (KeytableRecord rec : keytable.get(lang.toLowerCase())) {
        if (term.equals(rec.term)) 
          return rec.id;
      }
    return -1;
  }

  public String getCode() {
    return keycode;
  }

  /**
   * Builds an SQL IN list from the first language list, for example ids 4 and 9 give "(4,9)"; an
   * empty map gives "(-1)" and an empty list gives "()".
   */
  public String getIdsAsSql() {
    StringBuffer result = new StringBuffer();
    if (this.keytable.isEmpty())
      return "(-1)";
    ArrayList<KeytableRecord> tbl = keytable.values().iterator().next();
    boolean first = true;
    result.append("(");
    for (KeytableRecord rec : tbl) {
      if (!first)
        result.append(",");
      result.append(rec.id);
      first = false;
    }
    result.append(")");
    return result.toString();
  }

  /**
   * Returns a copy of the first list's ids sorted ascending, empty when there are no languages.
   */
  public ArrayList<Long> getIds() {
    ArrayList<Long> ids = new ArrayList<Long>();
    Iterator<ArrayList<KeytableRecord>> iter = keytable.values().iterator();
    if (iter.hasNext()) {
      ArrayList<KeytableRecord> tbl = keytable.values().iterator().next();
      for (KeytableRecord rec : tbl) {
        ids.add(rec.id);
      }
      Collections.sort(ids);
    }
    return ids;
  }

  /**
   * Returns a certain record from a keytable.
   *
   * @param id   the ID of the record.
   * @param lang the language.
   * @return the record, if found, or null.
   */
  public KeytableRecord getRecord(long id, String lang) {
    if (keytable == null)
      return null;
    ArrayList<KeytableRecord> recs = keytable.get(lang.toLowerCase());
    if (recs != null) {
      for (KeytableRecord rec : recs) {
        if (rec.id == id)
          return rec;
      }
    }
    return null;
  }

  /**
   * Returns the defined colour of an entry or null.
   *
   * @param id the ID of the keytable record.
   * @return the colour as integer or null.
   */
  public Integer getColor(long id) {
    // Looks only in the first language list and returns null both when the id is missing and when
    // it has no colour.
    if (!keytable.values().iterator().hasNext())
      return null;
    ArrayList<KeytableRecord> recs = keytable.values().iterator().next();
    if (recs != null) {
      for (KeytableRecord rec : recs) {
        if (rec.id == id)
          return rec.color;
      }
    }
    return null;
  }

  /**
   * Swaps the id's record with its predecessor in every language list; position 0 and unknown ids
   * leave the lists unchanged.
   */
  public void moveUp(long id) {
    int idx = getIndex(id);
    if (idx > 0)
      for (ArrayList<KeytableRecord> records : getTable().values()) {
        KeytableRecord record = records.get(idx);
        records.remove(idx);
        records.add(idx - 1, record);
      }
  }

  /**
   * Moves the record one place later in every language list; a record in the last position stays
   * where it is.
   */
  public void moveDown(long id) {
    int idx = getIndex(id);
    if (idx < size() - 1)
      for (ArrayList<KeytableRecord> records : getTable().values()) {
        KeytableRecord record = records.get(idx);
        records.remove(idx);
        records.add(idx + 1, record);
      }
  }

  /**
   * Deletes the id's position from every language list in memory only, and an unknown id changes
   * nothing; save() writes the result.
   */
  public void remove(long id) {
    int idx = getIndex(id);
    if (idx >= 0 && idx < size())
      for (ArrayList<KeytableRecord> records : getTable().values()) {
        records.remove(idx);
      }
  }

  /**
   * Changes the id in storage only; the in-memory records keep the old id until the table is
   * loaded again.
   */
  public void updateId(long oldId, long newId) {
    getApplication().getDatastorage().updateKeytableId(keycode, oldId, newId);
  }

  @Override
  public String toString() {
    return getName();
  }

  public ArrayList<KeytableRecord> toList(String lang) {
    return toList(lang, false);
  }

  /**
   * Returns a new list holding the same record objects; with addEmpty, a placeholder with id -1,
   * term "-" and sort -1 comes first. An undefined language is logged and yields only the
   * placeholder, if one was requested.
   */
  public ArrayList<KeytableRecord> toList(String lang, boolean addEmpty) {
    ArrayList<KeytableRecord> terms = new ArrayList<KeytableRecord>();
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null) {
      String error = "ERROR: language '" + lang.toLowerCase() + "' not defined for table '" + this.getCode() + "'";
      getApplication().getLogger().warning(error);
      tbl = new ArrayList<KeytableRecord>();
    }

    if (addEmpty)
      terms.add(new KeytableRecord(-1, "-", -1));
    for (KeytableRecord rec : tbl)
      terms.add(rec);
    return terms;
  }

  public String toHTMLselect(String id, String name, int size, long select, String lang, boolean multiple) {
    return toHTMLselect(id, name, size, select, lang, multiple, false);
  }

  public String toHTMLselect(String id, String name, int size, long select, String lang, boolean multiple, boolean addEmpty) {
    Set<Long> selects = new HashSet<Long>();
    selects.add(new Long(select));
    return toHTMLselect(id, name, size, selects, lang, multiple, addEmpty);
  }

  /**
   * Empty strings are skipped; any other value must parse as a long, or Long.parseLong throws
   * NumberFormatException.
   */
  public String toHTMLselect(String id, String name, int size, ArrayList<String> select, String lang, boolean multiple,
                             boolean isEmpty) {
    Set<Long> selects = new HashSet<Long>();
    for (String rec : select) {
      if (!"".equals(rec))
        selects.add(Long.parseLong(rec));
    }
    return toHTMLselect(id, name, size, selects, lang, multiple, isEmpty);
  }

  public String toHTMLselect(String id, String name, int size, Set<Long> select, String lang, boolean multiple) {
    return toHTMLselect(id, name, size, select, lang, multiple, false);
  }

  /**
   * Marks every option whose id is in select, while the empty option, when requested, is marked
   * only if select is empty. Terms are HTML-escaped, and an undefined language is logged and
   * renders no term options.
   */
  public String toHTMLselect(String id, String name, int size, Set<Long> select, String lang, boolean multiple, boolean hasEmpty) {
    StringBuffer sb = new StringBuffer();
    ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
    if (tbl == null) {
      String error = "ERROR: language '" + lang.toLowerCase() + "' not defined";
      getApplication().getLogger().log(Level.SEVERE, error);
      tbl = new ArrayList<KeytableRecord>();
    }
    sb.append("<select id=\"" + id + "\" name=\"" + name + "\" size=\"" + size + "\" " + (multiple ? "multiple" : "") + ">");
    if (hasEmpty) {
      sb.append("<option value=\"\"");
      if (select.isEmpty())
        sb.append(" selected=\"selected\"");
      sb.append(">-</option>");
    }
    for (KeytableRecord rec : tbl) {
      sb.append("<option value=\"" + rec.id + "\"");
      if (select.contains(new Long(rec.id)))
        sb.append(" selected=\"selected\"");
      sb.append(">" + escapeHtml(rec.term) + "</option>");
    }
    sb.append("</select>");
    return sb.toString();
  }

  /**
   * Header columns follow the map's language keys, while input columns follow app.getLanguages().
   * Rows are walked by index through getId, so ids come from the first language list. Delete links
   * and the add-row button are left out for codes listed as system keytables.
   */
  public String toHTMLedit() {
    StringBuffer sb = new StringBuffer();
    sb.append("<div><h3>EDIT KEYTABLE " + this.getCode().toUpperCase() + ": </h3></div>");
    sb.append("<form>");
    sb.append("<table border=\"0\"  cellspacing=\"0\">");
    sb.append("<tbody><tr>&nbsp;<td>&nbsp;</td> <td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>");
    for (String lang : getTable().keySet())
      sb.append("<td>" + lang + "</td><td>&nbsp;</td>");
    int count = size();
    String img = app.getResourceUrl();
    ArrayList<String> systemKeytables = app.getSystemKeytables();
    ArrayList<String> languages = app.getLanguages();
    for (int ii = 0; ii < count; ii++) {
      long id = getId(ii);
      sb.append("<tr>");
      sb.append("<td>" + id + "</td>");
      sb.append("<td><a onclick=\"gridelement.loadKeyTable('up','',"
          + id
          + ")\"><img border=\"0\" src=\"" + img + "buttons/move_up.gif\"></a></td>");
      sb.append("<td><a onclick=\"gridelement.loadKeyTable('down','',"
          + id
          + ")\"><img border=\"0\" src=\"" + img + "buttons/move_down.gif\"></a></td>");
      sb.append("<td>");
      if (!systemKeytables.contains(this.getCode()))
        sb.append("<a onclick=\"gridelement.loadKeyTable('delete','',"
            + id + ")\"><img border=\"0\" src=\"" + img + "buttons/ele_delete.gif\"></a>");
      sb.append("</td>");
      // Input names take the form keytable.<code>.<id>.<lang>, for example keytable.col.5.en; an
      // undefined language puts getTerm's error text into the value.
      for (String lang : languages)
        sb.append("<td><input name=\"keytable." + this.getCode() + "." + id + "." + lang
            + "\" value=\"" + escapeHtml(getTerm(id, lang)) + "\" type=\"text\"><td>");
      sb.append("</tr>");
    }
    sb.append("</tbody> </table>");
    if (!systemKeytables.contains(this.getCode()))
      sb.append("<button type=\"button\" value=\"add row\" onclick=\"gridelement.loadKeyTable('addrow','',-1)\" >add row</button>");
    sb.append("<button type=\"button\" value=\"Save\" onclick=\"gridelement.saveKeyTable()\" >OK</button>");

    sb.append("</form>");
    return sb.toString();
  }

  public String toXML() {
    return Util.toXml(toXMLElement());
  }

  /**
   * Escapes the five HTML-special characters, for example a<b becomes a&lt;b. null passes through
   * unchanged.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Emits one item per record per language with id, lang, term and, when set, the colour as text
   * from Util.getStringFromColor. This is the item format that initialise(Element), extend and
   * update read; table names are not included.
   */
  public Element toXMLElement() {
    Element ele = new Element("keytable").setAttribute("table", getCode());
    Set<String> languages = getTable().keySet();
    for (String lang : languages) {
      ArrayList<KeytableRecord> records = getTable().get(lang);
      for (KeytableRecord rec : records) {
        Element item = new Element("item").setAttribute("id", Long.toString(rec.id)).
            setAttribute("lang", lang).
            setAttribute("term", rec.term);
        if (rec.color != null)
          item.setAttribute("color", Util.getStringFromColor(new Color(rec.color.intValue())));
        ele.addContent(item);
      }
    }
    return ele;
  }
}
