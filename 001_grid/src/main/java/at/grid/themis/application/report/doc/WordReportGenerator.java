/*
 * Fills a Word (.docx) report with Apache POI, starting from the report's template file when it is
 * an existing file and from a blank document otherwise. createReport passes body paragraphs,
 * table-cell paragraphs, footers and headers through updateParagraph. That method first joins each
 * "#!#...#!#" placeholder that Word split over several runs back into one run, then replaces
 * placeholder text and records marker paragraphs for content tables, the image list, the
 * specific-content list and signatures. createReport then fills those recorded paragraphs and
 * writes the file. Table building shares state: createTable sets table and its first row, each
 * createCell advances tableCellPos, and completeTableRow closes the row, so calls must come in
 * that order.
 */
package at.grid.themis.application.report.doc;

import at.grid.cms.content.UploadItem;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.Dimension;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openide.util.Exceptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * One instance holds one document plus the markers and table cursor found while filling it, so its
 * fields are shared between the template pass and the later filling steps.
 */
public class WordReportGenerator extends ReportGenerator {

    /**
     * Arguments are font size in points, bold, underline and paragraph spacing. The spacing is
     * given in twentieths of a point and is applied both before and after the paragraph, so 300
     * gives 15 pt above and below a heading.
     */
    public final ParagraphFormat FORMAT_HEADING = new ParagraphFormat(14, true, true, 300);
    public final ParagraphFormat FORMAT_HEADING2 = new ParagraphFormat(12, true, false, 200);
    public final ParagraphFormat FORMAT_TEXT = new ParagraphFormat(10, false, false, 100);
    public final ParagraphFormat FORMAT_SMALLTEXT = new ParagraphFormat(8, false, false, 100);
    public final ParagraphFormat FORMAT_SMALLTEXT_BOLD = new ParagraphFormat(8, true, false, 100);
    public final ParagraphFormat FORMAT_BOLD = new ParagraphFormat(10, true, false, 100);

    /**
     * Font set on every run made by addRun(p, text, format); the colour overload of addRun sets no
     * font.
     */
    public static final String FORMAT_FONT = "Tahoma";
    
    /**
     * fontsize is used per run by addRun; spacing is used per paragraph by setParagraphFormat.
     * bold and underline only affect runs made through addRun with this format.
     */
    class ParagraphFormat {

        boolean bold = false;
        boolean underline = false;
        int fontsize = 11;
        int spacing = 100;

        public ParagraphFormat(int fontsize, boolean bold, boolean underline, int spacing) {
            this.fontsize = fontsize;
            this.bold = bold;
            this.underline = underline;
            this.spacing = spacing;
        }
    }
    
    /**
     * Pairs a table name with a paragraph.
     */
    class TableLayout {
        
        String name;
        XWPFParagraph para;
        
        public TableLayout(String n, XWPFParagraph p) {
            name = n;
            para = p;
        }
    }

    /**
     * The document being filled: the loaded template or a new empty document, written out by
     * writeToFile.
     */
    XWPFDocument document;

    /**
     * While true, addTableRow reuses row 0 of the table instead of creating a row. createTable
     * sets it; completeTableRow and addTableRow clear it.
     */
    boolean firstTableRow = true;
    /**
     * createCell marks the current row as a repeating header while the table has no more rows than
     * this count; completeTableRow sets it back to 0.
     */
    int tableHeaderRows = 0;

    /**
     * Paragraph whose run held exactly "#!#liste1#!#". While it is set, both addParagraph variants
     * insert new paragraphs just before it instead of at the end of the body.
     */
    XWPFParagraph specificContentPara = null;
    /**
     * Insertion point used by createTable, createNextParagraph, addPagebreak and the image list;
     * null means "append at the end of the body".
     */
    protected XWPFParagraph currentParagraph = null;
    /**
     * Maps a table name to the paragraph holding its "#!#tabelle.name#!#" marker. A later marker
     * with the same name replaces the earlier paragraph, and HashMap gives no fixed order for
     * filling the tables.
     */
    HashMap<String, XWPFParagraph> contentTables = new HashMap<>();

    // image list
    protected XWPFParagraph imagelistParagraph = null;
    /**
     * Paragraph whose run was exactly a signature marker; addSignatures appends to it after the
     * template pass.
     */
    protected XWPFParagraph signatureParagraph = null;
    /**
     * Image size in cm read from the image-list marker; -1 until such a marker is seen.
     */
    protected float imagelistImagesize = -1;
    /**
     * Number of images after which the image list starts a new page; 0 means no page breaks are
     * inserted.
     */
    int imagelistCountPerPage = 0;
    /**
     * Static, so it is shared by all generators. createReport creates it on first use and
     * afterwards only rebinds it to the current report and clears its special entries.
     */
    public static Placeholder placeholder;

    /**
     * Reads the template only when getTemplateFile names an existing regular file; the stream is
     * closed once POI has parsed it.
     */
    public WordReportGenerator(CmsReport rep) throws FileNotFoundException, IOException {
        super(rep);
        if (rep.getTemplateFile() != null && rep.getTemplateFile().isFile()) {
            FileInputStream is = new FileInputStream(rep.getTemplateFile());
            this.document = new XWPFDocument(is);
            is.close();
        } else {
            this.document = new XWPFDocument();
        }
    }

