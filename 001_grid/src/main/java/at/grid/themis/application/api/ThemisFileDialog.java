/*
 * Shows an open, save or folder chooser and keeps what the user picked in fields that callers read
 * afterwards. The constructors open the dialog at once, so results are ready as soon as
 * construction returns. openDialog prefers the JavaFX FileChooser or DirectoryChooser, run on the
 * JavaFX thread while the caller waits. If the JavaFX toolkit cannot start, it hands over to
 * openJFileChooserDialog, a Swing JFileChooser loop. Both paths write fileSelection and
 * fileSelections, and getSelectedFile and getSelectedFiles then rewrite the extension when a
 * forced extension was given.
 */
package at.grid.themis.application.api;

import at.grid.ontology.swing.SwingUtils;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.javafx.FXUtilities;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.util.Exceptions;

import sun.swing.FilePane;

public class ThemisFileDialog {

	/**
	 * Only assigned by openJFileChooserDialog, so it stays null when the JavaFX path was used.
	 */
	private JFileChooser fileChooser;

	public static enum DIALOGTYPE {

		OPEN, SAVE, DIRECTORY
	}
	/**
	 * Set once the Swing chooser is cancelled and never reset; together with fileSelection it ends
	 * the Swing dialog loop.
	 */
	boolean cancelled = false;
	/**
	 * Extension that replaces the chosen names' extensions when they are read back; null keeps the
	 * names unchanged.
	 */
	String forcedExtension = null;
	File fileSelection = null;
	/**
	 * Holds every chosen file; a single selection is stored as a one-element list, so callers can
	 * read either field.
	 */
	List<File> fileSelections = null;

	public ThemisFileDialog() {

	}

	/**
	 * Opens the dialog during construction; ext is stored first but is only applied later by the
	 * getters.
	 */
	public ThemisFileDialog(String title, DIALOGTYPE type, File root, File sel, FileFilter filter, String ext, final boolean allowMulti) {
		this();
		forcedExtension = ext;
		openDialog(title, type, root, sel, filter, allowMulti);

	}

	/**
	 * Folder-picker variant with no forced extension, no filter and no preselected file.
	 */
	public ThemisFileDialog(String title, File root) {
		this();
		forcedExtension = null;
		openDialog(title, DIALOGTYPE.DIRECTORY, root, null, null, false);
	}

	public File getSelectedFile() {
		if (fileSelection == null) {
			return null;
		}
		if (forcedExtension != null) {
			// Built from the parent folder, the name returned by Util.getFileNameWithoutExtension,
			// a dot and the forced extension, so with forced extension csv a base name of report
			// becomes report.csv. The result overwrites the field, so later calls return the
			// rewritten file.
			fileSelection = new File(fileSelection.getParentFile(), Util.getFileNameWithoutExtension(fileSelection) + "." + forcedExtension);
		}
		return fileSelection;
	}

	public List<File> getSelectedFiles() {
		// Each file is rebuilt the same way as in getSelectedFile and the list field is replaced;
		// a null list is returned as null.
		if (forcedExtension != null && fileSelections != null) {
			ArrayList<File> files = new ArrayList<File>();
			for (File f : fileSelections) {
				files.add(new File(f.getParentFile(), Util.getFileNameWithoutExtension(f) + "." + forcedExtension));
			}
			fileSelections = files;
		}
		return fileSelections;
	}

	/**
	 * Adds FileFilters to the FileChooser
	 *
	 * @param filters
	 *            Array of FileFilters which should be applied
	 *
	 */
	public void setChoosableFileFilter(FileFilter[] filters) {

		// Needs openJFileChooserDialog to have run first, since only it assigns fileChooser.
		for (FileFilter filter : filters) {
			fileChooser.addChoosableFileFilter(filter);
		}

	}

	public boolean isSymlink(File file) {
		try {
			// Any failure, such as a path that cannot be converted, counts as not a symbolic link.
			return Files.isSymbolicLink(file.toPath());
		} catch (Exception e) {
			return false;
		}
	}

	public boolean disableDirectorySelection(Container c) {
		// Depth-first walk over the component tree: the first JTextField found gets "." and the
		// search stops, with true passed back up through every recursive call; false means no text
		// field exists below c.
		for (Component cmp : c.getComponents()) {
			if ((cmp instanceof JTextField)) {
				((JTextField) cmp).setText(".");
				return true;
			} else if (cmp instanceof Container) {
				if (disableDirectorySelection((Container) cmp)) {
					return true;
				}
			}
		}
		return false;
	}

	public final void openDialog(String title, int type, File root, FileFilter filter, boolean openMultiple, boolean allowAllFileFilter, int filesAndDirectories) {
		// Maps Swing constants onto DIALOGTYPE: OPEN_DIALOG gives OPEN and any other value gives
		// SAVE, while DIRECTORIES_ONLY overrides both with DIRECTORY; no preselected file is
		// passed on.
		DIALOGTYPE t = (type == JFileChooser.OPEN_DIALOG) ? DIALOGTYPE.OPEN : DIALOGTYPE.SAVE;
		if (filesAndDirectories == JFileChooser.DIRECTORIES_ONLY) {
			t = DIALOGTYPE.DIRECTORY;
		}
		openDialog(title, t, root, null, filter, openMultiple);
	}
	
