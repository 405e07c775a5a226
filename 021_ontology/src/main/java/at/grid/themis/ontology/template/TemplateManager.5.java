package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;
import org.apache.poi.ss.usermodel.Sheet;

public class TemplateManager {
	ThemisProject project;
	ThemisApplication app;
	
	/** Datenfelder Gruppen */
	HashMap<String, Integer> colGroup = new HashMap<String, Integer>();
	
	/** Datenfelder Standort */
	HashMap<String, Integer> colLocation = new HashMap<String, Integer>();
	
	/** Datenfelder Beobachtung */
	HashMap<String, Integer> colObservation = new HashMap<String, Integer>();
	
	/** Datenfelder Messung */
	HashMap<String, Integer> colMeasure = new HashMap<String, Integer>();
	
	/**
	 * template match by titles only
	 */
	private boolean templateMatchByTitle = false;

	/**
	 * list of all existing template ids not matched by a loaded template
	 */
	ArrayList<Long> missingTemplateIds = new ArrayList<Long>(); 
	
	/**
	 * spalte mit UUID dateifeldern
	 */
	private int colUUID;
	
	boolean overwriteUUIDalreadyInUse = false;
	boolean createnewUUIDalreadyInUse = false;
	boolean ignoreUUIDalreadyInUse = false;
	
	/** Statistikdaten */
	private Properties loadResult = new Properties();
	
