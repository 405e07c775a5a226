/*
 * Provides a four-tab Swing panel of maintenance and test tools for the open project. The tools
 * generate dummy buildings, plans, locations, observations and events, dump each listed H2 table
 * to SQL scripts, and fill missing upload files with bundled placeholder images. Others restore
 * elements from their latest history snapshot, mail selected observations and run typed commands.
 * The constructor only builds the form; each button's listener calls one handler, and the heavier
 * handlers hand off to private helpers such as createDummyData, backupDatabase and createUploads.
 * Long jobs run inside a NetBeans progress dialog through a ProgressRunnable, reporting one step
 * per location or per upload item. Shared state is small: the app and project captured at
 * construction, h2dbfile remembering the database file last picked for the backup dialog, and plan
 * caching the plan last loaded while placing dummy locations.
 */
package at.grid.themis.special.grid;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SearchResult;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.communication.email.EmailSyncPanel;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.io.importer.TemplateImportTarget;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.cli.ThemisCommand;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.themis.special.sql.HistoryPanel;
import at.grid.themis.application.support.SQLQueryPanel;
import at.grid.util.CryptoUtilites;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.Util;
import at.grid.util.cli.Terminal;

import com.aspose.cells.Workbook;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.xml.sax.InputSource;

@SuppressWarnings("ClassWithoutLogger")
public class GridItPanel extends JPanel {

  /**
   * Both fields are read once while the panel is constructed; handlers that use project work on
   * that object, while those calling app.getProject() fetch the project again at click time.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();
  File pathToKevoxImport = null;

  private int specialFeatureAttemptCounter = 0;

  /**
   * Creates new form GridItPanel
   */
  public GridItPanel() {
    // Only builds and wires the form; project state is consulted only when a handler runs.
    initComponents();
  }