	public final void openDialog(String title, DIALOGTYPE dialogtype, File root, File selFile, FileFilter filter, final boolean allowMulti) {

		// A FileNameExtensionFilter becomes a JavaFX filter by turning each extension into a glob,
		// so txt becomes *.txt; any other filter type is dropped on this path.
		FileChooser.ExtensionFilter extFilter = null;
		if (filter instanceof FileNameExtensionFilter) {
			String filterName = ((FileNameExtensionFilter) filter).getDescription();
			ArrayList<String> filterExt = new ArrayList<String>();
			for (String ext : ((FileNameExtensionFilter) filter).getExtensions()) {
				filterExt.add("*." + ext);
			}
			extFilter = new FileChooser.ExtensionFilter(filterName, filterExt);
		}

		File folder = null;

		// Start folder: without root, the parent of selFile or Documents in the user's home; a
		// root file gives its parent; a root folder is used as is; a missing root falls back to
		// its parent if that exists, otherwise no start folder is set.
		if (root == null) {
			if (selFile != null) {
				folder = selFile.getParentFile();
			} else {
				folder = new File(System.getProperty("user.home"), "Documents");
			}
		} else if (root.isFile()) {
			folder = root.getParentFile();
		} else if (root.isDirectory()) {
			folder = root;
		} else if (root.getParentFile() != null && root.getParentFile().exists()) {
			folder = root.getParentFile();
		}

		// Initializes the JavaFX toolkit; falls back to a Swing chooser if that is not possible
		try {
			new JFXPanel();
		} catch (IllegalStateException ise) {
			int filesDirectories = JFileChooser.FILES_AND_DIRECTORIES;
			if (dialogtype == DIALOGTYPE.DIRECTORY) {
				filesDirectories = JFileChooser.DIRECTORIES_ONLY;
			}
			// The Swing path receives the original root rather than the computed folder, and a
			// directory dialog is limited to directories after it closes.
			openJFileChooserDialog(title, dialogtype, root, selFile, filter, allowMulti, false, filesDirectories);
			return;
		}

		final FileChooser chooser = new FileChooser();
		final DirectoryChooser chooserDir = new DirectoryChooser();
		chooser.setTitle(title);
		chooserDir.setTitle(title);

		if (folder != null && folder.isFile()) {
			folder = folder.getAbsoluteFile().getParentFile();
		}

		// Only an existing directory is set as the initial directory, so a missing Documents
		// folder leaves the chooser at its own default.
		if (folder != null && folder.isDirectory()) {
			chooser.setInitialDirectory(folder);
			chooserDir.setInitialDirectory(folder);
		}

		if (selFile != null) {
			chooser.setInitialFileName(selFile.getName());
		}

		if (extFilter != null) {
			chooser.getExtensionFilters().add(extFilter);
			chooser.setSelectedExtensionFilter(extFilter);
		}

		try {
			// The choosers are shown on the JavaFX thread through FXUtilities.runAndWait, and the
			// results are written straight into this object's fields from there.
			FXUtilities.runAndWait(new Runnable() {
				@Override
				public void run() {

					switch (dialogtype) {
						case OPEN: {
							if (allowMulti) {
								// A cancelled multi-open leaves fileSelections null; otherwise the
								// first chosen file doubles as fileSelection.
								fileSelections = chooser.showOpenMultipleDialog(null);
								if (fileSelections != null && (fileSelections.size() > 0)) {
									fileSelection = fileSelections.get(0);
								}
							} else {
								fileSelection = chooser.showOpenDialog(null);
								if (fileSelection != null) {
									fileSelections = new ArrayList<File>();
									fileSelections.add(fileSelection);
								}
							}
						}
						break;
						case SAVE: {
							fileSelection = chooser.showSaveDialog(null);
							if (fileSelection != null) {
								fileSelections = new ArrayList<File>();
								fileSelections.add(fileSelection);
							}
						}
						break;
						case DIRECTORY: {
							fileSelection = chooserDir.showDialog(null);
							if (fileSelection != null) {
								fileSelections = new ArrayList<File>();
								fileSelections.add(fileSelection);
							}
						}
					}
				}
			});
		} catch (InterruptedException ex) {
			// Failures are only logged; the fields keep whatever the dialog code had set, usually
			// null.
			Exceptions.printStackTrace(ex);
		} catch (ExecutionException ex) {
			Exceptions.printStackTrace(ex);
		}
	}