    /**
     * phFrom and phTo give the part of the progress range this report covers; progressCurrent
     * starts at phFrom. A null handler just skips the display name.
     */
    public void createReport(File destinationFile, ProgressHandler progressHandle, int phFrom, int phTo) throws IOException {
        this.progress = progressHandle;
        this.progressFrom = phFrom;
        this.progressTo = phTo;
        if (this.progress != null) {
            this.progress.setDisplayName("Bericht wird erzeugt");
        }

        this.progressCurrent = this.progressFrom;

        // Placeholder erzeugen oder mit dem aktuellen Bericht aktualisieren
        if (placeholder == null) {
            placeholder = new Placeholder(rep);
        } else {
            placeholder.setReportSpecification(rep);
        }
        // Entries left from a previous report would otherwise carry over through the shared static
        // instance.
        placeholder.clearSpecialPlaceholder();

        // A copy of the application filter with triggers off is handed to addSpecificContent.
        // After writing, it is cleared and its triggers are turned back on.
        ThemisFilter filter = new ThemisFilter(app);
        filter.setFilter(app.getFilter());
        filter.setTriggerEnabled(false);

        // Body paragraphs come first; each call may record marker paragraphs that the steps below
        // fill.
        for (XWPFParagraph para : this.document.getParagraphs()) {
            updateParagraph(para);
        }

        // Only paragraphs directly inside cells of the body's top-level tables are visited here.
        for (XWPFTable table : this.document.getTables()) {
            for (XWPFTableRow rw : table.getRows()) {
                for (XWPFTableCell cell : rw.getTableCells()) {
                    for (XWPFParagraph para : cell.getParagraphs()) {
                        updateParagraph(para);
                    }
                }
            }
        }

        // Footer and header paragraphs are passed through the same placeholder replacement as the
        // body.
        for (XWPFFooter footer : this.document.getFooterList()) {
            for (XWPFParagraph paraFooter : footer.getParagraphs()) {
                paraFooter.getText();
                updateParagraph(paraFooter);

            }
        }
        for (XWPFHeader header : this.document.getHeaderList()) {
            for (XWPFParagraph paraHeader : header.getParagraphs()) {
                paraHeader.getText();
                updateParagraph(paraHeader);

            }
        }

        // After updateParagraph the first run of a marker paragraph holds the joined marker text,
        // so removeRun(0) drops it. The String overload of createTable is then called with
        // currentParagraph pointing at the marker paragraph.
        for (String tablename : contentTables.keySet()) {
            currentParagraph = contentTables.get(tablename);
            currentParagraph.removeRun(0);
            createTable(tablename);
        }
        // Signatures are added to the marker paragraph itself, whose marker run was already
        // emptied by updateParagraph.
        if (this.signatureParagraph != null) {
            addSignatures(signatureParagraph);
        }
        
        // create image list
        if (this.imagelistParagraph != null) {
            currentParagraph = this.imagelistParagraph;
            currentParagraph.removeRun(0);

            // Maps upload id to image number; sorting by value puts the images in their numbering
            // order, e.g. {17→2, 5→1} yields 5 then 17.
            HashMap<Long, Integer> imageIds = this.ph.getImageIds();
            Map<Long, Integer> imageIdsSorted = sortByValue(imageIds);

            int count = 0;
            for (Long uploadId : imageIdsSorted.keySet()) {
                Integer number = imageIds.get(uploadId);
                // Each image is looked up by its upload id in the project; the "date" property is
                // drawn onto the image as text.
                UploadItem item = new UploadItem(project, uploadId);
                File imageFile = item.getFile();
                XWPFRun run = currentParagraph.createRun();

                addImageToRun(
                        run,
                        project.getDrawings(uploadId),
                        imageFile,
                        ReportGenerator.cmToPixel(imagelistImagesize),
                        item.getProperty("date", null)
                );
                // The carriage return puts the caption "Bild #n" on its own line below the
                // picture.
                run.addCarriageReturn();

                run = currentParagraph.createRun();

                run.setText("Bild #" + number);
                count++;
                // Every image gets its own paragraph. With imagelistCountPerPage 2, after images
                // 2, 4, … the new empty paragraph is also marked to start a page, and addPagebreak
                // moves on to a fresh paragraph after it.
                if ((this.imagelistCountPerPage > 0) && ((count % this.imagelistCountPerPage) == 0)) {
                    createNextParagraph();
                    addPagebreak();
                } else {
                    createNextParagraph();
                }
            }
        }

        // The marker run is removed first. Content that addSpecificContent adds with addParagraph
        // is inserted before this paragraph, so it appears where the marker stood.
        if (this.specificContentPara != null) {
            specificContentPara.removeRun(0);
            addSpecificContent(destinationFile, filter, this.getSort());
        }

        // The file is written before the filter copy is cleared.
        writeToFile(destinationFile);

        filter.clearAll(false, this);
        filter.setTriggerEnabled(true);
    }

                            
    // function to sort hashmap by values  
    public static <K, V extends Comparable<? super V>> Map<K, V>
            sortByValue(Map<K, V> map) {
        // Sorts the entries ascending by value. The list sort is stable, so equal values keep
        // entrySet order, and the LinkedHashMap keeps the sorted order when iterated. Example:
        // {a→3, b→1, c→2} becomes {b→1, c→2, a→3}. A null value throws NullPointerException during
        // the comparison.
        List<Map.Entry<K, V>> list
                = new ArrayList<>(map.entrySet());
        list.sort(Map.Entry.comparingByValue());

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Does nothing in this class; createReport calls it with the destination file, the filter copy
     * and the report's sort once the "liste1" marker run has been removed.
     */
    public void addSpecificContent(File destinationFile, ThemisFilter filter, String sort) {

    }

    /**
     * The cursor sits at the start of the marker paragraph, so insertNewParagraph places the new
     * paragraph just before it; successive calls therefore keep their order above the marker.
     */
    public XWPFParagraph addParagraph(String text, ParagraphFormat format) {
        XWPFParagraph newP;
        if (specificContentPara == null) {
            newP = this.document.createParagraph();
        } else {
            XmlCursor cursor = specificContentPara.getCTP().newCursor();
            newP = this.document.insertNewParagraph(cursor);
        }
        setParagraphContent(newP, text, format);
        return newP;
    }

    /**
     * Applies a named Word style instead of a ParagraphFormat; the text then goes through the tab,
     * line and "###" highlight handling of setParagraphContent.
     */
    public XWPFParagraph addParagraph(String text, String format) {
        XWPFParagraph newP;
        if (specificContentPara == null) {
            newP = this.document.createParagraph();
        } else {
            XmlCursor cursor = specificContentPara.getCTP().newCursor();
            newP = this.document.insertNewParagraph(cursor);
        }
        if (format != null) {
            newP.setStyle(format);
        }
        setParagraphContent(newP, text);
        return newP;
    }

    /**
     * Each tab becomes its own run with a tab between the text pieces; "A\tB" gives run A, a tab
     * run, then run B. String.split drops trailing empty pieces, so a trailing tab in "A\t" is
     * lost, while null text adds nothing.
     */
    public void setParagraphContent(XWPFParagraph p, String text) {
        if (text != null) {
            String[] tabs = text.split("\t");
            addParagraphLines(p, tabs[0]);
            for (int ii = 1; ii < tabs.length; ii++) {
                p.createRun().addTab();
                addParagraphLines(p, tabs[ii]);
            }
        }
    }

    /**
     * Each "\n" becomes a run holding a line break. split returns an empty array when the text is
     * only newlines (e.g. "\n\n"), and the fallback then writes that text as a single run.
     */
    private void addParagraphLines(XWPFParagraph p, String text) {
        if (text != null) {
            String[] lines = text.split("\n");
            if (lines.length == 0) {
                lines = new String[]{text};
            }
            addRunWithOptionalBackground(p, lines[0]);
            for (int ii = 1; ii < lines.length; ii++) {
                p.createRun().addBreak();
                addRunWithOptionalBackground(p, lines[ii]);
            }
        }
    }
    
    /**
     * Same line splitting as the unformatted variant, but it also sets the paragraph spacing and
     * gives every run the font size, bold and underline of format.
     */
    private void addParagraphLines(XWPFParagraph p, String text, ParagraphFormat format) {
        if (text != null) {
            setParagraphFormat(p, format);
            String[] lines = text.split("\n");
            if (lines.length == 0) {
                lines = new String[]{text};
            }
            addRun(p, lines[0], format);
            for (int ii = 1; ii < lines.length; ii++) {
                p.createRun().addBreak();
                addRun(p, lines[ii], format);
            }
        }
    }

    /**
     * "###" toggles a yellow background: "a###b###c" gives a plain, b yellow, c plain. Leading
     * "###x" splits into "" and "x", so x is yellow; a trailing "###" is dropped by split.
     */
    public void addRunWithOptionalBackground(XWPFParagraph p, String text) {
        if (text == null) {
            return;
        }
        String[] runs = text.split("###");
        boolean yellow = false;
        for (String r : runs) {
            if (yellow) {
                // The colour overload of addRun sets a fill but no font, size or bold.
                addRun(p, r, "FFFF00");
            } else {
                // Plain pieces use FORMAT_TEXT, i.e. the report font at 10 pt.
                addRun(p, r);
            }
            yellow = !yellow;
        }
    }

    /**
     * color is an RGB hex string used as the shading fill. Pattern CLEAR with colour "auto" makes
     * the fill alone visible, and null leaves the run unshaded.
     */
    public XWPFRun addRun(XWPFParagraph p, String txt, String color) {
        XWPFRun run = p.createRun();
        run.setText(txt);
        if (color != null) {
            CTShd cTShd = run.getCTR().addNewRPr().addNewShd();
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill(color);
        }
        return run;
    }

    /**
     * setParagraphContent applies FORMAT_TEXT spacing even for null text, so this gives an empty
     * paragraph with normal text spacing.
     */
    public XWPFParagraph addParagraph() {
        return addParagraph(null, FORMAT_TEXT);
    }

    public void addParagraph(String text) {
        addParagraph(text, FORMAT_TEXT);
    }

    /**
     * The spacing is set before the null check, so a null text still leaves a formatted, empty
     * paragraph.
     */
    public void setParagraphContent(XWPFParagraph p, String text, ParagraphFormat format) {
        setParagraphFormat(p, format);
        if (text != null) {
            String[] tabs = text.split("\t");
            addParagraphLines(p, tabs[0], format);
            for (int ii = 1; ii < tabs.length; ii++) {
                p.createRun().addTab();
                addParagraphLines(p, tabs[ii], format);
            }
        }
    }

    /**
     * Replaces any existing file at f with the current document.
     */
    public void writeToFile(File f) throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(f);
        this.document.write(out);
        out.close();
    }

