package at.grid.themis.ontology.template;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TemplateManager {

    ThemisProject project;
    ThemisApplication app;

    class GroupFullSpec {
        String fullid;
        String fullname;

        public GroupFullSpec(String id, String name) {
            fullid = id;
            fullname = name;
        }

        @Override
        public String toString() {
            return fullid;
        }
    }

    public void loadTemplatesFromXml(File f) {

        boolean overwriteTemplates = false;
        int countOverwriteDialog = 0;
        boolean overwriteIcons = false;
        int countOverwriteIcon = 0;

        Document doc = null;

        SAXBuilder builder = new SAXBuilder();

        try {
            doc = builder.build(f);
        } catch (JDOMException ex) {
            app.getDialog().showErrorDialog("Error while loading XML.", ex);
            project.getLogger().log(Level.WARNING, "Error while parsing XML: " + ex.getMessage());
            return;
        } catch (IOException ex) {
            app.getDialog().showErrorDialog(project.getResourceText("ThemisApplication.errorLoadingXML.text", app.getLocale()), ex);
            project.getLogger().log(Level.WARNING, "Error while reading file: " + ex.getMessage());
            return;
        }

        try {

            HashMap<String, Long> locations = new HashMap<String, Long>();
            HashMap<String, Long> groups = new HashMap<String, Long>();
            HashMap<String, Long> contacts = new HashMap<String, Long>();
            HashMap<String, Long> icons = new HashMap<String, Long>();
            HashMap<String, Long> observations = new HashMap<String, Long>();
            HashMap<String, Long> topics = new HashMap<String, Long>();
            HashMap<String, Long> measures = new HashMap<String, Long>();
            ArrayList<Element> observationElements = new ArrayList<Element>();

            CmsSqlSearch search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("locationtemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("locationtemplate");
            List<DataRecord> recs = search.search().getResult();
            for (DataRecord rec : recs) {
                locations.put(rec.get("locationgroup").trim() + ":" + rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("locationgroup");
            search.addSelectMeta();
            search.addSelectAllAttributes("locationgroup");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                groups.put(rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("company");
            search.addSelectAllAttributes("company");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                contacts.put(rec.get("name"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("icon");
            search.addSelectMeta();
            search.addSelectAllAttributes("icon");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                icons.put(rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("observationtemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("observationtemplate");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                long idloc = rec.isEmpty("idlocation") ? -1 : rec.getLong("idlocation");
                observations.put(idloc + ":" + rec.get("title"), Long.parseLong(rec.get("meta_id")));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("measuretemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("measuretemplate");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                long idObs = rec.isEmpty("idobservationtemplate") ? -1 : rec.getLong("idobservationtemplate");
                measures.put(idObs + ":" + rec.get("title"), Long.parseLong(rec.get("meta_id")));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("company");
            search.addSelectMeta();
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                topics.put(rec.get("meta_title"), rec.getLong("metad_id"));
            }


            float templateversion = 2.2F;
            if (doc.getRootElement().getAttribute("version") != null) {
                templateversion = doc.getRootElement().getAttribute("version").getFloatValue();
            }

            if (templateversion >= 3.0) {
                List<Element> groupElements = (List<Element>) doc.getRootElement().getChildren("locationgroup");
                for (Element groupElement : groupElements) {
                    String s = groupElement.getText();

                    if ((groups.containsKey(s)) && (!overwriteTemplates)) {
                        if (countOverwriteDialog == 0) {
                            countOverwriteDialog++;
                            if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                                overwriteTemplates = true;
                            }
                        }
                    }
                    if ((overwriteTemplates) || (!groups.containsKey(s))) {
                        CmsLocationgroup g;
                        if ((overwriteTemplates) && (groups.containsKey(s))) {
                            g = (CmsLocationgroup) project.loadElement(groups.get(s), project.getUser());
                        } else {
                            if (groups.containsKey(s)) {
                                g = (CmsLocationgroup) project.loadElement(groups.get(s), project.getUser());
                            } else {
                                g = (CmsLocationgroup) project.createElement("locationgroup");
                            }
                        }
                        g.setAttributeValue("title", groupElement.getText());
                        g.save();
                        groups.put(s, g.getId());
                    }
                }
            }


            List<Element> locationElements = (List<Element>) doc.getRootElement().getChildren("location");
            for (Element locationElement : locationElements) {
                long locationId = 0;
                String s = locationElement.getAttributeValue("group").trim() + ":" + locationElement.getAttributeValue("title");

                if ((locations.containsKey(s)) && (!overwriteTemplates)) {
                    if (countOverwriteDialog == 0) {
                        countOverwriteDialog++;
                        if (app.getDialog().showConfirmDialog(MessageFormat.format(project.getResourceText("ThemisApplication.overwriteTemplates2.text", app.getLocale()), new Object[]{s}))) {
                            overwriteTemplates = true;
                        }
                    }
                }
                if ((overwriteTemplates) || (!locations.containsKey(s))) {
                    CmsLocationTemplate t;
                    if ((overwriteTemplates) && (locations.containsKey(s))) {
                        t = (CmsLocationTemplate) project.loadElement(locations.get(s), project.getUser());

                    } else {
                        t = (CmsLocationTemplate) project.createElement("locationtemplate");
                    }
                    t.setAttributeValue("title", locationElement.getAttributeValue("title"));
                    if (templateversion < 3.0) {

                        t.setAttributeValue("description", locationElement.getAttributeValue("description"));

                    } else {
                        t.setAttributeValue("description", locationElement.getChildText("description"));
                        t.setAttributeValue("code", locationElement.getAttributeValue("code"));
                        t.setAttributeValue("code2", locationElement.getAttributeValue("code2"));
                        t.setAttributeValue("quantity", locationElement.getAttributeValue("quantity"));
                        t.setAttributeValue("dimwidth", locationElement.getAttributeValue("dimwidth"));
                        t.setAttributeValue("dimheight", locationElement.getAttributeValue("dimheight"));
                        t.setAttributeValue("dimdiameter", locationElement.getAttributeValue("dimdiameter"));
                        t.setAttributeValue("dimarea", locationElement.getAttributeValue("dimarea"));
                        String[] keyattributesLoc = {"list1,list1,list1", "list2,list2,list2"};
                        for (String keyattribute : keyattributesLoc) {
                            String[] items = keyattribute.split(",");
                            String keyattributeValue = locationElement.getAttributeValue(items[0]);
                            if (!"".equals(keyattributeValue) && keyattributeValue != null) {
                                long keyId = project.getKeytable(items[2]).getId(keyattributeValue);
                                if (keyId < 0) {
                                    long newid = project.getKeytable(items[2]).getNextId();
                                    project.getKeytable(items[2]).addTerm(newid, project.getUser().getCurrentLanguage(), locationElement.getAttributeValue(items[0]));
                                    project.getKeytable(items[2]).save();
                                    keyId = newid;
                                }
                                t.setAttributeValue(items[1], Long.toString(keyId));
                            }
                        }
                        String grp = locationElement.getAttributeValue("group");
                        if ((grp != null) && (!"".equals(grp))) {
                            if (groups.containsKey(grp)) {
                                long idgrp = groups.get(grp);
                                t.getRelationAttribute("locationgroup").set(idgrp);
                            } else {
                                CmsLocationgroup g = (CmsLocationgroup) project.createElement("locationgroup");
                                g.setAttributeValue("title", grp);
                                g.save();
                                t.getRelationAttribute("locationgroup").set(g.getId());
                                groups.put(grp, g.getId());
                            }
                        }
                    }



                    String iconfile = locationElement.getAttributeValue("icon_file");
                    String icontitle = locationElement.getAttributeValue("icon_title");


                    if ((iconfile != null) && (icontitle != null) && (!"".equals(iconfile)) && (!"".equals(icontitle))) {
                        CmsIcon icon;
                        if (icons.containsKey(icontitle)) {
                            icon = (CmsIcon) project.loadElement(icons.get(icontitle), project.getUser());

                            String[] nameUploadItem = icon.getUploadAttribute("file").getFirstUploadItem().getFilename().split("_", 2);
                            if (!iconfile.equals(nameUploadItem[1])) {
                                if (countOverwriteIcon == 0) {
                                    countOverwriteIcon++;
                                    if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.newIcon.text", app.getLocale()), project.getResourceText("ThemisApplication.newIconShort.text", app.getLocale()))) {
                                        overwriteIcons = true;
                                    }
                                }
                            }
                            if (overwriteIcons) {
                                icon.getUploadAttribute("file").addUpload(resolveIconFile(f, iconfile));
                                icon.save();

                            }
                        } else {
                            icon = (CmsIcon) project.createElement("icon");
                            icon.setAttributeValue("title", icontitle);
                            icon.getUploadAttribute("file").addUpload(resolveIconFile(f, iconfile));
                            icon.save();
                            icons.put(icon.getAttributeValue("title"), icon.getAttributeValueLong("meta_id"));
                        }
                        if (icon != null) {
                            t.getRelationAttribute("icon").set(icon.getId());
                        }
                    }
                    t.save();
                    locations.put(s, t.getId());

                    locationId = t.getId();
                } else {
                    locationId = locations.get(s);
                }
                List<Element> elements = locationElement.getChildren("observation");
                for (Element e2 : elements) {

                    e2.setAttribute("idlocation", Long.toString(locationId));
                    observationElements.add(e2);
                }

            }



            List<Element> elements = doc.getRootElement().getChildren("observation");
            for (Element e2 : elements) {
                observationElements.add(e2);
            }


            for (Element observationElement : observationElements) {
                String s = templateversion < 3.0 ? observationElement.getText() : observationElement.getAttributeValue("title");

                Attribute att = observationElement.getAttribute("idlocation");
                long locationId = att == null ? -1 : att.getLongValue();

                if ((observations.containsKey(locationId + ":" + s)) && (!overwriteTemplates)) {
                    if (countOverwriteDialog == 0) {
                        countOverwriteDialog++;
                        if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                            overwriteTemplates = true;

                        }
                    }
                }

                if ((observations.containsKey(locationId + ":" + s)) && (!overwriteTemplates)) {
                    continue;
                }

                long obsId = observations.containsKey(locationId + ":" + s) ? observations.get(locationId + ":" + s) : -1;

                CmsObservationTemplate t = obsId >= 0 ? (CmsObservationTemplate) project.loadElement(obsId, project.getUser()) : (CmsObservationTemplate) project.createElement("observationtemplate");
                t.setAttributeValue("description", observationElement.getChildText("info"));

                String[] keyattributes = {"type,observationtype,observationtype", "priority,priority,priority", "topic,topic,topic"};
                for (String keyattribute : keyattributes) {
                    String[] items = keyattribute.split(",");
                    String keyattributeValue = observationElement.getAttributeValue(items[0]);
                    if (!"".equals(keyattributeValue) && keyattributeValue != null) {
                        long keyId = project.getKeytable(items[2]).getId(keyattributeValue);
                        if (keyId < 0) {
                            long newid = project.getKeytable(items[2]).getNextId();
                            project.getKeytable(items[2]).addTerm(newid, project.getUser().getCurrentLanguage(), observationElement.getAttributeValue(items[0]));
                            project.getKeytable(items[2]).save();
                            keyId = newid;
                        }
                        t.setAttributeValue(items[1], Long.toString(keyId));
                    }
                }
                s = observationElement.getAttributeValue("responsible");
                if ((s != null) && (!"".equals(s))) {
                    long cId = -1;
                    if (contacts.containsKey(s)) {

                        cId = contacts.get(s);
                    } else {
                        CmsCompany company = (CmsCompany) project.createElement("company");
                        company.setAttributeValue("name", s);
                        company.save();
                        cId = company.getId();
                        contacts.put(company.getTitle(), cId);
                    }
                    t.getRelationAttribute("responsible").add(cId);
                }

                t.setAttributeValue("title", observationElement.getAttributeValue("title"));
                t.setAttributeValue("done", observationElement.getAttributeValue("done"));
                t.setAttributeValue("duedate", observationElement.getAttributeValue("duedate"));
                t.getKeyAttribute("repeat").setValue(observationElement.getAttributeValue("repeat"));
                if (locationId >= 0) {
                    t.getRelationAttribute("location").set(locationId);
                }
                if (templateversion >= 3.0) {
                    t.setAttributeValue("code", observationElement.getAttributeValue("code"));
                    t.setAttributeValue("quantity", observationElement.getAttributeValue("quantity"));
                }
                t.save();
                if (templateversion >= 3.0) {
                    List<Element> measureElements = (List<Element>) observationElement.getChildren("measure");
                    for (Element measureElement : measureElements) {
                        s = t.getId() + ":" + measureElement.getAttributeValue("title");

                        if ((measures.containsKey(s)) && (!overwriteTemplates)) {
                            if (countOverwriteDialog == 0) {
                                countOverwriteDialog++;
                                if (app.getDialog().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisApplication.overwriteTempaltes.text"))) {
                                    if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                                        overwriteTemplates = true;
                                    }
                                }
                            }
                        }

                        if ((!measures.containsKey(s)) || (overwriteTemplates)) {
                            long measureId = measures.containsKey(s) ? measures.get(s) : -1;
                            CmsMeasureTemplate m = measureId >= 0 ? (CmsMeasureTemplate) project.loadElement(measureId, project.getUser()) : (CmsMeasureTemplate) project.createElement("measuretemplate");
                            m.setAttributeValue("measure", measureElement.getText());
                            m.setAttributeValue("title", measureElement.getAttributeValue("title"));
                            m.getRelationAttribute("observationtemplate").set(t.getId());
                            m.save();
                        }



                    }
                }
            }




            app.getDialog().showInfoDialog(project.getResourceText("ThemisApplication.templatesLoaded2.text", app.getLocale()));

        } catch (Exception e) {
        }
    }

    private static File resolveIconFile(File xmlFile, String name) throws IOException {
        File base = xmlFile.getAbsoluteFile().getParentFile();
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Icon file is outside the template folder: " + name);
        }
        return file;
    }

    public void updateLocationGroupFullIds() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,parentgroup FROM tdtaEleLocationgroup", true).getResult();
        HashMap<Long, GroupFullSpec> map = updateLocationGroupFullIds(-1, new HashMap());

        for (long id : map.keySet()) {
            project.getDatastorage().executeUpdate("UPDATE tdtaEleLocationgroup SET  groupfullid=" + Util.toSqlString(map.get(id).fullid) + ",groupfullname=" + Util.toSqlString(map.get(id).fullname) + " " + "WHERE idelement=" + id, true);
        }
    }

    private HashMap<Long, GroupFullSpec> updateLocationGroupFullIds(long parentId, HashMap<Long, GroupFullSpec> mapFull) {

        List<DataRecord> recs = getLocationGroups(parentId);
        for (DataRecord rec : recs) {

            long id = rec.getLong("meta_id");
            Long parent = rec.getLong("parentgroup");
            String fullId = id + ".";
            String fullName = (rec.getString("title")).replace("/", "-");
            if ((parent != null) && (parent > 0)) {
                String parentFullId = mapFull.get(parent).fullid;
                fullId = parentFullId + fullId;
                String parentFullName = mapFull.get(parent).fullname;
                fullName = parentFullName + " / " + fullName;
            }
            mapFull.put(id, new GroupFullSpec(fullId, fullName));
            mapFull = updateLocationGroupFullIds(id, mapFull);
        }
        return mapFull;
    }

    public List<DataRecord> getLocationGroups() {
        return getLocationGroups(-1);
    }

    public List<DataRecord> getLocationGroups(long idparent) {

        List<DataRecord> recs = readGroupsFromDatabase(null, idparent);
        for (DataRecord rec : recs) {
            String groupfullid = rec.getString("groupfullid");
            int level = groupfullid.split("\\.").length;
            if (level > 3) {
                project.getLogger().severe("Error in Group '" + rec.getString("meta_title") + "', groupfullid = " + groupfullid);
                level = 3;
            }
            rec.add("level", Integer.toString(level));
            if (idparent == -99) {
                rec.add("meta_title", "      ".substring(0, 2 * (level - 1)) + rec.getString("meta_title"));
            }
        }
        return recs;
    }

    public List<Long> getLocationGroupId(String term,
            long idparent) {
        List<DataRecord> recs = readGroupsFromDatabase(term, idparent);
        ArrayList<Long> ids = new ArrayList();
        for (DataRecord rec : recs) {
            ids.add(rec.getLong("meta_id"));
        }
        return ids;
    }

    public long getFirstLocationGroupId(String term,
            long idparent) {
        List<Long> ids = getLocationGroupId(term, idparent);
        return ids.isEmpty() ? -1 : ((Long) ids.get(0)).longValue();
    }

    public List<Long> getLocationGroupId(String term) {
        CmsElement e = project.getDefaultElement("locationgroup");
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes("locationgroup");
        s.addWhereAttribute(e.getAttribute("title"), "=", term);
        List<Long> ids = s.search().getResultIds();
        return ids;
    }

    public List<DataRecord> getLocationTemplates(long idGroup) {
        return readTemplatesFromDatabase("locationtemplate", "locationgroup", idGroup);
    }

    public List<DataRecord> getLocationTemplates(String title,
            long idGroup) {
        return readTemplatesFromDatabase("locationtemplate", "locationgroup", title, idGroup);
    }

    public long getFirstLocationTemplateId(String title,
            long idGroup) {
        List<DataRecord> recs = readTemplatesFromDatabase("locationtemplate", "locationgroup", title, idGroup);
        return recs.isEmpty() ? -1 : ((Long) recs.get(0).getLong("meta_id")).longValue();
    }

    public List<DataRecord> getObservationTemplates(long idGroup, long idLocation) {
        return getObservationTemplates(idGroup, idLocation, true, -1);
    }

    public List<DataRecord> getObservationTemplates(long idGroup, long idLocation, boolean includeTop, int level) {


        List<DataRecord> recs = new ArrayList();
        CmsElement def = app.getProject().getDefaultElement("observationtemplate");
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(def.getElementcode());
        s.addSelectTitle("meta_title");
        s.addSelect("ele.idtype", "type");
        s.addSelect("ele.itemsort", "itemsort");
        s.setSort("ele.itemsort,el.title");

        if (idLocation > 0) {
            s.addWhereRelationId(def.getRelationAttribute("location"), "=", Long.toString(idLocation));
            SearchResult result = s.search();
            recs.addAll(result.getResult());
        }

        // walk up the parent groups; stop on a cycle
        ArrayList<Long> groupids = new ArrayList<Long>();
        while (idGroup > 0) {
            s.clearWhere();
            s.addWhereRelationId(def.getRelationAttribute("locationgroup"), "=", Long.toString(idGroup));
            SearchResult result = s.search();
            recs.addAll(0, result.getResult());
            idGroup = Util.parseLong(project.getDatastorage().getElementAttribute(idGroup, "parentgroup"), -1);
            if (groupids.contains(idGroup)) {
                idGroup = -1;
            } else {
                groupids.add(idGroup);
            }
        }


        if (includeTop) {
            s.clearWhere();
            s.addWhereRelationNone(def.getRelationAttribute("locationgroup"));
            s.addWhereRelationNone(def.getRelationAttribute("location"));
            SearchResult result = s.search();
            recs.addAll(0, result.getResult());
        }

        if (level >= 0) {
            for (DataRecord rec : recs) {
                rec.add("level", Integer.toString(level));
            }
        }

        List<DataRecord> recsSort = new ArrayList<DataRecord>();
        int[] types = {2, 1, 4, 3};
        for (int obstype : types) {
            for (DataRecord rec : recs) {
                if (rec.getInt("type", -1) == obstype) {
                    recsSort.add(rec);
                }
            }
        }

        return recsSort;
    }

}
