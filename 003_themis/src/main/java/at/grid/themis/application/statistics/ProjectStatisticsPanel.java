/*
 * Aggregates the statistics properties of one or more project folders into a single map and shows
 * them as a two-column grid of labels and values for one selected year, with export of the same
 * data to a PDF file. Callers add folders with addCurrentProject or addProject, then call
 * populate(ProgressHandler). populate reads each folder's statistics in a progress dialog, sums
 * the integer counts into statistics and merges each folder's years into the year combo box, then
 * lays out rows for the selected year. Choosing another year with the trigger flag set calls
 * populate() again. reset clears the folders, data and year list so a fresh set can be loaded.
 */
package at.grid.themis.application.statistics;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.pdf.PdfStatisticsExporter;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.awt.Notification;
import org.openide.util.NbBundle;

/**
 * Panel which displays the aggregated statistics of one or more projects.
 */
public final class ProjectStatisticsPanel extends ThemisPanel {


  /**
   * Shared application singleton, used for settings, the locale and the currently open project.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  /**
   * The open project object captured at construction; populate uses it to open and close folders
   * when regenerating statistics, and every label text is read through it.
   */
  ThemisProject     project = app.getProject();
  /**
   * Folders whose statistics are combined. Duplicates are not filtered, so a folder added twice
   * has its counts summed twice.
   */
  private List<ThemisFolder> projects = new ArrayList<>(); // the list of project to aggregate
  ResourceBundle bundle = java.util.ResourceBundle.getBundle("at/grid/themis/application/statistics/Bundle");

  /**
   * Year shown in the grid, as a string. populateYearList and the combo listener set it, and it is
   * appended to every per-year key, as in "yearcount.events.2022".
   */
  private String year = null;   // selected year, e.g. 2022
  /**
   * Union of the years of all loaded folders, kept sorted; string order matches numeric order for
   * four-digit years.
   */
  private ArrayList<String> years = new ArrayList<>(); // list of years available
  /**
   * Merged values: String for the "access.*" and "last.event" keys, Integer sums for the "count.*"
   * and "yearcount.*" keys. Keys that no folder provides stay absent and appear as "-".
   */
  private HashMap<String, Object> statistics = new HashMap<>(); // the accumulated statistics values
  
  /**
   * Answer to the recalculation question, reused for every later folder in the same populate run.
   */
  private boolean recreateStatistics = false; // recalculate statistics for projects
  /**
   * True until the user has been asked once in a populate run; populate sets it back to true at
   * the end.
   */
  private boolean askForRecreate = true;      // ask the user for recalculation of statistics
  /**
   * Project that was open before recalculation closed it, reopened at the end of populate.
   */
  private ThemisFolder projectToReopen = null;
  
  /**
   * False while populateYearList rebuilds the combo box, so the selection events it fires do not
   * start a nested populate.
   */
  private boolean trigger = true; // a changed year selection repopulates the panel

  /**
   * Target of the PDF export, first taken from the settings in populate and replaced by the file
   * chosen in the save dialog.
   */
  private File exportFile = null;
  
  /**
   * Constructor
   */
  public ProjectStatisticsPanel() {
    // Components must exist before reset, because reset clears the year combo box and the content
    // panel.
    initComponents();

    reset();
  }
  
  
  
