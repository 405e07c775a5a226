/*
 * Models the tabular part of a report as a grid: column widths in cols, and LayoutRow objects in
 * rows, whose cells may span several columns. It also holds a header row count, an optional
 * group-by attribute with a 1-based group row range, a sort, a project filter and an
 * items-per-page value. fromXML and toXML convert the layout to and from a jdom "layout" element,
 * and the copy constructor clones by round-tripping through them. Column insertion and removal
 * walk every row, widening or narrowing spans or adding and removing cells, so that rows stay
 * aligned with cols. getRows and getCols hand out the live lists.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.openide.util.Exceptions;

/**
 * Used to define the layout of the tabular part of the report
 */
public class ReportTableLayout {
    /**
     * Rows in display order; the first headerRows entries are header rows and the rest are data
     * rows.
     */
    ArrayList<LayoutRow> rows = new ArrayList<LayoutRow>();
    /**
     * Width of each column; its size is the column count.
     */
    ArrayList<Integer> cols = new ArrayList<Integer>();

    String name = null;
    private int headerRows;
    /**
     * Group row numbers are 1-based, as getDataRows expects, and -1 means no group rows.
     */
    private int groupRowFrom, groupRowTo;
    private AttributeSqlPair groupAttribute;
    private boolean groupNewPage;
    private boolean groupNewTable = false;

    AttributeSqlPair sort = null;

    CmsFilter filter;

    int itemsPerPage = -1;

    /**
     * The row must exist before addColumn, because addColumn adds one cell to each existing row;
     * the result is a 1x1 grid with column width 1.
     */
    public ReportTableLayout() {
        addRow();
        addColumn(1);
    }

    /**
     * The copy holds only what survives toXML/fromXML, and its filter is looked up again by name
     * in the current project.
     */
    public ReportTableLayout(ReportTableLayout rtl) {
        // Make clone -> simple way:
        fromXML(rtl.toXML());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Resets only the grid to a single row and column; the name, grouping, sort, filter and items
     * per page are kept.
     */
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
     * Returns -1 when no filter is set.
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
     * A pair without SQL is stored as no sort, the same test toXML uses before writing a sort
     * element.
     */
    public void setSort(AttributeSqlPair s) {
        if (s != null && s.getSql() == null) {
            s = null;
        }
        sort = s;
    }


    public int getHeaderRowCount() {
        return headerRows;
    }

    public void setHeaderRowCount(int r) {
        headerRows = r;
    }

    /**
     * Accepts "n" or "from-to": "3-5" gives 3..5 and "4" gives 4..4. Any parts after the second
     * are ignored, null or empty gives -1..-1, and each part is parsed with -1 as the fallback.
     */
    public void setGroupRows(String txt) {
        if (txt == null || "".equals(txt)) {
            setGroupRows(-1, -1);
            return;
        }
        String[] split = txt.split("-");
        int row1 = Util.parseInt(split[0], -1);
        if (split.length > 1) {
            int row2 = Util.parseInt(split[1], -1);
            setGroupRows(row1, row2);
        } else {
            setGroupRows(row1, row1);
        }
    }

    public void setGroupRows(int from, int to) {
        groupRowFrom = from;
        groupRowTo = to;
    }

    public void setGroupAttribute(AttributeSqlPair p) {
        groupAttribute = p;
    }

    public int getGroupRowFrom() {
        return groupRowFrom;
    }

    public int getGroupRowTo() {
        return groupRowTo;
    }

    /**
     * Mirrors setGroupRows(String): it gives an empty string when no group rows are set, a single
     * number when from equals to, and "from-to" otherwise.
     */
    public String getGroupRowsAsString() {
        if (groupRowFrom < 0) {
            return "";
        }
        if (groupRowFrom == groupRowTo) {
            return Integer.toString(groupRowFrom);
        }
        return Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo);
    }

