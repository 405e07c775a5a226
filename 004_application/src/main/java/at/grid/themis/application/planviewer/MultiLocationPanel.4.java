package at.grid.themis.application.planviewer;

import at.grid.cms.content.KeytableRecord;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.netbeans.api.progress.ProgressUtils;

public class MultiLocationPanel extends JPanel {

    /**
     * Each id is loaded and saved once per update. The size also goes into every confirmation
     * text.
     */
    ArrayList<Long> ids;     // selected location ids
    ThemisProject project = app.getProject();
    ThemisAttribute attLangtext3, attLangtext4;
    ThemisAttribute attList3, attList4, attDate1,  attDate2, attDate3, attDate4;
    ThemisAttribute attFlag1, attFlag2, attFlag3, attFlag4;
    /**
     * Set during an update when a selected location has neither a plan nor a position.
     */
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
    private JTextField fldLangtext3;
    private JTextField fldLangtext4;
    private JTextField fldQRcode;

    private void btnLangtext4ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext4.getLabel(), fldLangtext4.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            // The dialog call blocks until every location is processed. Because of that,
            // locationSaved() runs only after all the saves. The last argument turns on the detail
            // label that shows each location's title.
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attLangtext4.getCmsCode(),  fldLangtext4.getText()), attLangtext4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnLangtext3ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext3.getLabel(), fldLangtext3.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attLangtext3.getCmsCode(),  fldLangtext3.getText()), attLangtext3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }    

    private void btnList3ActionPerformed (ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList3.getLabel(), comboList3.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            // Index 0, the first entry, is sent as -1 rather than as that entry's record id.
            if ( comboList3.getSelectedIndex() > 0 ) {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList3.getCmsCode(),  ((KeytableRecord)comboList3.getSelectedItem()).id), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList3.getCmsCode(), -1), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }
    private void btnList4ActionPerformed (ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList4.getLabel(), comboList4.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if ( comboList4.getSelectedIndex() > 0 ) {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList4.getCmsCode(),  ((KeytableRecord)comboList4.getSelectedItem()).id), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList4.getCmsCode(), -1), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    private void btnFlag1ActionPerformed (ActionEvent evt) {
        // The confirmation shows the localized yes/no text, while the checkbox state itself is
        // what gets written.
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag1.getLabel(), (chkFlag1.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag1.getCmsCode(), chkFlag1.isSelected()), attFlag1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag2ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag2.getLabel(), (chkFlag2.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag2.getCmsCode(), chkFlag2.isSelected()), attFlag2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag3ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag3.getLabel(), (chkFlag3.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag3.getCmsCode(), chkFlag3.isSelected()), attFlag3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag4ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag4.getLabel(), (chkFlag4.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag4.getCmsCode(), chkFlag4.isSelected()), attFlag4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }
   
    /**
     * A date button writes the picker's date to every selected location. With no date picked, the
     * confirmation shows a fixed text instead of a formatted date, and null is passed on as the
     * value.
     */
    private void btnDate1ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate1.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            // The date is formatted in the project's time zone, so the date the user confirms
            // matches how the project shows dates.
            date = Util.formatDate(fldDate1.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate1.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate1.getCmsCode(), fldDate1.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate1ActionPerformed (ActionEvent evt) {
    }       

    private void btnDate4ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate4.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate4.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        // Field and attribute numbers differ here: fldDate4 writes attDate2. In the same way,
        // fldDate5 writes attDate3 and fldDate6 writes attDate4.
        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate2.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate2.getCmsCode(), fldDate4.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate4ActionPerformed (ActionEvent evt) {
    }       

    private void btnDate5ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate5.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate5.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate3.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate3.getCmsCode(), fldDate5.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate5ActionPerformed (ActionEvent evt) {
    }       
    
    private void btnDate6ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate6.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate6.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate4.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate4.getCmsCode(), fldDate6.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate6ActionPerformed (ActionEvent evt) {
    }       
        
    private void btnQRcodeActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QRCODE_INFO"), fldQRcode.getText())) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( "barcode", fldQRcode.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QRCODE_TITLE"), true);
            locationSaved();
        }
    }            

    /**
     * Holds one change to apply to all selected locations. Which constructor is used decides which
     * fields are filled. Fields that no constructor sets keep their defaults: relationId 0, val
     * null, valueDate null, valueBoolean false.
     */
    class UpdateTextAttribute implements ProgressRunnable<String> {
        String att;
        String val;
        long relationId;
        /**
         * Defaults to true, so an info relation is added unless the three-argument constructor
         * passes false.
         */
        boolean addInfo = true;
        boolean valueBoolean = false;
        Date valueDate = null;

        String width;
        String height;
        String diameter;
        String area;
        String measure;

        public UpdateTextAttribute( String att, String val) {
            this.att = att;
            this.val = val;
        }

        /**
         * The id is a related element id, or for list attributes a key record id.
         */
        public UpdateTextAttribute( String att, long id) {
            this.att = att;
            this.relationId = id;
        }
        
        public UpdateTextAttribute( String att, boolean set) {
            this.att = att;
            this.valueBoolean = set;
        }

         /**
          * Used for observation templates. measure may be null, empty or the none entry, and in
          * those cases it is not written.
          */
         public UpdateTextAttribute( String att, long id, String measure) {
            this.att = att;
            this.relationId = id;
            this.measure = measure;
        }


        /**
         * Chains to the (att, id) constructor, so relationId is set before addInfo.
         */
        public UpdateTextAttribute( String att, long id, boolean addInfo) {
            //info
            this(att, id);
            this.addInfo = addInfo;
        }

        public UpdateTextAttribute( String att, String width, String height, String diameter, String area) {
            //dimension
            this.att = att;
            this.width = width;
            this.height = height;
            this.diameter = diameter;
            this.area = area;
        }

        /**
         * A null date is passed unchanged to setDate.
         */
        public UpdateTextAttribute( String att, Date dt) {
            //date
            this.att = att;
            this.valueDate = dt;
        }

        /**
         * Runs off the event thread while the progress dialog is shown. Each id is loaded fresh,
         * changed according to att, and saved one at a time, so a failure partway leaves the
         * earlier locations already saved. Always returns an empty string.
         */
        @Override
        public String run(ProgressHandle ph) {
            CmsLocation loc;
            CmsLocationTemplate template;
            CmsObservationTemplate observationTemplate;
            CmsObservation observation;
            int count=0;

            // The number of work units equals the number of selected ids. An empty list gives zero
            // units, and the loop does nothing.
            ph.switchToDeterminate( ids.size() );
            for ( long id : ids ) {
                loc = (CmsLocation) project.loadElement( id, project.getUser() );
                // Uses a post-increment, so the unit reported is the count finished before this
                // location: 0 for the first, and ids.size()-1 for the last. The title fills the
                // detail label that the caller asks for.
                ph.progress( loc.getTitle(), count++ );

                if ("title".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if ("description".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if ("plan".equals(att)) {
                    // A location with no plan (first id below zero) and an empty position is left
                    // unchanged. The panel flag is set instead, so one such location does not stop
                    // the others from being updated.
                    if ( (loc.getRelationAttribute("plan").getFirstElementId() < 0) &&
                          loc.getAttributeValue("position").isEmpty()
                          ) {
                        // This is only ever set to true here. Nothing in this class resets it
                        // between runs.
                        mapRefNotAssigned = true;
                    } else {
                        loc.getRelationAttribute("plan").set( relationId );
                    }
                } else if ("icon".equals(att)) {
                    loc.getRelationAttribute("icon").set( relationId );
                } else if ("locationgroup".equals(att)) {
                    loc.getRelationAttribute("locationgroup").set( relationId );
                } else if ("info".equals(att)) {
                    // A negative relationId skips the info change entirely.
                    if ( relationId >=0 ) {
                        if (addInfo) {
                            loc.getRelationAttribute("infos").add( relationId );
                        } else {
                            loc.getRelationAttribute("infos").delete( relationId );
                        }
                    }
                } else if ( att.startsWith("code") || att.startsWith("text") )  {
                    loc.setAttributeValue( att, val );
                } else if ( att.startsWith("longtext") ) {
                    loc.setAttributeValue( att, val );
                } else if ("quantity".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if (att.startsWith("list")) {
                    // relationId is -1 when the panel's first combo entry was chosen. Otherwise it
                    // is the record id.
                    loc.getKeyAttribute(att).setValue( relationId );
                } else if (att.startsWith("date")) {
                    loc.getDateAttribute(att).setDate(valueDate);
                } else if (att.startsWith("boolean")) {
                    loc.getBooleanAttribute(att).setValue( valueBoolean );
                } else if ( "dimensions".equals(att) ) {
                    // Only an empty string leaves a dimension as it is. A null field fails the
                    // check, so null is passed to setAttributeValue.
                    if (!"".equals(width)) {
                        loc.setAttributeValue("dimwidth", width );
                    }
                    if ( !"".equals(height) ) {
                        loc.setAttributeValue("dimheight", height );
                    }
                    if ( !"".equals(diameter) ) {
                        loc.setAttributeValue("dimdiameter", diameter );
                    }
                    if ( !"".equals(area) ) {
                        loc.setAttributeValue( "dimarea", area  );
                    }
                } else if ("locationtemplate".equals(att)) {
                    template = (CmsLocationTemplate) (Object) project.loadElement(relationId, project.getUser());
                    template.applyTo(loc);
                } else if ("locationtemplatelink".equals(att)) {
                    template = (CmsLocationTemplate) (Object) project.loadElement(relationId, project.getUser());
                    template.applyLinkTo(loc);
                } else if ("observationtemplate".equals(att)) {
                    observationTemplate = (CmsObservationTemplate) (Object) project.loadElement(relationId, project.getUser());
                    observation = (CmsObservation) project.createElement("observation");
                    // The empty and null checks come before the bundle lookup, and the bundle's
                    // none entry also counts as "no measure". Only a real choice is written, and
                    // it is written before the template is applied.
                    if (!"".equals(measure) && (measure != null) && !ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE").equals(measure) ) {
                        observation.setAttributeValue("measure", measure);
                    }
                    // Order matters here. The template is applied, then the location and the next
                    // number are set, then the observation is saved before it is linked. The link
                    // only lasts because loc.save() below runs afterwards.
                    observationTemplate.applyTo(observation);
                    observation.setLocation(loc);
                    // The number is read again for each location, so numbering counts separately
                    // per location.
                    observation.setNumber(loc.getNextObservationNumber());
                    observation.save();
                    loc.getRelationAttribute("observations").add(observation);
                } else if ( ("boolean1".equals(att)) || ("boolean2".equals(att)) || ("boolean3".equals(att)) || ("boolean4".equals(att)) ) {
                    loc.getBooleanAttribute(att).setValue( valueBoolean );
                } else if ( "date1".equals(att) || "date2".equals(att) || "date3".equals(att) || "date4".equals(att) ) {
                    loc.getDateAttribute(att).setDate(valueDate);
                }

                // Runs for every loaded location, including when no branch matched att and when a
                // plan was skipped.
                loc.save();
            }
            return "";
        }
    }      

}