  // =============================================================
  // =============================================================
  
  
  /**
   * Add the current open project to the aggregated statistics
   */
  public void addCurrentProject() {
    // Adds nothing when no project is open or it has no folder.
    ThemisFolder tf = project.getThemisFile();
    if (project.isOpen() && tf != null) {
      projects.add(tf);
    }
  }
  
  
  /**
   * Add the single given project to the aggregated statistics
   */
  public void addProject(ThemisFolder tf) {
    // A null folder is ignored.
    if (tf != null) {
      projects.add(tf);
    }
  }
  
  
  /**
   * Add the given projects to the aggregated statistics
   */
  public void addProject(ArrayList<ThemisFolder> tfs) {
    // A null list is ignored; null entries inside the list are added and later skipped by
    // populate.
    if (tfs != null) {
      projects.addAll(tfs);
    }
  }
  
  
  /**
   * Reset the panel. All projects, data and year selections are cleared
   */
  public void reset() {
    // Clearing statistics matters: populate reads the folders again only while this map is empty.
    year = null;
    years.clear();
    statistics.clear();
    projects.clear();
    // Re-arms the recalculation question for the next populate.
    askForRecreate = true;
    recreateStatistics = false;
    projectToReopen = null;
    fldYear.removeAllItems();
    panelStatisticsContent.removeAll();
  }
  
  
  
  
  // =============================================================
  // =============================================================


  /**
   * Updates the year selection from the given statistics.
   * 
   * @param themis    the project statistics
   */
  private void populateYearList(ThemisFolder themis) {
    // removeAllItems, addItem and setSelectedItem below each fire itemStateChanged.
    trigger = false;  // setting the selection fires itemStateChanged

    // get years from statistics
    ArrayList<String> yearsInThemis = new ArrayList<>();
    Properties stats = themis.getStatistics();
    stats.stringPropertyNames();
    // Years are built as a consecutive range: firstyear "2019" with observations "3,5,2" gives
    // three entries, so the years 2019, 2020 and 2021. A missing observations property still
    // counts as one entry, because splitting an empty string yields one element.
    int firstYear = Util.parseInt(stats.getProperty("annual.firstyear","0"),0);
    int yearCount = stats.getProperty("annual.observations","").split(",").length;
    for (int ii=0; ii<yearCount; ii++) {
      yearsInThemis.add(Integer.toString(firstYear + ii));
    }

    // merge the years from this project with the collection of years to be displayed
    for (String y : yearsInThemis) {
      // Merge without duplicates, so folders with overlapping ranges add each year once.
      if (! years.contains(y)) {
        years.add(y);
      }
    }
    // Sorted as strings, which puts four-digit years in numeric order.
    Collections.sort(years);

    // populate combobox
    String selYear = (String) fldYear.getSelectedItem();
    fldYear.removeAllItems();
    // After the loop, year holds the last and therefore latest year in the list.
    for (String y : years) {
      fldYear.addItem(y);
      year = y;
    }
    
    // reapply selected year
    if (selYear == null) {
      // With no earlier selection, for example on the first folder, the latest year becomes the
      // selection.
      selYear = year;
    } else {
      // An earlier choice stays selected. The list only grows between resets, so the chosen year
      // is still present.
      year = selYear;
    }
    fldYear.setSelectedItem(selYear);

    // From here on, user changes to the year repopulate the panel again.
    trigger = true;
  }
  

  /**
   * Reads the selected projects statistics and builds the UI layout.
   * 
   * @param ph
   */
  @Override
  public void populate(ProgressHandler ph) {
    
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }
    
    // The default target comes from the settings on each populate, so a file chosen earlier in the
    // dialog only persists through setFileStatisticsPdf.
    exportFile = app.getSettings().getFileStatisticsPdf();
    panelStatisticsContent.removeAll();
    panelStatisticsContent.revalidate();

