package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.BasicGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a location in a plan.
 * 
 */
public class CmsLocation extends ThemisElement {

    /**
     * Set in postLoad and updated in postSave; -1 until the element has been loaded.
     */
    private long previousPlanId = -1;
    /**
     * Observations created through this location in memory; preSave saves the new ones and
     * postSave saves all of them.
     */
    private ArrayList<CmsElement> observations = new ArrayList<CmsElement>();

    /**
     * Same attribute codes as those read by getText1 and getText2.
     */
    public static String TEXT1 = "code";
    public static String TEXT2 = "code2";

    @Override
    public String getSummary() {
        if (isBuilding()) {
            int countplans = getRelationAttribute("buildingplans").size();
            // Any count other than 1, including 0, selects the plural resource key.
            String res = "text.location.buildingplan" + (countplans == 1 ? "" : "s");
            return app.getResourceText(res, themis.getLocale());
        } else {
            return hasAttributeValue("plan") ? getRelationAttribute("plan").getFirstElementTitle() : //
                    app.getResourceText("text.location.noplan", themis.getLocale());
        }
    }

    @Override
    public String getTitle() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAttributeValue("title"));
        return sb.toString();
    }

    /**
     * Prefix and suffix are included only when their settings attributes are in use. For example
     * "G", 12 and "a" give "G12a", or "12" when both are unused.
     */
    public String getFullNumber() {
        boolean usePrefix = themis.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = themis.getSettings().getLocationAttribute("suffix").isUsed();
        return (usePrefix ? getAttributeValue("prenumber") : "")//
                + getAttributeValue("number")//
                + (useSuffix ? getAttributeValue("postnumber") : "");
    }

    public String getBuildingTitle() {
        // Only the first plan and that plan's first building are used. Missing ones give the
        // settings term for no content, and the building is loaded as the admin user.
        long idplan = getRelationAttribute("plan").getFirstElementId();
        if (idplan < 0) {
            return themis.getSettings().getTerm(ThemisSettings.Term.TextNoContent);
        } else {
            ArrayList<Long> ids = getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
            long idbuilding = ids.isEmpty() ? -1 : ids.get(0);
            if (idbuilding < 0) {
                return themis.getSettings().getTerm(ThemisSettings.Term.TextNoContent);
            } else {
                return getProject().loadElement(idbuilding, getProject().getAdminUser()).getAttributeValue("title");
            }
        }
    }

    public String getText1() {
        return getAttributeValue("code");
    }

    public String getText2() {
        return getAttributeValue("code2");
    }

    public SimpleGeometry getGeometry() {
        // Unlike getPosition, the geometry is tagged with this element and its id.
        SimpleGeometry g = SimpleGeometry.fromWKT(getAttributeValue("position"));
        g.setReference(this);
        g.setId(getId());
        return g;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void addObservation(CmsObservation o) {
        observations.add(o);
    }

    /**
     * Returns the live list, so changes by the caller affect what preSave and postSave will save.
     */
    public ArrayList<CmsElement> getObservations() {
        return observations;
    }

    public void deleteObservation(long id) {
        // Removes the id from the relation and then the first matching element from the in-memory
        // list. An id that is not in the list only affects the relation.
        getRelationAttribute("observations").delete(id);
        int idx = -1;
        for (int ii = 0; ii < observations.size(); ii++) {
            if (observations.get(ii).getId() == id) {
                idx = ii;
                break;
            }
        }
        if (idx >= 0) {
            observations.remove(idx);
        }

    }

    /**
     * Returns all observation ids of the current location that pass the current filter set.
     */
    public ArrayList<Long> getFilteredObservationIds() {
        // Keeps the relation order; contains is a linear scan of the filtered list for each id.
        ArrayList<Long> filteredObsIds = ThemisApplication.getInstance().getFilter().getFilteredObservationIds();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (long obsid : getRelationAttribute("observations").getElementIds()) {
            if (filteredObsIds.contains(obsid)) {
                ids.add(obsid);
            }
        }
        return ids;
    }


    /**
     * Takes the stored number of the last observation in relation order and adds one: if the last
     * one has number 7, the next is 8. If no row is found, the count plus one is used; with no
     * observations the result is 1.
     */
    public long getNextObservationNumber() {
        int countObs = getRelationAttribute("observations").getElementIds(true).size();
        if (countObs > 0) {
            // number of the last observation, read from the database
            long lastId = getRelationAttribute("observations").getElementByIndex(countObs - 1).getId();
            DataRecord rec =
                    app.getDatastorage()
                            .executeQuery("SELECT number FROM tdtaEleObservation WHERE idElement=" + lastId, true)
                            .firstRow();
            if (rec != null) {
                return rec.getLong("number") + 1;
            } else {
                return countObs + 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Creates a new location number according to the current numbering scheme.
     * 
     * @return the location number
     */
    public long createNewNumber() {
        // The scheme comes from a project property that defaults to "0"; a value that is not an
        // integer makes parseInt throw. The building flag overrides the scheme.
        int scheme = Integer.parseInt(getProject().getProjectProperty("attribute.locnumber.scheme", "0"));
        long number = 0;
        long idplan = -1;
        long idbuilding = -1;
        if (getBooleanAttribute("building").isSet()) {
            number = getProject().getDatastorage().getNextBuildingNumber(getId());
        } else {
            switch (scheme) {
                case 0: // number is unique within the complete project
                    number = getProject().getDatastorage().getNextLocationNumber(getId());
                    break;
                case 1: // number is unique within all plans that are part of the same building
                    idplan = getRelationAttribute("plan").getFirstElementId();
                    ArrayList<Long> ids =
                            getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
                    // A plan without a building gives -1, and -1 is still passed on as the
                    // building id. The same holds for a location without a plan.
                    idbuilding = ids.isEmpty() ? -1 : ids.get(0);
                    number =
                            getProject().getDatastorage().getNextLocationNumberForBuilding(getId(), idbuilding);
                    break;
                case 2: // number is unique within a plan
                    idplan = getRelationAttribute("plan").getFirstElementId();
                    number =
                            getProject().getDatastorage().getNextLocationNumberForPlan(getId(), idplan);
                    break;
            }
        }
        // An unknown scheme leaves the number at 0, and so does a counter that returns 0. It is
        // raised to 1 so that no location is stored with 0, which preSave treats as missing.
        if (number == 0) {
            number = 1;
        }
        getLongAttribute("number").setValue(number);
        return number;
    }

    /**
     * Checks if the location number according to the current numbering scheme exists.
     * 
     * @return true if the location number exists
     */
    public boolean checkIfNumberExists() {
        int scheme = Integer.parseInt(getProject().getProjectProperty("attribute.locnumber.scheme", "0"));
        long number = getLongAttribute("number").getLong();
        long idplan = -1;
        long idbuilding = -1;
        if (getBooleanAttribute("building").isSet()) {
            return getProject().getDatastorage().hasBuildingNumber(number);
        } else {
            switch (scheme) {
                case 0: // number is unique within the complete project
                    return getProject().getDatastorage().hasLocationNumber(number);
                case 1: // number is unique within all plans that are part of the same building
                    idplan = getRelationAttribute("plan").getFirstElementId();
                    ArrayList<Long> ids =
                            getProject().getDatastorage().getRelationIds(idplan, "planbuilding", true);
                    idbuilding = ids.isEmpty() ? -1 : ids.get(0);
                    return getProject().getDatastorage().hasLocationNumberForBuilding(number, idbuilding);
                case 2: // number is unique within a plan
                    idplan = getRelationAttribute("plan").getFirstElementId();
                    return getProject().getDatastorage().hasLocationNumberForPlan(number, idplan);
                default:
                    return getProject().getDatastorage().hasLocationNumber(number);
            }
        }
    }

    /**
     * Marks this location as a building and gives it a new building number.
     */
    public void setAsBuilding() {
        if (!getBooleanAttribute("building").isSet()) {
            // The flag is set before createNewNumber so that the building counter is used. A
            // location that is already a building keeps its prefix and number.
            getBooleanAttribute("building").setValue(true);
            setAttributeValue("prenumber", "G");
            createNewNumber();
        }
    }

    /**
     * Each referenced element id attribute of this element that points to oldId is set to newId.
     */
    @Override
    public void applyIdMappingForElementtype(long oldId, long newId) {
        // Each reference is checked on its own, so several of them can be remapped in one call.
        if (getLongAttribute("idplan").getLong() == oldId) {
            getLongAttribute("idplan").setValue(newId);
        }
        if (getLongAttribute("idbuilding").getLong() == oldId) {
            getLongAttribute("idbuilding").setValue(newId);
        }
        if (getLongAttribute("templateid").getLong() == oldId) {
            getLongAttribute("templateid").setValue(newId);
        }
    }

    @Override
    public ArrayList<CmsAttribute> getElementReferenceAttributes() {
        // The attributes listed here must match those remapped in applyIdMappingForElementtype.
        ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
        atts.add(getAttribute("idplan"));
        atts.add(getAttribute("idbuilding"));
        atts.add(getAttribute("templateid"));
        return atts;
    }

    /**
     * Returns a new list, so changing it does not change the upload attribute.
     */
    public ArrayList<UploadItem> getUploads() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
            items.add(item);
        }
        return items;
    }

    public ArrayList<UploadItem> getImageUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
            if (item.isImage()) {
                items.add(item);
            }
        }
        return items;
    }

    public ArrayList<UploadItem> getAudioUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
            if (item.isAudio()) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void postCreate() {
        createNewNumber();
    }

    @Override
    protected void preRemove() {
        super.preRemove();
        boolean obsDeleted = false;
        for (long obsId : getRelationAttribute("observations").getElementIds()) {
            CmsElement.remove(getProject(), obsId, getProject().getUser());
            obsDeleted = true;
        }
        if (obsDeleted)
            ThemisApplication.getInstance().getActionProvider()
                    .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
    }

    @Override
    protected void preTrash() {
        super.preTrash();
        boolean obsDeleted = false;
        for (long obsId : getRelationAttribute("observations").getElementIds(false)) {
            CmsElement.moveToTrash(getProject(), obsId, getProject().getUser());
            obsDeleted = true;
        }
        if (obsDeleted)
            ThemisApplication.getInstance().getActionProvider()
                    .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
    }

    @Override
    protected void postTrash() {
        super.postTrash();
        // reset currently filtered observations list
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    @Override
    protected void postUntrash() {
        super.postUntrash();
        boolean obsRestored = false;
        for (CmsElementSummary ele : getRelationAttribute("observations").getElements(true)) {
            CmsElement.restoreFromTrash(ele);
            obsRestored = true;
        }
        if (obsRestored)
            ThemisApplication.getInstance().getActionProvider()
                    .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
    }

    @Override
    protected void postLoad() {
        super.postLoad();

        // needed to check if location/observation plan relation has changed
        previousPlanId = getRelationAttribute("plan").getFirstElementId();
    }

    @Override
    protected void preSave() {
        super.preSave();

        // if this is a building, copy the title into the plan's buildingtitle attribute
        if (isBuilding()) {
            for (long planid : getRelationAttribute("plan").getElementIds()) {
                app.getDatastorage().executeUpdate(
                        "UPDATE tdtaElePlan SET buildingtitle = " + Util.toSqlString(getTitle())
                                + " WHERE idelement = " + planid, true);
            }
        }

        // check if icon is used
        CmsElementSummary ele = getRelationAttribute("icon").getFirstElement();
        // Cleared first so that removing the icon also removes the stored file name. The icon
        // relation must point to a CmsIcon, or the cast fails.
        getAttribute("iconfile").clear();
        if (ele != null) {
            CmsIcon icon = (CmsIcon) ele.getElement();
            File f = icon.getUploadAttribute("file").getFirstUploadItemFile();
            if (f != null) {
                setAttributeValue("iconfile", f.getName());
            }
        }

        // create number if there is none
        if (!hasAttributeValue("number") || getLongAttribute("number").getLong() == 0) {
            getLongAttribute("number").setValue(
                    getProject().getDatastorage().getNextCounter("tdtaelelocation", "number"));
        }

        // observations might have been added
        for (CmsElement o : observations) {
            if (o.isNew()) {
                o.save(true, true);
            }
        }
        if (!observations.isEmpty()) {
            for (CmsElementSummary obs : getRelationAttribute("observations").getElements()) {
                if (!obs.isNew()) {// only update titles if this object already existed before
                    // copy in the new title
                    app.getDatastorage().updateElementTitle(obs);
                }
            }
        }

        // add location to the current event, if there is one
        CmsEvent currentEvent = themis.getProject().getCurrentEvent();
        // Every save while an event is current links the location to that event and records it as
        // modified there.
        if (currentEvent != null) {
            getRelationAttribute("event").add(currentEvent);
            currentEvent.addModifiedElement(this);
        }

        // make sure the location group id is set correctly
        CmsElementSummary locgroup = getRelationAttribute("locationgroup").getFirstElement();
        // groupfullid mirrors the group's own value. It becomes null when there is no group or the
        // group element cannot be loaded.
        if (locgroup == null) {
            setAttributeValue("groupfullid", null);
        } else {
            CmsElement locgroupele = locgroup.getElement();
            setAttributeValue("groupfullid", //
                    (locgroupele == null) ? null : locgroupele.getAttributeValue("groupfullid"));
        }
    }

    @Override
    protected void preCopy() {

    }

    @Override
    protected void postCopy() {
        // create a new number
        createNewNumber();

        // remove barcode
        getAttribute("barcode").clear();

        // clear uploaded files
        getUploadAttribute("files").clear();

        // copy observations
        if (themis.getProject().checkForCurrentEvent(false)) { // only copy observations if we belong
                                                               // to a current
            // event

            List<Long> obsIds = getRelationAttribute("observations").getElementIds();
            getRelationAttribute("observations").clear();
            for (long obsId : obsIds) {
                CmsObservation obsOrig =
                        (CmsObservation) app.loadElement(obsId, getCurrentUser());
                CmsObservation obs =
                        (CmsObservation) obsOrig.copy("location,files,donedate,histories");
                obs.setLocation(this);
                obs.setNumber(getNextObservationNumber());
                getRelationAttribute("observations").add(obs);
                addObservation(obs);
            }
        } else {
            getRelationAttribute("observations").clear();
        }
    }

    @Override
    protected void postSave() {
        super.postSave();

        if (!ignoreRelationsDuringSave) {
            // has the location changed plans?
            if (getRelationAttribute("plan").getFirstElementId() != previousPlanId) {

                // if so, all children observations must be moved to the new plan as well
                for (CmsElementSummary ele : getRelationAttribute("observations").getElements()) {
                    if ("observation".equals(ele.getElementcode())) {
                        CmsObservation obs = (CmsObservation) ele.getElement();
                        if (obs != null) {
                            // Each observation follows the location: an empty plan clears the
                            // observation's plan, otherwise it gets the location's first plan, and
                            // it is saved right away.
                            if (getRelationAttribute("plan").isEmpty()) {
                                obs.getRelationAttribute("plan").clear();
                            } else {
                                obs.getRelationAttribute("plan").set(
                                        getRelationAttribute("plan").getFirstElement());
                            }
                            obs.save();
                        }
                    }
                }

                // update stored previous plan id
                previousPlanId = getRelationAttribute("plan").getFirstElementId();

                // invalidate plan snippet file (must be rendered again)
                deletePlanSnippetFiles();
            }
        }

        // resave observations
        for (CmsElement obs : observations) {
            obs.save();
        }

        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    public boolean hasPlan() {
        return !getRelationAttribute("plan").isEmpty();
    }

    public long getPlanId() {
        CmsElementSummary planEle = getRelationAttribute("plan").getFirstElement();
        return (planEle == null) ? -1 : planEle.getId();
    }

    public CmsPlan getPlan() {
        CmsElementSummary planEle = getRelationAttribute("plan").getFirstElement();
        if (planEle != null) {
            return (CmsPlan) planEle.getElement();
        } else {
            return null;
        }
    }

    private String getPlanCalib() {
        if (hasPlan()) {
            long planId = getPlanId();
            long planFileId =
                    Util.parseLong(
                            getProject().getDatastorage().getElementAttribute(planId, "currentplanfile"), -1);

            String calib =
                    getProject().getDatastorage().getElementAttribute(planFileId, "calib");
            return calib;
        } else {
            return null;
        }
    }

    public boolean isBuilding() {
        return getBooleanAttribute("building").isSet();
    }

    /**
     * copies the fields of loc into this location
     */
    public void copyLocation(CmsLocation loc) {
        // Copies only the listed fields. Number, position, plan, uploads and observations stay as
        // they are.
        setAttributeValue("title", loc.getAttributeValue("title"));
        setAttributeValue("description", loc.getAttributeValue("description"));
        setAttributeValue("code", loc.getAttributeValue("code"));
        setAttributeValue("quantity", loc.getAttributeValue("quantity"));
        setAttributeValue("dimwidth", loc.getAttributeValue("dimwidth"));
        setAttributeValue("dimheight", loc.getAttributeValue("dimheight"));
        setAttributeValue("dimdiameter", loc.getAttributeValue("dimdiameter"));
        setAttributeValue("dimarea", loc.getAttributeValue("dimarea"));
        getKeyAttribute("list1").setValue(loc.getKeyAttribute("list1").getId());
        getKeyAttribute("list2").setValue(loc.getKeyAttribute("list2").getId());

        long groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
        getRelationAttribute("locationgroup").clear();
        // Relations are cleared first and negative ids are skipped, so a source without a group or
        // icon leaves none here.
        if (groupid >= 0)
            getRelationAttribute("locationgroup").set(groupid);

        getRelationAttribute("infos").clear();
        for (Long infoId : loc.getRelationAttribute("infos").getElementIds()) {
            if (infoId >= 0) {
                getRelationAttribute("infos").add(infoId.longValue());
            }
        }

        // icon
        long iconid = loc.getRelationAttribute("icon").getFirstElementId();
        getRelationAttribute("icon").clear();
        if (iconid >= 0)
            getRelationAttribute("icon").set(iconid);

    }

    /**
     * Live observations are numbered 1, 2, ... in relation order, and trashed ones get -1: live a,
     * trashed b, live c become 1, -1, 2. Each one is saved with its current history ignored.
     */
    public void updateObservationNumbers() {
        List<CmsElementSummary> elements = getRelationAttribute("observations").getElements();
        int obsnumber = 1;
        for (CmsElementSummary  oo : elements) {
            CmsObservation obs = (CmsObservation) oo.getElement();
            obs.setCurrentHistoryToBeIgnored();
            if (!oo.isTrash()) {
                obs.setNumber(obsnumber);
                obsnumber++;
            } else {
                obs.setNumber(-1);
            }
            obs.save();
            oo.update(obs);
        }
    }

    public static CmsLocation duplicate(long locationId, CmsPlan plan, BasicGeometry geo) {
        return duplicate(locationId, plan, geo, false);
    }
    /**
     * Duplicate an existing location
     */
    public static CmsLocation duplicate(long locationId, CmsPlan plan, BasicGeometry geo, boolean save) {

        // duplicate location and observations
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Returns null when no project is open. The copy leaves out files and observations, so
        // observations are only present if the loop below adds them.
        if (project!=null && project.isOpen()) {
            // get original location
            CmsLocation locationOrig = (CmsLocation) project.loadElement(locationId, project.getUser());
            CmsLocation location = (CmsLocation)locationOrig.copy("files,observations");            
            if (project.checkForCurrentEvent(false)) { // only copy observations if we belong to a current
                                            // event

                List<Long> obsIds = locationOrig.getRelationAttribute("observations").getElementIds();

                for (long obsId : obsIds) {
                    CmsObservation obsOrig =
                            (CmsObservation) project.loadElement(obsId, project.getUser());
                    // Unlike postCopy, trashed observations are not duplicated.
                    if (!obsOrig.isTrash()) {
                        CmsObservation obs =
                                (CmsObservation) obsOrig.copy("location,files,donedate,histories");
                        obs.setLocation(location);
                        obs.setNumber(location.getNextObservationNumber());
                        location.getRelationAttribute("observations").add(obs);
                        location.addObservation(obs);
                    }
                }
            }

            // add location geometry and label position
            if (geo != null) {
                location.setAttributeValue("position", geo.toWKT());
            } else {
                // Without a geometry the position is set to an empty string. The label position is
                // always cleared because it belongs to the original location.
                location.setAttributeValue("position", "");
            }
            location.getAttribute("labelposition").clear();

            // add to plan
            if (plan != null) {
                location.getRelationAttribute("plan").set(plan);
            } else {
                location.getRelationAttribute("plan").clear();
            }

            // clear barcode
            location.getAttribute("barcode").clear();
            
            // save if requested
            if (save) {
                // Without save=true the caller owns the unsaved location and its unsaved
                // observation copies.
                location.save();
            }
            
            return location;
        } else {
            return null;
        }
    }

    public SimpleGeometry getPosition() {
        return SimpleGeometry.fromWKT(getAttributeValue("position"));
    }

    /**
     * Deletes the stored plan snippet files of this location, including the locally cached ones,
     * so that they are rendered again.
     */
    public void deletePlanSnippetFiles() {
        File[] folders = new File[]{themis.getProject().getPlansnippetLocation(),//
                themis.getProject().getLocalPlansnippetLocation()};
        for (File fld : folders) {
            if (fld == null || !fld.isDirectory())
                continue;
            File[] fs = fld.listFiles();
            if (fs!=null) for (File f : fs) {
                // The underscore keeps location 42 from matching files of location 420, for
                // example "420_200.jpg". Null or missing folders are skipped, and listFiles may
                // return null.
                if (f.getName().startsWith(getId() + "_")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Uses PlanSnippetGenerator to create a file with a plan snippet for this location.
     * 
     * @return the file containing the plan snippet
     */
    public File createPlanSnippetFile() {
        CmsReport rep = new CmsReport();
        return PlanSnippetGenerator.generate(rep, getId());
    }

    /**
     * Gets the file containing the plan snippet (jpg image) for this CmsLocation
     * 
     * @param size the snippet size
     * @return the image file containing the plan snippet, or null if there is none
     */
    public File getPlanSnippetFile(int size) {
        if (!hasPlan()) {
            return null;
        }
        // The file name is "<id>_<size>.jpg", for example "42_200.jpg". Returns null when there is
        // no plan or nothing has been rendered for that size.
        File snippetfile = themis.getProject().getPlansnippetFile(getId() + "_" + size + ".jpg");
        if (snippetfile.isFile()) {
            return snippetfile;
        } else {
            return null;
        }
    }

    /**
     * @param lb1 html tag at the beginning of one attribute
     * @param lb2 html tag at the end of one attribute
     * @param showStatus if trash status should be displayed
     * @param ignoreAttCodes list of location attribute codes that should NOT be included in the returned
     *            html
     * @return html description of this element (given line break tag), excluding attributes contained
     *          in passed list.
     * @see #toString()
     * @see #toStringWithIgnore(String, String, boolean, ArrayList)
     */
    public String toStringWithIgnoreString(String lb1, String lb2, boolean showStatus, List<String> ignoreAttCodes) {
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
        for (String att : ignoreAttCodes) {
            ignoreAtts.add(themis.getSettings().getLocationAttribute(att));
        }
        return toStringWithIgnore(lb1, lb2, showStatus, ignoreAtts);
    }

    /**
     * @param lb1 html tag at the beginning of one attribute
     * @param lb2 html tag at the end of one attribute
     * @param showStatus if trash status should be displayed
     * @param ignoreAtts list of attributes that should NOT be included in the returned html
     * @return html description of this element (given line break tag), excluding attributes contained
     *          in passed list.
     * @see #toString()
     */
    public String toStringWithIgnore(String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> ignoreAtts) {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
        ArrayList<ThemisAttribute> allatts = settings.getLocationAttributes();
        for (ThemisAttribute ta : allatts) {
            // The icon attribute is always left out, and a null ignore list leaves out nothing
            // else.
            if (ta.isUsed() && (ignoreAtts == null || !ignoreAtts.contains(ta)) && !"icon".equals(ta.getId())) {
                atts.add(ta);
            }
        }

        return ThemisUtil.toString(this, lb1, lb2, showStatus, atts, false);
    }

    public String toHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(getFullNumber()).append(" ").append(getTitle()).append("</h1>");
        List<String> ignoreAtts =
                Arrays.asList("title", "number", "group", "icon");
        for (ThemisAttribute ta : themis.getSettings().getLocationAttributes()) {
            if (ta.isUsed() && !ignoreAtts.contains(ta.getId())) {
                String val = getAttributeValue(ta.getCmsCode());
                if (val != null && !val.isEmpty()) {
                    sb.append("<p><b>").append(ta.getLabel()).append(": </b>").append(val)
                            .append("</p>");
                }
            }
        }
        return sb.toString();
    }



    /**
     * a) reapplies the plan calibration to the plan/location geometry by transforming all locations
     * coordinates from the old reference system to the new one
     * 
     * b) applies a new plan calibration to this location if there has been none
     * 
     * @param calib the calibration the location geometry currently refers to, or "none"
     */
    public void applyPlanCalibration(String calib) {
        // Without a plan or with a null calib the stored position is left untouched.
        if (!hasPlan()) {
            return; // cannot do anything about it, no plan
        }

        // handle the case that no calib data has been provided... do nothing :-)
        if (calib == null) {
            return; // cannot do anything about it, no calib data
        }

        // Fetch Location Geometries (geom & geomlabel)
        SimpleGeometry geom = getPosition();
        SimpleGeometry geomlabel = null;
        String labelpos = getAttributeValue("labelposition");
        if (labelpos != null && !"".equals(labelpos)) {
            geomlabel = SimpleGeometry.fromWKT(labelpos);
        }
        geom.toString();

        // get the current plan calibration information
        String planCalib = getPlanCalib();
        GridGeometry planCalibGeo = null;
        if (planCalib != null && !"".equals(planCalib)) {
            CmsPlanCalibration planCalibDetails = CmsPlanCalibration.fromString(planCalib);
            planCalibGeo = planCalibDetails.toGeometry();
        }

        // "none" means the stored geometry has no calibration yet. It is transformed only if the
        // plan has one, otherwise the location stays as it is.
        if (calib.equalsIgnoreCase("none")) {
            // old plan calib

            if (planCalibGeo == null) {
                return; // nothing to change, no plan calib
            }

            // transform location geometry from the plan coord system to image pixel system
            geom = geom.transform(0, planCalibGeo);
            if (geomlabel != null) {
                geomlabel = geomlabel.transform(0, planCalibGeo);
            }

        } else {
            // new plan calib
            CmsPlanCalibration locCalibDetails = CmsPlanCalibration.fromString(calib);
            // create transformation object from the cms attributes
            GridGeometry locCalibGeo = locCalibDetails.toGeometry();

            // transform location geometry from the old plan coord system to the new plan
            if (calib.equals(planCalib)) {
                return; // nothing to change, still the same plan calib
            }

            // transform location geometry from the plan coord system to image pixel system
            geom = geom.retransform(0, locCalibGeo);
            // transform location geometry from plan coord system (old) to plan coord system (new)
            geom = geom.transform(0, planCalibGeo);
            if (geomlabel != null) {
                geomlabel = geomlabel.retransform(0, locCalibGeo);
                geomlabel = geomlabel.transform(0, planCalibGeo);
            }
        }

        setAttributeValue("position", geom.toWKT());
        // The label position is written only if the location had one; an empty label stays empty.
        if (geomlabel != null) {
            setAttributeValue("labelposition", geomlabel.toWKT());
        }
    }


    /**
     * Move the locations to the new coordinate system (matching the plan calibration)
     * 
     * @param project
     * @param ids
     * @param ph
     */
    public static void reapplyPlanCalibration(ThemisProject project, ArrayList<Long> ids,
            ProgressHandler ph) {

        new ArrayList<Long>();
        CmsPlan p = null;
        long lastPlanId = -1;

        ph.switchToDeterminate(ids.size());
        // Progress is reported before the cancel check, so a cancel stops the loop before this
        // location is transformed, and the progress count already includes it.
        int count = 0;
        for (long idElement : ids) {
            CmsLocation loc =
                    (CmsLocation) project.loadElement(idElement, project.getUser());
            ph.progress(loc.getTitle(), ++count);
            if (ph.isCancelled()) {
                break;
            }
            long planId = loc.getPlanId();
            // The plan is reloaded only when the plan id changes, so ids sorted by plan load each
            // plan once. An id list that starts with a plan-less location matches the initial -1,
            // keeps p null and is skipped.
            if (lastPlanId != planId) {
                lastPlanId = planId;
                p = loc.getPlan();
            }

            // location without plan
            if (p == null) {
                continue;
            }

            CmsPlanCalibration calib = p.getCurrentPlanfileElement().getCalibration();
            if (calib != null) {
                // get transformation object from calib
                GridGeometry newGeo = calib.toGeometry();

                SimpleGeometry geom = loc.getPosition();
                SimpleGeometry geomlabel = null;
                String labelpos = loc.getAttributeValue("labelposition");
                if (labelpos != null && !"".equals(labelpos)) {
                    geomlabel = SimpleGeometry.fromWKT(labelpos);
                }
                String geomOld = geom.toString();

                // transform geometry into new geo:
                geom = geom.transform(0, newGeo);
                if (geomlabel != null) {
                    geomlabel = geomlabel.transform(0, newGeo);
                }

                // and write back to stored location attribute
                ThemisApplication.getLogger().info(
                        "Moving location #" + loc.getId() + " from " + geomOld + " to "
                                + geom.toString());
                // Position and label are written straight to the table, so preSave and postSave of
                // the location do not run for this change.
                project.getDatastorage().executeUpdate(
                        "UPDATE tdtaEleLocation SET position = '" + geom.toWKT()
                                + "' WHERE idElement = " + loc.getId(), true);
                if (geomlabel != null) {
                    project.getDatastorage().executeUpdate(
                            "UPDATE tdtaEleLocation SET labelposition = '" + geomlabel.toWKT()
                                    + "' WHERE idElement = " + loc.getId(), true);
                }
            }
        }
    }

}
