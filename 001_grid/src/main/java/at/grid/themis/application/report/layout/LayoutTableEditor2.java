/*
 * Edits one report table layout in place through a Swing panel. The panel shows a grid of text
 * panes, one per layout cell, with controls for rows, columns, cell spans, cell formatting,
 * grouping, filter, sort and placeholder insertion. A constructor binds a ReportTableLayout, and
 * initialise fills the option lists from project settings and calls populateTable, which rebuilds
 * the visible grid from the model. Event handlers change the layout or the selected cell directly
 * and then call populateTable to redraw; structural, alignment and format-copy handlers first push
 * an XML snapshot through storeLayout so undoLayout can roll back. The selected cell and the
 * placeholder target (a cell editor or the grouping field) are shared state that focus events set,
 * and flagUpdating is raised while controls are filled in code so guarded listeners do not write
 * back into the model.
 */
package at.grid.themis.application.report.layout;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.report.AttributeSqlPair;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.LayoutRow;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlaceholderReference;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.settings.ThemisSettings;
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
import java.awt.event.MouseEvent;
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
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdom.Element;
import org.openide.util.Exceptions;

/**
 * Must be shown through showDialog: closeDialog finds its window as the root pane's parent and
 * casts it to JDialog, so the save and close buttons depend on that setup. Callers read the edited
 * object through getTableLayout and check doSave to learn whether the user closed with the save
 * button. Edits are applied to the layout object as they happen, so closing without saving does
 * not revert them; the caller decides what to do with the object.
 */
public class LayoutTableEditor2 extends JPanel {

    /**
     * Application singleton captured once at construction. Every project, resource-text and
     * settings lookup in this panel goes through it, including the label texts of the colour
     * options and the filter list.
     */
    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * The layout being edited. All rows, cells, grouping, filter and sort edits are written
     * straight into this object, and undoLayout replaces its content from a stored XML snapshot
     * rather than swapping the reference.
     */
    ReportTableLayout layout;
    /**
     * Undo stack of XML snapshots of the layout, newest last. storeLayout pushes onto it and caps
     * it at 20 entries; undoLayout pops the newest one and loads it back into the layout.
     */
    ArrayList<Element> layoutUndo = new ArrayList<Element>();
    /**
     * Shared constraints object that populateTable replaces for every component it adds to
     * panelTable. It holds no state between redraws.
     */
    GridBagConstraints gbc;

    int currentCol = -1;
    /**
     * Cell whose formatting the property controls show and change; null when nothing is selected.
     * Set by the focus listener of a cell editor through setCurrentCell, and reset to null after
     * row or column deletion and after undo, because the old cell object may no longer be part of
     * the layout.
     */
    LayoutCell currentCell = null;
    /**
     * Text pane into which addPlaceholder inserts placeholders. setCurrentEditor and
     * setFocusOnGrouping make it and focusOnGrouping mutually exclusive, so a placeholder goes
     * either into this pane or into the grouping field.
     */
    JEditorPane currentEditor = null;
    /**
     * Maps each layout cell to the text pane that shows it. populateTable reuses an existing pane
     * for a cell instead of creating a new one, and setCurrentCell uses the map to recolour all
     * panes when the selection changes, so it needs populateTable to have run for every cell of
     * the layout first.
     */
    HashMap<LayoutCell,JEditorPane> editorPanes = new HashMap<LayoutCell,JEditorPane>();

    /**
     * Set to true only by the save button after the name has passed validation; doSave reports it
     * to the caller.
     */
    boolean save = false;
    /**
     * Raised while code fills or selects controls, so their listeners do not treat the change as a
     * user edit. The colour, filter, alignment and format-to-row/table handlers check it; the
     * sort, group mode, font size, border width and bold, underline and italic handlers do not.
     */
    private boolean flagUpdating;

    /**
     * Names of other tables that the save button rejects. The check in btnCloseSaveActionPerformed
     * compares the trimmed name with List.contains, so it is exact and case-sensitive.
     */
    ArrayList<String> forbiddenNames = new ArrayList<String>();


    /**
     * Erzeugt einen neue Tabelleneditor mit neuem Table-Layout-Objekt.
     */
    public LayoutTableEditor2() {
        // Starts from a fresh layout whose name the project derives from the given base name, and
        // then follows the same path as the name constructor.
        this(ThemisApplication.getInstance().getProject().getNewReportTableName("Neues Layout"));
    }


    /**
     * Erzeugt einen neue Tabelleneditor mit neuem Table-Layout-Objekt.
     * @param name Name des neuen Table-Layout-Objekts.
     */
    public LayoutTableEditor2(String name) {
        super();
        // Creates a new layout element through the project and clears it, so the editor starts
        // with whatever empty structure clear leaves, before the name is set and the controls are
        // built.
        this.layout = (ReportTableLayout)app.getProject().createElement("reporttable");
        layout.clear();
        layout.setName(name);
        initialise();
    }


    /**
     * Erzeugt einen neuen Tabelleneditor mit vorhandenem Table-Layout-Objekt.
     * @param rtl Table-Layout-Objekt.
     */
    public LayoutTableEditor2(ReportTableLayout rtl) {
        super();
        // Edits the given object itself; the caller's reference sees every change, whether or not
        // the dialog is later closed with save.
        this.layout = rtl;
        initialise();
    }


    /**
     * Initialisiert den Tabelleneditor.
     */
    private void initialise() {
        // The Swing components must exist before anything below touches them; the static colour
        // option, for example, reads the colour swatch's background, which initComponents sets.
        initComponents();

        // Every programmatic selection from here down to the end of initialise happens with the
        // flag raised, so guarded listeners do not write the initial selections back into the
        // layout.
        flagUpdating = true;

        // Platzhalterliste
        updatePlaceholderList();

        // Farben
        ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.none")));
        ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.static"),fldColorChooser.getBackground().getRGB()));
        ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.status"),app.getSettings().getObservationAttribute("done")));
        ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.urgency"),app.getSettings().getObservationAttribute("duedate")));
        // Beobachtungs-Attribute
        ThemisSettings settings = app.getSettings();
        // The colour combo is filled in a fixed order: no colour at index 0 (setCurrentCell
        // selects it when a cell has no background option), then static, status and urgency, then
        // observation list attributes labelled with "B." and location list attributes labelled
        // with "G.". List attributes with the id "documents" are left out of both groups.
        for (ThemisAttribute ta : settings.getObservationAttributesUsed()) {
            if (ta.getTypeId()==ThemisAttribute.Type.LIST && ! ta.getId().equals("documents"))
                ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption("B."+ta.getLabel(),ta));
        }
        // Lage-Attribute
        for (ThemisAttribute ta : settings.getLocationAttributesUsed()) {
            if (ta.getTypeId()==ThemisAttribute.Type.LIST && ! ta.getId().equals("documents"))
                ((DefaultComboBoxModel)fldColor.getModel()).addElement(new ColorOption("G."+ta.getLabel(),ta));
        }

        // Gruppierung
        String grouping = layout.getGroupPlaceholder();
        // The grouping text is shown as stored; updateGroupComponents below enables the dependent
        // grouping controls only when this text is not blank.
        fldGroupAttribute.setText(grouping);
        fldGroupRows.setText(layout.getGroupRowsAsString());
        // The three combo entries are none, new table and page break. Page break is tested first
        // because the group mode handler sets both new-table and page-break flags for it.
        // Selecting an index here fires fldGroupNewItemStateChanged, which writes the same flags
        // back and enables or disables the keep-together checkbox.
        if (layout.getGroupPagebreak()) fldGroupNew.setSelectedIndex(2);
        else if (layout.getGroupNewTable()) fldGroupNew.setSelectedIndex(1);
        else fldGroupNew.setSelectedIndex(0);
        chkGroupKeepTableTogether.setSelected(layout.doKeepTableTogether());
        // Must run after the group mode selection: the group mode handler has just changed the
        // checkbox's enabled state, and this call sets the enabled state of the dependent grouping
        // controls from whether the grouping text is blank.
        updateGroupComponents();

        // Zellformatierungen
        // Schriftarten
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ArrayList<String> fontfamilies = new ArrayList<String>();
        for (Font f : ge.getAllFonts()) {
            if (f.canDisplay('ä') && ! fontfamilies.contains(f.getFamily())) fontfamilies.add(f.getFamily());
        }
        // Schriftgrößen
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("6");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("8");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("10");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("11");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("12");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("14");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("16");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("18");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("22");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("26");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("32");
        ((DefaultComboBoxModel)fldCellFontSize.getModel()).addElement("40");
        // Rahmenstärken
        ((DefaultComboBoxModel)fldCellBorderWidth.getModel()).addElement("0");
        ((DefaultComboBoxModel)fldCellBorderWidth.getModel()).addElement("1");
        ((DefaultComboBoxModel)fldCellBorderWidth.getModel()).addElement("2");
        ((DefaultComboBoxModel)fldCellBorderWidth.getModel()).addElement("3");
        ((DefaultComboBoxModel)fldCellBorderWidth.getModel()).addElement("4");

