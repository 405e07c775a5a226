/*
 * Migrates an open project's data to fixed sets of location, floor and deadline terms, and
 * refreshes its templates from a spreadsheet file. A one-time SQL step folds manufacturer,
 * quantity, agent and fire-detector fields into location descriptions; it is gated by the project
 * property wienerwohnen_version. Every later step runs on each call. Templates are loaded from the
 * file and obsolete ones are trashed. Then the list1 and list2 keytables are cleaned: each term
 * outside an allowed list has its locations moved to a target term or to a newly added PRÜFEN
 * term, and its row is deleted. Last, disallowed observation types are deleted and observations of
 * types 1 and 4 get the 3 Monate deadline.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.content.Keytable;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.netbeans.api.progress.ProgressHandle;

public class WienerWohnenUpdater {

	/**
	 * Runs the whole migration on the calling thread. f must be an existing regular file. doAsk
	 * decides whether error dialogs and the template-deletion question are shown; when it is
	 * false, obsolete templates are trashed without asking.
	 */
	public static void updateProject(ThemisProject project, File f, boolean doAsk, final ProgressHandle ph) {
		// Any exception ends the run; it is logged and, with doAsk, shown. Statements already
		// executed before it are not undone here.
		try {
			final ThemisApplication app = ThemisApplication.getInstance();
			// With doAsk false, both preconditions fail silently and nothing is changed.
			if(!project.isOpen()) {
				if(doAsk) {
					app.getDialog().showErrorDialog("Es ist kein Projekt geöffnet.");
				}				
				return;
			}
			if(!f.isFile()) {
				if(doAsk) {
					app.getDialog().showErrorDialog("Die Datei '" + f.getAbsolutePath() + "' existiert nicht!");
				}
				return;
			}
			
			// get current version from project
			int ver = Util.parseInt(project.getProjectProperty("wienerwohnen_version", "0"), 0);
			String[] updateSql;
			int result = -1;
			// Only version 0 has a case: it runs the statements and becomes 1. For any other
			// stored value no case matches, and the same value is written back below.
			switch(ver) {
				case 0:
					// Order matters: the first statement adds a carriage return to non-empty
					// descriptions so the text appended by the second starts on its own line. The
					// second handles only rows with a manufacturer in text3 and looks up the list3
					// term by idList3. The third appends the list4 term for rows whose idList4 is
					// zero or more.
					updateSql = new String[] {
						"UPDATE tdtaelelocation SET description = description || char(13) WHERE description IS NOT null AND description != ''",
						""
								+ "UPDATE tdtaelelocation AS E set description = COALESCE(E.description, '') || "
								+ "'Hersteller: ' || E.text3 || char(13) || "
								+ "'Menge: ' || COALESCE(E.text4, '') || char(13) || "
								+ "'Mittel: ' || COALESCE((select L.list3term FROM tkeyList3Lng AS L WHERE L.idList3=E.idList3), '') "
								+ "WHERE E.text3 IS NOT null AND E.text3 != ''",
						""
								+ "UPDATE tdtaelelocation AS E set description = COALESCE(E.description, '') || "
								+ "'Brandmelder: ' || (select L.list4term FROM tkeyList4Lng AS L WHERE L.idList4=E.idList4) "
								+ "WHERE E.idList4>=0",
					};
					for(String sql : updateSql) {
						// Each statement's result is logged, but only the last is kept in result,
						// which later log lines print again.
						result = project.getDatastorage().executeUpdate(sql, true);
						project.getLogger().info("Update project -> " + result + " ... using SQL: " + sql);
					}
					ver++;
					break;
			}
			// Written on every run, even when no case matched.
			project.setProjectProperty("wienerwohnen_version", Integer.toString(ver));
			
			// update templates
			app.getSettings().setTemplateUseTexts(true);
			// These flags are set on the application-wide settings before the TemplateManager is
			// created, so the load below uses them. The code does not reset them afterwards.
			app.getSettings().setTemplateUseLists(true);
			app.getSettings().setTemplateUseIcons(true);
			app.getSettings().setTemplateUseSettings(true);
			app.getSettings().setTemplateUseContacts(true);
			app.getSettings().setTemplateUseDocuments(true);
			app.getSettings().setTemplateDeleteMissingItems(true);
			app.getSettings().setTemplateAutoUpdate(false);
			app.getSettings().setTemplateMatchByTitle(true);
			TemplateManager tm = new TemplateManager(app, project);
			// A failed load only shows an error when doAsk is set; the keytable cleanup below
			// still runs.
			boolean success = tm.loadTemplatesFromXls(null, null, f);
			if(!success) {
				if(doAsk) {
					app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage");
				}
			} else {
				// Each count falls back to "-" when the load result lacks its key.
				Properties tmresult = tm.getLoadResult();
				StringBuilder sb = new StringBuilder();
				sb.append("Neue Vorlagen: " + tmresult.getProperty("text.new", "-")).append("\n");
				sb.append("Modifizierte Vorlagen: " + tmresult.getProperty("text.modified", "-")).append("\n");
				sb.append("Zu löschende Vorlagen: " + tmresult.getProperty("text.missing", "-")).append("\n");
				sb.append("\nSollen obsoleten Vorlagen gelöscht werden?");
				// The short-circuit skips the dialog when doAsk is false, so the missing templates
				// are trashed directly.
				if(!doAsk || app.getDialog().showConfirmDialog(sb.toString())) {
					project.getDatastorage().setElementTrash(tm.getMissingTemplateIds(), true);
				}
			}
			
			// The PRÜFEN term is created and saved before the term query. This way it appears
			// among the fetched terms and its id can serve as the fallback target.
			Keytable keytable = project.getKeytable("list1");
			long idPruefen = keytable.createNewId();
			keytable.addTerm(idPruefen, "de", "PRÜFEN");
			keytable.save();
			
			// restructure Lageorte auf zulässige Begriffe
			List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idList1 AS id, list1Term AS term FROM tkeyList1Lng", true).getResult();
			// Maps each term text to its id. If two rows share a term, the later row's id replaces
			// the earlier one and only that id is handled.
			HashMap<String,Long> mappingTermId = new HashMap<>();
			for(DataRecord rec : recs) {
				mappingTermId.put(rec.get("term"), rec.getLong("id"));
			}
			// Maps a disallowed term to the name of its target. The target is resolved by name
			// through mappingTermId, so a target the project lacks falls back to PRÜFEN.
			HashMap<String,String> mapping = new HashMap<>();
			mapping.put("Stiegeneingang", "Stiegenhaus");
			mapping.put("Hobbyrau", "Gemeinschaftsraum");
			mapping.put("Hobbyraum", "Gemeinschaftsraum");
			mapping.put("Hauseingang", "Stiegenhaus");
			mapping.put("Zutritt", "PRÜFEN");
			mapping.put("Hauptabsperreinrichtung Gas", "PRÜFEN");
			mapping.put("Hauptabsperreinrichtung Strom", "PRÜFEN");
			mapping.put("Hauptabsperreinrichtung Wasser", "PRÜFEN");
			mapping.put("Brandschutzplan", "PRÜFEN");
			mapping.put("Verhalten im Brandfall", "PRÜFEN");
			mapping.put("Kontrolle der periodischen Überprüfungen", "PRÜFEN");
			mapping.put("Alarmorganisation", "PRÜFEN");
			mapping.put("Gang", "Stiegenhaus");
			mapping.put("Abstellraum/Fahradraum", "Fahrradabstellraum");
			mapping.put("Fahrradraum", "Fahrradabstellraum");
			mapping.put("Kinderwagenraum/ Fahrradraum", "Kinderwagenraum");
			mapping.put("Hobbyraum", "Gemeinschaftsraum");
			mapping.put("Zählerkasten", "Zählernische");
			mapping.put("ZK 1", "Zählernische");
			mapping.put("ZK 2", "Zählernische");
			mapping.put("ZK 3", "Zählernische");
			mapping.put("ZK 4", "Zählernische");
			mapping.put("ZK 5", "Zählernische");
			mapping.put("ZK 6", "Zählernische");
			mapping.put("ZK 7", "Zählernische");
			mapping.put("ZK 8", "Zählernische");
			mapping.put("ZK 9", "Zählernische");
			mapping.put("ZK 10", "Zählernische");
			mapping.put("ZK 11", "Zählernische");
			mapping.put("ZK 12", "Zählernische");
			mapping.put("ZK 13", "Zählernische");
			mapping.put("ZK 14", "Zählernische");
			mapping.put("ZK 15", "Zählernische");
			mapping.put("ZK 16", "Zählernische");
			mapping.put("ZK 17", "Zählernische");
			mapping.put("ZK 18", "Zählernische");
			mapping.put("ZK 19", "Zählernische");
			mapping.put("Stiegenhauseingang", "Stiegenhaus");
			mapping.put("Fahrrad,-Kinderwagenraum", "Fahrradabstellraum");
			mapping.put("Außenbereich", "Fassade");
			mapping.put("K1", "Keller");
			mapping.put("K2", "Keller");
			mapping.put("K3", "Keller");
			mapping.put("K4", "Keller");
			mapping.put("Technikraum", "PRÜFEN");
			mapping.put("D1", "Dachboden");
			mapping.put("D2", "Dachboden");
			mapping.put("D3", "Dachboden");			
			mapping.put("Gesamtgebäude", "Stiegenhaus");
			// Terms in this list are skipped entirely: their rows and locations stay unchanged.
			ArrayList<String> validEntries = new ArrayList<>();
			validEntries.add("Keller");
			validEntries.add("Dachboden");
			validEntries.add("Stiegenhaus");
			validEntries.add("Müllraum");
			validEntries.add("Waschküche");
			validEntries.add("Kinderwagenraum");
			validEntries.add("Heizraum");
			validEntries.add("Flachdach");
			validEntries.add("Abstellraum");
			validEntries.add("Installationsschacht,-keller");
			validEntries.add("Garage");
			validEntries.add("Fahrradabstellraum");
			validEntries.add("Absperreinrichtungsraum");
			validEntries.add("Grünfläche");
			validEntries.add("befestigte Fläche");
			validEntries.add("Fassade");
			validEntries.add("Zählernische");
			validEntries.add("Triebwerksraum");
			validEntries.add("Installationsschacht");
			validEntries.add("Zentralwaschküche");
			validEntries.add("Gemeinschaftsraum");
			validEntries.add("Notfallstiegenhaus");
			validEntries.add("Kellergang");
			validEntries.add("Schachtumwehrung");
			validEntries.add("Stahl-Glas-Aufzugsturm");
			validEntries.add("Schachttüre");
			
			// Example: if "ZK 3" has id 40 and "Zählernische" id 12, locations with idList1 40 are
			// set to 12 and row 40 is deleted. An unmapped term such as "Flur" moves to the PRÜFEN
			// id.
			for(String k : mappingTermId.keySet()) {
				if(validEntries.contains(k)) continue;
				
				String k2 = mapping.get(k);
				Long id1 = mappingTermId.get(k);
				Long id2 = null;
				if(k2!=null) {
					id2 = mappingTermId.get(k2);
				}
				if(id2==null) {
					id2 = idPruefen;
				}
				
				project.getLogger().info("Update project -> " + result + " location items updated from '" + k + "' (" + id1 + ") to '" + (k2==null ? "Prüfen" : k2) + "' (" + id2 + ")");
				// Moves every location from the old term to its target before the old term row is
				// deleted.
				result = project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation set idList1=" + id2 + " WHERE idList1=" + id1, true);
				
				// The Long is unboxed, so ids are compared numerically. The new PRÜFEN term is
				// itself fetched and is not allowed; when it comes up, its locations are set to
				// its own id and it is kept.
				if(id1!=idPruefen) {
					result = project.getDatastorage().executeUpdate("DELETE FROM tkeyList1 WHERE idList1=" + id1, true);
					project.getLogger().info("Update project -> '" + k + "' " + (result>0 ? "" : "NOT ") + "deleted");					
				}
			}
			// Hauseingang -> Fassade
			keytable.load();
			// Read from the snapshot taken before the deletions. Fassade is an allowed term, so it
			// is not removed. With -1 the step is skipped.
			long idFassade = mappingTermId.getOrDefault("Fassade", -1L);
			if(idFassade>=0) {
				// Runs after the remapping, so it overrides the list1 value for titles starting
				// with Hauseingang, matched without regard to case via ILIKE.
				project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET idList1=" + idFassade + " WHERE titel ILIKE 'Hauseingang%'", true);
				int i = 0;
			}
			
			
			// restructure Lageraum auf zulässige Begriffe
			keytable = project.getKeytable("list2");
			// idPruefen now holds list2's new term, so the delete guard in the next loop compares
			// against that id.
			idPruefen = keytable.createNewId();
			keytable.addTerm(idPruefen, "de", "PRÜFEN");
			keytable.save();
			
			recs = project.getDatastorage().executeQuery("SELECT idList2 AS id, list2Term AS term FROM tkeyList2Lng", true).getResult();
			// The collections are cleared and reused for floors with the same algorithm as for
			// list1.
			mappingTermId.clear();
			for(DataRecord rec : recs) {
				mappingTermId.put(rec.get("term"), rec.getLong("id"));
			}
			mapping.clear();
			// Example: "3 / 2 ZG" maps to "2/3" and "KG 3" maps to "-2". A mapping to a floor the
			// project lacks, such as "23. OG" to PRÜFEN, lands on the fallback.
			mapping.put("Gesamtgebäude", "Erdgeschoss");			
			mapping.put("Erdgeschoß", "Erdgeschoss");			
			mapping.put("Sockelgeschoß", "PRÜFEN");			
			mapping.put("Zwischengeschoß", "PRÜFEN");			
			mapping.put("1 / EG", "1");			
			mapping.put("1. OG", "1");			
			mapping.put("2 / 1 ZG", "1/2");			
			mapping.put("2. OG", "2");			
			mapping.put("3 / 2 ZG", "2/3");			
			mapping.put("3. OG", "3");			
			mapping.put("4 / 3 ZG", "3/4");			
			mapping.put("4. OG", "4");			
			mapping.put("5 / 4 ZG", "4/5");			
			mapping.put("5. OG", "5");			
			mapping.put("6 / 5 ZG", "5/6");			
			mapping.put("6. OG", "6");			
			mapping.put("7 / 6 ZG", "6/7");			
			mapping.put("7. OG", "7");			
			mapping.put("8 / 7 ZG", "7/8");			
			mapping.put("8. OG", "8");			
			mapping.put("9 / 8 ZG", "9");			
			mapping.put("9. OG", "9");			
			mapping.put("10 / 9 ZG", "10");			
			mapping.put("10. OG", "10");			
			mapping.put("11 / 10 ZG", "11");			
			mapping.put("11. OG", "11");			
			mapping.put("12 / 11 ZG", "12");			
			mapping.put("12. OG", "12");			
			mapping.put("13 / 12 ZG", "13");			
			mapping.put("13. OG", "13");			
			mapping.put("14 / 13 ZG", "14");			
			mapping.put("14. OG", "14");			
			mapping.put("15 / 14 ZG", "15");			
			mapping.put("15. OG", "15");			
			mapping.put("16 / 15 ZG", "16");			
			mapping.put("16. OG", "16");			
			mapping.put("17 / 16 ZG", "17");			
			mapping.put("17. OG", "17");			
			mapping.put("18 / 17 ZG", "18");			
			mapping.put("18. OG", "18");			
			mapping.put("19 / 18 ZG", "19");			
			mapping.put("19. OG", "19");			
			mapping.put("20 / 19 ZG", "20");			
			mapping.put("20. OG", "20");			
			mapping.put("21 / 20 ZG", "21");			
			mapping.put("21. OG", "21");			
			mapping.put("22 / 21 ZG", "22");			
			mapping.put("22. OG", "22");			
			mapping.put("23 / 22 ZG", "PRÜFEN");			
			mapping.put("23. OG", "PRÜFEN");			
			mapping.put("KG 1", "-1");			
			mapping.put("KG 2", "-2");			
			mapping.put("KG 3", "-2");			
			mapping.put("DG", "Dachgeschoss");			
			mapping.put("DG 1", "Dachgeschoss");			
			mapping.put("DG 2", "Dachgeschoss");			
			mapping.put("DG 3", "Dachgeschoss");			
			mapping.put("EG / KG", "Erdgeschoss");			
			mapping.put("KG", "-1");			
			validEntries.clear();
			validEntries.add("Erdgeschoss");
			validEntries.add("Hochparterre");
			validEntries.add("Dachgeschoss");
			validEntries.add("-2");
			validEntries.add("-1");
			validEntries.add("0");
			validEntries.add("1");
			validEntries.add("1/2");
			validEntries.add("2");
			validEntries.add("2/3");
			validEntries.add("3");
			validEntries.add("3/4");
			validEntries.add("4");
			validEntries.add("4/5");
			validEntries.add("5");
			validEntries.add("5/6");
			validEntries.add("6");
			validEntries.add("6/7");
			validEntries.add("7");
			validEntries.add("7/8");
			validEntries.add("8");
			validEntries.add("9");
			validEntries.add("10");
			validEntries.add("11");
			validEntries.add("12");
			validEntries.add("13");
			validEntries.add("14");
			validEntries.add("15");
			validEntries.add("16");
			validEntries.add("17");
			validEntries.add("18");
			validEntries.add("19");
			validEntries.add("20");
			validEntries.add("21");
			validEntries.add("22");
			validEntries.add("23");
			validEntries.add("Mezzanin");
			
			for(String k : mappingTermId.keySet()) {
				if(validEntries.contains(k)) continue;
				
				String k2 = mapping.get(k);
				Long id1 = mappingTermId.get(k);
				Long id2 = null;
				if(k2!=null) {
					id2 = mappingTermId.get(k2);
				}
				if(id2==null) {
					id2 = idPruefen;
				}
				
				// k2 is null for unmapped terms and is logged as null here, while the locations go
				// to PRÜFEN.
				project.getLogger().info("Update project -> " + result + " location items updated from '" + k + "' (" + id1 + ") to '" + k2 + "' (" + id2 + ")");
				result = project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation set idList2=" + id2 + " WHERE idList2=" + id1, true);			
				// keep the fallback term the other items were just moved to
				if(id1!=idPruefen) {
					result = project.getDatastorage().executeUpdate("DELETE FROM tkeyList2 WHERE idList2=" + id1, true);
					project.getLogger().info("Update project -> '" + k + "' " + (result>0 ? "" : "NOT ") + "deleted");
				}
			}
			// Reloaded after the direct SQL edits to tkeyList2.
			keytable.load();
			
			
			// Fristen bereinigen
			long idFrist3Monate = -1;
			// Deadlines get no fallback term: disallowed types are deleted, not remapped.
			keytable = project.getKeytable("observationtype");
			validEntries.clear();
			validEntries.add("Sofort");
			validEntries.add("3 Monate");
			validEntries.add("6 Monate");
			validEntries.add("9 Monate");
			validEntries.add("12 Monate");
			validEntries.add("Information");
			validEntries.add("Durch HAB behoben");
			validEntries.add("sofort behoben");
			
			recs = project.getDatastorage().executeQuery("SELECT idObservationtype AS id, ObservationtypeTerm AS term FROM tkeyObservationtypeLng", true).getResult();
			mappingTermId.clear();
			for(DataRecord rec : recs) {
				// The id of "3 Monate" is recorded during the same pass. idFrist3Monate stays -1
				// if no such term exists, which skips the bulk update below.
				mappingTermId.put(rec.get("term"), rec.getLong("id"));
				if("3 Monate".equals(rec.get("term"))) {
					idFrist3Monate = rec.getLong("id");
				}
			}					
			
			for(String k : mappingTermId.keySet()) {
				// Observations that still refer to a deleted type are not changed here, except
				// those of idtype 1 or 4 set below.
				if(!validEntries.contains(k)) {
					result = project.getDatastorage().executeUpdate("DELETE FROM tkeyObservationtype WHERE idObservationtype=" + mappingTermId.get(k), true);
				}
			}						
			
			// alle Mängel-Fristen auf 3 Monate stellen
			if(idFrist3Monate>=0) {
				// Sets every observation whose idtype is 1 or 4 to the 3 Monate deadline, whatever
				// deadline it had before.
				result = project.getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idObservationtype=" + idFrist3Monate + " WHERE idtype IN (1,4) ", true);
			}
			// Reloaded after the direct SQL edits to the observation types.
			keytable.load();			
		}catch(Exception e) {
			// Only the exception message is logged, not the stack trace. The dialog receives the
			// exception itself.
			project.getLogger().severe("Update project failed: " + e.getMessage());
			if(doAsk) {
				ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim Aktualisieren des Projekts", e);
			}
		}
	}
	
}
