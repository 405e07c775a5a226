/*
 * Provides a Swing editor for one ReportTableLayout: a grid of editable cells, a side panel for
 * rows, columns, header rows, grouping, placeholders, filter and sort, and a bottom panel for cell
 * formatting. The constructors create or receive the layout, initialise fills the combo boxes from
 * the application settings and from the layout's current values, and populateTable then builds the
 * grid from the layout. Every user action writes straight into the layout or into the selected
 * cell and usually calls populateTable again to redraw. The selected cell and its editor, the
 * cell-to-editor map, a bounded undo stack of XML snapshots and an updating flag are shared by all
 * handlers. showDialog wraps the panel in a dialog; Close or Save disposes it, and the caller then
 * reads doSave and getTableLayout.
 */
package at.grid.themis.export.layout;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.report.AttributeSqlPair;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.report.PlaceholderReference;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdom.Element;
import org.openide.util.Exceptions;

/**
 * Panel that edits its own ReportTableLayout in place, with no separate buffer: each cell, row,
 * column, grouping, filter and sort change lands in the layout object as soon as it is made.
 * getTableLayout hands out that same object, and doSave reports whether the dialog was left
 * through the Save button after its name checks passed.
 */
public class LayoutTableEditor extends JPanel {

    /**
     * Application singleton; the editor reads project resource texts, project filters and the
     * observation and location attribute settings through it.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Starts as an empty layout; the name constructor clears and names it, and the layout
     * constructor replaces it with a new ReportTableLayout built from the given one.
     */
    ReportTableLayout layout = new ReportTableLayout();

    /**
     * Undo stack of XML snapshots of the whole layout. storeLayout pushes one before a change and
     * drops the oldest once more than 20 are held; undoLayout pops the newest and loads it back
     * into the layout.
     */
    ArrayList<Element> layoutUndo = new ArrayList<>();

    /**
     * Constraint object for panelTable; populateTable assigns a fresh instance before each add, so
     * no constraint values carry over from one component to the next.
     */
    GridBagConstraints gbc;

    int currentCol = -1;
    /**
     * Cell whose editor last gained focus; null means nothing is selected, and most format and
     * structure handlers then do nothing. It is reset to null after deleting a row or column and
     * after undo, because the old cell object may no longer belong to the layout.
     */
    LayoutCell currentCell = null;
    /**
     * Text pane of the selected cell; addPlaceholder inserts at this pane's caret. It is set
     * together with currentCell by the focus listener in populateTable.
     */
    JEditorPane currentEditor = null;
    /**
     * Maps each layout cell to its text pane. populateTable reuses a pane it already holds for a
     * cell, so the selected pane keeps its identity across rebuilds, and setCurrentCell uses the
     * map to recolour every cell. Entries are added but never removed in the shown code.
     */
    HashMap<LayoutCell, JEditorPane> editorPanes = new HashMap<>();

    /**
     * Becomes true only in the Save handler, after the name passed the empty and forbidden-name
     * checks; doSave returns it.
     */
    boolean save = false;

    /**
     * True while setCurrentCell copies the selected cell's values into the controls. The colour,
     * alignment and format-to-row/table handlers test it, so loading a cell does not write its
     * values back or take an undo snapshot. The font, font size and border width handlers do not
     * test it.
     */
    private boolean flagUpdating;
    
    /**
     * Names the layout may not be saved under; the Save handler rejects a name that equals one of
     * them exactly, with case counting.
     */
    ArrayList<String> forbiddenNames = new ArrayList<>();
    
    /**
     * Format of the cell copied with the copy button, as returned by getAsElement; the paste
     * handler applies it to the selected cell. It is set back to null when copy is pressed with no
     * cell selected.
     */
    private Element copyCellFormat;
            

    /** Creates the editor without initialising its components */
    public LayoutTableEditor() {
    }
    
    /**
     * Starts from a cleared layout carrying only the given name, then builds the controls and the
     * grid.
     */
    public LayoutTableEditor(String name) {
        layout.clear();
        layout.setName(name);
        initialise();
    }

    /**
     * Works on a new ReportTableLayout built from the given one, then builds the controls and the
     * grid.
     */
    public LayoutTableEditor(ReportTableLayout rtl) {
        layout = new ReportTableLayout(rtl);
        initialise();
    }

