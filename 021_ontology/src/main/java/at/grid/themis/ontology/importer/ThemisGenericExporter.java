/*
 * Collects column keys with display labels, rows as Properties and upload items, and lets a
 * subclass write the table file. runExport writes the table first and then copies the uploads next
 * to it. header and headerLabel are always filled together, so the i-th label belongs to the i-th
 * key.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.content.UploadItem;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public abstract class ThemisGenericExporter {
	ArrayList<String> header=new ArrayList<String>();
	ArrayList<String> headerLabel=new ArrayList<String>();
	ArrayList<Properties> data=new ArrayList<Properties>();
	ArrayList<UploadItem> uploads=new ArrayList<UploadItem>();
	Properties groupfunction=null;
	
	public ThemisGenericExporter() {
		
	}
	public void addHeader(String h) {
		header.add(h);
		headerLabel.add(h);
	}
	public void addHeader(String h, String lbl) {
		header.add(h);
		headerLabel.add(lbl);
	}
	public void setHeader(ArrayList<String> h) {
		header.clear();
		headerLabel.clear();
		header.addAll(h);
		// Without explicit labels, each key serves as its own label.
		headerLabel.addAll(h);
	}
	public void addData(Properties p) {
		data.add(p);
	}
	
	public void addUploads(ArrayList<UploadItem> uploads) {
		this.uploads.addAll(uploads);
		
	}
	
	public abstract void createExportFile(File f);
	
	public void runExport(File f) {
		createExportFile(f);

		//handle uploads if found
		if (!uploads.isEmpty()) {
			// For "report.csv" the uploads go to "report-data" next to it, with one subfolder per
			// element type; a name without a dot gets "-data" appended to the whole name.
			int dot=f.getName().lastIndexOf(".");
			String folderName=(dot>=0 ? f.getName().substring(0, dot) : f.getName())+"-data";
			File dataDir=new File(f.getParent(),folderName);
			if (!dataDir.exists())  dataDir.mkdirs();
			
			for (UploadItem upload:uploads) {
				File destDir=new File(dataDir, upload.getElementtype());
				if (!destDir.exists()) destDir.mkdirs();
				File destFile= new File(destDir,upload.getFilename());
				// A failed copy is ignored so that the remaining uploads are still copied.
				try {
					Util.copy(upload.getFile(), destFile);
				} catch(Exception ex) {}
			}
		}
	}
	
	
	public void setGroupFunction(Properties gf) {
		if (gf!=null) {
			// The values are copied into a new Properties, so later changes to the caller's object
			// do not alter the headers.
			groupfunction=new Properties();
			groupfunction.putAll(gf);
		} else {
			groupfunction=null;
		}
	}
	
	public String getHeaderText(String h) {
		if (groupfunction!=null) {
			// Keys without an entry count as "1". E.g. code "s" for key "area" gives
			// "Summe(area)", and any unknown code falls through to "Erste(...)".
			String gf=groupfunction.getProperty(h,"1");
			switch(gf.toLowerCase()) {
				case "s":
					return "Summe("+h+")";
				case "n":
					return "Anzahl("+h+")";
				case "g":
					return "Gruppe("+h+")";
				default:
				case "1":
					return "Erste("+h+")";
			}
		} else {
			return h;
		}
		
	} 
	
}