    public AttributeSqlPair getGroupAttribute() {
        return groupAttribute;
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
     * A page break per group counts as a new table, so this returns true if either flag is set.
     */
    public boolean getGroupNewTable() {
        return groupNewTable || groupNewPage;
    }

    /**
     * Replaces the grid with the contents of the element. An exception is only printed and leaves
     * the layout with whatever was read before it; a missing columns or rows child is one such
     * case.
     */
    public void fromXML(Element xml) {
        rows.clear();
        cols.clear();
        try {
            setName(xml.getAttributeValue("name"));
            setHeaderRowCount(Util.parseInt(xml.getAttributeValue("headerrows", "0"), 0));
            // The presence of groupcode alone decides whether grouping is read; without it the
            // group attribute becomes a "-" pair with no group rows and no page break.
            if (xml.getAttributeValue("groupcode") != null) {
                groupAttribute = new AttributeSqlPair(AttributeSqlPair.Reference.getReference(xml.getAttributeValue("groupreference", "G")),
                        xml.getAttributeValue("grouplabel", ""),
                        xml.getAttributeValue("groupcode"));
                setGroupRows(xml.getAttributeValue("grouprows"));
                setGroupPagebreak("yes".equalsIgnoreCase(xml.getAttributeValue("grouppagebreak")));
                setGroupNewTable("yes".equalsIgnoreCase(xml.getAttributeValue("groupnewtable")));
            } else {
                groupAttribute = new AttributeSqlPair("-", null);
                setGroupRows("");
                setGroupPagebreak(false);
            }
            // Rows were just cleared, so addColumn here only records widths; a missing width falls
            // back to 1.
            List<Element> cols = xml.getChild("columns").getChildren("col");
            for (Element col : cols) {
                String w = col.getAttributeValue("width");
                addColumn(Util.parseInt(w, 1));
            }
            List<Element> rows = xml.getChild("rows").getChildren("row");
            for (Element row : rows) {
                LayoutRow r = new LayoutRow(this);
                // A missing height becomes -1, which toXML then leaves out, so a missing height
                // stays missing when the layout is saved and loaded again.
                int rowheight = Util.parseInt(row.getAttributeValue("height", "-1"), -1);
                r.setHeight(rowheight);
                List<Element> cells = row.getChildren("cell");
                int idx = 0;
                for (Element cell : cells) {
                    // The cell elements are applied in document order to the row's cells at the
                    // same positions.
                    LayoutCell c = r.getCellByIndex(idx);
                    c.setFromElement(cell, false);
                    idx++;
                }
                this.rows.add(r);
            }
            // The filter is stored as a name and resolved against the current project at load
            // time.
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
     * Group attributes are written only for a real group attribute, one that is set and not
     * "none"; the version attribute is always "0".
     */
    public org.jdom.Element toXML() {
        org.jdom.Element root = new org.jdom.Element("layout")
                .setAttribute("version", "0")
                .setAttribute("headerrows", Integer.toString(headerRows));
        if (getName() != null) {
            root.setAttribute("name", getName());
        }
        if (groupAttribute != null && !groupAttribute.isNone()) {
            // This is written as "from-to", even when both are equal, or empty when no group rows
            // are set; setGroupRows(String) accepts either form.
            root.setAttribute("grouprows", groupRowFrom < 0 ? "" : Integer.toString(groupRowFrom) + "-" + Integer.toString(groupRowTo))
                    .setAttribute("grouplabel", groupAttribute.getLabel())
                    .setAttribute("groupcode", groupAttribute.getCode())
                    .setAttribute("grouppagebreak", groupNewPage ? "yes" : "no")
                    .setAttribute("groupnewtable", groupNewTable ? "yes" : "no")
                    .setAttribute("groupreference", groupAttribute.getReference().toString());
        }
        org.jdom.Element columns = new org.jdom.Element("columns");
        root.addContent(columns);
        for (int col : getCols()) {
            columns.addContent(
                    new org.jdom.Element("col")
                            .setAttribute("width", Integer.toString(col))
                    );
        }
        org.jdom.Element rows = new org.jdom.Element("rows");
        root.addContent(rows);
        for (LayoutRow row : getRows()) {
            Element r = new Element("row");
            // A negative height means unset and is left out.
            if (row.getHeight() >= 0) {
                r.setAttribute("height", Integer.toString(row.getHeight()));
            }
            rows.addContent(r);
            for (LayoutCell cell : row.getCells()) {
                Element c = cell.getAsElement();
                r.addContent(c);
            }
        }
        // The filter is written by name, because fromXML looks it up by name.
        if (filter != null) {
            Element filter = new Element("filter");
            root.addContent(filter);
            filter.setText(getFilterName());
        }
        // A sort is written only when it has SQL, matching the rule in setSort.
        if (sort != null && sort.getSql() != null) {
            root.addContent(sort.toXmlElement());
        }
        return root;
    }

    /**
     * Add a new LayoutRow to the table
     * @return The created row's cells
     */
    public ArrayList<LayoutCell> addRow() {
        // Returns the new row's own cell list, so the caller can fill it in directly.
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
     * Removing the last row adds a fresh one, so this method never leaves the table without rows.
     * It returns the removed row's cells, or an empty list if the row is not in this table.
     */
    public ArrayList<LayoutCell> delRow(LayoutRow row) {
        if (rows.contains(row)) {
            rows.remove(row);
            if (rows.isEmpty()) {
                addRow();
            }
            return row.getCells();
        } else {
            return new ArrayList<LayoutCell>();
        }
    }

    /**
     * Unlike delRow, this method can leave the table with no rows; an index out of range returns
     * an empty list.
     */
    public ArrayList<LayoutCell> removeRow(int idx) {
        if (idx >= 0 && idx < rows.size()) {
            LayoutRow row = rows.remove(idx);
            return row.getCells();
        } else {
            return new ArrayList<LayoutCell>();
        }
    }

    /**
     * Number of LayoutRows currently in the table.
     */
    public int getNumberOfRows() {
        return rows.size();
    }

    /**
     * @param idx (0-based)
     */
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
     * Skips the header rows and the 1-based, inclusive ignore range. With 6 rows, headerRows 1 and
     * a range of 3 to 4, the result holds the rows at indexes 1, 4 and 5. A range of -1 to -1
     * ignores nothing, because every index is greater than -2.
     */
    public ArrayList<LayoutRow> getDataRows(int ignoreRowFrom, int ignoreRowTo) {
        ArrayList<LayoutRow> result = new ArrayList<LayoutRow>();
        for (int ii = 0; ii < rows.size(); ii++) {
            if (ii >= headerRows) {
                if (ii < ignoreRowFrom - 1 || ii > ignoreRowTo - 1) {
                    result.add(rows.get(ii));
                }
            }
        }
        return result;
    }

    /**
     * Returns fewer than headerRows rows when the table itself has fewer rows.
     */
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
     * Appends the width and adds one cell at the end of every row; the returned list holds those
     * new cells.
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
     * In each row, the cell at column index-1 is examined. If its position plus span exceeds
     * index, the cell already reaches the insertion point and is widened by one column; otherwise
     * a new cell is inserted right after it. Only the inserted cells are returned.
     */
    public ArrayList<LayoutCell> addColumn(int index, int width) {
        cols.add(index, width);
        ArrayList<LayoutCell> newCells = new ArrayList<LayoutCell>();
        for (LayoutRow row : rows) {
            LayoutCell cell = row.getCell(index - 1);
            int idx = row.getCellIndex(cell);
            if (idx + cell.getSpan() > index) { // extend span
                cell.setSpan(cell.getSpan() + 1, false);
            } else { // new Cell
                newCells.add(row.addCell(idx + 1));
            }
        }
        return newCells;
    }

    /**
     * Number of columns currently in the table.
     */
    public int getNumberOfCols() {
        return cols.size();
    }

    public ArrayList<Integer> getCols() {
        return cols;
    }

    /**
     * @param idx (0-based)
     */
    public int getCol(int idx) {
        if (idx >= 0 && idx < cols.size()) {
            return cols.get(idx);
        } else {
            return -1;
        }
    }

    /**
     * Replaces the width in place; an index out of range is ignored.
     */
    public void setColWidth(int idx, int width) {
        if (idx >= 0 && idx < cols.size()) {
            cols.remove(idx);
            cols.add(idx, width);
        }
    }

    /**
     * In each row, the cell covering the column is removed and returned if it spans one column;
     * otherwise its span shrinks by one. An index out of range changes nothing and returns an
     * empty list.
     */
    public ArrayList<LayoutCell> removeColumn(int colIdx) {
        ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
        if (colIdx >= 0 && colIdx < getNumberOfCols()) {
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
            // The width is removed only after every row has been adjusted.
            cols.remove(colIdx);
            return cells;
        }
        return cells;
    }

    /**
     * @param rr (0-based)
     * @param cc (0-based)
     */
    public LayoutCell getCell(int rr, int cc) {
        // Returns null for a row index out of range; the column lookup is left to
        // LayoutRow.getCell.
        LayoutRow row = getRow(rr);
        if (row == null) {
            return null;
        }
        return row.getCell(cc);
    }

    @Override
    public String toString() {
        // Returns null when the layout has no name.
        return getName();
    }

    public void setItemsPerPage(int count) {
        itemsPerPage = count;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }
}
