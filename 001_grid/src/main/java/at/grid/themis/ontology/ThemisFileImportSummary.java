/*
 * Collects the ids read during a themis file import, grouped by element code, along with an
 * optional error message. Grouped getters join the lists of fixed codes, so template, content,
 * icon, document and plan ids can be fetched separately. hasError reports whether a message was
 * set.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemisFileImportSummary {
	
	/**
	 * Each code's list keeps ids in insertion order, duplicates included.
	 */
	HashMap<String, ArrayList<Long>> elementtypes = new HashMap<>();
	
	
	String error = null;
	
	
	public ThemisFileImportSummary() {
		
	}
	
	public void addElement(String code, long id) {
		// getOrDefault plus put creates the list on a code's first id and reuses it after that.
		ArrayList<Long> ids = elementtypes.getOrDefault(code, new ArrayList<>());
		ids.add(id);
		elementtypes.put(code, ids);
	}
	
	public ThemisFileImportSummary setError(String message) {
		error = message;
		// Returns this so a summary can be created and given an error in one expression.
		return this;
	}
	
	
	/**
	 * Retrieve id's by element code
	 */
	public ArrayList<Long> getElementtypeIds(String code) {
		// Returns the stored list itself, so a caller's changes alter the summary, while an
		// unknown code gets a fresh empty list that is not stored.
		return elementtypes.getOrDefault(code, new ArrayList<>());
	}
	
	
	/**
	 * Retrieve id's of all template elements
	 */
	public ArrayList<Long> getTemplateIds() {
		ArrayList<Long> ids = new ArrayList<>();
		// Joined in this fixed code order: 2 locationgroup ids and 3 observationtemplate ids give
		// the 2 first, then the 3.
		ids.addAll(getElementtypeIds("locationgroup"));
		ids.addAll(getElementtypeIds("locationtemplate"));
		ids.addAll(getElementtypeIds("observationtemplate"));
		ids.addAll(getElementtypeIds("measuretemplate"));
		return ids;
	}
	
	
	/**
	 * Retrieve id's of all real (non-template) elements
	 */
	public ArrayList<Long> getContentIds() {
		ArrayList<Long> ids = new ArrayList<>();
		ids.addAll(getElementtypeIds("location"));
		ids.addAll(getElementtypeIds("observation"));
		return ids;
	}
	
	
	public ArrayList<Long> getIconIds() {
		return getElementtypeIds("icon");
	}
	
	
	public ArrayList<Long> getDocumentIds() {
		return getElementtypeIds("info");
	}
	
	
	public ArrayList<Long> getPlanIds() {
		return getElementtypeIds("plan");
	}
	
	
	/**
	 * Determine if the reading of a themis file context resulted in an error
	 */
	public boolean hasError() {
		return error != null;
	}
	
	
	public String getError() {
		return error;
	}
}
