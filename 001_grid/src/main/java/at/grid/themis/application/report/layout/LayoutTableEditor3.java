/*
 * A Swing panel that edits a report table layout in place: it shows one width field per column and
 * one styled text pane per cell, and writes changes straight into the ReportTableLayout it holds.
 * Buttons and fields change rows, columns, spans, borders, fonts, alignment, colours, grouping,
 * filter and sort; row, column and span changes, alignment, format copies and placeholder inserts
 * first push an XML snapshot onto a bounded undo list. populateTable rebuilds the grid from the
 * layout after a change, while setCurrentCell tracks the selected cell and loads its format into
 * the controls under the flagUpdating guard. Placeholders from a properties mapping go either into
 * the focused cell text or into the grouping field, depending on focusOnGrouping. showDialog hosts
 * the panel in a dialog, and the save button sets the flag read by doSave once the name passes its
 * checks.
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
import java.util.Objects;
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
 * Bearbeiten von Layouts für Tabellen in Reports.
 */
public class LayoutTableEditor3 extends JPanel {

    /**
     * Application singleton; the project behind it supplies resource texts, filters, new layout
     * elements and report names, and its settings supply the attributes behind the colour and sort
     * options.
     */
    ThemisApplication app = ThemisApplication.getInstance();

    /**
     * Aktuelles Layout-Objekt (wird direkt manipuliert ...)
     */
    ReportTableLayout layout;
    /**
     * Undo stack of XML snapshots of the whole layout, newest last. storeLayout pushes onto it and
     * keeps at most 20 entries, undoLayout pops the newest one back into the layout.
     */
    ArrayList<Element> layoutUndo = new ArrayList();

    /**
     * Shared constraints reference; populateTable assigns a fresh GridBagConstraints before adding
     * each component, so a setting made for one cell or width field never carries over to the
     * next.
     */
    GridBagConstraints gbc;

    /**
     * Aktuell ausgewählte Spalte/Zelle
     */
    int currentCol = -1;
    /**
     * Null until a cell pane gains focus, and reset to null after a row or column delete or an
     * undo. Most cell actions below return early while it is null.
     */
    LayoutCell currentCell = null;

    /**
     * Aktueller Editor (wenn in einer Tbellenzelle eingegeben wird)
     */
    JEditorPane currentEditor = null;

    /**
     * Maps each layout cell to its text pane. populateTable takes an existing pane from here
     * instead of creating a new one, and setCurrentCell recolours the panes through it without
     * rebuilding the grid.
     */
    HashMap<LayoutCell, JEditorPane> editorPanes = new HashMap();
    
    /**
     *
     * @return true, wenn Änderungen gespeichert werden sollen
     */
    public boolean doSave() {
        // Only btnCloseSaveActionPerformed sets this to true, and only after the name passed its
        // checks; btnClose leaves it false.
        return save;
    }
    boolean save = false;

    /**
     * Flag, das zeigt, dass UI-Komponenten gerade aktualisiert werden (keine
     * Events auslösen/verarbeiten!)
     */
    private boolean flagUpdating;

    /**
     * Namen, die nicht verwendet werden dürfen (bestehende Layout-Namen ...)
     */
    ArrayList<String> forbiddenNames = new ArrayList<>();

    /**
     * Asks the project for a new report table name built from "Neues Layout" and hands it to the
     * name constructor, which creates the empty layout.
     */
    public LayoutTableEditor3() {
        // The name is looked up before the app field of the new instance is used, so the singleton
        // is fetched directly here.
        this(ThemisApplication.getInstance().getProject().getNewReportTableName("Neues Layout"));
    }

    /**
     * Erzeugt einen neuen Editor für neue Layouts.
     *
     * @param name
     */
    public LayoutTableEditor3(String name) {
        // The new layout comes from the project's element factory under the type key reporttable;
        // the cast needs that factory to return a ReportTableLayout for this key.
        layout = (ReportTableLayout) app.getProject().createElement("reporttable");
        // Order matters: clear runs first, then setName, then initialise, whose populateTable
        // copies the name into fldName.
        layout.clear();
        layout.setName(name);
        initialise();
    }

    /**
     * Erstellt einen neuen Editor und verwendet vorhandene Daten.
     *
     * @param rtl
     */
    public LayoutTableEditor3(ReportTableLayout rtl) {
        // The given layout is edited in place, so whoever holds rtl sees every change, whether or
        // not the dialog is later closed with save.
        layout = rtl;
        // Same setup as for a new layout; every control is filled from the values already stored
        // in rtl.
        initialise();
    }