        // Sortierungen
        boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        // The two location attribute flags decide which number columns are part of every sort
        // except the empty one.
        boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        // Example: prefix in use and suffix not gives "ele.prenumber,ele.number"; with both in use
        // it is "ele.prenumber,ele.number,ele.postnumber". The observation part below is appended
        // to each sort, so "Nummer" becomes
        // "ele.prenumber,ele.number,observation.number,observation.idelement" in the first case.
        String numberSort = (useLocationPrefix?"ele.prenumber,":"")+"ele.number"+(useLocationSuffix?",ele.postnumber":"");
        String observationSort = ",observation.number,observation.idelement";
        AttributeSqlPair selSort = layout.getSort();
        // The "-" entry carries a null SQL, so a stored sort whose SQL is null does not match it
        // in the loop below.
        fldSort.addItem(new AttributeSqlPair("-",null));
        fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Nummer","building.title,plan.sort,"+numberSort+observationSort));
        fldSort.addItem(new AttributeSqlPair("Nummer (Gegenstand und Beobachtung)",numberSort+observationSort));
        fldSort.addItem(new AttributeSqlPair("Termin,Nummer","observation.duedate,"+numberSort+observationSort));
        fldSort.addItem(new AttributeSqlPair("Gruppe,Gegenstand","locationgroupsort,ele.titel,"+numberSort+observationSort));
        fldSort.addItem(new AttributeSqlPair("Gegenstand","ele.titel,"+numberSort+observationSort));
        fldSort.addItem(new AttributeSqlPair("Kontakt,Nummer","contact.name,"+numberSort+observationSort));
        // The stored sort is matched by its SQL string, not by its label. With no match selIdx
        // stays -1, and JComboBox.setSelectedIndex(-1) leaves no entry selected. Selecting an
        // entry here fires fldSortItemStateChanged, which stores the matched pair on the layout.
        if (selSort != null) {
            int selIdx = -1;
            for (int ii=0; ii < fldSort.getItemCount(); ii++) {
                if (selSort.getSql()!=null && selSort.getSql().equals(fldSort.getItemAt(ii).getSql())) {selIdx = ii; break;}
            }
            fldSort.setSelectedIndex(selIdx); // Auswahl setzen
        }

        // Filter
        long idFilter = layout.getFilterId();
        // Filters are matched by id against layout.getFilterId, while fldFilterItemStateChanged
        // stores the chosen filter's title; the two sides meet in the layout class.
        DefaultComboBoxModel<CmsBasicElement> m = (DefaultComboBoxModel<CmsBasicElement>)fldFilter.getModel();
        m.removeAllElements();
        // The "-" entry has id -1; fldFilterItemStateChanged treats ids that are not above zero as
        // no filter and clears the layout's filter.
        m.addElement(new CmsBasicElement(-1L,"-"));
        CmsBasicElement sel = null;
        for (CmsBasicElement be : app.getProject().getFilters()) {
            m.addElement(be);
            if (be.getId()==idFilter) sel = be;
        }
        // With no matching id nothing is selected here, and the combo keeps its default selection,
        // the "-" entry added first.
        if (sel != null) fldFilter.setSelectedItem(sel); // Auswahl setzen

        // Tabelle befüllen
        populateTable();

        // Kursiv ausgeblendet
        btnCellFontItlaic.setVisible(false);

