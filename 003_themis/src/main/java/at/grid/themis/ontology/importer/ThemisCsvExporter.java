/*
 * Writes the export as delimited text, by default tab-separated. The first row holds the header
 * labels and each non-null data entry adds one row, with its values looked up by header key. Every
 * field is double-quoted, and IO errors are logged rather than thrown.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.ThemisApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThemisCsvExporter extends ThemisGenericExporter {

	private final String separator;

	public ThemisCsvExporter() {
		this("\t");
	} 

	public ThemisCsvExporter(String separator) {
		super();
		this.separator=separator;
	}

	@Override
	public void createExportFile(File f) {
		FileWriter fw=null;
		try {
			fw = new FileWriter(f);
			boolean firstCol=true;
			for (String h : headerLabel) {
				if (!firstCol) 
					fw.write(separator);
				// Inner quotes are doubled, so a"b is written as "a""b".
				fw.write("\""+getHeaderText(h).replaceAll("\"","\"\"")+"\"");
				firstCol=false;
			}
			fw.write("\n");
			for (Properties p : data) {
				if (p==null) continue;
				firstCol=true;
				// Data rows use header keys while the title row uses headerLabel. Columns line up
				// only if both hold the same count in the same order.
				for (String h : header) {
					if (!firstCol) 
						fw.write(separator);
					fw.write("\""+p.getProperty(h,"").replaceAll("\"","\"\"")+"\"");
					firstCol=false;
				}
				fw.write("\n");
			}
		} catch (IOException ex) {
			ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
		} finally {
			// The writer is closed in finally so that a failed write still releases the file.
			try {
				if (fw!=null)
					fw.close();
			} catch (IOException ex) {
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
			}
		}
	}
	
}
