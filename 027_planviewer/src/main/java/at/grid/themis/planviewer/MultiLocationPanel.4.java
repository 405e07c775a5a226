package at.grid.themis.planviewer;

import at.grid.cms.content.KeytableRecord;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.netbeans.api.progress.ProgressUtils;

/**
 * Each button writes one attribute to all locations in ids at once, after a confirmation that
 * states how many locations are affected.
 */
public class MultiLocationPanel extends javax.swing.JPanel {

    ThemisProject project = app.getProject();
    ThemisAttribute attLangtext2;
    ThemisAttribute attLangtext3;
    ThemisAttribute attLangtext4;
    ThemisAttribute attList3;
    ThemisAttribute attList4;
    ThemisAttribute attDate1;
    ThemisAttribute attDate2;
    ThemisAttribute attDate3;
    ThemisAttribute attDate4;
    ThemisAttribute attFlag1;
    ThemisAttribute attFlag2;
    ThemisAttribute attFlag3;
    ThemisAttribute attFlag4;


    ArrayList<Long> ids;
    private boolean mapRefNotAssigned = false;
    private JCheckBox chkFlag1;
    private JCheckBox chkFlag2;
    private JCheckBox chkFlag3;
    private JCheckBox chkFlag4;
    private JComboBox comboList3;
    private JComboBox comboList4;
    private JXDatePicker fldDate1;
    private JXDatePicker fldDate4;
    private JXDatePicker fldDate5;
    private JXDatePicker fldDate6;
    private JTextField fldLangtext2;
    private JTextField fldLangtext3;
    private JTextField fldLangtext4;

