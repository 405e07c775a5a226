/*
 * Imports rows from the inherited reader as locations and their observations. initialise fills the
 * list of attributes a column may be mapped to, and addMapping and the column setters record which
 * columns carry UUIDs, the location title or the observation type. runImport then walks every row
 * and splits its cells into location and observation properties. It finds an existing location by
 * title or UUID or creates one, saves it, and then loads, creates or skips an observation and
 * attaches upload files. mappingAttribute, mapping and the index fields are shared state that must
 * be set before runImport.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

/**
 * The import routine can use the "unique" "UUID" number as identifier for RE IMPORT.
 * This means that if the UUID is present in the project, only the values will be updated.
 *
 */
public class LocationObservationImportTarget extends ImportTarget {

    /**
     * Chooses how runImport finds an existing location: TITLE looks it up by the mapped title,
     * UUID by the mapped UUID column, and NONE skips the lookup so every row creates a new
     * location.
     */
    public enum Mapping { NONE, TITLE, UUID };

    /**
     * Column indexes with a special role in runImport; -1 means no column has that role. A role is
     * only read for columns that are also keys of mapping, since runImport iterates mapping.
     */
    int idxObsUUID=-1;
    int idxObsType=-1;
    int idxLocUUID=-1;
    int idxLocTitle=-1;

    /**
     * Defaults to UUID; with no location UUID column mapped, the lookup is skipped and each row
     * creates a new location.
     */
    Mapping mappingAttribute =Mapping.UUID;
    /**
     * Set together by setCreateStandardObservation; runImport uses them only for rows whose
     * observation cells are all empty and that match no existing observation.
     */
    boolean createStandardObservation = false;
    String standardObservationTitle=null;
    long standardObservationType=-1L;

    /**
     * Builds the attribute choices offered for column mapping in this order: location attributes,
     * plan coordinates, observation attributes, upload file and comment, observation type, then
     * the two UUIDs. Attributes that are not in use or are virtual are skipped. app and settings
     * are filled from the application singleton only when still null.
     */
    protected void initialise() {
        if (app==null) {
            app = ThemisApplication.getInstance();
        }

        if (settings==null) { settings = app.getSettings(); }

        for (ThemisAttribute a : settings.getLocationAttributes()) {
            if (a.isUsed()==false) { continue; }
            if (a.isVirtual()==true) { continue; }

            switch (a.getId()) {
                // Group is never offered, and size is offered as its three stored dimensions,
                // width, height and diameter, instead of as one attribute.
                case "group":
                    break;
                case "size":
                    attributes.add(new AttributeReference("location","dimwidth", project.getResourceText("attribute.location.dimwidth")));
                    attributes.add(new AttributeReference("location","dimheight", project.getResourceText("attribute.location.dimheight")));
                    attributes.add(new AttributeReference("location","dimdiameter", project.getResourceText("attribute.location.dimdiameter")));
                    break;
                default:
                    attributes.add(new AttributeReference(a));
                    break;
            }
        }

        // planx and plany are not stored directly; runImport combines them into a position point
        // when a plan is also known.
        attributes.add(new AttributeReference("location","planx", "Plan-X"));
        attributes.add(new AttributeReference("location","plany", "Plan-Y"));

        for (ThemisAttribute a : settings.getObservationAttributes()) {
            if (a.isUsed()==false) { continue; }
            if (a.isVirtual()==true) { continue; }
            attributes.add(new AttributeReference(a));
        }

        attributes.add(new AttributeReference("observation","upload-file", project.getResourceText("attribute.observation.upload-file")));
        attributes.add(new AttributeReference("observation","upload-comment", project.getResourceText("attribute.observation.upload-comment")));

        // The type and uuid references are recognised by attribute code in addMapping, which gives
        // their columns a special role.
        attributes.add(new AttributeReference("observation","type", "Beobachtungstyp"));

        attributes.add(new AttributeReference("observation","uuid", "UUID"));
        attributes.add(new AttributeReference("location","uuid", "UUID"));
    }


