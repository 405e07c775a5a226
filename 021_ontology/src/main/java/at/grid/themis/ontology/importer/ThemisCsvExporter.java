/*
 * Writes the exporter's header labels and data rows as a delimited text file, tab-separated by
 * default, quoting every field. Errors while writing or closing are only reported through
 * Exceptions.printStackTrace and not rethrown, so runExport still goes on to copy uploads.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.openide.util.Exceptions;

public class ThemisCsvExporter extends ThemisGenericExporter {

	private final String separator;

	public ThemisCsvExporter() {
		this("\t");
	}
	public ThemisCsvExporter(String separator) {
		this.separator=separator;
	}
	
	public void createExportFile(File f) {
		FileWriter fw=null;
		try {
			fw=new FileWriter(f);
			boolean firstCol=true;
			for (String h:headerLabel) {
				if (!firstCol) fw.write(separator);
				// Each field is wrapped in double quotes with inner quotes doubled, e.g. a"b
				// becomes "a""b".
				fw.write("\""+getHeaderText(h).replaceAll("\"", "\"\"")+"\"");
				firstCol=false;
			}
			fw.write("\n");
				
				
			for (Properties p:data) {
				if (p==null) continue;
				firstCol=true;
				for (String h:header) {
					if (!firstCol) fw.write(separator);
					// A key missing from the row yields an empty quoted field, which keeps the
					// columns aligned with the header.
					fw.write("\""+p.getProperty(h,"").replaceAll("\"", "\"\"")+"\"");
					firstCol=false;
				}
				fw.write("\n");
			}			
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		} finally {
			if (fw!=null) {
				try {
					fw.close();
				} catch (IOException ex) {
					Exceptions.printStackTrace(ex);
				}
			}
		}
	}

}
