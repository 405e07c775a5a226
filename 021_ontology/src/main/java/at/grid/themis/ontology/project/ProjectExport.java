/*
 * Exports the open project as a set of ThemisFile documents saved into one folder. exportProject
 * drives the export: it builds each file through the static get*ThemisFile helpers and then saves
 * it. The helpers only configure what a ThemisFile should contain. Plans and buildings, templates,
 * the filtered project content and each event found by the event search are written as separate
 * files. Every helper returns null when no project is open, so callers check isOpen first, as
 * exportProject does.
 */
package at.grid.themis.ontology.project;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Handles the export of projects
 */
public class ProjectExport {


    /**
     * Writes the open project into a subfolder of folder named after the project file: plans,
     * templates, a content file and one file per event from the event search for fromdate. Does
     * nothing if no project is open. Returns false when a file could not be written.
     */
    public static boolean exportProject(File folder, Date fromdate) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // A closed project counts as a successful export: true is returned and no folder is
        // created.
        if (!project.isOpen()) return true;
        File fld = new File(folder, project.getThemisFile().getFolderName());
        fld.mkdirs();

        // Each save is combined with &= and has its own IOException catch, so one failed file does
        // not stop the remaining files from being written.
        boolean ok = true;
        ThemisFile tf = getPlansThemisFile(project);
        try {
            ok &= tf.saveToFile(new File(fld, "plans.themis"), true);
        } catch (IOException e) {
            ok = false;
        }

        tf = getTemplatesThemisFile(project);
        try {
            ok &= tf.saveToFile(new File(fld, "templates.themis"), true);
        } catch (IOException e) {
            ok = false;
        }

        tf = getContentThemisFile(project);
        try {
            // The current date and time in the name, formatted in the default time zone, keeps
            // exports made at different times into the same folder from overwriting an earlier
            // content file.
            ok &= tf.saveToFile(new File(fld, "project" + Util.formatDate(new Date(), Util.DATETIME_ISO_NO_MILI, TimeZone.getDefault()) + ".themis"), true);
        } catch (IOException e) {
            ok = false;
        }

        ArrayList<CmsBasicElement> recs = project.getEventSearchResult(fromdate, null).getResultAsBasicElements();
        for (CmsBasicElement be : recs) {
            // Each search hit is reloaded as a full element for the project user, and the cast
            // assumes the event search yields only events.
            CmsEvent ev = (CmsEvent)project.loadElement(be.getId(), project.getUser());
            tf = getEventThemisFile(project, ev);
            Date eventdate = ev.getEventDate();
            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
            // control characters become underscores so the title can sit in a file name, e.g.
            // a/b:c becomes a_b_c. A null title turns into the text null.
            String eventtitle = String.valueOf(ev.getEventTitle()).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");

            try {
                ok &= tf.saveToFile(new File(fld, "event_" + Util.formatDate(eventdate, Util.DATETIME_ISO_NO_MILI, TimeZone.getDefault()) + "_" + eventtitle + ".themis"), true);
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }


    /**
     * CMS - buildings and plans
     */
    public static ThemisFile getPlansThemisFile(ThemisProject project) {
        if (!project.isOpen()) return null;

        // Buildings are added as content ids and plans as plan ids of one file.
        ThemisFile tf = new ThemisFile().setAsSpecific();

        // get buildings
        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        for (CmsElementSummary ele : buildings) {
            tf.addContent(ele.getId());
        }

        // get plans
        ArrayList<CmsElementSummary> plans = project.getPlans();
        for (CmsElementSummary ele : plans) {
            tf.addPlan(ele.getId());
        }

        return tf;
    }

    /**
     * CMS - project content
     */
    public static ThemisFile getContentThemisFile(ThemisProject project) {
        if (!project.isOpen()) return null;

        ThemisFile tf = new ThemisFile();
        tf.setWithAllImages();
        tf.setWithoutTemplates();
        tf.setWithoutIcons();

        // get filter copy for content selection
        ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
        // The filter copy is silenced and cleared before its element ids are read, so the export
        // selection is taken from the copy rather than from the application's filter.
        filter.setTriggerEnabled(false);
        filter.clearAll(false, null);

        tf.addContent(filter.getFilteredElementIds());


        return tf;
    }

    /**
     * CMS Event exported
     */
    public static ThemisFile getEventThemisFile(ThemisProject project, CmsEvent ev) {
        if (!project.isOpen()) return null;

        ThemisFile tf = new ThemisFile();
        // An event file carries only relevant images, unlike the content file, which requests all
        // images. Templates and icons are left out of both.
        tf.setWithRelevantImages();
        tf.setWithoutTemplates();
        tf.setWithoutIcons();

        tf.setEvent(ev);
        tf.setContentType(ThemisFile.ContentType.EVENT);

        return tf;
    }

    /**
     * CMS templates exported
     */
    public static ThemisFile getTemplatesThemisFile(ThemisProject project) {
        if (!project.isOpen()) return null;

        return new ThemisFile()
                .setContentType(ThemisFile.ContentType.TEMPLATE);

    }

}