    /**
     * Forgets all column assignments, including the role indexes, so a new mapping starts from
     * scratch.
     */
    public void clearMapping() {
        mapping.clear();
        idxLocUUID=-1;
        idxLocTitle=-1;
        idxObsUUID=-1;
        idxObsType=-1;
    }

    public void setMappingAttribute(Mapping m) { mappingAttribute = m; }

    /**
     * Maps column idx to att after dropping any role the column had before. Remapping column 3
     * from location uuid to location title therefore leaves idxLocUUID at -1 and sets idxLocTitle
     * to 3. A uuid reference for any other element type stores only the mapping and gets no role.
     */
    public void addMapping(int idx, AttributeReference att) {
        if (idxObsUUID == idx) idxObsUUID=-1;
        if (idxLocUUID == idx) idxLocUUID=-1;
        if (idxLocTitle == idx) idxLocTitle=-1;
        if (idxObsType == idx) idxObsType=-1;
        if ("uuid".equals(att.attributecode)) {
            switch (att.elementtype) {
                case "observation":
                    idxObsUUID = idx;
                    break;
                case "location":
                    idxLocUUID = idx;
                    break;
                default:
                    break;
            }
        } else if ("title".equals(att.attributecode) && "location".equals(att.elementtype)) {
            idxLocTitle = idx;
        } else if ("type".equals(att.attributecode) && "observation".equals(att.elementtype)) {
            idxObsType = idx;
        }
        mapping.put(idx, att);
    }

    /**
     * Returns plan ids keyed by building and plan title joined with '#', or by the plan title
     * alone when the plan has no building; building A with plan EG gives the key 'A#EG'. A plan
     * column cell must match such a key exactly. Results are sorted by building and sort order,
     * and when two plans give the same key the later one wins.
     */
    private HashMap getPlanMap() {
        HashMap<String,Long> planIds = new HashMap<>();

        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(),"plan");
        s.addSelectMeta();
        s.addElementJoin("plan","plan");
        s.addSelect("plan.sort", "sort");
        s.addSelect("plan.currentplanfile","currentplanfile");

        CmsAttribute att = project.getDefaultElement("plan").getAttribute("building");
        s.addSelectRelationTerm(att);

        s.setSort("planbuilding,sort");