    /**
     * For each placeholder in the run's first text, takes the first upload that
     * Placeholder.getPlaceholderUploads returns and appends its picture to the run. Placeholders
     * without uploads or without an existing file are skipped. The text itself is returned
     * unchanged, because updateParagraph replaces it afterwards.
     */
    public String loadImages(XWPFRun run) {
        String text = run.getText(0);
        ArrayList<String> placeholders = Placeholder.getPlaceholders(text);
        for (String ph : placeholders) {
            ArrayList<UploadItem> uploads = placeholder.getPlaceholderUploads(ph, null, null, null);
            if (uploads == null || uploads.isEmpty()) {
                // kein Foto gefunden
                continue;
            }
            UploadItem item = uploads.get(0);
            File f = item.getFile();
            if (f == null || !f.isFile()) {
                continue;
            }

            try {
                // Width in cm comes from the placeholder's value, 8 cm if none is given.
                float imgSizeCm = Placeholder.getPlaceholderValue(ph, 8f);
                Dimension imageSize = Util.getImageSize(f);
                if (imageSize != null) {
                    // 1 cm is 360000 EMU, so 8 cm gives 2,880,000. The height keeps the aspect
                    // ratio: a 1600×1200 image becomes 2,160,000 EMU, i.e. 6 cm.
                    float imgSizeX = (int) (imgSizeCm * 360000f);
                    float imgSizeY = ((float) imageSize.height) * imgSizeX / ((float) imageSize.width);

                    FileInputStream is = new FileInputStream(f);
                    // Always declared as JPEG; a failure is logged and the loop moves on to the
                    // next placeholder.
                    run.addPicture(is, XWPFDocument.PICTURE_TYPE_JPEG, f.getName(), (int) imgSizeX, (int) imgSizeY);
                    is.close();
                }

            } catch (FileNotFoundException ex) {
                this.project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
            } catch (InvalidFormatException ex) {
                this.project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
            } catch (IOException ex) {
                this.project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
            }
        }
        return text;
    }

    /**
     * Returns the usable text width in cm: page width minus the left and right margins of the
     * body's section. Missing section, page size or margin elements are added to the document as a
     * side effect.
     */
    protected float getPageWidth() {
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        if (sectPr == null) {
            sectPr = document.getDocument().getBody().addNewSectPr();
        }

        CTPageSz pageSize = sectPr.getPgSz();

        if (pageSize == null) {
            pageSize = sectPr.addNewPgSz();
        }

        float widthCm = unitsToCm(pageSize.getW());

        float marginLeft = 2.5f, marginRight = 2.5f;

        CTPageMar pgMar = sectPr.getPgMar();
        if (pgMar == null) {
            pgMar = sectPr.addNewPgMar();
        }

        marginLeft = unitsToCm(pgMar.getLeft());
        marginRight = unitsToCm(pgMar.getRight());

        return widthCm - marginLeft - marginRight;
    }
    
    /**
     * Adds one more left-aligned tab stop at pos, given in twentieths of a point; earlier stops on
     * the paragraph stay.
     */
    public void setTab(XWPFParagraph p, BigInteger pos) {
        CTP oCTP = p.getCTP();
        CTPPr oPPr = oCTP.getPPr();
        if (oPPr == null) {
            oPPr = oCTP.addNewPPr();
        }
        CTTabs oTabs = oPPr.getTabs();
        if (oTabs == null) {
            oTabs = oPPr.addNewTabs();
        }
        CTTabStop oTabStop = oTabs.addNewTab();
        oTabStop.setVal(STTabJc.LEFT);
        // Position
        oTabStop.setPos(pos);


    }
    