    // With no folders the grid stays empty and only the title explains why.
    if (projects == null || projects.size() == 0) {
      // a project needs to be open for display of statistics
      lblTitle.setText(project.getResourceText("ProjectOverviewTopComponent.no-project"));
      year = null;

      
    } else {
      // Background work for the progress dialog. For each folder it makes sure the statistics are
      // at version 3, merges the folder's years and adds its values into statistics. The enclosing
      // method builds the rows afterwards.
      ProgressRunnable<String> runner = new ProgressRunnable<String>() {

        public String run(ProgressHandle ph) {
          int counter=0;
          int maxcounter = projects.size();
          ph.switchToDeterminate(maxcounter);
          Notification notify = THEMIS.notify(1, 
                  bundle.getString("CTL_ProjectOverviewTopComponent.text"), 
                  bundle.getString("ProjectOverviewTopComponent.creatingStats.text"));

          // check project statistics
          for (ThemisFolder themis : projects) {
            // Null entries from addProject(ArrayList) are skipped without advancing the progress
            // counter.
            if (themis == null) continue;
            
            // One folder shows its own title; several show a formatted title that includes the
            // folder count.
            if (projects.size() == 1) {
              lblTitle.setText(themis.getProjectTitle());
            } else {
              lblTitle.setText(MessageFormat.format(
                      bundle.getString("ProjectOverviewTopComponent.statsTitle.text"),
                      projects.size()));
            }
            
            // check statistics version
            Properties stats = themis.getStatistics();
            int statVersion = Util.parseInt(stats.getProperty("version","0"),0);

            // Any version other than 3, including a missing "version" value that reads as 0,
            // triggers a recalculation attempt.
            if (3 != statVersion) {

              // If the outdated folder is the one currently open, its statistics are created in
              // place without closing anything.
              if (project.isOpen() && project.getProjectFolder().equals(themis.getProjectFolder())) {
                project.createStatistics();

              } else {

                // The user is asked only for the first outdated folder that is not open. The
                // answer then applies to every later folder in this run.
                if (askForRecreate) {
                  recreateStatistics = Dialogs.getInstance().showConfirmDialog(
                          "Test: Soll die Statistik f\u00FCr das Projekt '" +themis.toString()+
                          "' und weitere Projekte neu erstellt werden? Dies kann bei mehreren Projekten etwas dauern.",
                          "Test: Statistik neu rechnen");
                  askForRecreate = false;
                }

                if (recreateStatistics) {
                  // The currently open project must be closed first, because the shared project
                  // object is reused to open the outdated folder. It is remembered so populate can
                  // reopen it at the end.
                  if (project.isOpen()) {
                    projectToReopen = project.getThemisFile();
                    // A true result from closeProject ends the whole run at once, without
                    // processing the remaining folders and without clearing the notification.
                    if (ThemisApplication.getInstance().getProject().closeProject(
                            THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()),
                            null)) return null;  // offer safe, export and cancel
                  }
                  // Opens and immediately closes the outdated folder through the shared project,
                  // without export or trigger. reload() follows so the properties read below come
                  // from the folder again.
                  project.openProject(themis, false, null);
                  project.closeProject(new Closing().withoutExport().withoutTrigger(),null);

                  themis.reload();
                }

              }
            }

              
            // ------- populate year list -------

            populateYearList(themis);

            
            // ------- create UI for this project's statistics ------
            
            // general project statistics - display if just one project is selected
            if (projects.size() == 1) {
              // "access.first"             "access.last"       "access.last-user"
              // "access.creator"           "last.event"        "annual.firstyear"
              addProjectStatisticsString("access.first",themis);
              // String values are kept only for a single folder; put replaces any earlier value,
              // so nothing is combined.
              addProjectStatisticsString("access.creator",themis);
              addProjectStatisticsString("access.last",themis);
              addProjectStatisticsString("access.last-user",themis);
              addProjectStatisticsString("last.event",themis);
            }
            
            // quantity
            // "count.events"             "count.opentasks"   "count.buildings"
            // "count.locations"          "count.plans"       "count.observations"
            // "count.observations.type1" "count.observations.type2" "count.observations.type3" "count.observations.type4" 
            addProjectStatisticsInt("count.events",themis);
            // Integer values are summed across folders. Observation counts collected here but not
            // shown in the grid still reach the PDF through statistics.
            addProjectStatisticsInt("count.buildings",themis);
            addProjectStatisticsInt("count.plans",themis);
            addProjectStatisticsInt("count.locations",themis);
            addProjectStatisticsInt("count.opentasks",themis);
            addProjectStatisticsInt("count.observations",themis);
            addProjectStatisticsInt("count.observations.type1",themis);
            addProjectStatisticsInt("count.observations.type2",themis);
            addProjectStatisticsInt("count.observations.type3",themis);
            addProjectStatisticsInt("count.observations.type4",themis);
            
            // per year values - may not exist in project statistics
            for (String yy : years) {
              // "yearcount.events."yyyy, "yearcount.checks."yyyy, "yearcount.observations."yyyy
              // "yearcount.observations.type1."yyyy, etc
              addProjectStatisticsInt("yearcount.events." + yy,themis);
              // years already contains this folder's own years because populateYearList ran first.
              // Years that only later folders bring are not read for this folder.
              addProjectStatisticsInt("yearcount.checks." + yy,themis);
              
              addProjectStatisticsInt("yearcount.newobservations." + yy,themis);
              addProjectStatisticsInt("yearcount.newobservations.type1." + yy,themis);
              addProjectStatisticsInt("yearcount.newobservations.type2." + yy,themis);
              addProjectStatisticsInt("yearcount.newobservations.type3." + yy,themis);
              addProjectStatisticsInt("yearcount.newobservations.type4." + yy,themis);
              
              addProjectStatisticsInt("yearcount.observations." + yy,themis);
              addProjectStatisticsInt("yearcount.observations.type1." + yy,themis);
              addProjectStatisticsInt("yearcount.observations.type2." + yy,themis);
              addProjectStatisticsInt("yearcount.observations.type3." + yy,themis);
              addProjectStatisticsInt("yearcount.observations.type4." + yy,themis);
            }
            
            // Counter goes from 1 to the number of folders, matching the determinate range set
            // above.
            ph.progress(bundle.getString("ProjectOverviewTopComponent.creatingStats.text"), ++counter);
          }

          notify.clear();
          return null;
        }

      };