        for (DataRecord rec : s.search().getResult()) {
            String b=rec.getString("planbuilding");
            String p=rec.getString("plan.title");
            String b_p = b==null ? p : b+"#"+p;
            planIds.put(b_p, rec.getLong("meta_id"));
        }
        return planIds;
    }

    /**
     * Resolves both paths canonically, so a name with '..' parts is judged by where it actually
     * resolves. The trailing separator stops a sibling like /data/imp2 from matching the folder
     * /data/imp. An IOException yields false, and runImport then skips that file.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets a role index directly without adding a mapping entry; the role only takes effect if
     * that column is also mapped.
     */
    public void setObservationUUIDcolumn(int col) { idxObsUUID=col; }

    public void setLocationUUIDcolumn(int col) { idxLocUUID=col; }

    public void setObservationTypeColumn(int col) { idxObsType=col; }

    /**
     * Makes rows without observation values still get an observation with this title and type
     * instead of none.
     */
    public void setCreateStandardObservation(String title, long type) {
        standardObservationTitle=title;
        standardObservationType=type;
        createStandardObservation = true;
    }

    /**
     * Imports every row and returns the count of saved locations, or 0 without importing when the
     * license level is below full. Action handling is switched off while rows are saved and
     * switched on again after the loop. Then one LOCATION_OBSERVATION_SAVED action is fired and a
     * dialog reports any failed rows.
     */
    public int runImport(ProgressHandler ph) {
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return 0;
        }
        ThemisActionProvider.getInstance().setActive(false);

        CmsLocation loc = null;
        CmsObservation obs = null;
        Properties locProps = new Properties();
        Properties obsProps = new Properties();

        String filenames=null;
        String filecomment=null;

        // Configured names of the observation types; they are compared with type cells that are
        // not one of the short letter codes.
        String _mangel = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
        String _kontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
        String _information = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
        String _aufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);

        HashMap<String,Long> planIds = getPlanMap();

        int count = reader.getRecords().size();
        if (ph!=null) { ph.switchToDeterminate(count); }
        int importCounter = 0;

        // Upload file names are resolved against the folder of the source file; with no folder,
        // uploads are skipped.
        File folder = reader.getParentFolder();
        int failed = 0;

        for (int ii=0 ; ii < count ; ii++) {

            // Double.MIN_VALUE marks a coordinate as missing; unparsable cells also yield it.
            double planx = Double.MIN_VALUE;
            double plany = Double.MIN_VALUE;
            boolean withPlanRef = false;
            locProps.clear();
            obsProps.clear();

            try {
                if (ph != null) {
                    ph.progress("Import " + (ii + 1) + " von " + count, ii);
                }

                ArrayList<String> record = (ArrayList) reader.getRecords().get(ii);

                String locUUID = null;
                String locTitle = null;
                String obsUUID = null;
                long obsType = -1L;
                String obsTitle = null;
                // Rows without a plan column go onto the currently selected plan. A plan column
                // overrides this, with -1 for a name not found in planIds.
                long planId = project.getSelectionManager().getCurrentPlanId();

                for (Integer integer : mapping.keySet()) {
                    int columnIndex = (int) integer;
                    AttributeReference att = mapping.get(columnIndex);
                    if (att == null) {
                        continue;
                    }

                    // Coordinate, plan and upload columns are consumed here and never become
                    // element properties.
                    switch (att.attributecode) {
                        case "planx":
                            planx = Util.parseDouble(record.get(columnIndex),Double.MIN_VALUE);
                            continue;
                        case "plany":
                            plany = Util.parseDouble(record.get(columnIndex),Double.MIN_VALUE);
                            continue;
                        case "plan":
                            Long planidLong = planIds.get(record.get(columnIndex));
                            planId = (planidLong == null) ? -1L : planidLong.longValue();
                            continue;
                        case "upload-file":
                            filenames = record.get(columnIndex);
                            continue;
                        case "upload-comment":
                            filecomment = record.get(columnIndex);
                            continue;
                        default:
                            CmsElement def = project.getDefaultElement(att.elementtype);
                            // A non-numeric cell for a numeric attribute is dropped for this row
                            // rather than passed on.
                            if (def.hasAttribute(att.attributecode) && def.getAttribute(att.attributecode).isNumber()) {
                                if (!Util.isNumber(record.get(columnIndex))){
                                    continue;
                                }
                            }
                            break;
                    }

                    if (columnIndex == idxLocUUID) {
                        locUUID = record.get(columnIndex);
                    } else if (columnIndex == idxObsUUID) {
                        obsUUID = record.get(columnIndex);
                    } else if (columnIndex == idxObsType) {
                        String obsTypeStr = record.get(columnIndex);
                        // Letter codes are matched case-insensitively: d or m give 1, k or c give
                        // 2, i gives 3, and t or a give 4, so 'K' becomes 2. Other text is
                        // compared exactly with the configured Kontrolle, Aufgabe and Information
                        // names, and anything else falls back to 1.
                        switch (obsTypeStr.toLowerCase()) {
                            case "d":
                            case "m":
                                obsType = 1L;
                                break;
                            case "t":
                            case "a":
                                obsType = 4L;
                                break;
                            case "i":
                                obsType = 3L;
                                break;
                            case "k":
                            case "c":
                                obsType = 2L;
                                break;
                            default:
                                if (_kontrolle.equals(obsTypeStr)) {
                                    obsType = 2L;
                                } else if (_aufgabe.equals(obsTypeStr)) {
                                    obsType = 4L;
                                } else if (_information.equals(obsTypeStr)) {
                                    obsType = 3L;
                                } else {
                                    obsType = 1L;
                                }
                                break;
                        }
                    } else {
                        if (att.elementtype.equals("location")) {
                            // The title column is both remembered for the TITLE lookup and stored
                            // as a normal location property.
                            if (columnIndex == idxLocTitle) {
                                locTitle = record.get(columnIndex);
                            }
                            locProps.put(att.attributecode, record.get(columnIndex));
                        } else if (att.elementtype.equals("observation")) {
                            obsProps.put(att.attributecode, record.get(columnIndex));
                        }
                    }
                }

                // A position is only written when both coordinates are present and the plan id is
                // positive; planx 12.5 and plany 3.0 give 'POINT(12.5 3.0)'. Otherwise position
                // and plan are left out of this row's properties.
                if (planx!=Double.MIN_VALUE && plany!=Double.MIN_VALUE && planId>0) {
                    locProps.put("position", "POINT(" + planx + " " + plany + ")");
                    locProps.put("plan", Long.toString(planId));
                    withPlanRef=true;
                }

                /**
                 *  Import rules:
                 *
                 *  i. If mapped by UUID and the UUID column is present, search element with UUID and update data
                 *  ii. If mapped by title, search element with the title and update data
                 *  iii. Otherwise create new element
                 *
                 */

                long locId = -1L;
                // With NONE, or without a title or UUID cell, locId stays -1 and a new location is
                // created. A malformed UUID string throws, which fails the whole row.
                switch (mappingAttribute) {
                    case TITLE:
                        if (locTitle!=null) {
                            locId = project.getDatastorage().getElementId(locTitle, "location");
                        }
                        break;
                    case UUID:
                        if (locUUID!=null) {
                            locId = project.getDatastorage().getElementId(UUID.fromString(locUUID));
                        }
                        break;
                }

                long obsId = -1L;
                if (obsUUID!=null) {
                    obsId = project.getDatastorage().getElementId(UUID.fromString(obsUUID));
                }

                // A negative id from the lookup also counts as no match and creates a new
                // location.
                if (locId>=0) {
                    loc = (CmsLocation) project.loadElement(locId, project.getUser());
                } else {
                    loc = project.createLocation(-1L);
                }
                loc.setAttributes(locProps);
                // The row's UUID is stored on the location, so a later UUID-mapped import of the
                // same row looks it up by that value.
                if (locUUID != null) {
                    loc.setUUID(locUUID);
                }
                if (withPlanRef) {
                    loc.getRelationAttribute("plan").set(planId);
                }
                loc.save();

                // Counted once the location is saved, so a row that then fails at its observation
                // is counted both here and in failed.
                importCounter++;

                obs=null;
                boolean createObs=false;
                // An existing observation is loaded by UUID. Otherwise one is created only if some
                // observation cell is non-empty, or else when the standard observation is enabled,
                // whose type and title then replace the row's values.
                if (obsId>=0) {
                    obs = (CmsObservation) project.loadElement(obsId,project.getUser());
                } else {
                    for (String k : obsProps.stringPropertyNames()) {
                        if (!"".equals(obsProps.getProperty(k))) {
                            createObs=true;
                            break;
                        }
                    }
                    if (createObs==false) {
                        createObs= createStandardObservation;
                        obsType = standardObservationType;
                        obsTitle = standardObservationTitle;
                    }
                }

                // A new observation is numbered by its location and takes the row's UUID. It gets
                // type 1 and the title 'Beobachtung' when none was given.
                if (createObs) {
                    obs = (CmsObservation) project.createElement("observation");
                    obs.setLocation(loc);
                    obs.setNumber(loc.getNextObservationNumber());
                    if (obsType<0) { obsType = 1L; }
                    obs.getKeyAttribute("type").setValue(obsType);
                    if (obsTitle==null) { obsTitle = "Beobachtung"; }
                    obs.setAttributeValue("title", obsTitle);
                    if (obsUUID != null) {
                        obs.setUUID(obsUUID);
                    }
                }

                if (obs!=null)  {
                    // Mapped observation values are applied after the defaults, so a mapped title
                    // column overrides the default title.
                    obs.setAttributes(obsProps);
                    // Upload cells hold comma-separated names relative to folder; the literal text
                    // null means no files. Uploads are only added when the row has an observation.
                    // The image setting decides whether they go to the observation's or the
                    // location's files attribute, each with the row's comment.
                    if (filenames!=null && !"null".equals(filenames) && folder!=null) {
                        for (String filename: filenames.split(",")) {
                            UploadItem item = null;
                            File uploadFile = new File(folder, filename.trim());
                            // Names that resolve outside the import folder are skipped.
                            if (!isInsideFolder(folder, uploadFile)) {
                                continue;
                            }
                            if (settings.getImageForObservation() && obs!=null) {
                                item = obs.getUploadAttribute("files").addUpload(uploadFile);
                            } else if (settings.getImageForObservation()==false) {
                                item = loc.getUploadAttribute("files").addUpload(uploadFile);
                            }
                            if (item != null) {
                                if (filecomment != null) {
                                    item.setFileComment(filecomment);
                                }
                            }
                        }
                    }
                }

                if (obs!=null) {
                    obs.save();
                }



            } catch (Exception e) {
                // Any failure ends only the current row: it is counted as failed, its stack trace
                // is printed in debug mode, and the loop goes on with the next row.
                failed++;
                if (app.isDebugMode()) { e.printStackTrace(); }
            }
        }

        app.getFilter().resetSearchResult();
        ThemisActionProvider.getInstance().setActive(true);

        if (ph!=null) { ph.progressDone(); }
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
        if (failed > 0) {
            app.getDialog().showInfoDialog("Import: " + failed + " von " + count + " Datensätzen konnten nicht importiert werden");
        } else {
            app.getDialog().showInfoDialog(project.getResourceText("info.csv-import.succeeded"));
        }

        return importCounter;
    }


    /**
     * Holds one location parsed from CSV text with plan, name, coordinates, comment and codes. A
     * missing coordinate is kept in errormessage instead of being thrown.
     */
    class LocationCsv implements Comparable<LocationCsv> {
        long number;
        String plan;
        long planId;
        String name;
        double x, y;
        String comment;
        double imgX, imgY;
        boolean hasImgCoordinates = false;
        String errormessage = null;
        String quantity;
        String code;
        String code2;

        /**
         * A missing x or y sets errormessage and returns at once, leaving every other field at its
         * default. Decimal commas become dots, so '12,5' parses as 12.5; an empty number becomes 0
         * and an empty name becomes 'Kein Titel'. A non-numeric number or coordinate throws
         * NumberFormatException.
         */
        public LocationCsv(String number, String plan, long planId, String name, String x, String y, String comment, String quantity, String code, String code2) {
            if (x == null || "".equals(x)) {
                this.errormessage = "Keine X-Koordinate definiert";
                return;
            }
            if (y == null || "".equals(y)) {
                this.errormessage = "Keine Y-Koordinate definiert";
                return;
            }
            if (number == null || "".equals(number)) {
                this.number = 0;
            }
            else {
                this.number = Long.parseLong(number);
            }
            x = x.replaceAll(",", ".");
            y = y.replaceAll(",", ".");

            if (name == null || "".equals(name)) {
                name = "Kein Titel";
            }
            this.name = name;
            this.x = Double.parseDouble(x);
            this.y = Double.parseDouble(y);

            this.comment = comment;

            this.plan = plan==null? "" : plan;
            this.planId = planId;

            this.quantity = quantity;
            this.code = code;
            this.code2 = code2;

        }

        public LocationCsv(String name, double x, double y, String c) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.comment = c;
        }

        public String getErrorMessage() {
            return this.errormessage;
        }

        /**
         * Gives, for example, '(*) [12] EG:Raum' when image coordinates are set, or '[12] Raum'
         * when the plan is empty.
         */
        public String toString() {
            String prefix = (hasImgCoordinates ? "(*) " : "");

            return prefix + "[" + number + "] " + ("".equals(plan) ? "" : plan + ":") + name;
        }

        public void setImageCoordinates(double x, double y) {
            imgX = x;
            imgY = y;
            hasImgCoordinates = true;
        }

        /**
         * Sorts by number in descending order, so 5 comes before 3, and by name for equal numbers.
         */
        public int compareTo(LocationCsv o) {
            if (this.number == o.number) {
                return this.name.compareTo(o.name);
            } else {
                return o.number < this.number ? -1 : 1;
            }
        }

    }

}
