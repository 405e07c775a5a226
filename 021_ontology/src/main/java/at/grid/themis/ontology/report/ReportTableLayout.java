/*
 * Models a report table as a grid: a list of LayoutRow objects plus a parallel list of column
 * widths, with a header row count, group settings, an optional filter and an optional sort. As a
 * ThemisElement, preSave serializes the grid into the "xml" attribute via getXml, and postLoad and
 * postUpdate rebuild it through fromXML. Column operations walk every row so that cells stay in
 * step with the widths list, widening or shrinking spanning cells where needed. loadLayout imports
 * filters and one or more layouts from an XML file, giving each a name that is new in the current
 * project and saving it.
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ReportTableLayout extends ThemisElement {

    /**
     * Each LayoutRow is created with this layout as its owner. clear and delRow keep at least one
     * row; removeRow does not.
     */
    ArrayList<LayoutRow> rows = new ArrayList<LayoutRow>();

    /**
     * One width per grid column. addColumn and removeColumn change it together with the cells of
     * every row.
     */
    ArrayList<Integer> cols = new ArrayList<Integer>();
    /**
     * Stays null until set, or until getName generates a project-unique name on first access.
     */
    String name = null;
    private int headerRows;
    private int groupRowFrom;
    private int groupRowTo;
    private String groupPlaceholder;
    private boolean groupNewPage;
    private boolean groupNewTable = false;
    AttributeSqlPair sort = null;
    CmsFilter filter;

    /**
     * Appends the rows before the columns, so each addColumn call adds one cell to every row
     * created just before. Returns this for chaining.
     */
    public ReportTableLayout setRowCol(int rows, int cols) {
        for (int ii = 0; ii < rows; ii++) {
            addRow();
        }
        for (int ii = 0; ii < cols; ii++) {
            addColumn(1);
        }
        return this;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Generates the name lazily and stores it, so later calls return the same value. After the
     * first call hasName reports true even if no name was ever set explicitly.
     */
    public String getName() {
        if (name == null || name.isEmpty()) {
            name = themis.getProject().getNewReportTableName("Protokoll-Tabelle");
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Leaves a one-row, one-column grid; a column width of 1 is the same default fromXML uses for
     * columns without a width.
     */
    @Override
    public void clear() {
        rows.clear();
        cols.clear();
        addRow();
        addColumn(1);
    }

    public void setFilter(String filtername) {
        filter = ThemisApplication.getInstance().getProject().getFilterByName(filtername);
    }

    /**
     * Returns -1 when no filter is attached, just as getFilterName returns null.
     */
    public long getFilterId() {
        return filter == null ? -1 : filter.getId();
    }

    public String getFilterName() {
        return filter == null ? null : filter.getName();
    }

    public AttributeSqlPair getSort() {
        return sort;
    }

    /**
     * A pair without SQL is normalised to null, so getSort, and the sort check in getXml, see no
     * sort at all.
     */
    public void setSort(AttributeSqlPair s) {
        if (s != null && s.getSql() == null) {
            s = null;
        }
        this.sort = s;
    }

    public int getHeaderRowCount() {
        return headerRows;
    }

    public void setHeaderRowCount(int r) {
        headerRows = r;
    }

    /**
     * Accepts "from-to" or a single number, with -1 passed to Util.parseInt as the fallback. For
     * example, "2-4" splits into ["2","4"] and gives 2 and 4, "3" gives 3 and 3, and null or ""
     * gives -1 and -1, which means no group rows.
     */
    public void setGroupRows(String txt) {
        if (txt == null || "".equals(txt)) {
            setGroupRows(-1, -1);
        } else {
            String[] split = txt.split("-");
            int row1 = Util.parseInt(split[0], -1);
            if (split.length > 1) {
                int row2 = Util.parseInt(split[1], -1);
                setGroupRows(row1, row2);
            } else {
                setGroupRows(row1, row1);
            }
        }
    }

    public void setGroupRows(int from, int to) {
        groupRowFrom = from;
        groupRowTo = to;
    }

    public void setGroupPlaceholder(String p) {
        groupPlaceholder = "".equals(p) ? null : p;
    }

    public int getGroupRowFrom() {
        return groupRowFrom;
    }

    public int getGroupRowTo() {
        return groupRowTo;
    }

    /**
     * Formats the range for editing: -1 gives "", (3,3) gives "3" and (2,4) gives "2-4".
     * setGroupRows(String) parses all three back to the same values.
     */
    public String getGroupRowsAsString() {
        if (groupRowFrom < 0) {
            return "";
        }
        if (groupRowFrom == groupRowTo) {
            return Integer.toString(groupRowFrom);
        } else {
            return Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo);
        }
    }

    public String getGroupPlaceholder() {
        return groupPlaceholder == null ? "" : groupPlaceholder;
    }

    public void setGroupPagebreak(boolean f) {
        groupNewPage = f;
    }

    public boolean getGroupPagebreak() {
        return groupNewPage;
    }

    public void setGroupNewTable(boolean f) {
        groupNewTable = f;
    }

    /**
     * A page break implies a new table, so this returns true whenever groupNewPage is set,
     * whatever groupNewTable holds.
     */
    public boolean getGroupNewTable() {
        return groupNewTable || groupNewPage;
    }

    /**
     * Replaces the whole grid from a "layout" element. Rows and columns are cleared first, then
     * name, header rows, group settings, columns, rows, filter and sort are read in that order.
     * Any exception is passed to Exceptions.printStackTrace and the remaining parts are not read,
     * so the layout keeps whatever was read up to that point.
     */
    public void fromXML(Element xml) {
        Util.toXml(xml);
        rows.clear();
        cols.clear();
        try {
            setName(xml.getAttributeValue("name"));
            setHeaderRowCount(Util.parseInt(xml.getAttributeValue("headerrows", "0"), 0));
            if (xml.getAttributeValue("groupcode") != null) {
                // For example, groupcode="X1" with no groupreference gives the placeholder "G.X1".
                groupPlaceholder = xml.getAttributeValue("groupreference", "G") + "." + xml.getAttributeValue("groupcode");
                setGroupRows(xml.getAttributeValue("grouprows"));
                setGroupPagebreak("yes".equalsIgnoreCase(xml.getAttributeValue("grouppagebreak")));
                setGroupNewTable("yes".equalsIgnoreCase(xml.getAttributeValue("groupnewtable")));
            } else if (xml.getAttributeValue("groupplaceholder") != null) {
                setGroupPlaceholder(xml.getAttributeValue("groupplaceholder"));
                setGroupRows(xml.getAttributeValue("grouprows"));
                setGroupPagebreak("yes".equalsIgnoreCase(xml.getAttributeValue("grouppagebreak")));
                setGroupNewTable("yes".equalsIgnoreCase(xml.getAttributeValue("groupnewtable")));
            } else {
                groupPlaceholder = null;
                setGroupRows("");
                setGroupPagebreak(false);
            }

            // Columns are read while rows is still empty, so addColumn only records widths here
            // and adds no cells. A missing width defaults to 1.
            List<Element> cols = xml.getChild("columns").getChildren("col");
            for (Element col : cols) {
                String w = col.getAttributeValue("width");
                addColumn(Util.parseInt(w, 1));
            }
            List<Element> rows = xml.getChild("rows").getChildren("row");
            for (Element row : rows) {
                LayoutRow r = new LayoutRow(this);
                // A missing height becomes -1, and getXml writes the height attribute only for
                // values of 0 or more, so the absence survives a round trip.
                int rowheight = Util.parseInt(row.getAttributeValue("height", "-1"), -1);
                r.setHeight(rowheight);
                List<Element> cells = row.getChildren("cell");
                int idx = 0;
                for (Element cell : cells) {
                    // Cells are matched by their position among the row's cell elements and filled
                    // through getCellByIndex on the new row.
                    LayoutCell c = r.getCellByIndex(idx);
                    c.setFromElement(cell, false);
                    idx++;
                }
                this.rows.add(r);
            }
            // getChildText yields null when no filter element exists, and that null is passed to
            // getFilterByName.
            filter = ThemisApplication.getInstance().getProject().getFilterByName(xml.getChildText("filter"));
            if (xml.getChild("sort") != null) {
                sort = AttributeSqlPair.fromXmlElement(xml.getChild("sort"));
            } else {
                sort = null;
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    /**
     * Only parse errors from Util.fromXml are logged here; failures inside fromXML are reported by
     * fromXML itself.
     */
    public void setXml(String xml) {
        try {
            fromXML(Util.fromXml(xml));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: " + ex.getMessage());
        }
    }

    public String getXmlAsString() {
        return Util.toXml(getXml());
    }

    /**
     * Writes version "0" and takes the name through getName, so serializing an unnamed layout also
     * assigns it a generated name. Group attributes are written only when a non-empty placeholder
     * exists, and grouprows always uses the "from-to" form: (3,3) becomes "3-3", which
     * setGroupRows reads back as 3 and 3.
     */
    public Element getXml() {
        Element root = new Element("layout")
                .setAttribute("version", "0")
                .setAttribute("headerrows", Integer.toString(headerRows))
                .setAttribute("name", getName());

        if (groupPlaceholder != null && !"".equals(groupPlaceholder)) {
            root.setAttribute("grouprows", groupRowFrom < 0 ? "" : Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo))
                    .setAttribute("groupplaceholder", groupPlaceholder)
                    .setAttribute("grouppagebreak", groupNewPage ? "yes" : "no")
                    .setAttribute("groupnewtable", groupNewTable ? "yes" : "no");
        }

        if (groupPlaceholder != null && !"".equals(groupPlaceholder)) {
            root.setAttribute("grouprows", groupRowFrom < 0 ? "" : Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo))
                    .setAttribute("groupplaceholder", groupPlaceholder)
                    .setAttribute("grouppagebreak", groupNewPage ? "yes" : "no")
                    .setAttribute("groupnewtable", groupNewTable ? "yes" : "no");
        }

        Element columns = new Element("columns");
        root.addContent(columns);
        for (Integer col : getCols()) {
            columns.addContent(new Element("col").setAttribute("width", Integer.toString(col)));
        }
        Element rows = new Element("rows");
        root.addContent(rows);
        for (LayoutRow row : getRows()) {
            Element r = new Element("row");
            // Only non-negative heights are written; fromXML reads a missing height as -1.
            if (row.getHeight() >= 0) {
                r.setAttribute("height", Integer.toString(row.getHeight()));
            }
            rows.addContent(r);
            for (LayoutCell cell : row.getCells()) {
                Element c = cell.getAsElement();
                r.addContent(c);
            }
        }
        if (this.filter != null) {
            Element filter = new Element("filter");
            root.addContent(filter);
            filter.setText(getFilterName());
        }
        // A sort whose SQL is null is left out, which matches setSort's normalisation.
        if (sort != null && sort.getSql() != null) {
            root.addContent(sort.toXmlElement());
        }
        return root;
    }

    /**
     * Returns the new row's cells so the caller can fill them.
     */
    public ArrayList<LayoutCell> addRow() {
        LayoutRow row = new LayoutRow(this);
        rows.add(row);
        return row.getCells();
    }

    public ArrayList<LayoutCell> addRow(int idx) {
        LayoutRow row = new LayoutRow(this);
        rows.add(idx, row);
        return row.getCells();
    }

    /**
     * Returns the removed row's cells, or a new empty list when the row is not part of this
     * layout. If the last row is removed, a fresh empty row is appended so the grid never becomes
     * empty.
     */
    public ArrayList<LayoutCell> delRow(LayoutRow row) {
        if (rows.contains(row)) {
            rows.remove(row);
            if (rows.isEmpty()) {
                addRow();
            }
            return row.getCells();
        }
        return new ArrayList<LayoutCell>();
    }

    /**
     * Out-of-range indices return an empty list. Unlike delRow, removing the last row leaves the
     * layout with no rows.
     */
    public ArrayList<LayoutCell> removeRow(int idx) {
        if (idx >= 0 && idx < rows.size()) {
            LayoutRow row = rows.remove(idx);
            return row.getCells();
        }
        return new ArrayList<LayoutCell>();
    }

    public int getNumberOfRows() {
        return rows.size();
    }

    public LayoutRow getRow(int idx) {
        if (idx >= 0 && idx < rows.size()) {
            return rows.get(idx);
        } else {
            return null;
        }
    }

    public ArrayList<LayoutRow> getRows() {
        return rows;
    }

    /**
     * Row indices are 0-based, while ignoreRowFrom and ignoreRowTo are 1-based and inclusive,
     * hence the "- 1". Example: with 6 rows, headerRows=1 and ignore 3 to 4, index 0 is a header
     * and indices 2 and 3 are ignored, leaving indices 1, 4 and 5.
     */
    public ArrayList<LayoutRow> getDataRows(int ignoreRowFrom, int ignoreRowTo) {
        ArrayList<LayoutRow> result = new ArrayList<LayoutRow>();
        for (int ii = 0; ii < rows.size(); ii++) {
            if (ii >= headerRows && (ii < ignoreRowFrom - 1 || ii > ignoreRowTo - 1)) {
                result.add(rows.get(ii));
            }
        }
        return result;
    }

    public ArrayList<LayoutRow> getHeaderRows() {
        ArrayList<LayoutRow> result = new ArrayList<LayoutRow>();
        for (int ii = 0; ii < rows.size(); ii++) {
            if (ii < headerRows) {
                result.add(rows.get(ii));
            }
        }
        return result;
    }

    /**
     * Appends the width and one new cell to each existing row, returning the new cells in row
     * order.
     */
    public ArrayList<LayoutCell> addColumn(int width) {
        cols.add(width);
        ArrayList<LayoutCell> newCells = new ArrayList<LayoutCell>();
        for (LayoutRow row : rows) {
            newCells.add(row.addCell());
        }
        return newCells;
    }

    /**
     * Inserts the width at index, then for each row looks at the cell covering column index-1. If
     * its position plus span reaches past the insertion point, that cell is widened by one instead
     * of receiving a neighbour; otherwise a new cell is inserted right after it. Only the newly
     * created cells are returned.
     */
    public ArrayList<LayoutCell> addColumn(int index, int width) {
        cols.add(index, width);
        ArrayList<LayoutCell> newCells = new ArrayList<LayoutCell>();
        for (LayoutRow row : rows) {
            LayoutCell cell = row.getCell(index - 1);
            int idx = row.getCellIndex(cell);
            if (idx + cell.getSpan() > index) {
                cell.setSpan(cell.getSpan() + 1, false);
            } else {
                newCells.add(row.addCell(idx + 1));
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

    /**
     * Returns -1 for an index outside the column list.
     */
    public int getCol(int idx) {
        if (idx >= 0 && idx < cols.size()) {
            return cols.get(idx);
        } else {
            return -1;
        }    
    }

    /**
     * Replaces the width in place; indices out of range are ignored.
     */
    public void setColWidth(int idx, int width) {
        if (idx >= 0 && idx < cols.size()) {
            cols.remove(idx);
            cols.add(idx, width);
        }
    }

    /**
     * An out-of-range index returns an empty list and leaves the grid unchanged. In each row, the
     * cell covering the column is removed and returned when its span is 1; a wider cell only loses
     * one from its span, so the rest of the row stays aligned.
     */
    public ArrayList<LayoutCell> removeColumn(int colIdx) {
        ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
        if (colIdx < 0 || colIdx >= getNumberOfCols()) {
            return cells;
        }
        for (LayoutRow r : getRows()) {
            LayoutCell c = r.getCell(colIdx);
            r.getCellIndex(c);
            if (c.getSpan() == 1) {
                r.cells.remove(c);
                cells.add(c);
            } else {
                c.setSpan(c.getSpan() - 1, false);
            }
        }
        cols.remove(colIdx);
        return cells;
    }

    /**
     * Returns null when the row index is out of range; column bounds are left to
     * LayoutRow.getCell.
     */
    public LayoutCell getCell(int rr, int cc) {
        LayoutRow row = getRow(rr);
        if (row == null) {
            return null;
        } else {
            return row.getCell(cc);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Stores the name and the whole grid as an XML string in element attributes; postLoad and
     * postUpdate parse that string back.
     */
    @Override
    public void preSave() {
        setAttributeValue("name", getName());
        setAttributeValue("xml", Util.toXml(getXml()));
    }

    @Override
    public void postLoad() {
        try {
            fromXML(Util.fromXml(getAttributeValue("xml")));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: " + ex.getMessage());
        }
    }

    /**
     * Writes the name attribute from the current name before the grid is rebuilt from the stored
     * "xml" attribute.
     */
    public void postUpdate() {
        try {
            setAttributeValue("name", getName());
            fromXML(Util.fromXml(getAttributeValue("xml")));
        } catch (JDOMException | IOException ex) {
            app.getLogger().severe("Error while reading XML: " + ex.getMessage());
        }
    }

    /**
     * Returns quietly for a null path or a path that is not a regular file, and remembers the
     * file's parent directory with the application. The entity resolver answers every external
     * entity with empty input, so nothing referenced by the document is fetched.
     */
    public static void loadLayout(File f) {
        if (f == null || !f.isFile()) {
            return;
        }
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        app.setPathTemplateLocationObservation(f.getParentFile());
        try {

            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(f);
            Element layout = (Element) doc.getRootElement().detach();
            Util.toXml(layout);

            Element filterElement = layout.getChild("filters");
            HashMap<String, String> renamedFilter = new HashMap<String, String>();
            if (filterElement != null) {
                List<Element> filters = filterElement.getChildren();
                for (Element filter : filters) {
                    // Each imported filter is saved as a new project filter. When its name is
                    // already taken, the old-to-new pair is recorded so that layouts referring to
                    // it can be redirected.
                    CmsElement ele = project.createElement("filter");
                    ele.update(filter, null);
                    String oldName = ele.getAttributeValue("name");
                    String newName = project.getNewFilterName(oldName);
                    if (!oldName.equals(newName)) {
                        renamedFilter.put(oldName, newName);
                    }
                    ele.setAttributeValue("name", newName);
                    ele.save();
                }
                // Fired only when the file has a filters element, even if that element holds no
                // filters.
                app.getActionProvider().invokeAction(ThemisAction.FILTER_LOADED);
            }

            //Importieren...
            ArrayList<Element> layouts = new ArrayList<Element>();
            // The root either wraps several layouts in a "tables" element or is itself a single
            // layout.
            Element tables = layout.getChild("tables");
            if (tables != null) {
                List<Element> layoutsInXml = layout.getChild("tables").getChildren("layout");
                for (Element l : layoutsInXml) {
                    layouts.add(l);
                }
            } else {
                layouts.add(layout);
            }
            for (Element l : layouts) {
                ReportTableLayout layoutElement = (ReportTableLayout) project.createElement("reporttable");
                // Rewrites the layout's filter reference to the renamed filter before fromXML
                // looks it up by name.
                for (String filtername : renamedFilter.keySet()) {
                    Element fe = l.getChild("filter");
                    if (fe != null && filtername.equals(fe.getText())) {
                        fe.setText(renamedFilter.get(filtername));
                    }
                }
                layoutElement.fromXML(l);                
                String n = layoutElement.getName();
                // Renames the layout to a name not yet used in the project before saving, so an
                // import never takes over an existing table's name.
                layoutElement.setName(project.getNewReportTableName(n));
                layoutElement.save();
            }

        } catch (JDOMException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

}
