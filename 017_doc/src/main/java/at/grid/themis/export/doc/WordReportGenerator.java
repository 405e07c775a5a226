/*
 * Builds a Word report with Apache POI, starting from the specification's template file when it
 * exists and from an empty document otherwise. createReport first passes every paragraph of the
 * body, of body-table cells, of footers and of headers through updateParagraph. That step joins
 * placeholders split across runs, records anchor paragraphs for named tables, the image list and
 * the liste1 list, and replaces the remaining placeholder text. Tables, the image list and the
 * subclass's list content are then inserted at those anchors, and the document is written out.
 * Table building shares the table, tableRow, tableCell and tableCellPos fields: createTable comes
 * first, then one createCell call per cell, then completeTableRow to close each row.
 */
package at.grid.themis.export.doc;

import at.grid.cms.content.UploadItem;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.util.Dimension;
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
import org.netbeans.api.progress.ProgressHandle;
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
 * Class for Reports with POI API.
 *
 */
public class WordReportGenerator extends ReportGenerator {

    /**
     * Table name with its anchor paragraph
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
     * Paragraph Formats
     */
    public final ParagraphFormat FORMAT_HEADING = new ParagraphFormat(14, true, true, 300);
    /**
     * Constructor arguments are font size in points, bold, underline and spacing; the spacing goes
     * to setSpacingBefore and setSpacingAfter, which take twentieths of a point, so 200 is 10 pt
     * above and below.
     */
    public final ParagraphFormat FORMAT_HEADING2 = new ParagraphFormat(12, true, false, 200);
    /**
     * Default format for plain text: used by addParagraph(String), addRun(p, text) and
     * setTableCellContent without a format.
     */
    public final ParagraphFormat FORMAT_TEXT = new ParagraphFormat(10, false, false, 100);
    /**
     * Default for table cells that have no LayoutCell and for image cells; 100 gives 5 pt spacing
     * before and after.
     */
    public final ParagraphFormat FORMAT_SMALLTEXT = new ParagraphFormat(8, false, false, 100);
    public final ParagraphFormat FORMAT_SMALLTEXT_BOLD = new ParagraphFormat(8, true, false, 100);
    public final ParagraphFormat FORMAT_BOLD = new ParagraphFormat(10, true, false, 100);
    /**
     * Every run built by addRun(p, text, format) gets this font family. Runs from the coloured
     * addRun overload and runs made directly with createRun do not.
     */
    public final static String FORMAT_FONT = "Tahoma";

    //POI
    XWPFDocument document;

    //table
    boolean firstTableRow = true;

    //number of header rows for current table
    int tableHeaderRows = 0;

    /**
     * paragraph for adding info or detail content list
     */
    XWPFParagraph specificContentPara = null;

    /**
     * Current Paragraph used to create table table with current paragraph as
     * anchor. Table will be added before the current paragraph.
     */
    protected XWPFParagraph currentParagraph = null;
    /**
     * Table to be created at the appropriate paragraph
     */
    HashMap<String, XWPFParagraph> contentTables = new HashMap<>();
    /**
     * Paragraph for image list
     */
    protected XWPFParagraph imagelistParagraph = null;
    /**
     * Size handed to cmToPixel for each image in the image list. It stays -1 until a bilderliste
     * placeholder sets it, and when no size can be read, 12 is the fallback given to
     * Util.parseFloat.
     */
    protected float imagelistImagesize = -1;
    /**
     * Number of images until next page break
     */
    int imagelistCountPerPage = 0;
    /**
     * Placeholder Parser Class
     */
    public static Placeholder placeholder;

    /**
     * The stream is read fully into the XWPFDocument before it is closed, so the template file
     * itself is never modified; output goes only to the file given to writeToFile.
     */
    public WordReportGenerator(ReportSpecification rep) throws FileNotFoundException, IOException {
        super(rep);
        // A path that is missing or that names a directory falls back to an empty document, which
        // then holds only content added by code.
        if (rep.templateDocFile != null && rep.templateDocFile.isFile()) {
            //load existing file
            FileInputStream is = new FileInputStream(rep.templateDocFile);
            document = new XWPFDocument(is);
            is.close();
        } else {
            document = new XWPFDocument();
        }

    }

