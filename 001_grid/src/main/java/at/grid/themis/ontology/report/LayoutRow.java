/*
 * Keeps one report table row as an ordered list of cells whose spans together cover the layout's
 * columns, and the constructor starts with one span-1 cell per column. Column positions are never
 * stored; they are derived by summing the spans of earlier cells. changeCellSpan is how
 * LayoutCell.setSpan merges or splits neighbours.
 */
package at.grid.themis.ontology.report;

import java.util.ArrayList;

public class LayoutRow {
	ReportTableLayout layout;
	ArrayList<LayoutCell> cells;
	int height = -1;

	public LayoutRow(ReportTableLayout layout) {
		cells = new ArrayList<LayoutCell>();
		this.layout = layout;
		for(int ii=0; ii<layout.getNumberOfCols(); ii++) {
			addCell();
		}//for
	}//Constructor()

	public ReportTableLayout getLayout() {
		return layout;
	}//getLayout()

	public int getRowIndex() {
		return layout.rows.indexOf(this);
	}//getRowIndex()

	public void setHeight(int h) {
		height = h;
	}//setHeight()

	public int getHeight() {
		return height;
	}//getHeight()

	public LayoutCell addCell() {
		LayoutCell cell = new LayoutCell(this);
		cells.add(cell);
		getColForCell(cell);
		return cell;
	}//addCell()

	public LayoutCell addCell(int index) {
		LayoutCell cell = new LayoutCell(this);
		cells.add(index, cell);
		return cell;
	}//addCell()

	public ArrayList<LayoutCell> getCells() {
		return cells;
	}//getCells()

	public LayoutCell getCellByIndex(int idx) {
		if(idx<0 || idx>=cells.size()) {
			return null;
		}//if

		return cells.get(idx);
	}//getCellByIndex()

	public int getCellIndex(LayoutCell cell) {
		return cells.indexOf(cell);
	}//getCellIndex()

	/**
	 * Walks the cells while adding up spans: with spans [2,1,1], columns 0 and 1 give the first
	 * cell, column 2 the second, and column 4 gives null.
	 */
	public LayoutCell getCell(int colIdx) {
		int cellColumnIndex = 0;
		for(LayoutCell cell : cells) {
			if(cellColumnIndex + cell.getSpan()-1 >= colIdx) {
				return cell;
			}//if
			cellColumnIndex += cell.getSpan();
		}//for

		return null;
	}//getCell()

	/**
	 * Growing removes one following cell per step and adds that cell's span minus 1 to the result,
	 * so growing the first of spans [1,2,1] to 2 removes the span-2 cell and returns 3. Shrinking
	 * inserts empty span-1 cells after the cell and returns the requested span. Text from removed
	 * cells is appended to this cell's text, one per line, skipping empty ones.
	 */
	protected int changeCellSpan(LayoutCell cell, int oldSpan, int newSpan) {
		int resultSpan = newSpan;
		ArrayList<String> content = new ArrayList<String>();
		int idx = cells.indexOf(cell);
		if(idx>=0) {
			// Join following cells
			while(oldSpan<newSpan) {
				if(idx+1>=cells.size()) {
					return oldSpan;
				}//if
				LayoutCell nextCell = cells.get(idx+1);
				content.add(nextCell.getContent());
				resultSpan+=nextCell.getSpan()-1;
				cells.remove(idx+1);
				oldSpan++;
			}//while

			// Split into new cells
			while (oldSpan>newSpan) {
				cells.add(idx+1, new LayoutCell(this));
				newSpan++;
			}//while
		}//if

		StringBuilder sb = new StringBuilder();
		if(cell.getContent() != null) {
			sb.append(cell.getContent());
		}//if
		for(String text : content) {
			if(text == null || text.isEmpty()) {
				continue;
			}//if
			if(sb.length()>0) {
				sb.append("\n"); //$NON-NLS-1$
			}//if
			sb.append(text);
		}//for
		if(!content.isEmpty()) {
			cell.setContent(sb.toString());
		}//if

		return resultSpan;
	}//changeCellSpan()

	public int getColForCell(LayoutCell cell) {
		int idx = cells.indexOf(cell);
		int cc = 0;
		for(int ii=0; ii<idx; ii++) {
			cc += cells.get(ii).getSpan();
		}//for
		return cc;
	}//getColForCell()
}//class