    /**
     * initComponents must run first, since every control field is null until then. After it, the
     * combo boxes are filled and set from the layout, and populateTable runs last to build the
     * grid. Adding the first entry to an empty DefaultComboBoxModel selects it and fires the box's
     * item listener, so for grouping, sort and filter the stored value is read from the layout
     * before the entries are added and restored afterwards.
     */
    private void initialise() {
        initComponents();
   
        // These controls are still created and wired up; they are only hidden from view.
        fldCellBorder.setVisible(false);
        fldCellFontColor.setVisible(false);
        chkHideSameContent.setVisible(false);

        // Placeholder
        updatePlaceholderList();

        // Einträge ermitteln
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.none")));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.static"), (Integer) fldColorChooser.getBackground().getRGB()));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.status"), app.getSettings().getObservationAttribute("done")));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.urgency"), app.getSettings().getObservationAttribute("duedate")));
        // Colour options come in a fixed order: none at index 0, a static colour at index 1
        // (seeded from the swatch's current background), then status and urgency, which are bound
        // to the observation attributes done and duedate. setCurrentCell relies on index 1 being
        // the static option when it enables the swatch.
        ThemisSettings t = app.getSettings();
        for (ThemisAttribute ta : t.getObservationAttributesUsed()) {
            // Only attributes of list type become colour options, and the attribute with id
            // documents is left out. The B. and G. label prefixes tell observation and location
            // attributes apart when their labels are the same.
            if (ta.getTypeId() == ThemisAttribute.Type.LIST && !ta.getId().equals("documents")) {
                ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption("B." + ta.getLabel(), ta));
            }
        }
        for (ThemisAttribute ta : t.getLocationAttributesUsed()) {
            if (ta.getTypeId() == ThemisAttribute.Type.LIST && !ta.getId().equals("documents")) {
                ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption("G." + ta.getLabel(), ta));
            }
        }

        // Gruppierung
        ArrayList<AttributeSqlPair> pairs = AttributeSqlPair.getPairsWithCode(app);
        // Index map of the grouping box: 0 is "-", 1 the location UUID, 2 the observation UUID,
        // and the shared attribute pairs start at 3. counter starts at 2 and is raised before each
        // add. For example, a selection equal to the second pair sets groupAttributeIdx to 4. A
        // null or unmatched selection leaves index 0.
        int groupAttributeIdx = 0;
        int counter;
        // Read before any entry is added, because adding "-" to the empty model auto-selects it
        // and the item listener then stores that "-" pair into the layout.
        AttributeSqlPair selection = layout.getGroupAttribute();
        AttributeSqlPair uuidLoc = new AttributeSqlPair(AttributeSqlPair.Reference.LOCATION, "G.UUID", "uuid");
        AttributeSqlPair uuidObs = new AttributeSqlPair(AttributeSqlPair.Reference.OBSERVATION, "B.UUID", "uuid");
        ((DefaultComboBoxModel) fldGroupAttribute.getModel()).addElement(new AttributeSqlPair("-", null));
        ((DefaultComboBoxModel) fldGroupAttribute.getModel()).addElement(uuidLoc);
        ((DefaultComboBoxModel) fldGroupAttribute.getModel()).addElement(uuidObs);
        // The two UUID entries are compared with equals, in the same way as the attribute pairs in
        // the loop below.
        if (selection != null && selection.equals(uuidLoc)) {
            groupAttributeIdx = 1;
        } else if (selection != null && selection.equals(uuidObs)) {
            groupAttributeIdx = 2;
        }
        counter = 2;
        for (AttributeSqlPair p: pairs) {
            counter++;
            ((DefaultComboBoxModel) fldGroupAttribute.getModel()).addElement(p);
            if (p.equals(selection)) {
                groupAttributeIdx = counter;
            }
        }
        
        // Selecting the entry fires the item listener, which writes the chosen pair back into the
        // layout. This undoes the "-" value that the auto-selection wrote earlier.
        fldGroupAttribute.setSelectedIndex(groupAttributeIdx);
        
        // The group rows come from the layout as text and are written back, trimmed, by
        // applyGroupRows.
        fldGroupRows.setText(layout.getGroupRowsAsString());
        
        // Maps the two layout flags onto the three fixed entries. Page break is tested first, so
        // it wins whenever it is set; the handler for index 2 then sets both flags to true. Each
        // setSelectedIndex fires that handler, which writes the same flags back.
        if (layout.getGroupPagebreak()) {
            fldGroupNew.setSelectedIndex(2);            
        } else if (layout.getGroupNewTable()) {
            fldGroupNew.setSelectedIndex(1);            
        } else {
            fldGroupNew.setSelectedIndex(0);            
        }
        
        // Schriftarten
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Font families are listed once each, in the order getAllFonts returns them, and only for
        // fonts that can display the character 'ä'.
        ArrayList<String> fontfamilies = new ArrayList<>();
        for (Font f: ge.getAllFonts()) {
            if (f.canDisplay('ä') && !fontfamilies.contains(f.getFamily())) {
                fontfamilies.add(f.getFamily());
            }
        }
        // The font and font size handlers run on these adds but do nothing, because no cell is
        // selected yet. The size list is fixed; setCurrentCell can only show a size that appears
        // in it.
        for (String f: fontfamilies) {
            ((DefaultComboBoxModel) fldCellFont.getModel()).addElement(f);
        }
        
        // Schriftgrößen
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("6");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("8");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("10");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("11");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("12");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("14");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("16");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("18");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("22");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("26");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("32");
        ((DefaultComboBoxModel) fldCellFontSize.getModel()).addElement("40");
        // Rahmen
        ((DefaultComboBoxModel) fldCellBorder.getModel()).addElement("oben");
        ((DefaultComboBoxModel) fldCellBorder.getModel()).addElement("rechts");
        ((DefaultComboBoxModel) fldCellBorder.getModel()).addElement("unten");
        ((DefaultComboBoxModel) fldCellBorder.getModel()).addElement("links");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("0");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("1");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("2");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("3");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("4");

        // Sortierung
        boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        // The SQL order list for location numbers includes prefix and suffix only when those
        // attributes are in use. With prefix used and suffix unused, numberSort is
        // "ele.prenumber,ele.number", and the number entry becomes
        // "ele.prenumber,ele.number,observation.number,observation.idelement".
        String numberSort = (useLocationPrefix ? "ele.prenumber," : "") + "ele.number" + (useLocationSuffix ? ",ele.postnumber" : "");
        String observationSort = ",observation.number,observation.idelement";

        // Read before the first addItem, because that add auto-selects "-" and the item listener
        // stores the "-" pair, whose SQL is null, as the layout's sort.
        AttributeSqlPair selSort = layout.getSort();
        fldSort.addItem(new AttributeSqlPair("-", null));
        // Each entry pairs a German display label with the SQL ORDER BY column list; all of them
        // end with the number columns and then the observation columns as a tie-break.
        fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Nummer", "building.title,plan.sort," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Nummer (Gegenstand und Beobachtung)", numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Termin,Nummer", "observation.duedate," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Gruppe,Gegenstand", "locationgroupsort,ele.titel," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Gegenstand", "ele.titel," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Kontakt,Nummer", "contact.name," + numberSort + observationSort));
        // The stored sort is matched by its SQL text, not by its label. If nothing matches, selIdx
        // stays -1 and the box shows no selection; the layout then keeps the "-" pair written by
        // the auto-selection.
        if (selSort != null) {
            int selIdx = -1;
            for (int ii = 0; ii < fldSort.getItemCount(); ii++) {
                if (selSort.getSql() != null && selSort.getSql().equals(fldSort.getItemAt(ii).getSql())) {
                    selIdx = ii;
                    break;
                }
            }
            fldSort.setSelectedIndex(selIdx);
        }

        // Filter
        long idFilter = layout.getFilterId();
        // The filter box is cleared and refilled each time. Its first entry "-" carries id -1,
        // which the item handler turns into a null filter.
        DefaultComboBoxModel<CmsBasicElement> m = (DefaultComboBoxModel) fldFilter.getModel();
        m.removeAllElements();
        m.addElement(new CmsBasicElement(-1L, "-"));
        CmsBasicElement sel = null;
        for (CmsBasicElement be : app.getProject().getFilter()) {
            m.addElement(be);
            // The filter is restored by matching its id here, but the item handler writes it back
            // to the layout as the element's title. If no id matches, "-" stays selected and the
            // layout's filter is null.
            if (be.getId() == idFilter) {
                sel = be;
            }
        }
        if (sel != null) {
            fldFilter.setSelectedItem(sel);
        }

        // Elemente und Tabelle
        populateTable();

        // Versteckte Funktionen
        fldCellFont.setVisible(false);
        // The font family box and the italic toggle are hidden, yet setCurrentCell still sets them
        // and their handlers still work.
        btnCellFontItlaic.setVisible(false);
    }
    
    /**
     * Appends to the list instead of replacing it; it only has an effect if called before the user
     * presses Save.
     */
    public void setForbiddenNames(ArrayList<String> names) {
        forbiddenNames.addAll(names);
    }

    /**
     * Returns the live layout being edited, so it also holds changes made before the user closed
     * without saving.
     */
    public ReportTableLayout getTableLayout() {
        return layout;
    }

    /**
     * Marks the given cell and loads its values into the row and format controls. Every cell in
     * the layout must already have a pane in editorPanes, so populateTable has to have run since
     * the last structural change. Passing null clears the mark and resets the format controls to
     * their defaults.
     */
    public void setCurrentCell(LayoutCell cell) {
        currentCell = cell;
        // Markierung setzen
        for (int rr = 0; rr < layout.getNumberOfRows(); rr++) {
            // Colour rule, shared with populateTable: the selected cell is light yellow, cells in
            // rows below the header row count are light blue, all others white. With a header
            // count of 2, rows 0 and 1 are blue.
            LayoutRow row = layout.getRow(rr);
            for (LayoutCell c : row.getCells()) {
                JEditorPane editor = editorPanes.get(c);
                if (c == currentCell) {
                    editor.setBackground(THEMIS.lightyellow);
                } else if (rr < layout.getHeaderRowCount()) {
                    editor.setBackground(THEMIS.lightblue);
                } else {
                    editor.setBackground(Color.WHITE);
                }
            }
        }
        
        // Zeile
        if (cell != null) {
            LayoutRow row = cell.getRow();
            // A negative height means none is set and shows an empty field; with a null cell the
            // field keeps its old text.
            int rowheight = row.getHeight();
            fldRowHeight.setText(rowheight >= 0 ? Integer.toString(rowheight) : "");
        }
        
        // Formatierung
        flagUpdating = true;
        // Border width is shown as a whole number; only 0 to 4 are in the list, and
        // setSelectedItem on a value not in the list leaves the previous choice. This box's
        // handler does not test flagUpdating, so a changed value is written back to the cell.
        fldCellBorderWidth.setSelectedItem(cell == null ? "0" : Integer.toString((int) cell.getBorder()));
        LayoutCell.Align a = (cell == null ? LayoutCell.Align.LEFT : cell.getAlign());
        // The three toggles share one ButtonGroup, so selecting one clears the others. setSelected
        // fires no action event, so the alignment handlers do not run here. Unknown values fall
        // back to left.
        switch (a) {
            case LEFT:
                btnAlignLeft.setSelected(true);
                break;
            case CENTER:
                btnAlignCenter.setSelected(true);
                break;
            case RIGHT:
                btnAlignRight.setSelected(true);
                break;
            default:
                btnAlignLeft.setSelected(true);
                break;
        }
        ColorOption co = (cell == null ? null : cell.getBackground());
        // A cell with no colour option shows entry 0, "none".
        if (co == null) {
            fldColor.setSelectedIndex(0);
        } else {
            // For a static colour, both swatches are shown and the background swatch is painted
            // with the stored RGB, or white when no value is stored.
            if (co.getMethod() == ColorOption.Method.STATIC) {
                fldColorChooser.setVisible(true);
                fldColorChooserForeground.setVisible(true);
                
                Integer c = co.getStaticColor();
                fldColorChooser.setBackground(c == null ? Color.WHITE : new Color(c));
                
            } else {
                fldColorChooser.setVisible(false);
                fldColorChooserForeground.setVisible(false);
            }
            // The swatches' visibility may have changed, so their panel has to lay itself out
            // again.
            jPanel1.revalidate();
            // The first entry with the same method is chosen; for attribute colours the attribute
            // must also be equal, so two list attributes can be told apart. Only entry 1, the
            // static one, enables the swatch. The combo's item event is ignored here because
            // flagUpdating is set.
            for (int ii = 0; ii < fldColor.getItemCount(); ii++) {
                if (fldColor.getItemAt(ii).getMethod() == co.getMethod()) {
                    if (co.getMethod() != ColorOption.Method.ATTRIBUTE) {
                        fldColor.setSelectedIndex(ii);
                        fldColorChooser.setEnabled(ii == 1);
                        break;
                    } else if (co.getAttribute().equals(fldColor.getItemAt(ii).getAttribute())) {
                        fldColor.setSelectedIndex(ii);
                        fldColorChooser.setEnabled(ii == 1);
                        break;
                    }
                }
            }
        }
        // When no cell is selected, the defaults are Arial, size 12 and all styles off. The font
        // and font size handlers do not test flagUpdating; when the shown value changes they write
        // the same value into currentCell and rebuild the grid.
        fldCellFont.setSelectedItem(cell == null ? "Arial" : cell.getFontFamily());
        fldCellFontSize.setSelectedItem(cell == null ? "12" : Integer.toString(cell.getFontSize()));
        btnCellFontBold.setSelected(cell == null ? false : cell.isFontBold());
        btnCellFontUnderline.setSelected(cell == null ? false : cell.isFontUnderlined());
        btnCellFontItlaic.setSelected(cell == null ? false : cell.isFontItalic());
        flagUpdating = false;
    }

    /**
     * Rebuilds the whole grid from the layout: row 0 holds one width field per column, each layout
     * row becomes one grid row of scroll-wrapped text panes, and a filler label comes last. It
     * also refreshes the name and header count fields. Almost every handler calls it after
     * changing the layout.
     */
    private void populateTable() {

        panelTable.removeAll();
        int tableRows = 0;

        fldName.setText(layout.getName());
        // The header count field is overwritten from the layout on each rebuild, so text not yet
        // applied is lost.
        fldHeadlines.setText(Integer.toString(layout.getHeaderRowCount()));

        // Spaltenbreite
        for (int cc = 0; cc < layout.getNumberOfCols(); cc++) {
            // Copied into a final variable so the anonymous listeners below can capture the column
            // index.
            final int ccFinal = cc;
            // The column width becomes the GridBag weight, so extra horizontal space is shared out
            // in proportion. With widths 30 and 70, the second column gets 70 percent of the space
            // left over beyond the fields' preferred sizes.
            int width = layout.getCol(cc);

            gbc = new GridBagConstraints();
            gbc.gridx = cc;
            gbc.gridy = 0;
            gbc.weightx = width;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(2, 2, 2, 2);

            // Feld
            final JTextField fld = createTextField();
            fld.setText(Integer.toString(width));
            // Enter stores the typed width and rebuilds the grid. Integer.parseInt throws on empty
            // or non-numeric text, and no undo snapshot is taken.
            fld.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    layout.setColWidth(ccFinal, Integer.parseInt(fld.getText()));
                    populateTable();
                }
            });

            // Leaving the field stores the width in the same way. The rebuild removes this very
            // field from the panel, and the new fields show the stored values.
            fld.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent evt) {
                    layout.setColWidth(ccFinal, Integer.parseInt(fld.getText()));
                    populateTable();
                }
            });
            panelTable.add(fld, gbc);
        }
        // Spaltenbreite - Zeile
        tableRows++;

        // Editoren
        for (int rr = 0; rr < layout.getNumberOfRows(); rr++) {
            LayoutRow row = layout.getRow(rr);
            for (final LayoutCell cell : row.getCells()) {
                // A pane already made for this cell is reused; the map holds JEditorPane values,
                // so the cast is needed for the styled document.
                JTextPane cellEditor = (JTextPane) editorPanes.get(cell);
                final JTextPane editor = (cellEditor == null ? new JTextPane() : cellEditor);
                
                // Ausrichtung
                StyledDocument style = editor.getStyledDocument();
                SimpleAttributeSet align = new SimpleAttributeSet();
                // a starts at 0, which is also the value of StyleConstants.ALIGN_LEFT, so a value
                // not handled by the switch shows as left-aligned.
                int a = 0;
                switch (cell.getAlign()) {
                    case LEFT: 
                        a = StyleConstants.ALIGN_LEFT;
                        break;
                    case CENTER:
                        a = StyleConstants.ALIGN_CENTER;
                        break;
                    case RIGHT:
                        a = StyleConstants.ALIGN_RIGHT;
                        break;
                }
                StyleConstants.setAlignment(align, a);
                // Inner spacing for the editor: 3 points left and right, 1 point above and below
                // each paragraph.
                float indentLeftRight = 3.0f;
                float indentTopBottom = 1.0f;
                StyleConstants.setLeftIndent(align, indentLeftRight);
                StyleConstants.setRightIndent(align, indentLeftRight);
                StyleConstants.setSpaceAbove(align, indentTopBottom);
                StyleConstants.setSpaceBelow(align, indentTopBottom);
                
                // Schriftart
                StyleConstants.setFontFamily(align, cell.getFontFamily());
                // The on-screen font is 1.2 times the stored size, rounded: size 12 shows at 14
                // (14.4), size 10 at 12, size 40 at 48.
                StyleConstants.setFontSize(align, Math.round(cell.getFontSize() * 1.2f));
                StyleConstants.setBold(align, cell.isFontBold());
                StyleConstants.setUnderline(align, cell.isFontUnderlined());
                StyleConstants.setItalic(align, cell.isFontItalic());
                // The attributes are applied as paragraph attributes across the whole document,
                // and replace is false, so they are merged with the existing attributes rather
                // than replacing them.
                style.setParagraphAttributes(0, style.getLength(), align, false);
                
                // Hintergrund
                if (cell == currentCell) {
                    editor.setBackground(THEMIS.lightyellow);
                } else if (rr < layout.getHeaderRowCount()) {
                    editor.setBackground(THEMIS.lightblue);
                } else {
                    editor.setBackground(Color.WHITE);
                }
                
                // Inhalt
                editor.setText(cell.getContent());
                editor.setMargin(new Insets(10, 10, 10, 10));
                editorPanes.put(cell, editor);

                // Each key release copies the full pane text into the cell. Typing is therefore
                // stored at once, but it takes no undo snapshot.
                editor.addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyReleased(KeyEvent evt) {
                        cell.setContent(editor.getText());
                    }
                });

                // Focus is the only way a cell becomes selected. The selection and format controls
                // are updated only when a different cell gains focus, and focus is then requested
                // again for this pane.
                editor.addFocusListener(new FocusAdapter() {

                    @Override
                    public void focusGained(FocusEvent evt) {
                        if (cell != currentCell) {
                            setCurrentCell(cell);
                            setCurrentEditor(editor);
                            editor.requestFocusInWindow();
                        }
                    }


                });

                if (cell.hasBorder()) {
                    editor.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                } else {
                    editor.setBorder(BorderFactory.createEmptyBorder());
                }
                
                JScrollPane scroll = new JScrollPane();
                scroll.setViewportView(editor);
                // The scroll pane gets the same line border as the editor, with the width cast to
                // whole pixels; a cell without a border gets empty borders on both.
                if (cell.hasBorder()) {
                    editor.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                    scroll.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                } else {
                    editor.setBorder(BorderFactory.createEmptyBorder());
                    scroll.setBorder(BorderFactory.createEmptyBorder());
                }
                
                gbc = new GridBagConstraints();
                // The grid column comes from the row's getColForCell and the width from the cell's
                // span, so a cell with span 2 covers two width-field columns.
                gbc.gridx = row.getColForCell(cell);
                gbc.gridy = tableRows;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridwidth = cell.getSpan();
                // The small preferred width lets the column weights, and not the text, decide
                // widths; every row asks for a height of 100 pixels.
                scroll.setPreferredSize(new Dimension(10, 100));

                panelTable.add(scroll, gbc);
            }
            // Editoren
            tableRows++;
        }

        // Leeres Feld für die bevorzugte Panelgröße
        gbc = new GridBagConstraints();
        // A filler label spanning all columns with weighty 1 takes up the remaining height, so the
        // rows stay at the top of the panel.
        gbc.gridx = 0;
        gbc.gridy = tableRows;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        panelTable.add(new JLabel(""), gbc);

        // Needed after removeAll and add so the container lays itself out and paints the new
        // components.
        panelTable.revalidate();
        panelTable.repaint();
    }

    /**
     * Builds a centred width field with a text cursor and a preferred size of 100 by 25.
     */
    private JTextField createTextField() {
        JTextField fld = new JTextField();
        fld.setHorizontalAlignment(JTextField.CENTER);
        fld.setText("");
        fld.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        fld.setPreferredSize(new Dimension(100, 25));
        return fld;
    }

    private void setCurrentEditor(JEditorPane e) {
        currentEditor = e;
    }

    /**
     * Fügt einen Platzhalter im Kontext des aktuellen Editors ein
     */
    private void addPlaceholder() {
        // Inserts the selected placeholder at the caret as "#!#" + text + "#!#"; the text "X"
        // becomes "#!#X#!#". It needs a selected list entry, a current editor and a current cell,
        // and otherwise does nothing. The button handler takes an undo snapshot first, while the
        // double-click path calls this method directly.
        PlaceholderReference phr = lstPlaceholder.getSelectedValue();
        String ph = null;
        if (phr != null) {
            ph = phr.getPlaceholderText();
        }
        if (currentEditor != null && currentCell != null && ph != null) {
            Document document = currentEditor.getDocument();
            int cursor = currentEditor.getCaretPosition();
            try {
                document.insertString(cursor, "#!#" + ph + "#!#", null);
            } catch (BadLocationException ex) {
                // A bad caret position is only printed; the pane's text is still copied into the
                // cell below.
                Exceptions.printStackTrace(ex);
            }
            // The whole pane text is written to the cell because the insert bypassed the key
            // listener that normally keeps the cell in sync.
            String txt = currentEditor.getText();
            currentCell.setContent(txt);
            currentEditor.revalidate();
            populateTable();
        }
    }

    /**
     * Aktualisiert die Liste der Placeholder nach der Filterbildung
     */
    private void updatePlaceholderList() {
        // Reloads the placeholder mapping file on every call and lists its keys in sorted order.
        // If loading fails, the stack trace is printed and the list comes out empty.
        final ArrayList<String> placeholders = new ArrayList<String>();
        Properties placeholderMapping = new Properties();
        try {
            placeholderMapping = Placeholder.loadMapping("placeholder_mapping.properties");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        placeholders.addAll(placeholderMapping.stringPropertyNames());
        Collections.sort(placeholders);
        
        // exactStart is always false, so both prefixes are empty and the filter is a plain,
        // case-sensitive substring test on the key: filter "B" matches key "AB". An empty filter
        // matches all keys.
        String filter = fldPlaceholderFilter.getText();
        boolean exactStart = false;
        
        ((DefaultListModel) lstPlaceholder.getModel()).removeAllElements();
        for (String k : placeholders) {
            String v = placeholderMapping.getProperty(k);
            // The switch compares the lower-cased value against an exclusion list, while the tests
            // below check the value as stored: values containing "dummy" are dropped, as are
            // values starting with obs.head1, obs.foot1, obs.pagebreak or doc.
            switch (v.toLowerCase()) {
            	case "obs.observation-risk":
            	case "obs.rowheight":
            	case "obs.repeat":
            	case "obs.image-number":
            	case "obs.image-info":
            	case "obs.image-comment":            	
            		break;
                default:
                    if (v != null && v.indexOf("dummy") < 0 && !v.startsWith("obs.head1") && !v.startsWith("obs.foot1") && !v.startsWith("obs.pagebreak") && !v.startsWith("doc.") && ("".equals(filter) || ((exactStart ? "#" : "") + k).indexOf((exactStart ? "#" : "") + filter) >= 0)) {
                        ((DefaultListModel) lstPlaceholder.getModel()).addElement(new PlaceholderReference(k, v));
                    }
                    break;
            }
        }
        // Only the list component is laid out again; the scroll pane around it is not touched.
        lstPlaceholder.revalidate();
    }
    
    /**
     * With set false the border becomes 0; otherwise the selected width text is parsed, so "3"
     * gives 3. It does nothing without a selected cell and takes no undo snapshot.
     */
    private void setCellBorder(boolean set) {
        if (currentCell == null) {
            return;
        }
        int border = 0;
        if (set) {
            border = Integer.parseInt((String) fldCellBorderWidth.getSelectedItem());
        }
        currentCell.setBorder(border);
        populateTable();
    }

    /**
     * False unless Save closed the dialog; closing in any other way leaves it false.
     */
    public boolean doSave() {
        return save;
    }

    /**
     * Builds the colour option from the combo box and the swatches and stores it in the selected
     * cell. For the static option the two swatches' backgrounds are the colour values. Other
     * methods store the combo's own option object, so every cell that picks that entry shares one
     * instance.
     */
    private void updateColor() {
        ColorOption co = (ColorOption) fldColor.getSelectedItem();
        switch (co.getMethod()) {
            case NOCOLOR:
            case ATTRIBUTE:
            case STATUS:
                fldColorChooser.setVisible(false);
                fldColorChooserForeground.setVisible(false);
                break;
            // STATIC builds a new option from both swatch colours and then falls through into
            // default, which shows the swatches.
            case STATIC:
                co = new ColorOption(app.getProject().getResourceText("ColorOption.static"), fldColorChooser.getBackground().getRGB());
                co.setForegroundColor(fldColorChooserForeground.getBackground().getRGB());
                // Farbauswahl anzeigen
            default:
                fldColorChooser.setVisible(true);
                fldColorChooserForeground.setVisible(true);
                break;
        }
        
        // Swatch visibility is updated even when no cell is selected; only storing the option
        // needs one.
        jPanel1.revalidate();

        if (currentCell == null) {
            return;
        }
        currentCell.setBackground(co);
    }

    /**
     * Without a selected cell it shows a warning and nothing else. Cancelling the chooser returns
     * null and changes nothing. Otherwise the chosen colour is kept as the swatch background, and
     * updateColor reads it from there into the cell.
     */
    private void chooseColor() {
        if (currentCell != null) {
            Color c = JColorChooser.showDialog(this, "Farbauswahl", null);
            if (c != null) {
                fldColorChooser.setBackground(c);
                updateColor();
            }
        } else {
            Dialogs.getInstance().showWarningDialog("Keine Auswahl in der Tabelle");
        }
    }

    /**
     * Does the same for the foreground swatch, which updateColor reads only when the static option
     * is selected.
     */
    private void chooseForegroundColor() {
        if (currentCell != null) {
            Color c = JColorChooser.showDialog(this, "Farbauswahl", null);
            if (c != null) {
                fldColorChooserForeground.setBackground(c);
                updateColor();
            }
        } else {
            Dialogs.getInstance().showWarningDialog("Keine Auswahl in der Tabelle");
        }
    }
    
    /**
     * Stores the trimmed group rows text and the selected grouping attribute together. Runs when
     * the apply button is pressed or the field loses focus; the clear button only empties the
     * field.
     */
    private void applyGroupRows() {
        layout.setGroupRows(fldGroupRows.getText().trim());
        layout.setGroupAttribute((AttributeSqlPair) fldGroupAttribute.getSelectedItem());
    }
    
    /**
     * Snapshots the layout before a change. Once a 21st snapshot is added, the oldest is dropped,
     * so at most 20 undo steps are kept.
     */
    private void storeLayout() {
        layoutUndo.add(layout.toXML());
        if (layoutUndo.size() > 20) {
            layoutUndo.remove(0);
        }
    }
    
    /**
     * Loads the newest snapshot back into the same layout object and drops it; there is no redo.
     * The selection is cleared because the cells in the restored layout may be new objects. The
     * grid is rebuilt even when the stack is empty.
     */
    private void undoLayout() {
        if (layoutUndo.size() > 0) {
            layout.fromXML(layoutUndo.get(layoutUndo.size() - 1));
            layoutUndo.remove(layoutUndo.size() - 1);
            currentCell = null;
            currentEditor = null;
        }
        populateTable();
    }
    
    private void applyHeadlines() {
        // Empty or non-numeric text counts as 0, so "abc" removes all header rows. The rebuild
        // recolours the header rows.
        int h = Util.parseInt(fldHeadlines.getText(), 0);
        layout.setHeaderRowCount(h);
        populateTable();
    }
    
    /**
     * Builds the panel's four areas in one GridBagLayout: the scrollable cell grid at column 0 row
     * 0 takes all the extra space; the side panel sits at column 1 and spans two rows; the format
     * panel is at row 1; the buttons span the bottom row. Texts come from the resource bundle, and
     * each listener only forwards to a handler method in this class.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupRow = new javax.swing.ButtonGroup();
        buttonGroupAlign = new javax.swing.ButtonGroup();
        jScrollPane1 = new javax.swing.JScrollPane();
        panelTable = new javax.swing.JPanel();
        panelRight = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        fldName = new javax.swing.JTextField();
        lblProperties1 = new javax.swing.JLabel();
        btnUndo = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        btnAddRowAbove = new javax.swing.JButton();
        btnAddRowBelow = new javax.swing.JButton();
        btnMoveRowUp = new javax.swing.JButton();
        btnMoveRowDown = new javax.swing.JButton();
        btnDelRow = new javax.swing.JButton();
        jLabel21 = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        fldRowHeight = new javax.swing.JTextField();
        jLabel22 = new javax.swing.JLabel();
        btnSetHeadlines1 = new javax.swing.JButton();
        btnSetNoHeadlines1 = new javax.swing.JButton();
        jLabel11 = new javax.swing.JLabel();
        btnAddColLeft = new javax.swing.JButton();
        btnAddColRight = new javax.swing.JButton();
        btnDelCol = new javax.swing.JButton();
        jLabel12 = new javax.swing.JLabel();
        btnSpanCell = new javax.swing.JButton();
        btnUnspanCell = new javax.swing.JButton();
        jLabel13 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        panelKopfzeile = new javax.swing.JPanel();
        fldHeadlines = new javax.swing.JTextField();
        btnSetHeadlines = new javax.swing.JButton();
        btnSetNoHeadlines = new javax.swing.JButton();
        jLabel16 = new javax.swing.JLabel();
        lblGruppierung = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        fldGroupAttribute = new javax.swing.JComboBox<>();
        jLabel7 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        fldGroupRows = new javax.swing.JTextField();
        btnSetBorder1 = new javax.swing.JButton();
        btnSetNoBorder1 = new javax.swing.JButton();
        jLabel17 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        fldGroupNew = new javax.swing.JComboBox<>();
        jLabel1 = new javax.swing.JLabel();
        panelFilter = new javax.swing.JPanel();
        fldPlaceholderFilter = new javax.swing.JTextField();
        jButton6 = new javax.swing.JButton();
        scrollPlaceholder = new javax.swing.JScrollPane();
        lstPlaceholder = new javax.swing.JList<>();
        btnAddPlaceholder = new javax.swing.JButton();
        jLabel19 = new javax.swing.JLabel();
        fldFilter = new javax.swing.JComboBox<>();
        jLabel20 = new javax.swing.JLabel();
        fldSort = new javax.swing.JComboBox<>();
        jLabel5 = new javax.swing.JLabel();
        panelBottom = new javax.swing.JPanel();
        jLabel18 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        fldCellBorderWidth = new javax.swing.JComboBox<>();
        fldCellBorder = new javax.swing.JComboBox<>();
        btnCellFormatToRow = new javax.swing.JButton();
        jLabel14 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        fldCellFont = new javax.swing.JComboBox<>();
        fldCellFontSize = new javax.swing.JComboBox<>();
        fldCellFontColor = new javax.swing.JTextField();
        btnCellFontBold = new javax.swing.JToggleButton();
        btnCellFontUnderline = new javax.swing.JToggleButton();
        btnCellFontItlaic = new javax.swing.JToggleButton();
        btnCellFormatToTable = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        fldColor = new javax.swing.JComboBox<>();
        fldColorChooser = new javax.swing.JTextField();
        fldColorChooserForeground = new javax.swing.JTextField();
        btnCellFormatCopy = new javax.swing.JButton();
        btnCellFormatPaste = new javax.swing.JButton();
        jLabel15 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        btnAlignLeft = new javax.swing.JToggleButton();
        btnAlignCenter = new javax.swing.JToggleButton();
        btnAlignRight = new javax.swing.JToggleButton();
        chkHideSameContent = new javax.swing.JCheckBox();
        lblEmpty = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnClose = new javax.swing.JButton();
        btnCloseSave = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        // No horizontal scroll bar, so the grid is fitted to the viewport width and the column
        // weights share it out.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 500));

        panelTable.setLayout(new java.awt.GridBagLayout());
        // panelTable is the container that populateTable empties and refills.
        jScrollPane1.setViewportView(panelTable);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(jScrollPane1, gridBagConstraints);

        panelRight.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel2, gridBagConstraints);

        fldName.setFont(THEMIS.fontTextfield);
        fldName.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldName.text")); // NOI18N
        fldName.setPreferredSize(new java.awt.Dimension(40, 30));
        fldName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldNameFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(fldName, gridBagConstraints);

        lblProperties1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblProperties1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.lblProperties1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        panelRight.add(lblProperties1, gridBagConstraints);

        btnUndo.setFont(THEMIS.fontButton);
        btnUndo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/undo-4-24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUndo, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnUndo.text")); // NOI18N
        btnUndo.setPreferredSize(new java.awt.Dimension(50, 30));
        // Undo restores the snapshot that storeLayout took before the last structural or format
        // change.
        btnUndo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUndoActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnUndo, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel8, gridBagConstraints);

        btnAddRowAbove.setFont(THEMIS.fontButton);
        btnAddRowAbove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zeile-oben-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowAbove, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnAddRowAbove.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddRowAbove.toolTipText")); // NOI18N
        btnAddRowAbove.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddRowAbove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowAboveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnAddRowAbove, gridBagConstraints);

        btnAddRowBelow.setFont(THEMIS.fontButton);
        btnAddRowBelow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zeile-unten-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowBelow, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddRowBelow.text")); // NOI18N
        btnAddRowBelow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddRowBelow.toolTipText")); // NOI18N
        btnAddRowBelow.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddRowBelow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowBelowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnAddRowBelow, gridBagConstraints);

        btnMoveRowUp.setFont(THEMIS.fontButton);
        btnMoveRowUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zeile-nach-oben-schieben32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowUp, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnMoveRowUp.text")); // NOI18N
        btnMoveRowUp.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnMoveRowUp.toolTipText")); // NOI18N
        btnMoveRowUp.setPreferredSize(new java.awt.Dimension(50, 30));
        btnMoveRowUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveRowUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnMoveRowUp, gridBagConstraints);

        btnMoveRowDown.setFont(THEMIS.fontButton);
        btnMoveRowDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zeile-nach-unten-schieben32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowDown, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnMoveRowDown.text")); // NOI18N
        btnMoveRowDown.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnMoveRowDown.toolTipText")); // NOI18N
        btnMoveRowDown.setPreferredSize(new java.awt.Dimension(50, 30));
        btnMoveRowDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveRowDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnMoveRowDown, gridBagConstraints);

        btnDelRow.setFont(THEMIS.fontButton);
        btnDelRow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnDelRow.toolTipText")); // NOI18N
        btnDelRow.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDelRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelRowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnDelRow, gridBagConstraints);

        jLabel21.setFont(THEMIS.fontLabel);
        jLabel21.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel21, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel21.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel21, gridBagConstraints);

        jPanel6.setLayout(new java.awt.GridBagLayout());

        fldRowHeight.setFont(THEMIS.fontTextfield);
        fldRowHeight.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldRowHeight.text")); // NOI18N
        fldRowHeight.setMinimumSize(new java.awt.Dimension(40, 25));
        fldRowHeight.setPreferredSize(new java.awt.Dimension(60, 25));
        // The row height field reacts to Enter and to the apply button; its focus-lost handler is
        // empty.
        fldRowHeight.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldRowHeightFocusLost(evt);
            }
        });
        fldRowHeight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldRowHeightActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel6.add(fldRowHeight, gridBagConstraints);

        jLabel22.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel22, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel22.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel6.add(jLabel22, gridBagConstraints);

        btnSetHeadlines1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/confirm.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetHeadlines1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetHeadlines1.text")); // NOI18N
        btnSetHeadlines1.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetHeadlines1.setPreferredSize(null);
        btnSetHeadlines1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetHeadlines1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel6.add(btnSetHeadlines1, gridBagConstraints);

        btnSetNoHeadlines1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetNoHeadlines1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetNoHeadlines1.text")); // NOI18N
        btnSetNoHeadlines1.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetNoHeadlines1.setPreferredSize(null);
        btnSetNoHeadlines1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetNoHeadlines1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel6.add(btnSetNoHeadlines1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jPanel6, gridBagConstraints);

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel11.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel11, gridBagConstraints);

        btnAddColLeft.setFont(THEMIS.fontButton);
        btnAddColLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/spalte-einfuegen-links32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddColLeft.text")); // NOI18N
        btnAddColLeft.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddColLeft.toolTipText")); // NOI18N
        btnAddColLeft.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddColLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddColLeftActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnAddColLeft, gridBagConstraints);

        btnAddColRight.setFont(THEMIS.fontButton);
        btnAddColRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/spalte-einfuegen-rechts32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddColRight.text")); // NOI18N
        btnAddColRight.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddColRight.toolTipText")); // NOI18N
        btnAddColRight.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddColRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddColRightActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnAddColRight, gridBagConstraints);

        btnDelCol.setFont(THEMIS.fontButton);
        btnDelCol.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelCol, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelCol.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnDelCol.toolTipText")); // NOI18N
        btnDelCol.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDelCol.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelColActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnDelCol, gridBagConstraints);

        jLabel12.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel12, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel12.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel12, gridBagConstraints);

        btnSpanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zellen-verbinden32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSpanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSpanCell.text")); // NOI18N
        btnSpanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSpanCell.toolTipText")); // NOI18N
        btnSpanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnSpanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnSpanCell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSpanCellActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnSpanCell, gridBagConstraints);

        btnUnspanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/zellen-trennen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUnspanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnUnspanCell.text")); // NOI18N
        btnUnspanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnUnspanCell.toolTipText")); // NOI18N
        btnUnspanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnspanCellActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(btnUnspanCell, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel13.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel13, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel4, gridBagConstraints);

        panelKopfzeile.setLayout(new java.awt.GridBagLayout());

        fldHeadlines.setFont(THEMIS.fontTextfield);
        fldHeadlines.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldHeadlines.text")); // NOI18N
        fldHeadlines.setMinimumSize(new java.awt.Dimension(40, 25));
        fldHeadlines.setPreferredSize(new java.awt.Dimension(60, 25));
        // The header count is applied on Enter, on the apply button and when the field loses
        // focus.
        fldHeadlines.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldHeadlinesFocusLost(evt);
            }
        });
        fldHeadlines.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldHeadlinesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelKopfzeile.add(fldHeadlines, gridBagConstraints);

        btnSetHeadlines.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/confirm.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetHeadlines, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetHeadlines.text")); // NOI18N
        btnSetHeadlines.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetHeadlines.setPreferredSize(null);
        btnSetHeadlines.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetHeadlinesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelKopfzeile.add(btnSetHeadlines, gridBagConstraints);

        btnSetNoHeadlines.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetNoHeadlines, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetNoHeadlines.text")); // NOI18N
        btnSetNoHeadlines.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetNoHeadlines.setPreferredSize(null);
        btnSetNoHeadlines.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetNoHeadlinesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelKopfzeile.add(btnSetNoHeadlines, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel16, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel16.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        panelKopfzeile.add(jLabel16, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(panelKopfzeile, gridBagConstraints);

        lblGruppierung.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppierung, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.lblGruppierung.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        panelRight.add(lblGruppierung, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel9, gridBagConstraints);

        fldGroupAttribute.setFont(THEMIS.fontList);
        fldGroupAttribute.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldGroupAttribute.setMinimumSize(new java.awt.Dimension(100, 25));
        fldGroupAttribute.setPreferredSize(new java.awt.Dimension(100, 25));
        fldGroupAttribute.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldGroupAttributeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(fldGroupAttribute, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel7, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        fldGroupRows.setFont(THEMIS.fontTextfield);
        fldGroupRows.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldGroupRows.text")); // NOI18N
        fldGroupRows.setMinimumSize(new java.awt.Dimension(40, 25));
        fldGroupRows.setPreferredSize(new java.awt.Dimension(60, 25));
        // Group rows are applied on focus loss and on the apply button, together with the current
        // grouping attribute.
        fldGroupRows.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldGroupRowsFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(fldGroupRows, gridBagConstraints);

        btnSetBorder1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/confirm.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetBorder1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetBorder1.text")); // NOI18N
        btnSetBorder1.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetBorder1.setPreferredSize(null);
        btnSetBorder1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetBorder1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(btnSetBorder1, gridBagConstraints);

        btnSetNoBorder1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/action_remove.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetNoBorder1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnSetNoBorder1.text")); // NOI18N
        btnSetNoBorder1.setMinimumSize(new java.awt.Dimension(30, 25));
        btnSetNoBorder1.setPreferredSize(null);
        btnSetNoBorder1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetNoBorder1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel2.add(btnSetNoBorder1, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel17, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel17.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel2.add(jLabel17, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jPanel2, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel10, gridBagConstraints);

        fldGroupNew.setFont(THEMIS.fontList);
        // The entry order is fixed: 0 none, 1 new table, 2 page break. Both initialise and the
        // item handler rely on these indexes.
        fldGroupNew.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "nichts", "Neue Tabelle", "Seitenwechsel" }));
        fldGroupNew.setMinimumSize(new java.awt.Dimension(100, 25));
        fldGroupNew.setPreferredSize(new java.awt.Dimension(100, 25));
        fldGroupNew.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldGroupNewItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(fldGroupNew, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        panelRight.add(jLabel1, gridBagConstraints);

        panelFilter.setLayout(new java.awt.GridBagLayout());

        fldPlaceholderFilter.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldPlaceholderFilter.text")); // NOI18N
        fldPlaceholderFilter.setPreferredSize(new java.awt.Dimension(40, 30));
        // Enter in the filter field, like the button next to it, reloads the placeholder list with
        // the filter applied.
        fldPlaceholderFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldPlaceholderFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        panelFilter.add(fldPlaceholderFilter, gridBagConstraints);

        jButton6.setFont(THEMIS.fontButton);
        jButton6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton6, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jButton6.text")); // NOI18N
        jButton6.setPreferredSize(new java.awt.Dimension(50, 30));
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        panelFilter.add(jButton6, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(panelFilter, gridBagConstraints);

        // Must be a DefaultListModel, because updatePlaceholderList casts the model to one to
        // clear and fill it.
        lstPlaceholder.setModel(new javax.swing.DefaultListModel<PlaceholderReference>());
        lstPlaceholder.setPreferredSize(null);
        // A double click inserts the placeholder into the selected cell.
        lstPlaceholder.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstPlaceholderMouseClicked(evt);
            }
        });
        scrollPlaceholder.setViewportView(lstPlaceholder);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(scrollPlaceholder, gridBagConstraints);

        btnAddPlaceholder.setFont(THEMIS.fontButton);
        btnAddPlaceholder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddPlaceholder, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAddPlaceholder.text")); // NOI18N
        btnAddPlaceholder.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddPlaceholder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddPlaceholderActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(btnAddPlaceholder, gridBagConstraints);

        jLabel19.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel19, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel19.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        panelRight.add(jLabel19, gridBagConstraints);

        fldFilter.setFont(THEMIS.fontList);
        fldFilter.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldFilter.setMinimumSize(new java.awt.Dimension(100, 25));
        fldFilter.setPreferredSize(new java.awt.Dimension(100, 25));
        // This listener reacts to both selection and deselection events; its handler reads the
        // current selection each time.
        fldFilter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldFilterItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(fldFilter, gridBagConstraints);

        jLabel20.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel20, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel20.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        panelRight.add(jLabel20, gridBagConstraints);

        fldSort.setFont(THEMIS.fontList);
        fldSort.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldSort.setMinimumSize(new java.awt.Dimension(100, 25));
        fldSort.setPreferredSize(new java.awt.Dimension(100, 25));
        fldSort.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldSortItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(fldSort, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        panelRight.add(jLabel5, gridBagConstraints);

        // Spans two grid rows, so the side panel runs beside both the cell grid and the format
        // panel.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        add(panelRight, gridBagConstraints);

        panelBottom.setLayout(new java.awt.GridBagLayout());

        jLabel18.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel18, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel18.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        panelBottom.add(jLabel18, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 5);
        panelBottom.add(jLabel3, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        fldCellBorderWidth.setFont(THEMIS.fontList);
        fldCellBorderWidth.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellBorderWidth.setMinimumSize(new java.awt.Dimension(60, 25));
        fldCellBorderWidth.setPreferredSize(new java.awt.Dimension(60, 25));
        // Index 0 of this box (width "0") means no border; any higher index sets the chosen width.
        fldCellBorderWidth.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellBorderWidthItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel3.add(fldCellBorderWidth, gridBagConstraints);

        fldCellBorder.setFont(THEMIS.fontList);
        fldCellBorder.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellBorder.setMinimumSize(new java.awt.Dimension(100, 25));
        fldCellBorder.setPreferredSize(new java.awt.Dimension(100, 25));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel3.add(fldCellBorder, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelBottom.add(jPanel3, gridBagConstraints);

        btnCellFormatToRow.setFont(THEMIS.fontButton);
        btnCellFormatToRow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/apply-cell-format-row32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatToRow.text")); // NOI18N
        btnCellFormatToRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatToRow.toolTipText")); // NOI18N
        btnCellFormatToRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatToRowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        panelBottom.add(btnCellFormatToRow, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel14.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 5);
        panelBottom.add(jLabel14, gridBagConstraints);

        jPanel5.setLayout(new java.awt.GridBagLayout());

        fldCellFont.setFont(THEMIS.fontList);
        fldCellFont.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellFont.setMinimumSize(new java.awt.Dimension(100, 25));
        fldCellFont.setPreferredSize(null);
        fldCellFont.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellFontItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel5.add(fldCellFont, gridBagConstraints);

        fldCellFontSize.setFont(THEMIS.fontList);
        fldCellFontSize.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellFontSize.setMinimumSize(new java.awt.Dimension(60, 25));
        fldCellFontSize.setPreferredSize(new java.awt.Dimension(60, 25));
        fldCellFontSize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellFontSizeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel5.add(fldCellFontSize, gridBagConstraints);

        fldCellFontColor.setBackground(new java.awt.Color(4, 30, 100));
        fldCellFontColor.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldCellFontColor.text")); // NOI18N
        fldCellFontColor.setEnabled(false);
        fldCellFontColor.setMinimumSize(new java.awt.Dimension(50, 25));
        fldCellFontColor.setPreferredSize(new java.awt.Dimension(50, 25));
        fldCellFontColor.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fldCellFontColorMouseClicked(evt);
            }
        });
        fldCellFontColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldCellFontColorActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel5.add(fldCellFontColor, gridBagConstraints);

        btnCellFontBold.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontBold, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFontBold.text")); // NOI18N
        btnCellFontBold.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontBoldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 15, 2, 5);
        jPanel5.add(btnCellFontBold, gridBagConstraints);

        btnCellFontUnderline.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontUnderline, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFontUnderline.text")); // NOI18N
        btnCellFontUnderline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontUnderlineActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel5.add(btnCellFontUnderline, gridBagConstraints);

        btnCellFontItlaic.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontItlaic, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFontItlaic.text")); // NOI18N
        btnCellFontItlaic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontItlaicActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel5.add(btnCellFontItlaic, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelBottom.add(jPanel5, gridBagConstraints);

        btnCellFormatToTable.setFont(THEMIS.fontButton);
        btnCellFormatToTable.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/apply-cell-format-table32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToTable, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatToTable.text")); // NOI18N
        btnCellFormatToTable.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatToTable.toolTipText")); // NOI18N
        btnCellFormatToTable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatToTableActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        panelBottom.add(btnCellFormatToTable, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 5);
        panelBottom.add(jLabel6, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        fldColor.setFont(THEMIS.fontList);
        fldColor.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldColor.setMinimumSize(new java.awt.Dimension(100, 25));
        fldColor.setPreferredSize(new java.awt.Dimension(100, 25));
        fldColor.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldColorItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel1.add(fldColor, gridBagConstraints);

        // The swatch's background is the colour value itself. The field starts disabled, and
        // setCurrentCell enables it only for the static option.
        fldColorChooser.setBackground(new java.awt.Color(4, 30, 100));
        fldColorChooser.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldColorChooser.text")); // NOI18N
        fldColorChooser.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        fldColorChooser.setEnabled(false);
        fldColorChooser.setMinimumSize(new java.awt.Dimension(50, 25));
        fldColorChooser.setPreferredSize(new java.awt.Dimension(50, 25));
        fldColorChooser.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fldColorChooserMouseClicked(evt);
            }
        });
        fldColorChooser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldColorChooserActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel1.add(fldColorChooser, gridBagConstraints);

        // Holds the static option's foreground colour in its background, in the same way as the
        // background swatch.
        fldColorChooserForeground.setBackground(new java.awt.Color(4, 30, 100));
        fldColorChooserForeground.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.fldColorChooserForeground.text")); // NOI18N
        fldColorChooserForeground.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        fldColorChooserForeground.setEnabled(false);
        fldColorChooserForeground.setMinimumSize(new java.awt.Dimension(50, 25));
        fldColorChooserForeground.setPreferredSize(new java.awt.Dimension(50, 25));
        fldColorChooserForeground.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fldColorChooserForegroundMouseClicked(evt);
            }
        });
        fldColorChooserForeground.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldColorChooserForegroundActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel1.add(fldColorChooserForeground, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelBottom.add(jPanel1, gridBagConstraints);

        btnCellFormatCopy.setFont(THEMIS.fontButton);
        btnCellFormatCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/copyFormat32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatCopy, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatCopy.text")); // NOI18N
        btnCellFormatCopy.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatCopy.toolTipText")); // NOI18N
        btnCellFormatCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        panelBottom.add(btnCellFormatCopy, gridBagConstraints);

        btnCellFormatPaste.setFont(THEMIS.fontButton);
        btnCellFormatPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/pasteFormat32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatPaste, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatPaste.text")); // NOI18N
        btnCellFormatPaste.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCellFormatPaste.toolTipText")); // NOI18N
        btnCellFormatPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatPasteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        panelBottom.add(btnCellFormatPaste, gridBagConstraints);

        jLabel15.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.jLabel15.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 5);
        panelBottom.add(jLabel15, gridBagConstraints);

        jPanel4.setLayout(new java.awt.GridBagLayout());

        // The alignment toggles share this group, so only one can be selected at a time.
        buttonGroupAlign.add(btnAlignLeft);
        btnAlignLeft.setFont(THEMIS.fontLabelBold);
        btnAlignLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/align_left.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAlignLeft.text")); // NOI18N
        btnAlignLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignLeftActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel4.add(btnAlignLeft, gridBagConstraints);

        buttonGroupAlign.add(btnAlignCenter);
        btnAlignCenter.setFont(THEMIS.fontLabelBold);
        btnAlignCenter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/align_center.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignCenter, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAlignCenter.text")); // NOI18N
        btnAlignCenter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignCenterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel4.add(btnAlignCenter, gridBagConstraints);

        buttonGroupAlign.add(btnAlignRight);
        btnAlignRight.setFont(THEMIS.fontLabelBold);
        btnAlignRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/export/media/align_right.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnAlignRight.text")); // NOI18N
        btnAlignRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignRightActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel4.add(btnAlignRight, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkHideSameContent, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.chkHideSameContent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        jPanel4.add(chkHideSameContent, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelBottom.add(jPanel4, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(lblEmpty, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.lblEmpty.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelBottom.add(lblEmpty, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(panelBottom, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnClose.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnClose, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnClose.text")); // NOI18N
        btnClose.setPreferredSize(null);
        // Closes without setting save, although all edits are already in the layout.
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnClose, gridBagConstraints);

        btnCloseSave.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCloseSave, org.openide.util.NbBundle.getMessage(LayoutTableEditor.class, "LayoutTableEditor.btnCloseSave.text")); // NOI18N
        btnCloseSave.setPreferredSize(null);
        // Closes only after the name passes the empty-name and forbidden-name checks.
        btnCloseSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnCloseSave, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Inserts a row at the selected row's index, so the new row lands above it. With no selection
     * idx stays 0 and the row goes in at the top; the addRow() branch runs only when getRowIndex
     * returns a negative value.
     */
    private void btnAddRowAboveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddRowAboveActionPerformed
        storeLayout();
        
        int idx = 0;
        if (currentCell != null) {
            idx = (currentCell == null ? -1 : currentCell.getRow().getRowIndex());
        }
        if (idx < 0) {
            layout.addRow();
        } else {
            layout.addRow(idx);
        }
        populateTable();
    }//GEN-LAST:event_btnAddRowAboveActionPerformed

    /**
     * Inserts a column at the selected cell's column index, to the left of it. With no selection
     * the single-argument addColumn is used instead.
     */
    private void btnAddColLeftActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddColLeftActionPerformed
        storeLayout();
        
        int idx = (currentCell == null ? -1 : currentCell.getColumnIndex());
        if (idx < 0) {
            layout.addColumn(1);
        } else {
            layout.addColumn(idx, 1);
        }
        populateTable();
    }//GEN-LAST:event_btnAddColLeftActionPerformed

    /**
     * The snapshot is taken even when no placeholder ends up inserted.
     */
    private void btnAddPlaceholderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddPlaceholderActionPerformed
        storeLayout();
        
        addPlaceholder();
    }//GEN-LAST:event_btnAddPlaceholderActionPerformed

    /**
     * Deletes the row of the selected cell and clears the selection, since that cell no longer
     * exists in the layout.
     */
    private void btnDelRowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDelRowActionPerformed
        if (currentCell != null) {
            storeLayout();            
            
            layout.delRow(currentCell.getRow());
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelRowActionPerformed

    /**
     * Removes the selected cell's column from the layout and clears the selection.
     */
    private void btnDelColActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDelColActionPerformed
        if (currentCell != null) {
            storeLayout();
            int col = currentCell.getColumnIndex();
            layout.removeColumn(col);
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelColActionPerformed

    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void lstPlaceholderMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstPlaceholderMouseClicked
        if (evt.getClickCount() > 1) {
            addPlaceholder();
        }
    }//GEN-LAST:event_lstPlaceholderMouseClicked

    /**
     * Span and unspan work on the selected cell; the rebuild then places it with its new grid
     * width.
     */
    private void btnSpanCellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSpanCellActionPerformed
        if (currentCell != null) {
            storeLayout();
            currentCell.span();
            populateTable();
        }
    }//GEN-LAST:event_btnSpanCellActionPerformed

    private void btnUnspanCellActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUnspanCellActionPerformed
        if (currentCell != null) {
            storeLayout();
            currentCell.unspan();
            populateTable();
        }
    }//GEN-LAST:event_btnUnspanCellActionPerformed

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    /**
     * The name also gets written in closeDialog, so a name typed just before closing is not lost.
     */
    private void fldNameFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldNameFocusLost
        layout.setName(fldName.getText());
    }//GEN-LAST:event_fldNameFocusLost

    private void btnCloseSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseSaveActionPerformed
        // An empty name and a name that appears in forbiddenNames each show an error dialog and
        // keep the dialog open.
        if ("".equals(fldName.getText())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameRequired");
        } else if (forbiddenNames.contains(fldName.getText())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameInUse");
        } else {
            save = true;
            closeDialog();
        }
    }//GEN-LAST:event_btnCloseSaveActionPerformed

    private void btnSetHeadlinesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetHeadlinesActionPerformed
        applyHeadlines();
    }//GEN-LAST:event_btnSetHeadlinesActionPerformed

    private void fldPlaceholderFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldPlaceholderFilterActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_fldPlaceholderFilterActionPerformed

    /**
     * Clears the header count without a rebuild, so the blue header colouring stays until the next
     * populateTable; later parsing of the empty field gives 0.
     */
    private void btnSetNoHeadlinesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetNoHeadlinesActionPerformed
        fldHeadlines.setText("");
        layout.setHeaderRowCount(0);
    }//GEN-LAST:event_btnSetNoHeadlinesActionPerformed

    private void fldColorItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldColorItemStateChanged
        // Ignores deselection events and the events fired while setCurrentCell loads a cell.
        if (!flagUpdating && evt.getStateChange() == ItemEvent.SELECTED) {
            updateColor();
        }
    }//GEN-LAST:event_fldColorItemStateChanged

    private void fldColorChooserMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fldColorChooserMouseClicked
        chooseColor();
    }//GEN-LAST:event_fldColorChooserMouseClicked

    private void fldColorChooserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldColorChooserActionPerformed
        chooseColor();
    }//GEN-LAST:event_fldColorChooserActionPerformed

    private void fldColorChooserForegroundMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fldColorChooserForegroundMouseClicked
        chooseForegroundColor();
    }//GEN-LAST:event_fldColorChooserForegroundMouseClicked

    private void fldColorChooserForegroundActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldColorChooserForegroundActionPerformed
        chooseForegroundColor();
    }//GEN-LAST:event_fldColorChooserForegroundActionPerformed

    /**
     * Writes the selected pair at once; applyGroupRows writes it again together with the group
     * rows.
     */
    private void fldGroupAttributeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldGroupAttributeItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            layout.setGroupAttribute((AttributeSqlPair) fldGroupAttribute.getSelectedItem());
        }
    }//GEN-LAST:event_fldGroupAttributeItemStateChanged

    /**
     * Enter gives the same result as applyHeadlines: text that does not parse counts as 0, then
     * the grid is rebuilt.
     */
    private void fldHeadlinesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldHeadlinesActionPerformed
        int h = Util.parseInt(fldHeadlines.getText(), 0);
        layout.setHeaderRowCount(h);
        populateTable();
    }//GEN-LAST:event_fldHeadlinesActionPerformed

    private void btnSetBorder1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetBorder1ActionPerformed
        applyGroupRows();
    }//GEN-LAST:event_btnSetBorder1ActionPerformed

    private void btnSetNoBorder1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetNoBorder1ActionPerformed
        // Only empties the field; the layout's group rows change on the next apply or when the
        // field loses focus.
        fldGroupRows.setText("");
    }//GEN-LAST:event_btnSetNoBorder1ActionPerformed

    /**
     * Inserts the new row after the selected one. With 5 rows and row 2 selected, addRow(3) runs;
     * with the last row selected, or none, the row is appended. An empty layout gives idx -1,
     * which also appends.
     */
    private void btnAddRowBelowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddRowBelowActionPerformed
        storeLayout();
        
        int idx = layout.getNumberOfRows() - 1;
        if (currentCell != null) {
            idx = currentCell.getRow().getRowIndex();
        }
        if (idx < 0) {
            layout.addRow();
        } else if (idx >= layout.getNumberOfRows() - 1) {
            layout.addRow();
        } else {
            layout.addRow(idx + 1);
        }
        populateTable();
    }//GEN-LAST:event_btnAddRowBelowActionPerformed

    /**
     * Swaps in the list returned by getRows, so that list must be the layout's own. The selection
     * stays on the same cell. On the top row nothing moves, but a snapshot is still taken.
     */
    private void btnMoveRowUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMoveRowUpActionPerformed
        if (currentCell != null) {
            storeLayout();
            
            LayoutRow row = currentCell.getRow();
            int idx = layout.getRows().indexOf(row);
            if (idx > 0) {
                Collections.swap(layout.getRows(), idx, idx - 1);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnMoveRowUpActionPerformed

    /**
     * Moves the row down one place in the same way; on the bottom row nothing moves.
     */
    private void btnMoveRowDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMoveRowDownActionPerformed
        if (currentCell != null) {
            storeLayout();
            
            LayoutRow row = currentCell.getRow();
            int idx = layout.getRows().indexOf(row);
            if (idx < layout.getRows().size() - 1) {
                Collections.swap(layout.getRows(), idx, idx + 1);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnMoveRowDownActionPerformed

    /**
     * Inserts after the selected column. With 4 columns and column 1 selected, addColumn(2, 1)
     * runs; with the last column selected, or none, the single-argument addColumn is used.
     */
    private void btnAddColRightActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddColRightActionPerformed
        storeLayout();
        
        int idx = (currentCell == null ? -1 : currentCell.getColumnIndex());
        if (idx < 0) {
            layout.addColumn(1);
        } else if (idx >= layout.getNumberOfCols() - 1) {
            layout.addColumn(1);
        } else {
            layout.addColumn(idx + 1, 1);
        }
        populateTable();
    }//GEN-LAST:event_btnAddColRightActionPerformed

    private void fldCellFontColorMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fldCellFontColorMouseClicked
    }//GEN-LAST:event_fldCellFontColorMouseClicked

    private void fldCellFontColorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldCellFontColorActionPerformed
    }//GEN-LAST:event_fldCellFontColorActionPerformed

    /**
     * Runs whenever the shown width changes, including when setCurrentCell loads a cell; index 0
     * clears the border. No undo snapshot is taken.
     */
    private void fldCellBorderWidthItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldCellBorderWidthItemStateChanged
        if (currentCell != null) {
            setCellBorder(fldCellBorderWidth.getSelectedIndex() > 0);
            populateTable();
        }
    }//GEN-LAST:event_fldCellBorderWidthItemStateChanged

    private void fldCellFontSizeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldCellFontSizeItemStateChanged
        if (currentCell != null) {
            // A size that does not parse falls back to 12.
            currentCell.setFontSize(Util.parseInt((String) fldCellFontSize.getSelectedItem(), 12));
            populateTable();
        }
    }//GEN-LAST:event_fldCellFontSizeItemStateChanged

    private void fldCellFontItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldCellFontItemStateChanged
        if (currentCell != null) {
            currentCell.setFontFamily((String) fldCellFont.getSelectedItem());
            populateTable();
        }
    }//GEN-LAST:event_fldCellFontItemStateChanged

    /**
     * Toggles the value stored in the cell rather than reading the button, then sets the button to
     * match, so the two cannot drift apart.
     */
    private void btnCellFontBoldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFontBoldActionPerformed
        if (currentCell != null) {
            currentCell.setFontBold(!currentCell.isFontBold());
            btnCellFontBold.setSelected(currentCell.isFontBold());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontBoldActionPerformed

    private void btnCellFontUnderlineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFontUnderlineActionPerformed
        if (currentCell != null) {
            currentCell.setFontUnderlined(!currentCell.isFontUnderlined());
            btnCellFontUnderline.setSelected(currentCell.isFontUnderlined());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontUnderlineActionPerformed

    private void btnCellFontItlaicActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFontItlaicActionPerformed
        if (currentCell != null) {
            currentCell.setFontItalic(!currentCell.isFontItalic());
            btnCellFontItlaic.setSelected(currentCell.isFontItalic());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontItlaicActionPerformed

    /**
     * Copying with no selection clears any earlier copied format, so a later paste does nothing.
     */
    private void btnCellFormatCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFormatCopyActionPerformed
        copyCellFormat = null;
        if (currentCell != null) {
            copyCellFormat = currentCell.getAsElement();
        } 
    }//GEN-LAST:event_btnCellFormatCopyActionPerformed

    private void btnCellFormatPasteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFormatPasteActionPerformed
        // Both a selected cell and a copied format are needed; the snapshot comes before the
        // format is applied.
        if (currentCell != null && copyCellFormat != null) {
            storeLayout();            
            currentCell.setFromElement(copyCellFormat, true);
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatPasteActionPerformed

    /**
     * Applies the selected cell's format element to every cell in its row, including the cell
     * itself.
     */
    private void btnCellFormatToRowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToRowActionPerformed
        if (currentCell != null && !flagUpdating) {
            storeLayout();
            Element f = currentCell.getAsElement();
            for (LayoutCell c: currentCell.getRow().getCells()) {
                c.setFromElement(f, true);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatToRowActionPerformed

    /**
     * Collects every cell of every row first, then applies the selected cell's format element to
     * each of them.
     */
    private void btnCellFormatToTableActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToTableActionPerformed
        if (currentCell != null && !flagUpdating) {
            storeLayout();
            Element f = currentCell.getAsElement();
            ArrayList<LayoutCell> cells = new ArrayList<>();
            for (LayoutRow r: layout.getRows()) {
                for (LayoutCell c: r.getCells()) {
                    cells.add(c);
                }
            }
            for (LayoutCell c: cells) {
                c.setFromElement(f, true);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatToTableActionPerformed

    private void btnUndoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUndoActionPerformed
        undoLayout();
    }//GEN-LAST:event_btnUndoActionPerformed

    private void fldFilterItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldFilterItemStateChanged
        CmsBasicElement be = (CmsBasicElement) fldFilter.getSelectedItem();
        // Filters with an id above 0 are stored by title; the "-" entry, with id -1, or no
        // selection stores null.
        if (be != null && be.getId() > 0) {
            layout.setFilter(be.getTitle());
        } else {
            layout.setFilter(null);
        }
    }//GEN-LAST:event_fldFilterItemStateChanged

    private void fldSortItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldSortItemStateChanged
        // Stores the selected sort pair; "-" carries null SQL.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            layout.setSort((AttributeSqlPair) fldSort.getSelectedItem());
        }
    }//GEN-LAST:event_fldSortItemStateChanged

    /**
     * Sets the cell's alignment with an undo snapshot. The guard keeps the handler from acting
     * while setCurrentCell loads a cell, even though setSelected fires no action event.
     */
    private void btnAlignLeftActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAlignLeftActionPerformed
        if (currentCell != null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.LEFT);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignLeftActionPerformed

    private void btnAlignCenterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAlignCenterActionPerformed
        if (currentCell != null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.CENTER);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignCenterActionPerformed

    private void btnAlignRightActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAlignRightActionPerformed
        if (currentCell != null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.RIGHT);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignRightActionPerformed

    private void fldGroupNewItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldGroupNewItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Index 2 (page break) also sets new table to true, which matches how initialise reads
            // the flags back.
            switch (fldGroupNew.getSelectedIndex()) {
                case 0:
                    layout.setGroupNewTable(false);
                    layout.setGroupPagebreak(false);
                    break;
                case 1:
                    layout.setGroupNewTable(true);
                    layout.setGroupPagebreak(false);
                    break;                    
                case 2:
                    layout.setGroupNewTable(true);
                    layout.setGroupPagebreak(true);
                    break;
            
            }
        }
    }//GEN-LAST:event_fldGroupNewItemStateChanged

    private void fldHeadlinesFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldHeadlinesFocusLost
        applyHeadlines();
    }//GEN-LAST:event_fldHeadlinesFocusLost

    private void fldGroupRowsFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldGroupRowsFocusLost
        applyGroupRows();
    }//GEN-LAST:event_fldGroupRowsFocusLost

    private void fldRowHeightFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldRowHeightFocusLost
    }//GEN-LAST:event_fldRowHeightFocusLost

    /**
     * Empty or non-numeric text gives -1, meaning no height, which setCurrentCell shows as an
     * empty field. "abc" therefore resets the height.
     */
    private void fldRowHeightActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldRowHeightActionPerformed
        if (currentCell != null) {
            currentCell.getRow().setHeight(Util.parseInt(fldRowHeight.getText(), -1));
        }
    }//GEN-LAST:event_fldRowHeightActionPerformed

    /**
     * The apply button for the row height does the same as pressing Enter in the field.
     */
    private void btnSetHeadlines1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetHeadlines1ActionPerformed
        if (currentCell != null) {
            currentCell.getRow().setHeight(Util.parseInt(fldRowHeight.getText(), -1));
        }
    }//GEN-LAST:event_btnSetHeadlines1ActionPerformed

    /**
     * Sets the row height back to -1 (none) and empties the field.
     */
    private void btnSetNoHeadlines1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetNoHeadlines1ActionPerformed
        if (currentCell != null) {
            currentCell.getRow().setHeight(-1);
            fldRowHeight.setText("");
        }
    }//GEN-LAST:event_btnSetNoHeadlines1ActionPerformed
    
    /**
     * Key used for the dialog title resource "dialog.tablelayout.title" and for the saved window
     * size and location.
     */
    private String DIALOG_CODE = "tablelayout";
    /**
     * Window size used when no saved size is found for this dialog key.
     */
    public static final int DIALOG_WIDTH = 1100;
    public static final int DIALOG_HEIGHT = 900;
    
    /**
     * Puts this panel in a dialog titled from the project resources, applies the saved or default
     * size and location, and shows it. closeDialog expects the panel to sit inside a JDialog like
     * this one.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true); 
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }
    
    /**
     * Writes the name field into the layout, saves the window size and location under DIALOG_CODE,
     * and disposes the dialog. The cast assumes the root pane's parent is a JDialog, as showDialog
     * sets up.
     */
    private void closeDialog() {
        // Gruppe Kopfzeile wird über Focus gelöst
        layout.setName(fldName.getText());
        JDialog parent = (JDialog) getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddColLeft;
    private javax.swing.JButton btnAddColRight;
    private javax.swing.JButton btnAddPlaceholder;
    private javax.swing.JButton btnAddRowAbove;
    private javax.swing.JButton btnAddRowBelow;
    private javax.swing.JToggleButton btnAlignCenter;
    private javax.swing.JToggleButton btnAlignLeft;
    private javax.swing.JToggleButton btnAlignRight;
    private javax.swing.JToggleButton btnCellFontBold;
    private javax.swing.JToggleButton btnCellFontItlaic;
    private javax.swing.JToggleButton btnCellFontUnderline;
    private javax.swing.JButton btnCellFormatCopy;
    private javax.swing.JButton btnCellFormatPaste;
    private javax.swing.JButton btnCellFormatToRow;
    private javax.swing.JButton btnCellFormatToTable;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnCloseSave;
    private javax.swing.JButton btnDelCol;
    private javax.swing.JButton btnDelRow;
    private javax.swing.JButton btnMoveRowDown;
    private javax.swing.JButton btnMoveRowUp;
    private javax.swing.JButton btnSetBorder1;
    private javax.swing.JButton btnSetHeadlines;
    private javax.swing.JButton btnSetHeadlines1;
    private javax.swing.JButton btnSetNoBorder1;
    private javax.swing.JButton btnSetNoHeadlines;
    private javax.swing.JButton btnSetNoHeadlines1;
    private javax.swing.JButton btnSpanCell;
    private javax.swing.JButton btnUndo;
    private javax.swing.JButton btnUnspanCell;
    private javax.swing.ButtonGroup buttonGroupAlign;
    private javax.swing.ButtonGroup buttonGroupRow;
    private javax.swing.JCheckBox chkHideSameContent;
    /**
     * Hidden; filled with four side names but not read by any handler.
     */
    private javax.swing.JComboBox<String> fldCellBorder;
    private javax.swing.JComboBox<String> fldCellBorderWidth;
    private javax.swing.JComboBox<String> fldCellFont;
    private javax.swing.JTextField fldCellFontColor;
    private javax.swing.JComboBox<String> fldCellFontSize;
    private javax.swing.JComboBox<ColorOption> fldColor;
    /**
     * The background of this field is the static background colour; chooseColor sets it and
     * updateColor reads it.
     */
    private javax.swing.JTextField fldColorChooser;
    private javax.swing.JTextField fldColorChooserForeground;
    private javax.swing.JComboBox<CmsBasicElement> fldFilter;
    private javax.swing.JComboBox<AttributeSqlPair> fldGroupAttribute;
    /**
     * Entry index 0 means none, 1 a new table and 2 a page break for each group.
     */
    private javax.swing.JComboBox<String> fldGroupNew;
    private javax.swing.JTextField fldGroupRows;
    private javax.swing.JTextField fldHeadlines;
    private javax.swing.JTextField fldName;
    private javax.swing.JTextField fldPlaceholderFilter;
    private javax.swing.JTextField fldRowHeight;
    private javax.swing.JComboBox<AttributeSqlPair> fldSort;
    private javax.swing.JButton jButton6;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblEmpty;
    private javax.swing.JLabel lblGruppierung;
    private javax.swing.JLabel lblProperties1;
    private javax.swing.JList<PlaceholderReference> lstPlaceholder;
    private javax.swing.JPanel panelBottom;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelFilter;
    private javax.swing.JPanel panelKopfzeile;
    private javax.swing.JPanel panelRight;
    private javax.swing.JPanel panelTable;
    private javax.swing.JScrollPane scrollPlaceholder;
    // End of variables declaration//GEN-END:variables

}
