/*
 * Fills a Word template through Apache POI. Placeholders marked with "#!#" in body paragraphs are
 * joined into one run and replaced with values from the shared Placeholder. Observation paragraphs
 * for each location group go before the paragraph that held the "#!#liste1#!#" marker, or at the
 * end of the body if there is none. createReport walks the template manager's location groups,
 * points the application filter at each group in turn, and hands the filtered locations to
 * addLocationsForGroup. That method writes ordinary observations at once, but collects, sorts and
 * then writes those of "m" locations. Defects without a stored number are numbered and saved after
 * all groups, and only then is the document written.
 */
package at.grid.themis.special.oehmke;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

public class OehmkeReportGenerator {
    /**
     * The application singleton and its project are fetched once, when the generator is built;
     * every element load and filter call below goes through them.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Either the template, when it exists as a file, or an empty document. createReport edits it
     * in place and writeToFile saves it.
     */
    XWPFDocument document;
    /**
     * Anchor paragraph: set when a run holds exactly the "#!#liste1#!#" marker. From then on
     * addParagraph inserts each generated paragraph directly before it instead of appending at the
     * end of the body.
     */
    XWPFParagraph currentPara = null;
    boolean firstTableRow = true;
    // The highest Mangelnummer stored anywhere in the report, and the defects without one, in
    // report order. These are numbered only after all groups, so no group repeats another's number.
    int lastDefect = 0;
    List<DefectParagraph> unnumbered = new ArrayList<>();

    /**
     * Static, so all generators share one instance. createReport creates it on first use and
     * clears its special values before setting report number, editor and event again.
     */
    public static Placeholder placeholder;


    /**
     * A template that is missing or is a directory gives a blank document. The report still
     * builds, with generated paragraphs appended at the end because no anchor marker can exist.
     */
    public OehmkeReportGenerator(File template) throws FileNotFoundException, IOException {

        if (template.isFile()) {
            document = new XWPFDocument(new FileInputStream(template));
        } else {
            document = new XWPFDocument();
        }

        document.getStyles();
    }

