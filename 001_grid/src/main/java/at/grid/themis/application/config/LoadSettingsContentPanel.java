/*
 * Swing panel in which an administrator picks a project template file (from the configured list, a
 * file dialog or by dropping it on the panel), sees how many items of each content kind it holds,
 * and imports the ticked kinds. Choosing a file sets templateFile and calls populate. For a
 * .themis file, populate analyses it through a ThemisFile kept in tf; for any other valid file it
 * uses TemplateXlsFile. It then enables one checkbox per kind and shows that kind's count. The
 * load button checks the choice, then loadTemplate runs loadAndApplyTemplate inside a progress
 * task, once for the open project or once per folder of the update list. After an import, the
 * template and attribute edit permissions include the current user, and templates absent from the
 * file can be deleted.
 */
package at.grid.themis.application.config;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateXlsFile;
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.JDOMException;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Holds the chosen file and the analysis result between populate and the load step, so the two
 * must see the same templateFile.
 */
public class LoadSettingsContentPanel extends ThemisPanel {

	/**
	 * The file that both populate and the load step act on. It is set by the third constructor, by
	 * a list selection (null when the selection is cleared) or by addTemplate.
	 */
	File templateFile=null;
	/**
	 * Set true once an import has read the file without error. Nothing here resets it, so it stays
	 * true after a later failed load.
	 */
	private boolean loaded=false;
	/**
	 * Folders to update one after another; when null or empty, the template goes into the project
	 * that is already open.
	 */
	private ArrayList<ThemisFolder> updateList=null;
	/**
	 * Created by populate for .themis files, so loadAndApplyTemplate can reuse the analysed
	 * instance; a .themis load creates one only if it is still null.
	 */
	private ThemisFile tf=null;
	
	public LoadSettingsContentPanel() {
		// Must run first: the checkbox and list fields are null until initComponents creates them,
		// and setCheckboxIcon and populateTemplateList both use them.
		initComponents();
		THEMIS.setCheckboxIcon(chkContacts,chkDeleteMissing,chkDocuments,chkForms,
				chkIcons,chkLists,chkMatchByTitle,
				chkReportTemplates,chkSettings,
				chkTemplates);
		
		populateTemplateList();
		
		// Files dropped anywhere on the panel go through addTemplate, the same path as the
		// file-chooser button, so they are checked and analysed there.
		new DropTarget(this, 
				new ThemisDropTargetListener(false,false) {

					@Override
					public void dropFileAction(File f, DropTargetDropEvent event) {
						addTemplate(f);
					}
				});
	}
	
	public LoadSettingsContentPanel(ArrayList<ThemisFolder> updateList) {
		// Chains to the no-argument constructor, so components, list and drop target exist before
		// the update list is stored.
		this();
		this.updateList=updateList;
	}
	
	/**
	 * Starts with the given template file already chosen; populate analyses it.
	 */
	public LoadSettingsContentPanel(File templateFile, ArrayList<ThemisFolder> updateList) {
		this(updateList);
		// Stored after the chained constructors; they fill the list but select nothing, so no list
		// event overwrites this value.
		this.templateFile=templateFile;
	}
	
	public void populateTemplateList() {
		// The cast holds because initComponents installs a DefaultListModel on lstTemplates;
		// clearing first keeps repeated calls from listing a template twice.
		DefaultListModel<FileInfo> m=(DefaultListModel<FileInfo>)lstTemplates.getModel();
		m.clear();
		app.getSystemSettings().getProjectTemplates().stream().forEach(fi -> m.addElement(fi));
	}
	
