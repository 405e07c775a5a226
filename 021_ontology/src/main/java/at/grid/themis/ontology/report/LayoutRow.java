/*
 * Keeps the ordered cells of one row of a ReportTableLayout, where each cell covers span columns.
 * Column positions are never stored: getCell, getColForCell and LayoutCell.getColumnIndex
 * recompute them by summing spans from the left. Changing a cell's span removes or inserts
 * neighbouring cells through changeCellSpan.
 */
package at.grid.themis.ontology.report;

import java.util.ArrayList;

public class LayoutRow {
    ReportTableLayout layout;
    ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
    int height = -1;

    public LayoutRow(ReportTableLayout layout) {
        this.layout = layout;
        // A new row starts with one single-column cell per layout column.
        for (int ii = 0; ii<layout.getNumberOfCols(); ii++)
            addCell();
    }

    public ReportTableLayout getLayout() {
        return layout;
    }
    public int getRowIndex() {
        return layout.rows.indexOf(this);
    }

    public void setHeight(int h) {
        height = h;
    }
    public int getHeight() {
        return height;
    }

    public LayoutCell addCell() {
        LayoutCell cell = new LayoutCell(this);
        cells.add(cell);

        getColForCell(cell);
        return cell;
    }

    public LayoutCell addCell(int index) {
        LayoutCell cell = new LayoutCell(this);
        cells.add(index, cell);
        return cell;
    }

    public ArrayList<LayoutCell> getCells() {
        return cells;
    }

    public LayoutCell getCellByIndex(int idx) {
        if (idx >= 0 && idx < cells.size())
            return cells.get(idx);
        else
            return null;
    }

    public int getCellIndex(LayoutCell c) {
        return cells.indexOf(c);
    }

    /**
     * Returns the cell whose span covers the column. For example, spans [2,1] give the first cell
     * for column 1 and the second for column 2. Past the last column it returns null.
     */
    public LayoutCell getCell(int colIdx) {
        int cellColumnIndex = 0;

        for (LayoutCell c : cells){
            if (cellColumnIndex + c.getSpan() - 1 >= colIdx) return c;
            cellColumnIndex += c.getSpan();
        }

        return null;
    }

    /**
     * Grows by removing one following cell per step and adding that cell's extra span to the
     * result. Growing a span-1 cell to 2 over a neighbour of span 2 gives 3, so no columns are
     * lost. Shrinking inserts oldSpan minus newSpan empty cells after the cell. When the row runs
     * out of cells, the span reached so far is returned at once.
     */
    protected int changeCellSpan(LayoutCell cell, int oldSpan, int newSpan) {
        int resultSpan = newSpan;
        ArrayList<String> content = new ArrayList<>();

        int idx = cells.indexOf(cell);
        if (idx >= 0) {
            for (; oldSpan < newSpan; oldSpan++) {
                if (idx + 1 >= cells.size()) return oldSpan; // for following columns no more cells available

                LayoutCell nextCell = cells.get(idx + 1);
                content.add(nextCell.getContent());
                resultSpan += nextCell.getSpan() - 1;

                // remove that cell
                cells.remove(idx + 1);
            }
            // create empty cell to keep span
            for (; oldSpan > newSpan; newSpan++) {
                cells.add(idx + 1, new LayoutCell(this));
            }
        }

        // add content of removed cells to content string
        StringBuilder sb = new StringBuilder();
        // Absorbed texts are appended on new lines after the cell's own text, skipping null or
        // empty ones. The content is rewritten only when cells were absorbed.
        if (cell.getContent() != null) sb.append(cell.getContent());
        for (String c : content) {
            if (c == null || c.isEmpty()) continue;
            if (sb.length()>0) sb.append("\n");
            sb.append(c);
        }
        if (!content.isEmpty()) cell.setContent(sb.toString());

        return resultSpan;
    }

    public int getColForCell(LayoutCell cell) {
        int idx = cells.indexOf(cell);
        int cc = 0;
        for (int ii = 0; ii < idx; ii++) {
            cc += cells.get(ii).getSpan();
        }
        return cc;
    }

    public boolean isEmptyImageRow() {
        boolean emptyImageRow = true;

        // A row counts as an empty image row exactly when it has one cell.
        emptyImageRow = emptyImageRow && cells.size() == 1;

        return emptyImageRow;
    }
}