  /**
   * Creates dummy data.
   *
   * @param countBuilding number of buildings
   * @param countPlan number of plans (per building)
   * @param countCompany number of contact list entries
   * @param countDocument number of document entries
   * @param countEvent number of events; every observation is saved once per event
   * @param countLocation number of locations (per plan)
   * @param countObservation number of observations (per location)
   * @param withFoto set true to add a dummy image
   */
  public void createDummyData(
          final int countBuilding,
          final int countPlan,
          int countCompany,
          int countDocument,
          final int countEvent,
          final int countLocation,
          final int countObservation,
          boolean withFoto) {
    // Every element below is created through project, so without an open project the method stops
    // with an error dialog before any progress dialog is opened.
    if (!project.isOpen()) {
      Dialogs.getInstance().showErrorDialog("Kein Projekt");
      return;
    }
    int countElementsX = countCompany + countDocument + countBuilding * countPlan * countLocation * countObservation * countEvent;
    if (countBuilding * countPlan == 0) {
      countElementsX = countCompany + countDocument + countLocation * countObservation * countEvent;
    }
    // Progress units are one per created location: plans times locations, multiplied by buildings
    // only when buildings are requested. Example: 2 buildings, 3 plans and 4 locations give 2*3*4
    // = 24; with 0 buildings the same input gives 3*4 = 12.
    int totalCount = countPlan * countLocation;
    if (countBuilding > 0) {
      totalCount *= countBuilding;
    }
    // Copied into a final local because the anonymous ProgressRunnable below can only capture
    // effectively final variables, and totalCount is reassigned above.
    final int totalCountProgress = totalCount;

    //work with image
    if (withFoto) {
      // The bundled photo is copied into the project's temp folder once so that every dummy
      // observation can attach the same file; createDummyObservation looks for it there under the
      // same name.
      URL url = getClass().getResource("/at/grid/themis/special/grid/media/dummy_foto.jpg");
      try {
        FileOutputStream fos = new FileOutputStream(new File(project.getTempfileLocation(), "dummy_foto.jpg"));
        Util.copy(url.openStream(), fos);
        fos.close();
        withFoto = true;
      } catch (FileNotFoundException ex) {
        // A failed copy is only logged; withImage still ends up true, but createDummyObservation
        // then finds no file and attaches nothing.
        project.getLogger().severe("Cannot create image in temp folder");
      } catch (IOException ex) {
        project.getLogger().severe("Cannot create image in temp folder");
      }
    }
    // Second final copy for the same capture rule, since withFoto is a parameter that is
    // reassigned above.
    final boolean withImage = withFoto;

    final String progressTitle = "Daten werden angelegt";
    // The whole generation runs inside the progress runnable, so the user sees the dialog while
    // elements are saved; the runnable returns null as its String result.
    BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
      @Override
      public String run(ProgressHandle ph) {
        // The action provider is switched off while possibly hundreds of elements are saved and
        // switched on again at the end, right before the two actions are invoked once for the
        // whole batch.
        ThemisActionProvider.getInstance().setActive(false);
        // One unit more than the number of locations; the counter passed to progress below starts
        // at 0 and rises once per location, so 24 locations report 0 to 23 within 25 units.
        ph.switchToDeterminate(totalCountProgress + 1);

        
        ph.progress("Ereignisse werden erstellt", 0);
        int counter = 0;

        // Events are created and saved first because every observation below is saved once under
        // each of them.
        ArrayList<CmsElement> events = new ArrayList<>();
        for (int ii = 0; ii < countEvent; ii++) {
          CmsElement e = createDummyEvent(ii);
          e.save();
          events.add(e);
        }
        
        // take all templates from the database (if exists) and randomly use them
        ArrayList<CmsLocationTemplate> templateids = new ArrayList<>();
        CmsSqlSearch s2 = new CmsSqlSearch(project, project.getUser(), false);
        s2.setElementtypes("locationtemplate");
        SearchResult result2 = s2.search();
        // Each hit of the locationtemplate search is loaded as a full element once, before the
        // loops, so picking a template later costs no further query.
        for (long l : result2.getResultIds()) {
          templateids.add((CmsLocationTemplate) project.loadElement(l, project.getUser()));
        }
        // With no templates in the database, locations keep only their dummy title, plan relation
        // and position.
        boolean hasTemplates = !templateids.isEmpty();        
        
        // Math.max(...,1) makes the loop run once even for zero buildings; idbuilding then stays
        // -1 and no building element is created. Example: countBuilding 0 and countPlan 2 still
        // yield two plans.
        for (int ii = 0; ii < Math.max(countBuilding, 1); ii++) {
          long idbuilding = -1;
          if (countBuilding > 0) {
            CmsElement e = createDummyBuilding(ii);
            e.save();
            idbuilding = e.getId();
          }

          // Same device for plans: with countPlan 0 the single pass keeps the project's current
          // plan id, so the locations are placed on the plan that is currently open instead of on
          // a new one.
          for (int jj = 0; jj < Math.max(countPlan, 1); jj++) {
            long idplan = project.getCurrentPlanId();
            ph.setDisplayName("Plan " + (jj + 1) + " von " + countPlan + " wird befüllt");
            if (countPlan > 0) {
              CmsElement e = createDummyPlan(idbuilding, jj);
              e.save();
              idplan = e.getId();
            }

            for (int kk = 0; kk < countLocation; kk++) {
              // counter++ passes the value before incrementing, so the first location reports
              // progress 0.
              ph.progress("Gegenstand " + (kk + 1) + " von " + countLocation, counter++);
              //create location
              CmsElement e = createDummyLocation(idplan, kk);
              if (hasTemplates) {
                // Math.random() lies in [0,1), so the cast truncates to an index from 0 to size-1;
                // with 3 templates a draw of 0.7 gives 2.1 and index 2.
                int idx = (int)(Math.random() * templateids.size());
                // The template is applied before the first save, so the location is stored with
                // the template's content already in place.
                templateids.get(idx).applyTo((CmsLocation)e);
              }
              // The location must be saved before its observations are created, because each
              // observation's location relation is built from loc.getId().
              e.save();
              CmsLocation loc = (CmsLocation) e;
              //create observation
              for (int ll = 0; ll < countObservation; ll++) {
                // ll + 1 makes titles and numbers 1-based: the third observation of a location is
                // titled Beobachtung 3 and numbered 3.
                e = createDummyObservation(loc.getId(), ll, withImage);
                ((CmsObservation) e).setLocation(loc);
                ((CmsObservation) e).setNumber(ll + 1);
                // The same observation object is saved once per event after making that event
                // current, so each save happens under a different current event. Example: 2 events
                // and 3 observations per location mean 6 saves per location; 1 building, 2 plans
                // and 3 locations (6 locations) then mean 36 saves.
                for (CmsElement event : events) {
                  project.setCurrentEvent((CmsEvent) event);
                  e.save();
                }
              }
            }
          }
        }

        // Progress reporting is finished before the provider is reactivated and the two actions
        // are invoked.
        ph.finish();
        ThemisActionProvider.getInstance().setActive(true);
        // PROJECT_OPENED and LOCATION_OBSERVATION_SAVED are invoked once for the whole batch,
        // after setActive(true) has re-enabled the provider.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
        return null;
      }
    }, progressTitle, true);
  }
 
  
  /**
   * Titles are 1-based, so index 0 becomes Ereignis 1; only the title is set, and the caller saves
   * the element.
   */
  private CmsElement createDummyEvent(int ii) {
    CmsElement e = project.createElement("event");
    e.setAttributeValue("title", "Ereignis " + (ii + 1));
    return e;
  }
  
  /**
   * A building is created as an element of type location, titled with its 1-based number; the
   * caller saves it and keeps its id.
   */
  private CmsElement createDummyBuilding(int ii) {
    CmsElement e = project.createElement("location");
    e.setAttributeValue("title", "Gebäude " + (ii + 1));
    return e;
  }
  
  private CmsElement createDummyDocument(long documenttype, int ii) {
    CmsElement e = project.createElement("location");
    if (documenttype > 0) {
      e.getKeyAttribute("documenttype").setValue(ii % documenttype);
    }
    e.setAttributeValue("title", "Dokument " + (ii + 1));
    e.getDateAttribute("date").setDate(new Date());
    e.setAttributeValue("comment", "Kommentar zum Dokument " + (ii + 1));
    return e;
  }
  
  private CmsElement createDummyContact(int ii) {
    CmsElement e = project.createElement("company");
    e.setAttributeValue("name", "Unternehmen " + (ii + 1));
    e.setAttributeValue("email", "mail " + (ii + 1) + "@test.de");
    e.setAttributeValue("tel", "01-12345" + (ii + 1));
    return e;
  }
  
  /**
   * Creates an unsaved plan element titled Plan n (1-based) and, when the bundled image could be
   * copied, attaches it as the plan file dated now.
   */
  public CmsElement createDummyPlan(long idbuilding, int ii) {
    // copy the dummy plan image into the temp folder
    File temp = project.getTempfileLocation();
    // Every call copies the image to the same temp name plan.jpg.
    File planfile = new File(temp, "plan.jpg");
    try {
      URL url = getClass().getResource("/at/grid/themis/special/grid/media/dummy_plan.jpg");
      Util.copy(url.openStream(), new FileOutputStream(planfile));
    } catch (IOException ex) {
      // A failed copy is only logged; the isFile check below then decides whether a plan file is
      // attached.
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
        
    CmsElement e = project.createElement("plan");
    e.setAttributeValue("title", "Plan " + (ii + 1));
    if (planfile.isFile()) {
      ((CmsPlan) e).addPlanFile(planfile, null, null, new Date());
    }
    return e;
  }
  
  /**
   * Cache of the plan last loaded by createDummyLocation; it is reloaded only when the requested
   * plan id differs, so the locations of one plan, created one after another, share a single load.
   */
  CmsPlan plan = null;
  public CmsElement createDummyLocation(long idplan, int ii) {
    CmsElement e = project.createElement("location");
    e.setAttributeValue("title", "Gegenstand " + (ii + 1));
    // An id of 0 or below means no plan: the location then gets neither a plan relation nor a
    // position.
    if (idplan > 0) {
      if (plan == null || plan.getId() != idplan) {
        plan = (CmsPlan) project.loadElement(idplan, project.getUser());
      }
      // The plan extent gives the rectangle in which the random point is chosen.
      GridGeometry geom = plan.getPlanExtent();
      int width = geom.getWidth();
      int height = geom.getHeight();

      e.getRelationAttribute("plan").add(idplan);
      // Random offsets within width and height are shifted by the extent's corner; with width
      // 1000, height 800, corner (50, 20) and draws 0.5 and 0.25 the point becomes (550, 220).
      double x = Math.random() * width;
      double y = Math.random() * height;
      // A single-point geometry is built and stored in the position attribute as WKT text.
      SimpleGeometry g = new SimpleGeometry(1);
      g.add(x + geom.getCorner().x, y + geom.getCorner().y);
      e.setAttributeValue("position", g.toWKT());
    }
    return e;
  }
  
  /**
   * Creates an unsaved observation titled Beobachtung n (1-based) and related to the given
   * location id; the caller also sets the location object and number before saving.
   */
  public CmsElement createDummyObservation(long idlocation, int ii, boolean withImage) {
    CmsElement e = project.createElement("observation");
    e.setAttributeValue("title", "Beobachtung " + (ii + 1));
    e.getRelationAttribute("location").add(idlocation);

    if (withImage) {
      // Looks up the photo under the same temp name createDummyData copied it to; if that copy
      // failed, the file is missing and no upload is added even with withImage true.
      File f = new File(project.getTempfileLocation(), "dummy_foto.jpg");
      if (f.isFile()) {
        e.getUploadAttribute("files").addUpload(f);
      }
    }
    return e;

  }

  /**
   * Asks for an H2 database file and writes one SQL script per listed table in two forms: the raw
   * SCRIPT output under tables/ and a rewritten copy under tables2/. The copy guards its CREATE
   * statements with IF NOT EXISTS and leaves out foreign-key lines, which are collected into
   * tables2/fk.sql. Export and rewrite failures are logged per table, so one failing table does
   * not stop the rest.
   */
  private void backupDatabase() {
    // Tables are exported in this array order; the foreign keys found in all of them end up
    // together in fk.sql, apart from every table script.
    String[] tables = new String[]{
      "config",
      "tdtauser",
      "tdtauserlng",
      "tkeydocumenttype",
      "tkeydocumenttypelng",
      "tkeylanguage",
      "tkeylanguagelng",
      "tkeylist1",
      "tkeylist1lng",
      "tkeylist2",
      "tkeylist2lng",
      "tkeyobservationtype",
      "tkeyobservationtypelng",
      "tkeyobstype",
      "tkeyobstypelng",
      "tkeypermissionlevel",
      "tkeypermissionlevellng",
      "tkeypriority",
      "tkeyprioritylng",
      "tkeyrepeat",
      "tkeyrepeatlng",
      "tkeytopic",
      "tkeytopiclng",
      "tkeyuploaddetail",
      "tkeyuploaddetaillng",
      "tkeyworkflowstatus",
      "tkeyworkflowstatuslng",
      "tdtadrawing",
      "tdtaeleaction",
      "tdtaeleactionlng",
      "tdtaelecompany",
      "tdtaelecompanylng",
      "tdtaeleevent",
      "tdtaeleeventlng",
      "tdtaelefilter",
      "tdtaelefilterlng",
      "tdtaelehistory",
      "tdtaelehistorylng",
      "tdtaeleicon",
      "tdtaeleiconlng",
      "tdtaeleinfo",
      "tdtaeleinfolng",
      "tdtaelelocation",
      "tdtaelelocationgroup",
      "tdtaelelocationgrouplng",
      "tdtaelelocationlng",
      "tdtaelelocationtemplate",
      "tdtaelelocationtemplatelng",
      "tdtaelelog",
      "tdtaeleloglng",
      "tdtaelemeasuretemplate",
      "tdtaelemeasuretemplatelng",
      "tdtaelement",
      "tdtaelementhistory",
      "tdtaelementlng",
      "tdtaelementlock",
      "tdtaeleobservation",
      "tdtaeleobservationlng",
      "tdtaeleobservationtemplate",
      "tdtaeleobservationtemplatelng",
      "tdtaeleplan",
      "tdtaeleplanfile",
      "tdtaeleplanfilelng",
      "tdtaeleplanlng",
      "tdtaeleproject",
      "tdtaeleprojectlng",
      "tdtafileupload",
      "tdtagroup",
      "tdtagrouplng",
      "tdtakeytablenames",
      "tdtarelation",
      "tdtasystemlog",
      "treleventelement",
    };

    Connection conn = null;
    try {
      // The dialog starts at the file chosen last time (h2dbfile); cancelling returns null and
      // ends the backup before any connection is opened.
      File dbfile = new ThemisFileDialog("Datenbankdatei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, h2dbfile, h2dbfile, THEMIS.getDatabaseFilter(), null, false).getSelectedFile();
      if (dbfile == null) return;
      
      // Remembered so the next backup dialog opens at the same file.
      h2dbfile = dbfile;
      String dbfileuri = dbfile.getAbsolutePath();
      // H2 URLs name the database without its file suffix, so .h2.db is removed; the pattern is a
      // regex, in which each dot matches any character. Example: C:/data/themis.h2.db becomes
      // C:/data/themis.
      dbfileuri = dbfileuri.replaceAll(".h2.db","");
      // MV_STORE=FALSE makes H2 open the database in its page-store format, the one kept in .h2.db
      // files; MVCC=FALSE is passed along with it.
      String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";
      Properties connectionProperties = new Properties();
      connectionProperties.setProperty("user", "themis");
      connectionProperties.setProperty("password", ThemisProject.CONF_DB_PWD_42);
      // From here on the connection is closed in the finally block, whatever happens in the table
      // loop.
      conn = DriverManager.getConnection(dburi, connectionProperties);
      Statement stmt = conn.createStatement();

      // Foreign-key lines from every table are gathered here and written once, after the loop, so
      // they sit apart from the table scripts.
      ArrayList<String> foreignKeys = new ArrayList<>();
      
      for (String t : tables) {
        boolean tableExportOk = false;
        // create tables folder if not yet exists
        File f = new File(dbfile.getParentFile(), "tables/" + t + ".sql");
        File f2 = new File(dbfile.getParentFile(), "tables2/" + t + ".sql");
        f.getParentFile().mkdirs();
        f2.getParentFile().mkdirs();
        // export the table to the file
        try {
          // SCRIPT TO writes the statements for one table into the file and returns a result set,
          // hence executeQuery. tableExportOk is set only if it did not throw; otherwise the
          // rewrite below is skipped.
          stmt.executeQuery("script to '" + f.getAbsolutePath() + "' table " + t);
          tableExportOk = true;
        } catch (Exception ex) {
          project.getLogger().severe("Error exporting table '" + t + "':" + ex.getMessage());
        }
        // rewrite the exported file: create sequences and tables only if missing, collect foreign keys separately
        try {
          // The rewrite runs only on a file that SCRIPT TO has just produced; after a failed
          // export any earlier tables2 file for that table is left as it is.
          if (tableExportOk) {
            BufferedReader br = new BufferedReader(new FileReader(f));
            FileWriter fw = new FileWriter(f2);
            String ln = br.readLine();
            while (ln != null) {
              // Both replacements let the script run against a database that already holds the
              // sequence or table; other lines pass through unchanged. Example: CREATE CACHED
              // TABLE PUBLIC.X(...) becomes CREATE CACHED TABLE IF NOT EXISTS PUBLIC.X(...).
              ln = ln.replaceAll("CREATE SEQUENCE PUBLIC", "CREATE SEQUENCE IF NOT EXISTS PUBLIC");
              ln = ln.replaceAll("CREATE CACHED TABLE PUBLIC", "CREATE CACHED TABLE IF NOT EXISTS PUBLIC");
              // Lines with FOREIGN KEY are kept out of this table's script, so the constraints can
              // be added once all referenced tables exist, whatever the table order.
              if (ln.indexOf("FOREIGN KEY") >= 0) {
                foreignKeys.add(ln);
              } else {
                fw.write(ln + "\n");
              }
              // Reading stops when readLine returns null at the end of the file.
              ln = br.readLine();
            }
            br.close();
            fw.close();
          }
        } catch (Exception ex) {
          project.getLogger().severe("Error writing original table '" + t + "':" + ex.getMessage());
        }
        // Logs a table whose rewritten script is not on disk after both steps.
        if (!f2.exists()) project.getLogger().severe("Could not create table '" + f2.getName() + "'");
      }
      // write foreign keys in own file
      try {
        // fk.sql is written even when no foreign keys were found, in which case it is empty.
        File f2 = new File(dbfile.getParentFile(), "tables2/fk.sql");
        FileWriter fw = new FileWriter(f2);
        for (String ln : foreignKeys) {
          fw.write(ln+"\n");
        }
        fw.close();
      } catch (Exception ex) {
        project.getLogger().severe("Error writing foreign keys:" + ex.getMessage());
      }

    } catch (SQLException ex) {
      // Only failures to open the connection or create the statement reach this catch; per-table
      // errors are caught inside the loop.
      project.getLogger().severe("SQL Error:" + ex.getMessage());
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ex) {
          Exceptions.printStackTrace(ex);
        }
      }
    }
  }
  
  ArrayList<String> tablesDone = new ArrayList<>();
  
  /**
   * Database file last chosen in the backup dialog; it starts as null and serves as that dialog's
   * start location.
   */
  File h2dbfile = null;
  
  /**
   * Replaces each missing upload file of the open project with a bundled placeholder chosen by the
   * owning element's type, so the project's file references point at real files again. Existing
   * files are not touched.
   */
  private void createUploads() {
    if (!project.isOpen()) return;
    
    // All five placeholders are first copied into the temp folder; each copy has its own try, so
    // one failed resource does not stop the others, and a failure is only logged.
    File temp = project.getTempfileLocation();
    File planfile = new File(temp, "dummy_plan.jpg");
    File fotofile = new File(temp, "dummy_foto.jpg");
    File iconfilegif = new File(temp, "dummy_icon.gif");
    File iconfilepng = new File(temp, "dummy_icon.png");
    File iconfilejpg = new File(temp, "dummy_icon.jpg");
    try {
      Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_plan.jpg"), new FileOutputStream(planfile));
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
    try {
      Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_foto.jpg"), new FileOutputStream(fotofile));
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
    try {
      Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.gif"), new FileOutputStream(iconfilegif));
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
    try {
      Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.jpg"), new FileOutputStream(iconfilejpg));
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
    try {
      Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.png"), new FileOutputStream(iconfilepng));
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }

    final String progressTitle = "Uploads erzeugen";
    BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
      @Override
      public String run(ProgressHandle ph) {
        // The progress is determinate with one unit per upload item, whether its file is missing
        // or not.
        ArrayList<UploadItem> allUploadItems = project.getDatastorage().getAllUploadItems();
        ph.switchToDeterminate(allUploadItems.size());

        int counter = 0;
        ph.setDisplayName("Uploads erstellen");
        ph.progress("Dummy-Dateien werden erstellt", counter);

        for (UploadItem item : allUploadItems) {
          // Only items whose file is absent are filled; present files are skipped but still
          // counted.
          if (!item.getFile().isFile()) {
            String type = project.getDatastorage().getElementtypeById(item.getIdelement());
            // An upload whose element type cannot be found is skipped with continue, which also
            // skips the progress step at the end of the loop body.
            if (type == null) continue;
            // Plans and plan files get the plan image; info, observation, location and history
            // uploads get the photo; icons get the image matching their extension. Any other type
            // keeps its missing file.
            switch (type) {
              case "plan":
              case "planfile":
              {
                try {
                  Util.copy(planfile, item.getFile());
                } catch (IOException ex) {
                  Exceptions.printStackTrace(ex);
                }
                break;
              }
              case "info":
              case "observation":
              case "location":
              case "history":
              {
                try {
                  Util.copy(fotofile, item.getFile());
                } catch (IOException ex) {
                  Exceptions.printStackTrace(ex);
                }
                break;
              }
              case "icon":
              {
                try {
                  // The extension is compared in lower case, so icon.PNG is filled from the png
                  // placeholder; an extension other than jpg, gif or png gets no file.
                  switch (Util.getFileExtension(item.getFile()).toLowerCase()) {
                    case "jpg":
                      Util.copy(iconfilejpg, item.getFile());
                      break;
                    case "gif":
                      Util.copy(iconfilegif, item.getFile());
                      break;
                    case "png":
                      Util.copy(iconfilepng, item.getFile());
                      break;
                  }
                } catch (IOException ex) {
                  Exceptions.printStackTrace(ex);
                }
                break;
              }
            }
          }
          // counter++ reports the value before incrementing, so the first item reports 0.
          ph.progress(counter++);
        }
        ph.finish();
        return null;
      }
    }, progressTitle, true);
  }
  
  
  private void restoreDatabase() {
    Connection conn = null;
    try {
      File dbfile = new ThemisFileDialog("Datenbankdatei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, h2dbfile, h2dbfile, THEMIS.getDatabaseFilter(), null, false).getSelectedFile();
      if (dbfile == null) return;
      String dbfileuri = dbfile.getAbsolutePath();
      dbfileuri = dbfileuri.replaceAll(".h2.db", "");
      String dburi = "jdbc:h2:" + dbfileuri + ";MV_STORE=FALSE;MVCC=FALSE";
      Properties connectionProperties = new Properties();
      connectionProperties.setProperty("user", "themis");
      connectionProperties.setProperty("password", "DB_PASSWORD");
      conn = DriverManager.getConnection(dburi, connectionProperties);
      Statement stmt = conn.createStatement();
      
      String[] tables = new String[]{
        "config",
        "tdtauser",
        "tdtauserlng",
        "tkeydocumenttype",
        "tkeydocumenttypelng",
        "tkeylanguage",
        "tkeylanguagelng",
        "tkeylist1",
        "tkeylist1lng",
        "tkeylist2",
        "tkeylist2lng",
        "tkeyobservationtype",
        "tkeyobservationtypelng",
        "tkeyobstype",
        "tkeyobstypelng",
        "tkeypermissionlevel",
        "tkeypermissionlevellng",
        "tkeypriority",
        "tkeyprioritylng",
        "tkeyrepeat",
        "tkeyrepeatlng",
        "tkeytopic",
        "tkeytopiclng",
        "tkeyuploaddetail",
        "tkeyuploaddetaillng",
        "tkeyworkflowstatus",
        "tkeyworkflowstatuslng",
        "tdtadrawing",
        "tdtaeleaction",
        "tdtaeleactionlng",
        "tdtaelecompany",
        "tdtaelecompanylng",
        "tdtaeleevent",
        "tdtaeleeventlng",
        "tdtaelefilter",
        "tdtaelefilterlng",
        "tdtaelehistory",
        "tdtaelehistorylng",
        "tdtaeleicon",
        "tdtaeleiconlng",
        "tdtaeleinfo",
        "tdtaeleinfolng",
        "tdtaelelocation",
        "tdtaelelocationgroup",
        "tdtaelelocationgrouplng",
        "tdtaelelocationlng",
        "tdtaelelocationtemplate",
        "tdtaelelocationtemplatelng",
        "tdtaelelog",
        "tdtaeleloglng",
        "tdtaelemeasuretemplate",
        "tdtaelemeasuretemplatelng",
        "tdtaelement", 
        "tdtaelementhistory", 
        "tdtaelementlng",
        "tdtaelementlock",
        "tdtaeleobservation",
        "tdtaeleobservationlng",
        "tdtaeleobservationtemplate",
        "tdtaeleobservationtemplatelng",
        "tdtaeleplan",
        "tdtaeleplanfile",
        "tdtaeleplanfilelng",
        "tdtaeleplanlng",
        "tdtaeleproject",
        "tdtaeleprojectlng",
        "tdtafileupload",
        "tdtagroup",
        "tdtagrouplng",
        "tdtakeytablenames",
        "tdtarelation", 
        "tdtasystemlog",
        "treleventelement",
        "fk", // foreign keys last
      };
        
      for (String t : tables) {
        try {
          tablesDone.add(t);
          // create tables folder if not yet exists
          // import table
          File f = new File(dbfile.getParentFile(), "tables/" + t + ".sql");
          File f2 = new File(dbfile.getParentFile(), "tables2/" + t + ".sql");
          f.getParentFile().mkdirs();
          f2.getParentFile().mkdirs();
          String sql = "runscript from '" + f2.getAbsolutePath() + "'";
          int n = stmt.executeUpdate(sql);
        } catch (SQLException ex) {
          Exceptions.printStackTrace(ex);
        }
      }
    } catch (SQLException ex) {
      Exceptions.printStackTrace(ex);
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ex) {
          Exceptions.printStackTrace(ex);
        }
      }
    }
  }
  
  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jTabbedPane1 = new JTabbedPane();
    panelStandard = new JPanel();
    btnShowSQL = new JButton();
    btnDisableSpecialFeatures = new JButton();
    btnImportTemplates = new JButton();
    btnElementHistory = new JButton();
    btnSetWindowSize = new JButton();
    jPanel4 = new JPanel();
    jLabel14 = new JLabel();
    fldElementId = new JTextField();
    jButton11 = new JButton();
    btnCreateUploads = new JButton();
    jPanel8 = new JPanel();
    jLabel25 = new JLabel();
    fldServerCode = new JTextField();
    btnShowServerUrl = new JButton();
    panelCheckLicenseKey = new JPanel();
    fldLicenseType = new JComboBox<>();
    fldLicenseKey = new JTextField();
    btnCheckLicenseKey = new JButton();
    jPanel9 = new JPanel();
    jLabel26 = new JLabel();
    fldUsernameNeu = new JTextField();
    btnSetUsernameNeu = new JButton();
    jLabel21 = new JLabel();
    panelData = new JPanel();
    jLabel5 = new JLabel();
    jPanel2 = new JPanel();
    jLabel16 = new JLabel();
    fldCountLocation = new JTextField();
    fldCountObservation = new JTextField();
    fldCountEvent = new JTextField();
    jLabel11 = new JLabel();
    jLabel10 = new JLabel();
    jButton7 = new JButton();
    jLabel7 = new JLabel();
    jLabel1 = new JLabel();
    fldCountBuilding = new JTextField();
    jLabel2 = new JLabel();
    fldCountPlan = new JTextField();
    jLabel3 = new JLabel();
    jLabel8 = new JLabel();
    chkCreateWithFoto = new JCheckBox();
    jLabel9 = new JLabel();
    jButton8 = new JButton();
    jPanel3 = new JPanel();
    jLabel6 = new JLabel();
    fldProjectExportDate = new JTextField();
    btnProjectExport = new JButton();
    jPanel5 = new JPanel();
    jLabel12 = new JLabel();
    fldProjectImportName = new JTextField();
    btnImportProject = new JButton();
    jButton16 = new JButton();
    jButton18 = new JButton();
    jLabel4 = new JLabel();
    panelFunctions = new JPanel();
    jScrollPane3 = new JScrollPane();
    jPanel1 = new JPanel();
    btnCheckUploads = new JButton();
    jButton1 = new JButton();
    jButton10 = new JButton();
    jButton9 = new JButton();
    jButton12 = new JButton();
    btnChangeToBsBuch = new JButton();
    btnCreateEmails = new JButton();
    jLabel15 = new JLabel();
    fldEmailAddress = new JTextField();
    jButton17 = new JButton();
    jButton19 = new JButton();
    btnChangeWindowMode = new JButton();
    jButton6 = new JButton();
    jButton5 = new JButton();
    jLabel17 = new JLabel();
    jLabel18 = new JLabel();
    jScrollPane1 = new JScrollPane();
    fldRecoverIds = new JTextArea();
    btnRecoverIds = new JButton();
    jLabel27 = new JLabel();
    panelCommand = new JPanel();
    fldCommand = new JTextField();
    btnCommandExe = new JButton();
    jScrollPane2 = new JScrollPane();
    fldCommandOutput = new JTextArea();

    // The tabbed pane fills the whole panel through BorderLayout.CENTER; it is added at the end of
    // this method.
    setLayout(new BorderLayout());

    // The small minimum width lets the tabbed pane shrink inside narrow windows.
    jTabbedPane1.setMinimumSize(new Dimension(5, 74));

    // The standard tab stacks its rows vertically: each row component uses gridwidth REMAINDER,
    // which ends the grid row after that component.
    panelStandard.setLayout(new GridBagLayout());

    btnShowSQL.setFont(THEMIS.fontButton);
    Mnemonics.setLocalizedText(btnShowSQL, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnShowSQL.text")); // NOI18N
    btnShowSQL.setMinimumSize(new Dimension(5, 32));
    btnShowSQL.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnShowSQLActionPerformed(evt);
      }
    });
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnShowSQL, gridBagConstraints);

    Mnemonics.setLocalizedText(btnDisableSpecialFeatures, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnDisableSpecialFeatures.text")); // NOI18N
    btnDisableSpecialFeatures.setMinimumSize(new Dimension(5, 32));
    btnDisableSpecialFeatures.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnDisableSpecialFeaturesActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnDisableSpecialFeatures, gridBagConstraints);

    Mnemonics.setLocalizedText(btnImportTemplates, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnImportTemplates.text")); // NOI18N
    btnImportTemplates.setMinimumSize(new Dimension(5, 32));
    btnImportTemplates.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnImportTemplatesActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnImportTemplates, gridBagConstraints);

    Mnemonics.setLocalizedText(btnElementHistory, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnElementHistory.text")); // NOI18N
    btnElementHistory.setMinimumSize(new Dimension(5, 32));
    btnElementHistory.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnElementHistoryActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnElementHistory, gridBagConstraints);

    btnSetWindowSize.setFont(THEMIS.fontButton);
    Mnemonics.setLocalizedText(btnSetWindowSize, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnSetWindowSize.text")); // NOI18N
    btnSetWindowSize.setMinimumSize(new Dimension(5, 32));
    btnSetWindowSize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnSetWindowSizeActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnSetWindowSize, gridBagConstraints);

    // Element id row: label, stretchable id field and jButton11, whose handler shows the element
    // with that id as XML.
    jPanel4.setLayout(new GridBagLayout());

    jLabel14.setFont(THEMIS.fontLabel);
    Mnemonics.setLocalizedText(jLabel14, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel14.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel4.add(jLabel14, gridBagConstraints);

    fldElementId.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldElementId.text")); // NOI18N
    fldElementId.setMinimumSize(new Dimension(5, 24));
    fldElementId.setPreferredSize(new Dimension(128, 24));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel4.add(fldElementId, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton11, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton11.text")); // NOI18N
    jButton11.setMinimumSize(new Dimension(5, 32));
    jButton11.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton11ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel4.add(jButton11, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(jPanel4, gridBagConstraints);

    Mnemonics.setLocalizedText(btnCreateUploads, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCreateUploads.text")); // NOI18N
    btnCreateUploads.setMinimumSize(new Dimension(5, 32));
    btnCreateUploads.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnCreateUploadsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(btnCreateUploads, gridBagConstraints);

    jLabel25.setFont(THEMIS.fontLabel);
    Mnemonics.setLocalizedText(jLabel25, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel25.text")); // NOI18N

    fldServerCode.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldServerCode.text")); // NOI18N
    fldServerCode.setMinimumSize(new Dimension(5, 24));
    fldServerCode.setPreferredSize(new Dimension(128, 24));

    Mnemonics.setLocalizedText(btnShowServerUrl, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnShowServerUrl.text")); // NOI18N
    btnShowServerUrl.setMinimumSize(new Dimension(5, 32));
    btnShowServerUrl.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnShowServerUrlActionPerformed(evt);
      }
    });

    // Server code row: label, a field that grows up to Short.MAX_VALUE and the button whose
    // handler decodes the typed code.
    GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
    jPanel8.setLayout(jPanel8Layout);
    jPanel8Layout.setHorizontalGroup(
      jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel8Layout.createSequentialGroup()
        .addGap(2, 2, 2)
        .addComponent(jLabel25)
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(fldServerCode, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(btnShowServerUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel8Layout.setVerticalGroup(
      jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel8Layout.createSequentialGroup()
        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel25)
          .addComponent(fldServerCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(btnShowServerUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGap(0, 0, 0))
    );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(jPanel8, gridBagConstraints);

    panelCheckLicenseKey.setLayout(new GridBagLayout());

    fldLicenseType.setModel(new DefaultComboBoxModel<>(new String[] { "THEMIS", "THEMIS light", "VdS Betriebsbuch" }));
    fldLicenseType.setMinimumSize(new Dimension(5, 26));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelCheckLicenseKey.add(fldLicenseType, gridBagConstraints);

    fldLicenseKey.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldLicenseKey.text")); // NOI18N
    fldLicenseKey.setMinimumSize(new Dimension(5, 24));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelCheckLicenseKey.add(fldLicenseKey, gridBagConstraints);

    Mnemonics.setLocalizedText(btnCheckLicenseKey, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCheckLicenseKey.text")); // NOI18N
    btnCheckLicenseKey.setMinimumSize(new Dimension(5, 32));
    btnCheckLicenseKey.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnCheckLicenseKeyActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 3;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelCheckLicenseKey.add(btnCheckLicenseKey, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelStandard.add(panelCheckLicenseKey, gridBagConstraints);

    jPanel9.setLayout(new GridBagLayout());

    jLabel26.setFont(THEMIS.fontLabel);
    Mnemonics.setLocalizedText(jLabel26, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel26.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel9.add(jLabel26, gridBagConstraints);

    fldUsernameNeu.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldUsernameNeu.text")); // NOI18N
    fldUsernameNeu.setMinimumSize(new Dimension(5, 24));
    fldUsernameNeu.setPreferredSize(new Dimension(128, 24));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel9.add(fldUsernameNeu, gridBagConstraints);

    Mnemonics.setLocalizedText(btnSetUsernameNeu, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnSetUsernameNeu.text")); // NOI18N
    btnSetUsernameNeu.setMinimumSize(new Dimension(5, 32));
    btnSetUsernameNeu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnSetUsernameNeuActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel9.add(btnSetUsernameNeu, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelStandard.add(jPanel9, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel21, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel21.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    // This empty label with weighty 1.0 takes all extra vertical space, keeping the rows above it
    // at the top of the tab.
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints.weighty = 1.0;
    panelStandard.add(jLabel21, gridBagConstraints);

    // Each tab title comes from the resource bundle, like the button and label texts.
    jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelStandard.TabConstraints.tabTitle"), panelStandard); // NOI18N

    panelData.setLayout(new GridBagLayout());

    jLabel5.setFont(THEMIS.fontLabel);
    Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel5.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelData.add(jLabel5, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel16, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel16.text")); // NOI18N
    jLabel16.setMinimumSize(new Dimension(5, 16));
    jLabel16.setPreferredSize(new Dimension(125, 16));

    fldCountLocation.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountLocation.text")); // NOI18N
    fldCountLocation.setMinimumSize(new Dimension(5, 24));
    fldCountLocation.setPreferredSize(new Dimension(87, 24));

    fldCountObservation.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountObservation.text")); // NOI18N
    fldCountObservation.setMinimumSize(new Dimension(5, 24));
    fldCountObservation.setPreferredSize(new Dimension(87, 24));

    fldCountEvent.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountEvent.text")); // NOI18N
    fldCountEvent.setMinimumSize(new Dimension(5, 24));
    fldCountEvent.setPreferredSize(new Dimension(87, 24));

    Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel11.text")); // NOI18N
    jLabel11.setMinimumSize(new Dimension(5, 16));
    jLabel11.setPreferredSize(new Dimension(125, 16));

    Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel10.text")); // NOI18N
    jLabel10.setMinimumSize(new Dimension(5, 16));
    jLabel10.setPreferredSize(new Dimension(125, 16));

    Mnemonics.setLocalizedText(jButton7, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton7.text")); // NOI18N
    jButton7.setMinimumSize(new Dimension(5, 32));
    jButton7.setPreferredSize(new Dimension(250, 32));
    jButton7.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton7ActionPerformed(evt);
      }
    });

    Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel7.text")); // NOI18N
    jLabel7.setMinimumSize(new Dimension(5, 5));
    jLabel7.setPreferredSize(new Dimension(125, 16));

    Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel1.text")); // NOI18N

    fldCountBuilding.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountBuilding.text")); // NOI18N
    fldCountBuilding.setMinimumSize(new Dimension(5, 24));
    fldCountBuilding.setPreferredSize(new Dimension(87, 24));

    Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel2.text")); // NOI18N

    fldCountPlan.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountPlan.text")); // NOI18N
    fldCountPlan.setMinimumSize(new Dimension(5, 24));
    fldCountPlan.setPreferredSize(new Dimension(87, 24));

    Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel3.text")); // NOI18N

    Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel8.text")); // NOI18N
    jLabel8.setMinimumSize(new Dimension(5, 16));
    jLabel8.setPreferredSize(new Dimension(125, 16));

    Mnemonics.setLocalizedText(chkCreateWithFoto, NbBundle.getMessage(GridItPanel.class, "GridItPanel.chkCreateWithFoto.text")); // NOI18N
    chkCreateWithFoto.setMinimumSize(new Dimension(10, 24));

    Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel9.text")); // NOI18N
    jLabel9.setMinimumSize(new Dimension(5, 16));
    jLabel9.setPreferredSize(new Dimension(125, 16));

    // The dummy data form: each count field sits next to its label in trailing-aligned rows for
    // buildings, plans, locations, observations and events, followed by the photo checkbox and the
    // generate button jButton7, whose handler reads these fields.
    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jButton7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldCountPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldCountBuilding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldCountLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
              .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fldCountObservation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel1)
              .addComponent(jLabel2)
              .addComponent(jLabel3)))
          .addGroup(jPanel2Layout.createSequentialGroup()
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
              .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(chkCreateWithFoto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addComponent(fldCountEvent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
        .addContainerGap())
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fldCountBuilding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fldCountPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel3))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fldCountLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel1))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fldCountObservation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel2))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(fldCountEvent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(chkCreateWithFoto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(jButton7, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelData.add(jPanel2, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton8, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton8.text")); // NOI18N
    jButton8.setMaximumSize(null);
    jButton8.setMinimumSize(null);
    jButton8.setPreferredSize(null);
    jButton8.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton8ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelData.add(jButton8, gridBagConstraints);

    jPanel3.setLayout(new GridBagLayout());

    Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel6.text_1")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel3.add(jLabel6, gridBagConstraints);

    fldProjectExportDate.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldProjectExportDate.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.weightx = 1.0;
    jPanel3.add(fldProjectExportDate, gridBagConstraints);

    Mnemonics.setLocalizedText(btnProjectExport, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnProjectExport.text")); // NOI18N
    btnProjectExport.setMaximumSize(null);
    btnProjectExport.setMinimumSize(null);
    btnProjectExport.setPreferredSize(null);
    btnProjectExport.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnProjectExportActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel3.add(btnProjectExport, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelData.add(jPanel3, gridBagConstraints);

    jPanel5.setLayout(new GridBagLayout());

    Mnemonics.setLocalizedText(jLabel12, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel12.text_1")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel5.add(jLabel12, gridBagConstraints);

    fldProjectImportName.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldProjectImportName.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 5;
    gridBagConstraints.ipady = 5;
    gridBagConstraints.weightx = 1.0;
    jPanel5.add(fldProjectImportName, gridBagConstraints);

    Mnemonics.setLocalizedText(btnImportProject, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnImportProject.text")); // NOI18N
    btnImportProject.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnImportProjectActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel5.add(btnImportProject, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    panelData.add(jPanel5, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton16, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton16.text")); // NOI18N
    jButton16.setMaximumSize(null);
    jButton16.setMinimumSize(null);
    jButton16.setPreferredSize(null);
    jButton16.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton16ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelData.add(jButton16, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton18, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton18.text_1")); // NOI18N
    jButton18.setMaximumSize(null);
    jButton18.setMinimumSize(null);
    jButton18.setPreferredSize(null);
    jButton18.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton18ActionPerformed1(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    panelData.add(jButton18, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel4.text_1")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    // Empty filler label with both weights 1.0 that absorbs spare space at the bottom of the data
    // tab.
    panelData.add(jLabel4, gridBagConstraints);

    jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelData.TabConstraints.tabTitle"), panelData); // NOI18N

    panelFunctions.setLayout(new BorderLayout());

    jPanel1.setLayout(new GridBagLayout());

    Mnemonics.setLocalizedText(btnCheckUploads, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCheckUploads.text")); // NOI18N
    btnCheckUploads.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnCheckUploadsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(btnCheckUploads, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton1.text")); // NOI18N
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton1ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton1, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton10, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton10.text")); // NOI18N
    jButton10.setMinimumSize(new Dimension(5, 32));
    jButton10.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton10ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton10, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton9, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton9.text")); // NOI18N
    jButton9.setMinimumSize(new Dimension(5, 32));
    jButton9.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton9ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton9, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton12, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton12.text")); // NOI18N
    jButton12.setMinimumSize(new Dimension(5, 32));
    jButton12.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton12ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton12, gridBagConstraints);

    Mnemonics.setLocalizedText(btnChangeToBsBuch, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnChangeToBsBuch.text")); // NOI18N
    btnChangeToBsBuch.setMinimumSize(new Dimension(5, 32));
    btnChangeToBsBuch.setPreferredSize(new Dimension(349, 32));
    btnChangeToBsBuch.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnChangeToBsBuchActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(btnChangeToBsBuch, gridBagConstraints);

    btnCreateEmails.setFont(THEMIS.fontButton);
    Mnemonics.setLocalizedText(btnCreateEmails, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCreateEmails.text")); // NOI18N
    btnCreateEmails.setBorder(new SoftBevelBorder(0));
    btnCreateEmails.setMinimumSize(new Dimension(5, 22));
    btnCreateEmails.setPreferredSize(new Dimension(349, 35));
    btnCreateEmails.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnCreateEmailsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(btnCreateEmails, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel15, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel15.text")); // NOI18N
    jLabel15.setMinimumSize(new Dimension(5, 16));
    gridBagConstraints = new GridBagConstraints();
    // RELATIVE makes the label the next-to-last cell of its row, so the email field, added next
    // with REMAINDER, sits on the same row.
    gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jLabel15, gridBagConstraints);

    fldEmailAddress.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldEmailAddress.text")); // NOI18N
    fldEmailAddress.setMinimumSize(new Dimension(5, 24));
    fldEmailAddress.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fldEmailAddressActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(fldEmailAddress, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton17, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton17.text")); // NOI18N
    jButton17.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton17ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton17, gridBagConstraints);

    // jButton19 reuses jButton18's text key and calls jButton18ActionPerformed, which opens the
    // template-matching view; jButton18 itself is wired to jButton18ActionPerformed1.
    Mnemonics.setLocalizedText(jButton19, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton18.text")); // NOI18N
    jButton19.setMinimumSize(new Dimension(5, 32));
    jButton19.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton18ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.ipadx = 10;
    gridBagConstraints.ipady = 10;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton19, gridBagConstraints);

    btnChangeWindowMode.setFont(THEMIS.fontButton);
    Mnemonics.setLocalizedText(btnChangeWindowMode, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnChangeWindowMode.text")); // NOI18N
    btnChangeWindowMode.setBorder(new SoftBevelBorder(0));
    btnChangeWindowMode.setMinimumSize(new Dimension(5, 22));
    btnChangeWindowMode.setPreferredSize(new Dimension(197, 35));
    btnChangeWindowMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnChangeWindowModeActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(btnChangeWindowMode, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton6, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton6.text")); // NOI18N
    jButton6.setMinimumSize(new Dimension(5, 32));
    jButton6.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton6ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton6, gridBagConstraints);

    Mnemonics.setLocalizedText(jButton5, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton5.text")); // NOI18N
    jButton5.setMinimumSize(new Dimension(5, 32));
    jButton5.setPreferredSize(new Dimension(342, 32));
    jButton5.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton5ActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jButton5, gridBagConstraints);

    jLabel17.setFont(THEMIS.fontSubheading);
    Mnemonics.setLocalizedText(jLabel17, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel17.text")); // NOI18N
    jLabel17.setMinimumSize(new Dimension(5, 16));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jLabel17, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel18, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel18.text")); // NOI18N
    jLabel18.setMinimumSize(new Dimension(5, 16));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jLabel18, gridBagConstraints);

    jScrollPane1.setMinimumSize(new Dimension(10, 20));
    jScrollPane1.setPreferredSize(new Dimension(309, 83));

    fldRecoverIds.setColumns(20);
    fldRecoverIds.setRows(5);
    jScrollPane1.setViewportView(fldRecoverIds);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(jScrollPane1, gridBagConstraints);

    Mnemonics.setLocalizedText(btnRecoverIds, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnRecoverIds.text_1")); // NOI18N
    btnRecoverIds.setMinimumSize(new Dimension(5, 32));
    btnRecoverIds.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnRecoverIdsActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    jPanel1.add(btnRecoverIds, gridBagConstraints);

    Mnemonics.setLocalizedText(jLabel27, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel27.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    // Empty filler label with both weights 1.0 that keeps the function buttons packed at the top.
    jPanel1.add(jLabel27, gridBagConstraints);

    // The functions tab scrolls because its long column of buttons sits inside jScrollPane3.
    jScrollPane3.setViewportView(jPanel1);

    panelFunctions.add(jScrollPane3, BorderLayout.CENTER);

    jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelFunctions.TabConstraints.tabTitle"), panelFunctions); // NOI18N

    fldCommand.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCommand.text")); // NOI18N
    // Pressing Enter in the command field and clicking btnCommandExe run the same steps.
    fldCommand.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fldCommandActionPerformed(evt);
      }
    });

    Mnemonics.setLocalizedText(btnCommandExe, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCommandExe.text")); // NOI18N
    btnCommandExe.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnCommandExeActionPerformed(evt);
      }
    });

    fldCommandOutput.setColumns(20);
    // A monospaced font keeps column-aligned command output aligned.
    fldCommandOutput.setFont(new Font("Monospaced", 0, 10)); // NOI18N
    fldCommandOutput.setRows(5);
    jScrollPane2.setViewportView(fldCommandOutput);

    GroupLayout panelCommandLayout = new GroupLayout(panelCommand);
    panelCommand.setLayout(panelCommandLayout);
    // The output area takes all remaining space, stretching up to Short.MAX_VALUE in both
    // directions below the command row.
    panelCommandLayout.setHorizontalGroup(
      panelCommandLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(panelCommandLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelCommandLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 452, Short.MAX_VALUE)
          .addGroup(panelCommandLayout.createSequentialGroup()
            .addComponent(fldCommand)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnCommandExe)))
        .addContainerGap())
    );
    panelCommandLayout.setVerticalGroup(
      panelCommandLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(panelCommandLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelCommandLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(fldCommand, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(btnCommandExe))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 710, Short.MAX_VALUE)
        .addContainerGap())
    );

    jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelCommand.TabConstraints.tabTitle"), panelCommand); // NOI18N

    add(jTabbedPane1, BorderLayout.CENTER);
  }// </editor-fold>//GEN-END:initComponents

  private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
    Dialogs.getInstance().showErrorDialog("Nicht implementiert");
  }//GEN-LAST:event_jButton5ActionPerformed

  /**
   * Only the five count fields and the photo checkbox come from the form; Integer.parseInt throws
   * NumberFormatException for empty or non-numeric text, which leaves the handler before
   * createDummyData runs.
   */
  private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
    int countDocument = 5;
    int countCompany = 5;
    int countBuilding = Integer.parseInt(fldCountBuilding.getText());
    int countPlan = Integer.parseInt(fldCountPlan.getText());
    int countLocation = Integer.parseInt(fldCountLocation.getText());
    int countObservation = Integer.parseInt(fldCountObservation.getText());
    int countEvent = Integer.parseInt(fldCountEvent.getText());
    boolean withFoto = chkCreateWithFoto.isSelected();
    createDummyData(countBuilding, countPlan, countCompany, countDocument, countEvent, countLocation, countObservation, withFoto);
  }//GEN-LAST:event_jButton7ActionPerformed

  private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
    // Of the two setLevel calls the second one wins, so the logger ends at FINE; performance
    // testing is then switched on in the application.
    app.getProject().getLogger().setLevel(Level.ALL);
    app.getProject().getLogger().setLevel(Level.FINE);
    app.setPerformancetest(true);
  }//GEN-LAST:event_jButton6ActionPerformed

  private void jButton9ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton9ActionPerformed
    // Shows all user names of the project joined by comma and space, so the names a and b appear
    // as a, b.
    ArrayList<String> usernames = project.getUsernames();
    Dialogs.getInstance().showInfoDialog(String.join(", ", usernames));
  }//GEN-LAST:event_jButton9ActionPerformed

  private void jButton10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton10ActionPerformed
  }//GEN-LAST:event_jButton10ActionPerformed

  /**
   * The history browser runs in a new modeless JDialog without owner, disposed when closed;
   * without an open project only a warning appears.
   */
  private void btnElementHistoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnElementHistoryActionPerformed
    if (app.getProject().isOpen()) {
      // Dialog mit gewünschtem Panel erzeugen
      JDialog dlg = new JDialog();
      dlg.getContentPane().add(new HistoryPanel(app.getProject().getDatastorage()));
      dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dlg.setResizable(true);
      dlg.pack();
      dlg.setVisible(true);
    } else {
      Dialogs.getInstance().showWarningDialog("no project open");
    }

  }//GEN-LAST:event_btnElementHistoryActionPerformed

  private void jButton11ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton11ActionPerformed
    // The field must hold a decimal element id, or Long.parseLong throws; the loaded element is
    // shown as its XML text.
    String id = fldElementId.getText();
    CmsElement element = project.loadElement(Long.parseLong(id), project.getUser());
    Dialogs.getInstance().showInfoDialog(element.toXML());
  }//GEN-LAST:event_jButton11ActionPerformed

  private void btnSetWindowSizeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetWindowSizeActionPerformed
    // Resizes the main window to the screen width plus 8 pixels on each side at a 1920:1080 aspect
    // ratio and moves it 8 pixels left, so the side borders lie off screen; the System.out lines
    // print the geometry before and after.
    Frame f = WindowManager.getDefault().getMainWindow();
    double w = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    double h = Toolkit.getDefaultToolkit().getScreenSize().getHeight();

    System.out.println("-");
    System.out.println("Location: " + f.getLocation());
    System.out.println("LocationOnScreen: " + f.getLocationOnScreen());
    System.out.println("Screen: " + Toolkit.getDefaultToolkit().getScreenSize());
    System.out.println("Frame before: " + f.getSize());
    
        
    int d = 8;
    int tw = 1920;
    int th = 1080;
    // Worked example: a 1920-wide screen gives fw = 1920 + 16 = 1936 and fh = 1080 * 1936 / 1920 =
    // 1089; a 1366-wide screen gives fw 1382 and fh 777, as integer division drops the fraction.
    int fw = ((int) w) + 2 * d;
    int fh = th * fw / tw;
    f.setSize(fw, fh);
    // x = -8 pushes the left border off screen, matching the 8 pixels added to the width on each
    // side.
    f.setLocation(-d, 0);
    System.out.println("Frame after: "+f.getSize());
  }//GEN-LAST:event_btnSetWindowSizeActionPerformed

  private void btnShowSQLActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowSQLActionPerformed
    // Opens the SQL query tool on the current project's data storage, or warns when no project is
    // open.
    if (app.getProject().isOpen()) {
      SQLQueryPanel p = new SQLQueryPanel(app.getProject().getDatastorage());
      p.showDialog();
    } else {
      Dialogs.getInstance().showWarningDialog("no project open");
    }
  }//GEN-LAST:event_btnShowSQLActionPerformed

  private void btnChangeToBsBuchActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnChangeToBsBuchActionPerformed
    project.setProjectProperty("license.level", "5");
  }//GEN-LAST:event_btnChangeToBsBuchActionPerformed

  private void btnCheckLicenseKeyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCheckLicenseKeyActionPerformed
  }//GEN-LAST:event_btnCheckLicenseKeyActionPerformed

  private void btnCreateEmailsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateEmailsActionPerformed
    // Each selected observation is mailed separately to the single address typed into the field;
    // with nothing selected a warning ends the handler.
    if (!project.getSelectionManager().hasSelectedObservationIds()) {
      Dialogs.getInstance().showWarningDialog("Keine Beobachtungen ausgewählt");
      return;
    }
    // Adress aus dem Textfeld holen
    String emailAddress = fldEmailAddress.getText();
    // Für alle selektierten Beobachtungen
    for (long obsId : project.getSelectionManager().getSelectedObservationIds()) {
      // diese Beobachtung laden
      CmsObservation obs = (CmsObservation) project.loadElement(obsId, project.getUser());
      // der zugehörige Gegenstand dazu
      CmsLocation loc = obs.getLocation();
      // das zugehörige Ereignis dazu
      CmsEvent event = (CmsEvent) project.loadElement(obs.getLatestHistory().getEventId(), project.getUser());

      // string für den E-Mail Body
      String emailText = loc.toFormattedString() + obs.toFormattedString();

      // Betreff mit UUID und Nummer der Beobachtung
      String emailBetreff = obs.getUUID().toString() + " [" + loc.getFullNumber() + "." + obs.getAttributeValue("number") + "]";

      // The subject joins the observation's UUID with the location's full number and the
      // observation's number, so location 4 and observation 2 give a subject ending in [4.2]; the
      // body is the formatted location followed by the formatted observation.
      EmailSendThread email = new EmailSendThread(emailBetreff, emailText);
      // Mail server settings come from the application configuration; port 587 and encryption 0
      // are used when those keys are unset.
      String smtp = app.getConfiguration("system.email.smtp");
      String port = app.getConfiguration("system.email.port", "587");
      String encrypt = app.getConfiguration("system.email.encrypt", "0");
      // Integer.parseInt throws for a non-numeric port or encryption setting, which ends the loop
      // before any further mail is sent.
      email.setServer(smtp, Integer.parseInt(port), Integer.parseInt(encrypt));
      email.addRecipient(emailAddress);
      email.setFrom("info@sender.example");
      email.setAuthentication("user@mail.example", "SMTP_PASSWORD");

      // send(false) is called once per selected observation.
      email.send(false);
    }
    // The confirmation is shown once, after all observations have been handed to send.
    Dialogs.getInstance().showInfoDialog("E-Mails versendet!");
  }//GEN-LAST:event_btnCreateEmailsActionPerformed

  private void fldEmailAddressActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldEmailAddressActionPerformed
  }//GEN-LAST:event_fldEmailAddressActionPerformed

  private void btnRecoverIdsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRecoverIdsActionPerformed

    String[] ids1 = fldRecoverIds.getText().split(",");
    String[] ids2 = fldRecoverIds.getText().split("\n");
    String[] ids = ids1.length > ids2.length ? ids1 : ids2;
    for (String id : ids) {
      // only numeric ids are passed to the query
      long idValue;
      try {
        // trim drops spaces and carriage returns around each piece; a piece that still is not a
        // long is logged and skipped, so only a long value reaches the SQL text below.
        idValue = Long.parseLong(id.trim());
      } catch (NumberFormatException ex) {
        project.getLogger().warning("Invalid ID " + id);
        continue;
      }
      try {
        // The query picks the single newest history row of the element by savedate and joins the
        // element's title; the data column holds bytes that Util.inflate turns into the XML text.
        ResultSet rs = app.getProject().getDatastorage().executeQueryForResultSet(
                "select h.*,el.title from tdtaelementhistory AS h "
                        + "LEFT JOIN tdtaelementlng AS el ON (h.idelement=el.idelement) "
                        + "WHERE h.idelement=" + idValue
                        + " ORDER BY savedate DESC"
                        + " LIMIT 1", true);
        if (rs.next()) {
          String xml = Util.inflate(rs.getBytes("data"));
          if (xml != null) {
            // The element is loaded in its current state, overwritten from the XML snapshot
            // through update and saved again, which brings it back to the content of its latest
            // history entry.
            CmsElement ele = app.getProject().loadElement(idValue, app.getProject().getUser());
            ele.update(new SAXBuilder().build(new java.io.StringReader(xml)));
            ele.save();
          } else {
            project.getLogger().warning("No XML found for ID " + id);
          }
        } else {
          project.getLogger().warning("No record found for ID " + id);
        }
        // The result set is released through the storage on both the found and the not-found path.
        app.getProject().getDatastorage().closeResultSet(rs);
      } catch (SQLException | JDOMException | IOException ex) {
        // Errors are handled per id: the stack trace is reported and the loop moves on to the next
        // id.
        Exceptions.printStackTrace(ex);
      }
    }
  }//GEN-LAST:event_btnRecoverIdsActionPerformed

  private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
    // backupDatabase asks for the H2 file itself, so the button needs no open project.
    backupDatabase();
  }//GEN-LAST:event_jButton8ActionPerformed

  private void btnProjectExportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProjectExportActionPerformed
    try {
      // Exports the project to the fixed folder c:/temp/export, using the date typed into
      // fldProjectExportDate, parsed with Util.DATE_READ in the default time zone. A false result
      // shows an error; a date that does not parse ends the handler with neither export nor
      // message.
      if (!ThemisFile.exportProject(new File("c:/temp/export"), Util.parseDate(fldProjectExportDate.getText(), Util.DATE_READ, TimeZone.getDefault()), new DefaultProgressHandler())) {
        Dialogs.getInstance().showErrorDialog("Nicht alle Dateien des Projekts konnten exportiert werden");
      }
    } catch (ParseException ex) {
    }
  }//GEN-LAST:event_btnProjectExportActionPerformed

  private void updateAllTablesRemoveChar() {
    ThemisApplication.getLogger().info("starting with tdtaElementLng ...");
    int count = updatetable("tdtaelementlng", "summary");
    ThemisApplication.getLogger().info("... tdtaElementLng done, " + count + " replaced");

    ThemisApplication.getLogger().info("starting with tdtaeleobservation ...");
    count = updatetable("tdtaeleobservation", "description");
    ThemisApplication.getLogger().info("... tdtaeleobservation done, " + count + " replaced");

    ThemisApplication.getLogger().info("starting with tdtaelehistory ...");
    count = updatetable("tdtaelehistory", "description");
    ThemisApplication.getLogger().info("... tdtaelehistory done, " + count + " replaced");

    ThemisApplication.getLogger().info("starting with tdtaeleobservationtemplate ...");
    count = updatetable("tdtaeleobservationtemplate", "description");
    ThemisApplication.getLogger().info("... tdtaeleobservationtemplate done, " + count + " replaced");

  }

  private int updatetable(String tbl, String fld) {
    DataStorage ds = project.getDatastorage();
    String sql = "SELECT idelement," + fld + " FROM " + tbl + " WHERE " + fld + " LIKE '%" + ((char) 0x02) + "%'";
    List<DataRecord> recs = ds.executeQuery(sql, true).getResult();
    int count = 0;
    for (DataRecord rec : recs) {
      long id = rec.getLong("idelement");
      String s = rec.getString(fld);
      int l1 = s.length();
      s = s.replaceAll("" + ((char) 0x02), "");
      int l2 = s.length();
      if (l2 < l1) {
        count++;
        ds.executeUpdate("UPDATE " + tbl + " SET "+fld+" = "+Util.toSqlString(s)+" WHERE idelement="+id,false);
      }
    }
    return count;
  }

  private void jButton16ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton16ActionPerformed
    // Two dialogs in a row: first the database backup file, then the project folder, which opens
    // two levels above the backup file, so a backup at P/backup/db opens the folder dialog at P.
    // Cancelling either dialog skips the restore.
    File f = new ThemisFileDialog("Datenbank-Sicherung auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, null, null, null, null, false).getSelectedFile();
    File f2 = null;
    if (f != null) {
      f2 = new ThemisFileDialog("Projektordner wählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, f.getParentFile().getParentFile(), null, null, null, false).getSelectedFile();
    }
    if (f != null && f2 != null) {
      ThemisApplication.getInstance().getProject().restoreDatabase(f, f2);
    }

  }//GEN-LAST:event_jButton16ActionPerformed

  private void jButton17ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton17ActionPerformed
    try {
      // The chosen file is read as a spreadsheet and saved beside itself with .pdf appended to its
      // full name, so report.xlsx becomes report.xlsx.pdf; the numeric argument to save picks the
      // output format. Any failure goes to Exceptions.printStackTrace.
      File f = new ThemisFileDialog("Excel Datei wählen", ThemisFileDialog.DIALOGTYPE.SAVE, app.getPathExportFolder(), null, new FileNameExtensionFilter("Microsoft Excel (*.xls, *.xlsx)", "xls", "xlsx"), null, false).getSelectedFile();
      if (f != null) {
        // Open the Excel spreadsheet
        Workbook workbook = new Workbook(f.getAbsolutePath());

        // Save the PDF
        workbook.save(f.getParent() + "/" + f.getName() + ".pdf", 13);
      }
    } catch (Exception e) {
      Exceptions.printStackTrace(e);
    }

  }//GEN-LAST:event_jButton17ActionPerformed

  private void jButton18ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton18ActionPerformed
    // Opens the template-matching explorer view; jButton19 is the button wired to this handler.
    ViewHelper.openExplorerTopComponent(ViewHelper.TC.TEMPLATEMATCHING);
  }//GEN-LAST:event_jButton18ActionPerformed

  private void btnCreateUploadsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateUploadsActionPerformed
    // createUploads returns at once when no project is open.
    createUploads();
  }//GEN-LAST:event_btnCreateUploadsActionPerformed

  private void btnCommandExeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCommandExeActionPerformed
    // Blank input is ignored; otherwise a ThemisCommand is built with a new TextAreaTerminal, so
    // its output is appended to fldCommandOutput. The field is cleared in both cases.
    String cmd = fldCommand.getText().trim();
    if (!"".equals(cmd)) {
      new ThemisCommand(cmd, new TextAreaTerminal());
    }
    fldCommand.setText("");
  }//GEN-LAST:event_btnCommandExeActionPerformed

  private void fldCommandActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldCommandActionPerformed
    // Same steps as btnCommandExeActionPerformed, run when Enter is pressed in the field.
    String cmd = fldCommand.getText().trim();
    if (!"".equals(cmd)) {
      new ThemisCommand(cmd, new TextAreaTerminal());
    }
    fldCommand.setText("");
  }//GEN-LAST:event_fldCommandActionPerformed

  private void btnChangeWindowModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnChangeWindowModeActionPerformed
    // Finds the window registered as SpecialFeatureTopComponent, docks it into the editor mode and
    // opens it there.
    TopComponent window = WindowManager.getDefault().findTopComponent("SpecialFeatureTopComponent");
    Mode m = WindowManager.getDefault().findMode("editor");
    m.dockInto(window);
    window.open();
  }//GEN-LAST:event_btnChangeWindowModeActionPerformed

  private void btnShowServerUrlActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowServerUrlActionPerformed
    // An empty code does nothing; otherwise the code goes through CryptoUtilites.decryptAes and is
    // parsed as JSON, and its url and pwd entries are shown. A failure in decryption or parsing,
    // or a missing key, ends the handler with no message.
    String c = fldServerCode.getText();
    if (c.isEmpty()) {
      return;
    }
    try {
      String decrypt = CryptoUtilites.decryptAes(c);
      JSONObject o = new JSONObject(decrypt);
      Dialogs.getInstance().showInfoDialog("URL = " + o.getString("url") + "\nPWD = " + o.getString("pwd"));
    } catch (Exception ex) {
    }
  }//GEN-LAST:event_btnShowServerUrlActionPerformed

  private void btnCheckUploadsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCheckUploadsActionPerformed
    // Prints each file returned by ThemisUtil.removeUnusedUploads to standard output below a
    // header line.
    ArrayList<File> notUsed = ThemisUtil.removeUnusedUploads();
    System.out.println("NOT USED: =================================");
    for (File f : notUsed) {
      System.out.println(f.getAbsolutePath());
    }
  }//GEN-LAST:event_btnCheckUploadsActionPerformed

  private void btnSetUsernameNeuActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetUsernameNeuActionPerformed
    // Blank or whitespace-only names are ignored; any other name is set as typed, untrimmed, and
    // THEMIS_INITIALISATION_DONE is invoked afterwards.
    String name = fldUsernameNeu.getText();
    if (!"".equals(name.trim())) {
      project.setUser(name);
      ThemisActionProvider.getInstance().invokeAction(ThemisAction.THEMIS_INITIALISATION_DONE);
    }
  }//GEN-LAST:event_btnSetUsernameNeuActionPerformed

  private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
    // The checklist editor opens only for an open project.
    if (!project.isOpen()) return;
    ViewHelper.showChecklistEditor();
    
  }//GEN-LAST:event_jButton1ActionPerformed

  private void jButton12ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
    new EmailSyncPanel().showDialog();
  }//GEN-LAST:event_jButton12ActionPerformed

  private void btnDisableSpecialFeaturesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDisableSpecialFeaturesActionPerformed
    LicenseUtils.setNoSpecificClient();
  }//GEN-LAST:event_btnDisableSpecialFeaturesActionPerformed

  private void btnImportTemplatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportTemplatesActionPerformed
    // Runs the import wizard with a template import target; an exception from the dialog shows an
    // error dialog with the resource key text.
    TemplateImportTarget target = new TemplateImportTarget();
    ImportWizard2 panel = new ImportWizard2(target);
    try {
      panel.showDialog();
    } catch (Exception ex) {
      ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
      return;
    }
  }//GEN-LAST:event_btnImportTemplatesActionPerformed

  private void jButton18ActionPerformed1(ActionEvent evt) {//GEN-FIRST:event_jButton18ActionPerformed1
  }//GEN-LAST:event_jButton18ActionPerformed1

  private void btnImportProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportProjectActionPerformed
    // Imports from the chosen export folder into the fixed folder
    // C:/THEMIS/Projekte/TESTS/TestImportFromFile under the name typed into fldProjectImportName;
    // cancelling the dialog does nothing.
    File f = new ThemisFileDialog("Export-Ordner auswählen",ThemisFileDialog.DIALOGTYPE.DIRECTORY,null,null,null,null,false).getSelectedFile();
    if (f!=null) {
      ThemisFile.importProject(f,new File("C:/THEMIS/Projekte/TESTS/TestImportFromFile"),fldProjectImportName.getText());
    }
  }//GEN-LAST:event_btnImportProjectActionPerformed

  private Properties getProperties(ZipFile zip, ZipEntry entry) throws IOException {
    InputStream inputStream = zip.getInputStream(entry);
    Properties props = new Properties();
    props.load(inputStream);
    inputStream.close();
    return props;
  }
  
  private Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
    InputStream inputStream = zip.getInputStream(entry);
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder.build(inputStream);
  }

  private CmsElement createElement(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
    InputStream inputStream = zip.getInputStream(entry);
    Reader reader = new InputStreamReader(inputStream, "UTF-8");
    InputSource is = new InputSource(reader);
    is.setEncoding("UTF-8");
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = builder.build(is);
    return project.createElement(doc, project.getUser(), zip);
  }
  
  
  /**
   * Terminal that writes command output into fldCommandOutput; it is an inner, non-static class so
   * that it can reach that field of the enclosing panel.
   */
  class TextAreaTerminal implements Terminal {

    @Override
    public void display(String text) {
      // Each text is preceded by two line breaks, leaving a blank line between outputs.
      fldCommandOutput.append("\n\n" + text);
    }
    
    @Override
    public String getIdentification() {
      // Identifies this terminal to commands with the fixed string THEMIS.
      return "THEMIS";
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton btnChangeToBsBuch;
  private JButton btnChangeWindowMode;
  private JButton btnCheckLicenseKey;
  private JButton btnCheckUploads;
  private JButton btnCommandExe;
  private JButton btnCreateEmails;
  private JButton btnCreateUploads;
  private JButton btnDisableSpecialFeatures;
  private JButton btnElementHistory;
  private JButton btnImportProject;
  private JButton btnImportTemplates;
  private JButton btnProjectExport;
  private JButton btnRecoverIds;
  private JButton btnSetUsernameNeu;
  private JButton btnSetWindowSize;
  private JButton btnShowSQL;
  private JButton btnShowServerUrl;
  private JCheckBox chkCreateWithFoto;
  private JTextField fldCommand;
  private JTextArea fldCommandOutput;
  private JTextField fldCountBuilding;
  private JTextField fldCountEvent;
  private JTextField fldCountLocation;
  private JTextField fldCountObservation;
  private JTextField fldCountPlan;
  private JTextField fldElementId;
  private JTextField fldEmailAddress;
  private JTextField fldLicenseKey;
  private JComboBox<String> fldLicenseType;
  private JTextField fldProjectExportDate;
  private JTextField fldProjectImportName;
  private JTextArea fldRecoverIds;
  private JTextField fldServerCode;
  private JTextField fldUsernameNeu;
  private JButton jButton1;
  private JButton jButton10;
  private JButton jButton11;
  private JButton jButton12;
  private JButton jButton16;
  private JButton jButton17;
  private JButton jButton18;
  private JButton jButton19;
  private JButton jButton5;
  private JButton jButton6;
  private JButton jButton7;
  private JButton jButton8;
  private JButton jButton9;
  private JLabel jLabel1;
  private JLabel jLabel10;
  private JLabel jLabel11;
  private JLabel jLabel12;
  private JLabel jLabel14;
  private JLabel jLabel15;
  private JLabel jLabel16;
  private JLabel jLabel17;
  private JLabel jLabel18;
  private JLabel jLabel2;
  private JLabel jLabel21;
  private JLabel jLabel25;
  private JLabel jLabel26;
  private JLabel jLabel27;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel jLabel5;
  private JLabel jLabel6;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JLabel jLabel9;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JPanel jPanel5;
  private JPanel jPanel8;
  private JPanel jPanel9;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JScrollPane jScrollPane3;
  private JTabbedPane jTabbedPane1;
  private JPanel panelCheckLicenseKey;
  private JPanel panelCommand;
  private JPanel panelData;
  private JPanel panelFunctions;
  private JPanel panelStandard;
  // End of variables declaration//GEN-END:variables
}
