/*
 * Turns a semicolon-separated CSV file into new location elements, each with one maintenance
 * observation, and saves them into the open project in three user-driven steps. The file button
 * stores the chosen file and enables the read button. Reading fills the locations list and the
 * observations map, keyed by location id, then enables the import button. Import saves each
 * location and its observation. Those two collections are the state that reading hands to
 * importing, and the text area logs each step. A separate button switches a fixed set of location
 * and observation attributes on or off and relabels some, independent of any file.
 */
package at.grid.themis.special.fix;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;

import com.opencsv.CSVReader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class FixPanel extends JPanel
{

    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The open-project checks in every handler use this reference, taken once when the panel is
     * built; only the resource-text lookups call app.getProject() again.
     */
    ThemisProject proj = app.getProject();
    /**
     * Set only by the file-choice handler; null until a file has been picked, and the read and
     * import handlers refuse to run while it is null or a directory.
     */
    File file;
    /**
     * Filled by readCsvFile in row order, holding only rows that parsed without an exception;
     * import walks this list, not the map.
     */
    private ArrayList<CmsLocation> locations = new ArrayList<CmsLocation>();
    /**
     * Keyed by the id each new location reported when its row was read; import looks the
     * observation up with getId() after save(), so the pairing relies on that id being unchanged
     * by saving.
     */
    private HashMap<Long, CmsObservation> observations = new HashMap<Long, CmsObservation>();
    private ArrayList<String> comments = new ArrayList<String>();
    private JButton btnReadFile;
    private JButton btnStartImport;
    private JTextArea fldComments;
    private JTextField fldFilename;
    private JButton jButton1;
    private JButton jButton2;
    private JScrollPane jScrollPane2;

    public FixPanel()
    {
        initComponents();
    }

    /**
     * Called when a new file is chosen, so rows read from an earlier file can never be imported
     * together with the new one.
     */
    private void clear()
    {
        locations.clear();
        observations.clear();
        comments.clear();
        fldComments.setText("");
    }

    /**
     * Builds the six components and stacks them top to bottom in this order: file name, choose
     * file, read file, start import, log area, apply settings.
     */
    private void initComponents()
    {

        btnStartImport = new JButton();
        fldFilename = new JTextField();
        jButton1 = new JButton();
        btnReadFile = new JButton();
        jScrollPane2 = new JScrollPane();
        fldComments = new JTextArea();
        jButton2 = new JButton();

        btnStartImport.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnStartImport, NbBundle.getMessage(FixPanel.class, "FixPanel.btnStartImport.text"));
        btnStartImport.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        // Import and read start disabled; they are only enabled as the user completes the previous
        // step, which enforces the choose, read, import order.
        btnStartImport.setEnabled(false);
        btnStartImport.setMinimumSize(new Dimension(5, 22));
        btnStartImport.setPreferredSize(new Dimension(185, 35));
        btnStartImport.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnStartImportActionPerformed(evt);
            }
        });

        // Read-only, because the name is only ever set from the file dialog.
        fldFilename.setEditable(false);
        fldFilename.setFont(THEMIS.fontTextfield);
        fldFilename.setText(NbBundle.getMessage(FixPanel.class, "FixPanel.fldFilename.text")); // NOI18N

        jButton1.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(FixPanel.class, "FixPanel.jButton1.text"));
        jButton1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        jButton1.setMinimumSize(new Dimension(5, 22));
        jButton1.setPreferredSize(new Dimension(197, 35));
        jButton1.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });

        btnReadFile.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnReadFile, NbBundle.getMessage(FixPanel.class, "FixPanel.btnReadFile.text"));
        btnReadFile.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnReadFile.setEnabled(false);
        btnReadFile.setMinimumSize(new Dimension(5, 22));
        btnReadFile.setPreferredSize(new Dimension(185, 35));
        btnReadFile.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnReadFileActionPerformed(evt);
            }
        });

        jScrollPane2.setMinimumSize(new Dimension(10, 20));

        // The log is append-only for the user; clear() is the only place that empties it.
        fldComments.setEditable(false);
        fldComments.setColumns(20);
        fldComments.setFont(THEMIS.fontTextfield);
        fldComments.setLineWrap(true);
        fldComments.setRows(5);
        fldComments.setWrapStyleWord(true);
        jScrollPane2.setViewportView(fldComments);

        jButton2.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(jButton2, NbBundle.getMessage(FixPanel.class, "FixPanel.jButton2.text"));
        jButton2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        jButton2.setMinimumSize(new Dimension(5, 22));
        jButton2.setPreferredSize(new Dimension(197, 35));
        jButton2.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent evt)
            {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(btnStartImport, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).addComponent(fldFilename, GroupLayout.Alignment.TRAILING).addComponent(btnReadFile, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButton2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(fldFilename, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnReadFile, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnStartImport, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jButton2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));
    }

    /**
     * Persists what readCsvFile collected. A missing or directory file disables both later
     * buttons, so the user has to choose a file again.
     */
    private void btnStartImportActionPerformed(ActionEvent evt)
    {
        if (proj.isOpen() && proj != null)
        {
            if (file != null && !file.isDirectory())
            {

                try
                {
                    // The location is saved first, then linked to its observation, which is saved
                    // next. An exception on any row stops the loop; locations saved before it stay
                    // saved and only the failure message is logged.
                    for (int ii = 0; ii < locations.size(); ii++)
                    {
                        locations.get(ii).save();
                        observations.get(locations.get(ii).getId()).setLocation(locations.get(ii));
                        observations.get(locations.get(ii).getId()).save();
                    }
                    // After a complete run, the search result is reset and the saved action is
                    // fired, so the project holds the new elements before any listener reacts.
                    app.getFilter().resetSearchResult();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
                    fldComments.append("\n\nDie Daten wurden erfolgreich gespeichert");
                }
                catch (Exception ex)
                {
                    fldComments.append("\n\nFehler beim Speichern der Daten.");
                }
            }
            else
            {
                Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.file.errorReading.text", app.getLocale()));
                btnReadFile.setEnabled(false);
                btnStartImport.setEnabled(false);
            }
        }
        else
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }

    }

    /**
     * Viewer and BSbuch license modes return silently without any dialog.
     */
    private void jButton1ActionPerformed(ActionEvent evt)
    {
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app))
        {
            return;
        }


        if (proj.isOpen() && proj != null)
        {
            // If there is no current event, the handler does nothing at all and gives no message.
            if (proj.checkForCurrentEvent())
            {
                try
                {
                    // The dialog opens in the remembered import folder with a CSV filter. Any
                    // exception raised while choosing is swallowed, so the panel state stays
                    // unchanged.
                    ThemisFileDialog fc = new ThemisFileDialog("CSV Datei öffnen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getDocumentImportFolder(), null, THEMIS.getCsvFilter(), null, false);
                    File f = fc.getSelectedFile();
                    // A cancelled dialog yields null and leaves the previous file and collections
                    // untouched.
                    if (f != null)
                    {
                        clear();
                        // The parent folder is remembered so the next dialog opens in the same
                        // place.
                        app.setDocumentImportFolder(f.getParentFile());
                        fldFilename.setText(f.getName());
                        file = f;
                        fldComments.append("\nDatei ausgewählt: " + file.getAbsolutePath() + "\n\n");
                        btnReadFile.setEnabled(true);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }
    }

    /**
     * Enables import after readCsvFile returns even when reading failed, because readCsvFile
     * reports its errors itself and does not rethrow.
     */
    private void btnReadFileActionPerformed(ActionEvent evt)
    {
        if (proj.isOpen() && proj != null)
        {
            if (file != null && !file.isDirectory())
            {
                readCsvFile();
                btnStartImport.setEnabled(true);
            }
            else
            {
                Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.file.errorReading.text", app.getLocale()));
                btnReadFile.setEnabled(false);
                btnStartImport.setEnabled(false);
            }
        }
        else
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }
    }

    /**
     * Rewrites attribute visibility and labels directly on the live settings object. It needs an
     * open project but no file.
     */
    private void jButton2ActionPerformed(ActionEvent evt)
    {
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app))
        {
            return;
        }


        if (proj.isOpen() && proj != null)
        {
            try
            {
                // Each setLabel call returns the attribute so setUsed can be chained. If a lookup
                // fails partway, the attributes already changed keep their new values and the
                // error dialog is shown.
                ThemisSettings settings = ThemisApplication.getInstance().getSettings();
                //Locations
                settings.getLocationAttribute("group").setUsed(false);
                settings.getLocationAttribute("prefixsuffix").setUsed(true);
                settings.getLocationAttribute("suffix").setUsed(true);
                settings.getLocationAttribute("text1").setLabel("Position").setUsed(true);
                settings.getLocationAttribute("text2").setLabel("Kunde").setUsed(true);
                settings.getLocationAttribute("barcode").setLabel("Strichcode").setUsed(false);
                settings.getLocationAttribute("list1").setLabel("Brandschutzkl.").setUsed(true);
                settings.getLocationAttribute("list2").setLabel("Hersteller").setUsed(true);
                settings.getLocationAttribute("icon").setUsed(false);

                //Observations
                settings.getObservationAttribute("responsible").setUsed(true);
                settings.getObservationAttribute("duedate").setUsed(true);
                settings.getObservationAttribute("done").setUsed(true);
                settings.getObservationAttribute("text1").setUsed(false);
                settings.getObservationAttribute("text2").setUsed(false);
                settings.getObservationAttribute("text3").setUsed(false);
                settings.getObservationAttribute("text4").setUsed(false);
                settings.getObservationAttribute("longtext1").setUsed(false);
                settings.getObservationAttribute("list1").setUsed(false);
                settings.getObservationAttribute("list2").setUsed(false);
                settings.getObservationAttribute("list3").setUsed(false);
                settings.getObservationAttribute("quantity").setUsed(false);
                settings.getObservationAttribute("assessment").setUsed(false);
                settings.getObservationAttribute("measure").setUsed(false);

                Dialogs.getInstance().showInfoDialog("Einstellungen erfolgreich gesetzt.");
            }
            catch (Exception ex)
            {
                Dialogs.getInstance().showErrorDialog("Fehler beim Setzen der Einstellungen.", ex);
            }
        }
        else
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
        }
    }

    /**
     * Reads the whole file into the two collections, replacing any earlier contents. A row that
     * throws, for example with fewer than 24 columns, is logged and skipped while reading goes on.
     * Failures outside a row show a dialog instead.
     */
    protected void readCsvFile()
    {
        CSVReader reader = null;
        try
        {
            // Fields are separated by semicolons, not commas.
            reader = new CSVReader(new FileReader(file), ';');

            // The first record is taken as the header. An empty file returns null here, so the
            // length access throws and lands in the generic-error dialog.
            String[] cols = reader.readNext();

            for (int jj = 0; jj < cols.length; jj++)
            {
                if ("".equals(cols[jj]))
                {
                }
            }
            int countLocations = 0;

            String[] nextLine;
            // Both collections are emptied again here, so reading the same file twice does not
            // duplicate rows.
            locations.clear();
            observations.clear();
            while ((nextLine = reader.readNext()) != null)
            {
                try
                {
                    // Each row creates one location. Column 5 feeds both barcode and number,
                    // column 2 feeds code2 and column 3 feeds code.
                    CmsLocation loc = (CmsLocation) proj.createElement("location");
                    loc.setAttributeValue("barcode", !"".equals(nextLine[5]) ? nextLine[5] : "");
                    loc.setAttributeValue("code2", !"".equals(nextLine[2]) ? nextLine[2] : "");
                    loc.setAttributeValue("code", !"".equals(nextLine[3]) ? nextLine[3] : "");
                    String locDescription = "";
                    // The description is built in pieces, and only non-empty optional columns add
                    // a labelled line. For example, a value in column 4 adds a manufacture-date
                    // line, while an empty column adds nothing.
                    locDescription += (!"".equals(nextLine[4]) ? "Herstelldatum: " + nextLine[4] + "\n" : "");
                    loc.setAttributeValue("number", nextLine[5]);


                    // one line per dated remark
                    String remarks[] = nextLine[6].trim().split("Datum");
                    String description = "";
                    for (String remark : remarks)
                    {
                        if (!"".equals(remark))
                        {
                            description += "Datum" + remark + "\n";
                        }
                    }
                    // Columns 22 and 23 are joined with a space and appended after a blank line as
                    // the "recorded by" line.
                    description += "\n" + "Aufgenommen durch: " + nextLine[22] + " " + nextLine[23] + " (Muster Objektschutz AG)";
                    CmsObservation obs = (CmsObservation) proj.createElement("observation");
                    // The observation number is taken from the new location before the pair is
                    // stored, so each location's observation gets the next number that location
                    // offers.
                    obs.setNumber(loc.getNextObservationNumber());
                    obs.setAttributeValue("title", "Wartungsinformation");
                    obs.setAttributeValue("description", description);
                    obs.getKeyAttribute("type").setValue(3L);
                    // The observation is put into the map before the rest of the row is parsed. A
                    // later exception in this row leaves it in the map while the location is never
                    // added to the list, so import never reaches it.
                    observations.put(loc.getId(), obs);


                    // List columns 8 and 10 fall back to "-" when empty, and title column 9 falls
                    // back to an empty string.
                    loc.setAttributeValue("list2", !"".equals(nextLine[8]) ? nextLine[8] : "-");
                    loc.setAttributeValue("title", !"".equals(nextLine[9]) ? nextLine[9] : "");
                    loc.setAttributeValue("list1", !"".equals(nextLine[10]) ? nextLine[10] : "-");
                    locDescription += (!"".equals(nextLine[11]) ? "Antrieb: " + nextLine[11] + "\n" : "");
                    locDescription += (!"".equals(nextLine[12]) ? "Gehtür im Tor: " + nextLine[12] + "\n" : "");
                    locDescription += (!"".equals(nextLine[13]) ? "Haltemagnet: " + nextLine[13] + "\n" : "");
                    // Each room comes from the selection column unless that column is "Andere";
                    // then the free-text column is used. For example, column 15 "Andere" with
                    // column 14 "Lager" gives von Raum "Lager".
                    locDescription += "von Raum \"" + ("Andere".equals(nextLine[15]) ? nextLine[14] : nextLine[15]);
                    locDescription += "\" zu Raum \"" + ("Andere".equals(nextLine[17]) ? nextLine[16] : nextLine[17]) + "\"\n";


                    loc.setAttributeValue("description", locDescription);

                    locations.add(loc);
                    // Counts only rows that parsed successfully.
                    countLocations++;
                }
                catch (Exception ex)
                {
                    // The number shown is one more than the successful rows so far, not the file
                    // row. For example, after two good rows, every failing row before the next
                    // success is reported as entry 3.
                    fldComments.append("Eintrag " + (countLocations + 1) + " konnte nicht gelesen werden.\n");
                }
            }

            fldComments.append("\n\n" + countLocations + " Gegenstände wurden erfolgreich eingelesen.");
        }
        catch (FileNotFoundException ex)
        {
            Dialogs.getInstance().showErrorDialog(app.getProject().getResourceText("app.file.notFound.text", app.getLocale()), ex);
        }
        catch (IOException ex)
        {
            Dialogs.getInstance().showErrorDialog(app.getProject().getResourceText("app.file.errorReading.text", app.getLocale()), ex);
        }
        catch (Exception ex)
        {
            Dialogs.getInstance().showErrorDialog(app.getProject().getResourceText("app.file.otherErrorOccured.text", app.getLocale()), ex);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                Exceptions.printStackTrace(ex);
            }
        }
    }
}