	@Override
	public void populate(ProgressHandler ph) {
		// setAll(true) and then setAllEnabled(false) leaves all eight content boxes disabled and
		// unticked. The count calls below re-enable only the kinds the file contains, without
		// ticking them, so the user opts in per kind or with the all button.
		setAll(true);
		setAllEnabled(false);
		// With no file or an invalid one, every content box stays disabled and unticked, and
		// fldName keeps its previous text.
		if (templateFile!=null && DemoPackManager.isValidTemplateFile(templateFile)) {
			fldName.setText(templateFile.getName());
			// The extension test ignores case, so a name ending in .THEMIS also takes this branch;
			// every other valid file goes to TemplateXlsFile.
			if (templateFile.getName().toLowerCase().endsWith(".themis")) {
				// The handler lets the analysis report progress; when the list listener triggers
				// populate it is null.
				tf=new ThemisFile(ph);
				tf.analyseThemisFile(templateFile);
				populateCheckbox(chkTemplates, "Textvorlagen",tf.getCountTemplate());
				// The boxes were just unticked, so chkTemplates is not selected here and this
				// disables and unticks both sub-options.
				setCheckboxEnabled(chkDeleteMissing, chkTemplates.isSelected());
				setCheckboxEnabled(chkMatchByTitle, chkTemplates.isSelected());
				populateCheckbox(chkForms, "Formulare",tf.getCountForm());
				populateCheckbox(chkIcons, "Icons",tf.getCountIcon());
				populateCheckbox(chkContacts, "Kontakte",tf.getCountContact());
				populateCheckbox(chkDocuments, "Dokumente",tf.getCountDocument());
				populateCheckbox(chkReportTemplates, "Protokollvorlagen / Tabellen",tf.getCountReportTemplate());
				// Select lists and settings are only present or absent rather than counted, so
				// they use the boolean overload.
				populateCheckbox(chkLists, "Auswahllisten",tf.hasKeytables());
				populateCheckbox(chkSettings, "Attribute, Darstellung, allg. Einstellungen",tf.hasSettings());
			} else {
				// Analysed anew on every populate and not kept, unlike tf; loadAndApplyTemplate
				// builds another instance for the actual load.
				TemplateXlsFile m=new TemplateXlsFile(app,project);
				m.analyseTemplateFile(templateFile);
				populateCheckbox(chkTemplates, "Textvorlagen",m.getCountTemplate());
				// Enables the sub-options directly when templates exist. The last line of populate
				// then disables and unticks chkDeleteMissing again while chkTemplates is unticked,
				// whereas chkMatchByTitle keeps the state set here.
				if (m.getCountTemplate()>0) {
					chkDeleteMissing.setEnabled(true);
					chkMatchByTitle.setEnabled(true);
				}
				populateCheckbox(chkForms, "Formulare",m.getCountForm());
				populateCheckbox(chkIcons, "Icons",m.getCountIcon());
				populateCheckbox(chkContacts, "Kontakte",m.getCountContact());
				populateCheckbox(chkDocuments, "Dokumente",m.getCountDocument());
				populateCheckbox(chkReportTemplates, "Protokollvorlagen",m.getCountReportTemplate());
				populateCheckbox(chkLists, "Auswahllisten",m.hasKeytables());
				populateCheckbox(chkSettings, "Attribute, Darstellung, allg. Einstellungen",m.hasSettings());
			}
			
		}
		// Runs on every path, including no file, so chkDeleteMissing always ends up following
		// chkTemplates' selection.
		setCheckboxEnabled(chkDeleteMissing, chkTemplates.isSelected());
	}
	
	/**
	 * Example: count 0 disables and unticks the box and shows "Icons  [0]"; count 12 enables it,
	 * leaves its tick as it was and shows "Icons  [12]".
	 */
	private void populateCheckbox(JCheckBox chk,String lbl,int count) {
		setCheckboxEnabled(chk,count>0);
		chk.setText(lbl+"  ["+count+"]");
	}
	
	/**
	 * Sets the enabled state directly instead of through setCheckboxEnabled, so disabling here
	 * does not clear a tick; populate has cleared all ticks beforehand. The label shows JA when
	 * present and - when absent.
	 */
	private void populateCheckbox(JCheckBox chk,String lbl,boolean flg) {
		chk.setEnabled(flg);
		chk.setText(lbl+"  ["+(flg?"JA":"-")+"]");
	}

	/**
	 * Has no body; loadTemplate calls it before importing, so work added here would run ahead of
	 * the load.
	 */
	@Override
	public void apply() {
	}
	
