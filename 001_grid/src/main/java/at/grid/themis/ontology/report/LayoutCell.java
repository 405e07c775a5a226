/*
 * Holds one cell of a LayoutRow in a report table layout: its span, text, border, font settings,
 * background ColorOption and alignment. Span changes go through the owning row, which merges or
 * splits neighbouring cells and may adjust the span it ends up with. getAsElement and
 * setFromElement write and read the same "cell" XML attributes, so a layout can be saved and
 * reloaded. Background colours are resolved per location and observation through the ColorOption,
 * and a null ColorOption yields null colours.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.Util;

import org.jdom.Element;

public class LayoutCell {
	/**
	 * Read from the application singleton when the cell is built; it must stay declared above
	 * color, whose initializer uses it for the resource text.
	 */
	ThemisProject project = ThemisApplication.getInstance().getProject();

	public static enum Align {
		LEFT, CENTER, RIGHT
	}//Align

	LayoutRow row;
	int colFrom = -1;
	int colTo = -1;
	int span = 1;
	String content;
	/**
	 * A new cell has border 1, but setFromElement passes 0.8 as the fallback when reading the
	 * border attribute.
	 */
	float border = 1f;

	// font control
	String fontFamily = "Arial"; //$NON-NLS-1$
	/**
	 * The field default is 10, while setFromElement falls back to 12 for a missing fontsize
	 * attribute.
	 */
	int fontSize = 10;
	int fontColor = 0;
	boolean fontBold = false;
	boolean fontUnderlined = false;
	boolean fontItalic = false;

	ColorOption color = new ColorOption(project.getResourceText("ColorOption.none")); //$NON-NLS-1$

	Align align = Align.LEFT;

	public LayoutCell(LayoutRow row) {
		this.row = row;
	}//Constructor()

	/**
	 * The copy keeps the default LEFT alignment and is not added to the row's cell list, so its
	 * span is set directly without merging. It shares this cell's ColorOption object rather than
	 * copying it.
	 */
	public LayoutCell derive(int fontSize, boolean bold) {
		LayoutCell c = new LayoutCell(row);
		c.span = this.span;
		c.content = this.content;
		c.border = this.border;
		c.fontFamily = fontFamily;
		c.fontSize = fontSize;
		c.fontColor = fontColor;
		c.fontBold = bold;
		c.fontUnderlined = fontUnderlined;
		c.fontItalic = fontItalic;
		c.color = this.color;
		return c;
	}//derive()

	public LayoutCell setAlign(Align alignment) {
		this.align = alignment;
		return this;
	}//setAlign()

	public Align getAlign() {
		return align;
	}//getAlign()

	public LayoutCell setBorder(float border) {
		this.border = border;
		return this;
	}//setBorder()

	public float getBorder() {
		return border;
	}//getBorder()

	public boolean hasBorder() {
		return border>0;
	}//hasBorder()

	/**
	 * @return the fontFamily
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * @param fontFamily
	 *          the fontFamily to set
	 */
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * @return the fontSize
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @param fontSize
	 *          the fontSize to set
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @return the fontBold
	 */
	public boolean isFontBold() {
		return fontBold;
	}

	/**
	 * @param fontBold
	 *          the fontBold to set
	 */
	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}

	/**
	 * @return the fontUnderlined
	 */
	public boolean isFontUnderlined() {
		return fontUnderlined;
	}

	/**
	 * @param fontUnderlined
	 *          the fontUnderlined to set
	 */
	public void setFontUnderlined(boolean fontUnderlined) {
		this.fontUnderlined = fontUnderlined;
	}

	/**
	 * @return the fontItalic
	 */
	public boolean isFontItalic() {
		return fontItalic;
	}

	/**
	 * @param fontItalic
	 *          the fontItalic to set
	 */
	public void setFontItalic(boolean fontItalic) {
		this.fontItalic = fontItalic;
	}

	/**
	 * @return the fontColor
	 */
	public int getFontColor() {
		return fontColor;
	}

	/**
	 * @param fontColor
	 *          the fontColor to set
	 */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public void span() {
		setSpan(span+1);
	}//span()

	public void unspan() {
		setSpan(1);
	}//unspan()

	public void setSpan(int s) {
		setSpan(s, true);
	}//setSpan()

	/**
	 * A changed span is first checked against the layout width. With 4 columns, a cell at column 2
	 * may grow from 1 to 2 (2+2-1=3), but a request for 3 (2+3-1=4) is ignored. The row then
	 * absorbs following cells or inserts new ones and returns the span to store, which exceeds the
	 * request when an absorbed cell itself spanned several columns.
	 */
	public void setSpan(int newSpan, boolean mergeCells) {
		if(span != newSpan && mergeCells && row != null) {
			int col = row.getColForCell(this);
			if(col+newSpan-span>=row.getLayout().getNumberOfCols()) {
				return;
			}//if
			newSpan = row.changeCellSpan(this, span, newSpan);
		}//if
		span = newSpan;
	}//setSpan()

	public int getSpan() {
		return span;
	}//getSpan()

	public LayoutRow getRow() {
		return row;
	}//getRow()

	/**
	 * Sums the spans of earlier cells, so spans [2,1] before this cell give column 3; a cell
	 * without a row, or one missing from its row's list, reports 0.
	 */
	public int getColumnIndex() {
		if(row == null) {
			return 0;
		}//if
		int idx = row.getCells().indexOf(this);
		int col = 0;
		for(int ii=0; ii<idx; ii++) {
			col += row.getCellByIndex(ii).span;
		}//for

		return col;
	}//getColumnIndex()

	public void setContent(String text) {
		this.content = text;
	}//setContent()

	public String getContent() {
		return content;
	}//getContent()

	public ColorOption getBackground() {
		return color;
	}//getBackground()

	/**
	 * Calls update on the current ColorOption instead of replacing it, so a cell made by derive,
	 * which holds the same object, is reached too; the String overload below replaces the object.
	 */
	public void setBackground(ColorOption opt) {
		color.update(opt);
	}//setBackground()

	public void setBackground(String co) {
		color = ColorOption.fromString(co);
	}//setBackground()

	public String getBackgroundAsString() {
		return color==null?"none":color.toStringDefinition(); //$NON-NLS-1$
	}//getBackgroundAsString()

	public Integer getBackgroundColor(CmsLocation loc, CmsObservation obs) {
		return color==null?null:color.getColor(loc, obs);
	}//getBackgroundColor()

	public Integer getForegroundColor(CmsLocation loc, CmsObservation obs) {
		return color==null?null:color.getForegroundColor(loc, obs);
	}//getForegroundColor()

	public Element getAsElement() {
		String align = "left"; //$NON-NLS-1$
		switch (getAlign()) {
		case LEFT:
			break;
		case CENTER:
			align = "center"; //$NON-NLS-1$
			break;
		case RIGHT:
			align = "right"; //$NON-NLS-1$
			break;
		}//switch

		Element element = new Element("cell"); //$NON-NLS-1$
		// The attribute names, including fontunterdlined, must match those read in setFromElement,
		// or reloaded layouts lose that setting.
		element.setAttribute("border", Float.toString(getBorder())) //$NON-NLS-1$
		.setAttribute("align", align) //$NON-NLS-1$
		.setAttribute("fontfamily", getFontFamily()) //$NON-NLS-1$
		.setAttribute("fontsize", Integer.toString(getFontSize())) //$NON-NLS-1$
		.setAttribute("fontbold", isFontBold() ? "true" : "false")				 //$NON-NLS-1$ //$NON-NLS-2$
		.setAttribute("fontunterdlined", isFontUnderlined() ? "true" : "false")  //$NON-NLS-1$//$NON-NLS-2$
		.setAttribute("fontitalic", isFontItalic() ? "true" : "false") //$NON-NLS-1$ //$NON-NLS-2$
		.setAttribute("background", getBackgroundAsString()) //$NON-NLS-1$
		.setAttribute("span", Integer.toString(getSpan())) //$NON-NLS-1$
		.setText(content);
		return element;
	}//getAsElement()

	public void setFromElement(Element element, boolean ignoreContent) {
		String align = element.getAttributeValue("align"); //$NON-NLS-1$
		if(align == null) {
			align = "left"; //$NON-NLS-1$
		}//if

		// There is no default branch: an unknown align value keeps the current alignment, while a
		// missing one was already turned into left above.
		switch (align.toLowerCase()) {
		case "left": //$NON-NLS-1$
			setAlign(Align.LEFT);
			break;
		case "center": //$NON-NLS-1$
			setAlign(Align.CENTER);
			break;
		case "right": //$NON-NLS-1$
			setAlign(Align.RIGHT);
			break;
		case "default": //$NON-NLS-1$
			setAlign(Align.LEFT);
			break;
		}//switch()

		String spanText = element.getAttributeValue("span"); //$NON-NLS-1$
		// Goes through the merging setSpan, so loading a span greater than 1 absorbs the cells
		// that follow in the row.
		setSpan(Util.parseInt(spanText, 1), true);

		String borderText = element.getAttributeValue("border"); //$NON-NLS-1$
		setBorder(Util.parseFloat(borderText, 0.8f));

		String bg = element.getAttributeValue("background"); //$NON-NLS-1$
		setBackground(bg);

		setFontFamily(element.getAttributeValue("fontfamily", "Arial")); //$NON-NLS-1$ //$NON-NLS-2$
		setFontSize(Util.parseInt(element.getAttributeValue("fontsize", "12"),12)); //$NON-NLS-1$ //$NON-NLS-2$
		setFontBold("true".equalsIgnoreCase(element.getAttributeValue("fontbold", "false"))); //$NON-NLS-1$ //$NON-NLS-2$
		setFontUnderlined("true".equalsIgnoreCase(element.getAttributeValue("fontunterdlined", "false"))); //$NON-NLS-1$ //$NON-NLS-2$
		setFontItalic("true".equalsIgnoreCase(element.getAttributeValue("fontitalic", "false"))); //$NON-NLS-1$ //$NON-NLS-2$

		if(!ignoreContent) {
			setContent(element.getText());
		}//if

	}//setFromElement()

}//class