    /**
     * Only spacing is set here: format.spacing before and after, in twentieths of a point, with
     * line rule EXACT. Font size and weight are applied per run by addRun.
     */
    private void setParagraphFormat(XWPFParagraph p, ParagraphFormat format) {
        p.setSpacingAfter(format.spacing);
        p.setSpacingBefore(format.spacing);
        p.setSpacingLineRule(LineSpacingRule.EXACT);
    }

    public void setSingleLineSpacing(XWPFParagraph para) {
        CTPPr ppr = para.getCTP().getPPr();
        if (ppr == null) {
            ppr = para.getCTP().addNewPPr();
        }

        CTSpacing spacing = ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
        spacing.setAfter(BigInteger.valueOf(0));
        spacing.setBefore(BigInteger.valueOf(0));
        spacing.setLineRule(STLineSpacingRule.AUTO);
        spacing.setLine(BigInteger.valueOf(240));
    }

    public XWPFRun addRun(XWPFParagraph p, String text) {
        return addRun(p, text, FORMAT_TEXT);
    }

    /**
     * Each run carries its own font, size, bold and underline, so paragraphs built from these runs
     * need no paragraph style.
     */
    public XWPFRun addRun(XWPFParagraph p, String text, ParagraphFormat format) {
        XWPFRun r = p.createRun();
        r.setFontFamily(FORMAT_FONT);
        r.setFontSize(format.fontsize);
        r.setBold(format.bold);
        r.setUnderline(format.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        r.setText(text);

        return r;
    }

    /**
     * When a table exists, the cursor is moved past the table's end to the start of the next
     * element, and a paragraph is inserted there. selectNextParagraph then advances
     * currentParagraph past it, or creates one at the end.
     */
    public void addTable() {
        if (table != null) {
            XmlCursor cursor = table.getCTTbl().newCursor();
            cursor.toEndToken();
            while (cursor.toNextToken() != XmlCursor.TokenType.START) {
            }
            currentParagraph = this.document.insertNewParagraph(cursor);
        }
        selectNextParagraph();
    }

    /**
     * setPageBreak makes its paragraph start on a new page. With no current paragraph, such a
     * paragraph is appended to the body; otherwise the current one is marked and a fresh paragraph
     * after it becomes current.
     */
    protected void addPagebreak() {
        XWPFParagraph p = currentParagraph;
        if (p == null) {
            p = this.document.createParagraph();
            p.setPageBreak(true);
        } else {
            currentParagraph.setPageBreak(true);
            createNextParagraph();
        }
    }

    /**
     * Moves currentParagraph to the next body paragraph. If it is the last one or not found among
     * the body paragraphs, a new paragraph is appended instead. A null currentParagraph is left
     * unchanged.
     */
    private void selectNextParagraph() {
        if (currentParagraph != null) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (int ii = 0; ii < paragraphs.size(); ii++) {
                if (paragraphs.get(ii).equals(currentParagraph) && ii < paragraphs.size() - 1) {
                    currentParagraph = paragraphs.get(ii + 1);
                    return;
                }
            }
            currentParagraph = document.createParagraph();
        }
    }

    /**
     * Moves the cursor from the end of the current paragraph to the next element start and inserts
     * an empty paragraph there, which becomes current. Nothing happens when there is no current
     * paragraph.
     */
    private void createNextParagraph() {
        if (currentParagraph != null) {
            XmlCursor cursor = currentParagraph.getCTP().newCursor();
            cursor.toEndToken();
            while (cursor.toNextToken() != XmlCursor.TokenType.START) {
            }
            currentParagraph = this.document.insertNewParagraph(cursor);
        }
    }

    protected boolean hasTable() {
        return table != null;
    }

    //------------------------------- Tabellen -------------------------------------
    protected XWPFTable table = null;
    /**
     * Row being filled; null tells createCell to create a new row.
     */
    protected XWPFTableRow tableRow = null;
    /**
     * Cell created last by createCell; setCellColSpan and the content methods work on it.
     */
    protected XWPFTableCell tableCell = null;
    /**
     * Widths in cm as last passed to createTable.
     */
    protected float[] colWidthsCm;
    /**
     * Index of the next cell to use in tableRow; completeTableRow resets it to 0.
     */
    protected int tableCellPos = 0;

    /**
     * The table is inserted before currentParagraph, or appended when there is none. Layout is
     * fixed, the table width is the usable page width in twentieths of a point, and left and right
     * cell margins are 100 twips each. Row 0 becomes tableRow, so the first createCell fills it.
     */
    protected void createTable(float[] colWidthCm, int noOfHeaderRows) {
        this.colWidthsCm = colWidthCm;
        if (currentParagraph == null) {
            table = this.document.createTable(0, 0);
        } else {
            XmlCursor cursor = currentParagraph.getCTP().newCursor();
            table = this.document.insertNewTbl(cursor);
        }

        // On failure the user sees an error dialog and table stays null, so later cell calls must
        // not follow.
        if (table == null) {
            app.getDialog().showErrorDialog("Fehler: Die Tabelle kann nicht erstellt werden.");
            return;
        }

        float w = getPageWidth();

        CTTblPr tblPr = table.getCTTbl().getTblPr();
        if (tblPr == null) {
            tblPr = table.getCTTbl().addNewTblPr();
        }

        CTTblLayoutType tblLayout = table.getCTTbl().getTblPr().getTblLayout();
        if (tblLayout == null) {
            tblLayout = table.getCTTbl().getTblPr().addNewTblLayout();
        }
        tblLayout.setType(STTblLayoutType.FIXED);

        CTTblWidth tblW = tblPr.getTblW();
        if (tblW == null) {
            tblW = tblPr.addNewTblW();
        }

        tblW.setType(STTblWidth.DXA);
        tblW.setW(ReportGenerator.cmToUnits(w));

        table.setCellMargins(0, 100, 0, 100);

        CTTblGrid tblGrid = table.getCTTbl().getTblGrid();
        if (tblGrid == null) {
            tblGrid = table.getCTTbl().addNewTblGrid();
        }
        // Existing grid columns are reused in order and overwritten; further columns are added
        // only as colWidthCm needs them.
        int tblGridSize = tblGrid.getGridColList().size();

        // neue Tabelle definieren
        for (int ii = 0; ii < colWidthCm.length; ii++) {
            CTTblGridCol tblGridCol = ii < tblGridSize ? tblGrid.getGridColArray(ii) : tblGrid.addNewGridCol();
            tblGridCol.setW(ReportGenerator.cmToUnits(colWidthCm[ii]));
        }

        firstTableRow = true;
        tableHeaderRows = noOfHeaderRows;
        tableRow = table.getRow(0);
        if (noOfHeaderRows > 0) {
            tableRow.setRepeatHeader(true);
        }
    }