	/**
	 * Covers the eight content kinds only; the two template sub-options are driven by
	 * chkTemplates' item listener instead. A disabled box ends unticked whatever flg says.
	 */
	public void setAll(boolean flg) {
		setCheckboxSelected(chkTemplates,flg);
		setCheckboxSelected(chkIcons,flg);
		setCheckboxSelected(chkForms,flg);
		setCheckboxSelected(chkSettings,flg);
		setCheckboxSelected(chkLists,flg);
		setCheckboxSelected(chkContacts,flg);
		setCheckboxSelected(chkDocuments,flg);
		setCheckboxSelected(chkReportTemplates,flg);
	}
	
	/**
	 * Disabling also unticks through setCheckboxEnabled, so false leaves none of the eight
	 * selected.
	 */
	public void setAllEnabled(boolean flg) {
		setCheckboxEnabled(chkTemplates,flg);
		setCheckboxEnabled(chkIcons,flg);
		setCheckboxEnabled(chkForms,flg);
		setCheckboxEnabled(chkSettings,flg);
		setCheckboxEnabled(chkLists,flg);
		setCheckboxEnabled(chkContacts,flg);
		setCheckboxEnabled(chkDocuments,flg);
		setCheckboxEnabled(chkReportTemplates,flg);
	}
	
	private void setCheckboxSelected(JCheckBox chk,boolean flg) {
		// Keeps the rule that this path never ticks a disabled box.
		if (chk.isEnabled()) chk.setSelected(flg);
		else chk.setSelected(false);
	}
	
	private void setCheckboxEnabled(JCheckBox chk,boolean flg) {
		chk.setEnabled(flg);
		// Unticking on disable keeps a greyed-out box from still counting as chosen when checks
		// read only isSelected.
		if (!flg) chk.setSelected(false);
	}

	/**
	 * Clearing the list selection fires lstTemplatesValueChanged if an entry was selected; that
	 * resets templateFile to null and repopulates. templateFile is assigned only afterwards, so
	 * the added file wins. An invalid file only shows the error, leaving templateFile as the
	 * listener or earlier code left it.
	 */
	private void addTemplate(File f) {
		if (f!=null) {
			lstTemplates.clearSelection();
			FileInfo fi=new FileInfo(f);
			if (DemoPackManager.isValidTemplateFile(f)) {
				templateFile=fi.getFile();
				populate();
			} else {
				app.getDialog().showErrorDialog("Die Datei '"+f.getName()+"' ist keine gültige Projektvorlage!");
			}
		}
	}
	