    /**
     * Runs the whole export in a fixed order. Placeholders are replaced in body, table, footer and
     * header paragraphs first, because that pass records the anchor paragraphs. Tables, the image
     * list and the specific list are then filled in at those anchors, the file is written, and the
     * filter is reset. phFrom and phTo bound the progress range.
     */
    public void createReport(File destinationFile, ProgressHandle progressHandle, int phFrom, int phTo) throws IOException {
        this.progress = progressHandle;
        this.progressFrom = phFrom;
        this.progressTo = phTo;
        if (progress != null) {
            progress.setDisplayName("Bericht wird erzeugt");
        }
        // Progress starts at the lower bound of the range the caller gave.
        progressCurrent = progressFrom;

        // The Placeholder instance is static and shared by all generators. It is created once and
        // afterwards only rebound to this generator's specification, and its special placeholders
        // are cleared before each run.
        if (this.placeholder == null) {
            this.placeholder = new Placeholder(this.rep);
        } else {
            this.placeholder.setReportSpecification(this.rep);
        }
        placeholder.clearSpecialPlaceholder();

        ThemisFilter filter = app.getFilter();
        // Filter triggers stay off while the report is generated and are turned back on only at
        // the very end, after clearAll.
        filter.setTriggerEnabled(false);

        //replacement of Placeholders
        for (XWPFParagraph para : document.getParagraphs()) {
            // Body paragraphs: table, image-list and liste1 anchors are recorded here as a side
            // effect.
            updateParagraph(para);
        }
        // tables
        for (XWPFTable table : document.getTables()) {
            // Paragraphs inside cells of top-level body tables are handled the same way; tables
            // nested inside cells are not walked.
            for (XWPFTableRow rw : table.getRows()) {
                for (XWPFTableCell cell : rw.getTableCells()) {
                    for (XWPFParagraph para2 : cell.getParagraphs()) {
                        updateParagraph(para2);
                    }
                }
            }
        }
        // Footers and headers get the same replacement, so page-number or title placeholders there
        // are resolved too.
        for (XWPFFooter footer : document.getFooterList()) {
            for (XWPFParagraph paraFooter : footer.getParagraphs()) {
                paraFooter.getText();
                updateParagraph(paraFooter);
            }
        }

        for (XWPFHeader header : document.getHeaderList()) {
            for (XWPFParagraph paraHeader : header.getParagraphs()) {
                paraHeader.getText();
                updateParagraph(paraHeader);
            }
        }

        //tabellen
        for (String tablename : contentTables.keySet()) {
            // Each recorded table name maps to the paragraph that held its placeholder. That
            // paragraph becomes currentParagraph so the table is inserted in front of it, and only
            // run 0 of the anchor is dropped. HashMap key order is unspecified, but each table has
            // its own anchor, so order does not affect placement.
            currentParagraph = contentTables.get(tablename);
            //remove text
            currentParagraph.removeRun(0);
            // The inherited createTable(String) builds the named table through the overrides
            // below, which insert at currentParagraph.
            createTable(tablename);
        }

        //image lists
        if (this.imagelistParagraph != null) {
            this.currentParagraph = this.imagelistParagraph;
            // The image-list paragraph becomes the running insertion point, and its first run is
            // removed before images are appended.
            this.currentParagraph.removeRun(0);
            // Maps upload id to image number, as collected by the inherited ph during replacement.
            HashMap<Long, Integer> imageIds = this.ph.getImageIds();

            //sort by value
            Map<Long, Integer> imageIdsSorted = sortByValue(imageIds);
            // sortByValue orders entries by ascending image number, so the list shows image #1, #2
            // and so on in turn.
            int count = 0;
            for (Long uploadId : imageIdsSorted.keySet()) {
                Integer number = imageIds.get(uploadId);
                // The file is resolved through UploadItem. Drawings stored for the upload are
                // rendered into the image by addImageToRun.
                UploadItem item = new UploadItem(project, uploadId);
                File imageFile = item.getFile();

                XWPFRun run = currentParagraph.createRun();
                // The cm size from the bilderliste placeholder is turned into a pixel long side
                // before rendering.
                this.addImageToRun(run, project.getDrawings(uploadId), imageFile, ReportGenerator.cmToPixel(imagelistImagesize));
                // Carriage return between picture and caption; the caption then goes into a
                // separate run of the same paragraph.
                run.addCarriageReturn();
                run = currentParagraph.createRun();
                run.setText("Bild #" + number);
                // With 4 images per page, count 4, 8 and so on open a paragraph marked
                // page-break-before and then a further one for the next image. Otherwise every
                // image just moves to its own new paragraph. A count of 0 never breaks pages.
                count++;
                //new page if necessary
                if (imagelistCountPerPage > 0 && count % imagelistCountPerPage == 0) {
                    createNextParagraph();
                    this.addPagebreak();
                } else {
                    createNextParagraph();
                }
            }

        }

        //content for liste1
        if (specificContentPara != null) {
            // The liste1 run was already blanked during replacement; it is removed here.
            // addSpecificContent then inserts its paragraphs in front of this paragraph.
            specificContentPara.removeRun(0);
            addSpecificContent(destinationFile, filter, getSort());
        }

        // The document is written before the filter is cleared, so the file is complete before any
        // filter state changes.
        writeToFile(destinationFile);

        // Clears filter criteria and re-enables triggers that were disabled at the start.
        filter.clearAll();
        filter.setTriggerEnabled(true);
    }

