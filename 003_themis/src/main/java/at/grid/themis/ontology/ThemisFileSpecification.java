/*
 * Holds an include/exclude flag for each content category, plus a list of extra element type
 * codes. The constructor calls reset, which turns every category off except event, which is turned
 * on, and clears the type list. apply copies all flags and the type list from another
 * specification, so one setup can be cloned into another.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;

/**
 * This class contains the specification of themis elements to include into a file or to import from a file.
 */
public class ThemisFileSpecification {
    /**
     * Each detail is a with/without switch (setWith, setWithout, isWith); the fields are public so
     * callers can toggle categories directly.
     */
    public ThemisFileSpecificationDetail
            relevantPlans = new ThemisFileSpecificationDetail(),
            templates = new ThemisFileSpecificationDetail(),
            documents = new ThemisFileSpecificationDetail(),
            relevantDocuments = new ThemisFileSpecificationDetail(),
            images = new ThemisFileSpecificationDetail(),
            contacts = new ThemisFileSpecificationDetail(),
            icons = new ThemisFileSpecificationDetail(),
            keytables = new ThemisFileSpecificationDetail(),
            trash = new ThemisFileSpecificationDetail(),
            filter = new ThemisFileSpecificationDetail(),
            forms = new ThemisFileSpecificationDetail(),
            reportTemplates = new ThemisFileSpecificationDetail(),
            settings = new ThemisFileSpecificationDetail(),
            project = new ThemisFileSpecificationDetail(),
            event = new ThemisFileSpecificationDetail();


    /**
     * Element type codes in insertion order, with no duplicates.
     */
    private ArrayList<String> elementtypes = new ArrayList<>();

    public ThemisFileSpecification() {
        reset();
    }

    /**
     * Returns this so a reset can be chained with further calls.
     */
    public ThemisFileSpecification reset() {
        relevantPlans.setWithout();
        project.setWithout();
        keytables.setWithout();
        contacts.setWithout();
        trash.setWithout();
        filter.setWithout();
        forms.setWithout();
        settings.setWithout();
        images.setWithout();
        templates.setWithout();
        icons.setWithout();
        documents.setWithout();
        relevantDocuments.setWithout();
        reportTemplates.setWithout();
        event.setWith();

        elementtypes.clear();
        return this;
    }

    /**
     * A code that is already present is ignored.
     */
    public void addElementtype(String type) {
        if (!elementtypes.contains(type)) elementtypes.add(type);
    }

    /**
     * Adds both report codes; repeated calls add nothing further.
     */
    public void loadReportTemplate() {
        addElementtype("report");
        addElementtype("reporttable");
    }

    /**
     * After this call every flag equals orig's. The type list is cleared and then filled from
     * orig, so no earlier codes remain and later changes to orig's list do not affect this one.
     */
    public ThemisFileSpecification apply(ThemisFileSpecification orig) {
        relevantPlans.setWith(orig.relevantPlans.isWith());
        project.setWith(orig.project.isWith());
        keytables.setWith(orig.keytables.isWith());
        contacts.setWith(orig.contacts.isWith());
        trash.setWith(orig.trash.isWith());
        filter.setWith(orig.filter.isWith());
        forms.setWith(orig.forms.isWith());
        settings.setWith(orig.settings.isWith());
        images.setWith(orig.images.isWith());
        templates.setWith(orig.templates.isWith());
        icons.setWith(orig.icons.isWith());
        documents.setWith(orig.documents.isWith());
        relevantDocuments.setWith(orig.relevantDocuments.isWith());
        reportTemplates.setWith(orig.reportTemplates.isWith());
        event.setWith(orig.event.isWith());

        elementtypes.clear();
        elementtypes.addAll(orig.elementtypes);
        return this;
    }
}