      // Folders are read only while statistics is empty. A later call, for example after a year
      // change, reuses the sums and only rebuilds the grid for the new year.
      if (statistics.isEmpty()) {
        BaseProgressUtils.showProgressDialogAndRun(runner, 
                bundle.getString("ProjectOverviewTopComponent.creatingStats.text"),
                true);
      }


      // construct panel
      int row = 0;
      
      // general project statistics - display if just one project is selected
      if (projects.size() == 1) {
        // Rows are numbered in the order they are added, so each add uses the next grid row.
        // Headings span both columns.
        addHeading(project.getResourceText("statistics.headerAbout"), row++, 2);
        addProjectProperty("access.first",row++);
        addProjectProperty("access.creator",row++);
        addProjectProperty("access.last",row++);
        addProjectProperty("access.last-user",row++);
        addProjectProperty("last.event",row++);
      }

      // quantity
      addHeading(project.getResourceText("statistics.headerQuantity"), row++, 2);
      addProjectProperty("count.events",row++);
      addProjectProperty("count.buildings",row++);
      addProjectProperty("count.plans",row++);
      addProjectProperty("count.locations",row++);
      addProjectProperty("count.opentasks",row++);

      // Level-1 heading naming the selected year; the sections after it all use that year's keys.
      addHeading(project.getResourceText("statistics.headerYear") + " - " + year, row++, 1);
      addHeading(project.getResourceText("statistics.headerOverview"), row++, 2);
      addProjectProperty("yearcount.events." + year,row++);
      addProjectProperty("yearcount.checks." + year,row++);
      
      addHeading(project.getResourceText("statistics.headerNewObs"), row++, 2);
      addProjectProperty("yearcount.newobservations." + year,row++);
      addProjectProperty("yearcount.newobservations.type1." + year,row++);
      addProjectProperty("yearcount.newobservations.type2." + year,row++);
      addProjectProperty("yearcount.newobservations.type3." + year,row++);
      addProjectProperty("yearcount.newobservations.type4." + year,row++);
      
