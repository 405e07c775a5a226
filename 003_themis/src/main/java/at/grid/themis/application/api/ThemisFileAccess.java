/*
 * Specialises the ontology file access: deletion goes through Util.delete, and directory picking
 * goes through a ThemisFileDialog opened in directory mode.
 */
package at.grid.themis.application.api;

import at.grid.cms.OntologyFileAccessImpl;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class ThemisFileAccess extends OntologyFileAccessImpl {

	private static FileSystemView fsv = FileSystemView.getFileSystemView();

	@Override
	public boolean delete(File f) {
		return Util.delete( f );
	}

	private void moveToTrash(File f) throws IOException {

		// move to trash
		Runtime.getRuntime().exec("Recycle.exe -f " + f.getAbsolutePath());
	}
	
	
	@Override
	public File getDirectorySelection( final String title, final File root ) {
		// Passes the title and starting directory, leaves the other dialog options null or false,
		// and returns the dialog's selected file.
		return new ThemisFileDialog(
				title, ThemisFileDialog.DIALOGTYPE.DIRECTORY, root, null, null, null, false).getSelectedFile();
	}

}