        // Nun kann jede Änderung sofort verarbeitet werden.
        flagUpdating = false;
    }


    /**
     * Verhindert die Verwendung bereits für andere Tabellen vergebener Namen. Die übergebenen
     * Namen dürfen nicht mehr verwendet werden.
     * @param names Bereits belegte Namen.
     */
    public void setForbiddenNames(ArrayList<String> names) {
        // Adds to the names already present, so calling it more than once accumulates names rather
        // than replacing them.
        forbiddenNames.addAll(names);
    }


    /**
     * Liefert das bearbeitete Table-Layout-Objekt.
     * @return Table-Layout-Objekt.
     */
    public ReportTableLayout getTableLayout() {
        return layout;
    }


    /**
     * Aktiviert eine Zelle und zeigt im Eigenschaftsdialog die Formatierungen der Zelle an.
     * @param cell Zelle
     */
    public void setCurrentCell(LayoutCell cell) {
        // Marks the cell and loads its formatting into the property controls. The first loop
        // recolours every pane: the selected cell light yellow, cells in the first
        // getHeaderRowCount rows light blue, the rest white, matching the colours populateTable
        // uses.
        currentCell = cell;
        for (int rr=0; rr < layout.getNumberOfRows(); rr++) {
            LayoutRow row = layout.getRow(rr);
            for (LayoutCell c : row.getCells()) {
                JEditorPane editor = editorPanes.get(c);
                if (c==currentCell) editor.setBackground(THEMIS.lightyellow);
                else {
                    if (rr< layout.getHeaderRowCount()) editor.setBackground(THEMIS.lightblue);
                    else editor.setBackground(Color.WHITE);
                }
            }
        }

        // Reihenhöhe
        LayoutRow row = cell.getRow();
        // A negative row height is shown as an empty field; the row height handlers read an empty
        // field back with -1 as the second argument of Util.parseInt.
        int rowheight = row.getHeight();
        fldRowHeight.setText(rowheight>=0?Integer.toString(rowheight):"");

        // Auswahlen / Anzeige in Eigenschaftsbereich ändern
        flagUpdating = true;

        // Rahmen
        fldCellBorderWidth.setSelectedItem(cell==null?"0":Integer.toString((int)cell.getBorder()));

        // Textausrichtung
        LayoutCell.Align a = cell==null?LayoutCell.Align.LEFT:cell.getAlign();
        // Sets the toggle matching the cell's alignment; buttonGroupAlign deselects the others.
        // The alignment action handlers check flagUpdating, so this programmatic selection does
        // not push an undo snapshot.
        switch(a) {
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

        // Farben
        fldColorChooser.setBackground(Color.WHITE);
        // The swatch is reset to white on black before a static colour is loaded, so a cell with a
        // non-static option does not show the previous cell's colours.
        fldColorChooser.setForeground(Color.BLACK);
        ColorOption co = cell==null?null:cell.getBackground();
        if (co==null) fldColor.setSelectedIndex(0);
        else {
            // Farbwähler
            if (co.getMethod()==ColorOption.Method.STATIC) {
                // The chooser buttons are enabled only for a static colour, the one method whose
                // colours come from the swatch. A missing background or text colour falls back to
                // white or black.
                btnColorChooserBackground.setEnabled(true);
                btnColorChooserForeground.setEnabled(true);
                Integer cInt = co.getStaticColor();
                Color c = cInt==null?Color.WHITE:new Color((int)cInt);
                fldColorChooser.setBackground(c);
                cInt = co.getStaticForegroundColor();
                c = cInt==null?Color.BLACK:new Color((int)cInt);
                fldColorChooser.setForeground(c);
            } else {
                btnColorChooserBackground.setEnabled(false);
                btnColorChooserForeground.setEnabled(false);
            }
            // Combobox auswählen
            for (int ii=0; ii < fldColor.getItemCount(); ii++) {
                // Selects the first combo entry with the same method. For attribute colours the
                // attribute must also match, so each "B." or "G." entry is distinguished by its
                // attribute; if no attribute entry matches, the combo keeps its previous
                // selection.
                if (fldColor.getItemAt(ii).getMethod()==co.getMethod()) {
                    if (co.getMethod()==ColorOption.Method.ATTRIBUTE) {
                        if (co.getAttribute().equals(fldColor.getItemAt(ii).getAttribute())) {fldColor.setSelectedIndex(ii); break;}
                    } else {
                        fldColor.setSelectedIndex(ii);
                        break;
                    }
                }
            }
        }

        // Schriftgröße
        fldCellFontSize.setSelectedItem(cell==null?"12":Integer.toString(cell.getFontSize()));
        // Fett, unterstrichen, kursiv
        btnCellFontBold.setSelected(cell==null?false:cell.isFontBold());
        btnCellFontUnderline.setSelected(cell==null?false:cell.isFontUnderlined());
        btnCellFontItlaic.setSelected(cell==null?false:cell.isFontItalic());

        // Lowered only after all controls show the new cell, so user changes from here on are
        // applied to it.
        flagUpdating = false;
    }


    /**
     * Zeichnet die Tabelle.
     */
    private void populateTable() {

        // Clears the panel and rebuilds all of it: a first grid row of column-width fields, one
        // grid row per layout row, and a filler label. tableRows counts grid rows as they are
        // placed.
        panelTable.removeAll();
        int tableRows = 0;

        fldName.setText(layout.getName());
        fldHeadlines.setText(Integer.toString(layout.getHeaderRowCount()));

        // Spaltenbreite
        for (int cc=0; cc < layout.getNumberOfCols(); cc++) {
            // Captured in a final copy because the anonymous listeners below need the column index
            // after the loop has moved on.
            final int ccFinal = cc;
            int width = layout.getCol(cc);
            gbc = new GridBagConstraints();
            gbc.gridx = cc;
            gbc.gridy = 0;
            // The column width becomes the horizontal weight of its width field, so extra panel
            // width is shared in proportion. Example: widths 30 and 70 give the first column 30%
            // and the second 70% of the space beyond the preferred widths.
            gbc.weightx = width;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(2, 2, 2, 2);
            final JTextField fld = createTextField();
            fld.setText(Integer.toString(width));
            // Enter and focus loss both write the field's value as the column width and rebuild
            // the panel. The value is read with Integer.parseInt, which throws
            // NumberFormatException for text that is not a whole number.
            fld.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    layout.setColWidth(ccFinal, Integer.parseInt(fld.getText()));
                    populateTable();
                }
            });
            fld.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent evt) {
                    layout.setColWidth(ccFinal, Integer.parseInt(fld.getText()));
                    populateTable();
                }
            });
            panelTable.add(fld, gbc);
        }
        // Counts the width row, so the first layout row is placed at grid row 1.
        tableRows++;

        // Zeilen
        for (int rr=0; rr < layout.getNumberOfRows(); rr++) {
            LayoutRow row = layout.getRow(rr);

            // Zellenformatierung
            for (final LayoutCell cell : row.getCells()) {

                // Reuses the pane created for this cell in an earlier redraw, so panes keep their
                // identity and currentEditor stays valid across redraws.
                final JTextPane cellEditor = (JTextPane) editorPanes.get(cell);
                final JTextPane editor = cellEditor==null?new JTextPane():cellEditor;

                // Stil
                StyledDocument style = editor.getStyledDocument();
                SimpleAttributeSet align = new SimpleAttributeSet();

                int a = 0;
                // Maps the model alignment to StyleConstants values. A value outside the three
                // cases leaves a at 0, which is StyleConstants.ALIGN_LEFT.
                switch (cell.getAlign()) {
                    case LEFT   : {a = StyleConstants.ALIGN_LEFT; break;}
                    case CENTER : {a = StyleConstants.ALIGN_CENTER; break;}
                    case RIGHT  : {a = StyleConstants.ALIGN_RIGHT; break;}
                    default     :
                }
                StyleConstants.setAlignment(align, a);
                // Fixed inner spacing of 3 points left and right and 1 point above and below each
                // paragraph.
                float indentLeftRight = 3;
                float indentTopBottom = 1;
                StyleConstants.setLeftIndent(align, indentLeftRight);
                StyleConstants.setRightIndent(align, indentLeftRight);
                StyleConstants.setSpaceAbove(align, indentTopBottom);
                StyleConstants.setSpaceBelow(align, indentTopBottom);
                StyleConstants.setFontFamily(align, cell.getFontFamily());
                // The model size is scaled by 1.2 and rounded for display. Example: 10 shows as
                // 12, and 11 gives 13.2, shown as 13.
                StyleConstants.setFontSize(align, Math.round((float)cell.getFontSize()*1.2f));
                StyleConstants.setBold(align, cell.isFontBold());
                StyleConstants.setUnderline(align, cell.isFontUnderlined());
                StyleConstants.setItalic(align, cell.isFontItalic());
                // Applies the attributes to the whole current text; the replace flag false merges
                // them with existing attributes instead of replacing them.
                style.setParagraphAttributes(0, style.getLength(), align, false);
                // Hintergrund
                if (cell == currentCell) editor.setBackground(THEMIS.lightyellow);
                else if (rr < layout.getHeaderRowCount()) editor.setBackground(THEMIS.lightblue);
                else editor.setBackground(Color.WHITE);
                // Text
                editor.setText(cell.getContent());
                // Innenabstand
                editor.setMargin(new Insets(10, 10, 10, 10));

                // Zelle speichern
                editorPanes.put(cell,editor);

                // Listener für Änderungen
                editor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent evt) {
                        // Copies the pane's text into the cell after every key release, so the
                        // model holds typed content without any save step.
                        cell.setContent(editor.getText());
                    }
                });
                // Selection follows focus: a pane that gains focus makes its cell current and
                // becomes the placeholder target. The check against currentCell skips the work
                // when the same cell regains focus.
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

                // The border width is the cell's border value cast to int, so a fractional value
                // is truncated.
                if (cell.hasBorder()) editor.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                else editor.setBorder(BorderFactory.createEmptyBorder());

                // Each pane sits in its own scroll pane; that scroll pane, not the editor, is what
                // is added to the grid, and it carries the same border as the editor.
                JScrollPane scroll = new JScrollPane();
                scroll.setViewportView(editor);
                if (cell.hasBorder()) {
                    editor.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                    scroll.setBorder(BorderFactory.createLineBorder(Color.BLACK,(int)cell.getBorder()));
                } else {
                    editor.setBorder(BorderFactory.createEmptyBorder());
                    scroll.setBorder(BorderFactory.createEmptyBorder());
                }

                gbc = new GridBagConstraints();
                // The grid column comes from the row's column for this cell and the cell covers
                // getSpan columns. Example: a cell spanning 2 columns at column 1 occupies grid
                // columns 1 and 2.
                gbc.gridx = row.getColForCell(cell);
                gbc.gridy = tableRows;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridwidth = cell.getSpan();
                // A small preferred width leaves the width split to the weights of the width
                // fields in the first row; the height gives each cell a preferred height of 100
                // pixels.
                scroll.setPreferredSize(new Dimension(10, 100));
                panelTable.add(scroll, gbc);
            }
            tableRows++;
        }

        // Leiste füllen
        gbc = new GridBagConstraints();
        // A full-width filler with vertical weight 1 takes all spare height, so the table rows
        // stay at the top of the panel.
        gbc.gridx = 0;
        gbc.gridy = tableRows;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0d;
        panelTable.add(new JLabel(""), gbc);

        // Needed because components were removed and added after the panel was shown; without it
        // the old grid stays on screen.
        panelTable.revalidate();
        panelTable.repaint();
    }


    /**
     * Erzeugt ein Eingabetextfeld.
     * @return Eingabetextfeld.
     */
    private JTextField createTextField() {
        // Used for the column-width fields: centred text and a preferred size of 100 by 25 pixels.
        JTextField fld = new JTextField();
        fld.setHorizontalAlignment(SwingConstants.CENTER);
        fld.setText("");
        fld.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        fld.setPreferredSize(new Dimension(100,25));
        return fld;
    }


    /**
     * Setzt den aktiven Editor, in den Platzhalter eingefügt werden.
     * @param e Aktiver Editor.
     */
    private void setCurrentEditor(JEditorPane e) {
        // Switches the placeholder target to a cell pane. Focus moving to the placeholder list or
        // buttons does not change the target, so a later insert still goes to this pane.
        currentEditor = e;
        focusOnGrouping = false;
    }
    /**
     * True while the grouping field is the placeholder target; set by that field's focus gain and
     * cleared when a cell pane is selected.
     */
    boolean focusOnGrouping = false;
    /**
     * Switches the placeholder target to the grouping field and drops the cell pane target.
     */
    private void setFocusOnGrouping() {
        focusOnGrouping = true;
        currentEditor = null;
    }


    /**
     * Fügt den gewählten Platzhalter in den aktiven Editor bzw. in das Gruppierungsfeld ein.
     */
    private void addPlaceholder() {
        // Does nothing without a selected list entry or when it has no placeholder text. With
        // neither target set (no cell selected and grouping not focused) it also does nothing.
        PlaceholderReference phr = lstPlaceholder.getSelectedValue();
        if (phr == null) return;
        String ph = phr.getPlaceholderText();
        if (ph==null) return;
        if (focusOnGrouping) {
            // Adds missing delimiters only. Example: "abc" becomes "#!#abc#!#", while "#!#abc#!#"
            // stays unchanged. The result is appended to the existing grouping text, so several
            // placeholders can be chained, and the enabled state of the grouping controls is
            // updated.
            if (!ph.startsWith("#!#")) ph = "#!#"+ph;
            if (!ph.endsWith("#!#")) ph += "#!#";
            fldGroupAttribute.setText(fldGroupAttribute.getText()+ph);
            layout.setGroupPlaceholder(fldGroupAttribute.getText());
            updateGroupComponents();
        } else if (currentEditor!=null && currentCell!=null) {
            // Inserts "#!#" + text + "#!#" at the caret position; BadLocationException is only
            // printed.
            Document document = currentEditor.getDocument();
            int cursor = currentEditor.getCaretPosition();
            try {
                document.insertString(cursor, "#!#"+ph+"#!#", null);
            } catch(BadLocationException ex) {
                Exceptions.printStackTrace(ex);
            }
            // The inserted text must be copied into the cell here, because the key listener that
            // normally syncs it only reacts to key releases.
            currentCell.setContent(currentEditor.getText());
            currentEditor.revalidate();
            // Redraws so the pane's text is set again from the cell and formatting is reapplied to
            // the inserted text.
            populateTable();
        }
    }


    /**
     * Lädt die Platzhalter-Liste (neu) aus der Placeholder-Mapping-Datei.
     */
    private void updatePlaceholderList() {
        // Rebuilds the list from the placeholder mapping file, applying the filter text field.
        // Called at start-up, by the filter button and by Enter in the filter field.
        ArrayList<String> placeholders = new ArrayList<String>();
        Properties placeholderMapping = new Properties();
        try {
            // If loading throws IOException, the empty Properties created above stays in place and
            // the list ends up empty.
            placeholderMapping = Placeholder.loadMapping("placeholder_mapping.properties");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        placeholders.addAll(placeholderMapping.stringPropertyNames());

        // Keys are sorted before filtering, so the list appears in alphabetical key order.
        Collections.sort(placeholders);
        String filter = fldPlaceholderFilter.getText();
        // Kept false, so the filter is a plain substring test on the key.
        boolean exactStart = false;
        ((DefaultListModel<PlaceholderReference>)lstPlaceholder.getModel()).removeAllElements();
        for (String k : placeholders) {
         String v = placeholderMapping.getProperty(k);

         // Entries whose value matches one of these names, compared in lower case, are left out of
         // the list.
         switch (v.toLowerCase()) {
            case "obs.observation-risk":
            case "obs.rowheight":
            case "obs.repeat":
            case "obs.image-number":
            case "obs.image-info":
            case "obs.image-comment":
            case "obs.location-plansnippet-per-location":
            case "rep.event-signature":
                continue;
        }

         if (v==null) continue;
         // Further exclusions by value: anything containing "dummy" and anything starting with the
         // listed prefixes.
         if (v.indexOf("dummy")>=0) continue;
         if (v.startsWith("obs.head1")) continue;
         if (v.startsWith("obs.foot1")) continue;
         if (v.startsWith("obs.pagebreak")) continue;
         if (v.startsWith("rep.report-signature")) continue;
         if (v.startsWith("doc.")) continue;
         // An empty filter keeps all remaining keys. Example: filter "date" keeps a key "duedate",
         // since indexOf finds it at 3, and drops a key "name", since indexOf returns -1.
         if (!"".equals(filter) && ((exactStart?"#":"")+k).indexOf((exactStart?"#":"")+filter) < 0) continue;
         ((DefaultListModel<PlaceholderReference>)lstPlaceholder.getModel()).addElement(new PlaceholderReference(k,v));
        }
        lstPlaceholder.revalidate();
    }


    /**
     * Aktiviert die Gruppierungskomponenten, sobald ein Gruppierungsplatzhalter eingetragen ist.
     */
    private void updateGroupComponents() {
        // Whitespace-only text counts as empty, so the dependent grouping controls stay disabled.
        boolean enable = !fldGroupAttribute.getText().trim().isEmpty();
        fldGroupRows.setEnabled(enable);
        fldGroupNew.setEnabled(enable);
        chkGroupKeepTableTogether.setEnabled(enable);
    }


    /**
     * Setzt alle Rahmen einer Zelle.
     * @param set {@code true} Rahmen in gewählter Stärke setzen; {@code false} lösche Rahmen.
     */
    private void setCellBorder(boolean set) {
        // Requires a selection. set false writes width 0; set true reads the width from the combo,
        // whose entries are the whole-number strings "0" to "4".
        if (currentCell == null) return;
                int border = 0;
                if (set) {
                border = Integer.parseInt((String)fldCellBorderWidth.getSelectedItem());
                }
                currentCell.setBorder(border);
                populateTable();
            }


    /**
     * Read by the caller after the dialog closes; true only if the save button passed its name
     * checks.
     */
    public boolean doSave() {return save;}


    /**
     * Übernimmt die Änderungen in der Hintergrund- und Textfarbe auf die gerade
     * markierte Zelle.
     */
    private void updateColor() {
        // Applies the chosen colour option to the selected cell and enables the chooser buttons
        // only where a colour can be picked.
        ColorOption co = (ColorOption)(fldColor.getSelectedItem());
        switch (co.getMethod()) {
            case NOCOLOR:
            case ATTRIBUTE:
            case STATUS:
                btnColorChooserBackground.setEnabled(false);
                btnColorChooserForeground.setEnabled(false);
                break;
            // A static option is rebuilt from the swatch's current background and foreground, so
            // chooser results reach the cell; the missing break falls through to the default case,
            // which enables both chooser buttons.
            case STATIC:
                co = new ColorOption(app.getProject().getResourceText("ColorOption.static"),fldColorChooser.getBackground().getRGB());
                co.setForegroundColor(fldColorChooser.getForeground().getRGB());
            default:
                btnColorChooserBackground.setEnabled(true);
                btnColorChooserForeground.setEnabled(true);
                break;
        }
        // Button states are updated even without a selection; only the write to the cell needs
        // one.
        if (currentCell==null) return;
        currentCell.setBackground(co);
    }


    /**
     * Öffnet den Farbwähler für die Hintergrundfarbe.
     */
    private void chooseColor() {
        // The dialog starts at the swatch's background colour. Without a selected cell a warning
        // is shown instead.
        if (currentCell!=null) {
            Color c = fldColorChooser.getBackground();
            c = JColorChooser.showDialog(this, app.getProject().getResourceText("dialog.colorchooser.title"), c);
            // JColorChooser.showDialog returns null on cancel, which leaves the swatch and the
            // cell unchanged.
            if (c != null) {
                fldColorChooser.setBackground(c);
                updateColor();
            }
        } else {
            Dialogs.getInstance().showWarningDialog("dialog.no-selection-in-table");
        }
    }


    /**
     * Öffnet den Farbwähler für die Textfarbe.
     */
    private void chooseForegroundColor() {
        // Same as chooseColor, but for the text colour, which the swatch holds in its foreground.
        if (currentCell!=null) {
            Color c = fldColorChooser.getForeground();
            c = JColorChooser.showDialog(this, app.getProject().getResourceText("dialog.colorchooser.title"), c);
            if (c != null) {
                fldColorChooser.setForeground(c);
                updateColor();
            }
        } else {
            Dialogs.getInstance().showWarningDialog("dialog.no-selection-in-table");
        }
    }


    /**
     * Übernimmt die Änderungen für die Zeilenangabe in die Tabellenstruktur.
     */
    private void applyGroupRows() {
        // Stores the trimmed text as entered; no parsing or validation happens here.
        layout.setGroupRows(fldGroupRows.getText().trim());
    }


    /**********************************************************************************************
     * Methoden zum Umwandeln der Tabelle in XML und Laden aus XML und Wiederherstellen nach
     * Änderungen
     *********************************************************************************************/

    private void storeLayout() {
        // Snapshot of the whole layout before a change. Example: with 20 entries, the 21st push
        // makes 21 and the oldest is removed, so at most the last 20 changes can be undone.
        layoutUndo.add(layout.getXml());
        if (layoutUndo.size()>20) layoutUndo.remove(0);
    }
    /**
     * Restores and removes the newest snapshot.
     */
    private void undoLayout() {
        if (layoutUndo.size()>0) {
            layout.fromXML(layoutUndo.get(layoutUndo.size()-1));
            layoutUndo.remove(layoutUndo.size()-1);
            // The selection is dropped because fromXML rebuilds the layout content and the old
            // cell may no longer exist in it.
            currentCell = null;
            currentEditor = null;
        }
        // Runs even when the stack is empty, so the grid is redrawn either way.
        populateTable();
    }


    /**
     * Fügt die Anzahl der Kopfzeilen aus GUI in Tabellenstruktur ein.
     */
    private void applyHeadlines() {
        // Reads the header row count with 0 as the second argument of Util.parseInt and redraws so
        // the header rows get their background.
        layout.setHeaderRowCount(Util.parseInt(fldHeadlines.getText(),0));
        populateTable();
    }

    /**
     * Format clipboard filled by the copy button from the selected cell's element and applied by
     * the paste button.
     */
    private Element copyCellFormat = null;

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the widget tree: a toolbar of row, column, span and undo buttons across the top;
        // the table scroll area with the cell format bar below it in the middle; the right column
        // with name, filter, sort, grouping and placeholder controls; and the save and close
        // buttons beneath.
        java.awt.GridBagConstraints gridBagConstraints;

        buttonGroupRow = new javax.swing.ButtonGroup();
        buttonGroupAlign = new javax.swing.ButtonGroup();
        jPanel7 = new javax.swing.JPanel();
        panelRowButtons = new javax.swing.JPanel();
        btnAddRowAbove = new javax.swing.JButton();
        btnAddRowBelow = new javax.swing.JButton();
        btnMoveRowUp = new javax.swing.JButton();
        btnMoveRowDown = new javax.swing.JButton();
        btnDelRow = new javax.swing.JButton();
        jPanel9 = new javax.swing.JPanel();
        jLabel21 = new javax.swing.JLabel();
        fldRowHeight = new javax.swing.JTextField();
        jLabel22 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        fldHeadlines = new javax.swing.JTextField();
        panelColButtons = new javax.swing.JPanel();
        btnAddColLeft = new javax.swing.JButton();
        btnAddColRight = new javax.swing.JButton();
        btnDelCol = new javax.swing.JButton();
        btnSpanCell = new javax.swing.JButton();
        btnUnspanCell = new javax.swing.JButton();
        panelCellButtons = new javax.swing.JPanel();
        btnUndo = new javax.swing.JButton();
        empty = new javax.swing.JLabel();
        panelRowText = new javax.swing.JPanel();
        jLabel25 = new javax.swing.JLabel();
        panelColText = new javax.swing.JPanel();
        jLabel23 = new javax.swing.JLabel();
        panelCellText = new javax.swing.JPanel();
        jLabel26 = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        jPanel12 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        panelTable = new javax.swing.JPanel();
        panelFormatCell = new javax.swing.JPanel();
        panel1oben = new javax.swing.JPanel();
        fldCellFontSize = new javax.swing.JComboBox<>();
        btnCellFontBold = new javax.swing.JToggleButton();
        btnCellFontUnderline = new javax.swing.JToggleButton();
        btnCellFontItlaic = new javax.swing.JToggleButton();
        btnAlignLeft = new javax.swing.JToggleButton();
        btnAlignCenter = new javax.swing.JToggleButton();
        btnAlignRight = new javax.swing.JToggleButton();
        jPanel11 = new javax.swing.JPanel();
        panel2oben = new javax.swing.JPanel();
        fldCellBorderWidth = new javax.swing.JComboBox<>();
        fldColor = new javax.swing.JComboBox<>();
        fldColorChooser = new javax.swing.JTextField();
        btnColorChooserBackground = new javax.swing.JButton();
        btnColorChooserForeground = new javax.swing.JButton();
        panel3oben = new javax.swing.JPanel();
        btnCellFormatToRow = new javax.swing.JButton();
        btnCellFormatToTable = new javax.swing.JButton();
        btnCellFormatCopy = new javax.swing.JButton();
        btnCellFormatPaste = new javax.swing.JButton();
        empty1 = new javax.swing.JLabel();
        panelRight = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        fldName = new javax.swing.JTextField();
        jLabel19 = new javax.swing.JLabel();
        fldFilter = new javax.swing.JComboBox<>();
        jLabel20 = new javax.swing.JLabel();
        fldSort = new javax.swing.JComboBox<>();
        jPanel2 = new javax.swing.JPanel();
        lblGruppierung = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        fldGroupAttribute = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        fldGroupRows = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        fldGroupNew = new javax.swing.JComboBox<>();
        jLabel11 = new javax.swing.JLabel();
        chkGroupKeepTableTogether = new javax.swing.JCheckBox();
        jPanel10 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        panelFilter = new javax.swing.JPanel();
        fldPlaceholderFilter = new javax.swing.JTextField();
        jButton6 = new javax.swing.JButton();
        scrollPlaceholder = new javax.swing.JScrollPane();
        lstPlaceholder = new javax.swing.JList<>();
        btnAddPlaceholder = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnCloseSave = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();

        // The outer GridBagLayout uses REMAINDER on the toolbar and on the right column to end
        // grid rows, so the table area and the right column share one grid row.
        setLayout(new java.awt.GridBagLayout());

        jPanel7.setLayout(new java.awt.GridBagLayout());

        panelRowButtons.setLayout(new java.awt.GridBagLayout());

        // Row buttons are laid out left to right with the same padding; the delete button's
        // REMAINDER ends the row so the row height and header fields go below.
        btnAddRowAbove.setFont(THEMIS.fontButton);
        btnAddRowAbove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-oben-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowAbove, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnAddRowAbove.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddRowAbove.toolTipText")); // NOI18N
        btnAddRowAbove.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddRowAbove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowAboveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnAddRowAbove, gridBagConstraints);

        btnAddRowBelow.setFont(THEMIS.fontButton);
        btnAddRowBelow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-unten-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowBelow, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddRowBelow.text")); // NOI18N
        btnAddRowBelow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddRowBelow.toolTipText")); // NOI18N
        btnAddRowBelow.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddRowBelow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowBelowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnAddRowBelow, gridBagConstraints);

        btnMoveRowUp.setFont(THEMIS.fontButton);
        btnMoveRowUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-nach-oben-schieben32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowUp, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnMoveRowUp.text")); // NOI18N
        btnMoveRowUp.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnMoveRowUp.toolTipText")); // NOI18N
        btnMoveRowUp.setPreferredSize(new java.awt.Dimension(50, 30));
        btnMoveRowUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveRowUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnMoveRowUp, gridBagConstraints);

        btnMoveRowDown.setFont(THEMIS.fontButton);
        btnMoveRowDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-nach-unten-schieben32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowDown, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnMoveRowDown.text")); // NOI18N
        btnMoveRowDown.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnMoveRowDown.toolTipText")); // NOI18N
        btnMoveRowDown.setPreferredSize(new java.awt.Dimension(50, 30));
        btnMoveRowDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveRowDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnMoveRowDown, gridBagConstraints);

        btnDelRow.setFont(THEMIS.fontButton);
        btnDelRow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnDelRow.toolTipText")); // NOI18N
        btnDelRow.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDelRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelRowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnDelRow, gridBagConstraints);

        jPanel9.setLayout(new java.awt.GridBagLayout());

        jLabel21.setFont(THEMIS.fontLabel);
        jLabel21.setHorizontalAlignment(SwingConstants.TRAILING);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel21, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel21.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel21, gridBagConstraints);

        // Row height is applied on Enter and on focus loss, both through the same parsing with -1
        // as fallback argument.
        fldRowHeight.setFont(THEMIS.fontTextfield);
        fldRowHeight.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldRowHeight.text")); // NOI18N
        fldRowHeight.setMinimumSize(new java.awt.Dimension(40, 25));
        fldRowHeight.setPreferredSize(new java.awt.Dimension(60, 25));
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
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel9.add(fldRowHeight, gridBagConstraints);

        jLabel22.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel22, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel22.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel22, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel4, gridBagConstraints);

        // Header row count is applied on Enter and on focus loss; both redraw the table.
        fldHeadlines.setFont(THEMIS.fontTextfield);
        fldHeadlines.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldHeadlines.text")); // NOI18N
        fldHeadlines.setMinimumSize(new java.awt.Dimension(40, 25));
        fldHeadlines.setPreferredSize(new java.awt.Dimension(60, 25));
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
        gridBagConstraints.weightx = 1.0;
        jPanel9.add(fldHeadlines, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelRowButtons.add(jPanel9, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 2);
        jPanel7.add(panelRowButtons, gridBagConstraints);

        panelColButtons.setLayout(new java.awt.GridBagLayout());

        btnAddColLeft.setFont(THEMIS.fontButton);
        btnAddColLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/spalte-einfuegen-links32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddColLeft.text")); // NOI18N
        btnAddColLeft.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddColLeft.toolTipText")); // NOI18N
        btnAddColLeft.setHorizontalTextPosition(SwingConstants.CENTER);
        btnAddColLeft.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddColLeft.setVerticalTextPosition(SwingConstants.BOTTOM);
        btnAddColLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddColLeftActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelColButtons.add(btnAddColLeft, gridBagConstraints);

        btnAddColRight.setFont(THEMIS.fontButton);
        btnAddColRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/spalte-einfuegen-rechts32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddColRight.text")); // NOI18N
        btnAddColRight.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddColRight.toolTipText")); // NOI18N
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
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelColButtons.add(btnAddColRight, gridBagConstraints);

        btnDelCol.setFont(THEMIS.fontButton);
        btnDelCol.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelCol, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelCol.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnDelCol.toolTipText")); // NOI18N
        btnDelCol.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDelCol.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelColActionPerformed(evt);
            }
        });
        // Placed at grid column 5 to leave room after the add-column buttons, with REMAINDER
        // ending the grid row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelColButtons.add(btnDelCol, gridBagConstraints);

        btnSpanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zellen-verbinden32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSpanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnSpanCell.text")); // NOI18N
        btnSpanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnSpanCell.toolTipText")); // NOI18N
        btnSpanCell.setHorizontalTextPosition(SwingConstants.CENTER);
        btnSpanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnSpanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnSpanCell.setVerticalTextPosition(SwingConstants.BOTTOM);
        btnSpanCell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSpanCellActionPerformed(evt);
            }
        });
        panelColButtons.add(btnSpanCell, new java.awt.GridBagConstraints());

        btnUnspanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zellen-trennen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUnspanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnUnspanCell.text")); // NOI18N
        btnUnspanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnUnspanCell.toolTipText")); // NOI18N
        btnUnspanCell.setHorizontalTextPosition(SwingConstants.CENTER);
        btnUnspanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.setVerticalTextPosition(SwingConstants.BOTTOM);
        btnUnspanCell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnspanCellActionPerformed(evt);
            }
        });
        panelColButtons.add(btnUnspanCell, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 2);
        jPanel7.add(panelColButtons, gridBagConstraints);

        panelCellButtons.setLayout(new java.awt.GridBagLayout());

        // Undo restores the newest snapshot from storeLayout; handlers that do not push one, such
        // as font size, bold or border width, are not undone separately.
        btnUndo.setFont(THEMIS.fontButton);
        btnUndo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/undo-4-32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUndo, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnUndo.text")); // NOI18N
        btnUndo.setMinimumSize(null);
        btnUndo.setPreferredSize(null);
        btnUndo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUndoActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weighty = 1.0;
        panelCellButtons.add(btnUndo, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 4);
        jPanel7.add(panelCellButtons, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(empty, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.empty.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel7.add(empty, gridBagConstraints);

        panelRowText.setBorder(BorderFactory.createEtchedBorder());
        panelRowText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel25, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel25.text")); // NOI18N
        panelRowText.add(jLabel25, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 2);
        jPanel7.add(panelRowText, gridBagConstraints);

        panelColText.setBorder(BorderFactory.createEtchedBorder());
        panelColText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel23, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel23.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 2);
        panelColText.add(jLabel23, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel7.add(panelColText, gridBagConstraints);

        panelCellText.setBorder(BorderFactory.createEtchedBorder());
        panelCellText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel26, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel26.text")); // NOI18N
        panelCellText.add(jLabel26, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        jPanel7.add(panelCellText, gridBagConstraints);

        jPanel7.add(jPanel8, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jPanel7, gridBagConstraints);

        jPanel12.setLayout(new java.awt.BorderLayout());

        // Without a horizontal scroll bar, the table panel is sized to the visible width, which
        // lets the column weights divide that width.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 500));

        // Emptied and refilled by populateTable.
        panelTable.setLayout(new java.awt.GridBagLayout());
        jScrollPane1.setViewportView(panelTable);

        jPanel12.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        panelFormatCell.setLayout(new java.awt.GridBagLayout());

        panel1oben.setLayout(new java.awt.GridBagLayout());

        fldCellFontSize.setFont(THEMIS.fontList);
        // Created empty; initialise fills font sizes "6" to "40" and border widths "0" to "4" as
        // strings, which setCurrentCell and the handlers compare and parse.
        fldCellFontSize.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellFontSize.setMinimumSize(null);
        fldCellFontSize.setPreferredSize(null);
        fldCellFontSize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellFontSizeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(fldCellFontSize, gridBagConstraints);

        btnCellFontBold.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontBold, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFontBold.text")); // NOI18N
        btnCellFontBold.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontBoldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontBold, gridBagConstraints);

        btnCellFontUnderline.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontUnderline, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFontUnderline.text")); // NOI18N
        btnCellFontUnderline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontUnderlineActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontUnderline, gridBagConstraints);

        btnCellFontItlaic.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontItlaic, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFontItlaic.text")); // NOI18N
        btnCellFontItlaic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontItlaicActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontItlaic, gridBagConstraints);

        // Putting the three alignment toggles in one ButtonGroup keeps exactly one selected once
        // any is chosen.
        buttonGroupAlign.add(btnAlignLeft);
        btnAlignLeft.setFont(THEMIS.fontLabelBold);
        btnAlignLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/align_left.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAlignLeft.text")); // NOI18N
        btnAlignLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignLeftActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnAlignLeft, gridBagConstraints);

        buttonGroupAlign.add(btnAlignCenter);
        btnAlignCenter.setFont(THEMIS.fontLabelBold);
        btnAlignCenter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/align_center.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignCenter, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAlignCenter.text")); // NOI18N
        btnAlignCenter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignCenterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnAlignCenter, gridBagConstraints);

        buttonGroupAlign.add(btnAlignRight);
        btnAlignRight.setFont(THEMIS.fontLabelBold);
        btnAlignRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/align_right.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAlignRight.text")); // NOI18N
        btnAlignRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAlignRightActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnAlignRight, gridBagConstraints);

        jPanel11.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panel1oben.add(jPanel11, gridBagConstraints);

        panelFormatCell.add(panel1oben, new java.awt.GridBagConstraints());

        panel2oben.setLayout(new java.awt.GridBagLayout());

        fldCellBorderWidth.setFont(THEMIS.fontList);
        fldCellBorderWidth.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldCellBorderWidth.setMinimumSize(null);
        fldCellBorderWidth.setPreferredSize(null);
        fldCellBorderWidth.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellBorderWidthItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel2oben.add(fldCellBorderWidth, gridBagConstraints);

        fldColor.setFont(THEMIS.fontList);
        fldColor.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldColor.setMinimumSize(null);
        fldColor.setPreferredSize(null);
        fldColor.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldColorItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel2oben.add(fldColor, gridBagConstraints);

        // The swatch's background and foreground store the current static background and text
        // colours; the colour set here is what the static option in initialise starts with.
        fldColorChooser.setBackground(new java.awt.Color(4, 30, 100));
        fldColorChooser.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        fldColorChooser.setHorizontalAlignment(SwingConstants.CENTER);
        fldColorChooser.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldColorChooser.text")); // NOI18N
        fldColorChooser.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        fldColorChooser.setMinimumSize(new java.awt.Dimension(50, 25));
        fldColorChooser.setPreferredSize(new java.awt.Dimension(50, 25));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel2oben.add(fldColorChooser, gridBagConstraints);

        btnColorChooserBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/farbeimer16.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnColorChooserBackground, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnColorChooserBackground.text")); // NOI18N
        btnColorChooserBackground.setOpaque(true);
        btnColorChooserBackground.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnColorChooserBackgroundActionPerformed(evt);
            }
        });
        panel2oben.add(btnColorChooserBackground, new java.awt.GridBagConstraints());

        org.openide.awt.Mnemonics.setLocalizedText(btnColorChooserForeground, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnColorChooserForeground.text")); // NOI18N
        btnColorChooserForeground.setOpaque(true);
        btnColorChooserForeground.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnColorChooserForegroundActionPerformed(evt);
            }
        });
        panel2oben.add(btnColorChooserForeground, new java.awt.GridBagConstraints());

        panelFormatCell.add(panel2oben, new java.awt.GridBagConstraints());

        panel3oben.setLayout(new java.awt.GridBagLayout());

        btnCellFormatToRow.setFont(THEMIS.fontButton);
        btnCellFormatToRow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/apply-cell-format-row32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatToRow.text")); // NOI18N
        btnCellFormatToRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatToRow.toolTipText")); // NOI18N
        btnCellFormatToRow.setMinimumSize(null);
        btnCellFormatToRow.setPreferredSize(null);
        btnCellFormatToRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatToRowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel3oben.add(btnCellFormatToRow, gridBagConstraints);

        btnCellFormatToTable.setFont(THEMIS.fontButton);
        btnCellFormatToTable.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/apply-cell-format-table32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToTable, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatToTable.text")); // NOI18N
        btnCellFormatToTable.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatToTable.toolTipText")); // NOI18N
        btnCellFormatToTable.setMinimumSize(null);
        btnCellFormatToTable.setPreferredSize(null);
        btnCellFormatToTable.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatToTableActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel3oben.add(btnCellFormatToTable, gridBagConstraints);

        btnCellFormatCopy.setFont(THEMIS.fontButton);
        btnCellFormatCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copyFormat32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatCopy, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatCopy.text")); // NOI18N
        btnCellFormatCopy.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatCopy.toolTipText")); // NOI18N
        btnCellFormatCopy.setMinimumSize(null);
        btnCellFormatCopy.setPreferredSize(null);
        btnCellFormatCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel3oben.add(btnCellFormatCopy, gridBagConstraints);

        btnCellFormatPaste.setFont(THEMIS.fontButton);
        btnCellFormatPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/pasteFormat32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatPaste, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatPaste.text")); // NOI18N
        btnCellFormatPaste.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCellFormatPaste.toolTipText")); // NOI18N
        btnCellFormatPaste.setMinimumSize(null);
        btnCellFormatPaste.setPreferredSize(null);
        btnCellFormatPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatPasteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel3oben.add(btnCellFormatPaste, gridBagConstraints);

        panelFormatCell.add(panel3oben, new java.awt.GridBagConstraints());

        org.openide.awt.Mnemonics.setLocalizedText(empty1, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.empty1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelFormatCell.add(empty1, gridBagConstraints);

        // The format bar sits at the bottom of the table area, so it stays visible while the table
        // scrolls.
        jPanel12.add(panelFormatCell, java.awt.BorderLayout.SOUTH);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel12, gridBagConstraints);

        panelRight.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel2, gridBagConstraints);

        // The name is only written to the layout on focus loss, and again in closeDialog.
        fldName.setFont(THEMIS.fontTextfield);
        fldName.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldName.text")); // NOI18N
        fldName.setMinimumSize(null);
        fldName.setPreferredSize(null);
        fldName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldNameFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(fldName, gridBagConstraints);

        jLabel19.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel19, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel19.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel19, gridBagConstraints);

        // Filled in initialise with "-" and the project's filters.
        fldFilter.setFont(THEMIS.fontList);
        fldFilter.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldFilter.setMinimumSize(null);
        fldFilter.setPreferredSize(null);
        fldFilter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldFilterItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(fldFilter, gridBagConstraints);

        jLabel20.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel20, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel20.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel20, gridBagConstraints);

        fldSort.setFont(THEMIS.fontList);
        fldSort.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldSort.setMinimumSize(null);
        fldSort.setPreferredSize(null);
        fldSort.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldSortItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelRight.add(fldSort, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        lblGruppierung.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppierung, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.lblGruppierung.text")); // NOI18N
        lblGruppierung.setMinimumSize(null);
        lblGruppierung.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(lblGruppierung, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(jLabel9, gridBagConstraints);

        fldGroupAttribute.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldGroupAttribute.text")); // NOI18N
        fldGroupAttribute.setMinimumSize(null);
        fldGroupAttribute.setPreferredSize(null);
        // Focus gain makes this field the placeholder target; focus loss stores its text as the
        // grouping placeholder.
        fldGroupAttribute.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                fldGroupAttributeFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldGroupAttributeFocusLost(evt);
            }
        });
        fldGroupAttribute.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldGroupAttributeKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(fldGroupAttribute, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        fldGroupRows.setFont(THEMIS.fontTextfield);
        fldGroupRows.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldGroupRows.text")); // NOI18N
        fldGroupRows.setMinimumSize(null);
        fldGroupRows.setPreferredSize(null);
        fldGroupRows.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldGroupRowsFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(fldGroupRows, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel10, gridBagConstraints);

        fldGroupNew.setFont(THEMIS.fontList);
        // The index order here matches fldGroupNewItemStateChanged and initialise: 0 none, 1 new
        // table, 2 page break.
        fldGroupNew.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "nichts", "Neue Tabelle", "Seitenwechsel" }));
        fldGroupNew.setMinimumSize(null);
        fldGroupNew.setPreferredSize(null);
        fldGroupNew.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldGroupNewItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(fldGroupNew, gridBagConstraints);

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel11.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel11, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkGroupKeepTableTogether, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.chkGroupKeepTableTogether.text")); // NOI18N
        chkGroupKeepTableTogether.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkGroupKeepTableTogetherItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(chkGroupKeepTableTogether, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelRight.add(jPanel2, gridBagConstraints);

        jPanel10.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        jPanel10.add(jLabel1, gridBagConstraints);

        panelFilter.setLayout(new java.awt.GridBagLayout());

        fldPlaceholderFilter.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.fldPlaceholderFilter.text")); // NOI18N
        fldPlaceholderFilter.setMinimumSize(null);
        fldPlaceholderFilter.setPreferredSize(null);
        // Enter in the filter field reloads the placeholder list; the button next to it does the
        // same.
        fldPlaceholderFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldPlaceholderFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        panelFilter.add(fldPlaceholderFilter, gridBagConstraints);

        jButton6.setFont(THEMIS.fontButton);
        jButton6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_viewFilter24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton6, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jButton6.text")); // NOI18N
        jButton6.setMinimumSize(null);
        jButton6.setPreferredSize(null);
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        panelFilter.add(jButton6, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel10.add(panelFilter, gridBagConstraints);

        // A double click inserts the placeholder like the add button, but without pushing an undo
        // snapshot first.
        lstPlaceholder.setModel(new javax.swing.DefaultListModel<>());
        lstPlaceholder.setPreferredSize(null);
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
        jPanel10.add(scrollPlaceholder, gridBagConstraints);

        btnAddPlaceholder.setFont(THEMIS.fontButton);
        btnAddPlaceholder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddPlaceholder, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnAddPlaceholder.text")); // NOI18N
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
        jPanel10.add(btnAddPlaceholder, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelRight.add(jPanel10, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        panelRight.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(panelRight, gridBagConstraints);

        // Save validates the name before closing; close leaves without setting the save flag.
        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnCloseSave.setFont(THEMIS.fontButton);
        btnCloseSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/save24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCloseSave, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnCloseSave.text")); // NOI18N
        btnCloseSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnCloseSave, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        btnClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClose, org.openide.util.NbBundle.getMessage(LayoutTableEditor2.class, "LayoutTableEditor2.btnClose.text")); // NOI18N
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnClose, gridBagConstraints);

        add(panelButtons, new java.awt.GridBagConstraints());
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Pushes a snapshot, then inserts a row above the selected cell's row.
     */
    private void btnAddRowAboveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddRowAboveActionPerformed
        storeLayout();
        int idx = 0;
        // idx starts at 0, so without a selection the new row goes to the top with addRow(0). With
        // a selection the row is inserted at the selected row's index, which moves that row down.
        // A negative row index appends with addRow().
        if (currentCell != null) idx = currentCell==null?-1:currentCell.getRow().getRowIndex();
        if (idx < 0) layout.addRow();
        else layout.addRow(idx);
        populateTable();
    }//GEN-LAST:event_btnAddRowAboveActionPerformed

    /**
     * Inserts a column at the selected cell's column, moving it right; without a selection
     * addColumn(1) is used. Example: a cell at column 2 gives addColumn(2, 1).
     */
    private void btnAddColLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddColLeftActionPerformed
        storeLayout();
        int idx = currentCell==null?-1:currentCell.getColumnIndex();
        if (idx < 0) layout.addColumn(1);
        else layout.addColumn(idx, 1);
        populateTable();
    }//GEN-LAST:event_btnAddColLeftActionPerformed

    /**
     * The snapshot is pushed before the insert, even if addPlaceholder then has no target and
     * changes nothing.
     */
    private void btnAddPlaceholderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddPlaceholderActionPerformed
        storeLayout();
        addPlaceholder();
    }//GEN-LAST:event_btnAddPlaceholderActionPerformed

    private void btnDelRowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDelRowActionPerformed
        if (currentCell!=null) {
            storeLayout();
            // Deletes the whole row of the selected cell. The selection is cleared, as its cell is gone.
            layout.delRow(currentCell.getRow());
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelRowActionPerformed

    /**
     * Removes the selected cell's column and drops the selection, since the cell is gone with it.
     */
    private void btnDelColActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDelColActionPerformed
        if (currentCell!=null) {
            storeLayout();
            layout.removeColumn(currentCell.getColumnIndex());
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelColActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_jButton6ActionPerformed

    /**
     * Reacts only to double and further clicks; a single click just selects the entry.
     */
    private void lstPlaceholderMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstPlaceholderMouseClicked
        if (evt.getClickCount()>1) addPlaceholder();
    }//GEN-LAST:event_lstPlaceholderMouseClicked

    /**
     * Span and unspan act on the selected cell; the model decides how neighbouring cells change,
     * and the redraw picks up the new spans.
     */
    private void btnSpanCellActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSpanCellActionPerformed
        if (currentCell!=null) {
            storeLayout();
            currentCell.span();
            populateTable();
        }
    }//GEN-LAST:event_btnSpanCellActionPerformed

    private void btnUnspanCellActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUnspanCellActionPerformed
        if (currentCell!=null) {
            storeLayout();
            currentCell.unspan();
            populateTable();
        }
    }//GEN-LAST:event_btnUnspanCellActionPerformed

    /**
     * Closes without setting the save flag; closeDialog still writes the name field to the layout.
     */
    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    /**
     * Keeps the layout name in step with the field, trimmed.
     */
    private void fldNameFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldNameFocusLost
        layout.setName(fldName.getText().trim());
    }//GEN-LAST:event_fldNameFocusLost

    /**
     * Rejects an empty trimmed name and a name in forbiddenNames with an error dialog and leaves
     * the dialog open; otherwise it sets save and closes.
     */
    private void btnCloseSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseSaveActionPerformed
        if ("".equals(fldName.getText().trim())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameRequired");
        } else if (forbiddenNames.contains(fldName.getText().trim())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameInUse");
        } else {
            save = true;
            closeDialog();
        }
    }//GEN-LAST:event_btnCloseSaveActionPerformed

    private void fldPlaceholderFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldPlaceholderFilterActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_fldPlaceholderFilterActionPerformed

    /**
     * Reacts only to the SELECTED half of a selection change, and not during programmatic updates,
     * so setCurrentCell can load a cell's option without rewriting it.
     */
    private void fldColorItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldColorItemStateChanged
        if (!flagUpdating && evt.getStateChange()==ItemEvent.SELECTED) updateColor();
    }//GEN-LAST:event_fldColorItemStateChanged

    /**
     * Same as applyHeadlines, for Enter in the field.
     */
    private void fldHeadlinesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldHeadlinesActionPerformed
        layout.setHeaderRowCount(Util.parseInt(fldHeadlines.getText(),0));
        populateTable();
    }//GEN-LAST:event_fldHeadlinesActionPerformed

    /**
     * idx defaults to the last row. Example with 3 rows: no selection gives 2, which is at least
     * 2, so addRow() appends; a cell in row 0 gives addRow(1). An empty layout gives -1, which
     * also appends.
     */
    private void btnAddRowBelowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddRowBelowActionPerformed
        storeLayout();
        int idx = layout.getNumberOfRows()-1;
        if (currentCell != null) idx = currentCell.getRow().getRowIndex();
        if (idx < 0) layout.addRow();
        else if (idx >= layout.getNumberOfRows()-1) layout.addRow();
        else layout.addRow(idx+1);
        populateTable();
    }//GEN-LAST:event_btnAddRowBelowActionPerformed

    /**
     * Swaps the selected row with the one above in the list from getRows; at index 0 nothing
     * moves, but a snapshot has already been pushed.
     */
    private void btnMoveRowUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveRowUpActionPerformed
        if (currentCell == null) return;
        storeLayout();
        LayoutRow row = currentCell.getRow();
        int idx = layout.getRows().indexOf(row);
        if (idx > 0) Collections.swap(layout.getRows(), idx, idx-1);
        populateTable();
    }//GEN-LAST:event_btnMoveRowUpActionPerformed

    /**
     * Swaps the selected row with the one below; the last row does not move.
     */
    private void btnMoveRowDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveRowDownActionPerformed
        if (currentCell == null) return;
        storeLayout();
        LayoutRow row = currentCell.getRow();
        int idx = layout.getRows().indexOf(row);
        if (idx < layout.getRows().size()-1) Collections.swap(layout.getRows(), idx,idx+1);
        populateTable();
    }//GEN-LAST:event_btnMoveRowDownActionPerformed

    /**
     * Example with 4 columns: a cell in column 1 gives addColumn(2, 1); a cell in column 3, the
     * last, appends with addColumn(1), as does no selection.
     */
    private void btnAddColRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddColRightActionPerformed
        storeLayout();
        int idx = currentCell==null?-1:currentCell.getColumnIndex();
        if (idx < 0) layout.addColumn(1);
        else if (idx >= layout.getNumberOfCols()-1) layout.addColumn(1);
        else layout.addColumn(idx+1, 1);
        populateTable();
    }//GEN-LAST:event_btnAddColRightActionPerformed

    /**
     * Index 0 is width "0" and clears the border; any higher index sets the selected width.
     * Example: choosing "3" at index 3 gives a border of 3.
     */
    private void fldCellBorderWidthItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldCellBorderWidthItemStateChanged
        if (currentCell!=null) {
            setCellBorder(fldCellBorderWidth.getSelectedIndex()>0);
            populateTable();
        }
    }//GEN-LAST:event_fldCellBorderWidthItemStateChanged

    /**
     * The chosen size string is parsed with 12 as the second argument, the same size
     * setCurrentCell shows when there is no cell.
     */
    private void fldCellFontSizeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldCellFontSizeItemStateChanged
        if (currentCell != null) {
            currentCell.setFontSize(Util.parseInt((String)fldCellFontSize.getSelectedItem(),12));
            populateTable();
        }
    }//GEN-LAST:event_fldCellFontSizeItemStateChanged

    /**
     * Flips the cell's flag, then sets the toggle from the model, so the button shows the cell's
     * state rather than the toggle's own.
     */
    private void btnCellFontBoldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontBoldActionPerformed
        if (currentCell != null) {
            currentCell.setFontBold(!currentCell.isFontBold());
            btnCellFontBold.setSelected(currentCell.isFontBold());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontBoldActionPerformed

    private void btnCellFontUnderlineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontUnderlineActionPerformed
        if (currentCell != null) {
            currentCell.setFontUnderlined(!currentCell.isFontUnderlined());
            btnCellFontUnderline.setSelected(currentCell.isFontUnderlined());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontUnderlineActionPerformed

    /**
     * Same flip-and-sync as bold, for italic; the button is hidden in initialise.
     */
    private void btnCellFontItlaicActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontItlaicActionPerformed
        if (currentCell != null) {
            currentCell.setFontItalic(!currentCell.isFontItalic());
            btnCellFontItlaic.setSelected(currentCell.isFontItalic());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontItlaicActionPerformed

    /**
     * Cleared first, so copying without a selection empties the clipboard and a later paste does
     * nothing.
     */
    private void btnCellFormatCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatCopyActionPerformed
        copyCellFormat = null;
        if (currentCell!=null) {
            copyCellFormat = currentCell.getAsElement();
        }
    }//GEN-LAST:event_btnCellFormatCopyActionPerformed

    /**
     * Applies the copied element to the selected cell after a snapshot.
     */
    private void btnCellFormatPasteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatPasteActionPerformed
        if (currentCell!=null && copyCellFormat!=null) {
            storeLayout();
            currentCell.setFromElement(copyCellFormat,true,true);
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatPasteActionPerformed

    /**
     * Reads the selected cell's element once and applies it to every cell of its row, including
     * the cell itself.
     */
    private void btnCellFormatToRowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToRowActionPerformed
        if (currentCell!=null && !flagUpdating) {
            storeLayout();
            Element f = currentCell.getAsElement();
            for (LayoutCell c : currentCell.getRow().getCells()) {
                c.setFromElement(f,true,true);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatToRowActionPerformed

    /**
     * Collects the cells of all rows first, then applies the element to each.
     */
    private void btnCellFormatToTableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToTableActionPerformed
        if (currentCell!=null && !flagUpdating) {
            storeLayout();
            Element f = currentCell.getAsElement();
            ArrayList<LayoutCell> cells = new ArrayList<LayoutCell>();
            for (LayoutRow r : layout.getRows()) {
                for (LayoutCell c : r.getCells()) cells.add(c);
            }
            for (LayoutCell c : cells) {
                c.setFromElement(f,true,true);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnCellFormatToTableActionPerformed

    private void btnUndoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUndoActionPerformed
        undoLayout();
    }//GEN-LAST:event_btnUndoActionPerformed

    /**
     * The "-" entry (id -1) and any id not above zero clear the filter; other entries store their
     * title, not their id.
     */
    private void fldFilterItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldFilterItemStateChanged
        if (!flagUpdating && evt.getStateChange()==ItemEvent.SELECTED) {
            CmsBasicElement be = (CmsBasicElement)fldFilter.getSelectedItem();
            if (be != null && be.getId()>0) layout.setFilter(be.getTitle());
            else layout.setFilter(null);
        }
    }//GEN-LAST:event_fldFilterItemStateChanged

    /**
     * Stores the selected pair, including the "-" entry with null SQL.
     */
    private void fldSortItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldSortItemStateChanged
        if (evt.getStateChange()==ItemEvent.SELECTED) {
            layout.setSort((AttributeSqlPair)fldSort.getSelectedItem());
        }
    }//GEN-LAST:event_fldSortItemStateChanged

    /**
     * The alignment handlers ignore programmatic selections from setCurrentCell through
     * flagUpdating; a user click pushes a snapshot before the change.
     */
    private void btnAlignLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignLeftActionPerformed
        if (currentCell!=null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.LEFT);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignLeftActionPerformed

    private void btnAlignCenterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignCenterActionPerformed
        if (currentCell!=null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.CENTER);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignCenterActionPerformed

    private void btnAlignRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignRightActionPerformed
        if (currentCell!=null && !flagUpdating) {
            storeLayout();
            currentCell.setAlign(LayoutCell.Align.RIGHT);
            populateTable();
        }
    }//GEN-LAST:event_btnAlignRightActionPerformed

    /**
     * Index 2 sets both new table and page break, which is why initialise tests page break first.
     * Keep-together is enabled only for the new table mode.
     */
    private void fldGroupNewItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldGroupNewItemStateChanged
        if (evt.getStateChange()==ItemEvent.SELECTED) {
            switch (fldGroupNew.getSelectedIndex()) {
            case 0:
                layout.setGroupNewTable(false);
                layout.setGroupPagebreak(false);
                chkGroupKeepTableTogether.setEnabled(false);
                break;
            case 1:
                layout.setGroupNewTable(true);
                layout.setGroupPagebreak(false);
                chkGroupKeepTableTogether.setEnabled(true);
                break;
            case 2:
                layout.setGroupNewTable(true);
                layout.setGroupPagebreak(true);
                chkGroupKeepTableTogether.setEnabled(false);
                break;
                default:
            }
        }
    }//GEN-LAST:event_fldGroupNewItemStateChanged

    /**
     * Focus loss reparses and redraws even when the value did not change.
     */
    private void fldHeadlinesFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldHeadlinesFocusLost
        applyHeadlines();
    }//GEN-LAST:event_fldHeadlinesFocusLost

    /**
     * Stores the group rows text on focus loss.
     */
    private void fldGroupRowsFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldGroupRowsFocusLost
        applyGroupRows();
    }//GEN-LAST:event_fldGroupRowsFocusLost

    /**
     * The height is written to the selected cell's row; nothing happens without a selection.
     */
    private void fldRowHeightFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldRowHeightFocusLost
        if (currentCell!=null) currentCell.getRow().setHeight(Util.parseInt(fldRowHeight.getText(),-1));
    }//GEN-LAST:event_fldRowHeightFocusLost

    private void fldRowHeightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldRowHeightActionPerformed
        if (currentCell!=null) currentCell.getRow().setHeight(Util.parseInt(fldRowHeight.getText(),-1));
    }//GEN-LAST:event_fldRowHeightActionPerformed

    /**
     * Stores the grouping text as typed; placeholders added from the list are stored at once by
     * addPlaceholder.
     */
    private void fldGroupAttributeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldGroupAttributeFocusLost
        layout.setGroupPlaceholder(fldGroupAttribute.getText());
    }//GEN-LAST:event_fldGroupAttributeFocusLost

    /**
     * Makes this field the placeholder target until a cell pane gains focus.
     */
    private void fldGroupAttributeFocusGained(FocusEvent evt) {//GEN-FIRST:event_fldGroupAttributeFocusGained
        setFocusOnGrouping();
    }//GEN-LAST:event_fldGroupAttributeFocusGained

    /**
     * Writes the checkbox state on every item change, including ones set by code.
     */
    private void chkGroupKeepTableTogetherItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkGroupKeepTableTogetherItemStateChanged
        layout.setKeepTableTogether(chkGroupKeepTableTogether.isSelected());
    }//GEN-LAST:event_chkGroupKeepTableTogetherItemStateChanged

    /**
     * Opens the text colour chooser, which needs a selected cell.
     */
    private void btnColorChooserForegroundActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnColorChooserForegroundActionPerformed
        chooseForegroundColor();
    }//GEN-LAST:event_btnColorChooserForegroundActionPerformed

    /**
     * Opens the background colour chooser, which needs a selected cell.
     */
    private void btnColorChooserBackgroundActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnColorChooserBackgroundActionPerformed
        chooseColor();
    }//GEN-LAST:event_btnColorChooserBackgroundActionPerformed

    /**
     * Updates the dependent grouping controls while typing, before focus loss stores the text.
     */
    private void fldGroupAttributeKeyReleased(KeyEvent evt) {//GEN-FIRST:event_fldGroupAttributeKeyReleased
        updateGroupComponents();
    }//GEN-LAST:event_fldGroupAttributeKeyReleased

    // <editor-fold defaultstate="collapsed" desc="Fensterhandling">
    private String DIALOG_CODE = "tablelayout";
    /**
     * Default dialog size passed to applyWindowSizeAndLocation; DIALOG_CODE is the key under which
     * size and location are restored here and saved again in closeDialog.
     */
    public static final int DIALOG_WIDTH = 1100;
    public static final int DIALOG_HEIGHT = 900;

    /**
     * Builds the dialog titled from the resource text "dialog." + DIALOG_CODE + ".title" with this
     * panel as content, restores its stored geometry, then shows it.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog."+DIALOG_CODE+".title"),
                                          this,
                                          true,true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH,DIALOG_HEIGHT);

        dlg.setVisible(true);
    }

    /**
     * Writes the trimmed name, saves the window geometry under DIALOG_CODE and disposes the
     * dialog. The cast needs the panel to be inside a JDialog, as showDialog arranges.
     */
    private void closeDialog() {
        layout.setName(fldName.getText().trim());
        JDialog parent = (JDialog) getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }
    //</editor-fold>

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
    private javax.swing.JButton btnColorChooserBackground;
    private javax.swing.JButton btnColorChooserForeground;
    private javax.swing.JButton btnDelCol;
    private javax.swing.JButton btnDelRow;
    private javax.swing.JButton btnMoveRowDown;
    private javax.swing.JButton btnMoveRowUp;
    private javax.swing.JButton btnSpanCell;
    private javax.swing.JButton btnUndo;
    private javax.swing.JButton btnUnspanCell;
    private javax.swing.ButtonGroup buttonGroupAlign;
    private javax.swing.ButtonGroup buttonGroupRow;
    private javax.swing.JCheckBox chkGroupKeepTableTogether;
    private javax.swing.JLabel empty;
    private javax.swing.JLabel empty1;
    /**
     * Font size and border width combos hold strings that handlers parse back to integers.
     */
    private javax.swing.JComboBox<String> fldCellBorderWidth;
    private javax.swing.JComboBox<String> fldCellFontSize;
    /**
     * Colour options in the order built by initialise.
     */
    private javax.swing.JComboBox<ColorOption> fldColor;
    private javax.swing.JTextField fldColorChooser;
    private javax.swing.JComboBox<CmsBasicElement> fldFilter;
    private javax.swing.JTextField fldGroupAttribute;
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
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblGruppierung;
    /**
     * Entries are rebuilt by updatePlaceholderList; addPlaceholder reads the selected entry.
     */
    private javax.swing.JList<PlaceholderReference> lstPlaceholder;
    private javax.swing.JPanel panel1oben;
    private javax.swing.JPanel panel2oben;
    private javax.swing.JPanel panel3oben;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelCellButtons;
    private javax.swing.JPanel panelCellText;
    private javax.swing.JPanel panelColButtons;
    private javax.swing.JPanel panelColText;
    private javax.swing.JPanel panelFilter;
    private javax.swing.JPanel panelFormatCell;
    private javax.swing.JPanel panelRight;
    private javax.swing.JPanel panelRowButtons;
    private javax.swing.JPanel panelRowText;
    private javax.swing.JPanel panelTable;
    private javax.swing.JScrollPane scrollPlaceholder;
    // End of variables declaration//GEN-END:variables

}
