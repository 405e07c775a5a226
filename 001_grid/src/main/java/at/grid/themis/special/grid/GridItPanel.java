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
import at.grid.themis.application.UpdateManager;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.io.importer.TemplateImportTarget;
import at.grid.themis.application.support.ElementHistoryPanel;
import at.grid.themis.application.support.SQLQueryPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.cli.CommandFxPanel;
import at.grid.themis.fx.statistics.StatisticsFxWizard;
import at.grid.themis.fx.whatsnew.WhatsNew;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisProjectUpdater;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateUtils;
import at.grid.util.Timer;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.xml.sax.InputSource;

public class GridItPanel extends javax.swing.JPanel
{
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	File pathToKevoxImport = null;
	
	private int specialFeatureAttemptCounter=0;

	//-----------------------------------------------------------------------------
	public GridItPanel()
	{
		initComponents();
		
	}

	//-----------------------------------------------------------------------------
	public void createDummyData(final int countBuilding, final int countPlan, 
		final int countCompany, final int countDocument, final int countEvent,
		final int countLocation, final int countObservation, boolean withFoto)
	{
		if (!project.isOpen()) 
		{
			Dialogs.getInstance().showErrorDialog("Kein Projekt");
			return;
		}
		
		int countCurrentObs = app.getFilter().getFilteredObservationIds().size();
		int countNewObs = countBuilding*countPlan*countLocation*countObservation;
		int countBuildingPlan = countBuilding*countPlan;
		int countTotalElementSave = 1+countCompany+countDocument+countEvent+
			Math.max(countBuildingPlan,1)*countLocation*countObservation;
		countTotalElementSave += (int)((countCurrentObs+countNewObs)*countEvent*0.2);
		
		final int countTotalProgress = countTotalElementSave;
		
		// create temp copy for image (if necessary)
		if (withFoto)
		{
			URL url = getClass().getResource("/at/grid/themis/special/grid/media/dummy_foto.jpg");
			try 
			{
				java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(project.getTempfileLocation(),"dummy_foto.jpg"));
				Util.copy(url.openStream(),fos);
				fos.close();
				withFoto = true;
			}
			catch (java.io.FileNotFoundException ex) 
			{
				project.getLogger().severe("Cannot create image in temp folder");
			} 
			catch (java.io.IOException ex) 
			{
				project.getLogger().severe("Cannot create image in temp folder");
			}
		}
		final boolean withImage = withFoto;
		
