/*
 * Holds one cell of a report table layout row: its text, border, alignment, font, background
 * colour option and column span. Span changes are delegated to the owning LayoutRow, which merges
 * or splits neighbouring cells, so a cell must be in its row's cell list for spans and column
 * indexes to be meaningful. getAsElement and setFromElement write and read the same XML cell
 * attributes. This lets layouts be stored and restored, or a format be copied between cells.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.Util;

import org.jdom.Element;

public class LayoutCell
{
    /**
     * Read from the application singleton when the cell is created, and used for the localized
     * label of the default background option.
     */
    ThemisProject project = ThemisApplication.getInstance().getProject();

    public enum Align { LEFT, CENTER, RIGHT }

    LayoutRow row;
    int colFrom = -1;
    int colTo = -1;
    int span = 1;

    String content;

    float border = 1f;

    String fontFamily = "Arial";
    int fontSize = 10;
    int fontColor = 0x000000;

    boolean fontBold = false;
    boolean fontUnderlined = false;
    boolean fontItalic = false;

    ColorOption color = new ColorOption(project.getResourceText("ColorOption.none"));

    /**
     * Takes family, size (truncated to an int), bold and italic from the paragraph font.
     * Underline, colour, border and alignment stay as they are.
     */
    public void setFormat(PdfParagraphFormat formatTitle) {
        setFontFamily(formatTitle.font.getFamilyname());
        setFontSize((int) formatTitle.font.getSize());
        setFontBold(formatTitle.font.isBold());
        setFontItalic(formatTitle.font.isItalic());
    }

    Align align= Align.LEFT;

    public LayoutCell(LayoutRow row) {
        this.row = row;
    }

    /**
     * Builds a copy for the same row with the given font size and bold flag, but does not add it
     * to the row's cell list. The background ColorOption object is shared, so
     * setBackground(ColorOption) on either cell changes both, while setBackground(String) replaces
     * only its own. The span is assigned directly, so no neighbours are merged, and alignment
     * starts at LEFT.
     */
    public LayoutCell derive(int fontSize, boolean bold) {
        LayoutCell c = new LayoutCell(this.row);
        c.span = this.span;

        c.content = content;
        c.border = border;
        c.fontFamily = fontFamily;
        c.fontSize = fontSize;
        c.fontColor = fontColor;
        c.fontBold = bold;
        c.fontUnderlined = fontUnderlined;
        c.fontItalic = fontItalic;
        c.color = color;
        return c;
    }


    public LayoutCell setAlign(Align a) {
        this.align = a;
        return this;
    }
    public Align getAlign() {
        return align;
    }


    public LayoutCell setBorder(float b) {
        border = b;
        return this;
    }
    public float getBorder(){
        return border;
    }
    /**
     * Any positive width counts as a border. Zero or a negative width means none.
     */
    public boolean hasBorder() {
        return border > 0f;
    }

    public String getFontFamily() {
        return fontFamily;
    }
    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isFontBold() {
        return fontBold;
    }
    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    public boolean isFontUnderlined() {
        return fontUnderlined;
    }
    public void setFontUnderlined(boolean fontUnderlined) {
        this.fontUnderlined = fontUnderlined;
    }

    public boolean isFontItalic() {
        return fontItalic;
    }
    public void setFontItalic(boolean fontItalic) {
        this.fontItalic = fontItalic;
    }

    public int getFontColor() {
        return fontColor;
    }
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Widens by one column. setSpan ignores the request when it would reach past the layout's last
     * column.
     */
    public void span() {
        setSpan(span+1);
    }

    /**
     * Shrinking back to one makes the row insert empty cells for the freed columns.
     */
    public void unspan() {
        setSpan(1);
    }

    public void setSpan(int s) {
        setSpan(s, true);
    }

    /**
     * With mergeCells and a row, the change goes through LayoutRow.changeCellSpan, which may
     * return a different span than requested. The guard adds the extra width to the cell's column
     * and compares the result with the column count. With 4 columns, a cell at column 2 with span
     * 1 may grow to 2 (2+2-1=3) but not to 3 (2+3-1=4). Without a row, or with mergeCells false,
     * the value is stored directly.
     */
    public void setSpan(int s, boolean mergeCells) {
        if (span != s && mergeCells && row != null) {
            int col = row.getColForCell(this);
            if (col + s - span >= row.getLayout().getNumberOfCols()) {
                return;
            }
            s = row.changeCellSpan(this, span, s);
        }
        span = s;
    }

    public int getSpan() {
        return span;
    }

    public LayoutRow getRow() {
        return row;
    }
    // determine column index from spans in row cells
    public int getColumnIndex()
    {
        if (row == null) return 0;
        int idx = row.getCells().indexOf(this);
        int col = 0;
        for (int ii = 0; ii<idx; ii++) {
            col += row.getCellByIndex(ii).span;
        }
        return col;
    }

    public void setContent(String text) {
        this.content = text;
    }
    public String getContent() {
        return content;
    }

    public ColorOption getBackground() {
        return color;
    }

    /**
     * Hands the option to update on the current ColorOption object instead of replacing the
     * reference.
     */
    public void setBackground(ColorOption opt) {
        color.update(opt);
    }

    public void setBackground(String co) {
        color = ColorOption.fromString(co);
    }

    public String getBackgroundAsString() {
        return color==null ? "none" : color.toStringDefinition();
    }

    public Integer getBackgroundColor(CmsLocation loc, CmsObservation obs) {
        return color==null ? null : color.getColor(loc, obs);
    }

    public Integer getForegroundColor(CmsLocation loc, CmsObservation obs) {
        return color==null ? null : color.getForegroundColor(loc, obs);
    }

    /**
     * Only CENTER and RIGHT need a case; any other alignment is written as left.
     */
    public Element getAsElement() {
        String align = "left";
        switch (getAlign()) {
            case CENTER: align = "center"; break;
            case RIGHT: align = "right"; break;
        }

        Element e = new Element("cell");
        e.setAttribute("border", Float.toString(getBorder()))
                .setAttribute("align", align)
                .setAttribute("fontfamily", getFontFamily())
                .setAttribute("fontsize", Integer.toString(getFontSize()))
                .setAttribute("fontbold", isFontBold()?"true":"false")
                .setAttribute("fontunterdlined", isFontUnderlined()?"true":"false")
                .setAttribute("fontitalic", isFontItalic()?"true":"false")
                .setAttribute("background", getBackgroundAsString())
                .setAttribute("span", Integer.toString(getSpan()))
                .setText(content);
        return e;
    }

    public void setFromElement(Element e, boolean ignoreContent)
    {
        setFromElement(e, ignoreContent, false);
    }

    /** As setFromElement(e, ignoreContent); with ignoreSpan the cell keeps its span (copying a cell format). */
    public void setFromElement(Element e, boolean ignoreContent, boolean ignoreSpan)
    {
        // align
        String a = e.getAttributeValue("align"); if (a == null) a = "left";
        // Unknown align values leave the current alignment unchanged; default maps to LEFT.
        switch (a.toLowerCase()) {
            case "left": setAlign(Align.LEFT); break;
            case "center": setAlign(Align.CENTER); break;
            case "right": setAlign(Align.RIGHT); break;
            case "default": setAlign(Align.LEFT); break;
        }

        // span
        String s = e.getAttributeValue("span");
        // The span is applied before the content, with merging on, so text from absorbed neighbour
        // cells is merged in. It is then replaced by the element text unless ignoreContent is set.
        if (!ignoreSpan) setSpan(Util.parseInt(s, 1), true);

        // border
        String b = e.getAttributeValue("border");
        // Missing attributes fall back to values that differ from a new cell's defaults: border
        // 0.8 instead of 1 and, below, font size 12 instead of 10.
        setBorder(Util.parseFloat(b, 0.8f));

        // background
        String bg = e.getAttributeValue("background");
        setBackground(bg);

        // font family, size, bold, underline, italic
        setFontFamily(e.getAttributeValue("fontfamily", "Arial"));
        setFontSize(Util.parseInt(e.getAttributeValue("fontsize", "12"), 12));
        setFontBold("true".equalsIgnoreCase(e.getAttributeValue("fontbold", "false")));
        setFontUnderlined("true".equalsIgnoreCase(e.getAttributeValue("fontunterdlined", "false")));
        setFontItalic("true".equalsIgnoreCase(e.getAttributeValue("fontitalic", "false")));

        if (!ignoreContent) setContent(e.getText());
    }
}