	/**
	 * Two modes. With an update list, each folder is opened, loaded and closed in turn inside one
	 * cancellable task; otherwise the template goes into the currently open project.
	 */
	private void loadTemplate() {
		apply();
		if (updateList!=null && !updateList.isEmpty()) {
			// Batch mode opens every folder itself, so it does not start at all while a project is
			// open.
			if (project.isOpen()) {
				// already open project
				return;
			}
			// Filled inside the task and shown together once createTaskWithCounterAndCancel
			// returns.
			ArrayList<String> errors=new ArrayList<>();
			ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.update-projecttemplate", ph -> {
				// Sized one above the folder count, and the counter advances only for unlocked
				// folders. With 3 folders and 1 locked, the bar reaches 2 of 4.
				ph.switchToDeterminate(updateList.size()+1);
				int counter=0;
				for (ThemisFolder themis : updateList) {
					// A locked folder is skipped before opening and adds an error line; the
					// counter does not move for it.
					if (themis.hasProjectLock()) {
						errors.add(project.getResourceText("error.project-locked-cannot-open",themis.getFolderName()));
						continue;
					}
					ph.progress("Projekt '"+themis.getFolderName()+"' wird aktualisiert", ++counter);
					try {
						project.getLogger().info("... updating project "+themis.getProjectFolder().getAbsolutePath());
						// Success is judged by isOpen afterwards, not by an exception from this
						// call.
						project.openProject(themis, true,null);
						if (!project.isOpen()) {
							errors.add(project.getResourceText("error.project-cannot-open",themis.getFolderName()));
							continue;
						} 
						// Repeats the check in loadAndApplyTemplate so that a refusal is reported
						// as an error. The project is closed here because continue skips the
						// shared close below.
						if (!app.isUserAdministrator()) {
							errors.add(project.getResourceText("error.project-no-admin-permission",themis.getFolderName()));
							project.close(new Closing().withoutAsking().withoutTrigger(), null);
							continue;
						} 
						// The null handler keeps the per-folder load off the batch progress bar.
						// The same templateFile and checkbox choices apply to every folder.
						loadAndApplyTemplate(templateFile, null);
					} catch (Exception e) {
						// A failure in this folder is recorded with its message and the loop moves
						// on to the next one.
						errors.add("Projekt '"+themis.getFolderName()+"': "+e.getMessage());
					} 
					// Reached after a successful load or a caught exception; the continue branches
					// above skip it, and the admin branch has closed the project itself. The
					// project is closed without asking, export or trigger.
					app.getProject().close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
					// Cancellation is checked only after the current folder is closed, so
					// cancelling never leaves a folder open on this path.
					if (ph.isCancelled()) return; 
				}
			});
			if (!errors.isEmpty()) {
				// Example: errors A and B give "- A<br>- B".
				Dialogs.getInstance().showErrorDialog("- "+String.join("<br>- ", errors));
			}
		} else {
			ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projektvorlage wird geladen", ph -> {
				// The task's handler is used only if tf is still null and a .themis load has to
				// create it.
				loadAndApplyTemplate(templateFile, ph);
			});
		}
	}
	
	/**
	 * Both callers shown pass the templateFile field, so the parameter and this.templateFile are
	 * the same file there. Returns without any change when no project is open or the user is not
	 * an administrator.
	 */
	private void loadAndApplyTemplate(File templateFile,ProgressHandler ph) {
		if (!project.isOpen()) {
			// no project available!
			return;
		} 
		if (!app.isUserAdministrator() ) {
			// no permissions
			return;
		} 
		
		if (DemoPackManager.isValidTemplateFile(this.templateFile)) {

			// Read once up front; it counts only while the box is enabled, which needs
			// chkTemplates ticked.
			boolean deleteMissing=chkDeleteMissing.isEnabled() && chkDeleteMissing.isSelected();
			
			ArrayList<Long> missing=null;
			if (this.templateFile.getName().toLowerCase().endsWith(".themis")) {
				try {
					// Reuses tf when populate left one; otherwise it creates a new one with the
					// handler passed to this method.
					if (tf==null) tf=new ThemisFile(ph);
					tf.setAsProjectTemplate();
					// Each flag needs its box both enabled and ticked, so a kind the file lacks is
					// never requested.
					tf.setWithTemplates(chkTemplates.isEnabled() && chkTemplates.isSelected());
					tf.setWithIcons(chkIcons.isEnabled() && chkIcons.isSelected());
					tf.setWithReportTemplates(chkReportTemplates.isEnabled() && chkReportTemplates.isSelected());
					tf.setWithContacts(chkContacts.isEnabled() && chkContacts.isSelected());
					tf.setWithDocuments(chkDocuments.isEnabled() && chkDocuments.isSelected());
					tf.setWithForms(chkForms.isEnabled() && chkForms.isSelected());
					tf.setWithKeytables(chkLists.isEnabled() && chkLists.isSelected());
					tf.setWithSettings(chkSettings.isEnabled() && chkSettings.isSelected());
					// A cancelled or failed read returns before loaded is set and before
					// permissions or deletions are touched.
					ThemisFileImportSummary result=tf.loadFromFile(templateFile, null,true);
					if (result.isCancelled()) return;
					if (result.hasError()) {
						app.getDialog().showErrorDialog("Fehler beim Lesen der *.themis Datei: "+project.getResourceText(result.getError()));
						return;
					}
					loaded=true;
					if (deleteMissing) {
						// Collects the ids of all elements of the four named types visible to the
						// current user; these are compared with the template ids the import
						// reported.
						CmsBasicSearch s=new CmsBasicSearch(project, project.getUser(), "locationgroup","locationtemplate","observationtemplate","measuretemplate");
						ArrayList<Long> idsInDatabase=s.search().getResultIds();
						ArrayList<Long> idsInFile=result.getTemplateIds();
						missing=new ArrayList<>();
						// Example: database ids [10, 11, 12] and file ids [11] give missing [10,
						// 12]. contains scans the list, so the cost grows with both sizes.
						for (long id : idsInDatabase) {
							if (!idsInFile.contains(id)) missing.add(id);
						}
					}
				} catch (IOException | JDOMException ex) {
					// On a read or parse exception the trace is printed, missing stays null and
					// loaded stays false, but the permission step below still runs.
					ex.printStackTrace();
				}
			} else {
				// Built afresh for the load, separate from the instance populate analysed.
				TemplateXlsFile m=new TemplateXlsFile(app,project);
				m.setWithTemplates(chkTemplates.isEnabled() && chkTemplates.isSelected());
				m.setWithIcons(chkIcons.isEnabled() && chkIcons.isSelected());
				m.setWithContacts(chkContacts.isEnabled() && chkContacts.isSelected());
				m.setWithDocuments(chkDocuments.isEnabled() && chkDocuments.isSelected());
				m.setWithKeytables(chkLists.isEnabled() && chkLists.isSelected());
				m.setWithSettings(chkSettings.isEnabled() && chkSettings.isSelected());
				// The loader reads the title matching from the settings.
				settings.setTemplateMatchByTitle(chkMatchByTitle.isEnabled() && chkMatchByTitle.isSelected());
				m.loadTemplatesFromXls(templateFile);
				// This branch sets loaded without a cancel or error check, since
				// loadTemplatesFromXls returns nothing to inspect here.
				loaded=true;
				if (deleteMissing) {
					// The loader itself works out which templates the file lacks.
					missing=m.getMissingTemplateIds();
				}
			}
			
			// Ensures the importing user can still edit templates and attributes afterwards. An
			// empty value is treated as "*"; any other value is a comma list whose names are
			// compared after trimming.
			String permission=settings.getPermissionEditTemplates();
			if ("".equals(permission)) permission="*";
			if (!"*".equals(permission)) {
				String[] usernames=permission.split(",");
				boolean foundSelf=false;
				String self=project.getUser().getUsername();
				for (String username : usernames) {
					// Example: "u1, u2" with the user u3 finds no match, so the value becomes "u1,
					// u2,u3".
					if (username.trim().equals(self)) {
						foundSelf=true;
						break;
					}
				}
				if (!foundSelf) {
					permission+=","+self;
				}
			}
			// Both permissions are set to the same value, overwriting the earlier attribute
			// permission with the template one.
			settings.setPermissionEditTemplates(permission);
			settings.setPermissionEditAttributes(permission);
			
			// The null check covers the .themis path when reading threw before missing was built.
			if (deleteMissing && missing!=null) {
				project.getLogger().info("... deleting "+missing.size()+" entries");
				for (long id:missing) {
					// Each id is removed one at a time under the current user.
					CmsElement.remove(project, id, project.getUser());
				}
			}
			
		}
	}

	
	/**
	 * Lets the calling code see whether an import read its file.
	 */
	public boolean isLoaded() {
		return loaded;
	}

	
	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(700, 700);
	}

	@Override
	public String getDialogCode() {
		return "loadsettingscontent";
	}

	private void btnSetAllActionPerformed(ActionEvent evt) {
		setAll(true);
	}
	
	private void btnSetNoneActionPerformed(ActionEvent evt) {
		setAll(false);
	}
	
	/**
	 * Checks in order that a file is chosen, that it is a valid template and that at least one
	 * kind is ticked, and only then loads. The dialog closes after loadTemplate returns, even when
	 * batch mode declined to start because a project was open.
	 */
	private void btnLoadActionPerformed(ActionEvent evt) {
		if (templateFile==null) {
			app.getDialog().showWarningDialog("error.no-project-template-file");
			return;
		}
		if (!DemoPackManager.isValidTemplateFile(templateFile)) {
			app.getDialog().showErrorDialog("Die Datei '"+templateFile.getName()+"' ist keine gültige Projektvorlage!");
			return;
		}
		// Only the eight content kinds count; ticking just a sub-option is not enough to load.
		if (!chkContacts.isSelected() && !chkDocuments.isSelected() 
				&& !chkForms.isSelected() && !chkIcons.isSelected() && !chkLists.isSelected() 
				&& !chkReportTemplates.isSelected() && !chkSettings.isSelected() && !chkTemplates.isSelected()) {
			app.getDialog().showWarningDialog("Sie haben keine Inhalte zum Laden ausgewählt - wählen Sie rechts die zu ladenden Inhalte!");
			return;
		}
		loadTemplate();
		closeDialog();
	}

	/**
	 * Fires on every tick change, including those made by setAll; unticking templates disables and
	 * unticks both sub-options.
	 */
	private void chkTemplatesItemStateChanged(ItemEvent evt) {
		setCheckboxEnabled(chkDeleteMissing, chkTemplates.isSelected());
		setCheckboxEnabled(chkMatchByTitle, chkTemplates.isSelected());
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		closeDialog();
	}
	
	/**
	 * Help icon next to chkDeleteMissing; it explains that project templates missing from the file
	 * get deleted.
	 */
	private void jLabel1MouseClicked(MouseEvent evt) {
		app.getDialog().showInfoDialog(
				"<html>Textvorlagen, die im Projekt definiert sind, aber in der Vorlagendatei fehlen, "
				+ "werden gelöscht (z.B. weil nicht mehr benötigt).</html>");
	}
	
	/**
	 * Help icon next to chkMatchByTitle; it explains that templates are then matched by title
	 * instead of by ID.
	 */
	private void jLabel2MouseClicked(MouseEvent evt) {
		app.getDialog().showInfoDialog(
				"<html>Die Identifikation der Vorlagen erfolgt normalerweise anhand einer eindeutigen ID. Mit dieser Option wird der Abgleich "
				+ "anhand des Vorlagen-Titels statt der ID vorgenommen.</html>");
	}
	
	private void btnLoadFileActionPerformed(ActionEvent evt) {
		// Opens in the application's current folder, filtered to project template files; a
		// cancelled dialog yields null and does nothing.
		File f=new ThemisFileDialog(project.getResourceText("file.choose.title"),
				ThemisFileDialog.DIALOGTYPE.OPEN,
				app.getCurrentFolder(),null,THEMIS.getProjectTemplateFilter(),null,false).getSelectedFile();
		if (f!=null) addTemplate(f);
	}

	private void lstTemplatesValueChanged(ListSelectionEvent evt) {
		// Skips events while the selection is still adjusting, so each choice is analysed once.
		if (evt.getValueIsAdjusting()) return;
		FileInfo fi=lstTemplates.getSelectedValue();
		// A cleared selection sets templateFile to null, and populate then leaves every content
		// box disabled.
		templateFile=fi==null ? null : fi.getFile();
		// A stored description of the template is shown before it is analysed.
		if (fi!=null && fi.hasFileInfo()) app.getDialog().showInfoDialog(fi.getFileInfo());
		// Null handler, so an analysis started from the list reports no progress.
		populate(null);
	}
	
	private void fldNameActionPerformed(ActionEvent evt) {
	}
	
	private void jLabel1MouseEntered(MouseEvent evt) {
		String tooltip="Textvorlagen, die im Projekt definiert sind, aber in der Vorlagendatei fehlen, "
				+ "werden gelöscht (z.B. weil nicht mehr benötigt).";
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Creation order does not decide placement; GridBagLayout places components in add order,
		// using the constraints set just before each add.
		lblChoose = new JLabel();
		jLabel107 = new JLabel();
		jLabel104 = new JLabel();
		jPanel6 = new JPanel();
		jScrollPane3 = new JScrollPane();
		lstTemplates = new JList<>();
		jPanel5 = new JPanel();
		jPanel3 = new JPanel();
		btnSetAll = new JButton();
		btnSetNone = new JButton();
		chkTemplates = new JCheckBox();
		jPanel1 = new JPanel();
		chkDeleteMissing = new JCheckBox();
		jLabel1 = new JLabel();
		chkMatchByTitle = new JCheckBox();
		jLabel2 = new JLabel();
		chkIcons = new JCheckBox();
		chkReportTemplates = new JCheckBox();
		chkContacts = new JCheckBox();
		chkDocuments = new JCheckBox();
		chkForms = new JCheckBox();
		chkLists = new JCheckBox();
		chkSettings = new JCheckBox();
		jPanel4 = new JPanel();
		fldName = new JTextField();
		btnLoadFile = new JButton();
		jPanel2 = new JPanel();
		btnLoad = new JButton();
		btnCancel = new JButton();

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new GridBagLayout());

		lblChoose.setFont(THEMIS.fontSubheading);
		// Mnemonics reads an ampersand marker in the bundle text to set the label's mnemonic key.
		Mnemonics.setLocalizedText(lblChoose, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.lblChoose.text")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the row, so each of these full-width labels sits on a line of its own.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(lblChoose, gridBagConstraints);

		jLabel107.setFont(THEMIS.fontLabel);
		jLabel107.setForeground(new Color(102, 102, 102));
		Mnemonics.setLocalizedText(jLabel107, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel107.text")); // NOI18N
		jLabel107.setMaximumSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(jLabel107, gridBagConstraints);

		jLabel104.setFont(THEMIS.fontLabel);
		jLabel104.setForeground(new Color(102, 102, 102));
		Mnemonics.setLocalizedText(jLabel104, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel104.text")); // NOI18N
		jLabel104.setMaximumSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(jLabel104, gridBagConstraints);

		jPanel6.setLayout(new GridBagLayout());

		jScrollPane3.setMinimumSize(new Dimension(10, 20));
		jScrollPane3.setPreferredSize(new Dimension(100, 100));

		lstTemplates.setFont(THEMIS.fontList);
		// populateTemplateList casts the model back to DefaultListModel, so the model must stay
		// that type.
		lstTemplates.setModel(new DefaultListModel<FileInfo>());
		// Single selection lets lstTemplatesValueChanged treat getSelectedValue as the one chosen
		// template.
		lstTemplates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstTemplates.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				lstTemplatesValueChanged(evt);
			}
		});
		jScrollPane3.setViewportView(lstTemplates);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// Weights of 1 make the template list take spare space in both directions.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel6.add(jScrollPane3, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// No gridwidth is set, so jPanel5, added next, shares this row to the right of the list.
		add(jPanel6, gridBagConstraints);

		jPanel5.setLayout(new GridBagLayout());

		jPanel3.setLayout(new GridBagLayout());

		btnSetAll.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnSetAll, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.btnSetAll.text")); // NOI18N
		btnSetAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetAllActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel3.add(btnSetAll, gridBagConstraints);

		btnSetNone.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnSetNone, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.btnSetNone.text")); // NOI18N
		btnSetNone.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetNoneActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel3.add(btnSetNone, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		jPanel5.add(jPanel3, gridBagConstraints);

		chkTemplates.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkTemplates, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkTemplates.text")); // NOI18N
		chkTemplates.setMinimumSize(null);
		chkTemplates.setPreferredSize(null);
		// Drives the sub-option toggling; it also fires on ticks set from code.
		chkTemplates.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				chkTemplatesItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkTemplates, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		chkDeleteMissing.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkDeleteMissing, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkDeleteMissing.text")); // NOI18N
		chkDeleteMissing.setMinimumSize(null);
		chkDeleteMissing.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// RELATIVE leaves the last cell of the row for the help icon, which is added next with
		// REMAINDER.
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 3, 3);
		jPanel1.add(chkDeleteMissing, gridBagConstraints);

		// Help icon whose click handler shows the delete-missing explanation.
		jLabel1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_help.gif"))); // NOI18N
		Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel1.text")); // NOI18N
		jLabel1.setToolTipText(NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel1.toolTipText")); // NOI18N
		jLabel1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				jLabel1MouseClicked(evt);
			}
			@Override
			public void mouseEntered(MouseEvent evt) {
				jLabel1MouseEntered(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		jPanel1.add(jLabel1, gridBagConstraints);

		chkMatchByTitle.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkMatchByTitle, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkMatchByTitle.text")); // NOI18N
		chkMatchByTitle.setMinimumSize(null);
		chkMatchByTitle.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 3, 3);
		jPanel1.add(chkMatchByTitle, gridBagConstraints);

		// Help icon whose click handler shows the match-by-title explanation.
		jLabel2.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_help.gif"))); // NOI18N
		Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel2.text")); // NOI18N
		jLabel2.setToolTipText(NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.jLabel2.toolTipText")); // NOI18N
		jLabel2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				jLabel2MouseClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		jPanel1.add(jLabel2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		// A left inset of 23 indents the two sub-options under chkTemplates.
		gridBagConstraints.insets = new Insets(0, 23, 0, 0);
		jPanel5.add(jPanel1, gridBagConstraints);

		chkIcons.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkIcons, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkIcons.text")); // NOI18N
		chkIcons.setMinimumSize(null);
		chkIcons.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkIcons, gridBagConstraints);

		chkReportTemplates.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkReportTemplates, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkReportTemplates.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkReportTemplates, gridBagConstraints);

		chkContacts.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkContacts, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkContacts.text")); // NOI18N
		chkContacts.setMinimumSize(null);
		chkContacts.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkContacts, gridBagConstraints);

		chkDocuments.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkDocuments, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkDocuments.text")); // NOI18N
		chkDocuments.setMinimumSize(null);
		chkDocuments.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkDocuments, gridBagConstraints);

		chkForms.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkForms, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkForms.text")); // NOI18N
		chkForms.setMinimumSize(null);
		chkForms.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkForms, gridBagConstraints);

		chkLists.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkLists, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkLists.text")); // NOI18N
		chkLists.setMinimumSize(null);
		chkLists.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkLists, gridBagConstraints);

		chkSettings.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkSettings, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.chkSettings.text")); // NOI18N
		chkSettings.setMinimumSize(null);
		chkSettings.setPreferredSize(null);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel5.add(chkSettings, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(jPanel5, gridBagConstraints);

		jPanel4.setLayout(new GridBagLayout());

		// Not editable: the field only shows the chosen file's name, which populate writes.
		fldName.setEditable(false);
		fldName.setFont(THEMIS.fontTextfield);
		fldName.setText(NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.fldName.text")); // NOI18N
		fldName.setMaximumSize(null);
		fldName.setMinimumSize(null);
		fldName.setPreferredSize(null);
		fldName.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				fldNameActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel4.add(fldName, gridBagConstraints);

		btnLoadFile.setFont(THEMIS.fontButton);
		btnLoadFile.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/openFile_24.gif"))); // NOI18N
		Mnemonics.setLocalizedText(btnLoadFile, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.btnLoadFile.text")); // NOI18N
		btnLoadFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnLoadFileActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel4.add(btnLoadFile, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Full-width row under the list and checkboxes, holding the file name and the chooser
		// button.
		add(jPanel4, gridBagConstraints);

		jPanel2.setLayout(new GridBagLayout());

		btnLoad.setFont(THEMIS.fontButton);
		btnLoad.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
		Mnemonics.setLocalizedText(btnLoad, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.btnLoad.text")); // NOI18N
		btnLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnLoadActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		// RELATIVE here, followed by REMAINDER for Cancel, puts Load and Cancel side by side.
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		// South anchor with weighty 1 pushes the buttons to the bottom of jPanel2.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel2.add(btnLoad, gridBagConstraints);

		btnCancel.setFont(THEMIS.fontButton);
		btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
		Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(LoadSettingsContentPanel.class, "LoadSettingsContentPanel.btnCancel.text")); // NOI18N
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel2.add(btnCancel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		// weightx 1 stretches the button row across the whole panel.
		gridBagConstraints.weightx = 1.0;
		add(jPanel2, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton btnCancel;
	private JButton btnLoad;
	private JButton btnLoadFile;
	private JButton btnSetAll;
	private JButton btnSetNone;
	private JCheckBox chkContacts;
	/**
	 * Counts during a load only while enabled, which the chkTemplates listener allows only when
	 * templates are ticked.
	 */
	private JCheckBox chkDeleteMissing;
	private JCheckBox chkDocuments;
	private JCheckBox chkForms;
	private JCheckBox chkIcons;
	private JCheckBox chkLists;
	/**
	 * Its state is copied into the project settings before a non-.themis load; the .themis path
	 * does not read it.
	 */
	private JCheckBox chkMatchByTitle;
	private JCheckBox chkReportTemplates;
	private JCheckBox chkSettings;
	private JCheckBox chkTemplates;
	private JTextField fldName;
	private JLabel jLabel1;
	private JLabel jLabel104;
	private JLabel jLabel107;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JScrollPane jScrollPane3;
	private JLabel lblChoose;
	/**
	 * Holds FileInfo entries whose getFile supplies templateFile when one is selected.
	 */
	private JList<FileInfo> lstTemplates;
	// End of variables declaration//GEN-END:variables

}