      addHeading(project.getResourceText("statistics.headerTotalObs"), row++, 2);
      addProjectProperty("yearcount.observations." + year,row++);
      addProjectProperty("yearcount.observations.type1." + year,row++);
      addProjectProperty("yearcount.observations.type2." + year,row++);
      addProjectProperty("yearcount.observations.type3." + year,row++);
      addProjectProperty("yearcount.observations.type4." + year,row++);


      // A filler in the last row takes the spare height so the rows stay at the top.
      finalizePanel(panelStatisticsContent, row);
      panelStatisticsContent.revalidate();
      
      if (projectToReopen != null) {
        // Restores the project that recalculation closed.
        project.openProject(projectToReopen, false, null);
      }
      // The next populate asks about recalculation again.
      askForRecreate = true;
      recreateStatistics = false;
    }
  }


  /**
   * Retrieves a string value from the statistics properties and adds the value
   * to the statistics field
   * 
   * @param key       the key of the string statistics value 
   * @param themis    the project to be merged into the current overview
   */
  private void addProjectStatisticsString(String key, ThemisFolder themis) {
    // Copies the raw property value if the key is present; any exception leaves statistics
    // unchanged for this key.
    try {
      Properties props = themis.getStatistics();
      if (props.containsKey(key)) {
        statistics.put(key, props.getProperty(key));
      }
    } catch (Exception e) {
    }
  }

  
  /**
   * Retrieves an integer value from the statistics properties and adds the value
   * to the statistics field
   * 
   * @param key       the key of the int statistics value 
   * @param themis    the project to be merged into the current overview
   */
  private void addProjectStatisticsInt(String key, ThemisFolder themis) {
    try {
      Properties props = themis.getStatistics();
      // Starts from the running sum of earlier folders, or 0 for the first folder that has the
      // key.
      Integer current = (Integer) statistics.get(key);
      if (current == null) {
        current = 0;
      }
      
      // "yearcount.x.yyyy" is stored as "count.x.yyyy" in the properties
      String propsKey = key;
      if (key.startsWith("yearcount.")) {
        // Dropping the first four characters maps "yearcount.events.2021" to the stored key
        // "count.events.2021".
        propsKey = key.substring(4);
      }
      
      if (props.containsKey(propsKey)) {
        // A value that is not an integer throws; the catch skips this folder's value and keeps the
        // earlier sum.
        current = current + Integer.parseInt(props.getProperty(propsKey));
        statistics.put(key, current);
      }
    } catch (Exception e) {
    }
  }

  
  /**
   * Adds a panel heading depending on the level
   * 
   * @param txt
   * @param panelRow
   * @param headingLevel 
   */
  private void addHeading(String txt, int panelRow, int headingLevel) {
    // Heading level picks font and spacing: 1 for the year header with the widest margins, 2 for
    // section headings, and any other value for a bold label.
    JPanel p = panelStatisticsContent;
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = panelRow;
    // Spans both the label and value columns.
    gridBagConstraints.gridwidth = 2;
    
    JLabel lbl = new JLabel(txt);
    switch (headingLevel) {
      case 1:
        lbl.setFont(THEMIS.fontHeading);
        gridBagConstraints.insets = new Insets(20, 5, 15, 5);
        break;
      
      case 2:
        lbl.setFont(THEMIS.fontSubheading);
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        break;
      
      default:
        lbl.setFont(THEMIS.fontLabelBold);
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        break;
    }
    p.add(lbl, gridBagConstraints);
  }
  
  
  /**
   * Adds a statistics property into the project statistics panel
   * 
   * @param key
   * @param panelRow 
   */
  private void addProjectProperty(String key, int panelRow) {
    // Places a label in column 0 with no extra width and the value in column 1, which takes all
    // spare horizontal width.
    JPanel p = panelStatisticsContent;
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    JLabel lbl;
    
    // label
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = panelRow;
    
    // "yearcount.x.yyyy" uses the label of "count.x"
    String labelkey = key;
    if (key.startsWith("yearcount.")) {
      // Removes the "year" prefix and the five-character year suffix:
      // "yearcount.newobservations.type1.2021" becomes "count.newobservations.type1", so every
      // year shares one label text.
      labelkey = key.substring(4, key.length()-5);
    }
    
    // The label text is looked up under "projectstat." plus the derived key.
    lbl = new JLabel(project.getResourceText("projectstat." + labelkey));
    lbl.setFont(THEMIS.fontLabel);
    p.add(lbl, gridBagConstraints);

    // content
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = panelRow;

    // Keys that no folder provided appear as "-".
    lbl = new JLabel(statistics.getOrDefault(key, "-").toString());
    lbl.setFont(THEMIS.fontLabelBold);
    p.add(lbl, gridBagConstraints);
  }
  
  
  /**
   * Adds an empty panel with weighty 1 at the given row, spanning both columns, so GridBagLayout
   * gives it the spare height.
   */
  private void finalizePanel(JPanel p, int panelRow) {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();

    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = panelRow;
    p.add(new JPanel(), gridBagConstraints);
  }
  
  
  
  
  // =============================================================
  // =============================================================  
  
  
  
  private void exportStatisticsToPdf() {
    CmsReport rep;
    
    // Without a target file nothing is exported.
    if (exportFile != null) {
      rep = new CmsReport();
      
      PdfStatisticsExporter pdf = new PdfStatisticsExporter();
      // The exporter gets the full year list, the merged values and the folders, not just the
      // selected year.
      pdf.setYears(years);
      pdf.setStatistics(statistics, projects);
      pdf.exportToPdf(exportFile, rep, project.getUser());
      
      // if success show user dialog if file should be opened
      if (exportFile.isFile() && exportFile.length() > 0) {
        int option = Dialogs.getInstance().showInfoOptionDialog(
            project.getResourceText("export.success", app.getLocale()),
            project.getResourceText("export.info-title", app.getLocale()),
            new String[]{
              project.getResourceText("export.show-after-done", app.getLocale()),
              project.getResourceText("core.core.text.ok", app.getLocale())});

      
        if (option == 0) {
          try {
            Desktop.getDesktop().open(exportFile);
          } catch (IOException e) {
          }
        }
      }
      
    }

  }
  
  
  
  
  // =============================================================
  // =============================================================

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Form layout: close button at the bottom, a left column with the year combo box and
        // export button, the scrollable statistics grid in the centre and the title at the top.
        jPanel3 = new JPanel();
        btnClose = new JButton();
        jPanel1 = new JPanel();
        panelProjectinfo = new JPanel();
        jLabel5 = new JLabel();
        jLabel3 = new JLabel();
        fldYear = new JComboBox<>();
        jLabel7 = new JLabel();
        btnExportFile = new JButton();
        jLabel1 = new JLabel();
        panelStatisticsContentScroll = new JScrollPane();
        panelStatisticsContent = new JPanel();
        jPanel2 = new JPanel();
        lblTitle = new JLabel();

        setMinimumSize(new Dimension(200, 200));
        setPreferredSize(new Dimension(300, 400));
        setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.btnClose.text")); // NOI18N
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel3.add(btnClose);

        add(jPanel3, BorderLayout.SOUTH);

        jPanel1.setLayout(new BorderLayout());

        panelProjectinfo.setLayout(new GridBagLayout());

        jLabel5.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.jLabel5.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectinfo.add(jLabel5, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectinfo.add(jLabel3, gridBagConstraints);

        fldYear.setFont(THEMIS.fontList);
        // Year changes go to fldYearItemStateChanged.
        fldYear.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldYearItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 25, 5, 5);
        panelProjectinfo.add(fldYear, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectinfo.add(jLabel7, gridBagConstraints);

        btnExportFile.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnExportFile, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.btnExportFile.text")); // NOI18N
        btnExportFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 25, 5, 5);
        panelProjectinfo.add(btnExportFile, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // Filler label that takes the spare height of the left column, keeping its controls at the
        // top.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        panelProjectinfo.add(jLabel1, gridBagConstraints);

        jPanel1.add(panelProjectinfo, BorderLayout.WEST);

        // Grid that populate fills through addHeading, addProjectProperty and finalizePanel.
        panelStatisticsContent.setLayout(new GridBagLayout());
        panelStatisticsContentScroll.setViewportView(panelStatisticsContent);

        jPanel1.add(panelStatisticsContentScroll, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.CENTER);

        jPanel2.setLayout(new GridBagLayout());

        lblTitle.setFont(THEMIS.fontHeading);
        lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
        Mnemonics.setLocalizedText(lblTitle, NbBundle.getMessage(ProjectStatisticsPanel.class, "ProjectStatisticsPanel.lblTitle.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        jPanel2.add(lblTitle, gridBagConstraints);

        add(jPanel2, BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents

    private void fldYearItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldYearItemStateChanged
      // Only SELECTED events count; each selection change also fires a DESELECTED event that is
      // ignored. year is updated even while trigger is false.
      if (evt.getStateChange() == ItemEvent.SELECTED) {
        year = (String)fldYear.getSelectedItem();
        if (trigger) {
          populate();
        }
      }
    }//GEN-LAST:event_fldYearItemStateChanged

    private void btnExportFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportFileActionPerformed
        // Save dialog that starts at the last export file stored in the settings; a null result
        // means the user cancelled.
        File f = (new ThemisFileDialog(
            project.getResourceText("dialog.save.Statistics"), 
            ThemisFileDialog.DIALOGTYPE.SAVE, 
            app.getSettings().getFileStatisticsPdf(), 
            null, 
            THEMIS.getPdfFilter(),
            null, 
            false)).getSelectedFile();
        
        if (f == null) return;
        
        exportFile = f;
        boolean dosave = true;
        
        // check filename
        if (exportFile.isDirectory()) {
          Dialogs.getInstance().showErrorDialog(project.getResourceText("MESSAGE_FILE_IS_DIR"));
          dosave = false;
          
        } else if (exportFile.isFile() && exportFile.exists()) {
          String[] options = { project.getResourceText("core.text.yes"),
                               project.getResourceText("core.text.no") };
          int option = Dialogs.getInstance().showInfoOptionDialog(
                  project.getResourceText("MESSAGE_OVERWRITE_FILE"), 
                  project.getResourceText("MESSAGE_TITLE_FILE_EXISTS"),
                  options);

          if (option == 1) {
            dosave = false;
          }
        }
        
        if (dosave) {
          exportStatisticsToPdf();
          // The chosen path is stored as the new default whether or not the export wrote a file.
          app.getSettings().setFileStatisticsPdf(exportFile);
        }
    }//GEN-LAST:event_btnExportFileActionPerformed

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
      // Closes the dialog without changing anything.
      closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

  /**
   * Intentionally empty: the panel only displays and exports data, so there is nothing to apply.
   */
  @Override
  public void apply() {
  }


  @Override
  public String getDialogCode() {
    // Identifier of this dialog panel.
    return "projectstatistics";
  }
  
  @Override
  public Dimension getPanelSize() {
    // Preferred and minimum sizes are the same, 800 by 700.
    return new Dimension(800, 700);
  }


  @Override
  public Dimension getPanelMinimumSize() {
    return new Dimension(800, 700);
  }



  // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClose;
    private JButton btnExportFile;
    private JComboBox<String> fldYear;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JLabel lblTitle;
    private JPanel panelProjectinfo;
    private JPanel panelStatisticsContent;
    private JScrollPane panelStatisticsContentScroll;
    // End of variables declaration//GEN-END:variables
}
