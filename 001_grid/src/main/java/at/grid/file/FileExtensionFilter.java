/*
 * Filters files for a Swing file chooser by comparing the lower-cased text after the last dot of a
 * name with extensions normalised once in the constructor; directories always pass so the user can
 * browse through them.
 */
package at.grid.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for a list of extensions such as "jpg,png" (separated by ',', ' ' or '|');
 * folders are always shown.
 */
public class FileExtensionFilter extends FileFilter {

	private final List<String> extensions = new ArrayList<>();
	private final String description;

	public FileExtensionFilter(String extensions, String description) {
		if (extensions != null) {
			// Each token is lower-cased and loses a leading "*." or ".", so "*.JPG, .png|gif"
			// yields jpg, png and gif; empty tokens are dropped.
			for (String e : extensions.split("[,\\s|]+")) {
				String ext = e.trim().toLowerCase();
				if (ext.startsWith("*.")) {
					ext = ext.substring(2);
				} else if (ext.startsWith(".")) {
					ext = ext.substring(1);
				}
				if (!ext.isEmpty()) {
					this.extensions.add(ext);
				}
			}
		}
		// Without a description the normalised list is shown, e.g. "jpg, png".
		this.description = description == null ? String.join(", ", this.extensions) : description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		int idx = name.lastIndexOf('.');
		// Only the last suffix counts: "plan.tar.png" matches png, and a name without a dot never
		// matches.
		return idx >= 0 && extensions.contains(name.substring(idx + 1));
	}

	@Override
	public String getDescription() {
		return description;
	}
}