    /**
     * Creates the row on first use, with an exact height when rowheightCM is not negative. It then
     * reuses the cell at tableCellPos or appends one, removes all of that cell's paragraphs, and
     * advances tableCellPos, so callers must add a paragraph to tableCell themselves.
     */
    private void createCell(double rowheightCM) {
        if (tableRow == null) {
            tableRow = table.createRow();
            if (rowheightCM >= 0) {
                setTableRowHeight(tableRow, rowheightCM, true);
            }
        }

        // With tableHeaderRows 1, the first row (1 row ≤ 1) is marked to repeat on each page; a
        // second row (2 > 1) is not.
        if (table.getNumberOfRows() <= tableHeaderRows) {
            tableRow.setRepeatHeader(true);
        }

        tableCell = tableRow.getCell(tableCellPos);
        if (tableCell == null) {
            tableCell = tableRow.createCell();
        }

        // The count is taken first because removeParagraph(0) shrinks the list on each pass.
        int paragraphs = tableCell.getParagraphs().size();

        for (int ii = 0; ii < paragraphs; ii++) {
            tableCell.removeParagraph(0);
        }

        tableCellPos++;
    }

    /**
     * The layout row height is divided by 10 before use as cm, so 45 gives 4.5 cm. Without a row,
     * -1 becomes -0.1, which stays negative and sets no height. The height only applies when this
     * call creates the row.
     */
    protected void createCell(LayoutCell l, Color cBG) {
        LayoutRow r = l != null ? l.getRow() : null;
        int rowheight = -1;
        if (r != null) {
            rowheight = r.getHeight();
        }
        createCell(((double) rowheight) / 10);
        
        if (l != null) {
            CTTc ctTc = tableCell.getCTTc();
            CTTcPr tcPr = ctTc.getTcPr();
            if (tcPr == null) {
                tcPr = ctTc.addNewTcPr();
            }
            CTTcBorders bb = tcPr.getTcBorders();
            if (bb == null) {
                bb = tcPr.addNewTcBorders();
            }

            // All four borders are set together: single when the layout cell has a border, nil
            // otherwise.
            STBorder.Enum bordersetting = l.hasBorder() ? STBorder.SINGLE : STBorder.NIL;

            CTBorder b = bb.getBottom();
            if (b == null) {
                b = bb.addNewBottom();
            }
            b.setVal(bordersetting);

            b = bb.getRight();
            if (b == null) {
                b = bb.addNewRight();
            }
            b.setVal(bordersetting);

            b = bb.getLeft();
            if (b == null) {
                b = bb.addNewLeft();
            }
            b.setVal(bordersetting);

            b = bb.getTop();
            if (b == null) {
                b = bb.addNewTop();
            }
            b.setVal(bordersetting);

            if (cBG != null) {
                // getRGB returns ARGB; dropping the first two hex digits removes alpha. An opaque
                // Color(255, 200, 0) gives "ffffc800" and then "ffc800".
                String hex = Integer.toHexString(cBG.getRGB()).substring(2);
                CTShd shd = tcPr.getShd();
                if (shd == null) {
                    shd = tcPr.addNewShd();
                }
                shd.setFill(hex);
            }
        }
    }

    /**
     * Without a layout cell the text uses FORMAT_SMALLTEXT. With one, it takes the layout's size,
     * bold and underline with 100 spacing, and CENTER or RIGHT alignment; any other value keeps
     * the default.
     */
    protected void createCell(String c, LayoutCell l, Color cBG) {
        createCell(l, cBG);
        ParagraphFormat fmt = FORMAT_SMALLTEXT;
        XWPFParagraph p = tableCell.addParagraph();
        
        if (l != null) {
            fmt = new ParagraphFormat(l.getFontSize(), l.isFontBold(), l.isFontUnderlined(), 100);
            switch (l.getAlign()) {
                case CENTER:
                    p.setAlignment(ParagraphAlignment.CENTER);
                    break;
                case RIGHT:
                    p.setAlignment(ParagraphAlignment.RIGHT);
                    break;
            }
        }

        addParagraphLines(p, c, fmt);

    }

    /**
     * The image is drawn with its drawings and the given text and scaled from imageWidth in cm. A
     * null file leaves the cell with one empty run.
     */
    protected void createImageCell(LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imageFile, float imageWidth, String text) {
        createCell(cell, null);
        
        XWPFParagraph p = tableCell.addParagraph();
        setParagraphFormat(p, FORMAT_SMALLTEXT);
        XWPFRun run = p.createRun();

        if (imageFile != null) {
            addImageToRun(
                    run, drawings,
                    imageFile,
                    ReportGenerator.cmToPixel(imageWidth),
                    text
            );

        }        
    }

    /**
     * All images go into one paragraph, separated by a run of two spaces. Entries without an item
     * are skipped without a separator, so items 1, null, 3 give image 1, "  ", image 3. Each image
     * gets its drawings from the project and its "date" property as text.
     */
    protected void createMultipleImageCell(LayoutCell l, ArrayList<ReportGenerator.ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
        createCell(l, null);
        
        XWPFParagraph p = tableCell.addParagraph();
        setParagraphFormat(p, FORMAT_SMALLTEXT);
        XWPFRun run = p.createRun();

        boolean first = true;

        for (ReportGenerator.ImageSpecification spec : imageUploadItems) {
            if (spec.item == null) {
                continue;
            }
            File imageFile = spec.item.getFile();
            if (!first) {
                p.createRun().setText("  ");
                run = p.createRun();
            }
            first = false;
            if (imageFile != null) {
                addImageToRun(
                        run,
                        project.getDrawings(spec.item.getId()),
                        imageFile,
                        ReportGenerator.cmToPixel(imageWidth),
                        spec.item.getProperty("date", null)
                );
            }
        }
    }

