/*
 * Abstract base for CSV import targets. It holds the reader, the list of attributes a subclass
 * offers, and a map from CSV column index to chosen attribute. The wizard sets a reader, builds
 * the mapping through addMapping, removeMapping or autoMap, and lists attributes not yet mapped
 * through getObjectListModel. After that it calls runImportWithProgress, which runs the subclass's
 * runImport inside a NetBeans progress dialog. The constructor calls initialise() while the
 * subclass is still only partly built, so subclass field initializers run after it and overwrite
 * anything initialise() assigns to them.
 */
package at.grid.themis.application.io.importer;

import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisReaderGeneric;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

public abstract class ImportTarget {
	ThemisApplication  app = null;
	ThemisProject project = null;
	ThemisSettings settings = null;
	/**
	 * Key is the zero-based CSV column index and value is the attribute that column feeds. A
	 * column can map to at most one attribute.
	 */
	HashMap<Integer,AttributeReference> mapping = new HashMap<Integer, AttributeReference>();
	ThemisReaderGeneric reader = null;
	ArrayList<AttributeReference> attributes =  new ArrayList<AttributeReference>();
		
	public ImportTarget() {
		app = ThemisApplication.getInstance();
		project = app.getProject();
		settings = app.getSettings();
		// At this point app, project and settings are set and the base-class collections exist, so
		// initialise() can fill attributes. Subclass fields are not yet initialized.
		initialise();
	}
	protected abstract void initialise();

	public void clear() {
		mapping.clear();
	}
	
	public HashMap getMapping() {
		return mapping;
	}
	
	/**
	 * In this base version the first mapping for a column wins and later calls for the same index
	 * are ignored. Calling removeMapping first allows a column to be reassigned.
	 */
	public void addMapping(int columnIndex, AttributeReference att) {
		if (!mapping.containsKey(columnIndex)) {
			mapping.put(columnIndex, att);
		}
	}
	
	public void removeMapping(int idx) {
		mapping.remove(idx);
	}
	
	/**
	 * Without a reader there are no headers, so the method returns without doing anything.
	 */
	public void autoMap(){
		if (reader == null) return;
			
		HashMap<String, AttributeReference> toMap = new HashMap<String, AttributeReference>();
		ArrayList<String> columns = reader.getHeader();
		for (String c : columns){
			if (!getMapping().containsKey(c)){
				for (AttributeReference att : attributes){
					// A column matches an attribute when its header text appears in the
					// attribute's display text or in its code. When several attributes match, the
					// last one in the attributes list wins. For example, header "UUID" matches
					// both UUID entries, and the one added later replaces the earlier one in
					// toMap.
					if (att.toString().indexOf(c) >= 0 || att.attributecode.indexOf(c) >= 0) {
						toMap.put(c, att);
					}
					
				}
			}
		}
		
		// Each header name is turned back into a column index through indexOf. Duplicate header
		// names therefore all resolve to the first column with that name.
		for (String k : toMap.keySet()) {
			addMapping(columns.indexOf(k), toMap.get(k));
		}
	}
	
	public void setReader(ThemisReaderGeneric r){
		reader = r;
	}
	public ThemisReaderGeneric getReader(){return reader;}
	
	/**
	 * Builds a list of the attributes that no column is mapped to yet, in the order of the
	 * attributes list, for the wizard's selection list. Each attribute is checked against every
	 * mapped value with equals.
	 */
	public DefaultListModel getObjectListModel() {
		DefaultListModel<AttributeReference> m = new DefaultListModel<>();
		m.removeAllElements();
		for (AttributeReference c : attributes){
			boolean found = false;
			for (Object ar : mapping.values()) {
				if (ar.equals(c)) {
					found = true;
					break;
				}
			}
								
			if (!found) {
				m.addElement(c);
			}
		}
		
		return m;
	};
	
	
	
	public abstract void runImport(ProgressHandler ph);
	
	/**
	 * Runs the subclass import inside a NetBeans progress dialog. ThemisProgressHandler passes
	 * runImport's progress calls on to the NetBeans handle. The handle is finished after runImport
	 * returns normally.
	 */
	public void runImportWithProgress() {
		 String progressTitle = "Import";
        BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
            public String run(ProgressHandle ph) {
             	ThemisProgressHandler tph = new ThemisProgressHandler(ph);
               	runImport(tph);
                ph.finish();
                return null;
            }
        }, progressTitle, true);	
	}

}