		ThemisTaskWithDialog.createTaskWithCounterAndCancel("Daten werden angelegt", (ph) -> 
			{
			ThemisActionProvider.getInstance().setActive(false);
			ph.switchToDeterminate(countTotalProgress);
			ph.progress("Ereignisse werden erstellt",0);
			int counter = 0;
			
			CmsEvent ev = (CmsEvent)createDummyEvent(0);
			ev.save();
			ph.increaseProgress(1);
			project.setCurrentEvent(ev);
			
			ArrayList<CmsLocationTemplate> templateids = new ArrayList<>();
			CmsSqlSearch s2 = new CmsSqlSearch(project,project.getUser(),false);
			s2.setElementtypes("locationtemplate");
			SearchResult result2 = s2.search();
			for (long l : result2.getResultIds()) templateids.add((CmsLocationTemplate)project.loadElement(l,project.getUser()));
			boolean hasTemplates = ! templateids.isEmpty();
			
			for (int ii=0; ii<Math.max(countBuilding,1); ii++)
			{
				long idbuilding = -1;
				if (countBuilding>0) 
				{
					CmsElement e = (CmsElement)createDummyBuilding(ii);
					e.save();
					ph.increaseProgress(1);
					idbuilding = e.getId();
				}
				
				for (int jj=0; jj<Math.max(countPlan,1); jj++)
				{
					long idplan = project.getCurrentPlanId();
					ph.progress("Plan "+(jj+1)+" von "+countPlan+" wird befüllt");
					if (countPlan>0) 
					{
						CmsElement e = (CmsElement)createDummyPlan(idbuilding,jj);
						e.save();
						ph.increaseProgress(1);
						idplan = e.getId();
					}
					
					for (int kk=0; kk<countLocation; kk++)
					{
						ph.progress("Gegenstand "+(kk+1)+" von "+countLocation,counter++);
						CmsElement e = (CmsElement)createDummyLocation(idplan,kk);
						if (hasTemplates)
						{
							int idx = (int)(Math.random()*templateids.size());
							templateids.get(idx).applyTo((CmsLocation)e);
						}
						e.save();

						ph.increaseProgress(1);
					
						CmsLocation loc = (CmsLocation)e;
						for (int ll=0; ll<countObservation; ll++)
						{
							e =createDummyObservation(loc.getId(),ll,withImage);
							((CmsObservation)e).setLocation(loc);
							((CmsObservation)e).setNumber(ll+1);
							e.save();
							ph.increaseProgress(1);
						}
					}
				}
			}
			
			// create review objects
			ArrayList<Long> obsIds = app.getFilter().getFilteredObservationIds();
			int count = (int)(0.2*obsIds.size());
			
			for (int ii=1; ii<=countEvent; ii++)
			{
				ph.progress("Ereignis "+ii+" von "+countEvent+" wird erstellt");
				CmsElement e = (CmsElement)createDummyEvent(ii);
				e.save();
				ph.increaseProgress(1);
				project.setCurrentEvent((CmsEvent)e);
				for (int jj=0; jj<count; jj++)
				{
					long id = obsIds.get((int)(Math.random()*obsIds.size()));
					project.setObservationAsReviewed(id,false);
					ph.increaseProgress(1);
				}
			}
			
			ThemisActionProvider.getInstance().setActive(true);
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_OPENED);
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
		});
	}
	
	private CmsElement createDummyEvent(int ii)
	{
		CmsElement e = (CmsElement)project.createElement("event");
		e.setAttributeValue("title", "Ereignis "+(ii+1));
		return e;
	}
	
	private CmsElement createDummyBuilding(int ii)
	{
		CmsElement e = (CmsElement)project.createElement("location");
		e.setAttributeValue("title", "Gebäude "+(ii+1));
		return e;
	}
	
	private CmsElement createDummyDocument(long documenttype, int ii)
	{
		CmsElement e = (CmsElement)project.createElement("location");
		if (documenttype>0) e.getKeyAttribute("documenttype"). setValue(ii%documenttype);
		e.setAttributeValue("title", "Dokument "+(ii+1));
		e.getDateAttribute("date").setDate(new Date());
		e.setAttributeValue("comment", "Kommentar zum Dokument "+(ii+1));
		return e;
	}
			
	private CmsElement createDummyContact(int ii)
	{
		CmsElement e = (CmsElement)project.createElement("company");
		e.setAttributeValue("name","Unternehmen "+(ii+1));
		e.setAttributeValue("email","mail "+(ii+1)+"@test.de");
		e.setAttributeValue("tel","01-12345"+(ii+1));
		return e;
	}

	CmsPlan plan = null;
	public CmsElement createDummyPlan(long idbuilding, int ii)
	{
		File temp = project.getTempfileLocation();
		File planfile = new File(temp,"plan.jpg");
		try
		{
			URL url = getClass().getResource("/at/grid/themis/special/grid/media/dummy_plan.jpg");
			Util.copy(url.openStream(), new java.io.FileOutputStream(planfile));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}

		CmsElement e = (CmsElement)project.createElement("plan");
		e.setAttributeValue("title", "Plan "+(ii+1));
		if (planfile.isFile()) ((CmsPlan)e).addPlanFile(planfile, null, null, new Date());
		return e;
	}
	
	public CmsElement createDummyLocation(long idplan, int ii)
	{
		CmsElement e = (CmsElement)project.createElement("location");
		e.setAttributeValue("title", "Gegenstand "+(ii+1));
		if (idplan>0) 
		{
			if (plan==null || plan.getId()!=idplan) plan = (CmsPlan)project.loadElement(idplan,project.getUser());
			GridGeometry geom = plan.getPlanExtent();
			int width = geom.getWidth();
			int height = geom.getHeight();
			
			e.getRelationAttribute("plan").add(idplan);
			// random position in plan
			double x = Math.random()*width;
			double y = Math.random()*height;
			SimpleGeometry g = new SimpleGeometry(1);
			g.add(x+geom.getCorner().x,y+geom.getCorner().y);
			e.setAttributeValue("position", g.toWKT());
		}
		
		return e;
	}

	public CmsElement createDummyObservation(long idlocation,int ii, boolean withImage)
	{
		CmsElement e = (CmsElement)project.createElement("observation");
		e.setAttributeValue("title", "Beobachtung "+(ii+1));
		e.getRelationAttribute("location").add(idlocation);
		
		if (withImage)
		{
			File f = new File(project.getTempfileLocation(),"dummy_foto.jpg");
			if (f.isFile())
			{
				e.getUploadAttribute("files").addUpload(f);
			}
		}

		return e;
	}
	
	//..........................................................................
	private void backupDatabase()
	{
		final String [] tables = (new String [] {"config","tdtauser","tdtauserlng","tkeydocumenttype","tkeydocumenttypelng","tkeylanguage","tkeylanguagelng","tkeylist1","tkeylist1lng","tkeylist2","tkeylist2lng","tkeyobservationtype","tkeyobservationtypelng","tkeyobstype","tkeyobstypelng","tkeypermissionlevel","tkeypermissionlevellng","tkeypriority","tkeyprioritylng","tkeyrepeat","tkeyrepeatlng","tkeytopic","tkeytopiclng","tkeyuploaddetail","tkeyuploaddetaillng","tkeyworkflowstatus","tkeyworkflowstatuslng","tdtadrawing","tdtaeleaction","tdtaeleactionlng","tdtaelecompany","tdtaelecompanylng","tdtaeleevent","tdtaeleeventlng","tdtaelefilter","tdtaelefilterlng","tdtaelehistory","tdtaelehistorylng","tdtaeleicon","tdtaeleiconlng","tdtaeleinfo","tdtaeleinfolng","tdtaelelocation","tdtaelelocationgroup","tdtaelelocationgrouplng","tdtaelelocationlng","tdtaelelocationtemplate","tdtaelelocationtemplatelng","tdtaelelog","tdtaeleloglng","tdtaelemeasuretemplate","tdtaelemeasuretemplatelng","tdtaelement","tdtaelementhistory","tdtaelementlng","tdtaelementlock","tdtaeleobservation","tdtaeleobservationlng","tdtaeleobservationtemplate","tdtaeleobservationtemplatelng","tdtaeleplan","tdtaeleplanfile","tdtaeleplanfilelng","tdtaeleplanlng","tdtaeleproject","tdtaeleprojectlng","tdtafileupload","tdtagroup","tdtagrouplng","tdtakeytablenames","tdtarelation","tdtasystemlog","treleventelement"});
		Connection conn = null;
findfk:	{
			ArrayList<String> foreignKeys = new ArrayList<>();
			try
			{
				File dbfile = new ThemisFileDialog("Datenbankdatei auswählen",ThemisFileDialog.DIALOGTYPE.OPEN,h2dbfile,h2dbfile,THEMIS.getDatabaseFilter(),null,false).getSelectedFile();
				if (dbfile==null) break findfk;
				h2dbfile = dbfile;
				String dbfileuri = dbfile.getAbsolutePath();
				dbfileuri = dbfileuri.replaceAll(".h2.db", "");
				final String dburi = "jdbc:h2:"+dbfileuri+";MV_STORE=FALSE;MVCC=FALSE";
				final Properties connectionProperties = new Properties();
				connectionProperties.setProperty("user", "themis");
				connectionProperties.setProperty("password", "DB_PASSWORD_PLACEHOLDER");
				conn = DriverManager.getConnection(dburi, connectionProperties);
				Statement stmt = conn.createStatement();
				for (String t : tables)
				{
					boolean tableExportOk = false;
					final File f = new File(dbfile.getParentFile(),"tables/"+t+".sql");
					final File f2 = new File(dbfile.getParentFile(),"tables2/"+t+".sql");
					f.getParentFile().mkdirs();
					f2.getParentFile().mkdirs();
					
					try
					{
						stmt.executeQuery("script to '"+f.getAbsolutePath()+"' table "+t);
						tableExportOk = true;
					}
					catch (Exception ex)
					{
						project.getLogger().severe("Error exporting table '"+t+"':"+ex.getMessage());
					}

					try
					{
						// rewrite the exported script; foreign keys are collected and written separately
						if (tableExportOk)
						{
							BufferedReader br = new BufferedReader(new FileReader(f));
							FileWriter fw = new FileWriter(f2);
							String ln = br.readLine();
							while (ln!=null)
							{
								ln = ln.replaceAll("CREATE SEQUENCE PUBLIC", "CREATE SEQUENCE IF NOT EXISTS PUBLIC");
								ln = ln.replaceAll("CREATE CACHED TABLE PUBLIC", "CREATE CACHED TABLE IF NOT EXISTS PUBLIC");
								if (ln.indexOf("FOREIGN KEY")>=0)
								{
									foreignKeys.add(ln);
								}
								else fw.write(ln+"\n");
								ln = br.readLine();
							}
							br.close();
							fw.close();
						}
					}
					catch (Exception ex)
					{
						project.getLogger().severe("Error writing original table '"+t+"':"+ex.getMessage());
					}

					if (!f2.exists())
					{
						project.getLogger().severe("Could not create table '"+f2.getName()+"'");
					}
				}
				
				// now write the collected foreign keys
				try
				{
					File f2 = new File(dbfile.getParentFile(),"tables2/fk.sql");
					FileWriter fw = new FileWriter(f2);
					for (String ln : foreignKeys) fw.write(ln+"\n");
					fw.close();

				}
				catch (Exception ex)
				{
					project.getLogger().severe("Error writing foreign keys:"+ex.getMessage());
				}
			}
			catch(SQLException ex)
			{
				project.getLogger().severe("SQL Error:"+ex.getMessage());
			}
			finally
			{
				if(conn != null)
				{
					try
					{
						conn.close();
					}
					catch(SQLException ex)
					{
						Exceptions.printStackTrace(ex);
					}
				}
			}
		}
	}
	
	//..........................................................................
	private void createUploads()
	{
		if (!project.isOpen()) return;
		
		File temp = project.getTempfileLocation();
		File planfile = new File(temp,"dummy_plan.jpg");
		File fotofile = new File(temp,"dummy_foto.jpg");
		File iconfilegif = new File(temp,"dummy_icon.gif");
		File iconfilepng = new File(temp,"dummy_icon.png");
		File iconfilejpg = new File(temp,"dummy_icon.jpg");
		try
		{
			Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_plan.jpg"),new java.io.FileOutputStream(planfile));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}
		try
		{
			Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_foto.jpg"),new java.io.FileOutputStream(fotofile));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}
		try
		{
			Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.gif"),new java.io.FileOutputStream(iconfilegif));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}
		try
		{
			Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.jpg"),new java.io.FileOutputStream(iconfilejpg));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}
		try
		{
			Util.copy(GridItPanel.class.getResourceAsStream("/at/grid/themis/special/grid/media/dummy_icon.png"),new java.io.FileOutputStream(iconfilepng));
		}
		catch (IOException ex) 
		{
			Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		String progressTitle = "Uploads erzeugen";
		BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() 
		{
			@Override
			public String run(ProgressHandle ph) 
			{
				ArrayList<UploadItem> allUploadItems = project.getDatastorage().getAllUploadItems();
				ph.switchToDeterminate(allUploadItems.size());
				int counter = 0;
				ph.setDisplayName("Uploads erstellen");
				ph.progress("Dummy-Dateien werden erstellt",counter);
loop:			for (UploadItem item : allUploadItems)
				{
					if (!item.getFile().isFile()) 
					{
						if (item.getId()==22) {int i =0;}
						String type = project.getDatastorage().getElementtypeById(item.getIdelement());
						if (type==null) continue loop;
						switch (type)
						{
						case "plan":
						case "planfile":
						{
							try { Util.copy(planfile,item.getFile()); } catch (IOException ex) { Exceptions.printStackTrace(ex); }
							break;
						}
						case "info":
						case "observation":
						case "location": 
						case "history":
						{
							try { Util.copy(fotofile,item.getFile()); } catch (IOException ex) { Exceptions.printStackTrace(ex); }
							break;
						}
						case "icon":
						{
							try
							{
								switch(Util.getFileExtension(item.getFile()).toLowerCase())
								{
								case "jpg":Util.copy(iconfilejpg,item.getFile());break;
								case "gif":Util.copy(iconfilegif,item.getFile());break;
								case "png":Util.copy(iconfilepng,item.getFile());break;
								default:
								}
							}
							catch (IOException ex) { Exceptions.printStackTrace(ex); }
							break;
						}
						default:
						}
					}
					ph.progress(counter++);
				}

				ph.finish();
				return null;
			}
		}, progressTitle,true);
	}
	
	ArrayList<String> tablesDone = new ArrayList<>();
	File h2dbfile = null;
	private void restoreDatabase()
	{

		Connection conn = null;
findfk:	{
			try
			{
				File dbfile = new ThemisFileDialog("Datenbankdatei auswählen",ThemisFileDialog.DIALOGTYPE.OPEN,h2dbfile,h2dbfile,THEMIS.getDatabaseFilter(),null,false).getSelectedFile();
				if (dbfile==null) break findfk;
				String dbfileuri = dbfile.getAbsolutePath();
				dbfileuri = dbfileuri.replaceAll(".h2.db", "");
				final String dburi = "jdbc:h2:"+dbfileuri+";MV_STORE=FALSE;MVCC=FALSE";
				final Properties connectionProperties = new Properties();
				connectionProperties.setProperty("user", "themis");
				connectionProperties.setProperty("password", "DB_PASSWORD_PLACEHOLDER");
				conn = DriverManager.getConnection(dburi, connectionProperties);
				Statement stmt = conn.createStatement();
				for (String t : new String [] {"config","tdtauser","tdtauserlng","tkeydocumenttype","tkeydocumenttypelng","tkeylanguage","tkeylanguagelng","tkeylist1","tkeylist1lng","tkeylist2","tkeylist2lng","tkeyobservationtype","tkeyobservationtypelng","tkeyobstype","tkeyobstypelng","tkeypermissionlevel","tkeypermissionlevellng","tkeypriority","tkeyprioritylng","tkeyrepeat","tkeyrepeatlng","tkeytopic","tkeytopiclng","tkeyuploaddetail","tkeyuploaddetaillng","tkeyworkflowstatus","tkeyworkflowstatuslng","tdtadrawing","tdtaeleaction","tdtaeleactionlng","tdtaelecompany","tdtaelecompanylng","tdtaeleevent","tdtaeleeventlng","tdtaelefilter","tdtaelefilterlng","tdtaelehistory","tdtaelehistorylng","tdtaeleicon","tdtaeleiconlng","tdtaeleinfo","tdtaeleinfolng","tdtaelelocation","tdtaelelocationgroup","tdtaelelocationgrouplng","tdtaelelocationlng","tdtaelelocationtemplate","tdtaelelocationtemplatelng","tdtaelelog","tdtaeleloglng","tdtaelemeasuretemplate","tdtaelemeasuretemplatelng","tdtaelement","tdtaelementhistory","tdtaelementlng","tdtaelementlock","tdtaeleobservation","tdtaeleobservationlng","tdtaeleobservationtemplate","tdtaeleobservationtemplatelng","tdtaeleplan","tdtaeleplanfile","tdtaeleplanfilelng","tdtaeleplanlng","tdtaeleproject","tdtaeleprojectlng","tdtafileupload","tdtagroup","tdtagrouplng","tdtakeytablenames","tdtarelation","tdtasystemlog","treleventelement","fk"})
				{
					try
					{
						tablesDone.add(t);
						final File f = new File(dbfile.getParentFile(),"tables/"+t+".sql");
						final File f2 = new File(dbfile.getParentFile(),"tables2/"+t+".sql");
						f.getParentFile().mkdirs();
						f2.getParentFile().mkdirs();
						stmt.executeUpdate("runscript from '"+f2.getAbsolutePath()+"'");
					}
					catch (SQLException ex)
					{
						Exceptions.printStackTrace(ex);
					}
				}
			}
			catch(SQLException ex)
			{
				Exceptions.printStackTrace(ex);
			}
			finally
			{
				if(conn != null)
				{
					try
					{
						conn.close();
					}
					catch(SQLException ex)
					{
						Exceptions.printStackTrace(ex);
					}
				}
			}
		}
	}
	
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        panelStandard = new JPanel();
        btnShowSQL = new JButton();
        btnDisableSpecialFeatures = new JButton();
        btnImportTemplates = new JButton();
        btnElementHistory = new JButton();
        btnSetWindowSize = new JButton();
        btnSetWindowSize1 = new JButton();
        jPanel9 = new JPanel();
        jLabel26 = new JLabel();
        fldUsernameNeu = new JTextField();
        btnSetUsernameNeu = new JButton();
        jPanel6 = new JPanel();
        jLabel31 = new JLabel();
        fldUpdatePhase = new JComboBox<>();
        fldAppVersion = new JTextField();
        jButton13 = new JButton();
        jLabel21 = new JLabel();
        panelData = new JPanel();
        jLabel5 = new JLabel();
        jLabel20 = new JLabel();
        jPanel2 = new JPanel();
        jLabel7 = new JLabel();
        fldCountBuilding = new JTextField();
        jLabel8 = new JLabel();
        fldCountPlan = new JTextField();
        jLabel3 = new JLabel();
        jLabel9 = new JLabel();
        fldCountLocation = new JTextField();
        jLabel1 = new JLabel();
        jLabel10 = new JLabel();
        fldCountObservation = new JTextField();
        jLabel2 = new JLabel();
        jLabel11 = new JLabel();
        fldCountEvent = new JTextField();
        jLabel16 = new JLabel();
        chkCreateWithFoto = new JCheckBox();
        jButton7 = new JButton();
        jButton8 = new JButton();
        jButton16 = new JButton();
        jPanel3 = new JPanel();
        jLabel13 = new JLabel();
        jLabel6 = new JLabel();
        fldProjectExportDate = new JTextField();
        btnProjectExport = new JButton();
        btnImportProject = new JButton();
        jPanel5 = new JPanel();
        jLabel19 = new JLabel();
        jButton18 = new JButton();
        jLabel4 = new JLabel();
        panelFunctions = new JPanel();
        jScrollPane3 = new JScrollPane();
        jPanel1 = new JPanel();
        btnCheckUploads = new JButton();
        jButton10 = new JButton();
        btnChangeToBsBuch = new JButton();
        jButton17 = new JButton();
        jButton19 = new JButton();
        btnMoveObservation = new JButton();
        jButton6 = new JButton();
        jPanel8 = new JPanel();
        jButton12 = new JButton();
        jCheckBox1 = new JCheckBox();
        jLabel22 = new JLabel();
        jPanel7 = new JPanel();
        jLabel18 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldRecoverIds = new JTextArea();
        btnRecoverIds = new JButton();
        btnOpenDemo = new JButton();
        jLabel27 = new JLabel();
        jPanel11 = new JPanel();
        btnCreateEmails = new JButton();
        jPanel10 = new JPanel();

        setLayout(new BorderLayout());

        jTabbedPane1.setMinimumSize(new Dimension(5, 74));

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

        btnSetWindowSize1.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSetWindowSize1, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnSetWindowSize1.text")); // NOI18N
        btnSetWindowSize1.setMinimumSize(new Dimension(5, 32));
        btnSetWindowSize1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetWindowSize1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelStandard.add(btnSetWindowSize1, gridBagConstraints);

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

        jPanel6.setLayout(new GridBagLayout());

        jLabel31.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel31, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel31.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(jLabel31, gridBagConstraints);

        fldUpdatePhase.setModel(new DefaultComboBoxModel<>(new String[] { "PREPARE", "INIT", "OPEN" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        jPanel6.add(fldUpdatePhase, gridBagConstraints);

        fldAppVersion.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldAppVersion.text")); // NOI18N
        fldAppVersion.setMinimumSize(null);
        fldAppVersion.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(fldAppVersion, gridBagConstraints);

        Mnemonics.setLocalizedText(jButton13, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton13.text_1")); // NOI18N
        jButton13.setMinimumSize(new Dimension(5, 32));
        jButton13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(jButton13, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelStandard.add(jPanel6, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel21, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel21.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        panelStandard.add(jLabel21, gridBagConstraints);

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

        jLabel20.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel20, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel20.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelData.add(jLabel20, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel7.text")); // NOI18N
        jLabel7.setMinimumSize(new Dimension(5, 5));
        jLabel7.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        fldCountBuilding.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountBuilding.text")); // NOI18N
        fldCountBuilding.setMinimumSize(new Dimension(5, 24));
        fldCountBuilding.setPreferredSize(new Dimension(87, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCountBuilding, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel8.text")); // NOI18N
        jLabel8.setMinimumSize(new Dimension(5, 16));
        jLabel8.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel8, gridBagConstraints);

        fldCountPlan.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountPlan.text")); // NOI18N
        fldCountPlan.setMinimumSize(new Dimension(5, 24));
        fldCountPlan.setPreferredSize(new Dimension(87, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCountPlan, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel3, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel9.text")); // NOI18N
        jLabel9.setMinimumSize(new Dimension(5, 16));
        jLabel9.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel9, gridBagConstraints);

        fldCountLocation.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountLocation.text")); // NOI18N
        fldCountLocation.setMinimumSize(new Dimension(5, 24));
        fldCountLocation.setPreferredSize(new Dimension(87, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCountLocation, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel10.text")); // NOI18N
        jLabel10.setMinimumSize(new Dimension(5, 16));
        jLabel10.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel10, gridBagConstraints);

        fldCountObservation.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountObservation.text")); // NOI18N
        fldCountObservation.setMinimumSize(new Dimension(5, 24));
        fldCountObservation.setPreferredSize(new Dimension(87, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCountObservation, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel2, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel11.text")); // NOI18N
        jLabel11.setMinimumSize(new Dimension(5, 16));
        jLabel11.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel11, gridBagConstraints);

        fldCountEvent.setText(NbBundle.getMessage(GridItPanel.class, "GridItPanel.fldCountEvent.text")); // NOI18N
        fldCountEvent.setMinimumSize(new Dimension(5, 24));
        fldCountEvent.setPreferredSize(new Dimension(87, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCountEvent, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel16, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel16.text")); // NOI18N
        jLabel16.setMinimumSize(new Dimension(5, 16));
        jLabel16.setPreferredSize(new Dimension(125, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel16, gridBagConstraints);

        Mnemonics.setLocalizedText(chkCreateWithFoto, NbBundle.getMessage(GridItPanel.class, "GridItPanel.chkCreateWithFoto.text")); // NOI18N
        chkCreateWithFoto.setMinimumSize(new Dimension(10, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(chkCreateWithFoto, gridBagConstraints);

        Mnemonics.setLocalizedText(jButton7, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton7.text")); // NOI18N
        jButton7.setMinimumSize(new Dimension(5, 32));
        jButton7.setPreferredSize(new Dimension(250, 32));
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jButton7, gridBagConstraints);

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

        jPanel3.setLayout(new GridBagLayout());

        jLabel13.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel13.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(jLabel13, gridBagConstraints);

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
        jPanel3.add(btnImportProject, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelData.add(jPanel3, gridBagConstraints);

        jPanel5.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelData.add(jPanel5, gridBagConstraints);

        jLabel19.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel19, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel19.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelData.add(jLabel19, gridBagConstraints);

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
        panelData.add(jLabel4, gridBagConstraints);

        jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelData.TabConstraints.tabTitle"), panelData); // NOI18N

        panelFunctions.setLayout(new BorderLayout());

        jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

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

        Mnemonics.setLocalizedText(jButton10, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton10.text")); // NOI18N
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

        Mnemonics.setLocalizedText(btnChangeToBsBuch, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnChangeToBsBuch.text")); // NOI18N
        btnChangeToBsBuch.setMinimumSize(null);
        btnChangeToBsBuch.setPreferredSize(null);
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

        Mnemonics.setLocalizedText(jButton19, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton18.text")); // NOI18N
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

        btnMoveObservation.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnMoveObservation, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnMoveObservation.text")); // NOI18N
        btnMoveObservation.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnMoveObservation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveObservationActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnMoveObservation, gridBagConstraints);

        Mnemonics.setLocalizedText(jButton6, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton6.text")); // NOI18N
        jButton6.setMinimumSize(null);
        jButton6.setPreferredSize(null);
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jButton6, gridBagConstraints);

        jPanel8.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(GridItPanel.class, "GridItPanel.jPanel8.border.title"))); // NOI18N
        jPanel8.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jButton12, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jButton12.text")); // NOI18N
        jButton12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel8.add(jButton12, gridBagConstraints);

        Mnemonics.setLocalizedText(jCheckBox1, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jCheckBox1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        jPanel8.add(jCheckBox1, gridBagConstraints);

        jLabel22.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel22, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel22.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel8.add(jLabel22, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jPanel8, gridBagConstraints);

        jPanel7.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(GridItPanel.class, "GridItPanel.jPanel7.border.title"))); // NOI18N
        jPanel7.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel18, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel18.text")); // NOI18N
        jLabel18.setMinimumSize(new Dimension(5, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(jLabel18, gridBagConstraints);

        jScrollPane1.setMinimumSize(new Dimension(10, 20));
        jScrollPane1.setPreferredSize(new Dimension(309, 83));

        fldRecoverIds.setColumns(20);
        fldRecoverIds.setRows(5);
        jScrollPane1.setViewportView(fldRecoverIds);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(jScrollPane1, gridBagConstraints);

        Mnemonics.setLocalizedText(btnRecoverIds, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnRecoverIds.text_1")); // NOI18N
        btnRecoverIds.setMinimumSize(null);
        btnRecoverIds.setPreferredSize(null);
        btnRecoverIds.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRecoverIdsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnRecoverIds, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jPanel7, gridBagConstraints);

        Mnemonics.setLocalizedText(btnOpenDemo, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnOpenDemo.text")); // NOI18N
        btnOpenDemo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenDemoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnOpenDemo, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel27, NbBundle.getMessage(GridItPanel.class, "GridItPanel.jLabel27.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(jLabel27, gridBagConstraints);

        jPanel11.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(GridItPanel.class, "GridItPanel.jPanel11.border.title"))); // NOI18N
        jPanel11.setLayout(new GridBagLayout());

        btnCreateEmails.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnCreateEmails, NbBundle.getMessage(GridItPanel.class, "GridItPanel.btnCreateEmails.text")); // NOI18N
        btnCreateEmails.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCreateEmails.setMinimumSize(null);
        btnCreateEmails.setPreferredSize(null);
        btnCreateEmails.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCreateEmailsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel11.add(btnCreateEmails, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jPanel11, gridBagConstraints);

        jPanel10.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(GridItPanel.class, "GridItPanel.jPanel10.border.title"))); // NOI18N
        jPanel10.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jPanel10, gridBagConstraints);

        jScrollPane3.setViewportView(jPanel1);

        panelFunctions.add(jScrollPane3, BorderLayout.CENTER);

        jTabbedPane1.addTab(NbBundle.getMessage(GridItPanel.class, "GridItPanel.panelFunctions.TabConstraints.tabTitle"), panelFunctions); // NOI18N

        add(jTabbedPane1, BorderLayout.CENTER);
    }// </editor-fold>

    private void btnRecoverIdsActionPerformed(ActionEvent evt)
    {
		String[] ids1 = fldRecoverIds.getText().split(",");
		String[] ids2 = fldRecoverIds.getText().split("\n");
		String[] ids = ids1.length>ids2.length?ids1:ids2;
		for (String id : ids)
		{
			try
			{
				ResultSet rs = app.getProject().getDatastorage().executeQueryForResultSet("select h.*,el.title from tdtaelementhistory AS h LEFT JOIN tdtaelementlng AS el ON (h.idelement=el.idelement) WHERE h.idelement="+id+" ORDER BY savedate DESC LIMIT 1",true);
				if (rs.next())
				{
					String xml = Util.inflate(rs.getBytes("data"));
					if (xml!=null) 
					{
						CmsElement ele = app.getProject().loadElement(Long.parseLong(id),app.getProject().getUser());
						ele.update(xml);
						ele.save();
					}
					else project.getLogger().warning("No XML found for ID "+id);
				}
				else project.getLogger().warning("No record found for ID "+id);
				app.getProject().getDatastorage().closeResultSet(rs);
			}
			catch (SQLException ex)
			{
				Exceptions.printStackTrace(ex);
			}
		}
    }
	
    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
		app.getProject().getLogger().setLevel(Level.ALL);
		app.getProject().getLogger().setLevel(Level.FINE);
		app.setPerformancetest(true);
    }

    private void btnMoveObservationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMoveObservationActionPerformed
		final ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
		ThemisTaskWithDialog.createTaskWithCounterAndCancel("Beobachtungen werden migriert", (ph) -> 
		{
			ph.switchToDeterminate(ids.size());
			for (long id : ids)
			{
				CmsObservation obs = (CmsObservation)project.loadElement(id, project.getUser());
				CmsLocation loc = project.createLocation(-1L);
				loc.setAttributeValue("title", obs.getTitle());
				loc.save();
				obs.setLocation(loc);
				obs.save();
				ph.increaseProgress(1);
			}
		});
		
    }//GEN-LAST:event_btnMoveObservationActionPerformed

    private void jButton18ActionPerformed1(ActionEvent evt) {//GEN-FIRST:event_jButton18ActionPerformed1
    }//GEN-LAST:event_jButton18ActionPerformed1

    private void btnImportProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportProjectActionPerformed
		if (!ThemisApplication.getInstance().isProjectOpen()) return;

		File f = new ThemisFileDialog("Ordner auswählen, der importiert werden soll",ThemisFileDialog.DIALOGTYPE.DIRECTORY,null,null,null,null,false).getSelectedFile();
		if (f!=null)
		{
			ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projekt importieren", (ph) -> 
			{
			ThemisFile.importProject(f, ph);
			});
		}
    }//GEN-LAST:event_btnImportProjectActionPerformed

    private void btnProjectExportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProjectExportActionPerformed

		File f = new ThemisFileDialog("Export-Ordner auswählen",ThemisFileDialog.DIALOGTYPE.DIRECTORY,null,null,null,null,false).getSelectedFile();
		if (f!=null)
		{
			ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projekt exportieren", (ph) -> 
			{
			try
			{
				Date dt = Util.parseDate(fldProjectExportDate.getText(), Util.DATE_READ, TimeZone.getDefault());
				if (!ThemisFile.exportProject(f,dt,ph))
					Dialogs.getInstance().showErrorDialog("Nicht alle Dateien des Projekts konnten exportiert werden");
			}
			catch (ParseException ex)
			{}
			});
		}
    }//GEN-LAST:event_btnProjectExportActionPerformed
	
    private void btnElementHistoryActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnElementHistoryActionPerformed
		if (app.getProject().isOpen())
		{
			ArrayList<Long> ids = project.getSelectionManager().getSelectedObservationIds();
			ElementHistoryPanel p;
			if (!ids.isEmpty())
				p = new ElementHistoryPanel(app.getProject().getDatastorage(), ids.get(0));
			else
				p = new ElementHistoryPanel(app.getProject().getDatastorage());
			p.showDialog();
		}
		else
		{
			Dialogs.getInstance().showWarningDialog("no project open");
		}
    }//GEN-LAST:event_btnElementHistoryActionPerformed

    private void btnImportTemplatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportTemplatesActionPerformed
		TemplateImportTarget target = new TemplateImportTarget();
		ImportWizard2 panel = new ImportWizard2(target);
		try 
		{
			panel.showDialog();
		}
		catch (Exception ex) 
		{
			ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
		}
    }//GEN-LAST:event_btnImportTemplatesActionPerformed

    private void btnDisableSpecialFeaturesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDisableSpecialFeaturesActionPerformed
		LicenseUtils.setNoSpecificClient();
		ThemisLicense.simulateClient = true;
    }//GEN-LAST:event_btnDisableSpecialFeaturesActionPerformed

    private void btnShowSQLActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowSQLActionPerformed
		if (app.getProject().isOpen())
		{
			new SQLQueryPanel(app.getProject().getDatastorage()).showDialog(false);
		}
		else
		{
			Dialogs.getInstance().showWarningDialog("no project open");
		}
    }//GEN-LAST:event_btnShowSQLActionPerformed

    private void jButton16ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton16ActionPerformed

		File f = new ThemisFileDialog("Datenbank-Sicherung auswählen",ThemisFileDialog.DIALOGTYPE.OPEN,null,null,null,null,false).getSelectedFile();
		File f2 = null;
		if (f!=null)
			f2 = new ThemisFileDialog("Projektordner wählen",ThemisFileDialog.DIALOGTYPE.DIRECTORY,f.getParentFile().getParentFile(),null,null,null,false).getSelectedFile();
		
		if (f!=null && f2!=null)
		{
			ThemisApplication.getInstance().getProject().restoreDatabase(f,f2);
		}
    }//GEN-LAST:event_jButton16ActionPerformed

    private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
		backupDatabase();
    }//GEN-LAST:event_jButton8ActionPerformed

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

    private void jButton13ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton13ActionPerformed
	String v = fldAppVersion.getText();
	int appversion = Util.parseInt(v,-1);
	if (appversion>0)
	{
		String phase = (String)fldUpdatePhase.getSelectedItem();
		switch (phase)
		{
		case "PREPARE":ThemisProjectUpdater.getInstance().executeUpdate(ThemisProjectUpdater.Phase.PREPARE, appversion,null);break;
		case "INIT":ThemisProjectUpdater.getInstance().executeUpdate(ThemisProjectUpdater.Phase.INIT, appversion,null);break;
		case "OPEN":ThemisProjectUpdater.getInstance().executeUpdate(ThemisProjectUpdater.Phase.OPEN, appversion,null);break;
		default:
		}
	}
    }//GEN-LAST:event_jButton13ActionPerformed
	
    private void btnSetUsernameNeuActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetUsernameNeuActionPerformed
		String name = fldUsernameNeu.getText();
		if (!"".equals(name.trim()))
		{
			project.setUser(name);
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.THEMIS_INITIALISATION_DONE);
		}
    }//GEN-LAST:event_btnSetUsernameNeuActionPerformed

    private void btnSetWindowSizeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetWindowSizeActionPerformed
   
		java.awt.Frame f = org.openide.windows.WindowManager.getDefault().getMainWindow();
		double w=java.awt.Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		double h=java.awt.Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		
		System.out.println("-");
		System.out.println("Location: "+f.getLocation());
		System.out.println("LocationOnScreen: "+f.getLocationOnScreen());
		System.out.println("Screen: "+java.awt.Toolkit.getDefaultToolkit().getScreenSize());
		System.out.println("Frame before: "+f.getSize());
		int d = 8;
		int tw = 1920;
		int th = 1080;
		int fw = (int)w + 2*d;
		int fh = (th*fw/tw);
		f.setSize(fw,fh);
		f.setLocation(-d, 0);
		System.out.println("Frame after: "+f.getSize());
    }//GEN-LAST:event_btnSetWindowSizeActionPerformed
	
	
    private void btnOpenDemoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenDemoActionPerformed
	ThemisTaskWithDialog.createTask("Aktualisierung", (ph) -> 
	{
	UpdateManager updater = new UpdateManager();
	updater.checkAndUpdateJRE(false);
	});
    }//GEN-LAST:event_btnOpenDemoActionPerformed

    private void btnSetWindowSize1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetWindowSize1ActionPerformed
	DemoPackManager.getInstance().setUrlBase("https://update.software-vendor.example/vorlagenbeta/");
	DemoPackManager.getInstance().checkForUpdates();
    }//GEN-LAST:event_btnSetWindowSize1ActionPerformed

    private void btnCreateEmailsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateEmailsActionPerformed
		new HtmlMailPanel().showDialog();
    }//GEN-LAST:event_btnCreateEmailsActionPerformed

    private void btnChangeToBsBuchActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnChangeToBsBuchActionPerformed
	project.setProjectProperty("license.level", "5");
    }//GEN-LAST:event_btnChangeToBsBuchActionPerformed

    private void jButton17ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton17ActionPerformed
	final ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
	ThemisTaskWithDialog.createTaskWithCounterAndCancel("Koordinaten werden korrigiert", (ph) -> CmsLocation.reapplyPlanCalibration(project, ids, ph));
    }//GEN-LAST:event_jButton17ActionPerformed

    private void jButton18ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton18ActionPerformed
		new CommandFxPanel().showAsSwingDialog(THEMIS.getMainWindow());
    }//GEN-LAST:event_jButton18ActionPerformed
	
    private void jButton10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton10ActionPerformed
		WhatsNew.show(THEMIS.getMainWindow(), true);
    }//GEN-LAST:event_jButton10ActionPerformed

    private void btnCheckUploadsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCheckUploadsActionPerformed
		if (project.isOpen())
		{
			project.createStatistics();

			StatisticsFxWizard w = new StatisticsFxWizard(project.getThemisFolder());
			w.showAsSwingDialog(THEMIS.getMainWindow());
		}
    }//GEN-LAST:event_btnCheckUploadsActionPerformed

    private void jButton12ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
		final ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
		ThemisTaskWithDialog.createTaskWithCounterAndCancel("Vorlagen verknüpfen", (ph) -> 
		{
		TemplateUtils.assignLocationToTemplate(ids, jCheckBox1.isSelected(),ph);
		});
    }//GEN-LAST:event_jButton12ActionPerformed

	//........................................................
	private void updateAllTablesRemoveChar()
	{
		ThemisApplication.getLogger().info("starting with tdtaElementLng ...");
		int count = updatetable("tdtaelementlng","summary");
		ThemisApplication.getLogger().info("... tdtaElementLng done, "+count+" replaced");
		
		ThemisApplication.getLogger().info("starting with tdtaeleobservation ...");
		count = updatetable("tdtaeleobservation","description");
		ThemisApplication.getLogger().info("... tdtaeleobservation done, "+count+" replaced");
		
		ThemisApplication.getLogger().info("starting with tdtaelehistory ...");
		count = updatetable("tdtaelehistory","description");
		ThemisApplication.getLogger().info("... tdtaelehistory done, "+count+" replaced");
		
		ThemisApplication.getLogger().info("starting with tdtaeleobservationtemplate ...");
		count = updatetable("tdtaeleobservationtemplate","description");
		ThemisApplication.getLogger().info("... tdtaeleobservationtemplate done, "+count+" replaced");
	}
	private int updatetable(String tbl, String fld)
	{
		DataStorage ds = project.getDatastorage();
		String sql = "SELECT idelement,"+fld+" FROM "+tbl+" WHERE "+fld+" LIKE '%\u0002%'";
		List<DataRecord> recs = ds.executeQuery(sql,true).getResult();
		int count = 0;
		for (DataRecord rec : recs)
		{
			long id = rec.getLong("idelement");
			String s = rec.getString(fld);
			int l1 = s.length();
			s = s.replaceAll("\u0002","");
			int l2 = s.length();
			if (l2<l1)
			{
				count++;
				ds.executeUpdate("UPDATE "+tbl+" SET "+fld+" = "+Util.toSqlString(s)+" WHERE idelement="+id,false);
			}
			int i = 1;
		}
		
		return count;
	}

	private String getFolderContent(File f, int level)
	{
		Timer t = Timer.start();
		StringBuilder sb = new StringBuilder();
		System.out.println("Searching folder "+f.getAbsolutePath()+" ...");
		// subfolders that contain no statistics file
		File[] files = f.listFiles(pathname -> pathname.isDirectory() && !new File(pathname,"statistics.properties").exists());
		if (files!=null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				if (level<1) getFolderContent(file,level+1);
			}
			sb.append("... found "+files.length+" files at "+f.getAbsolutePath()+" in "+t.end()+" ms").append("\n");
		}
		return sb.toString();
	}

	private String getFolderContent2(File f, int level)
	{
		Timer t = Timer.start();
		StringBuilder sb = new StringBuilder();
		sb.append("Searching folder "+f.getAbsolutePath()+" ...").append("\n");
		// subfolders that are not project folders
		File[] files = f.listFiles(pathname -> pathname.isDirectory() && !ThemisProject.isProjectFolder(pathname));
		if (files!=null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				sb.append("found file "+file.getName()).append("\n");
				if (level<1) getFolderContent(file,level+1);
			}
			sb.append("... found "+files.length+" files at "+f.getAbsolutePath()+" in "+t.end()+" ms").append("\n");
		}
		return sb.toString();
	}

	private Properties getProperties(ZipFile zip, ZipEntry entry) throws IOException
	{
		InputStream inputStream = zip.getInputStream(entry);
		Properties props = new Properties();
		props.load(inputStream);
		inputStream.close();
		return props;
	}

	private Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException
	{
		InputStream inputStream = zip.getInputStream(entry);
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(inputStream);
		return doc;
	}

	private CmsElement createElement(ZipFile zip, ZipEntry entry) throws IOException, JDOMException
	{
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
		CmsElement e = project.createElement(doc, project.getUser());
		return e;
	}

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnChangeToBsBuch;
    private JButton btnCheckUploads;
    private JButton btnCreateEmails;
    private JButton btnDisableSpecialFeatures;
    private JButton btnElementHistory;
    private JButton btnImportProject;
    private JButton btnImportTemplates;
    private JButton btnMoveObservation;
    private JButton btnOpenDemo;
    private JButton btnProjectExport;
    private JButton btnRecoverIds;
    private JButton btnSetUsernameNeu;
    private JButton btnSetWindowSize;
    private JButton btnSetWindowSize1;
    private JButton btnShowSQL;
    private JCheckBox chkCreateWithFoto;
    private JTextField fldAppVersion;
    private JTextField fldCountBuilding;
    private JTextField fldCountEvent;
    private JTextField fldCountLocation;
    private JTextField fldCountObservation;
    private JTextField fldCountPlan;
    private JTextField fldProjectExportDate;
    private JTextArea fldRecoverIds;
    private JComboBox<String> fldUpdatePhase;
    private JTextField fldUsernameNeu;
    private JButton jButton10;
    private JButton jButton12;
    private JButton jButton13;
    private JButton jButton16;
    private JButton jButton17;
    private JButton jButton18;
    private JButton jButton19;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JCheckBox jCheckBox1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel13;
    private JLabel jLabel16;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel26;
    private JLabel jLabel27;
    private JLabel jLabel3;
    private JLabel jLabel31;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane1;
    private JPanel panelData;
    private JPanel panelFunctions;
    private JPanel panelStandard;
    // End of variables declaration//GEN-END:variables
}
