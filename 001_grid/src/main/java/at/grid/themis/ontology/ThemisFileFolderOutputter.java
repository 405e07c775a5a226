/*
 * Writes each output entry as a file in one directory, named after the entry title, either by
 * writing string content or by copying an existing file. Failures are logged as severe through the
 * inherited project logger instead of being thrown, so one failed entry does not stop later
 * writes. close and cancel have nothing to release.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.IOException;

public class ThemisFileFolderOutputter extends ThemisFileOutputter {

	File folder;
	
	public ThemisFileFolderOutputter(File dir) {
		folder = dir;
		// Creates the directory and any missing parents when the outputter is built, and an
		// existing directory is kept.
		folder.mkdirs();
	}
	
	@Override
	public void write(String title, String content) {
		try {
			Util.stringToFile(content, new File(folder, title));
		} catch (IOException ex) {
			project.getLogger().severe("Error while writing '" + title + "' to file: " + ex.getMessage());
		}
	}

	@Override
	public void write(String title, File file, String elementtype) {
		try {
			// elementtype takes no part here, because the title alone decides the target name.
			Util.copy(file, new File(folder, title));
		} catch (IOException ex) {
			project.getLogger().severe("Error copying '" + file.getName() + "': " + ex.getMessage());
		}
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public void cancel() {
		// nothing to do
	}
}