    /**
     * Sort Hashmap by value for imageIds statistic
     *
     * @param <K>
     * @param <V>
     * @param map with <imageId, number>
     * @return map sorted by number value
     */
    public static <K, V extends Comparable<? super V>> Map<K, V>
            sortByValue(Map<K, V> map) {
        // Entries are copied to a list so they can be sorted; the input map is not changed.
        List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        // List.sort is stable, so entries with equal values keep the input map's iteration order.
        list.sort(Map.Entry.<K, V>comparingByValue());

        // LinkedHashMap keeps insertion order, e.g. {7=3, 2=1, 9=2} comes back as {2=1, 9=2, 7=3}.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * This function is called once for the detail content list and should be
     * implemented for the using class.<br/> Use {@link WordReportGenerator#addParagraph}
     * to add content of current list (e.g. all info profile items). This will
     * be placed at the position where the #!#liste1#!# placeholder was
     * found.
     *
     * @param destinationFile
     * @param filter
     * @param sort
     */
    public void addSpecificContent(File destinationFile, ThemisFilter filter, String sort) {
    }

    /**
     * Add a paragraph to current Paragraph
     *
     * @param text
     * @param format using Declaration Paragraphformat or own (depending on the
     * tag in the word template)
     * @return
     */
    public XWPFParagraph addParagraph(String text, ParagraphFormat format) {
        XWPFParagraph newP;
        // Without a liste1 anchor the paragraph is appended at the document end. With one,
        // insertNewParagraph puts it directly in front of that anchor, so successive calls appear
        // in call order above it.
        if (specificContentPara == null) {
            newP = document.createParagraph();
        } else {
            XmlCursor cursor = specificContentPara.getCTP().newCursor();
            newP = document.insertNewParagraph(cursor);
        }
        // Applies spacing and font from format, then splits the text into tab and line runs.
        setParagraphContent(newP, text, format);
        return newP;

    }

    /**
     * Variant that uses a Word paragraph style id from the template instead of a ParagraphFormat.
     * Its runs come from addRunWithOptionalBackground, so ### markers produce highlighted runs.
     */
    public XWPFParagraph addParagraph(String text, String format) {
        XWPFParagraph newP;
        if (specificContentPara == null) {
            newP = document.createParagraph();
        } else {
            XmlCursor cursor = specificContentPara.getCTP().newCursor();
            newP = document.insertNewParagraph(cursor);
        }
        if (format != null) {
            // A null style leaves the paragraph with the document's default style.
            newP.setStyle(format);
        }
        setParagraphContent(newP, text);
        return newP;

    }

    /**
     * Each tab-separated segment is written through addParagraphLines, with a tab run between
     * segments: "a\tb" gives run "a", tab run, run "b". Null text adds nothing.
     */
    public void setParagraphContent(XWPFParagraph p, String text) {
        int ii;
        if (text != null) {
            //tabulators
            String tabs[] = text.split("\t");
            addParagraphLines(p, tabs[0]);

            // String.split drops trailing empty parts, so a trailing tab in the text produces no
            // tab run.
            for (ii = 1; ii < tabs.length; ii++) {
                p.createRun().addTab();

                addParagraphLines(p, tabs[ii]);
            }
        }
    }

    private void addParagraphLines(XWPFParagraph p, String text) {
        int ii;
        if (text != null) {
            // Lines become runs separated by line-break runs inside one paragraph, not separate
            // paragraphs.
            String lines[] = text.split("\n");
            // A text made only of newlines splits into an empty array ("\n" gives length 0), so
            // the whole text is kept as one line.
            if (lines.length == 0) {
                lines = new String[]{text};
            }
            addRunWithOptionalBackground(p, lines[0]);

            for (ii = 1; ii < lines.length; ii++) {
                // Break run before every line after the first, so "x\ny" is written as run "x",
                // break, run "y".
                p.createRun().addBreak();
                addRunWithOptionalBackground(p, lines[ii]);
            }
        }
    }

    /**
     * Formatted counterpart: spacing is set on the paragraph and every line run gets the font
     * settings of format.
     */
    private void addParagraphLines(XWPFParagraph p, String text, ParagraphFormat format) {
        int ii;
        if (text != null) {
            // Spacing is applied only when text is non-null; with null the paragraph is left
            // unchanged.
            setParagraphFormat(p, format);

            //line breaks
            String lines[] = text.split("\n");
            if (lines.length == 0) {
                lines = new String[]{text};
            }
            addRun(p, lines[0], format);

            for (ii = 1; ii < lines.length; ii++) {
                p.createRun().addBreak();
                addRun(p, lines[ii], format);
            }
        }
    }

    /**
     * Text between ### markers is shaded yellow: "a###b###c" gives plain "a", yellow "b" and plain
     * "c". A leading marker such as "###b" first yields an empty plain run, so "b" is still
     * yellow.
     */
    public void addRunWithOptionalBackground(XWPFParagraph p, String text) {
        if (text == null) {
            return;
        }
        String runs[] = text.split("###");
        boolean yellow = false;
        for (String r : runs) {
            if (yellow) {
                // Shaded runs come from the colour overload and get no font family, size or bold
                // settings, unlike the plain runs in FORMAT_TEXT.
                this.addRun(p, r, "FFFF00");
            } else {
                this.addRun(p, r);
            }
            yellow = !yellow;
        }
    }

    /**
     * The colour is an RRGGBB hex fill; null gives an unshaded run with no formatting at all.
     */
    public XWPFRun addRun(XWPFParagraph p, String txt, String color) {
        XWPFRun run = p.createRun();
        run.setText(txt);
        if (color != null) {

            // Shading with pattern CLEAR and pattern colour auto, so only the fill colour shows
            // behind the text.
            CTShd cTShd = run.getCTR().addNewRPr().addNewShd();
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill(color);
        }
        return run;
    }

    /**
     * Empty Paragraph
     *
     * @return
     */
    public XWPFParagraph addParagraph() {
        // null resolves to addParagraph(String), so the empty paragraph still gets FORMAT_TEXT
        // spacing but no runs.
        return addParagraph(null);
    }

    /**
     * Add text with 10pt font
     *
     * @param text
     * @return
     */
    public XWPFParagraph addParagraph(String text) {
        return addParagraph(text, FORMAT_TEXT);
    }

    public void setParagraphContent(XWPFParagraph p, String text, ParagraphFormat format) {
        int ii;

        // Spacing is set even when text is null, so an empty paragraph still takes the format's
        // vertical spacing.
        setParagraphFormat(p, format);

        if (text != null) {
            //tabulators
            String tabs[] = text.split("\t");
            // Tab splitting works as in the unformatted overload, but every run carries the
            // format's font settings.
            addParagraphLines(p, tabs[0], format);

            for (ii = 1; ii < tabs.length; ii++) {
                p.createRun().addTab();

                addParagraphLines(p, tabs[ii], format);

            }
        }
    }

    public void writeToFile(File f) throws FileNotFoundException, IOException {
        // Overwrites any existing file at f; the stream is closed after POI has written the whole
        // package.
        FileOutputStream out = new FileOutputStream(f);
        document.write(out);
        out.close();

    }

    /**
     * Search for image placeholders in the run and add the first upload of
     * each placeholder as picture
     *
     * @param run
     * @return
     */
    public String loadImages(XWPFRun run) {
        // Reads only text slot 0 of the run. Each placeholder in it that resolves to at least one
        // upload with a readable file adds that upload's first image to the same run. The text is
        // returned unchanged, so replacement happens in the caller.
        String text = run.getText(0);

        ArrayList<String> placeholders = Placeholder.getPlaceholders(text);

        for (String ph : placeholders) {
            ArrayList<UploadItem> uploads = this.placeholder.getPlaceholderUploads(ph, null, null, null);
            if (uploads != null && !uploads.isEmpty()) {
                UploadItem item = uploads.get(0);
                File f = item.getFile();

                if (f != null && f.isFile()) {
                    try {
                        // Image width in cm from the placeholder's value, 8 cm by default.
                        float imgSizeCm = Placeholder.getPlaceholderValue(ph, 8f);

                        // Images whose size cannot be read are skipped silently.
                        Dimension imageSize = Util.getImageSize(f);
                        if (imageSize != null) {
                            // 360000 EMU per cm: 8 cm gives 2,880,000 EMU.
                            float imgSizeX = (int) (360000 * imgSizeCm);
                            // Height keeps the aspect ratio: an 800x600 image at 8 cm wide becomes
                            // 2,160,000 EMU, i.e. 6 cm high.
                            float imgSizeY = imageSize.height * imgSizeX / imageSize.width;
                            FileInputStream is = new FileInputStream(f);
                            // The picture is always declared as JPEG, whatever the file's real
                            // format.
                            run.addPicture(is, XWPFDocument.PICTURE_TYPE_JPEG, f.getName(), (int) imgSizeX,
                                    (int) (imgSizeY));
                            is.close();
                        }

                    } catch (FileNotFoundException ex) {
                        // Read or format errors are only logged; the placeholder text is still
                        // replaced afterwards.
                        project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
                    } catch (InvalidFormatException ex) {
                        project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
                    } catch (IOException ex) {
                        project.getLogger().severe("Error while adding image to document: " + ex.getMessage());
                    }
                }
            }

        }
        return text;
    }

    /**
     * Max. page width in centimeter
     *
     * @return
     */
    @Override
    protected float getPageWidth() {
        //in units
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        // A missing section, page size or margin element is created on the document, so this call
        // can add empty elements to it.
        if (sectPr == null) {
            sectPr = document.getDocument().getBody().addNewSectPr();
        }

        CTPageSz pageSize = sectPr.getPgSz();
        if (pageSize == null) {
            pageSize = sectPr.addNewPgSz();
        }
        // Width and margins are converted with the inherited unitsToCm. A 21 cm page with 2.5 cm
        // margins gives 16 cm of usable width.
        float widthCm = unitsToCm(pageSize.getW());

        float marginLeft = 2.5f;
        float marginRight = 2.5f;
        CTPageMar pgMar = sectPr.getPgMar();
        if (pgMar == null) {
            pgMar = sectPr.addNewPgMar();
        }
        // Margins always come from the document; the 2.5 cm initial values never reach the result.
        marginLeft = unitsToCm(pgMar.getLeft());
        marginRight = unitsToCm(pgMar.getRight());
        return widthCm - marginLeft - marginRight;
    }

    /**
     * Set a Tab Stop
     *
     * @param p
     * @param pos
     */
    public void setTab(XWPFParagraph p, BigInteger pos) {
        // Appends a left-aligned tab stop at pos, given in twentieths of a point, e.g. 2835 is
        // about 5 cm. Earlier tab stops of the paragraph are kept, so repeated calls add more
        // stops.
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
        oTabStop.setPos(pos);
    }

    private void setParagraphFormat(XWPFParagraph p, ParagraphFormat format) {
        // Spacing before and after are equal. Only the line rule is set to EXACT; the line height
        // value itself is left as it was.
        p.setSpacingAfter(format.spacing);
        p.setSpacingBefore(format.spacing);
        p.setSpacingLineRule(LineSpacingRule.EXACT);
    }

    public void setSingleLineSpacing(XWPFParagraph para) {

        // Properties and spacing elements are created when missing so the values below always have
        // somewhere to go.
        CTPPr ppr = para.getCTP().getPPr();
        if (ppr == null) {
            ppr = para.getCTP().addNewPPr();
        }
        CTSpacing spacing = ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
        // Zero space before and after the paragraph.
        spacing.setAfter(BigInteger.valueOf(0));
        spacing.setBefore(BigInteger.valueOf(0));
        spacing.setLineRule(STLineSpacingRule.AUTO);

        // With rule AUTO the line value counts 240ths of a line, so 240 means single spacing.
        spacing.setLine(BigInteger.valueOf(240));
    }

    public XWPFRun addRun(XWPFParagraph p, String text) {
        return addRun(p, text, FORMAT_TEXT);
    }

    public XWPFRun addRun(XWPFParagraph p, String text, ParagraphFormat format) {
        XWPFRun r = p.createRun();
        // Font family, size, bold and underline come from the format; colour and shading are left
        // at their defaults.
        r.setFontFamily(FORMAT_FONT);
        r.setFontSize(format.fontsize);
        r.setBold(format.bold);
        r.setUnderline(format.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        r.setText(text);
        return r;
    }

    @Override
    public void addTable() {

    }

    /**
     * Add pagebreak at the current position
     *
     */
    @Override
    protected void addPagebreak() {
        // With no insertion point, a paragraph with page-break-before is appended at the end.
        // Otherwise the current paragraph is marked to start a new page, and a fresh paragraph
        // after it becomes the insertion point, so later content follows on that page.
        XWPFParagraph p = currentParagraph;
        if (p == null) {
            p = document.createParagraph();
            p.setPageBreak(true);
        } else {
            currentParagraph.setPageBreak(true);
            createNextParagraph();
        }
    }

    /**
     * Select the paragraph after the current position.
     */
    private void selectNextParagraph() {
        // Looks up the current paragraph among the body paragraphs and moves to the following one.
        // When it is last or not found, a new paragraph is appended. Paragraphs inside tables,
        // headers and footers are not in that list.
        if (currentParagraph != null) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (int ii = 0; ii < paragraphs.size(); ii++) {
                if (paragraphs.get(ii).equals(currentParagraph)) {
                    //return next paragraph after the current one
                    if (ii < paragraphs.size() - 1) {
                        currentParagraph = paragraphs.get(ii + 1);
                        return;
                    }
                }
            }
            //create new paragraph
            currentParagraph = document.createParagraph();
        }
    }

    /**
     * Insert a new paragraph after the current one
     */
    private void createNextParagraph() {
        // Moves the cursor past the current paragraph's end to the start of the next body element
        // and inserts there, so the new paragraph lands directly after the current one. It then
        // becomes currentParagraph.
        if (currentParagraph != null) {
            XmlCursor cursor = currentParagraph.getCTP().newCursor();
            // move behind the end of the current paragraph
            cursor.toEndToken();
            while (cursor.toNextToken() != XmlCursor.TokenType.START) {
            }

            currentParagraph = document.insertNewParagraph(cursor);
        }
    }

    @Override
    protected boolean hasTable() {
        // True between createTable and the next table, because table is never reset to null here.
        return table != null;
    }

    // current Table to be added
    protected XWPFTable table = null;
    /**
     * Row being filled. It is null after completeTableRow, which tells createCell to start a new
     * row.
     */
    protected XWPFTableRow tableRow = null;
    protected XWPFTableCell tableCell = null;
    /**
     * Column widths in cm as given to createTable, kept for the inherited table code.
     */
    protected float[] colWidthsCm;
    /**
     * Index of the next cell to fill in tableRow. createCell increments it and completeTableRow
     * resets it to 0.
     */
    protected int tableCellPos = 0;

    /**
     * Insert Table with specified number of columns with specified width (cm)
     *
     * @param colWidthCm
     * @param noOfHeaderRows
     */
    @Override
    protected void createTable(float colWidthCm[], int noOfHeaderRows) {
        // Creates a fixed-layout table across the full usable page width, directly before
        // currentParagraph or at the document end if there is none. Grid columns get the given
        // widths, and row 0 becomes the first row to fill, so it is expected to exist in the new
        // table.
        this.colWidthsCm = colWidthCm;

        //insert table at current position
        if (currentParagraph == null) {
            //create new
            table = document.createTable(0, 0);
        } else {
            XmlCursor cursor = currentParagraph.getCTP().newCursor();
            table = document.insertNewTbl(cursor);
        }
        // If POI cannot insert the table, an error dialog is shown and table keeps the null value
        // returned by POI.
        if (table == null) {
            app.getDialog().showErrorDialog("Fehler: Die Tabelle kann nicht erstellt werden.");
            return;
        }

        // Table width is page width minus margins, as computed by getPageWidth.
        float w = getPageWidth();

        CTTblPr tblPr = table.getCTTbl().getTblPr();
        if (tblPr == null) {
            tblPr = table.getCTTbl().addNewTblPr();
        }
        CTTblLayoutType tblLayout = table.getCTTbl().getTblPr().getTblLayout();
        if (tblLayout == null) {
            tblLayout = table.getCTTbl().getTblPr().addNewTblLayout();
        }

        // Fixed layout makes Word keep the grid widths instead of fitting columns to their
        // content.
        tblLayout.setType(STTblLayoutType.FIXED);
        CTTblWidth tblW = tblPr.getTblW();
        if (tblW == null) {
            tblW = tblPr.addNewTblW();
        }
        tblW.setType(STTblWidth.DXA);
        // DXA means twentieths of a point, the unit cmToUnits is expected to return.
        tblW.setW(cmToUnits(w));
        // Only left and right cell padding are set, 100 twentieths of a point each, i.e. 5 pt.
        table.setCellMargins(0, 100, 0, 100);

        CTTblGrid tblGrid = table.getCTTbl().getTblGrid();
        if (tblGrid == null) {
            tblGrid = table.getCTTbl().addNewTblGrid();
        }
        // Existing grid columns are reused and missing ones appended. Extra columns beyond
        // colWidthCm keep their old widths.
        int tblGridSize = tblGrid.getGridColList().size();
        for (int ii = 0; ii < colWidthCm.length; ii++) {
            CTTblGridCol tblGridCol;
            if (ii < tblGridSize) {
                tblGridCol = tblGrid.getGridColArray(ii);
            } else {
                tblGridCol = tblGrid.addNewGridCol();
            }
            tblGridCol.setW(cmToUnits(colWidthCm[ii]));

        }

        // Per-table state is reset. Row 0 of the new table is filled by the first createCell
        // calls, not by a new row.
        firstTableRow = true;
        this.tableHeaderRows = noOfHeaderRows;
        tableRow = table.getRow(0);
        // Row 0 is repeated at the top of each page whenever any header row is requested.
        if (noOfHeaderRows > 0) {
            tableRow.setRepeatHeader(true);
        }
    }

    private void createCell(double rowheightCM) {
        // A new row gets the height only when createCell makes it here. Row 0 from createTable is
        // not sized this way, and neither is an existing row, whatever height later cells pass.
        if (tableRow == null) {
            tableRow = table.createRow();
            // A negative height means no layout height, e.g. -1 / 10.0 = -0.1 is skipped.
            if (rowheightCM >= 0) {
                setTableRowHeight(tableRow, rowheightCM, true);
            }
        }

        // While the table has no more rows than tableHeaderRows, the current row is marked as a
        // repeating header row.
        if (table.getNumberOfRows() <= this.tableHeaderRows) {
            tableRow.setRepeatHeader(true);
        }

        // obtain the cell at the current position
        tableCell = tableRow.getCell(tableCellPos);
        // A cell already at this position, e.g. one copied from the row's column count by POI, is
        // reused; otherwise one is appended.
        if (tableCell == null) {
            tableCell = tableRow.createCell();

        }

        //delete paragraphs
        int paragraphs = tableCell.getParagraphs().size();
        // Every existing paragraph is removed, so the paragraph the caller adds next is the cell's
        // only content.
        for (int ii = 0; ii < paragraphs; ii++) {
            tableCell.removeParagraph(0);
        }
        // Advances to the next column, which completeTableRow later uses to find unused cells.
        tableCellPos++;
    }

    protected void createCell(LayoutCell l, Color cBG) {
        //set row height or get from layout
        LayoutRow r = l != null ? l.getRow() : null;
        // -1 marks a cell without a layout row and leads to no row height in createCell(double).
        int rowheight = -1;
        //row height is only applied when the row is created with its first cell
        if (r != null) {
            rowheight = r.getHeight();
        }

        // The layout height is divided by 10 and passed on as cm, e.g. 85 becomes 8.5.
        createCell(rowheight / 10.0);

        //border
        if (l != null) {
            // Borders and background are applied only for cells with a layout; cells without one
            // keep the table's defaults.
            CTTc ctTc = tableCell.getCTTc();
            CTTcPr tcPr = ctTc.getTcPr();
            if (tcPr == null) {
                tcPr = ctTc.addNewTcPr();
            }

            CTTcBorders bb = tcPr.getTcBorders();
            if (bb == null) {
                bb = tcPr.addNewTcBorders();
            }
            // All four sides get the same setting: single lines when the layout has a border, none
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

            // getRGB gives ARGB, and dropping the first two hex digits leaves RRGGBB: opaque
            // Color(255,200,0) becomes ffffc800 and then ffc800.
            if (cBG != null) {
                //background color as RRGGBB hex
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
     *
     * @param c cell content
     * @param l cell layout to set some options
     */
    @Override
    protected void createCell(String c, LayoutCell l, Color cBG) {
        // Without a layout, text uses FORMAT_SMALLTEXT and default alignment. With one, font size,
        // bold and underline come from the layout with 5 pt spacing, and only CENTER and RIGHT
        // change the alignment.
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
                default:
                    break;
            }
        }

        // Null content leaves one empty paragraph with no runs and no spacing in the cell.
        addParagraphLines(p, c, fmt);
    }

    @Override
    protected void createImageCell(
            LayoutCell cell, ArrayList<SimpleGeometry> drawings, File imageFile, float imageWidth) {
        // One paragraph with one run per cell. With no image file the run stays empty, so the cell
        // still exists in the row.
        createCell(cell, null);
        XWPFParagraph p = tableCell.addParagraph();
        setParagraphFormat(p, FORMAT_SMALLTEXT);
        XWPFRun run = p.createRun();

        if (imageFile != null) {
            // The width in cm becomes the pixel long side used by addImageToRun.
            addImageToRun(run, drawings, imageFile, ReportGenerator.cmToPixel(imageWidth));
        }

    }

    @Override
    protected void createMultipleImageCell(
            LayoutCell l, ArrayList<ReportGenerator.ImageSpecification> imageUploadItems, float imageWidth, float cellWidth) {
        // All images share one paragraph, each in its own run, with a two-space run between
        // consecutive images.
        createCell(l, null);
        XWPFParagraph p = tableCell.addParagraph();
        setParagraphFormat(p, FORMAT_SMALLTEXT);
        XWPFRun run = p.createRun();
        boolean first = true;

        for (ReportGenerator.ImageSpecification spec : imageUploadItems) {
            // Specs without an upload item are skipped without a separator.
            if (spec.item == null) {
                continue;
            }
            File imageFile = spec.item.getFile();

            if (!first) {
                p.createRun().setText("  ");
                run = p.createRun();
            }
            // Set after the first item that has an upload, even when its file is null, so later
            // images still get a separator.
            first = false;

            // Drawings are looked up by the upload id and rendered into the image.
            if (imageFile != null) {
                addImageToRun(run, project.getDrawings(spec.item.getId()), imageFile, ReportGenerator.cmToPixel(imageWidth));
            }
        }

    }

    /**
     * The row height is set from cm and, when exact, fixed with rule EXACT so content cannot grow
     * the row. The TrPr height element read here is the one setHeight has just created.
     */
    private void setTableRowHeight(XWPFTableRow row, double hCM, boolean exact) {
        //turn of automatic increase
        int h = cmToUnits(hCM).intValue();
        row.setHeight(h);
        if (exact) {
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);
        }
    }

    private void addImageToRun(
            XWPFRun run, ArrayList<SimpleGeometry> drawings, File imageFile, float pixelLongSide) {
        try {
            //render drawings into the image
            InputStream is;
            // The long side is scaled from 72 to 300 dpi, e.g. 72 becomes 300 pixels. A
            // non-positive size passes 0 on to getImageWithDrawings.
            int imagePixel = pixelLongSide > 0 ? (int) (300 * pixelLongSide / 72.0f) : 0;
            BufferedImage bi = getImageWithDrawings(
                    imageFile, drawings, imagePixel);

            // With this image, convert it to bytes for input stream
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The rendered image is re-encoded as JPEG in memory, so the file on disk is left as
            // it is.
            ImageIO.write(bi, "jpeg", os);
            is = new ByteArrayInputStream(os.toByteArray());

            // Units.toEMU takes points, so pixels × 72/300 shows the image at 300 dpi: a
            // 300-pixel-wide image becomes 914,400 EMU, i.e. one inch.
            run.addPicture(
                    is, XWPFDocument.PICTURE_TYPE_JPEG, imageFile.getName(), Units.toEMU(bi.getWidth()) * 72 / 300,
                    Units.toEMU(bi.getHeight()) * 72 / 300);
            is.close();
            os.close();
        } catch (IOException ex) {
            // Failures are reported through the platform's exception handler; the run stays
            // without a picture and the report goes on.
            Exceptions.printStackTrace(ex);
        } catch (InvalidFormatException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    protected void setCellColSpan(int cols) {
        // Spans are written only for a cell that exists and for more than one column; each call
        // adds a gridSpan element to the current cell.
        if (tableCell != null && cols > 1) {

            CTTcPr tcPr = tableCell.getCTTc().isSetTcPr() ? tableCell.getCTTc().getTcPr() : tableCell.getCTTc().addNewTcPr();
            tcPr.addNewGridSpan().setVal(BigInteger.valueOf(cols));
        }
    }

    @Override
    protected void setCellBackground(Color c) {

    }

    @Override
    protected void addCellToTable() {

    }

    @Override
    protected void completeTableRow() {
        // Cells beyond those filled in this row are removed from the last back to tableCellPos.
        // For example, with 5 cells and 3 filled, cells 4 and 3 go. Removing from the end keeps
        // the lower indices valid.
        int countCells = tableRow.getTableCells().size();
        //remove the left over cells
        for (int cellpos = countCells - 1; cellpos >= tableCellPos; cellpos--) {

            XWPFTableCell cell = tableRow.getCell(cellpos);
            if (cell != null) {
                CTTc ctTc = cell.getCTTc();
                if (ctTc != null) {
                    // The cell's XML is removed from the document, and then the cell from the
                    // row's list, so both views stay in step.
                    ctTc.newCursor().removeXml();
                }
            }
            tableRow.removeCell(cellpos);
        }
        // Row state is reset: the next createCell starts a new row at column 0, and later rows are
        // not header rows.
        firstTableRow = false;
        tableRow = null;
        tableCellPos = 0;
        tableHeaderRows = 0;
    }

    public XWPFTableRow addTableRow(XWPFTable t, int columnCount, int rowheight) {
        XWPFTableRow row;
        // The first row of a table reuses row 0; later rows are appended. This shares
        // firstTableRow with createTable.
        if (firstTableRow) {
            row = t.getRow(0);
        } else {
            row = t.createRow();
        }

        //set height
        if (rowheight >= 0) {
            //turn of automatic increase
            int h = cmToUnits(rowheight / 10.0).intValue();
            // rowheight is divided by 10 and treated as cm, e.g. 45 gives 4.5 cm, with rule EXACT.
            // A negative value leaves the height automatic.
            row.setHeight(h);
            //set row exact to enforce row height
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);
        }
        //number of columns
        int countCells = row.getTableCells().size();
        // Cells are added until columnCount is reached; rows already wider are not trimmed.
        for (int ii = countCells; ii < columnCount; ii++) {
            row.addNewTableCell();
        }

        firstTableRow = false;
        return row;
    }

    public XWPFTableRow addTableRow(XWPFTable t, float columnWidth[], int rowheight) {
        XWPFTableRow row;
        // Same row logic as the column-count overload, but each entry of columnWidth also gives
        // one cell's width.
        if (firstTableRow) {
            row = t.getRow(0);
        } else {
            row = t.createRow();
        }

        //set height
        if (rowheight >= 0) {
            //turn of automatic increase
            int h = cmToUnits(rowheight / 10.0).intValue();
            row.setHeight(h);
            //set row exact to enforce row height
            row.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.EXACT);
        }
        //number of columns
        int countCells = row.getTableCells().size();
        // Missing cells are added first so every index in columnWidth has a cell.
        for (int ii = countCells; ii < columnWidth.length; ii++) {
            row.addNewTableCell();
        }

        //adjust widths when added later
        for (int ii = 0; ii < columnWidth.length; ii++) {
            XWPFTableCell cell = row.getCell(ii);

            // add a new TcPr for the cell
            CTTblWidth cellWidth = cell.getCTTc().addNewTcPr().addNewTcW();

            //column width as percentage of 16 cm
            BigInteger width = BigInteger.valueOf((int) (cmToUnits(16.0).doubleValue() * columnWidth[ii] / 100.0));
            // Widths are percentages of 16 cm, e.g. 25 gives 4 cm in units. A new TcPr is added
            // for each cell every time.
            cellWidth.setW(width);
        }

        firstTableRow = false;
        return row;
    }

    /**
     * Set text in table cell in column col (0 is first), row.<br> Be carefull
     * to create all columns (cells) everywhere
     *
     * @param row
     * @param col column
     * @param text to be added
     */
    public XWPFParagraph setTableCellContent(XWPFTableRow row, int col, String text) {
        return setTableCellContent(row, col, text, FORMAT_TEXT);
    }

    /**
     * Set text in table cell in column col (0 is first), row.<br> Be carefull
     * to create all columns (cells) everywhere
     *
     * @param row
     * @param col
     * @param text
     * @param format
     */
    public XWPFParagraph setTableCellContent(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        // A column outside the row returns null and changes nothing.
        if (col < row.getTableCells().size()) {
            // The cell's first paragraph is removed and a fresh one appended, so a cell holding a
            // single empty paragraph ends up with only the new content.
            row.getCell(col).removeParagraph(0);
            XWPFParagraph p = row.getCell(col).addParagraph();

            // An empty string is shown as "-"; null leaves the paragraph formatted but empty.
            if ("".equals(text)) {
                text = "-";
            }
            setParagraphContent(p, text, format);
            return p;
        }
        return null;
    }

    /**
     * Add paragraph to cell with content <text>
     *
     * @param row
     * @param col
     * @param text
     * @param format
     * @return
     */
    public XWPFParagraph addTableCellContent(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        // Appends below the existing content instead of replacing the first paragraph; returns
        // null for an out-of-range column.
        if (col < row.getTableCells().size()) {
            XWPFParagraph p = row.getCell(col).addParagraph();
            setParagraphContent(p, text, format);
            return p;
        }
        return null;
    }

    /**
     * Set paragraph of a cell
     *
     * @param row
     * @param col
     * @param p
     */
    public void setTableCellParagraph(XWPFTableRow row, int col, XWPFParagraph p) {
        // Removes the cell's first paragraph and hands p to the cell; out-of-range columns are
        // ignored.
        if (col < row.getTableCells().size()) {
            row.getCell(col).removeParagraph(0);
            row.getCell(col).setParagraph(p);
        }
    }

    /**
     * Add paragraph of a cell
     *
     * @param row
     * @param col
     * @param p
     */
    public void addTableCellParagraph(XWPFTableRow row, int col, XWPFParagraph p) {
        // Appends p to the cell; out-of-range columns are ignored.
        if (col < row.getTableCells().size()) {
            row.getCell(col).addParagraph(p);
        }
    }

    /**
     * Set paragraph of a cell
     *
     * @param row
     * @param col
     * @param text
     * @param format
     */
    public XWPFParagraph setTableCellParagraph(XWPFTableRow row, int col, String text, int format) {
        // Replaces the cell's first paragraph with a new empty one, returned for the caller to
        // fill; null for an out-of-range column.
        if (col < row.getTableCells().size()) {
            row.getCell(col).removeParagraph(0);
            XWPFParagraph p = row.getCell(col).addParagraph();
            return p;
        }
        return null;
    }

    /**
     * Add an empty paragraph to a cell
     *
     * @param row
     * @param col
     * @param text
     * @param format
     */
    public XWPFParagraph addTableCellParagraph(XWPFTableRow row, int col, String text, ParagraphFormat format) {
        // Appends an empty paragraph and returns it; null for an out-of-range column.
        if (col < row.getTableCells().size()) {
            XWPFParagraph p = row.getCell(col).addParagraph();
            return p;
        }
        return null;
    }

    /**
     * Sets text of all cells in a table row
     *
     * @param row
     * @param content
     * @param format
     */
    public void setTableRowContent(XWPFTableRow row, String[] content, ParagraphFormat format) {
        // Entry i goes to column i, with "" shown as "-". Entries beyond the row's cell count are
        // skipped by the bounds check in setTableCellContent.
        for (int ii = 0; ii < content.length; ii++) {
            setTableCellContent(row, ii, content[ii], format);
        }
    }

    /**
     * Font and spacing settings for one paragraph or run. The sole constructor overwrites all four
     * defaults.
     */
    class ParagraphFormat {

        boolean bold = false;
        boolean underline = false;
        int fontsize = 11;
        /**
         * Before and after spacing in twentieths of a point; 100 is 5 pt.
         */
        int spacing = 100;

        public ParagraphFormat(int fontsize, boolean bold, boolean underline, int spacing) {
            this.fontsize = fontsize;
            this.bold = bold;
            this.underline = underline;
            this.spacing = spacing;
        }
    }

    /**
     * Searches for table and flow layout, placeholder in it and replaces it.
     * @param para 
     */
    private void updateParagraph(XWPFParagraph para) {
        // Rebuilds the paragraph's text from run text slot 0 of each run. sbIndex holds the start
        // offset of each run in that text, and runs without text get the previous run's offset.
        // Runs "ab#!#na" and "me#!#x" give "ab#!#name#!#x" with offsets [0, 7].
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> sbIndex = new ArrayList<>();
        List<XWPFRun> runs = para.getRuns();
        int lastIndex = 0;
        for (XWPFRun run : runs) {
            String ss = run.getText(0);
            if (ss != null) {
                sb.append(ss);
                // The appended text sits at the end of sb, so its last occurrence is the start of
                // this run.
                lastIndex = sb.lastIndexOf(ss);
                sbIndex.add(lastIndex);
            } else {
                sbIndex.add(lastIndex);
            }
        }
        // Placeholder names without the #!# markers, which are added back when each one is
        // located.
        ArrayList<String> phs = Placeholder.getPlaceholders(sb.toString());
        // Placeholders are processed from last to first and the search start moves left each time,
        // so repeated placeholders map to distinct occurrences.
        int searchFrom = sb.length();

        //merge each placeholder split over several runs into its first run
        for (int ii = phs.size() - 1; ii >= 0; ii--) {
            // In the example, "#!#name#!#" gives idx1 = 2 and idx2 = 12.
            String ph = "#!#" + phs.get(ii) + "#!#";
            int idx1 = sb.toString().lastIndexOf(ph, searchFrom);
            int idx2 = idx1 + ph.length();
            searchFrom = idx1 - 1;

            int runIdx1 = 0;
            int runIdx2 = 0;
            int lastSbIndex = -1;
            // runIdx1 becomes the last run starting at or before the placeholder start, and
            // runIdx2 the last run starting before its end. Textless runs that share the previous
            // offset are skipped. In the example runIdx1 = 0 and runIdx2 = 1.
            for (int jj = 0; jj < sbIndex.size(); jj++) {
                boolean sameSbIndex = sbIndex.get(jj) == lastSbIndex;
                if (sbIndex.get(jj) <= idx1 && !sameSbIndex) {
                    runIdx1 = jj;
                }
                if (sbIndex.get(jj) < idx2 && !sameSbIndex) {
                    runIdx2 = jj;
                }
                lastSbIndex = sbIndex.get(jj);
            }

            String run1Text = null;
            XWPFRun run1 = null;
            int run1TextIndex = 0;
            //search for run with text
            while (run1Text == null && runIdx1 < runs.size()) {
                run1 = runs.get(runIdx1);
                run1Text = run1.getText(0);
                run1TextIndex = idx1 - sbIndex.get(runIdx1);
                if (run1Text == null) {
                    runIdx1++;
                    runIdx2++;
                }
            }

            // When the placeholder spans several runs, the trailing text stays in the last run;
            // otherwise the text after it is kept here. In the example run 0 becomes
            // "ab#!#name#!#".
            String run1Rest = runIdx2 > runIdx1 ? "" : run1Text.substring(run1TextIndex + ph.length());
            run1.setText(run1Text.substring(0, run1TextIndex) + ph + run1Rest, 0);

            run1.getText(0);
            // Runs fully inside the placeholder are emptied so its pieces do not appear twice.
            for (int jj = runIdx1 + 1; jj < runIdx2; jj++) {
                runs.get(jj).setText("", 0);
            }

            // The last run keeps only the text after the placeholder: "me#!#x" from offset 12 - 7
            // = 5 becomes "x".
            if (runIdx2 > runIdx1) {
                XWPFRun run2 = runs.get(runIdx2);
                String run2Text = run2.getText(0);
                String run2TextSub = run2Text.substring(idx2 - sbIndex.get(runIdx2));
                run2.setText(run2TextSub, 0);
            }
        }

        // Each placeholder now sits whole in one run, so runs are checked one by one. Paragraphs
        // without placeholders are left untouched.
        if (!phs.isEmpty()) {
            //replace placeholder in text
            for (XWPFRun run : para.getRuns()) {
                String t = run.getText(0);
                if (t != null) {
                    if (t.toLowerCase().startsWith("#!#tabelle.")) {
                        // "#!#tabelle.kosten#!#" gives "tabelle.kosten" and key "kosten". Names
                        // with more or fewer dots are ignored, and a repeated name keeps the last
                        // paragraph.
                        String tablename = t.substring(3, t.indexOf("#!#", 4));
                        String split[] = tablename.split("\\.");
                        if (split.length == 2) {
                            contentTables.put(split[1], para);
                        }
                    } else if (t.toLowerCase().startsWith("#!#bilderliste")) {
                        // The whole paragraph becomes the image-list anchor; a later bilderliste
                        // placeholder replaces it.
                        this.imagelistParagraph = para;

                        int idx2 = t.indexOf(";");
                        int idx1 = t.indexOf("-");
                        String countString = "0";
                        // "#!#bilderliste-4;10#!#" gives 4 images per page. Without a '-' the
                        // count stays "0", which means no page breaks.
                        if (idx1 > 0) {
                            countString = idx2 > idx1 ? t.substring(idx1 + 1, idx2) : t.substring(idx1 + 1).split("#")[0];
                        }
                        imagelistCountPerPage = Util.parseInt(countString, 0);

                        // In the same example the size is 10 cm. Without ';' the whole run text is
                        // split on '#', which yields an empty string, and that is left to
                        // Util.parseFloat with fallback 12.
                        String sizeString = t.substring(idx2 + 1).split("#")[0];
                        imagelistImagesize = Util.parseFloat(sizeString, 12f);
                    }

                    // Matches only when the run holds exactly this placeholder, in any letter
                    // case. The paragraph becomes the anchor for addSpecificContent.
                    if ("#!#liste1#!#".equalsIgnoreCase(t)) {
                        //remove the tag in list1 
                        this.specificContentPara = para;
                        run.setText("", 0);

                    }

                    //sort content for special placeholder
                    if (t.toLowerCase().contains("#!#param.sort")) {
                        //current special sort
                        ArrayList<String> placeholders = Placeholder.getPlaceholders(t);

                        for (String ph : placeholders) {
                            if (ph.startsWith("param.sort")) {

                                // The sort placeholder is removed from t before replacement, so it
                                // never shows in the output.
                                t = t.replaceAll("#!#" + ph + "#!#", "");

                                String split[] = ph.split("=");
                                if (split.length > 1) {
                                    // The part after '=' is mapped to a sort string and stored as
                                    // the special sort for the following content.
                                    setSpecialSort(Placeholder.getSortString(split[1], placeholder.getMapping(), null));
                                }
                            }
                        }

                    }

                    // find images
                    this.loadImages(run);
                    //find and replace placeholder

                    String replaceText = this.ph.apply(t, null, null, null, null);
                    // Pictures added by loadImages stay in the run; only its text is replaced. The
                    // first line goes into text slot 0, and each further line is appended after a
                    // break in the same run.
                    if (replaceText != null) {
                        String lines[] = replaceText.split("\n");
                        run.setText(lines[0], 0);

                        for (int i = 1; i < lines.length; i++) {
                            run.addBreak();
                            run.setText(lines[i]);
                        }

                    } else {
                        // A null result clears the run's text.
                        run.setText(null, 0);
                    }
                }
            }
        }
    }
}
