/*
 * Models a report table as a grid: a list of rows holding cells and a parallel list of column
 * widths, plus a header-row count, group settings, an optional filter and an optional sort. Row
 * and column edits keep the two lists in step, because adding or removing a column touches one
 * cell in every row. getXml turns the layout into a "layout" XML element and fromXML rebuilds it.
 * preSave stores that XML and the name as element attributes, and postLoad and postUpdate rebuild
 * the fields from them. The static loadLayout imports filters and one or more layouts from a file,
 * saving each under a name not yet used in the project.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.themis.ontology.element.ThemisElement;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ReportTableLayout extends ThemisElement {

    /**
     * One entry per table row; each row owns its cells.
     */
    ArrayList<LayoutRow> rows = new ArrayList<>();
    /**
     * Column widths, one per column; its size is the column count checked by getCol, setColWidth
     * and removeColumn.
     */
    ArrayList<Integer> cols = new ArrayList<>();

    /**
     * Stays null until set or until getName generates one.
     */
    String name=null;
    /**
     * Count of leading rows that getHeaderRows returns and getDataRows skips.
     */
    private int headerRows;
    /**
     * Group row range as parsed by setGroupRows, which sets both to -1 when given empty text.
     */
    private int groupRowFrom;
    private int groupRowTo;
    /**
     * Null means the table is not grouped; getXml writes the group attributes only when this is
     * non-empty.
     */
    private String groupPlaceholder;
    private boolean groupNewPage;
    private boolean groupNewTable = false;
    private boolean keepTableTogether = false;

    /**
     * Null means no sort; setSort also turns a pair without SQL into null.
     */
    AttributeSqlPair sort = null;

    /**
     * Null means no filter; getFilterId then gives -1 and getFilterName gives null.
     */
    CmsFilter filter;

    /**
     * Rows are added first so that each addColumn call then adds one cell to every row;
     * setRowCol(2,3) gives two rows, then three columns of width 1. Returns this for chaining.
     */
    public ReportTableLayout setRowCol(int rows, int cols) {
        for (int ii = 0; ii < rows; ii++) addRow();
        for (int ii = 0; ii < cols; ii++) addColumn(1);
        return this;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getName() {
        // A null or empty name is replaced once by a fresh project name built from
        // "Protokoll-Tabelle" and kept, so later calls return the same name; hasName checks only
        // for null, so it reports true for an empty name that getName would still replace.
        if (name==null || name.isEmpty())  {
            this.name = themis.getProject().getNewReportTableName("Protokoll-Tabelle");
        }
        return name;
    }

    public void setName(String name) {
       this.name=name;
    }

    public boolean hasName() {
        return name!=null;
    }

    @Override
    public void clear() {
        // Resets to a grid of one row and one column of width 1 rather than to an empty grid.
        rows.clear();
        cols.clear();
        addRow();
        addColumn(1);
    }

    public void setFilter(String filtername) {
        // The filter is looked up by name in the current project; getXml later writes back only
        // its name.
        filter = ThemisApplication.getInstance().getProject().getFilterByName(filtername);
    }

    public long getFilterId() {
        return filter==null?-1:filter.getId();
    }

    public String getFilterName() {
        return filter==null?null:filter.getName();
    }

    public AttributeSqlPair getSort() {
        return sort;
    }

    public void setSort(AttributeSqlPair s) {
        // A sort pair without SQL counts as no sort, so getSort returns null and getXml writes no
        // sort element.
        if (s!=null && s.getSql()==null) s=null;
        sort = s;
    }

    public void setKeepTableTogether(boolean flg) {
        keepTableTogether=flg;
    }

    public boolean doKeepTableTogether() {
        return keepTableTogether;
    }

    public int getHeaderRowCount() {
        return headerRows;
    }

    public void setHeaderRowCount(int r) {
        headerRows=r;
    }

    public void setGroupRows(String txt) {
        // Null or empty text clears the range to -1..-1.
        if (txt ==null || "".equals(txt)) {
            setGroupRows(-1,-1);
        }
        else {
            // "3-5" gives from 3 and to 5, and a single number such as "4" gives 4..4; -1 is
            // passed to Util.parseInt as the fallback for each part.
            String[] split = txt.split("-");
            int row1 = Util.parseInt(split[0],-1);

            if (split.length>1){
                int row2=Util.parseInt(split[1],-1);
                setGroupRows(row1,row2);
            }
            else setGroupRows(row1,row1);
        }
    }

    public void setGroupRows(int from,int to) {
        groupRowFrom=from;
        groupRowTo=to;
    }

    public void setGroupPlaceholder(String p) {
        // Empty text is stored as null, which means no grouping; getGroupPlaceholder turns null
        // back into "".
        groupPlaceholder="".equals(p)?null:p;
    }

    public int getGroupRowFrom() {
        return groupRowFrom;
    }

    public int getGroupRowTo() {
        return groupRowTo;
    }

    public String getGroupRowsAsString() {
        // Inverse of setGroupRows: from -1 gives "", 4..4 gives "4", and 3..5 gives "3-5".
        if (groupRowFrom<0) return "";
        else if (groupRowFrom==groupRowTo) return Integer.toString(groupRowFrom);
        else return Integer.toString(groupRowFrom)+"-"+Integer.toString(groupRowTo);
    }

    public String getGroupPlaceholder() {
        return groupPlaceholder==null?"":groupPlaceholder;
    }

    public void setGroupPagebreak(boolean f) {
        groupNewPage=f;
    }

    public boolean getGroupPagebreak() {
        return groupNewPage;
    }

    public void setGroupNewTable(boolean f) {
        groupNewTable = f;
    }

    public boolean getGroupNewTable() {
        // A page break per group implies a new table, so this is true when either flag is set.
        return groupNewTable || groupNewPage;
    }


    ///===============================================
    // XML methods
    //-------------------------------------------------------

    public void fromXML(Element xml) {
        Util.toXml(xml);
        // Existing rows and columns are dropped first; if an exception occurs midway it is only
        // logged, and the layout keeps whatever was read up to that point, possibly no rows or
        // columns at all.
        rows.clear();
        cols.clear();
        try {
            setName(xml.getAttributeValue("name"));
            setHeaderRowCount(Util.parseInt(xml.getAttributeValue("headerrows","0"),0));

            // Older form: "groupcode" is joined to "groupreference", which defaults to "G", so
            // groupcode="X" alone gives placeholder "G.X"; getXml writes it back in the
            // "groupplaceholder" form.
            if (xml.getAttributeValue("groupcode")!=null) {
                groupPlaceholder = xml.getAttributeValue("groupreference","G")+"."+xml.getAttributeValue("groupcode");
                setGroupRows(xml.getAttributeValue("grouprows"));
                setGroupPagebreak("yes".equalsIgnoreCase(xml.getAttributeValue("grouppagebreak")));
                setGroupNewTable("yes".equalsIgnoreCase(xml.getAttributeValue("groupnewtable")));
                setKeepTableTogether("yes".equalsIgnoreCase(xml.getAttributeValue("keeptogether")));
            }
            else if (xml.getAttributeValue("groupplaceholder")!=null) {
                setGroupPlaceholder(xml.getAttributeValue("groupplaceholder"));
                setGroupRows(xml.getAttributeValue("grouprows"));
                setGroupPagebreak("yes".equalsIgnoreCase(xml.getAttributeValue("grouppagebreak")));
                setGroupNewTable("yes".equalsIgnoreCase(xml.getAttributeValue("groupnewtable")));
                setKeepTableTogether("yes".equalsIgnoreCase(xml.getAttributeValue("keeptogether")));
            } else {
                // With neither group attribute present, the placeholder, the range and the page
                // break are reset to their ungrouped values.
                groupPlaceholder=null;
                setGroupRows("");
                setGroupPagebreak(false);
            }

            // Columns are read before rows, so while rows is still empty addColumn only records
            // each width, 1 when "width" is absent; a missing "columns" child makes getChild
            // return null and ends the load in the catch below.
            List<Element> cols = xml.getChild("columns").getChildren("col");
            for (Element col : cols) {
                String w = col.getAttributeValue("width");
                addColumn(Util.parseInt(w,1));
            }

            List<Element> rows = xml.getChild("rows").getChildren("row");
            for (Element row : rows) {
                // Each cell element is applied in order to the cell at the same index of the new
                // row.
                LayoutRow r = new LayoutRow(this);

                // A missing height is kept as -1, and getXml writes "height" only for values of 0
                // or more, so its absence survives a round trip.
                int rowheight = Util.parseInt(row.getAttributeValue("height","-1"),-1);
                r.setHeight(rowheight);

                List<Element> cells = row.getChildren("cell");
                int idx =0;
                for (Element cell : cells) {
                    LayoutCell c = r.getCellByIndex(idx);
                    c.setFromElement(cell,false,false);
                    idx ++;
                }
                this.rows.add(r);
            }

            // The layout names its filter in the text of a "filter" child element.
            filter = ThemisApplication.getInstance().getProject().getFilterByName(xml.getChildText("filter"));

            if (xml.getChild("sort")!=null) sort = AttributeSqlPair.fromXmlElement(xml.getChild("sort"));
            else sort = null;

        } catch (Exception ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }

    public void setXml(String xml) {
        try {
            // On a parse error fromXML is not called, so the fields keep their previous values and
            // only the message is logged.
            fromXML(Util.fromXml(xml));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: "+ex.getMessage());
        }
    }

    public String getXmlAsString() {
        return Util.toXml(getXml());
    }

    public Element getXml() {
        // getName may assign a generated name here, which is then written to the "name" attribute.
        Element root = new Element("layout")
                .setAttribute("version","0")
                .setAttribute("headerrows",Integer.toString(headerRows))
                .setAttribute("name",getName());

        // grouprows is written as "from-to", even when both are equal, or empty when no group rows
        // are set. setGroupRows reads that form back to the same values.
        if (!(groupPlaceholder==null || "".equals(groupPlaceholder))) root
                .setAttribute("grouprows", groupRowFrom < 0 ? "" : Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo))
                .setAttribute("groupplaceholder",groupPlaceholder)
                .setAttribute("grouppagebreak",groupNewPage?"yes":"no")
                .setAttribute("groupnewtable",groupNewTable?"yes":"no")
                .setAttribute("keeptogether",keepTableTogether?"yes":"no");


        if (!(groupPlaceholder==null || "".equals(groupPlaceholder))) root
                .setAttribute("grouprows", groupRowFrom < 0 ? "" : Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo))
                .setAttribute("groupplaceholder",groupPlaceholder)
                .setAttribute("grouppagebreak",groupNewPage?"yes":"no")
                .setAttribute("groupnewtable",groupNewTable?"yes":"no")
                .setAttribute("keeptogether",keepTableTogether?"yes":"no");

        // Columns are written before rows, the order in which fromXML reads them back.
        Element columns = new Element("columns"); root.addContent(columns);
        for (int col : getCols()) {
            columns.addContent(new Element("col").setAttribute("width",Integer.toString(col)));
        }

        Element rows = new Element("rows"); root.addContent(rows);
        for (LayoutRow row : getRows()) {
            Element r = new Element("row");
            if (row.getHeight()>=0) r.setAttribute("height",Integer.toString((row.getHeight())));
            rows.addContent(r);

            for (LayoutCell cell : row.getCells()) {
                  r.addContent(cell.getAsElement());
            }
        }
        // The filter is stored by name; loadLayout rewrites that name when an imported filter had
        // to be renamed.
        if (this.filter != null) {
            Element filter = new Element("filter");
            root.addContent(filter);
            filter.setText(getFilterName());
        }

        // Same rule as setSort: a pair without SQL is not written.
        if (sort!=null && sort.getSql()!=null) {
            root.addContent(sort.toXmlElement());
        }
        return root;
    }

    //--------------------------------------------
    // Row-Methods
    //--------------------------------------------

    // Adds a Row at the End
    public ArrayList<LayoutCell> addRow() {
        // Returns the cells of the new row so callers can fill them.
        LayoutRow row = new LayoutRow(this);
        rows.add(row);
        return row.getCells();
    }

    // Adds a Row at a specific location
    public ArrayList<LayoutCell> addRow(int idx) {
        LayoutRow row = new LayoutRow(this);
        rows.add(idx,row);
        return row.getCells();
    }

    // Tries to remove a row. If there's no more rows, a new one is created
    public ArrayList<LayoutCell>  delRow(LayoutRow row) {
        // Deleting the last row adds a fresh one, so the layout keeps at least one row; a row not
        // in the layout yields an empty list and changes nothing.
        if (rows.contains(row)) {
            rows.remove(row);
            if (rows.isEmpty()) addRow();
            return row.getCells();
        } else return new ArrayList<LayoutCell>();
    }

    // Removes the row at the given index, if it exists
    public ArrayList<LayoutCell> removeRow(int idx ) {
        // Unlike delRow, this can leave the layout with no rows; an out-of-range index returns an
        // empty list.
        if (idx>=0 && idx<rows.size()) {
            LayoutRow row = rows.remove(idx);
            return row.getCells();
        }
        else return new ArrayList<LayoutCell>();
    }

    public int getNumberOfRows() {
        return rows.size();
    }

    public LayoutRow getRow(int idx) {
        // Returns null instead of throwing for an index outside the list.
        if (idx>=0 && idx<rows.size()) return rows.get(idx);
        else return null;
    }

    public ArrayList<LayoutRow> getRows() {
        // Returns the live list, so changes made through it change the layout.
        return rows;
    }

    /**
     * Skips the header rows and the rows numbered ignoreRowFrom to ignoreRowTo counted from 1.
     * With headerRows 1 and range 3..4 on six rows, indexes 1, 4 and 5 are kept; -1..-1 skips
     * nothing past the header, since every index is greater than -2.
     */
    public ArrayList<LayoutRow> getDataRows(int ignoreRowFrom, int ignoreRowTo) {
        ArrayList<LayoutRow> result = new ArrayList<>();
        for (int ii = 0; ii<rows.size(); ii++)
            if (ii>=headerRows && ( ii<(ignoreRowFrom-1) || ii>(ignoreRowTo-1) )) result.add(rows.get(ii));
        return result;
    }

    public ArrayList<LayoutRow> getHeaderRows() {
        ArrayList<LayoutRow> result = new ArrayList<>();
        for (int ii = 0; ii<rows.size(); ii++)
            if (ii<headerRows) result.add(rows.get(ii));
        return result;
    }

    //--------------------------------------------
    // Col-Methods
    //--------------------------------------------

    // Adds a Column at the End
    public ArrayList<LayoutCell> addColumn(int width) {
        // Appends the width and one new cell at the end of every row, returning those cells in row
        // order.
        cols.add(width);
        ArrayList<LayoutCell> newCells = new ArrayList<>();
        for (LayoutRow row : rows) newCells.add(row.addCell());
        return newCells;
    }

    public ArrayList<LayoutCell> addColumn(int index, int width) {
        // For each row, if the cell found for column index-1 starts at idx and its span reaches
        // past index, it is widened instead of getting a neighbour. With idx 1, span 2 and index
        // 2, 1+2=3>2 gives span 3; with idx 2, span 1 and index 3, 3 is not greater than 3, so a
        // new cell goes in at position 3.
        cols.add(index,width);
        ArrayList<LayoutCell> newCells = new ArrayList<>();
        for (LayoutRow row : rows) {
            LayoutCell cell = row.getCell(index-1);
            int idx = row.getCellIndex(cell);
            if (idx+cell.getSpan()>index) cell.setSpan(cell.getSpan()+1,false);
            else {
                newCells.add(row.addCell(idx+1));
            }
        }
        return newCells;
    }

    public int getNumberOfCols() {
        return cols.size();
    }

    public ArrayList<Integer> getCols() {
        return cols;
    }

    public int getCol(int idx) {
        if (idx>=0 && idx<cols.size()) return cols.get(idx);
        else return -1;
    }

    // Not for changing Spans. Only overriding positioned cols!
    public void setColWidth(int idx, int width) {
        // An out-of-range index is ignored; only the stored width changes, and cell spans are not
        // touched.
        if (idx>=0 && idx<cols.size()) {
            cols.remove(idx);
            cols.add(idx,width);
        }
    }

    public ArrayList<LayoutCell> removeColumn(int colIdx ) {
        ArrayList<LayoutCell> cells = new ArrayList<>();
        // An out-of-range index returns an empty list and changes nothing.
        if (colIdx>=0 && colIdx<getNumberOfCols()) {
            for(LayoutRow r : getRows()) {
                LayoutCell c = r.getCell(colIdx);
                r.getCellIndex(c);
                // A cell of span 1 is removed and returned; a wider cell only loses one column of
                // span and stays in its row.
                if (c.getSpan()==1) {
                    r.cells.remove(c);
                    cells.add(c);
                }
                else c.setSpan(c.getSpan()-1,false);
            }
            // The width entry is removed after the cells, so the column count matches the rows
            // again.
            cols.remove(colIdx);
            return cells;
        }
        else return cells;
    }

    public LayoutCell getCell(int rr,int cc) {
        // Null when the row index is out of range.
        LayoutRow row = getRow(rr);
        if (row==null) return null;
        return row.getCell(cc);
    }

    @Override
    public String toString() {
        return getName();
    }

    //--------------------------------------------------
    // Methods for project saving/loading
    //--------------------------------------------------

    /** Name and layout live in fields until they are written to "name" and "xml", so save's change check writes them first. */
    @Override
    public boolean hasChanged() {
        preSave();
        return super.hasChanged();
    }

    @Override
    public void preSave() {
        // getName may generate a name here, so a stored layout always has a name attribute.
        setAttributeValue("name",getName());
        setAttributeValue("xml",Util.toXml(getXml()));
    }

    @Override
    public void postLoad() {
        try {
            // Rebuilds the fields from the stored "xml" attribute; parse errors are logged and
            // leave the fields as they were.
            fromXML(Util.fromXml(getAttributeValue("xml")));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: "+ex.getMessage());
        }
    }

    @Override
    public void postUpdate() {
        try {
            // The name attribute is refreshed from the field first, then fromXML sets the name
            // field from the XML's own "name" attribute.
            setAttributeValue("name",getName());
            fromXML(Util.fromXml(getAttributeValue("xml")));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: "+ex.getMessage());
        }

    }

    //--------------------------------------------------
    // Loading report layouts (and their filters) from a file
    //---------------------------------------------------

    public static void loadLayout(File f) {
        // A null path or a path that is not a regular file returns without any message.
        if (f==null || !f.isFile()) return;
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // The file's parent directory is passed on as the location to observe.
        app.setPathTemplateLocationObservation(f.getParentFile());
        try {
            SAXBuilder builder = new SAXBuilder();
            // These features turn off external entities and external DTD loading, so the parser
            // reads only the file itself.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(f);
            // The root is detached so it can be used as a standalone element once the document is
            // discarded.
            Element layout = (Element)doc.getRootElement().detach();
            Util.toXml(layout);

            // We first of all load the filters, if any.
            Element filterElement = layout.getChild("filters");
            // Maps each imported filter's original name to the name it was saved under, when the
            // two differ.
            HashMap<String,String> renamedFilter = new HashMap<>();

            if (filterElement!=null) {
                List<Element> filters = filterElement.getChildren();

                for (Element filter : filters) {
                    CmsElement ele = project.createElement("filter");
                    ele.update(filter,null);

                    String oldName = ele.getAttributeValue("name");
                    // A name already used in the project is replaced by getNewFilterName, and the
                    // copy is saved under that name.
                    String newName = project.getNewFilterName(oldName);

                    if (!oldName.equals(newName)) {
                        renamedFilter.put(oldName,newName);
                    }

                    ele.setAttributeValue("name",newName);
                    ele.save();
                }
                // Fired once after all filters are saved, not once per filter.
                app.getActionProvider().invokeAction(ThemisAction.FILTER_LOADED);
            }

            ArrayList<Element> layouts = new ArrayList<>();
            // Either "tables" holds several "layout" elements, or the root itself is a single
            // layout.
            Element tables = layout.getChild("tables");
            if (tables!=null) {
                List<Element> layoutsInXml = layout.getChild("tables").getChildren("layout");
                for (Element l : layoutsInXml) {
                    layouts.add(l);
                }
            } else {
                layouts.add(layout);
            }

            for (Element l : layouts) {
                ReportTableLayout layoutElement = (ReportTableLayout) project.createElement("reporttable");

                // A layout's "filter" text is rewritten before fromXML looks it up by name, so it
                // refers to the copy saved above under its new name.
                for (String filtername : renamedFilter.keySet()) {
                    Element fe = l.getChild("filter");
                    if (fe != null && filtername.equals(fe.getText())) {
                        fe.setText(renamedFilter.get(filtername));
                    }
                }
                layoutElement.fromXML(l);
                String n = layoutElement.getName();
                // The layout is saved under a name that getNewReportTableName derives from the
                // name read from the file.
                layoutElement.setName(project.getNewReportTableName(n));

                layoutElement.save();
            }
        }
        catch (JDOMException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        } catch (IOException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }
}
