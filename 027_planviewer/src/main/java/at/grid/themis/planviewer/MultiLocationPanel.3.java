package at.grid.themis.planviewer;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import org.netbeans.api.progress.ProgressUtils;

/**
 * Edits the same attributes on several locations at once. Each action asks for confirmation, runs
 * one UpdateTextAttribute in a modal progress dialog, and then calls locationSaved() so the change
 * is reported only after the update has run.
 */
public class MultiLocationPanel extends javax.swing.JPanel {

    /**
     * These attributes give the generic fields their attribute code, which is the key being
     * updated, and their label, which is used in the confirmation and progress title.
     */
    ThemisAttribute attText1;
    ThemisAttribute attText2;
    ThemisAttribute attText3;
    ThemisAttribute attText4;
    ThemisAttribute attLangtext1;
    ThemisAttribute attList1;
    ThemisAttribute attList2;

    /**
     * Ids of the locations every update applies to. Its size appears in each confirmation message.
     */
    ArrayList<Long> ids;

    /** This flag indicates, whether the planview attribute of the selected locations
 were modified and a message about the mapreference state must be shown or not.*/
    private boolean mapRefNotAssigned = false;

    private javax.swing.JComboBox comboList1;
    private javax.swing.JComboBox comboList2;
    private javax.swing.JComboBox comboLocGroup;
    private javax.swing.JComboBox comboLocGroupTemplate;
    private javax.swing.JComboBox comboLocTemplate;
    private javax.swing.JComboBox comboMeasureTemplate;
    private javax.swing.JComboBox comboObsTemplate;
    private javax.swing.JTextField fldArea;
    private javax.swing.JTextField fldCode1;
    private javax.swing.JTextField fldCode2;
    private javax.swing.JTextArea fldDescription;
    private javax.swing.JTextField fldDiameter;
    private javax.swing.JTextField fldHeight;
    private javax.swing.JTextField fldLangtext1;
    private javax.swing.JTextField fldQuantity;
    private javax.swing.JTextField fldText3;
    private javax.swing.JTextField fldText4;
    private javax.swing.JTextField fldTitle;
    private javax.swing.JTextField fldWidth;

    private javax.swing.JComboBox iconCombo;
    private javax.swing.JComboBox infoCombo;
    private javax.swing.JComboBox planCombo;