	/**
	 * Reads template rows from the sheet and creates or updates groups, location, observation and
	 * measure templates in sheet order. Returns null when the load is cancelled or a row breaks
	 * the group hierarchy; a null sheet returns hasGroups unchanged. Elements saved before an
	 * abort stay saved.
	 */
	private Boolean loadTextTemplates(Sheet sheet, InputStream iconStream, File iconFile, int fileversion, boolean hasGroups) {
		if(sheet==null)
			return hasGroups;

		int row = -1;
		int first_row = 11;
		int last_row = sheet.getLastRowNum()+1;
		// UUIDs are used only when matching by title is off and the file version is 11 or higher.
		boolean useUUID = !templateMatchByTitle && (fileversion >= 11);
			
		// Reset per call so results of a previous load don't carry over.
		missingTemplateIds = new ArrayList<Long>();
		overwriteUUIDalreadyInUse = false;
		createnewUUIDalreadyInUse = false;
		ignoreUUIDalreadyInUse = false;
		
		int countNew = 0;
		int countModified = 0;
		int countMissing = 0;
		ArrayList<String> propertyCheck = new ArrayList<String>();
		
		try {
			HashMap<String, Long> measureMap = new HashMap<String, Long>();
			// Each kind has one map keyed as useUUID dictates and one keyed by title; without a
			// valid UUID the title map decides whether a row exists.
			HashMap<String, Long> locationMap = loadExistingLocationTemplates(-1, useUUID);
			HashMap<String, Long> locationMapTitle = loadExistingLocationTemplates(-1, false);
			HashMap<String, Long> observationMap;
			if(useUUID)
				observationMap = loadExistingObservationTemplatesWithUUID();
			else
				observationMap = loadExistingObservationTemplates(-1, useUUID);
			HashMap<String, Long> observationMapTitle = loadExistingObservationTemplates(-1, false);
			HashMap<String, Long> groupMap = loadExistingGroups(-99, useUUID);
			HashMap<String, Long> groupMap1Title = loadExistingGroups(-1, false);
			HashMap<String, Long> groupMap2Title = new HashMap<String, Long>();
			HashMap<String, Long> groupMap3Title = new HashMap<String, Long>();
			HashMap<String, Long> iconMap = loadExistingIcons();
			ArrayList<Long> existingTemplateIds = new ArrayList<Long>();	
			// All non-deleted templates of the four kinds; those not saved by this load end up in
			// missingTemplateIds.
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='locationgroup' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='locationtemplate' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='observationtemplate' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='measuretemplate' AND NOT deleted", true).getResultIds());
			ArrayList<Long> loadedTemplateIds = new ArrayList<Long>();
			ArrayList<String> loadedTemplateUUIDs = new ArrayList<String>();
			ArrayList<String> loadedTemplateNames = new ArrayList<String>();

			String line;	
			CmsLocationgroup lastGroup1 = null, lastGroup2 = null;
			CmsLocationgroup lastGroup = null;
			CmsLocationTemplate lastLocationTemplate = null;
			CmsObservationTemplate lastObservationTemplate = null;
			// Every saved element gets this maximum plus its row index, so sheet order is kept and
			// placed after existing items; with a maximum of 200, row 15 gets 215.
			int itemSort = project.getDatastorage().getTemplateItemSortMax();
			
			// The bound is inclusive and last_row is one past getLastRowNum, so getCellValue must
			// return a non-null value for rows beyond the sheet.
			for(row=first_row;row<=last_row;row++) {
				// Column 1 holds the row code; rows with an empty or unknown code are ignored.
				line = getCellValue(sheet, row, 1).toLowerCase();
				if(!"".equals(line)) {
					// A UUID column index of 0 or less means the sheet has no UUID column.
					String uuid = colUUID>0?getCellValue(sheet, row, colUUID):null;
					String newUUID = null;
					long uuidElementId = -1;
					
					if(uuid!=null && !"".equals(uuid)) {
						// A UUID seen earlier in this sheet either gets a fresh random UUID for
						// this row or cancels the whole load. uuidElementId then stays -1, so the
						// row counts as new whenever UUIDs are used.
						if(loadedTemplateUUIDs.contains(uuid)) {
							if(app.getDialog().showConfirmDialog("error.template.double-uuid", project.getResourceText("error.template.title"), new Object[]{row})) {
								newUUID = UUID.randomUUID().toString();
							} else {
								return null;
							}
						} else {
							loadedTemplateUUIDs.add(uuid);
							uuidElementId = project.getDatastorage().getElementId(UUID.fromString(uuid));
							// A UUID belonging to a deleted element is recorded in groupMap.
							if(uuidElementId>0 && project.getDatastorage().isDeleted(uuidElementId)) {
								groupMap.put(uuid, uuidElementId);
							}
						}
					}
					
					/* Gruppen Upload */
					if("grp".equalsIgnoreCase(line) || "grp1".equalsIgnoreCase(line)) {
						hasGroups = true;
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						// GRP1 rows without a title are skipped and leave the current group
						// unchanged.
						if(props.getProperty("title")!=null && !"".equals(props.getProperty("title"))) {
							CmsLocationgroup grp;
							boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
							// With UUIDs, existence means the UUID resolves to an element;
							// otherwise the title decides. GRP1 titles are trimmed, GRP2 and GRP3
							// titles are not.
							boolean group1Exists = validUUID?uuidElementId>0:groupMap1Title.containsKey(props.getProperty("title").trim());
							if(!group1Exists) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP1 [INSERT]: "+props.getProperty("title"));
								grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
								grp.setUUID(props.getProperty("meta_uuid"));
								// A new group has no children yet, so the child lookup maps are
								// emptied; otherwise later rows could match templates of the
								// previous group by title.
								locationMap.clear();
								locationMapTitle.clear();
								// With UUIDs the observation map is keyed by UUID across the whole
								// project and is never narrowed to a group; only the title maps
								// are reset.
								if(!useUUID) observationMap.clear();
								observationMapTitle.clear();
								groupMap2Title.clear();
								groupMap3Title.clear();
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP1 [UPDATE]: "+props.getProperty("title"));
								if(validUUID)
									grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
								else
									grp = (CmsLocationgroup) project.loadElement(groupMap1Title.get(props.getProperty("title").trim()), project.getUser());
								grp.setUUID(props.getProperty("meta_uuid"));
								// For an existing group the child maps are reloaded for this group
								// only, so title matches below it stay within the group.
								locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
								locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
								if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
								observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
								groupMap2Title = loadExistingGroups(grp.getId(), false);
								groupMap3Title.clear();
							}
							grp.setAttributes(props);
							if(grp.isTrash())
								grp.restoreFromTrash();
							grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
							// checkUUID runs before save; false cancels the whole load with null.
							if(!checkUUID(uuidElementId, grp, row)) return null;
							grp.save();
							loadedTemplateIds.add(grp.getId());
							// A new top-level group resets the cursor, so following G, B and M
							// rows attach to it and a GRP3 needs a new GRP2 first.
							lastGroup1 = grp;
							lastGroup2 = null;
							lastGroup = grp;
							lastLocationTemplate = null;
							lastObservationTemplate = null;
						}
					} else if("grp2".equalsIgnoreCase(line)) {
						// GRP2 needs a GRP1 earlier in this sheet; otherwise the load stops with
						// null.
						if(lastGroup1==null) {
							app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+
									"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+
									"GRP2 benötigt eine darüber definierte GRP1/GRP");
							return null;
						}
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						CmsLocationgroup grp;
						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						boolean group2Exists = validUUID?uuidElementId>0:groupMap2Title.containsKey(props.getProperty("title"));
						if(!group2Exists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP2 [INSERT]: "+props.getProperty("title"));
							grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap.clear();
							locationMapTitle.clear();
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
							groupMap3Title.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP2 [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								grp = (CmsLocationgroup) project.loadElement(groupMap2Title.get(props.getProperty("title")), project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
							locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
							if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
							observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
							groupMap3Title = loadExistingGroups(grp.getId(), false);
						}
						grp.setAttributes(props);
						if(grp.isTrash())
							grp.restoreFromTrash();
						// The parent is written on every load, so an existing group moves under
						// the GRP1 above it in the sheet.
						grp.getLongAttribute("parentgroup").setValue(lastGroup1.getId());
						grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, grp, row)) return null;
						grp.save();
						loadedTemplateIds.add(grp.getId());
						lastGroup2 = grp;
						lastGroup = grp;
						lastLocationTemplate = null;
						lastObservationTemplate = null;
					} else if("grp3".equalsIgnoreCase(line)) {
						if(lastGroup2==null) {
							app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+
									"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+
									"GRP3 benötigt eine darüber definierte GRP2");
							return null;
						}
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						CmsLocationgroup grp;
						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						boolean group3Exists = validUUID?uuidElementId>0:groupMap3Title.containsKey(props.getProperty("title"));
						if(!group3Exists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP3 [INSERT]: "+props.getProperty("title"));
							grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap.clear();
							locationMapTitle.clear();
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP3 [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								grp = (CmsLocationgroup) project.loadElement(groupMap3Title.get(props.getProperty("title")), project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
							locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
							if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
							observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
						}
						grp.setAttributes(props);
						if(grp.isTrash())
							grp.restoreFromTrash();
						// Likewise a GRP3 moves under the GRP2 above it.
						grp.getLongAttribute("parentgroup").setValue(lastGroup2.getId());
						grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, grp, row)) return null;
						grp.save();
						loadedTemplateIds.add(grp.getId());
						lastGroup = grp;
						lastLocationTemplate = null;
						lastObservationTemplate = null;
					}
					
					/* Standort Upload */
					else if("g".equalsIgnoreCase(line)) {
						Properties rowProps = getRowProperties(colLocation, sheet, row, newUUID);
						Properties props = new Properties();
						// From file version 12 on, column keys known to the settings are renamed
						// to their CMS codes; unknown keys pass through unchanged.
						for(String k: rowProps.stringPropertyNames()) {
							ThemisAttribute ta = getSettings().getLocationAttribute(k);
							if(fileversion>11 && ta!=null)
								props.put(ta.getCmsCode(), rowProps.getProperty(k));
							else
								props.put(k, rowProps.getProperty(k));
						}

						CmsLocationTemplate e;

						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						boolean locationExists = validUUID?uuidElementId>0:locationMapTitle.containsKey(props.getProperty("title"));
						if(!locationExists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" G    [INSERT]: "+props.getProperty("title"));
							e = (CmsLocationTemplate) project.createElement("locationtemplate",project.getUser());
							e.setUUID(props.getProperty("meta_uuid"));
							// The new template goes into the maps at once, so a second row with
							// the same title under the same group updates it instead of inserting
							// another.
							if(useUUID) {
								locationMap.put(e.getUUIDasString(), e.getId());
								locationMapTitle.put(props.getProperty("title"), e.getId());
							} else {
								locationMap.put(props.getProperty("title"), e.getId());
								locationMapTitle.put(props.getProperty("title"), e.getId());
							}
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" G    [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								e = (CmsLocationTemplate) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								e = (CmsLocationTemplate) project.loadElement(locationMapTitle.get(props.getProperty("title")), project.getUser());
							e.setUUID(props.getProperty("meta_uuid"));
							if(!useUUID) observationMap = loadExistingObservationTemplates(e.getId(), useUUID);
							observationMapTitle = loadExistingObservationTemplates(e.getId(), false);
						}
						
						e.setAttributes(props);
						CmsIcon icon = null;
						String icon_file = null;
						String icon_title = null;
						// Up to version 11 icons come from icon_title and icon_file, the title
						// defaulting to the file name without extension; later versions use one
						// "icon" column looked up in iconMap by that base name.
						if(fileversion<=11) {
							icon_title = props.getProperty("icon_title");
							icon_file = props.getProperty("icon_file");
							if(icon_title!=null && icon_file!=null && !"".equals(icon_file)) {	
								if("".equals(icon_title))
									icon_title = Util.getFileNameWithoutExtension(new File(icon_file));
								icon = (CmsIcon) project.getIcon(icon_title);
							}
						} else {
							icon_file = props.getProperty("icon");
							if(icon_file!=null && !"".equals(icon_file)) {
								icon_title = Util.getFileNameWithoutExtension(new File(icon_file));
								Long iconId = iconMap.get(icon_title);
								if(iconId != null)
									icon = (CmsIcon) project.loadElement(iconId, project.getUser());
							}
						}
						// An icon not found is created from iconFile if given, else from
						// iconStream; with neither, the existing icon relation is left as it is.
						if(icon == null && icon_file!=null) {
							if(iconFile != null)
								icon = createIcon(iconFile, icon_file, icon_title);
							else if(iconStream!=null)
								icon = createIcon(iconStream, icon_file, icon_title);
						} 
						if(icon != null) {
							e.getRelationAttribute("icon").set(icon);
						}
						// Without a group above it, the location keeps whatever group relation it
						// already had.
						if(lastGroup != null)
							e.getRelationAttribute("locationgroup").set(lastGroup.getId());
						
						if(e.isTrash())
							e.restoreFromTrash();
						e.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, e, row)) return null;
						e.save();
						loadedTemplateIds.add(e.getId());
						lastLocationTemplate = e;
						lastObservationTemplate = null;
					}
					
					/* Beobachtungs Upload */
					else if(line.toLowerCase().startsWith("b")) {
						Properties rowProps = getRowProperties(colObservation, sheet, row, newUUID);
						Properties props = new Properties();
						for(String k: rowProps.stringPropertyNames()) {
							ThemisAttribute ta = getSettings().getObservationAttribute(k);
							if(fileversion>11 && ta!=null) {
								// The "repeat" column is stored as "duedate" instead of under the
								// attribute's CMS code.
								if("repeat".equals(ta.getId()))
									props.put("duedate", rowProps.getProperty(k));
								else
									props.put(ta.getCmsCode(), rowProps.getProperty(k));
							} else
								props.put(k, rowProps.getProperty(k));
						}

						// An empty title falls back to the description; rows whose description is
						// empty too are skipped.
						if("".equals(props.getProperty("title", "")))
							props.setProperty("title",props.getProperty("description"));

						if(!"".equals(props.getProperty("title", ""))) {
							int type = 1;
							// Codes starting with "b" other than "bi", "bk" and "ba" all give type
							// 1.
							if("bi".equalsIgnoreCase(line)) {
								type = 3;
							} else if("bk".equalsIgnoreCase(line)) {
								type = 2;
							} else if("ba".equalsIgnoreCase(line)) {
								type = 4;
							}
							
							CmsObservationTemplate e;
							
							boolean validUUID = useUUID && !"".equals(props.getProperty("meta_uuid"));
							boolean observationExists = validUUID?uuidElementId>0:observationMapTitle.containsKey(props.getProperty("title"));
							if(!observationExists) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" "+line+"   [INSERT]: "+props.getProperty("title"));
								e = (CmsObservationTemplate) project.createElement("observationtemplate",project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								if(useUUID) {
									observationMap.put(e.getUUIDasString(), e.getId());
									observationMapTitle.put(props.getProperty("title"), e.getId());
								} else {
									observationMap.put(props.getProperty("title"), e.getId());
									observationMapTitle.put(props.getProperty("title"), e.getId());
								}
								// A new observation has no measures, so measure title matches
								// start empty.
								measureMap.clear();
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" "+line+"   [UPDATE]: "+props.getProperty("title"));
								if(validUUID)
									e = (CmsObservationTemplate) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
								else
									e = (CmsObservationTemplate) project.loadElement(observationMapTitle.get(props.getProperty("title")), project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								measureMap = loadExistingMeasureTemplates(e.getId());
							}
							// An observation belongs to the nearest location template above it,
							// else to the current group, else to neither; the other relation is
							// cleared so at most one is set.
							if(lastLocationTemplate!= null) {
								e.getRelationAttribute("location").set(lastLocationTemplate.getId());
								e.getRelationAttribute("locationgroup").clear();
							} else if(lastGroup != null) {
								e.getRelationAttribute("location").clear();
								e.getRelationAttribute("locationgroup").set(lastGroup.getId());
							} else {
								e.getRelationAttribute("location").clear();
								e.getRelationAttribute("locationgroup").clear();
							}
							e.setAttributes(props);
							// The type from the row code is set after setAttributes, so it
							// overrides any type column.
							e.getKeyAttribute("type").setValue(type);
							if(e.isTrash())
									e.restoreFromTrash();
							e.getIntegerAttribute("itemsort").setValue(itemSort+row);
							if(!checkUUID(uuidElementId, e, row)) return null;
							e.save();
							loadedTemplateIds.add(e.getId());
							lastObservationTemplate = e;
						}
					}
					
					/* Messung Upload */
					else if("m".equalsIgnoreCase(line)) {
						// Measure rows before any observation, or right after a new group or
						// location row, are ignored.
						if(lastObservationTemplate!=null) {
							Properties props = getRowProperties(colMeasure, sheet, row, newUUID);
							CmsMeasureTemplate e;
							
							// Measures are matched by title within the current observation only,
							// even when UUIDs are used.
							if(!measureMap.containsKey(props.getProperty("title"))) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" M    [INSERT]: "+props.getProperty("title"));
								e = (CmsMeasureTemplate) project.createElement("measuretemplate",project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								e.getRelationAttribute("observationtemplate").set(lastObservationTemplate.getId());
								measureMap.put(props.getProperty("title"), e.getId());
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" M    [UPDATE]: "+props.getProperty("title"));
								e = (CmsMeasureTemplate) project.loadElement(measureMap.get(props.getProperty("title")), project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
							}
							e.setAttributes(props);
							if(e.isTrash())
								e.restoreFromTrash();
							e.getIntegerAttribute("itemsort").setValue(itemSort+row);
							if(!checkUUID(uuidElementId, e, row)) return null;
							e.save();
							loadedTemplateIds.add(e.getId());
						}
					}
				}
			}
			
			// Existing ids not saved in this run are only reported as missing; nothing is deleted
			// here.
			for(long id: existingTemplateIds) {
				if(!loadedTemplateIds.contains(id)) {
					missingTemplateIds.add(id);
				}
			}
			countMissing = missingTemplateIds.size();
			loadResult.setProperty("text.new",Integer.toString(countNew));
			loadResult.setProperty("text.modified", Integer.toString(countModified));
			loadResult.setProperty("text.missing", Integer.toString(countMissing));
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+e.getLocalizedMessage());
		}
		return hasGroups;
	}
}
