package at.grid.themis.ontology.template;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TemplateManager {
  ThemisProject project;
  ThemisApplication app;

  HashMap<String, Integer> colGroup = new HashMap<String, Integer>();
  HashMap<String, Integer> colLocation = new HashMap<String, Integer>();
  HashMap<String, Integer> colObservation = new HashMap<String, Integer>();
  HashMap<String, Integer> colMeasure = new HashMap<String, Integer>();

  ArrayList<CellStyle> cellstyles = new ArrayList<CellStyle>();

  private String iconfoldername = "icons/";

  public List<DataRecord> getMeasureTemplates(long idObservation) {
    return getMeasureTemplates(idObservation, -1);
  }

  public List<DataRecord> getMeasureTemplates(long idObservation, int level) {
    // load measuretemplates
    ArrayList<DataRecord> recs = new ArrayList<DataRecord>();
    // This local project comes from the application singleton and hides the field of the same
    // name.
    ThemisProject project = ThemisApplication.getInstance().getProject();
    CmsElement def = project.getDefaultElement("measuretemplate");
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(),
        false);
    s.setElementtypes(def.getElementcode());
    s.addSelectTitle("meta_title");
    s.addSelect("ele.titel", "title");
    s.addSelect("ele.measure", "measure");
    s.setSort("ele.titel");
    // With an id of 0 or less, only the general templates are returned.
    if (idObservation > 0) {
      s.addWhereRelationId(
          def.getRelationAttribute("observationtemplate"), "=",
          Long.toString(idObservation));
      SearchResult result = s.search();
      recs.addAll(result.getResult());
    }
    // general measure templates without observation go first
    s.clearWhere();
    s.addWhereRelationNone(
        def.getRelationAttribute("observationtemplate"));
    SearchResult result = s.search();
    // General templates without an observation are inserted at index 0, so they come before the
    // observation-specific ones even though they are searched second. Both groups keep the title
    // sort.
    recs.addAll(0, result.getResult());

    // The default level of -1 leaves the records without a "level" field.
    if (level >= 0) {
      for (DataRecord rec : recs) {
        rec.add("level", Integer.toString(level));
      }
    }
    return recs;
  }

  private List<DataRecord> readGroupsFromDatabase(String title, long idparent) {
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("locationgroup");
    s.addSelectAllAttributes("locationgroup");
    s.setSort("ele.itemsort,ele.groupfullname,el.title");
    // -99 means no parent filter at all. Any other negative value selects top-level groups, whose
    // parentgroup is 0 or less, or null.
    if (idparent != -99) {
      if (idparent < 0) s.addWhere("ele.parentgroup<=0 OR ele.parentgroup IS NULL");
      else s.addWhere("ele.parentgroup="+idparent);
    }
    // A null or empty title adds no title filter. The title is passed through Util.toSqlString
    // before it goes into the SQL text.
    if (title!=null && !"".equals(title)) s.addWhere("ele.titel="+Util.toSqlString(title));
    List<DataRecord> recs = s.search().getResult();
    return recs;
  }

  private List<DataRecord> readTemplatesFromDatabase(String elementtype, String relationattribute, long parentId) {
    return readTemplatesFromDatabase( elementtype,  relationattribute,  null,  parentId);
  }
  private List<DataRecord> readTemplatesFromDatabase(String elementtype, String relationattribute, String title, long parentId) {
    CmsElement eleDef = app.getProject().getDefaultElement(elementtype);
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(),
        false);
    s.setElementtypes(elementtype);
    s.addSelectAllAttributes(elementtype);
    s.setSort("ele.itemsort,el.title");
    // A null relation attribute means no parent filter. A negative parentId keeps only templates
    // that have no relation at all.
    if (relationattribute!=null) {
      if (parentId<0) s.addWhereRelationNone(eleDef.getRelationAttribute(relationattribute));
      else s.addWhereRelationId(eleDef.getRelationAttribute(relationattribute), "=", Long.toString(parentId));
    }
    // The title filter is silently skipped when the element has no "title" attribute or that
    // attribute has no database field.
    if (title!=null) {
      CmsAttribute att = eleDef.getAttribute("title");
      if (att!=null) {
        String dbField = att.getField();
        if (dbField!=null) {
          s.addWhere("ele." + dbField + "=" + Util.toSqlString(title));
        }
      }
    }
    SearchResult result = s.search();
    return result.getResult();
  }


  private int saveGroupToSheet(Sheet sheet, int row, long idgroup, int level) {
    // Row spacing: row is incremented before the group line is written, and again before each
    // location template. The recursive call increments it at its start as well. This leaves one
    // empty row before every location template and every subgroup. The return value is always the
    // next unused row.
    row++;
    CmsLocationgroup g = (CmsLocationgroup) project.loadElement(idgroup,
        project.getUser());
    setLocationGroupRow(sheet, row, g, level);
    row++;
    CmsSqlSearch s;
    // save all observationstemplates in this group
    s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("observationtemplate");
    s.addSelectMeta();
    s.addSelectAllAttributes("observationtemplate");
    s.setSort("ele.itemsort,idtype,el.title");
    s.addWhere("idlocationgroup=" + g.getId());
    List<DataRecord> recs = s.search().getResult();
    ArrayList<Long> ids2 = s.search().getResultIds();
    for (long id : ids2) {
      CmsObservationTemplate t = (CmsObservationTemplate) project
          .loadElement(id, project.getUser());
      setObservationRow(sheet, row, t);
      row++;
      // save measuretemplates
      s = new CmsSqlSearch(project, project.getUser(), false);
      s.setElementtypes("measuretemplate");
      s.addSelectAllAttributes("measuretemplate");
      s.setSort("ele.itemsort,ele.titel");
      // The measure templates are matched on idlocation against the observation template id.
      s.addWhere("idlocation=" + id);
      List<DataRecord> recs3 = s.search().getResult();
      for (DataRecord rec3 : recs3) {
        setMeasureRow(sheet, row, rec3);
        row++;
      }
    }
    // save locationtemplates
    s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("locationtemplate");
    s.addSelectAllAttributes("locationtemplate");
    s.setSort("ele.itemsort,el.title");
    s.addWhere("idgroup=" + g.getId());
    ids2 = s.search().getResultIds();
    for (long id : ids2) {
      row++;
      CmsLocationTemplate l = (CmsLocationTemplate) project.loadElement(id,
          project.getUser());
      row = saveTemplateLocationToSheet(sheet, row, l);
    }
    // save all subgroups
    recs = getLocationGroups(idgroup);
    for (DataRecord rec : recs) {
      // Each nesting step raises level by one. The level shows up as the GRP<n> marker in column
      // 1.
      row = saveGroupToSheet(sheet, row, rec.getLong("meta_id"), level + 1);
    }
    return row;
  }

  /**
   * Writes the location at row, then each observation with its measures on the rows below, and
   * returns the next unused row.
   */
  private int saveTemplateLocationToSheet(Sheet sheet, int row,
      CmsLocationTemplate l) {
    CmsSqlSearch s2;
    setLocationRow(sheet, row, l);
    row++;
    // save all observationstemplates in this location
    s2 = new CmsSqlSearch(project, project.getUser(), false);
    s2.setElementtypes("observationtemplate");
    s2.addSelectMeta();
    s2.addSelectAllAttributes("observationtemplate");
    s2.setSort("ele.itemsort,idtype,el.title");
    s2.addWhere("idlocation=" + l.getId());
    ArrayList<Long> ids2 = s2.search().getResultIds();
    for (long id : ids2) {
      CmsObservationTemplate t = (CmsObservationTemplate) project
          .loadElement(id, project.getUser());
      setObservationRow(sheet, row, t);
      row++;
      CmsSqlSearch s3 = new CmsSqlSearch(project, project.getUser(), false);
      s3.setElementtypes("measuretemplate");
      s3.addSelectAllAttributes("measuretemplate");
      s3.setSort("ele.itemsort,ele.titel");
      s3.addWhere("idlocation=" + t.getId());
      List<DataRecord> recs3 = s3.search().getResult();
      for (DataRecord rec3 : recs3) {
        setMeasureRow(sheet, row, rec3);
        row++;
      }
    }
    return row;
  }

  private void setLocationRow(Sheet sheet, int row, CmsLocationTemplate l) {
    // Column 1 always holds the row-type marker. The attribute columns come from the col* maps,
    // which hold 1-based column numbers.
    getCell(sheet, row, 1).setCellValue("G");
    String iconTitle = "";
    String iconFile = "";
    long idicon = l.getRelationAttribute("icon").getFirstElementId();
    // load icon
    if (idicon > 0) {
      CmsIcon icon = (CmsIcon) project.loadElement(idicon, project.getUser());
      iconTitle = icon.getAttributeValue("title");
      UploadItem upload = icon.getUploadAttribute("file")
          .getFirstUploadItem();
      if (upload != null) {
        // The path is relative to iconfoldername, e.g. "icons/" + "pump.png" gives
        // "icons/pump.png".
        iconFile = iconfoldername + upload.getName();
      }
    }

    for (Map.Entry<String, Integer> entry : colLocation.entrySet()) {
      switch (entry.getKey()) {
      case "icon":
        getCell(sheet, row, entry.getValue()).setCellValue(iconFile);
        break;
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(l.getDateAttribute(entry.getKey()).getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(l.getUUID().toString());
        break;
      case "infos":
        // Info titles spread over consecutive columns, starting at the mapped one. Three infos at
        // column 10 fill columns 10, 11 and 12.
        int col = entry.getValue();
        RelationAttribute infoAtt = l.getRelationAttribute("infos");
        if (infoAtt != null) {
          for (CmsElementSummary ele : infoAtt.getElements()) {
            getCell(sheet, row, col).setCellValue(ele.getTitle());
            col++;
          }
        }
        break;
      default:
        // Keys without a matching setting are left blank.
        ThemisAttribute ta = this.getSettings()
            .getLocationAttribute(entry.getKey());
        if (ta != null)
          getCell(sheet, row, entry.getValue())
              .setCellValue(l.getAttributeValue(ta.getCmsCode()));
        break;
      }
    }
  }

  private void setObservationRow(Sheet sheet, int row, CmsObservationTemplate t) {
    // Types 1 to 4 map to BM, BK, BI and BA. Any other type id also writes BM.
    int type = (int) t.getKeyAttribute("type").getId();
    switch (type) {
    case 1:
      getCell(sheet, row, 1).setCellValue("BM");
      break;
    case 2:
      getCell(sheet, row, 1).setCellValue("BK");
      break;
    case 3:
      getCell(sheet, row, 1).setCellValue("BI");
      break;
    case 4:
      getCell(sheet, row, 1).setCellValue("BA");
      break;
    default:
      getCell(sheet, row, 1).setCellValue("BM");
      break;
    }
    for (Map.Entry<String, Integer> entry : colObservation.entrySet()) {
      switch (entry.getKey()) {
      case "repeatunit":
        long id = t.getKeyAttribute("repeat").getId();
        // A negative key id means no repeat unit and is written as an empty cell.
        getCell(sheet, row, entry.getValue())
            .setCellValue(id < 0 ? "" : Long.toString(id));
        break;
      case "repeat":
        // The "repeat" column holds the due-date integer, and only when a repeat key is set.
        if (t.getKeyAttribute("repeat").hasValue()) {
          getCell(sheet, row, entry.getValue())
              .setCellValue(t.getIntegerAttribute("duedate").getIntValue());
        }
        break;
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(t.getDateAttribute("meta_lastedit").getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(t.getUUID().toString());
        break;
      case "done":
        getCell(sheet, row, entry.getValue()).setCellValue(
            t.getBooleanAttribute("done").isSet() ? "TRUE" : "");
        break;
      case "infos":
        int col = entry.getValue();
        RelationAttribute infoAtt = t.getRelationAttribute("infos");
        if (infoAtt != null) {
          for (CmsElementSummary ele : infoAtt.getElements()) {
            getCell(sheet, row, col).setCellValue(ele.getTitle());
            col++;
          }
        }
        break;
      default:
        ThemisAttribute ta = this.getSettings()
            .getObservationAttribute(entry.getKey());
        if (ta != null) {
          String attval = t.getAttributeValue(ta.getCmsCode());
          getCell(sheet, row, entry.getValue()).setCellValue(attval);
        }
      }
    }
  }

  private void setMeasureRow(Sheet sheet, int row, DataRecord rec) {
    getCell(sheet, row, 1).setCellValue("M");
    for (Map.Entry<String, Integer> entry : colMeasure.entrySet()) {
      switch (entry.getKey()) {
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getDate(entry.getKey(), app.getTimeZone()));
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getString("meta_uuid"));
        break;
      default:
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getString(entry.getKey()));
      }
    }
  }

  private void setLocationGroupRow(Sheet sheet, int row, CmsLocationgroup grp,
      int level) {
    getCell(sheet, row, 1).setCellValue("GRP" + (level));
    for (Map.Entry<String, Integer> entry : colGroup.entrySet()) {
      switch (entry.getKey()) {
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getDateAttribute(entry.getKey()).getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getUUID().toString());
        break;
      default:
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getAttributeValue(entry.getKey()));
      }
    }
  }

  public void exportTemplatesAsZIP(File f)
      throws FileNotFoundException, IOException {
    ThemisFile tf = new ThemisFile();
    tf.setAsProjectTemplate();
    tf.saveToFile(f, false);
  }

  private Cell getCell(Sheet sh, int row, int col) {
    return getCell(sh, row, col, true);
  }
  // row and col are 1-based
  private Cell getCell(Sheet sh, int row, int col, boolean applyStyle) {
    Row r = sh.getRow(row-1);
    if (r==null) r = sh.createRow(row-1);
    Cell c = r.getCell(col-1);
    if (c==null) c = r.createCell(col-1);
    return c;
  }

  /**
   * Writes all templates as XML to f and returns the same XML as a string. When f is null, no file
   * is written and no icons are copied, but the string is still built. After any exception an
   * error dialog is shown and "" is returned.
   */
  public String saveTemplatesAsXml(File f) {
    try {
      Document doc = new Document();
      Element root =
          new Element("templates").setAttribute("version", "3.0");
      doc.setRootElement(root);

      Map<Long, Element> locations = new HashMap<Long, Element>();
      Map<Long, ArrayList<Element>> measures =
          new HashMap<Long, ArrayList<Element>>();
      ArrayList<Element> locations2 = new ArrayList<Element>();
      CmsSqlSearch s;
      List<DataRecord> recs;
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("locationgroup");
      s.addSelectAllAttributes("locationgroup");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element groupElement =
            new Element("locationgroup").setText(rec.getString("title"));
        root.addContent(groupElement);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("company");
      s.addSelectAllAttributes("company");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element contactElement =
            new Element("contact").setAttribute("name", rec.getString("name"))
                .setAttribute("tel", rec.getString("tel"))
                .setAttribute("email", rec.getString("email"));
        root.addContent(contactElement);
      }
      // Measures are collected before the observations, grouped by observation-template id, so
      // each observation can pick up its list when it is created.
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("measuretemplate");
      s.addSelectAllAttributes("measuretemplate");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        long idobs = rec.getLong("idobservationtemplate");
        ArrayList<Element> elements = measures.containsKey(idobs)
            ? measures.get(idobs)
            : new ArrayList<Element>();
        elements.add((new Element("measure"))
            .setAttribute("title", rec.getString("title"))
            .setText(rec.getString("measure")));
        measures.put(idobs, elements);
      }
      // Locations must be built before the observations, because observations with a location id
      // are attached to the matching location element.
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("locationtemplate");
      s.addSelectAllAttributes("locationtemplate");
      s.addSelectRelationId(project.getDefaultElement("locationtemplate")
          .getRelationAttribute("icon"));
      s.addSelectRelationTerm(project.getDefaultElement("locationtemplate")
          .getRelationAttribute("locationgroup"));
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element locationElement =
            new Element("location").setAttribute("title", rec.get("title"))
                .setAttribute("code", rec.get("code"))
                .setAttribute("code2", rec.get("code2"))
                .setAttribute("quantity", rec.get("quantity"))
                .setAttribute("dimwidth", rec.get("dimwidth"))
                .setAttribute("dimheight", rec.get("dimheight"))
                .setAttribute("dimdiameter", rec.get("dimdiameter"))
                .setAttribute("dimarea", rec.get("dimarea"))
                .setAttribute("list1", rec.get("list1"))
                .setAttribute("list2", rec.get("list2"))
                .setAttribute("group", rec.getString("locationgroup"));
        locationElement.addContent(
            new Element("description").setText(rec.getString("description")));
        if (!rec.isEmpty("idicon")) {
          CmsIcon icon =
              (CmsIcon) project.loadElement(rec.getLong("idicon"), project.getUser());
          UploadItem upload =
              icon.getUploadAttribute("file").getFirstUploadItem();
          if (f != null) {
            // The icon file is copied into the directory of the XML file, and only its bare name
            // is recorded in icon_file.
            Util.copy(upload.getFile(), new File(f.getParentFile(), upload.getName()));
          }
          locationElement.setAttribute("icon_file", upload.getName());
          locationElement.setAttribute("icon_title", icon.getAttributeValue("title"));
        } else {
          locationElement.setAttribute("icon_file", "");
          locationElement.setAttribute("icon_title", "");
        }
        locations.put(rec.getLong("meta_id"), locationElement);
        root.addContent(locationElement);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("observationtemplate");
      s.addSelectMeta();
      s.addSelectAllAttributes("observationtemplate");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        long locationid = rec.getLong("idlocation");
        Element observationElement =
            new Element("observation").setAttribute("title", rec.get("title"))
                .setAttribute("code", rec.get("code"))
                .setAttribute("quantity", rec.get("quantity"))
                .setAttribute("type", rec.get("observationtype"))
                .setAttribute("topic", rec.get("topic"))
                .setAttribute("priority", rec.get("priority"))
                .setAttribute("responsible", rec.get("responsible"))
                .setAttribute("done", rec.get("done"))
                .setAttribute("duedate", rec.get("duedate"))
                .setAttribute("repeat", rec.get("idrepeat"));

        observationElement.addContent(new Element("info").setText(rec.get("description")));

        ArrayList<Element> es = measures.get(rec.getLong("meta_id"));
        if (es != null) {
          for (Element e : es) {
            observationElement.addContent(e);
          }
        }
        // Observations without a location (id 0 or less) go directly under the root element.
        if (locationid > 0) {
          Element locationElement = locations.get(locationid);
          locationElement.addContent(observationElement);
        } else {
          root.addContent(observationElement);
        }
      }
      XMLOutputter out = new XMLOutputter(
          Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
      if (f != null) {
        try {
          // An IOException while writing the file is caught here. The info dialog is still shown
          // and the string is still returned.
          out.output(doc, new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
        } catch (IOException e) {}
      }
      app.getDialog().showInfoDialog(
          project.getResourceText("ThemisApplication.templatesLoaded.text", app.getLocale()));
      return out.outputString(doc);
    } catch (Exception ex) {
      app.getDialog().showErrorDialog(project.getResourceText("ThemisApplication.errorSavingtemplates.text", app.getLocale()), ex);
    }
    return "";
  }

  /**
   * Caches the styles of columns 1 to 49 of the given row. Index 0 of cellstyles is column 1.
   * Cells that are missing are created as a side effect.
   */
  private void readCellStyles(Sheet sheet, int row) {
    cellstyles.clear();
    for (int ii=1; ii<50; ii++) {
      cellstyles.add(getCell(sheet, row, ii, false).getCellStyle());
    }
  }

  class GroupFullSpec {
    String fullid;
    String fullname;
    public GroupFullSpec(String id, String name) {
      this.fullid = id;
      this.fullname = name;
    }

    /**
     * Only fullid is returned, not fullname.
     */
    public String toString() {
      return this.fullid;
    }
  }

}