    public void createReport(File destinationFile, String bearbeiter, String berichtnr, int reporttype, boolean onlyDefects) throws IOException, InvalidFormatException {
        if (placeholder == null) {
            placeholder = new Placeholder(null);
        }
        // Clearing first keeps the special values of a previous report out of this one.
        placeholder.clearSpecialPlaceholder();
        placeholder.addSpecialPlaceholder("berichtnummer", berichtnr);
        placeholder.addSpecialPlaceholder("berichtbearbeiter", bearbeiter);
        placeholder.setEvent(project.getCurrentEvent());

        // Filter triggers stay off while this class repeatedly sets the location group filter.
        // They are switched back on, and the filter cleared, once generation ends, even on error.
        ThemisFilter filter = app.getFilter();
        filter.setTriggerEnabled(false);
        filter.setUseStrictGroupFilter(true);
        try {

        // First pass, over body paragraphs only; text inside table cells is not replaced by this
        // loop.
        for (XWPFParagraph para : document.getParagraphs()) {
            StringBuilder sb = new StringBuilder();
            ArrayList<Integer> sbIndex = new ArrayList<>();
            List<XWPFRun> runs = para.getRuns();
            int lastIndex = 0;
            int stringIndex = 0;
            // Each run's start offset in the joined text goes into sbIndex, one entry per run, so
            // sbIndex.get(j) lines up with runs.get(j). A run without text records the start of
            // the last run that had text, and is told apart later by that repeated offset.
            for (XWPFRun run : runs) {
                String ss = run.getText(0);
                if (ss != null) {
                    stringIndex = sb.length();
                    sb.append(ss);
                    lastIndex = sb.lastIndexOf(ss);
                    sbIndex.add(lastIndex);
                    if (lastIndex != stringIndex) {
                        int i = 1;
                    }
                } else {
                    sbIndex.add(lastIndex);
                }

            }

            // Placeholder names are searched in the paragraph's whole joined text, so a marker
            // that Word split over several runs is still found.
            ArrayList<String> placeholders = getPlaceholders(sb.toString());

            // Merge placeholders split across several runs into the first run
            for (int ii = placeholders.size() - 1; ii >= 0; ii--) {
                String ph = "#!#" + placeholders.get(ii) + "#!#";
                int run1, run2, idx1, idx2, run1TextIndex;

                // Offsets always come from the original joined text sb, which is never rewritten.
                // Working back from the last placeholder leaves the runs before the one being
                // merged unchanged, so their offsets in sbIndex still fit their text.
                idx1 = sb.toString().lastIndexOf(ph);
                idx2 = idx1 + ph.length();
                run1 = 0;
                run2 = 0;
                int lastSbIndex = -1;
                // run1 becomes the last run starting at or before the placeholder's start, run2
                // the last run starting before its end. A textless run repeating the previous
                // offset is never picked. Example: runs "ab#!#na" and "me#!#cd" give sb
                // "ab#!#name#!#cd", sbIndex [0, 7], idx1 2 and idx2 12, so run1 is 0 and run2 is
                // 1.
                for (int jj = 0; jj < sbIndex.size(); jj++) {
                    boolean sameSbIndex = (sbIndex.get(jj) == lastSbIndex);
                    boolean hasText = runs.get(jj).getText(0) != null;
                    if (sbIndex.get(jj) <= idx1 && (!sameSbIndex || hasText)) run1 = jj;
                    if (sbIndex.get(jj) < idx2 && (!sameSbIndex || hasText)) run2 = jj;
                    lastSbIndex = sbIndex.get(jj);
                }
                XWPFRun run1r = runs.get(run1);
                String run1Text = run1r.getText(0);
                // Offset of the placeholder inside run1: 2 - 0 = 2 in the example, so run1 becomes
                // "ab#!#name#!#".
                run1TextIndex = idx1 - sbIndex.get(run1);
                // a placeholder inside one run keeps the text after it in that run
                run1r.setText(run1Text.substring(0, run1TextIndex) + ph + (run2 == run1 ? run1Text.substring(run1TextIndex + ph.length()) : ""), 0);
                String ss = run1r.getText(0);
                // Runs lying wholly inside the placeholder are emptied rather than removed, so the
                // run list and its indexes stay valid for the placeholders still to merge.
                for (int jj = run1 + 1; jj < run2; jj++) {
                    XWPFRun crun = runs.get(jj);
                    crun.setText("", 0);
                }
                if (run2 > run1) {
                    XWPFRun run2r = runs.get(run2);
                    String run2Text = run2r.getText(0);
                    // run2 keeps only the text after the placeholder: 12 - 7 = 5, so "me#!#cd"
                    // becomes "cd".
                    String run2TextSub = run2Text.substring(idx2 - sbIndex.get(run2));
                    run2r.setText(run2TextSub, 0);
                }
            }

            // Second pass: after merging, each placeholder sits whole in one run, so replacing run
            // by run is enough.
            for (XWPFRun run : para.getRuns()) {
                String t = run.getText(0);
                // The run must hold nothing but the marker, in any letter case; its paragraph
                // becomes the anchor.
                if ("#!#liste1#!#".equalsIgnoreCase(t)) {
                    currentPara = para;
                    run.setText("", 0);
                }
                // A run without text gets null from applyPlaceholder and is set to null again.
                // Multi-line values are split on "\n", and each line after the first is added to
                // the same run after a line break.
                String replaceText = applyPlaceholder(t);
                if (replaceText != null) {
                    String[] lines = replaceText.split("\n");
                    run.setText(lines[0], 0);
                    for (int ii = 1; ii < lines.length; ii++) {
                        run.addBreak();
                        run.setText(lines[ii]);
                    }
                } else {
                    run.setText(null, 0);
                }
            }
        }
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    String t = cell.getText();
                }
            }
        }

        int headinglevel = 0;
        // Top-level location groups come in the template manager's order. Each writes its own
        // locations first, then those of its child groups.
        List<DataRecord> groups1 = project.getTemplateManager().getLocationGroups();
        for (DataRecord group1 : groups1) {
            CmsLocationgroup grp = (CmsLocationgroup) project.loadElement(group1.getLong("meta_id"), project.getUser());
            // A group with a chapter value gets a "berschrift1" title, and headinglevel becomes 1.
            // Later top-level groups keep that level too, so their own locations are styled
            // "berschrift2dnn".
            if (grp.hasAttributeValue("chapter")) {
                addParagraph(grp.getAttributeValue("title"), "berschrift1");
                headinglevel = 1;
            }
            addLocationsForGroup(group1.getLong("meta_id"), filter, headinglevel, reporttype, onlyDefects);
            List<DataRecord> groups2 = project.getTemplateManager().getLocationGroups(group1.getLong("meta_id"));
            // Child groups are split. Those with a chapter value get a heading each; the others
            // are written together at heading level 1 without a heading, before any chaptered
            // child.
            Map<Long, CmsLocationgroup> groupsWithChapter = new HashMap<>();
            List<Long> groupsWithoutChapter = new ArrayList<>();
            for (DataRecord group2 : groups2) {
                grp = (CmsLocationgroup) project.loadElement(group2.getLong("meta_id"), project.getUser());
                long id = group2.getLong("meta_id");
                if (grp.hasAttributeValue("chapter")) {
                    groupsWithChapter.put(id, grp);
                } else {
                    groupsWithoutChapter.add(id);
                }
            }
            addLocationsForGroup(groupsWithoutChapter, filter, 1, reporttype, onlyDefects);
            List<Map.Entry<Long, CmsLocationgroup>> grps = new ArrayList<>(groupsWithChapter.entrySet());
            // Chapters are compared as strings, so "10" sorts before "9". The sort also gives a
            // fixed order to entries taken from the HashMap.
            grps.sort(new Comparator<Map.Entry<Long, CmsLocationgroup>>() {
                @Override
                public int compare(Map.Entry<Long, CmsLocationgroup> o1, Map.Entry<Long, CmsLocationgroup> o2) {
                    CmsLocationgroup group1 = o1.getValue();
                    CmsLocationgroup group2 = o2.getValue();
                    String chapter1 = group1.getAttributeValue("chapter");
                    String chapter2 = group2.getAttributeValue("chapter");
                    return chapter1.compareTo(chapter2);
                }
            });

            for (Map.Entry<Long, CmsLocationgroup> grpEntry : grps) {
                grp = grpEntry.getValue();
                addParagraph(grp.getAttributeValue("title"), "berschrift2");
                addLocationsForGroup(grpEntry.getKey(), filter, 2, reporttype, onlyDefects);
            }
        }
        // Numbering waits until every group is written, so that lastDefect is the highest stored
        // number in the whole report. The unnumbered defects then get consecutive numbers in the
        // order they were written.
        for (DefectParagraph d : unnumbered) {
            d.setMangelnummer(++lastDefect);
        }

        if (currentPara != null) {
            // Drops the first run of the anchor paragraph; the generated paragraphs stay before
            // it.
            currentPara.removeRun(0);
        }

        writeToFile(destinationFile);
        } finally {
            filter.clearAll(false, this);
            filter.setTriggerEnabled(true);
        }
    }

    /**
     * Wraps one group id in a list, so single groups and batches share one code path. The Mangel
     * collection and sorting then cover just that group.
     */
    private int addLocationsForGroup(long idgroup, ThemisFilter filter, int headinglevel, int reporttype, boolean onlyDefects) {
        List<Long> groupids = new ArrayList<>();
        groupids.add(idgroup);
        return addLocationsForGroup(groupids, filter, headinglevel, reporttype, onlyDefects);
    }

    /**
     * Each group id is set in the shared filter in turn, and its locations are read sorted by
     * "ele.number". Observations of "m" locations are held in defects across all listed groups and
     * written, sorted, only after the loops, so they follow every ordinary paragraph of the call.
     */
    private int addLocationsForGroup(List<Long> groupids, ThemisFilter filter, int headinglevel, int reporttype, boolean onlyDefects) {
        String sort = "ele.number";
        List<DefectParagraph> defects = new ArrayList<>();

        for (Long idgroup : groupids) {
            filter.getLocGroupId().setItem(idgroup, this);
            List<DataRecord> recs = filter.getFilteredLocations(sort, null, true);
            for (DataRecord rec : recs) {
                if (rec == null) continue;
                CmsLocation loc = (CmsLocation) project.loadElement(rec.getLong("meta_id"), project.getUser());
                boolean separateLocParagraph = false;
                // Buildings never produce paragraphs, and null records are skipped the same way.
                if (loc.isBuilding()) continue;

                // Style comes from the heading level: 0 gives "berschrift1" and 2 gives
                // "berschrift3", while 1 uses "berschrift2dnn" instead of "berschrift2".
                String formatvorlage = "berschrift" + (headinglevel + 1);
                if (headinglevel == 1) formatvorlage = "berschrift2dnn";
                StringBuilder locationDetails = new StringBuilder();
                boolean isMangel = false;
                // TEXT2 "m", in any case, marks a Mangel location. Its observations get a first
                // line of the plan title (or "keine Angabe" without a plan), plus ", " and text1
                // when set, and they are collected rather than written directly.
                if ("m".equalsIgnoreCase(loc.getAttributeValue(CmsLocation.TEXT2))) {
                    locationDetails.append(loc.getRelationAttribute("plan").isEmpty() ? "keine Angabe" : loc.getRelationAttribute("plan").getFirstElementTitle());
                    locationDetails.append(loc.hasAttributeValue(CmsLocation.TEXT1) ? ", " + loc.getText1() : "");
                    isMangel = true;
                } else if ("a".equalsIgnoreCase(loc.getAttributeValue(CmsLocation.TEXT2))) {
                    addParagraph(loc.getAttributeValue("description"), formatvorlage);
                    separateLocParagraph = true;
                }
                if (separateLocParagraph) formatvorlage = "berschrift" + (headinglevel + 2);

                List<CmsElementSummary> observations = loc.getRelationAttribute("observations").getElements();
                for (CmsElementSummary observation : observations) {
                    CmsObservation obs = (CmsObservation) observation.getElement();
                    if (obs.isTrash()) continue;
                    StringBuilder content = new StringBuilder();
                    // The location "number" must parse as an int. Otherwise parseInt throws,
                    // generation stops, and the finally block in createReport still restores the
                    // filter.
                    int locNum = Integer.parseInt(loc.getAttributeValue("number"));
                    // Reference added after the description for Mangel observations; location 3
                    // with observation 5 gives " [#3.5]".
                    String obsFullNumber = " [#" + locNum + "." + obs.getAttributeValue("number") + "]";
                    // Content is the details line, a line break, the description, the reference,
                    // then a tab and a status. The status is "erledigt" for done defects and
                    // tasks, the topic for open ones, and nothing for other types. Report type 0
                    // shortens done defects and tasks to "erledigt" plus the reference.
                    if (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)) {
                        if (obs.isDone()) {
                            if (reporttype == 0) {
                                content.append("erledigt");
                                if (isMangel) content.append(obsFullNumber);
                            } else {
                                content.append(locationDetails.toString()).append((locationDetails.length() > 0 ? "\n" : "")).append(obs.getAttributeValue("description"));
                                if (isMangel) content.append(obsFullNumber);
                                content.append("\t").append("erledigt");
                            }
                        } else {
                            content.append(locationDetails.toString()).append((locationDetails.length() > 0 ? "\n" : "")).append(obs.getAttributeValue("description"));
                            if (isMangel) content.append(obsFullNumber);
                            content.append("\t").append(obs.getAttributeValue("topic"));
                        }
                    } else {
                        content.append(locationDetails.toString()).append((locationDetails.length() > 0 ? "\n" : "")).append(obs.getAttributeValue("description"));
                        if (isMangel) content.append(obsFullNumber);
                        // A trailing tab with nothing after it adds no tab run, because split
                        // drops trailing empty strings in setParagraphContent.
                        content.append("\t");
                    }
                    if (isMangel) {
                        boolean show = true;
                        // With onlyDefects, tasks and other types are still collected, but hidden.
                        // Done observations that are not defects are dropped entirely, whatever
                        // onlyDefects says.
                        if (onlyDefects && !obs.isOfType(CmsObservation.TYPE_DEFECT)) {
                            show = false;
                        }
                        if (obs.isDone() && !obs.isOfType(CmsObservation.TYPE_DEFECT)) {
                            continue;
                        }
                        defects.add(new DefectParagraph(content.toString(), formatvorlage, show, obs, locNum));
                    } else {
                        addParagraph(content.toString(), formatvorlage);
                    }
                }
            }
        }
        // Stored numbers come first, ascending by numeric value, with an unparsable pair counted
        // as equal. Unnumbered defects follow by location number, then the rest by location
        // number. List.sort is stable, so ties keep their order of collection.
        defects.sort(new Comparator<DefectParagraph>() {
            @Override
            public int compare(DefectParagraph o1, DefectParagraph o2) {
                if (o1 == null && o2 == null) return 0;
                if (o1 == null) return 1;
                if (o2 == null) return -1;

                String mn1 = o1.getMangelnummer();
                String mn2 = o2.getMangelnummer();

                if ( (mn1 != null) && !mn1.isEmpty() && (mn2 != null) && !mn2.isEmpty() ) {
                    try {
                        int mn1Num = Integer.parseInt(mn1);
                        int mn2Num = Integer.parseInt(mn2);
                        return mn1Num-mn2Num;
                    } catch (Exception e) {
                        return 0;
                    }
                } else if ((mn1 != null) && !mn1.isEmpty()) {
                    return -1;
                } else if ((mn2 != null) && !mn2.isEmpty()) {
                    return 1;
                } else {
                    if (o1.isDefect() && o2.isDefect()) {
                        return (o1.locNum - o2.locNum);
                    } else if (o1.isDefect()) {
                        return -1;
                    } else if (o2.isDefect()) {
                        return 1;
                    } else {
                        return (o1.locNum - o2.locNum);
                    }
                }
            }
        });
        // Stored numbers raise lastDefect; unnumbered defects are kept and, once all groups are
        // written, counted on from the highest number of the whole report. With stored 4 and 7 in
        // any groups, the next two get 8 and 9. Assigning a number writes freetext3 and saves the
        // observation, so generating a report changes stored data.
        for (DefectParagraph d : defects) {
            XWPFParagraph pp = addParagraph(d.content, d.formatvorlage);
            // Hidden entries stay in the document in their sorted place. Each run and the
            // paragraph mark get vanish, so Word hides the whole paragraph. getPPr is not null
            // here because setStyle created the paragraph properties.
            if (!d.show) {
                // hide the paragraph's runs and its paragraph mark
                for (XWPFRun run : pp.getRuns()) {
                    final CTOnOff onoffnull = CTOnOff.Factory.newInstance();
                    run.getCTR().addNewRPr().setVanish(onoffnull);
                }
                final CTOnOff onoffnull = CTOnOff.Factory.newInstance();
                pp.getCTP().getPPr().addNewRPr().setVanish(onoffnull);
            }
            // A stored number that fails to parse leaves lastDefect unchanged and is not
            // renumbered. Hidden entries are never defects, so they never join unnumbered.
            String mn = d.getMangelnummer();
            if ((mn != null) && !mn.isEmpty()) {
                try {
                    int mnNum = Integer.parseInt(mn);
                    if(mnNum>lastDefect) {
                        lastDefect = mnNum;
                    }
                } catch (Exception e) {
                }
            } else if (d.isDefect()) {
                unnumbered.add(d);
            }
        }

        return 0;
    }

    /**
     * One collected Mangel observation: its finished text and style, whether it is shown, the
     * observation whose freetext3 holds the Mangelnummer, and the location number used for
     * sorting.
     */
    private class DefectParagraph {
        String content;
        String formatvorlage;
        boolean show;
        CmsObservation obs;
        int locNum;

        public DefectParagraph(String content, String formatvorlage, boolean show, CmsObservation obs, int locNum) {
            this.content = content;
            this.formatvorlage = formatvorlage;
            this.show = show;
            this.obs = obs;
            this.locNum = locNum;
        }
        public Date lastEdit(){
            if(obs!=null) {
                DateAttribute att = obs.getDateAttribute("meta_lastedit");
                if(att!=null) {
                    return att.getDate();
                }
            }
            return null;
        }
        public boolean isDefect(){
            if(obs!=null) {
                return obs.isOfType(CmsObservation.TYPE_DEFECT);
            }
            return false;
        }

        /**
         * The Mangelnummer lives in the observation's freetext3 attribute, read with null as the
         * default; without an observation there is none.
         */
        public String getMangelnummer() {
            if(obs!= null) {
                return obs.getAttributeValue("freetext3",null);
            }
            return null;
        }
        /**
         * Stores the number after passing it through Util.expandString with "0" and 3, then saves
         * the observation at once. The number stays saved even if writing the report file later
         * fails.
         */
        public void setMangelnummer(int mangelnummer) {
            if(obs!= null) {
                obs.setAttributeValue("freetext3",Util.expandString(Integer.toString(mangelnummer),"0",3,true));
                obs.save();
            }
        }
    }

    /**
     * With an anchor, the new paragraph goes just before it, so successive calls come out in call
     * order above the marker paragraph. Without one, it goes to the end of the body.
     */
    public XWPFParagraph addParagraph(String text, String format) {
        XWPFParagraph newP;
        if (currentPara == null) {
            newP = document.createParagraph();
        } else {
            XmlCursor cursor = currentPara.getCTP().newCursor();
            newP = document.insertNewParagraph(cursor);
        }

        if (format != null) {
            newP.setStyle(format);
        }

        setParagraphContent(newP, text);

        return newP;
    }

    /**
     * Tab-separated parts become runs joined by tab runs. A text made only of tabs splits into
     * nothing and is added as one run holding the raw text; null adds nothing.
     */
    public void setParagraphContent(XWPFParagraph p, String text){
        if(text !=null) {
            String[] tabs = text.split("\t");

            if (tabs.length > 0) {
                addParagraphLines(p, tabs[0]);
                for (int ii = 1; ii < tabs.length; ii++) {
                    p.createRun().addTab();
                    addParagraphLines(p, tabs[ii]);
                }
            } else {
                addParagraphLines(p, text);
            }
        }

    }
    /**
     * Lines split on "\n" are joined by runs holding a line break, and each line may carry
     * highlighted parts.
     */
    private void addParagraphLines(XWPFParagraph p, String text){

        if(text!=null) {
            String[] lines = text.split("\n");
            addRunWithOptionalBackground(p, lines[0]);
            for (int ii = 1; ii < lines.length; ii++) {
                p.createRun().addBreak();
                addRunWithOptionalBackground(p, lines[ii]);
            }
        }


    }
    /**
     * Parts alternate plain and yellow, starting with plain. "a###b###c" gives plain "a", yellow
     * "b" and plain "c"; "###b" gives an empty plain run, then yellow "b".
     */
    public void addRunWithOptionalBackground(XWPFParagraph p, String text){
        if(text == null){
            return;
        }
        // text between "###" markers gets a yellow background
        String[] runs = text.split("###");
        boolean yellow = false;
        for(String r : runs){
            if(yellow){
                addRun(p,r,"FFFF00");
            } else {
                addRun(p,r);
            }
            yellow = !yellow;

        }

    }

    public XWPFRun addRun(XWPFParagraph p, String text){
        return addRun(p,text,null);
    }

    /**
     * A non-null color is a hex fill, used as clear shading with an automatic pattern color, so it
     * shows as a background behind the run's text.
     */
    public XWPFRun addRun(XWPFParagraph p, String txt, String color){
        XWPFRun run = p.createRun();
        run.setText(txt);
        if (color!=null) {
            CTShd cTShd = run.getCTR().addNewRPr().addNewShd();
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill(color);
        }
        return run;
    }

    /**
     * Overwrites f with the whole document.
     */
    public void writeToFile(File f) throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(f);
        document.write(out);
        out.close();
    }


    /**
     * Markers are paired in order from the left: "x#!#a#!#y#!#b#!#" yields ["a", "b"], and an
     * unpaired last marker is ignored. Names may repeat, and null text gives an empty list.
     */
    public ArrayList<String>getPlaceholders(String text){
        ArrayList<String> result = new ArrayList<>();
        if(text != null) {
            int firstIndex = text.indexOf("#!#");
            int lastIndex = text.indexOf("#!#", firstIndex + 1);

            while (firstIndex >= 0 && lastIndex > firstIndex) {
                result.add(text.substring(firstIndex + 3, lastIndex));
                firstIndex = text.indexOf("#!#", lastIndex + 1);
                lastIndex = text.indexOf("#!#", firstIndex + 1);
            }

        }
        return result;
    }

    /**
     * Every occurrence of each found name is replaced by the shared placeholder's content for it.
     * Text without markers comes back unchanged, and null stays null.
     */
    public String applyPlaceholder(String text){
        ArrayList<String> placeholders = getPlaceholders(text);

        for(String ph: placeholders){
            text = text.replace("#!#"+ph+"#!#", placeholder.getPlaceholderContent(ph));
        }

        return text;
    }

}
