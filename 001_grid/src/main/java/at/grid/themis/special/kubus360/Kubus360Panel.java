/*
 * Builds a Swing panel with two buttons. The export button checks that a project is open and asks
 * for a CSV file, confirming before it overwrites an existing one. It then searches all location
 * elements sorted by number and writes one quoted CSV row per location. Each row combines the
 * location's own attributes, the project number and attributes of its non-trashed observations
 * whose titles contain Wand, Boden or Decke. The second button's handler only runs license and
 * event checks. Failures are reported through error dialogs.
 */
package at.grid.themis.special.kubus360;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.openide.util.NbBundle;

public class Kubus360Panel extends JPanel
{

    /**
     * Set once at construction and never reassigned in this class, so the export handler works on
     * the project that was current when the panel was built; the import handler reads both afresh.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Creates new form Kubus360Panel
     */
    public Kubus360Panel()
    {
        initComponents();
    }

    /** Doubles any double quote in the value so it stays inside its quoted CSV field. */
    private static String esc(Object v)
    {
        // String.valueOf turns a null attribute into the text null, not an empty field; for
        // example 12"x becomes 12""x, and the caller's surrounding quotes then give "12""x".
        return String.valueOf(v).replace("\"", "\"\"");
    }

    private void exportToCad()
    {
        // The dialog starts in the remembered export folder, which exportToCad(File) updates after
        // each accepted file.
        File f = new ThemisFileDialog("CSV-Datei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getPathExportKubus360(), null, THEMIS.getCsvFilter(), null, false).getSelectedFile();
        exportToCad(f);
    }

    /** The export into the file chosen in the dialog (null = cancelled). */
    void exportToCad(File f)
    {
        // Starts true so a new file is written without asking; only an existing file brings up the
        // confirm dialog, and its answer decides.
        boolean overwriteFile = true;
        if (f != null && f.exists())
        {

            if (Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.overwriteFile.text"), ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.fileExists.text")))
            {
                overwriteFile = true;
            } else
            {
                overwriteFile = false;
            }
        }
        // Writing goes ahead only when a file was chosen and it is either new or overwriting was
        // confirmed.
        if (f != null && overwriteFile)
        {
            try
            {
                // The path is remembered before the search and write, so it is kept even if
                // writing later fails.
                app.setPathExportKubus360(f);
                // The default location element only supplies the definition of the number
                // attribute for the search's select list.
                CmsElement loc = project.getDefaultElement("location");
                CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
                s.setElementtypes("location");
                s.addSelectMeta();
                s.addSelectAttribute(loc.getAttribute("number"));
                // Sorting on ele.number gives the ids in location-number order, and rows are
                // written in that order.
                s.setSort("ele.number");
                ArrayList<Long> ids = s.search().getResultIds();
                FileWriter fw = new FileWriter(f);
                // The header has 19 columns, the first one unnamed; the 19 field writes in the
                // loop must stay in this exact order, so adding or moving a column means changing
                // both places.
                fw.write(",Gebaeude,Geschoss,Bezeichnung,Nutzung,Boden,Boden-A in qm,Zustand Boden,Wandbekleidung,Umfang in m,Hoehe in m,Wand-A in qm,Zustand Wand,Deckenbekleidung,Decken-A in qm,Zustand Decke,Beschreibung Boden, Beschreibung Wand, Beschreibung Decke\n");
                // Loaded once outside the loop because its projectnumber fills the Gebaeude column
                // of every row.
                CmsProject p = project.getProjectElement();
                for (long id : ids)
                {
                    CmsElement ele = project.loadElement(id, project.getUser());
                    // Each slot ends up holding the last matching observation in relation order.
                    // The checks run Wand, then Boden, then Decke, so a title containing both Wand
                    // and Decke fills only wand.
                    CmsElement wand = null, boden = null, decke = null;
                    for (CmsElementSummary e : ele.getRelationAttribute("observations").getElements())
                    {
                        // Trashed observations are skipped so they cannot fill a column.
                        if (!e.isTrash())
                        {
                            if (e.getTitle().contains("Wand"))
                            {
                                wand = e.getElement();
                            } else if (e.getTitle().contains("Boden"))
                            {
                                boden = e.getElement();
                            } else if (e.getTitle().contains("Decke"))
                            {
                                decke = e.getElement();
                            }
                        }
                    }
                    // Each value is escaped and wrapped in quotes, with a comma after every field
                    // but the last; a missing observation yields an empty quoted field.
                    fw.write("\"" + esc(ele.getAttributeValue("number")) + "\",");
                    fw.write("\"" + esc(p.getAttributeValue("projectnumber")) + "\",");
                    // The Geschoss column takes the title of the first element in the plan
                    // relation.
                    fw.write("\"" + esc(ele.getRelationAttribute("plan").getFirstElementTitle()) + "\",");
                    fw.write("\"" + esc(ele.getAttributeValue("description")) + "\",");
                    fw.write("\"" + esc(ele.getAttributeValue("title")) + "\",");
                    fw.write("\"" + esc(boden == null ? "" : boden.getAttributeValue("topic")) + "\",");
                    fw.write("\"" + esc(ele.getAttributeValue("quantity")) + "\",");
                    fw.write("\"" + esc(boden == null ? "" : boden.getAttributeValue("code")) + "\",");
                    fw.write("\"" + esc(wand == null ? "" : wand.getAttributeValue("observationtype")) + "\",");
                    fw.write("\"" + esc(ele.getAttributeValue("code")) + "\",");
                    // The Umfang and Hoehe columns are written as empty quoted fields, so the
                    // later values stay under their headers.
                    fw.write("\"" + "" + "\",");
                    fw.write("\"" + "" + "\",");
                    fw.write("\"" + esc(wand == null ? "" : wand.getAttributeValue("code")) + "\",");
                    fw.write("\"" + esc(decke == null ? "" : decke.getAttributeValue("priority")) + "\",");
                    // The Decken-A column is likewise left empty.
                    fw.write("\"" + "" + "\",");
                    fw.write("\"" + esc(decke == null ? "" : decke.getAttributeValue("code")) + "\",");
                    fw.write("\"" + esc(boden == null ? "" : boden.getAttributeValue("description")) + "\",");
                    fw.write("\"" + esc(wand == null ? "" : wand.getAttributeValue("description")) + "\",");
                    fw.write("\"" + esc(decke == null ? "" : decke.getAttributeValue("description")) + "\"");
                    // Rows end with a bare \n whatever the platform's line separator.
                    fw.write("\n");
                }
                // Closing flushes the writer; the success message appears only after every row and
                // the close have succeeded.
                fw.close();

                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.successfullySaved.text"));
            } catch (IOException ex)
            {
                Dialogs.getInstance().showErrorDialog(
                        ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.errorOccurred.text"),
                        ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method
     * is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        btnExportToCAD = new JButton();
        btnImportCAD = new JButton();

        btnExportToCAD.setFont(THEMIS.fontButton);
        btnExportToCAD.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/special/media/exportToCAD24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnExportToCAD, NbBundle.getMessage(Kubus360Panel.class, "Kubus360Panel.btnExportToCAD.text")); // NOI18N
        btnExportToCAD.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnExportToCAD.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnExportToCADActionPerformed(evt);
            }
        });

        btnImportCAD.setFont(THEMIS.fontButton);
        btnImportCAD.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/special/media/exportToCAD24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnImportCAD, NbBundle.getMessage(Kubus360Panel.class, "Kubus360Panel.btnImportCAD.text")); // NOI18N
        btnImportCAD.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnImportCAD.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnImportCADActionPerformed(evt);
            }
        });

        // Stacks both buttons vertically at full panel width, preferring 380 pixels; each is fixed
        // at 35 pixels tall, and the trailing gap grows to fill the remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(btnExportToCAD, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                                .addComponent(btnImportCAD, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(btnExportToCAD, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnImportCAD, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(207, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnExportToCADActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnExportToCADActionPerformed
    {//GEN-HEADEREND:event_btnExportToCADActionPerformed
        // Uses the project captured at construction; without an open project a warning is shown
        // and no file dialog appears.
        if (project == null || !project.isOpen())
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }
        try
        {
            exportToCad();
        } catch (Exception ex)
        {
            Dialogs.getInstance().showErrorDialog(
                    ResourceBundle.getBundle("at/grid/themis/special/kubus360/Bundle").getString("Kubus360Panel.errorOccurred.text"),
                    ex);
        }
    }//GEN-LAST:event_btnExportToCADActionPerformed

    private void btnImportCADActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnImportCADActionPerformed
    {//GEN-HEADEREND:event_btnImportCADActionPerformed
        // These locals shadow the fields, so this handler checks the currently open project rather
        // than the one captured at construction.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();
        // The three license checks short-circuit left to right; the first that denies the action
        // ends the handler.
        if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app))
        {
            return;
        }
        // A negative current event id is treated as no event: a warning is shown and the handler
        // returns.
        if (project.getCurrentEventId() < 0)
        {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noevent", app.getLocale()));
            return;
        }

    }//GEN-LAST:event_btnImportCADActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnExportToCAD;
    private JButton btnImportCAD;
    // End of variables declaration//GEN-END:variables
}