    /**
     * Asks for confirmation first and does nothing if it is declined. The message receives the
     * location count, the attribute label and the new text. The progress dialog is modal, so
     * locationSaved runs only after all locations are stored.
     */
    private void btnLangtext2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext2.getLabel(), fldLangtext2.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext2.getCode(), fldLangtext2.getText()), attLangtext2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
}

    private void btnLangtext4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext4.getLabel(), fldLangtext4.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext4.getCode(), fldLangtext4.getText()), attLangtext4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnLangtext3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext3.getLabel(), fldLangtext3.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext3.getCode(), fldLangtext3.getText()), attLangtext3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnList3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList3.getLabel(), comboList3.getSelectedItem()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            // Index 0 and no selection (index -1) both send -1 instead of a record id. Only
            // entries from index 1 on are cast to KeytableRecord.
            if (comboList3.getSelectedIndex() > 0)
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList3.getCode(), ((KeytableRecord)comboList3.getSelectedItem()).id), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            else
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList3.getCode(), -1L), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnList4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList4.getLabel(), comboList4.getSelectedItem()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            if (comboList4.getSelectedIndex() > 0)
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList4.getCode(), ((KeytableRecord)comboList4.getSelectedItem()).id), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            else
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList4.getCode(), -1L), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * The confirmation shows the localized yes or no text. The update itself carries the checkbox
     * state as a boolean.
     */
    private void btnFlag1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag1.getLabel(), (chkFlag1.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag1.getCode(), chkFlag1.isSelected()), attFlag1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag2.getLabel(), (chkFlag2.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag2.getCode(), chkFlag2.isSelected()), attFlag2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag3.getLabel(), (chkFlag3.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag3.getCode(), chkFlag3.isSelected()), attFlag3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag4.getLabel(), (chkFlag4.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag4.getCode(), chkFlag4.isSelected()), attFlag4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * An empty picker shows a removal notice and passes null, which clears the date on every
     * location. A set date is shown in the project time zone.
     */
    private void btnDate1ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate1.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate1.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate1.getLabel() + "\n'" + date + "'"
        ))
        {
            // The progress title here is the generic refresh text and does not carry the attribute
            // label, unlike the other updates.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate1.getCode(), fldDate1.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }

    }

    private void fldDate1ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * This picker writes attDate2, not a fourth date attribute. Likewise fldDate5 writes attDate3
     * and fldDate6 writes attDate4.
     */
    private void btnDate4ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate4.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate4.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate2.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate2.getCode(), fldDate4.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    private void fldDate4ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btnDate5ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate5.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate5.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate3.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate3.getCode(), fldDate5.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    private void fldDate5ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btnDate6ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate6.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate6.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate4.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate4.getCode(), fldDate6.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    private void fldDate6ActionPerformed(java.awt.event.ActionEvent evt) {

    }


    /**
     * Applies one attribute change to every location in ids. Which constructor was used decides
     * which field holds the value, and att decides which one is read, so both must agree. For
     * example, a date code needs the Date constructor or the date is cleared.
     */
    class UpdateTextAttribute implements ProgressRunnable<String> {
        String att;
        String val;
        long relationId;
        boolean addInfo = true;
        boolean valueBoolean = false;
        Date valueDate = null;
        String width;
        String height;
        String diameter;
        String area;
        String measure;

        /**
         * Leaves relationId at 0, valueBoolean false and valueDate null.
         */
        public UpdateTextAttribute(String att, String val) {
            this.att = att;
            this.val = val;
        }

        /**
         * Leaves addInfo true, so an "info" update with this constructor adds the relation.
         */
        public UpdateTextAttribute(String att, long id) {
            this.att = att;
            this.relationId = id;
        }

        public UpdateTextAttribute(String att, boolean set) {
            this.att = att;
            this.valueBoolean = set;
        }

        public UpdateTextAttribute(String att, long id, String measure) {
            this.att = att;
            this.relationId = id;
            this.measure = measure;
        }

        public UpdateTextAttribute(String att, long id, boolean addInfo) {
            this(att, id);
            this.addInfo = addInfo;
        }

        /**
         * The fields left null here are written to the location in the "dimensions" branch,
         * because only empty strings are skipped there.
         */
        public UpdateTextAttribute(String att, String width, String height, String diameter, String area) {
            this.att = att;

            this.width = width;
            this.height = height;
            this.diameter = diameter;
            this.area = area;
        }

        public UpdateTextAttribute(String att, Date dt) {
            this.att = att;
            this.valueDate = dt;
        }

        /**
         * Runs on the worker thread of the progress dialog. It reads the outer ids list while
         * looping, so the list must not be changed until the run ends, or ArrayList throws
         * ConcurrentModificationException.
         */
        @Override
        public String run(ProgressHandle ph) {
            int count = 0;
            ph.switchToDeterminate(ids.size());
            for (long id : ids) {
                // Every id must belong to a location; any other element fails this cast with
                // ClassCastException.
                CmsLocation loc = (CmsLocation) project.loadElement(id, project.getUser());
                // The step is reported before the increment, so three ids report steps 0, 1 and 2.
                // The title appears because the callers pass true for the detail label.
                ph.progress(loc.getTitle(), count++);
                // The first matching branch wins. Prefix tests such as startsWith("list") catch
                // every code with that prefix, so a more specific exact-name branch has to be
                // placed above them to take effect.
                if ("title".equals(att))
                    loc.setAttributeValue(att, val);
                else if ("description".equals(att))
                    loc.setAttributeValue(att, val);
                else if ("plan".equals(att)) {
                    // a location with neither plan nor position is not assigned and only flagged
                    if (loc.getRelationAttribute("plan").getFirstElementId() < 0 && loc.getAttributeValue("position").isEmpty()) {
                        // The location keeps its plan unchanged but is still saved below. This
                        // flag is only ever set to true in this class.
                        mapRefNotAssigned = true;
                    } else {
                        loc.getRelationAttribute("plan").set(relationId);
                    }
                } else if ("icon".equals(att))
                    loc.getRelationAttribute("icon").set(relationId);
                else if ("locationgroup".equals(att))
                    loc.getRelationAttribute("locationgroup").set(relationId);
                else if ("info".equals(att)) {
                    // A negative id skips the info update entirely. addInfo stays true unless the
                    // three-argument constructor with a boolean was used.
                    if (relationId >= 0) {
                        if (addInfo)
                            loc.getRelationAttribute("infos").add(relationId);
                        else
                            loc.getRelationAttribute("infos").delete(relationId);
                    }
                } else if (att.startsWith("code") || att.startsWith("text"))
                    loc.setAttributeValue(att, val);
                else if (att.startsWith("longtext"))
                    loc.setAttributeValue(att, val);
                else if ("quantity".equals(att))
                    loc.setAttributeValue(att, val);
                else if (att.startsWith("list"))
                    loc.getKeyAttribute(att).setValue(relationId);
                else if (att.startsWith("date"))
                    loc.getDateAttribute(att).setDate(valueDate);
                else if (att.startsWith("boolean"))
                    loc.getBooleanAttribute(att).setValue(valueBoolean);
                else if ("dimensions".equals(att)) {
                    // Only the empty string leaves a dimension unchanged. Any other value,
                    // including null, is written.
                    if (!"".equals(width))
                        loc.setAttributeValue("dimwidth", width);
                    if (!"".equals(height))
                        loc.setAttributeValue("dimheight", height);
                    if (!"".equals(diameter))
                        loc.setAttributeValue("dimdiameter", diameter);
                    if (!"".equals(area))
                        loc.setAttributeValue("dimarea", area);
                } else if ("locationtemplate".equals(att)) {
                    // The cast goes through Object, so a relationId that is not a location
                    // template fails only at run time with ClassCastException.
                    CmsLocationTemplate template = (CmsLocationTemplate) (Object) project.loadElement(relationId, project.getUser());
                    template.applyTo(loc);
                } else if ("observationtemplate".equals(att)) {
                    CmsObservationTemplate template = (CmsObservationTemplate) (Object) project.loadElement(relationId, project.getUser());
                    CmsObservation observation = (CmsObservation) project.createElement("observation");
                    // The measure is copied unless it is null, empty or equal to the LIST_NONE
                    // text of the bundle.
                    if (!"".equals(measure) && measure != null && !ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE").equals(measure)) {
                        observation.setAttributeValue("measure", measure);
                    }

                    // The template is applied after the measure, so any measure the template sets
                    // wins over the chosen one.
                    template.applyTo(observation);
                    observation.setLocation(loc);
                    // The number is taken after the location link is set. It comes from the
                    // location each time, so each location numbers its own observations.
                    observation.setNumber(loc.getNextObservationNumber());
                    // The observation is saved on its own before it is linked. The location that
                    // holds the link is saved once at the end of the loop body.
                    observation.save();
                    loc.getRelationAttribute("observations").add(observation);
                } else if ("boolean1".equals(att) || "boolean2".equals(att) || "boolean3".equals(att) || "boolean4".equals(att)) {
                    loc.getBooleanAttribute(att).setValue(valueBoolean);
                } else if ("date1".equals(att) || "date2".equals(att) || "date3".equals(att) || "date4".equals(att)) {
                    loc.getDateAttribute(att).setDate(valueDate);
                }

                // Every loaded location is saved, even when no branch matched or its plan was left
                // unassigned.
                loc.save();

            }
            // The result is ignored by every caller in this class.
            return "";
        }
    }
}