	public final void openJFileChooserDialog(String title, DIALOGTYPE dialogtype, File root, File selFile, FileFilter filter, final boolean openMultiple, final boolean allowAllFileFilter, int filesAndDirectories) {

		FileNameExtensionFilter singleFilter;

		singleFilter = null;
		if (filter instanceof FileNameExtensionFilter) {
			singleFilter = (FileNameExtensionFilter) filter;
		}

		// createDialog is overridden to parent the dialog to the main window, switch the file pane
		// to the details view and set a 16x16 application icon; if the image cannot be loaded, the
		// dialog keeps its default icon.
		fileChooser = new JFileChooser() {
			@Override
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(THEMIS.getMainWindow());
				FilePane filePane = SwingUtils.getDescendantOfClass(FilePane.class, this, "Enabled", true);
				filePane.getViewTypeAction(FilePane.VIEWTYPE_DETAILS).actionPerformed(null);

				try {
					BufferedImage img = ImageHelper.loadImage(this.getClass().getResource("/at/grid/themis/application/media/themis.gif"));
					dialog.setIconImage(Util.resizeImage(img, 16, 16, BufferedImage.TYPE_INT_ARGB));
				} catch (IOException ex) {
				}

				return dialog;
			}
		};

		// Files and folders stay selectable so folders can be navigated. The FILES_ONLY and
		// DIRECTORIES_ONLY restrictions are applied after the dialog closes.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setCurrentDirectory(root);
		fileChooser.setSelectedFile(selFile);
		fileChooser.setDialogTitle(title);
		fileChooser.setDialogType((dialogtype == DIALOGTYPE.OPEN) ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
		fileChooser.setDragEnabled(false);
		fileChooser.setFileFilter(filter);
		fileChooser.setMultiSelectionEnabled(openMultiple);
		fileChooser.setAcceptAllFileFilterUsed(allowAllFileFilter);

		// Puts "." into the first text field of the chooser before it is shown.
		disableDirectorySelection(fileChooser);

		// Single-click folder opening is installed only when the configuration value equals yes,
		// ignoring case; the default is no.
		if ("yes".equalsIgnoreCase(ThemisApplication.getInstance().getConfiguration("file.singlecklick", "no"))) {
			fileChooser.addPropertyChangeListener(new PropertyChangeListener() {
				// Is set true while this listener is handling an event.
				private boolean handlingEvent = false;

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					// setCurrentDirectory below fires another property change while this call is
					// still running; the flag makes that nested call return at once instead of
					// recursing.
					if (handlingEvent) {
						return;
					}
					handlingEvent = true;

					String propertyName = e.getPropertyName();
					if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
						|| propertyName.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
						File selectedFile = (File) e.getNewValue();

						// Opens a selected folder on a single click, unless it was
						// created less than 2 seconds ago or is a project folder.
						if (selectedFile != null && (selectedFile.isDirectory() || isSymlink(selectedFile))) {
							// Starts above the 2000 ms limit, so a folder whose attributes cannot
							// be read still opens; a folder created 1500 ms ago gives 1500 and is
							// not opened.
							long deltaTime = 2001L;
							try {
								BasicFileAttributes attr = Files.readAttributes(selectedFile.toPath(), BasicFileAttributes.class);
								deltaTime = (new Date().getTime()) - attr.creationTime().toMillis();
							} catch (Exception ex) {
							}

							if ((deltaTime > 2000L) && (!ThemisProject.isProjectFolder(selectedFile))) {
								ThemisFileDialog.this.fileChooser.setCurrentDirectory(selectedFile);
								disableDirectorySelection(ThemisFileDialog.this.fileChooser);
							}
						}
					}
					handlingEvent = false;
				}
			});
		}

		// Shows the dialog again until the user cancels or a selection passes the FILES_ONLY and
		// DIRECTORIES_ONLY checks; approving a folder in FILES_ONLY mode clears fileSelection and
		// reopens the dialog. Because of this condition, a call on an instance that already holds
		// a result or a cancel shows nothing.
		while (!cancelled && fileSelection == null) {

			int result;

			if (dialogtype == DIALOGTYPE.OPEN) {
				result = fileChooser.showOpenDialog(null);
			} else {
				result = fileChooser.showSaveDialog(null);
			}

			fileSelection = fileChooser.getSelectedFile();
			switch (result) {
				case JFileChooser.CANCEL_OPTION:
					cancelled = true;
					fileSelection = null;
					break;
			}

			if (filesAndDirectories == JFileChooser.FILES_ONLY && fileSelection != null && fileSelection.isDirectory()) {
				fileSelection = null;
			}

			if (filesAndDirectories == JFileChooser.DIRECTORIES_ONLY && fileSelection != null && fileSelection.isFile()) {
				fileSelection = null;
			}

			if (cancelled) {
				fileSelections = null;
				continue;
			}

			File[] selectedFiles = fileChooser.getSelectedFiles();
			// With multi-selection off the array can be empty, so the single selection is wrapped
			// to keep both fields in step.
			if (selectedFiles != null && selectedFiles.length == 0 && fileSelection != null) {
				selectedFiles = new File[] { fileSelection };
			}
			if (selectedFiles != null) {
				fileSelections = Arrays.asList(selectedFiles);
			}
		}
	}
}