    /**
     * setHeight creates the row's height element, so the first height entry exists when the EXACT
     * rule is applied.
     */
    private void setTableRowHeight(XWPFTableRow row, double hCM, boolean exact) {
        row.setHeight(ReportGenerator.cmToUnits(hCM).intValue());
        if (exact) {
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);
        }
    }

    /**
     * Renders the image with its drawings at 300 dpi and embeds it as JPEG. Its width and height
     * in pixels are passed to Units.toEMU as points and scaled by 72/300, so a 1416-pixel side is
     * placed at about 340 pt. Errors are reported through Exceptions and leave the run without a
     * picture.
     */
    private void addImageToRun(XWPFRun run, ArrayList<SimpleGeometry> drawings, File imageFile, float pixelLongSide, String text) {
        try {
            
            if (drawings == null) drawings = new ArrayList<>();
            
            // alle Bearbeitungen übertragen in das Foto
            int imagePixel = pixelLongSide > 0 ? (int) (300 * pixelLongSide / 72) : 0;
            BufferedImage bi = getImageWithDrawings(imageFile, drawings, imagePixel, text);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpeg", os);

            InputStream is = new ByteArrayInputStream(os.toByteArray());

            run.addPicture(is, XWPFDocument.PICTURE_TYPE_JPEG, imageFile.getName(), Units.toEMU(bi.getWidth()) * 72 / 300, Units.toEMU(bi.getHeight()) * 72 / 300);
            is.close();
            os.close();

        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (InvalidFormatException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Adds a grid span to the cell created last, so it covers cols grid columns; the caller must
     * then create that many fewer cells in the row. Values of 1 or less, or no cell yet, change
     * nothing.
     */
    protected void setCellColSpan(int cols) {
        if (tableCell != null && cols > 1) {
            CTTcPr tcPr = tableCell.getCTTc().isSetTcPr() ? tableCell.getCTTc().getTcPr() : tableCell.getCTTc().addNewTcPr();
            tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cols));
        }
    }

    /**
     * Does nothing in this generator.
     */
    protected void setCellBackground(Color c) {
    }

    /**
     * Does nothing in this generator.
     */
    protected void addCellToTable() {
    }

    /**
     * Removes cells at or beyond tableCellPos, which a reused row can still hold, first from the
     * XML and then from POI's list. It walks backwards so earlier indices stay valid: a 4-cell row
     * with 3 cells filled loses cell 3. It then resets the row state, so the next createCell
     * starts a new row.
     */
    protected void completeTableRow() {
        int countCells = tableRow.getTableCells().size();
        // remove all remaining cells (only if last cell has been forgotten)
        for (int cellpos = countCells - 1; cellpos >= tableCellPos; cellpos--) {
            XWPFTableCell cell = tableRow.getCell(cellpos);
            if (cell != null) {
                CTTc ctTc = cell.getCTTc();
                if (ctTc != null) {
                    ctTc.newCursor().removeXml();
                }
            }
            tableRow.removeCell(cellpos);
        }
        firstTableRow = false;
        tableRow = null;
        tableCellPos = 0;
        tableHeaderRows = 0;
    }

    /**
     * The first call after createTable reuses row 0; later calls append rows. rowheight is divided
     * by 10 to give cm and applied as an exact height when not negative. Cells are only added up
     * to columnCount, never removed.
     */
    public XWPFTableRow addTableRow(XWPFTable t, int columnCount, int rowheight) {
        XWPFTableRow row = firstTableRow ? t.getRow(0) : t.createRow();

        if (rowheight >= 0) {
            row.setHeight(ReportGenerator.cmToUnits(((double) rowheight) / 10).intValue());
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);        
        }

        int countCells = row.getTableCells().size();
        for (int ii = countCells; ii < columnCount; ii++) {
            row.addNewTableCell();
        }
        firstTableRow = false;
        return row;
    }

    /**
     * columnWidth holds percentages of a 16 cm width: 25 gives cmToUnits(16) × 25 / 100, i.e. 4 cm
     * in table units. Cells are added first so each index has a cell to size.
     */
    public XWPFTableRow addTableRow(XWPFTable t, float[] columnWidth, int rowheight) {
        XWPFTableRow row = firstTableRow ? t.getRow(0) : t.createRow();

        if (rowheight >= 0) {
            row.setHeight(ReportGenerator.cmToUnits(((double) rowheight) / 10).intValue());
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);        
        }       
        
        int countCells = row.getTableCells().size();
        for (int ii = countCells; ii < columnWidth.length; ii++) {
            row.addNewTableCell();
        }

        for (int ii = 0; ii < columnWidth.length; ii++) {
            XWPFTableCell cell = row.getCell(ii);
            CTTblWidth cellWidth = cell.getCTTc().addNewTcPr().addNewTcW();
            BigInteger width = BigInteger.valueOf(
                    (int) (cmToUnits(16.0).doubleValue() * columnWidth[ii] / 100.0)
            );
            cellWidth.setW(width);
        }
        firstTableRow = false;
        return row;
    }

    public XWPFParagraph setTableCellContent(XWPFTableRow row, int col, String text) {
        return setTableCellContent(row, col, text, FORMAT_TEXT);
    }

    /**
     * Replaces the cell's first paragraph. An empty string is written as "-", null text leaves a
     * formatted empty paragraph, and a column beyond the row's cells returns null.
     */
    public XWPFParagraph setTableCellContent(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        if (col < row.getTableCells().size()) {
            row.getCell(col).removeParagraph(0);
            XWPFParagraph p = row.getCell(col).addParagraph();
            if ("".equals(text)) {
                text = "-";
            }
            setParagraphContent(p, text, format);
            return p;
        }
        return null;
    }

    /**
     * Appends a paragraph after the cell's existing ones; a column outside the row returns null.
     */
    public XWPFParagraph addTableCellContent(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        if (col < row.getTableCells().size()) {
            XWPFParagraph p = row.getCell(col).addParagraph();
            setParagraphContent(p, text, format);
            return p;
        }
        return null;
    }

    /**
     * The first paragraph is removed and p takes its place; a column outside the row is ignored.
     */
    public void setTableCellParagraph(XWPFTableRow row, int col, XWPFParagraph p) {
        if (col < row.getTableCells().size()) {
            row.getCell(col).removeParagraph(0);
            row.getCell(col).setParagraph(p);
        }
    }

    public void addTableCellParagraph(XWPFTableRow row, int col, XWPFParagraph p) {
        if (col < row.getTableCells().size()) {
            row.getCell(col).addParagraph(p);
        }
    }

    /**
     * Replaces the first paragraph with an empty one and returns it for the caller to fill.
     */
    public XWPFParagraph setTableCellParagraph(XWPFTableRow row, int col, String text, int format) {
        if (col < row.getTableCells().size()) {
            row.getCell(col).removeParagraph(0);
            return row.getCell(col).addParagraph();
        }
        return null;
    }

    /**
     * Appends an empty paragraph for the caller to fill; a column outside the row returns null.
     */
    public XWPFParagraph addTableCellParagraph(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        if (col < row.getTableCells().size()) {
            return row.getCell(col).addParagraph();
        }
        return null;
    }

    /**
     * Entry ii goes to column ii; entries beyond the row's cells are skipped, because
     * setTableCellContent returns null for them.
     */
    public void setTableRowContent(XWPFTableRow row, String[] content, ParagraphFormat format) {
        for (int ii = 0; ii < content.length; ii++) {
            setTableCellContent(row, ii, content[ii], format);
        }
    }

    /**
     * Collects the "#!#tabelle.name#!#" markers of the template's body paragraphs and table cells
     * into contentTables, without changing the document; getTableNames then returns their names.
     */
    public void analyseReportTemplate() {
        // Top-level table cells are added so markers inside template tables are found too.
        ArrayList<XWPFParagraph> paras = new ArrayList<>(document.getParagraphs());
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow rw : table.getRows()) {
                for (XWPFTableCell cell : rw.getTableCells()) {
                    paras.addAll(cell.getParagraphs());
                }
            }
        }
        for (XWPFParagraph para : paras) {
            for (String p : Placeholder.getPlaceholders(para.getText())) {
                // Only names of exactly two dot-separated parts count, so "tabelle.plan" is kept
                // and "tabelle.a.b" is ignored.
                String[] split = p.split("\\.");
                if (split.length == 2 && "tabelle".equalsIgnoreCase(split[0])) {
                    contentTables.put(split[1], para);
                }
            }
        }
    }

    /**
     * Returns the live key set, so later markers found by updateParagraph show up in it as well.
     */
    public java.util.Set<String> getTableNames() {
        return contentTables.keySet();
    }

    /**
     * Ersetzt Placeholder mit echten Inhalten in einem Paragraph
     *
     * @param para
     */
    private void updateParagraph(XWPFParagraph para) {
        // sb is the paragraph text joined from all runs, and sbIndex holds each run's start offset
        // in sb. Runs without text get the offset of the preceding text run. For runs "x #!#ab",
        // ".cd#", "!#" the offsets are 0, 7 and 11.
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> sbIndex = new ArrayList<>();
        List<XWPFRun> runs = para.getRuns();
        int lastIndex = 0;
        for (XWPFRun run : para.getRuns()) {
            String ss = run.getText(0);
            if (ss != null) {
                sb.append(ss);
                lastIndex = sb.lastIndexOf(ss);
                sbIndex.add(lastIndex);
            } else {
                sbIndex.add(lastIndex);
            }
        }

        // Placeholders are handled from last to first; edits then only touch runs at or after the
        // current one, so the offsets recorded for earlier runs stay valid.
        ArrayList<String> phs = Placeholder.getPlaceholders(sb.toString());
        int searchFrom = sb.length();
        for (int ii = phs.size() - 1; ii >= 0; ii--) {
            // richtig ersetzen! muss aber umgekehrt sein...
            String ph = "#!#" + phs.get(ii) + "#!#";
            // searchFrom moves in front of each match, so a placeholder that occurs twice is
            // matched to two different occurrences.
            int idx1 = sb.toString().lastIndexOf(ph, searchFrom);
            int idx2 = idx1 + ph.length();
            searchFrom = idx1 - 1;
            int runIdx1 = 0;
            int runIdx2 = 0;
            int lastSbIndex = -1;
            // runIdx1 is the last run starting at or before the placeholder, and runIdx2 the last
            // run starting before its end; runs sharing the previous start offset are skipped. In
            // the example, "#!#ab.cd#!#" has idx1 2 and idx2 13, giving runIdx1 0 and runIdx2 2.
            for (int jj = 0; jj < sbIndex.size(); jj++) {
                boolean sameSbIndex = (sbIndex.get(jj) == lastSbIndex);
                if (sbIndex.get(jj) <= idx1 && !sameSbIndex) {
                    runIdx1 = jj;
                }
                if (sbIndex.get(jj) < idx2 && !sameSbIndex) {
                    runIdx2 = jj;
                }
                lastSbIndex = sbIndex.get(jj);
            }

            // run1: Startposition
            String run1Text = null;
            XWPFRun run1 = null;
            int run1TextIndex = 0;
            // A start run without text is skipped by moving both indices on to the next run.
            while (run1Text == null && runIdx1 < runs.size()) {
                run1 = runs.get(runIdx1);
                run1Text = run1.getText(0);
                run1TextIndex = idx1 - sbIndex.get(runIdx1);
                if(run1Text == null) {
                    runIdx1++;
                    runIdx2++;
                }
            } 

            // The start run keeps its text before the placeholder and receives the whole
            // placeholder, here "x #!#ab.cd#!#". If the placeholder lies within this run alone, the
            // text after it stays as well.
            String run1Rest = runIdx2 > runIdx1 ? "" : run1Text.substring(run1TextIndex + ph.length());
            run1.setText(run1Text.substring(0, run1TextIndex) + ph + run1Rest, 0);
            run1.getText(0);

            // alle Zwischenruns auf "" setzen
            for (int jj = runIdx1 + 1; jj < runIdx2; jj++) {
                // Runs that lay wholly inside the placeholder are emptied, e.g. ".cd#" in the
                // example.
                runs.get(jj).setText("", 0);
            }

            // run2: Endposition
            if (runIdx2 > runIdx1) {
                // The end run keeps only its text after the placeholder: "!#" minus its first 13 −
                // 11 = 2 characters becomes "".
                XWPFRun run2 = runs.get(runIdx2);
                String run2Text = run2.getText(0);
                String run2TextSub = run2Text.substring(idx2 - sbIndex.get(runIdx2));
                run2.setText(run2TextSub, 0);
            }
        }

        // nun die LD- und Tabellen-DS einsetzen
        if (!phs.isEmpty()) {
            // Markers are recognised only when the joined run text starts with them, or for liste1
            // and signatures equals them exactly.
            for (XWPFRun run : para.getRuns()) {
                String t = run.getText(0);
                if (t == null) {
                    continue;
                }

                if (t.toLowerCase().startsWith("#!#tabelle.")) {
                    // "#!#tabelle.plan#!#" yields "tabelle.plan" and thus the key "plan".
                    String tablename = t.substring(3, t.indexOf("#!#", 4));
                    String[] split = tablename.split("\\.");

                    if (split.length == 2) {
                        contentTables.put(split[1], para);
                    }
                }
                else if (t.toLowerCase().startsWith("#!#bilderliste")) {
                    // For "#!#bilderliste-4;10#!#" the count is "4" and the size "10". Without ";"
                    // the count runs from "-" to the next "#", and the size text is empty because
                    // the run starts with "#". Util.parseInt and Util.parseFloat get 0 and 12 as
                    // fallbacks.
                    imagelistParagraph = para;
                    
                    // attributes: Anzahl Bilder pro Seite, Größe
                    int idx2 = t.indexOf(";");
                    int idx1 = t.indexOf("-");
                    String countString = "0";
                    if (idx1 > 0) {
                        countString = idx2 > idx1 ? t.substring(idx1 + 1, idx2) : t.substring(idx1 + 1).split("#")[0];
                    }
                    
                    imagelistCountPerPage = Util.parseInt(countString, 0);
                    String sizeString = t.substring(idx2 + 1).split("#")[0];
                    imagelistImagesize = Util.parseFloat(sizeString, 12f);
                }
                
                if ("#!#liste1#!#".equalsIgnoreCase(t)) {
                    specificContentPara = para;
                    run.setText("", 0);
                }

                if ("#!#signature#!#".equalsIgnoreCase(t)
                        || "#!#unterschriften#!#".equalsIgnoreCase(t)) {
                    run.setText("", 0);
                    this.signatureParagraph = para;
                }

                // check if sorting is defined in report
                if (t.toLowerCase().contains("#!#param.sort")) {
                    // A "param.sort=key" placeholder is removed from t, and the part after "="
                    // becomes the report's special sort via the shared placeholder mapping.
                    ArrayList<String> placeholders = Placeholder.getPlaceholders(t);
                    for (String ph : placeholders) {
                        if (ph.startsWith("param.sort")) {
                            t = t.replaceAll("#!#" + ph + "#!#", "");
                            String[] split = ph.split("=");
                            if (split.length > 1) {
                                this.setSpecialSort(
                                        Placeholder.getSortString(
                                                split[1], WordReportGenerator.placeholder.getMapping(), null)
                                );
                            }
                        }
                    }

                }

                // Image placeholders add their pictures to the run before its text is replaced. A
                // multi-line replacement keeps its first line at text position 0 and adds each
                // further line after a break; a null result clears the text.
                loadImages(run);
                String replaceText = this.ph.apply(t, null, null, null, null);
                if (replaceText != null) {
                    String[] lines = replaceText.split("\n");
                    // Set first text of the run replacing the existing text
                    run.setText(lines[0], 0);
                    for (int i = 1; i < lines.length; i++) {
                        run.addBreak();
                        run.setText(lines[i]);
                    }
                } else {
                    run.setText(null, 0);
                }
            }
        }
    }
    
    /**
     * Each signature gets its image, scaled to a long side derived from 5 cm, or two blank lines
     * when there is no image file, followed by "name (function)" and two line breaks.
     */
    protected void addSignatures(XWPFParagraph para) {
        for (int ii = 0; ii < rep.signatures.size(); ii++) {
            ThemisSignature sig1 = rep.signatures.get(ii);
            XWPFRun run = para.createRun();
            if (sig1.getSignatureFile() != null && sig1.getSignatureFile().exists()) {
                addImageToRun(run, null, sig1.getSignatureFile(), ReportGenerator.cmToPixel(5.0f), null);
            } else {
                run.addCarriageReturn();
                run.addCarriageReturn();
            }

            run.addCarriageReturn();

            run = para.createRun();

            StringBuilder sb = new StringBuilder();
            sb.append(sig1.getName());
            if (sig1.hasFunction()) {
                sb.append(" (").append(sig1.getFunction()).append(")");
            }
            run.setText(sb.toString());
            run.addCarriageReturn();
            run.addCarriageReturn();
        }
    }

    /**
     * Builds a three-column table of 40 %, 20 % and 40 % of the usable page width at
     * currentParagraph. The first row holds today's date in the project time zone. Signatures then
     * follow in pairs, one image row and one name row each.
     */
    protected void addSignatures2(XWPFParagraph para) {

        float pageWidth = getPageWidth();

        float[] widths = new float[]{pageWidth * 0.40f, pageWidth * 0.2f, pageWidth * 0.40f};
        createTable(widths, 0);
        createCell(-1);
        XWPFParagraph p = tableCell.addParagraph();
        addParagraphLines(p, "Datum: " + Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()));
        createCell(-1);
        createCell(-1);
        this.completeTableRow();
        // Rounded up: three signatures give two pairs, and the second pair has no right-hand
        // signature, so its cells stay empty.
        int sigRows = (this.rep.signatures.size() + 1) / 2;
        for (int ii = 0; ii < sigRows; ii++) {
            ThemisSignature sig1 = this.rep.signatures.get(ii * 2);
            ThemisSignature sig2 = null;
            if (rep.signatures.size() > ii * 2 + 1) {
                sig2 = this.rep.signatures.get(ii * 2 + 1);
            }

            // Without a layout cell no borders or row height are set; the image is scaled from 7
            // cm.
            this.createImageCell(null, null, sig1.getSignatureFile(), 7f, null);
            this.createCell(-1);
            if (sig2 != null) {
                this.createImageCell(null, null, sig2.getSignatureFile(), 7f, null);
            } else {
                this.createCell(-1);
            }
            this.completeTableRow();
            StringBuilder sb = new StringBuilder();
            sb.append(sig1.getName());
            if (sig1.hasFunction()) {
                sb.append(" (").append(sig1.getFunction()).append(")");
            }
            this.createCell(-1);
            p = tableCell.addParagraph();
            addParagraphLines(p, sb.toString());
            this.createCell(-1);

            if (sig2 != null) {
                sb = new StringBuilder();
                sb.append(sig2.getName());
                if (sig2.hasFunction()) {
                    sb.append(" (").append(sig2.getFunction()).append(")");
                }
                this.createCell(-1);
                p = tableCell.addParagraph();
                addParagraphLines(p, sb.toString());
            } else {
                this.createCell(-1);
            }
            this.completeTableRow();

        }
    }

}