    /**
     * Shared setup for both constructors. initComponents has to run first because every later step
     * fills a control it creates. The item listeners wired there are already active while the
     * combo boxes are filled here, so reading the stored sort and filter before filling is what
     * allows them to be restored.
     */
    private void initialise() {

        // UI-Komponenten erzeigen (generierter Code)
        initComponents();

        // Liste mit Placeholdern aktualisieren
        updatePlaceholderList();

        // Optionen der Hintergrund-Farben
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.none")));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.static"), fldColorChooser.getBackground().getRGB()));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.status"), app.getSettings().getObservationAttribute("done")));
        ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption(app.getProject().getResourceText("ColorOption.urgency"), app.getSettings().getObservationAttribute("duedate")));
        // Optionen einer Farb-Spalte
        ThemisSettings settings = app.getSettings();
        // The four fixed colour options come first, so index 0 is the no-colour entry and index 1
        // the entry built with the static-colour text and the chooser's current background;
        // setCurrentCell enables the colour choosers only for index 1. Each used observation
        // attribute of type LIST then adds an option labelled "B." plus its label, and the
        // documents attribute is skipped.
        for (ThemisAttribute ta : settings.getObservationAttributesUsed()) {
            if (ta.getTypeId() != ThemisAttribute.Type.LIST) {
                continue;
            }
            if (ta.getId().equals("documents")) {
                continue;
            }

            ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption("B." + ta.getLabel(), ta));
        }
        // Location attributes follow the same rule with the prefix "G."; they come after all
        // observation options in the list.
        for (ThemisAttribute ta : settings.getLocationAttributesUsed()) {
            if (ta.getTypeId() != ThemisAttribute.Type.LIST) {
                continue;
            }
            if (ta.getId().equals("documents")) {
                continue;
            }

            ((DefaultComboBoxModel) fldColor.getModel()).addElement(new ColorOption("G." + ta.getLabel(), ta));
        }

        // Gruppierung
        fldGroupAttribute.setText(layout.getGroupPlaceholder());
        // Group rows are shown as the layout's text form; applyGroupRows hands the trimmed text
        // back on focus loss.
        fldGroupRows.setText(layout.getGroupRowsAsString());
        // Page break is checked before new table, so a layout with both flags shows index 2, and
        // the listener sets both flags again for index 2; index 1 means new table only, index 0
        // neither. Each setSelectedIndex here also fires fldGroupNewItemStateChanged, which writes
        // the same flags back.
        if (layout.getGroupPagebreak()) {
            fldGroupNew.setSelectedIndex(2);
        } else if (layout.getGroupNewTable()) {
            fldGroupNew.setSelectedIndex(1);
        } else {
            fldGroupNew.setSelectedIndex(0);
        }

        // Fonts
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ArrayList<String> fontfamilies = new ArrayList<>();
        for (Font f: ge.getAllFonts()) {
            // nur Fonts die Umlaute anzeigen können
            if (f.canDisplay('ä') && !fontfamilies.contains(f.getFamily())) {
                fontfamilies.add(f.getFamily());
            }
        }
        // Schriftgröße im Editor über fixe Liste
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
        // Rahmenbreite im Editor über fixe Liste
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("0");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("1");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("2");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("3");
        ((DefaultComboBoxModel) fldCellBorderWidth.getModel()).addElement("4");
        
        // Sortierung (manche Optionen nur wenn entsprechende Felder verwendet werden ...)
        boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        // The prefix and suffix number columns take part in the number sort only when the matching
        // location attributes are in use.
        boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        // Example: with both attributes in use numberSort is
        // "ele.prenumber,ele.number,ele.postnumber"; with neither it is just "ele.number".
        String numberSort = (useLocationPrefix ? "ele.prenumber," : "") + "ele.number" + (useLocationSuffix ? ",ele.postnumber" : "");
        // Zusätzliche Sortierung nach Beobachtung, wenn Nummern gleich sind
        String observationSort = ",observation.number,observation.idelement";

        // The stored sort is read before any item is added: adding the first item to the empty
        // combo box selects it, and fldSortItemStateChanged then writes that item into the layout.
        AttributeSqlPair selSort = layout.getSort();
        // The "-" entry carries a null SQL string and stands for no sort order.
        fldSort.addItem(new AttributeSqlPair("-", null));
        // Each real option ends with numberSort and observationSort, so ties are broken by element
        // number and then by observation. Example: "Nummer" with neither prefix nor suffix becomes
        // "ele.number,observation.number,observation.idelement".
        fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Nummer", "building.title,plan.sort," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Nummer (Gegenstand und Beobachtung)", numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Termin,Nummer", "observation.duedate," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Gruppe,Gegenstand", "locationgroupsort,ele.titel," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Gegenstand", "ele.titel," + numberSort + observationSort));
        fldSort.addItem(new AttributeSqlPair("Kontakt,Nummer", "contact.name," + numberSort + observationSort));
        // Entries are matched on their SQL strings with Objects.equals, so a stored sort with null
        // SQL selects the "-" entry. When nothing matches, selIdx stays -1 and
        // setSelectedIndex(-1) leaves the combo box without a selection.
        if (selSort != null) {
            int selIdx = -1;
            for (int ii = 0; ii < fldSort.getItemCount(); ii++) {
                if (Objects.equals(selSort.getSql(), fldSort.getItemAt(ii).getSql())) {
                    selIdx = ii;
                    break;
                }
            }
            fldSort.setSelectedIndex(selIdx);            
        }
        
        // Filter
        long idFilter = layout.getFilterId();
        DefaultComboBoxModel<CmsBasicElement> m = (DefaultComboBoxModel<CmsBasicElement>) fldFilter.getModel();
        // Adding the "-" entry to the emptied model selects it, which fires
        // fldFilterItemStateChanged and sets the layout filter to null; idFilter is read
        // beforehand so the stored filter can still be selected again below.
        m.removeAllElements();        
        m.addElement(new CmsBasicElement(-1L, "-"));
        CmsBasicElement sel = null;
        for (CmsBasicElement be: app.getProject().getFilters()) {
            m.addElement(be);
            if (be.getId() == idFilter) {
                sel = be;
            }
        }
        // When no project filter has the stored id, the "-" entry stays selected and the layout
        // keeps the null filter set while filling.
        if (sel != null) {
            fldFilter.setSelectedItem(sel);
        }

        // Tabelle anzeigen und UI-Komponenten mit Daten füllen
        populateTable();
        
        // The italic toggle is hidden, while setCurrentCell and btnCellFontItlaicActionPerformed
        // still read and write the italic flag of the cell.
        btnCellFontItlaic.setVisible(false);

    }

    /**
     * Adds to the names that btnCloseSaveActionPerformed rejects; earlier names stay in the list,
     * so repeated calls accumulate.
     */
    public void setForbiddenNames(ArrayList<String> names) {
        this.forbiddenNames.addAll(names);
    }

    /**
     * Returns the very object this editor has been changing, not a copy.
     */
    public ReportTableLayout getTableLayout() {
        return layout;
    }

    /**
     * Marks cell as current and mirrors its format into the controls. The recolouring pass reads
     * the panes from editorPanes, so it relies on populateTable having built a pane for every cell
     * of the layout.
     */
    public void setCurrentCell(LayoutCell cell) {
        currentCell = cell;

        // Hintergrund für die Tabellenzellen-Editoren setzen
        // (Alle normal, Kopfzeile in hellblau, aktuelle Spalte in gelb)
        for (int rr = 0; rr < layout.getNumberOfRows(); rr++) {

            // Rows are walked by index because the index decides whether a row is a header row.
            LayoutRow row = layout.getRow(rr);

            for (LayoutCell c : row.getCells()) {

                JEditorPane editor = editorPanes.get(c);

                // Colour rule, the same as in populateTable: the current cell is light yellow,
                // cells in the first getHeaderRowCount rows light blue, all others white. Example:
                // with one header row and the current cell in row 2, row 0 is blue, row 1 white,
                // and the current cell in row 2 yellow.
                if (c == currentCell) {
                    editor.setBackground(THEMIS.lightyellow);
                } else {
                    if (rr < layout.getHeaderRowCount()) {
                        editor.setBackground(THEMIS.lightblue);
                    } else {
                        editor.setBackground(Color.WHITE);
                    }
                }

            }
        }

        // Dazu gehörige Werte anzeigen
        LayoutRow row = cell.getRow();
        // A negative height shows as an empty field; fldRowHeightActionPerformed passes -1 as its
        // fallback, so a height that failed to parse comes back as blank.
        int rowheight = row.getHeight();
        this.fldRowHeight.setText(rowheight >= 0 ? Integer.toString(rowheight) : "");

        // From here the controls are set by code; the colour combo box and the alignment handlers
        // check flagUpdating and ignore events until it is cleared at the end of this method.
        flagUpdating = true;

        // Geänderte Werte übernehmen
        // Rand
        this.fldCellBorderWidth.setSelectedItem(cell == null ? "0" : Integer.toString((int) cell.getBorder()));

        // Zellen-Ausrichtung
        LayoutCell.Align a = cell == null ? LayoutCell.Align.LEFT : cell.getAlign();
        // The three alignment toggles share buttonGroupAlign, so selecting one deselects the
        // others; any value other than CENTER or RIGHT shows as left.
        switch (a) {
            case LEFT:
                this.btnAlignLeft.setSelected(true);
                break;
            case CENTER:
                this.btnAlignCenter.setSelected(true);
                break;
            case RIGHT:
                this.btnAlignRight.setSelected(true);
                break;
            default:
            this.btnAlignLeft.setSelected(true);
        }

        // Hintergrund-Methode
        ColorOption co = (cell == null ? null : cell.getBackground());
        // No stored background selects index 0, the no-colour entry.
        if (co == null) {
            this.fldColor.setSelectedIndex(0);
        } else {
            // Hintergrundfarbe 
            if (co.getMethod() == ColorOption.Method.STATIC) {
                fldColorChooser.setEnabled(true);
                fldColorChooserText.setEnabled(true);
                Integer c = co.getStaticColor();
                Integer cTxt = co.getStaticForegroundColor();
                fldColorChooser.setBackground(c == null ? Color.WHITE : new Color(c));
                fldColorChooserText.setBackground(cTxt == null ? Color.WHITE : new Color(cTxt));
            } else {
                fldColorChooser.setEnabled(false);
                fldColorChooserText.setEnabled(false);
            }

            // Hintergrund-Optionen
            for (int ii = 0; ii < fldColor.getItemCount(); ii++) {
                if (fldColor.getItemAt(ii).getMethod() != co.getMethod()) {
                    continue;
                }

                if (co.getMethod() == ColorOption.Method.ATTRIBUTE) {
                    // Bei Attributen auf das gesuchte Attribut überprüfen
                    if (co.getAttribute().equals(fldColor.getItemAt(ii).getAttribute())) {
                        fldColor.setSelectedIndex(ii);
                        fldColorChooser.setEnabled(ii == 1);
                        fldColorChooserText.setEnabled(ii == 1);
                        break;
                    }
                } else {
                    // Ansonsten ersten Eintrag verwenden
                    fldColor.setSelectedIndex(ii);
                    fldColorChooser.setEnabled(ii == 1);
                    fldColorChooserText.setEnabled(ii == 1);
                    break;
                }
            }
        }

        // Font-Stil (Gewichtung, Unterstreichung, Kursiv)
        this.fldCellFontSize.setSelectedItem(cell == null ? "12" : Integer.toString(cell.getFontSize()));
        btnCellFontBold.setSelected(cell == null ? false : cell.isFontBold());
        btnCellFontUnderline.setSelected(cell == null ? false : cell.isFontUnderlined());
        btnCellFontItlaic.setSelected(cell == null ? false : cell.isFontItalic());
        flagUpdating = false;
    }

    /**
     * Aktualisiert die Anzeige der Tabelle.
     */
    private void populateTable() {

        // Tabelle löschen
        panelTable.removeAll();
        // tableRows is the next free grid row: grid row 0 holds the column width fields, so layout
        // row rr lands in grid row rr + 1, and the filler label goes below the last one.
        int tableRows = 0;

        // Bezeichnung, Kopfzeile und Spaltenbreiten
        fldName.setText(layout.getName());
        // Name and header count are rewritten on every rebuild, so the fields always show what the
        // layout currently stores.
        fldHeadlines.setText(Integer.toString(layout.getHeaderRowCount()));

        // One width field per column. The weightx of each is the column width, so GridBagLayout
        // hands out spare horizontal space in proportion; with widths 20 and 60 the second column
        // gets three times as much of the extra space as the first.
        for (int cc = 0; cc < layout.getNumberOfCols(); cc++) {
            // ccFinal gives the listeners below a fixed copy of the loop index, since anonymous
            // classes can only capture effectively final locals.
            final int ccFinal = cc;

            // The width drives both the text shown and the weight used for the whole grid column.
            int width = layout.getCol(cc);

            // Zeile mit Spalten-Breitenauswahl
            gbc = new GridBagConstraints();
            gbc.gridx = cc;
            gbc.gridy = 0;
            gbc.weightx = width;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(2, 2, 2, 2);
            // A new field is made on every rebuild; the old one went with panelTable.removeAll.
            final JTextField fld = createTextField();
            fld.setText(Integer.toString(width));
            // Enter and focus loss both write the width and rebuild the table. Integer.parseInt
            // throws NumberFormatException for text that is not a whole number, and the width is
            // then not changed.
            fld.addActionListener(new ActionListener() {
                @Override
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
        tableRows++;

        // Tabelle mit allen Zeilen und Zeilen durchlaufen
        for (int rr = 0; rr < layout.getNumberOfRows(); rr++) {

            LayoutRow row = layout.getRow(rr);
            // Each cell keeps one JTextPane: it is created the first time and then taken from
            // editorPanes, so the same pane object stands for the cell across rebuilds, which
            // setCurrentCell and currentEditor rely on.
            for (final LayoutCell cell : row.getCells()) {

                JTextPane cellEditor = (JTextPane) editorPanes.get(cell);

                final JTextPane editor = (cellEditor == null ? new JTextPane() : cellEditor);

                // Textausrichtung setzen, Hintergrund je nach Spalte
                StyledDocument style = editor.getStyledDocument();
                SimpleAttributeSet align = new SimpleAttributeSet();
                // The values 0, 1 and 2 are Swing's StyleConstants.ALIGN_LEFT, ALIGN_CENTER and
                // ALIGN_RIGHT; LEFT and any other value map to 0.
                int a = 0;
                switch (cell.getAlign()) {
                    case CENTER:
                        a = 1;
                        break;
                    case RIGHT:
                        a = 2;
                        break;
                    default:
                        a = 0;
                        break;
                }
                StyleConstants.setAlignment(align, a);
                // Small fixed indents, 3 points left and right and 1 above and below, keep the
                // text off the cell border.
                float indentLeftRight = 3f;
                float indentTopBottom = 1f;
                StyleConstants.setLeftIndent(align, indentLeftRight);
                StyleConstants.setRightIndent(align, indentLeftRight);
                StyleConstants.setSpaceAbove(align, indentTopBottom);
                StyleConstants.setSpaceBelow(align, indentTopBottom);
                StyleConstants.setFontFamily(align, cell.getFontFamily());
                // Schriftgröße für die Anzeige im Editor vergrößert
                StyleConstants.setFontSize(align, Math.round(cell.getFontSize()*1.2f));
                StyleConstants.setBold(align, cell.isFontBold());
                StyleConstants.setUnderline(align, cell.isFontUnderlined());
                StyleConstants.setItalic(align, cell.isFontItalic());
                // The attributes are applied to the whole text as paragraph attributes, with
                // replace false so other attributes stay. The shown size is the stored size times
                // 1.2 after Math.round: 10 is shown as 12, 11 as 13 and 12 as 14, while the cell
                // keeps its stored size.
                style.setParagraphAttributes(0, style.getLength(), align, false);
                if (cell == currentCell) {
                    editor.setBackground(THEMIS.lightyellow);
                } else {
                    if (rr < layout.getHeaderRowCount()) {
                        editor.setBackground(THEMIS.lightblue);
                    } else {
                        editor.setBackground(Color.WHITE);
                    }
                }

                // The pane text is replaced from the cell content on every rebuild, so the content
                // stored in the cell is what the pane shows after any change.
                editor.setText(cell.getContent());
                editor.setMargin(new Insets(10, 10, 10, 10));
                // Registering the pane, also for reused panes, keeps editorPanes complete for
                // setCurrentCell.
                editorPanes.put(cell, editor);
                // Every released key copies the pane text back into the cell, so the model is
                // current without waiting for focus loss.
                editor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent evt) {
                        cell.setContent(editor.getText());
                    }
                });
                // When another cell's pane gains focus, it becomes current: setCurrentCell
                // recolours and loads its format, and setCurrentEditor aims placeholder inserts at
                // this pane and ends grouping mode. The check against currentCell skips this when
                // focus returns to the same cell.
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
                    editor.setBorder(BorderFactory.createLineBorder(Color.BLACK, (int) cell.getBorder()));
                } else {
                    editor.setBorder(BorderFactory.createEmptyBorder());
                }

                // Scroll-Pane für Eingabe der Zelle erzeugen
                JScrollPane scroll = new JScrollPane();
                scroll.setViewportView(editor);
                // The line border goes on both pane and scroll pane, with the cell's border value
                // cast to whole pixels, so 2 gives a 2-pixel black line; cells without a border
                // get empty borders, so no default scroll-pane frame is drawn.
                if (cell.hasBorder()) {
                    editor.setBorder(BorderFactory.createLineBorder(Color.BLACK, (int) cell.getBorder()));
                    scroll.setBorder(BorderFactory.createLineBorder(Color.BLACK, (int) cell.getBorder()));
                } else {
                    editor.setBorder(BorderFactory.createEmptyBorder());
                    scroll.setBorder(BorderFactory.createEmptyBorder());
                }

                gbc = new GridBagConstraints();
                // The grid column comes from the row and gridwidth is the cell's span. Example: a
                // cell with span 2 starting at column 1 covers width columns 1 and 2.
                gbc.gridx = row.getColForCell(cell);
                gbc.gridy = tableRows;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridwidth = cell.getSpan();
                // A preferred width of only 10 keeps the panes from pushing the columns apart, so
                // column widths follow the weights of the width row; 100 is the preferred pane
                // height.
                scroll.setPreferredSize(new Dimension(10, 100));
                panelTable.add(scroll, gbc);
            }
            tableRows++;
        }

        // Platzfüller für DialogBox
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = tableRows;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        // Only this empty label has a vertical weight, so extra height goes below the last row and
        // the cell panes keep their preferred height at the top of the view.
        gbc.weighty = 1.0;
        panelTable.add(new JLabel(""), gbc);

        // Tabelle aktualisieren
        panelTable.revalidate();
        // revalidate and repaint are needed because components were removed and added after the
        // panel was shown.
        panelTable.repaint();
    }

    /**
     * Erzeugt ein Textfeld (Anwender muss noch Listener hinzufügen)
     *
     * @return Neues Textfeld
     */
    private JTextField createTextField() {
        // Centred text, a text cursor and a preferred size of 100 by 25; the width fields grow
        // past that through their weightx.
        JTextField fld = new JTextField();
        fld.setHorizontalAlignment(JTextField.CENTER);
        fld.setText("");
        fld.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        fld.setPreferredSize(new Dimension(100, 25));
        return fld;
    }

    /**
     * Pointing placeholder inserts at a cell pane also leaves grouping mode, so only one insert
     * target applies at a time.
     */
    private void setCurrentEditor(JEditorPane e) {
        currentEditor = e;
        focusOnGrouping = false;
    }

    /**
     * Zeigt an, ob die Platzhalter gerade für die Gruppierung verwendet werden
     * (false => momentan innerhalb der Tabellenfelder)
     */
    boolean focusOnGrouping = false;

    /* ===========================================================================================================
     Members, Eigenschaften und Methoden zur Platzhalter-Gruppierung
     =========================================================================================================== */
    private void setFocusOnGrouping() {
        // The reverse of setCurrentEditor: with currentEditor dropped, addPlaceholder writes only
        // into fldGroupAttribute. currentCell stays as it is.
        focusOnGrouping = true;
        currentEditor = null;
    }

    /**
     * Inserts the selected list entry, wrapped in #!# markers, into whichever target received
     * focus last. Nothing happens without a selection or when the reference has no placeholder
     * text.
     */
    private void addPlaceholder() {

        PlaceholderReference phr = lstPlaceholder.getSelectedValue();
        if (phr == null) {
            return;
        }

        String ph = phr.getPlaceholderText();
        if (ph == null) {
            return;
        }

        // Wenn der Fokus aktuell auf der Gruppierung liegt, wird in das Textfeld
        // für die Gruppierung eingefügt
        if (focusOnGrouping) {
            // In the grouping field the markers are added only where missing, so "#!#X" becomes
            // "#!#X#!#" and an already wrapped value stays as it is. The text is appended at the
            // end of the field, not at the caret, and written straight to the layout.
            if (!ph.startsWith("#!#")) {
                ph = "#!#" + ph;
            }
            if (!ph.endsWith("#!#")) {
                ph = ph + "#!#";
            }

            fldGroupAttribute.setText(fldGroupAttribute.getText() + ph);
            this.layout.setGroupPlaceholder(fldGroupAttribute.getText());
            return;
        }

        // Ansonsten an aktueller Position in das Content-Textfeld einfügen        
        if (this.currentEditor != null && this.currentCell != null) {
            Document document = currentEditor.getDocument();
            int cursor = currentEditor.getCaretPosition();
            try {
                document.insertString(cursor, "#!#"+ph+"#!#", null);
            } catch (BadLocationException ex) {
                // A caret outside the document is only logged; the cell content below is then
                // refreshed from the unchanged pane.
                Exceptions.printStackTrace(ex);
            }
            // The cell content is taken from the pane after the insert, because inserting into the
            // document does not fire the key listener that normally keeps them in step.
            currentCell.setContent(this.currentEditor.getText());

            this.currentEditor.revalidate();
            // The rebuild reapplies the paragraph attributes to the pane whose text just changed.
            populateTable();
        }
    }

    /**
     * Aktualisiert die Liste der Platzhalter
     */
    private void updatePlaceholderList() {

        // Rebuilds the list from the keys of the placeholder mapping, sorted alphabetically,
        // leaving out internal or table-unsuitable entries and any key that does not contain the
        // search text.
        ArrayList<String> placeholders = new ArrayList<>();

        Properties placeholderMapping = new Properties();
        try {
            // A failed load is only printed; the empty Properties created above then leaves the
            // list empty.
            placeholderMapping = Placeholder.loadMapping("placeholder_mapping.properties");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        placeholders.addAll(placeholderMapping.stringPropertyNames());
        Collections.sort(placeholders);

        // Filter für Suchbegriff
        String filter = fldPlaceholderFilter.getText();
        // With exactStart false the search is a plain substring test on the key: a search text
        // "nam" keeps any key containing "nam" anywhere.
        boolean exactStart = false;

        // The model is changed in place, so the JList updates without a new model being set.
        DefaultListModel m = (DefaultListModel) lstPlaceholder.getModel();

        // Liste löschen
        m.removeAllElements();

        // Daten hinzufügen
        for (String k : placeholders) {
            // The exclusions below look at the mapping value v, while the search text is matched
            // against the key k.
            String v = placeholderMapping.getProperty(k);
            // Platzhalter, die im Tabellen-Layout nicht angeboten werden
            switch(v.toLowerCase()) {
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

            // Interne Platzhalter ausblenden, nur Einträge anzeigen, die den Suchbegriff enthalten
            if (v!=null 
                && v.indexOf("dummy")<0 
                && !v.startsWith("obs.head1") 
                && !v.startsWith("obs.foot1")
                && !v.startsWith("obs.pagebreak") 
                && !v.startsWith("rep.report-signature")
                && !v.startsWith("doc.")
                ) {
                // The remaining exclusions are case-sensitive: values containing "dummy" or
                // starting with obs.head1, obs.foot1, obs.pagebreak, rep.report-signature or doc.
                // are hidden. An empty search text keeps every entry that passed them.
                if (!"".equals(filter)) {
                    if (((exactStart ? "#" : "") + k).indexOf((exactStart ? "#" : "") + filter) < 0) {
                        continue;
                    }
                }
                // Each entry keeps both key and value; addPlaceholder later inserts the
                // reference's placeholder text.
                m.addElement(new PlaceholderReference(k, v));
            }
        }
        lstPlaceholder.revalidate();
    }

    /**
     * Weist oder löscht den Rand der aktuelle Zelle
     *
     * @param set Rand weisen
     */
    private void setCellBorder(boolean set) {

        if (currentCell == null) {
            return;
        }

        // With set false the border width is 0; otherwise the selected width text is parsed, so
        // "3" gives a 3-pixel border in populateTable.
        int border = 0;
        if (set) {
            border = Integer.parseInt((String) fldCellBorderWidth.getSelectedItem());
        }

        currentCell.setBorder(border);

        // Tabelle aktualisieren
        populateTable();
    }

    /**
     * Aktualisiert die Farbe der aktuellen Tabellen-Zelle
     */
    private void updateColor() {
        // Reads the chosen option and stores it as the current cell's background. For STATIC a new
        // option is built from the two chooser fields' current backgrounds, so the stored colours
        // are the ones picked, not the ones the combo entry was created with; that case then falls
        // through to default and enables the background chooser.
        ColorOption co = (ColorOption) fldColor.getSelectedItem();
        switch (co.getMethod()) {
            case NOCOLOR:
            case ATTRIBUTE:
            case STATUS:
                // Option kinds without a fixed colour disable the background chooser.
                fldColorChooser.setEnabled(false);
                break;
            case STATIC:
                co = new ColorOption(app.getProject().getResourceText("ColorOption.static"), fldColorChooser.getBackground().getRGB());
                co.setForegroundColor(fldColorChooserText.getBackground().getRGB());
            default:
                fldColorChooser.setEnabled(true);
        }

        // Without a current cell the choice only changes the chooser state and nothing is stored.
        if (currentCell == null) {
            return;
        }

        currentCell.setBackground(co);

    }

    /**
     * Opens the colour dialog with no preset colour; Cancel returns null and changes nothing. A
     * picked colour becomes the chooser field's background, and updateColor then stores it,
     * building a new STATIC option when the combo box shows the static entry.
     */
    private void chooseColor() {
        if (currentCell != null) {
            Color c = JColorChooser.showDialog(LayoutTableEditor3.this, "dialog.colorchooser.title", null);
            if (c != null) {
                fldColorChooser.setBackground(c);
                updateColor();
            }
        } else {
            // With no cell chosen only a warning is shown and no dialog opens.
            Dialogs.getInstance().showWarningDialog("dialog.no-selection-in-table");
        }
    }

    /**
     * Same flow for the text colour, shown in fldColorChooserText and read by updateColor as the
     * option's foreground.
     */
    private void chooseForegroundColor() {
        if (currentCell != null) {
            Color c = JColorChooser.showDialog(LayoutTableEditor3.this, "dialog.colorchooser.title", null);
            if (c != null) {
                fldColorChooserText.setBackground(c);
                updateColor();
            }
        } else {
            Dialogs.getInstance().showWarningDialog("dialog.no-selection-in-table");
        }
    }

    /**
     * The trimmed text is handed to the layout as it is; no check is made here, and the table is
     * not rebuilt.
     */
    private void applyGroupRows() {
        layout.setGroupRows(fldGroupRows.getText().trim());
    }

    /**
     * Pushes an XML snapshot of the whole layout before a change. Only the 20 newest are kept:
     * pushing a 21st removes index 0, the oldest.
     */
    private void storeLayout() {
        layoutUndo.add(layout.getXml());
        if (layoutUndo.size() > 20) {
            layoutUndo.remove(0);
        }
    }

    /**
     * Pops the newest snapshot back into the layout and drops the selection, so no cell stays
     * highlighted or edited after the restore, then rebuilds; with an empty stack it only
     * rebuilds. Font size, bold, colour and border changes push no snapshot, so they are not
     * separate undo steps; restoring a snapshot taken before them reverts them as well.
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

    /**
     * 0 is passed to Util.parseInt as the fallback value; the rebuild makes the blue header
     * shading follow the new count.
     */
    private void applyHeadlines() {
        layout.setHeaderRowCount(Util.parseInt(fldHeadlines.getText(), 0));
        populateTable();
    }

    /**
     * Erzeugt und ordnet die UI-Komponenten an.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the whole panel: a toolbar row on top, the cell table with its format bar below
        // it in the middle, the settings and placeholder column on the right, and the save and
        // close buttons on the next grid row. Each control forwards its events to a private
        // handler further down.
        buttonGroupRow = new javax.swing.ButtonGroup();
        // Groups the three alignment toggles so that selecting one deselects the others.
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
        jPanel3 = new javax.swing.JPanel();
        panel1oben = new javax.swing.JPanel();
        fldCellFontSize = new javax.swing.JComboBox<>();
        btnCellFontBold = new javax.swing.JToggleButton();
        btnCellFontUnderline = new javax.swing.JToggleButton();
        btnCellFontItlaic = new javax.swing.JToggleButton();
        btnAlignLeft = new javax.swing.JToggleButton();
        btnAlignCenter = new javax.swing.JToggleButton();
        btnAlignRight = new javax.swing.JToggleButton();
        jPanel11 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        fldCellBorderWidth = new javax.swing.JComboBox<>();
        fldCellBorderType = new javax.swing.JComboBox<>();
        panel2oben = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        fldColor = new javax.swing.JComboBox<>();
        fldColorChooser = new javax.swing.JTextField();
        fldColorChooserText = new javax.swing.JTextField();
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

        setLayout(new java.awt.GridBagLayout());

        jPanel7.setLayout(new java.awt.GridBagLayout());

        panelRowButtons.setLayout(new java.awt.GridBagLayout());

        btnAddRowAbove.setFont(THEMIS.fontButton);
        btnAddRowAbove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-oben-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowAbove, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnAddRowAbove.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddRowAbove.toolTipText")); // NOI18N
        btnAddRowAbove.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddRowAbove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddRowAboveActionPerformed(evt);
            }
        });
        // The row toolbar buttons share one constraints pattern: internal padding 5, top-left
        // anchor and 2-pixel insets; only the last one ends the row with REMAINDER and takes the
        // spare width.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnAddRowAbove, gridBagConstraints);

        btnAddRowBelow.setFont(THEMIS.fontButton);
        btnAddRowBelow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zeile-unten-einfuegen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddRowBelow, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddRowBelow.text")); // NOI18N
        btnAddRowBelow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddRowBelow.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowUp, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnMoveRowUp.text")); // NOI18N
        btnMoveRowUp.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnMoveRowUp.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnMoveRowDown, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnMoveRowDown.text")); // NOI18N
        btnMoveRowDown.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnMoveRowDown.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnDelRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnDelRow.toolTipText")); // NOI18N
        btnDelRow.setPreferredSize(new java.awt.Dimension(50, 30));
        btnDelRow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDelRowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER with weightx 1.0 closes the button row, so jPanel9 with the row height and
        // header fields starts on its own grid row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelRowButtons.add(btnDelRow, gridBagConstraints);

        jPanel9.setLayout(new java.awt.GridBagLayout());

        jLabel21.setFont(THEMIS.fontLabel);
        jLabel21.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel21, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel21.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel21, gridBagConstraints);

        fldRowHeight.setFont(THEMIS.fontTextfield);
        fldRowHeight.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldRowHeight.text")); // NOI18N
        fldRowHeight.setMinimumSize(new java.awt.Dimension(40, 25));
        fldRowHeight.setPreferredSize(new java.awt.Dimension(60, 25));
        // The row height is applied on Enter through fldRowHeightActionPerformed.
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel22, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel22.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel22, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel9.add(jLabel4, gridBagConstraints);

        fldHeadlines.setFont(THEMIS.fontTextfield);
        fldHeadlines.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldHeadlines.text")); // NOI18N
        fldHeadlines.setMinimumSize(new java.awt.Dimension(40, 25));
        fldHeadlines.setPreferredSize(new java.awt.Dimension(60, 25));
        // Header rows are applied both on focus loss and on Enter; both paths rebuild the table.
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
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddColLeft.text")); // NOI18N
        btnAddColLeft.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddColLeft.toolTipText")); // NOI18N
        btnAddColLeft.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnAddColLeft.setPreferredSize(new java.awt.Dimension(50, 30));
        btnAddColLeft.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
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
        org.openide.awt.Mnemonics.setLocalizedText(btnAddColRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddColRight.text")); // NOI18N
        btnAddColRight.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddColRight.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnDelCol, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor.btnAddCol.text")); // NOI18N
        btnDelCol.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnDelCol.toolTipText")); // NOI18N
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
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelColButtons.add(btnDelCol, gridBagConstraints);

        btnSpanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zellen-verbinden32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSpanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnSpanCell.text")); // NOI18N
        btnSpanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnSpanCell.toolTipText")); // NOI18N
        btnSpanCell.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnSpanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnSpanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnSpanCell.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnSpanCell.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSpanCellActionPerformed(evt);
            }
        });
        panelColButtons.add(btnSpanCell, new java.awt.GridBagConstraints());

        btnUnspanCell.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zellen-trennen32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUnspanCell, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnUnspanCell.text")); // NOI18N
        btnUnspanCell.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnUnspanCell.toolTipText")); // NOI18N
        btnUnspanCell.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnUnspanCell.setMinimumSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.setPreferredSize(new java.awt.Dimension(50, 30));
        btnUnspanCell.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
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

        btnUndo.setFont(THEMIS.fontButton);
        btnUndo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/undo-4-32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUndo, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnUndo.text")); // NOI18N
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

        org.openide.awt.Mnemonics.setLocalizedText(empty, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.empty.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel7.add(empty, gridBagConstraints);

        panelRowText.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        panelRowText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel25, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel25.text")); // NOI18N
        panelRowText.add(jLabel25, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 2);
        jPanel7.add(panelRowText, gridBagConstraints);

        panelColText.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        panelColText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel23, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel23.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 2);
        panelColText.add(jLabel23, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel7.add(panelColText, gridBagConstraints);

        panelCellText.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        panelCellText.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel26, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel26.text")); // NOI18N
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

        // Only vertical scrolling is offered for the table.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 500));

        panelTable.setLayout(new java.awt.GridBagLayout());
        // panelTable is the container that populateTable clears and refills.
        jScrollPane1.setViewportView(panelTable);

        jPanel12.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        panelFormatCell.setLayout(new java.awt.GridBagLayout());

        jPanel3.setLayout(new java.awt.GridBagLayout());

        panel1oben.setLayout(new java.awt.GridBagLayout());

        fldCellFontSize.setFont(THEMIS.fontList);
        // The font size and border width models start empty and are filled by initialise with
        // fixed string lists; their handlers parse the selected string.
        fldCellFontSize.setModel(new DefaultComboBoxModel<String>());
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
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontBold, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFontBold.text")); // NOI18N
        btnCellFontBold.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontBoldActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontBold, gridBagConstraints);

        btnCellFontUnderline.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontUnderline, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFontUnderline.text")); // NOI18N
        btnCellFontUnderline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontUnderlineActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontUnderline, gridBagConstraints);

        btnCellFontItlaic.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFontItlaic, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFontItlaic.text")); // NOI18N
        btnCellFontItlaic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFontItlaicActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel1oben.add(btnCellFontItlaic, gridBagConstraints);

        buttonGroupAlign.add(btnAlignLeft);
        btnAlignLeft.setFont(THEMIS.fontLabelBold);
        btnAlignLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/align_left.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignLeft, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAlignLeft.text")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignCenter, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAlignCenter.text")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnAlignRight, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAlignRight.text")); // NOI18N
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel3.add(panel1oben, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(jLabel3, gridBagConstraints);

        fldCellBorderWidth.setFont(THEMIS.fontList);
        fldCellBorderWidth.setModel(new DefaultComboBoxModel<String>());
        fldCellBorderWidth.setMinimumSize(null);
        fldCellBorderWidth.setPreferredSize(null);
        fldCellBorderWidth.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellBorderWidthItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(fldCellBorderWidth, gridBagConstraints);

        fldCellBorderType.setFont(THEMIS.fontList);
        fldCellBorderType.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "alle", "oben", "unten", "oben+unten", "links", "rechts" }));
        fldCellBorderType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldCellBorderTypeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(fldCellBorderType, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanel3.add(jPanel1, gridBagConstraints);

        panelFormatCell.add(jPanel3, new java.awt.GridBagConstraints());

        panel2oben.setLayout(new java.awt.GridBagLayout());

        jLabel6.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        panel2oben.add(jLabel6, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabelSmall);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        panel2oben.add(jLabel8, gridBagConstraints);

        fldColor.setFont(THEMIS.fontList);
        // Filled by initialise; its handler reacts only to SELECTED events while flagUpdating is
        // false.
        fldColor.setModel(new DefaultComboBoxModel<ColorOption>());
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

        fldColorChooser.setBackground(new java.awt.Color(4, 30, 100));
        fldColorChooser.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldColorChooser.text")); // NOI18N
        fldColorChooser.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Both chooser fields start disabled; setCurrentCell and updateColor enable them depending
        // on the selected colour option.
        fldColorChooser.setEnabled(false);
        fldColorChooser.setMinimumSize(new java.awt.Dimension(50, 25));
        fldColorChooser.setPreferredSize(new java.awt.Dimension(50, 25));
        // A mouse click or Enter on the field opens the colour dialog through chooseColor; the
        // field's background is the colour currently shown.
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
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel2oben.add(fldColorChooser, gridBagConstraints);

        fldColorChooserText.setBackground(new java.awt.Color(4, 30, 100));
        fldColorChooserText.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldColorChooserText.text")); // NOI18N
        fldColorChooserText.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        fldColorChooserText.setEnabled(false);
        fldColorChooserText.setMinimumSize(new java.awt.Dimension(50, 25));
        fldColorChooserText.setPreferredSize(new java.awt.Dimension(50, 25));
        // Same pair of triggers for the text colour field, leading to chooseForegroundColor.
        fldColorChooserText.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fldColorChooserTextMouseClicked(evt);
            }
        });
        fldColorChooserText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldColorChooserTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel2oben.add(fldColorChooserText, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        panelFormatCell.add(panel2oben, gridBagConstraints);

        panel3oben.setLayout(new java.awt.GridBagLayout());

        btnCellFormatToRow.setFont(THEMIS.fontButton);
        btnCellFormatToRow.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/apply-cell-format-row32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToRow, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatToRow.text")); // NOI18N
        btnCellFormatToRow.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatToRow.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatToTable, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatToTable.text")); // NOI18N
        btnCellFormatToTable.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatToTable.toolTipText")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatCopy, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatCopy.text")); // NOI18N
        btnCellFormatCopy.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatCopy.toolTipText")); // NOI18N
        btnCellFormatCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCellFormatCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panel3oben.add(btnCellFormatCopy, gridBagConstraints);

        btnCellFormatPaste.setFont(THEMIS.fontButton);
        btnCellFormatPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/pasteFormat32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCellFormatPaste, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatPaste.text")); // NOI18N
        btnCellFormatPaste.setToolTipText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCellFormatPaste.toolTipText")); // NOI18N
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        panelFormatCell.add(panel3oben, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(empty1, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.empty1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelFormatCell.add(empty1, gridBagConstraints);

        jPanel12.add(panelFormatCell, java.awt.BorderLayout.SOUTH);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel12, gridBagConstraints);

        panelRight.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel2, gridBagConstraints);

        fldName.setFont(THEMIS.fontTextfield);
        fldName.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldName.text")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel19, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel19.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel19, gridBagConstraints);

        fldFilter.setFont(THEMIS.fontList);
        fldFilter.setModel(new javax.swing.DefaultComboBoxModel<CmsBasicElement>());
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel20, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel20.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelRight.add(jLabel20, gridBagConstraints);

        fldSort.setFont(THEMIS.fontList);
        fldSort.setModel(new javax.swing.DefaultComboBoxModel<AttributeSqlPair>());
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
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppierung, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.lblGruppierung.text")); // NOI18N
        lblGruppierung.setMinimumSize(null);
        lblGruppierung.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(lblGruppierung, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(jLabel9, gridBagConstraints);

        fldGroupAttribute.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldGroupAttribute.text")); // NOI18N
        fldGroupAttribute.setMinimumSize(null);
        fldGroupAttribute.setPreferredSize(null);
        // Focus on the grouping field switches placeholder inserts to grouping mode, and leaving
        // it writes its text to the layout.
        fldGroupAttribute.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                fldGroupAttributeFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldGroupAttributeFocusLost(evt);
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        fldGroupRows.setFont(THEMIS.fontTextfield);
        fldGroupRows.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldGroupRows.text")); // NOI18N
        fldGroupRows.setMinimumSize(null);
        fldGroupRows.setPreferredSize(null);
        // Group rows are applied on focus loss.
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
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel10, gridBagConstraints);

        fldGroupNew.setFont(THEMIS.fontList);
        // The option order is significant: index 0 nothing, 1 new table, 2 page break, matching
        // initialise and fldGroupNewItemStateChanged.
        fldGroupNew.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "nichts", "Neue Tabelle", "Seitenwechsel" }));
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

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelRight.add(jPanel2, gridBagConstraints);

        jPanel10.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 5, 5);
        jPanel10.add(jLabel1, gridBagConstraints);

        panelFilter.setLayout(new java.awt.GridBagLayout());

        fldPlaceholderFilter.setText(org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.fldPlaceholderFilter.text")); // NOI18N
        fldPlaceholderFilter.setMinimumSize(null);
        fldPlaceholderFilter.setPreferredSize(null);
        // Enter in the search field and the filter button both rebuild the placeholder list with
        // the current text.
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
        org.openide.awt.Mnemonics.setLocalizedText(jButton6, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jButton6.text")); // NOI18N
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

        lstPlaceholder.setModel(new javax.swing.DefaultListModel<PlaceholderReference>());
        lstPlaceholder.setPreferredSize(null);
        // Double-clicks insert the clicked placeholder; single clicks only select it.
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
        org.openide.awt.Mnemonics.setLocalizedText(btnAddPlaceholder, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnAddPlaceholder.text")); // NOI18N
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

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        panelRight.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(panelRight, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnCloseSave.setFont(THEMIS.fontButton);
        btnCloseSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/save24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCloseSave, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnCloseSave.text")); // NOI18N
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
        org.openide.awt.Mnemonics.setLocalizedText(btnClose, org.openide.util.NbBundle.getMessage(LayoutTableEditor3.class, "LayoutTableEditor3.btnClose.text")); // NOI18N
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

        // Default constraints after panelRight's REMAINDER put the save and close buttons at the
        // start of a new grid row.
        add(panelButtons, new java.awt.GridBagConstraints());
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Inserts a new row at the current cell's row index, so the current row moves down; without a
     * current cell idx stays 0 and the row goes on top. A negative row index appends with
     * addRow(). Example: current cell in row 2 calls addRow(2).
     */
    private void btnAddRowAboveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddRowAboveActionPerformed
        this.storeLayout();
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
     * Inserts a column at the current cell's column index through addColumn(idx, 1); without a
     * current cell the one-argument addColumn(1) is used. The snapshot comes first so the change
     * can be undone.
     */
    private void btnAddColLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddColLeftActionPerformed
        this.storeLayout();
        int idx = (currentCell == null ? -1 : currentCell.getColumnIndex());
        if (idx < 0) {
            layout.addColumn(1);
        } else {
            layout.addColumn(idx, 1);
        }
        populateTable();
    }//GEN-LAST:event_btnAddColLeftActionPerformed

    /**
     * The snapshot is pushed even when addPlaceholder ends up inserting nothing.
     */
    private void btnAddPlaceholderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddPlaceholderActionPerformed
        this.storeLayout();
        addPlaceholder();
    }//GEN-LAST:event_btnAddPlaceholderActionPerformed

    /**
     * Deletes the row holding the current cell; selection and editor are cleared because they
     * belong to the removed row. Without a current cell nothing happens and no snapshot is pushed.
     */
    private void btnDelRowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDelRowActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            layout.delRow(currentCell.getRow());
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelRowActionPerformed

    /**
     * Removes the column at the current cell's column index, with the same snapshot and clearing
     * rules as the row delete.
     */
    private void btnDelColActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDelColActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            layout.removeColumn(currentCell.getColumnIndex());
            currentCell = null;
            currentEditor = null;
            populateTable();
        }
    }//GEN-LAST:event_btnDelColActionPerformed

    /**
     * Applies the search text to the placeholder list.
     */
    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void lstPlaceholderMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstPlaceholderMouseClicked
        if (evt.getClickCount() > 1) {
            addPlaceholder();
        }
    }//GEN-LAST:event_lstPlaceholderMouseClicked

    /**
     * span and unspan change the current cell in the layout model; the rebuilt grid then reads the
     * new width from getSpan.
     */
    private void btnSpanCellActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSpanCellActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            currentCell.span();
            populateTable();
        }
    }//GEN-LAST:event_btnSpanCellActionPerformed

    private void btnUnspanCellActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUnspanCellActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            currentCell.unspan();
            populateTable();
        }
    }//GEN-LAST:event_btnUnspanCellActionPerformed

    /**
     * Closes without setting save, so doSave stays false; edits already made to the layout object
     * remain in it.
     */
    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    /**
     * The name is trimmed before being stored; closeDialog writes it once more, so a name typed
     * without leaving the field is kept as well.
     */
    private void fldNameFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldNameFocusLost
        layout.setName(fldName.getText().trim());
    }//GEN-LAST:event_fldNameFocusLost

    /**
     * Checks the trimmed name: empty shows the nameRequired error, a name in forbiddenNames shows
     * nameInUse, and in both cases the dialog stays open. Only a valid name sets save and closes.
     * The check is exact, so "Plan" and "plan" count as different names.
     */
    private void btnCloseSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseSaveActionPerformed
        if ("".equals(fldName.getText().trim())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameRequired");
        } else if (this.forbiddenNames.contains(fldName.getText().trim())) {
            Dialogs.getInstance().showErrorDialog("error.layouttableeditor.nameInUse");
        } else {
            this.save = true;
            closeDialog();
        }
    }//GEN-LAST:event_btnCloseSaveActionPerformed

    private void fldPlaceholderFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldPlaceholderFilterActionPerformed
        updatePlaceholderList();
    }//GEN-LAST:event_fldPlaceholderFilterActionPerformed

    /**
     * Reacts only to the selecting half of a change and not while setCurrentCell is loading
     * values, so loading a cell never writes a colour back.
     */
    private void fldColorItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldColorItemStateChanged
        if (!flagUpdating && evt.getStateChange() == ItemEvent.SELECTED) {
            updateColor();
        }
    }//GEN-LAST:event_fldColorItemStateChanged

    private void fldColorChooserMouseClicked(MouseEvent evt) {//GEN-FIRST:event_fldColorChooserMouseClicked
        chooseColor();
    }//GEN-LAST:event_fldColorChooserMouseClicked

    /**
     * Enter in the colour field opens the dialog as well.
     */
    private void fldColorChooserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldColorChooserActionPerformed
        chooseColor();
    }//GEN-LAST:event_fldColorChooserActionPerformed

    private void fldColorChooserTextMouseClicked(MouseEvent evt) {//GEN-FIRST:event_fldColorChooserTextMouseClicked
        chooseForegroundColor();
    }//GEN-LAST:event_fldColorChooserTextMouseClicked

    private void fldColorChooserTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldColorChooserTextActionPerformed
        chooseForegroundColor();
    }//GEN-LAST:event_fldColorChooserTextActionPerformed

    /**
     * Same effect as applyHeadlines, triggered by Enter.
     */
    private void fldHeadlinesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldHeadlinesActionPerformed
        layout.setHeaderRowCount(Util.parseInt(fldHeadlines.getText(), 0));
        populateTable();
    }//GEN-LAST:event_fldHeadlinesActionPerformed

    /**
     * Adds a row after the current one: at idx + 1 while the current row is not the last,
     * otherwise appended. Without a current cell idx is the last row index, so the row is
     * appended; an empty layout gives -1 and also appends. Example: 3 rows with the current cell
     * in row 1 inserts at 2.
     */
    private void btnAddRowBelowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddRowBelowActionPerformed
        this.storeLayout();
        int idx = layout.getNumberOfRows() - 1;
        if (currentCell != null) {
            idx = currentCell.getRow().getRowIndex();
        }
        if (idx < 0) {
            layout.addRow();
        } else {
            if (idx >= layout.getNumberOfRows() - 1) {
                layout.addRow();
            } else {
                layout.addRow(idx + 1);
            }
        }
        populateTable();
    }//GEN-LAST:event_btnAddRowBelowActionPerformed

    /**
     * Swaps the current row with the one above in the list returned by getRows, so rows [A, B, C]
     * with B current become [B, A, C]. For the first row idx is 0 and nothing moves, though a
     * snapshot is still pushed. The current cell stays the same object and so follows its row.
     */
    private void btnMoveRowUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveRowUpActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            LayoutRow row = currentCell.getRow();
            int idx = layout.getRows().indexOf(row);
            if (idx > 0) {
                Collections.swap(layout.getRows(), idx, idx - 1);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnMoveRowUpActionPerformed

    /**
     * Mirror of moving up: the row is swapped with the one below, and the last row stays in place.
     */
    private void btnMoveRowDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveRowDownActionPerformed
        if (currentCell != null) {
            this.storeLayout();
            LayoutRow row = currentCell.getRow();
            int idx = layout.getRows().indexOf(row);
            if (idx < layout.getRows().size() - 1) {
                Collections.swap(layout.getRows(), idx, idx + 1);
            }
            populateTable();
        }
    }//GEN-LAST:event_btnMoveRowDownActionPerformed

    /**
     * Inserts to the right at idx + 1, or appends with addColumn(1) when the current column is the
     * last one or no cell is chosen. Example: 4 columns with the current cell in column 1 calls
     * addColumn(2, 1).
     */
    private void btnAddColRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddColRightActionPerformed
        this.storeLayout();
        int idx = (currentCell == null ? -1 : currentCell.getColumnIndex());
        if (idx < 0) {
            layout.addColumn(1);
        } else {
            if (idx >= layout.getNumberOfCols() - 1) {
                layout.addColumn(1);
            } else {
                layout.addColumn(idx + 1, 1);
            }
        }
        populateTable();
    }//GEN-LAST:event_btnAddColRightActionPerformed

    /**
     * Index 0 of the width list is "0", so choosing it clears the border and any other entry sets
     * that width. Example: selecting "2" calls setCellBorder(true) and gives a 2-pixel border.
     */
    private void fldCellBorderWidthItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldCellBorderWidthItemStateChanged
        if (currentCell != null) {
            this.setCellBorder(fldCellBorderWidth.getSelectedIndex() > 0);
            populateTable();
        }
    }//GEN-LAST:event_fldCellBorderWidthItemStateChanged

    /**
     * Sizes come from the fixed text list; 12 is passed as the fallback for text that does not
     * parse.
     */
    private void fldCellFontSizeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldCellFontSizeItemStateChanged
        if (currentCell != null) {
            currentCell.setFontSize(Util.parseInt((String) fldCellFontSize.getSelectedItem(), 12));
            populateTable();
        }
    }//GEN-LAST:event_fldCellFontSizeItemStateChanged

    /**
     * Toggles the model's flag rather than reading the button, then sets the button to the model
     * value so both agree.
     */
    private void btnCellFontBoldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontBoldActionPerformed
        if (currentCell != null) {
            currentCell.setFontBold(!currentCell.isFontBold());
            btnCellFontBold.setSelected(currentCell.isFontBold());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontBoldActionPerformed

    /**
     * Same toggle pattern for underlining.
     */
    private void btnCellFontUnderlineActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontUnderlineActionPerformed
        if (currentCell != null) {
            currentCell.setFontUnderlined(!currentCell.isFontUnderlined());
            btnCellFontUnderline.setSelected(currentCell.isFontUnderlined());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontUnderlineActionPerformed

    /**
     * Same toggle pattern for italics.
     */
    private void btnCellFontItlaicActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFontItlaicActionPerformed
        if (currentCell != null) {
            currentCell.setFontItalic(!currentCell.isFontItalic());
            btnCellFontItlaic.setSelected(currentCell.isFontItalic());
            populateTable();
        }
    }//GEN-LAST:event_btnCellFontItlaicActionPerformed

    /**
     * Format clipboard for copy and paste between cells: the current cell's XML element, or null
     * after a copy with no cell chosen. It lives only in this editor instance.
     */
    private Element copyCellFormat;
    /**
     * Copying with no current cell empties the clipboard, so a later paste does nothing.
     */
    private void btnCellFormatCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatCopyActionPerformed
       copyCellFormat = null;
       if (currentCell != null) {
           copyCellFormat = currentCell.getAsElement();
       }
    }//GEN-LAST:event_btnCellFormatCopyActionPerformed

    /**
     * Pastes the stored element onto the current cell through setFromElement with both flags true,
     * after a snapshot; without a copied format or a current cell nothing happens.
     */
    private void btnCellFormatPasteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatPasteActionPerformed
       if (currentCell != null && copyCellFormat != null) {
            this.storeLayout();
            currentCell.setFromElement(copyCellFormat, true, true);
            populateTable();
       }
    }//GEN-LAST:event_btnCellFormatPasteActionPerformed

    /**
     * Applies the current cell's element to each cell of its row, the cell itself included.
     */
    private void btnCellFormatToRowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToRowActionPerformed
       if (currentCell != null && !flagUpdating) {
            this.storeLayout();
            Element f = currentCell.getAsElement();
            for (LayoutCell c: currentCell.getRow().getCells()) {
                c.setFromElement(f, true, true);
            }
            populateTable();
       }
    }//GEN-LAST:event_btnCellFormatToRowActionPerformed

    /**
     * Collects the cells of all rows first, then applies the element to each. The element was
     * taken before any cell changed, so the current cell's own format is the one spread.
     */
    private void btnCellFormatToTableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCellFormatToTableActionPerformed
       if (currentCell != null && !flagUpdating) {
            this.storeLayout();
            Element f = currentCell.getAsElement();
            ArrayList<LayoutCell> cells = new ArrayList<>();
            for (LayoutRow r: this.layout.getRows()) {
                for (LayoutCell c: r.getCells()) {
                    cells.add(c);
                }
            }
            for (LayoutCell c: cells) {
                c.setFromElement(f, true, true);
            }
            
            populateTable();
       }
    }//GEN-LAST:event_btnCellFormatToTableActionPerformed

    /**
     * Restores the newest snapshot; see undoLayout.
     */
    private void btnUndoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUndoActionPerformed
       this.undoLayout();
    }//GEN-LAST:event_btnUndoActionPerformed

    /**
     * Only ids above 0 are real filters. The layout stores the filter's title, not its id; the "-"
     * entry or an empty selection stores null.
     */
    private void fldFilterItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldFilterItemStateChanged
       CmsBasicElement be = (CmsBasicElement) fldFilter.getSelectedItem();
       if (be != null && be.getId()>0) {
           layout.setFilter(be.getTitle());
       } else {
            layout.setFilter(null);
       }
    }//GEN-LAST:event_fldFilterItemStateChanged

    /**
     * Only SELECTED events store the sort, so the DESELECTED event for the old entry never writes
     * to the layout.
     */
    private void fldSortItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldSortItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            layout.setSort((AttributeSqlPair) fldSort.getSelectedItem());
        }
    }//GEN-LAST:event_fldSortItemStateChanged

    /**
     * Alignment changes push a snapshot first and are skipped while flagUpdating is set.
     */
    private void btnAlignLeftActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignLeftActionPerformed
       if (currentCell != null && !flagUpdating) {
            this.storeLayout();
           currentCell.setAlign(LayoutCell.Align.LEFT);
           populateTable();
       }
    }//GEN-LAST:event_btnAlignLeftActionPerformed

    private void btnAlignCenterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignCenterActionPerformed
       if (currentCell != null && !flagUpdating) {
           this.storeLayout();
           currentCell.setAlign(LayoutCell.Align.CENTER);
           populateTable();
       }
    }//GEN-LAST:event_btnAlignCenterActionPerformed

    private void btnAlignRightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAlignRightActionPerformed
       if (currentCell != null && !flagUpdating) {
           this.storeLayout();
           currentCell.setAlign(LayoutCell.Align.RIGHT);
           populateTable();
       }
    }//GEN-LAST:event_btnAlignRightActionPerformed

    /**
     * Index 2 sets both flags, which initialise turns back into index 2 by checking page break
     * first.
     */
    private void fldGroupNewItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldGroupNewItemStateChanged
       if (evt.getStateChange() == ItemEvent.SELECTED) {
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

    /**
     * Applies header rows when focus leaves the field.
     */
    private void fldHeadlinesFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldHeadlinesFocusLost
       applyHeadlines();
    }//GEN-LAST:event_fldHeadlinesFocusLost

    /**
     * Group rows are stored when focus leaves the field; the table is not rebuilt.
     */
    private void fldGroupRowsFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldGroupRowsFocusLost
         applyGroupRows();
    }//GEN-LAST:event_fldGroupRowsFocusLost

    /**
     * The grouping text is stored as typed on focus loss; addPlaceholder also stores it right
     * after each insert.
     */
    private void fldGroupAttributeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldGroupAttributeFocusLost
       layout.setGroupPlaceholder(fldGroupAttribute.getText());
    }//GEN-LAST:event_fldGroupAttributeFocusLost

    /**
     * Entering the field makes it the target of placeholder inserts until a cell pane gains focus.
     */
    private void fldGroupAttributeFocusGained(FocusEvent evt) {//GEN-FIRST:event_fldGroupAttributeFocusGained
         setFocusOnGrouping();
    }//GEN-LAST:event_fldGroupAttributeFocusGained

    private void fldRowHeightFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldRowHeightFocusLost
    }//GEN-LAST:event_fldRowHeightFocusLost

    /**
     * Stores the typed height on the current cell's row; -1 is the fallback value and is shown as
     * an empty field by setCurrentCell.
     */
    private void fldRowHeightActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldRowHeightActionPerformed
        if (currentCell != null) {
            currentCell.getRow().setHeight(Util.parseInt(fldRowHeight.getText(), -1));
        }
    }//GEN-LAST:event_fldRowHeightActionPerformed

    private void fldCellBorderTypeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldCellBorderTypeItemStateChanged
       
    }//GEN-LAST:event_fldCellBorderTypeItemStateChanged

    // UI-Komponenten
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
    private javax.swing.JButton btnSpanCell;
    private javax.swing.JButton btnUndo;
    private javax.swing.JButton btnUnspanCell;
    private javax.swing.ButtonGroup buttonGroupAlign;
    private javax.swing.ButtonGroup buttonGroupRow;
    private javax.swing.JLabel empty;
    private javax.swing.JLabel empty1;
    private javax.swing.JComboBox<String> fldCellBorderType;
    private javax.swing.JComboBox<String> fldCellBorderWidth;
    private javax.swing.JComboBox<String> fldCellFontSize;
    private javax.swing.JComboBox<ColorOption> fldColor;
    private javax.swing.JTextField fldColorChooser;
    private javax.swing.JTextField fldColorChooserText;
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
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblGruppierung;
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
    /**
     * Key for the dialog title resource and for the saved window size and position, shared by
     * showDialog and closeDialog.
     */
    private String DIALOG_CODE = "tablelayout";

    /**
     * Size handed to applyWindowSizeAndLocation together with DIALOG_CODE.
     */
    public static final int DIALOG_WIDTH = 1100;
    public static final int DIALOG_HEIGHT = 900;

    /**
     * Zeigt den Layout-Editor in einem Dialog an
     */
    public void showDialog() {
        // The title is looked up as dialog.tablelayout.title in the project resources, and this
        // panel is passed in as the dialog content.
        JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);

        // Fenster-Größe und Position vorgeben
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        // Size and position are applied before the dialog is shown, so it appears at its stored
        // place.
        dlg.setVisible(true);
    }

    /**
     * Used by both close buttons. The name is written back first; the enclosing window is found as
     * the root pane's parent, which has to be the JDialog from showDialog for the cast to hold,
     * and its size and position are saved under DIALOG_CODE before it is disposed.
     */
    private void closeDialog() {
        layout.setName(fldName.getText().trim());
        JDialog parent = (JDialog) (getRootPane().getParent());

        // Fenster-Größe und Position speichern
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }
}