    private void btnTitelActionPerformed(java.awt.event.ActionEvent evt) {
        // The count is put in front of the formatted message, not passed as a MessageFormat
        // argument. With 3 ids and a message starting " locations", the dialog reads "3
        // locations…". The handlers that pass ids.size() into format() expect a {0} placeholder
        // instead.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE_INFO"),
                fldTitle.getText()))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "title",
                    fldTitle.getText()),
                    ResourceBundle.getBundle(
                    "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_TITLE "),
                    true);
            // Runs after the progress dialog returns, so listeners see the finished title update.
            locationSaved();
        }
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_DESCRIPTION_INFO"),
                fldDescription.getText()))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "description",
                    fldDescription.getText()),
                    ResourceBundle.getBundle(
                    "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_TITLE"),
                    true);
            locationSaved();
        }
    }

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_ICON_INFO"),
                iconCombo.getSelectedItem()))) {
            // Index 0 is the "no selection" entry. Any real entry sends its element id, and index
            // 0 sends -1L for the same attribute, so confirming with nothing chosen still runs an
            // update rather than doing nothing.
            if (iconCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "icon",
                        ((CmsElementSummary) iconCombo.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "icon",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"),
                        true);
            }
            locationSaved();
        }
    }

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        // Unlike icon and plan, choosing index 0 here runs no update and skips locationSaved(),
        // even after the user has confirmed.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_INFO_INFO"),
                infoCombo.getSelectedItem())) && infoCombo.getSelectedIndex() > 0) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "info",
                    ((CmsElementSummary) infoCombo.getSelectedItem()).getId(), true),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_TITLE"),
                    true);
            locationSaved();
        }
    }

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_PLAN_INFO"),
                planCombo.getSelectedItem()))) {
            // Index 0 sends -1L for "plan". Selecting a plan entry sends its CMS element id.
            if (planCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "plan",
                        ((CmsElementSummary) planCombo.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "plan",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_TITLE"),
                        true);
            }
            locationSaved();
            // Only the plan action checks this flag. It is cleared right after the message so the
            // notice appears once per plan change.
            if (mapRefNotAssigned) {
                Dialogs.getInstance().showInfoDialog(
                        java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").
                        getString("MultiLocationPanel.noMapRef.text"));
                mapRefNotAssigned = false;
            }
        }
    }

    private void btnRemoveInfoActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_REMOVE_INFO_INFO"),
                infoCombo.getSelectedItem(), ids.size()))) {
            // Removing needs a real info entry. Index 0 closes the dialog without an update and
            // without locationSaved().
            if (infoCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("INFO"),
                        ((CmsElementSummary) infoCombo.getSelectedItem()).getId(), false),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_TITLE"),
                        true);
                locationSaved();
            }
        }
    }

    private void btnTemplateLocationActionPerformed(java.awt.event.ActionEvent evt) {
        // The selection is checked before confirming, so the user is only asked about a real
        // template. Index 0 shows a warning instead.
        if (comboLocTemplate.getSelectedIndex() > 0) {
            if (Dialogs.getInstance().showConfirmDialog(
                    MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_APLLY_TEMPLATE_INFO"),
                    ids.size(), comboLocTemplate.getSelectedItem()))) {
                // At this point the index is already known to be above 0 from the outer check.
                if (comboLocTemplate.getSelectedIndex() > 0) {
                    ProgressUtils.showProgressDialogAndRun(
                            new UpdateTextAttribute(
                            "locationtemplate",
                            ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()),
                            ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"),
                            true);
                }
                locationSaved();
            }
        } else {
            Dialogs.getInstance().showInfoDialog(
                    java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("WARNING_SELECT_LOCATION_FIRST"));
        }
    }

    private void btnCodeActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText1.getLabel(), fldCode1.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            // The attribute code from attText1 is the key written. The label is added to the front
            // of the shared "update" text to build the progress title.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText1.getCode(),
                    fldCode1.getText()),
                    attText1.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    private void btnQuantityActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_QUANTITY_INFO"),
                fldQuantity.getText()))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "quantity",
                    fldQuantity.getText()),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_TITLE"),
                    true);
            locationSaved();
        }
    }

    private void btnLocGroupActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_GROUP_INFO"),
                ids.size(), comboLocGroup.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            // Index 0 sends -1L for "locationgroup". Any other entry must be a CmsElementSummary
            // for the cast to hold.
            if (comboLocGroup.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "locationgroup",
                        ((CmsElementSummary) comboLocGroup.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "locationgroup",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"),
                        true);
            }
            locationSaved();
        }
    }

    private void btnCode1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText2.getLabel(), fldCode2.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            // Same pattern as the code 1 field, but driven by attText2.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText2.getCode(),
                    fldCode2.getText()),
                    attText2.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    private void btnListActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList1.getLabel(), comboList1.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            // List values are KeytableRecord entries, so their public id is sent instead of a CMS
            // element id. Index 0 clears the value with -1L.
            if (comboList1.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList1.getCode(),
                        ((KeytableRecord) comboList1.getSelectedItem()).id),
                        attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList1.getCode(),
                        -1L),
                        attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            }
            locationSaved();
        }
    }

    private void btnTemplateAddObsActionPerformed(java.awt.event.ActionEvent evt) {
        // Same order as the location template action: check the selection first, confirm second,
        // warn on index 0.
        if (comboObsTemplate.getSelectedIndex() > 0) {
            if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_OBSERVATION_INFO"),
                    ids.size(), comboObsTemplate.getSelectedItem()))) {
                if (comboObsTemplate.getSelectedIndex() > 0) {
                    ProgressUtils.showProgressDialogAndRun(
                            new UpdateTextAttribute(
                            "observationtemplate",
                            ((CmsBasicElement) comboObsTemplate.getSelectedItem()).getId(),
                            comboMeasureTemplate.getSelectedItem().toString()),
                            ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_TITLE"),
                            true);
                }
                locationSaved();
            }
        } else {
            Dialogs.getInstance().showInfoDialog(
                    java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("WARNING_SELECT_OBSERVATION_FIRST"));
        }
    }

    private void btnChangeDimensionActionPerformed(java.awt.event.ActionEvent evt) {
        // This message has no placeholder arguments. The count is simply joined in front of the
        // bundle text.
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size()
                + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_DIMENSION_INFO"))) {
            // All four dimension fields are sent together as raw text in one update. They are not
            // parsed or checked here, so a single confirmation covers width, height, diameter and
            // area.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "dimensions",
                    fldWidth.getText(),
                    fldHeight.getText(),
                    fldDiameter.getText(),
                    fldArea.getText()),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_DIMENSION_TITLE"),
                    true);
            locationSaved();
        }
    }

    /**
     * First link in the template chain. Location group template filters location templates, which
     * filter observation templates, which filter measure templates. Changing this combo reloads
     * comboLocTemplate.
     */
    private void comboLocGroupTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocGroupTemplate.getSelectedItem();
        // When nothing is selected, the reload gets -1 and a null relation attribute, so
        // loadTemplates is called without a relation to filter by.
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", comboLocTemplate, relationattribute, id);
    }

    /**
     * Second link. It uses the relation name "location", not "locationtemplate", and reloads
     * comboObsTemplate.
     */
    private void comboLocTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocTemplate.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "location";
        loadTemplates("observationtemplate", comboObsTemplate, relationattribute, id);
    }

    /**
     * Last link. It reloads comboMeasureTemplate, whose selection the observation action sends as
     * text.
     */
    private void comboObsTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboObsTemplate.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "observationtemplate";
        loadTemplates("measuretemplate", comboMeasureTemplate, relationattribute, id);
    }

    private void btnList2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList2.getLabel(), comboList2.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            // Same handling as the first list, for attList2.
            if (comboList2.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList2.getCode(),
                        ((KeytableRecord) comboList2.getSelectedItem()).id),
                        attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList2.getCode(),
                        -1L),
                        attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            }
            locationSaved();
        }
    }

    private void btnText3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText3.getLabel(), fldText3.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            // Same pattern, driven by attText3.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText3.getCode(),
                    fldText3.getText()),
                    attText3.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    private void btnText4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText4.getLabel(), fldText4.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            // Same pattern, driven by attText4.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText4.getCode(),
                    fldText4.getText()),
                    attText4.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    private void btnLangtext1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext1.getLabel(), fldLangtext1.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            // Same pattern, driven by attLangtext1.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attLangtext1.getCode(),
                    fldLangtext1.getText()),
                    attLangtext1.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }
}
