package at.grid.themis.application.planviewer;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.netbeans.api.progress.ProgressUtils;

/**
 * A form for displaying and updating multiple locations at once.
 *
 */
public class MultiLocationPanel extends JPanel {
    ThemisProject project = app.getProject();
    ThemisAttribute attText1;
    ThemisAttribute attText2;
    ThemisAttribute attText3;
    ThemisAttribute attText4;
    ThemisAttribute attLangtext1;
    ThemisAttribute attLangtext2;
    ThemisAttribute attList1;
    ThemisAttribute attList2;
    /**
     * These are the ids of the locations every handler updates at once; each confirmation prompt
     * shows their count. The list must be set before any button is used.
     */
    ArrayList<Long> ids;
    /**
     * Set to false again once its note has been shown after a plan update.
     */
    private boolean mapRefNotAssigned = false;
    private JCheckBox chkTemplateLink;
    private JComboBox comboList1;
    private JComboBox comboList2;
    private JComboBox comboLocGroup;
    private JComboBox comboLocGroupTemplate;
    private JComboBox comboLocTemplate;
    private JComboBox comboMeasureTemplate;
    private JComboBox comboObsTemplate;
    private JTextField fldArea;
    private JTextField fldCode1;
    private JTextField fldCode2;
    private JTextArea fldDescription;
    private JTextField fldDiameter;
    private JTextField fldHeight;
    private JTextField fldLangtext1;
    private JTextField fldLangtext2;
    private JTextField fldQuantity;
    private JTextField fldText3;
    private JTextField fldText4;
    private JTextField fldTitle;
    private JTextField fldWidth;
    private JComboBox iconCombo;
    private JComboBox infoCombo;
    private JComboBox planCombo;

    private void btnTitelActionPerformed(java.awt.event.ActionEvent evt) {
        // The count is glued in front of the formatted bundle text rather than passed as a
        // MessageFormat argument, so the bundle text must read as a continuation of a number. With
        // 12 ids the prompt starts with "12" followed directly by the bundle text. The
        // description, icon, info, plan, quantity and dimension prompts work the same way; the
        // other handlers pass the count as a format argument instead.
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_INFO"), fldTitle.getText()));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "title", fldTitle.getText()), ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_TITLE "), true);
            // locationSaved runs only after a confirmed update, once the progress call has
            // returned.
            locationSaved();
        }
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_INFO"), fldDescription.getText()));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "description", fldDescription.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_TITLE"), true);
            locationSaved();
        }
    }

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_INFO"), iconCombo.getSelectedItem()));
        if (yesNo) {
            if (iconCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("icon",
                                                ((CmsElementSummary) iconCombo.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"), true);
            } else {
                // Index 0 of the icon combo counts as no icon, and -1 is sent in place of an
                // element id. Plan, location group and both list handlers follow the same rule.
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("icon", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"), true);
            }
            locationSaved();
        }
    }

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_INFO"), infoCombo.getSelectedItem()));
        // Unlike icon and plan, index 0 here does nothing, even after the user confirms: no update
        // runs and locationSaved is skipped. The third argument true is what separates this call
        // from the removal handler, which passes false.
        if (yesNo && (infoCombo.getSelectedIndex() > 0)) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "info", ((CmsElementSummary) infoCombo.getSelectedItem()).
                    getId(), true), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_TITLE"), true);
            locationSaved();
        }
    }

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size()
                + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_INFO"),
                                       planCombo.getSelectedItem()));
        if (yesNo) {
            if (planCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("plan",
                                                ((CmsElementSummary) planCombo.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString(
                        "UPDATE_LOCATION_PLAN_TITLE"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("plan", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString(
                        "UPDATE_LOCATION_PLAN_TITLE"), true);
            }
            locationSaved();
            // The flag is checked only after the plan update and locationSaved have finished, so
            // it reflects this run. It is cleared after the note is shown, so the note appears
            // once per plan update that set it.
            if (mapRefNotAssigned) {
                Dialogs.getInstance().showInfoDialog(
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.noMapRef.text"));
                mapRefNotAssigned = false;
            }
        }
    }

    private void btnRemoveInfoActionPerformed(java.awt.event.ActionEvent evt) {
        // Here the count is the second format argument, after the selected info element.
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_INFO"),
                infoCombo.getSelectedItem(), ids.size()));
        // The same index-0 rule as adding info applies: the removal runs only for a real
        // selection.
        if (yesNo && (infoCombo.getSelectedIndex() > 0)) {
            // The false flag and the REMOVE bundle texts mark this as removing the selected info
            // element from every id.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString(
                    "INFO"),
                    ((CmsElementSummary) infoCombo.getSelectedItem())
                    .getId(), false), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_TITLE"), true);
            locationSaved();
        }
    }

    private void btnTemplateLocationActionPerformed(java.awt.event.ActionEvent evt) {
        // A template must be chosen before the prompt. Index 0 or an empty combo stops here with a
        // warning, so the prompt always names a real template.
        if (comboLocTemplate.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("WARNING_SELECT_LOCATION_FIRST"));
            return;
        }
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle")
                .getString("UPDATE_LOCATION_APLLY_TEMPLATE_INFO"),
                ids.size(), comboLocTemplate.getSelectedItem()));
        if (yesNo) {
            if (comboLocTemplate.getSelectedIndex() > 0) {
                // The checkbox picks between two attribute codes, "locationtemplatelink" and
                // "locationtemplate", for the same template id.
                if (chkTemplateLink.isSelected()) {
                    ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute("locationtemplatelink", ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"), true);
                } else {
                    ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute("locationtemplate", ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"), true);
                }
            }
            // locationSaved runs after any confirmed template apply.
            locationSaved();
        }
    }

    private void btnCodeActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText1.getLabel(), fldCode1.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            // The attribute code comes from attText1, and its label is used for both the prompt
            // and the progress title, so attText1 must be set before this button can be used. The
            // same holds for attText2 to attText4, attLangtext1, attLangtext2, attList1 and
            // attList2 in their handlers.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText1.
                    getCmsCode(), fldCode1.getText()),
                                                   attText1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnQuantityActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_INFO"), fldQuantity.getText()));
        if (yesNo) {
            // The quantity is passed as raw text without parsing.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "quantity", fldQuantity.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_TITLE"), true);
            locationSaved();
        }
    }

    private void btnLocGroupActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_INFO"),
                ids.size(), comboLocGroup.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboLocGroup.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("locationgroup",
                                                ((CmsElementSummary) comboLocGroup.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("locationgroup", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"), true);

            }
            locationSaved();
        }
    }

    private void btnCode1ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText2.getLabel(), fldCode2.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText2.
                    getCmsCode(), fldCode2.getText()),
                                                   attText2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnListActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList1.getLabel(),
                comboList1.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboList1.getSelectedIndex() > 0) {
                // List values are sent as the key table record id, not as the displayed text.
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList1.
                        getCmsCode(),
                        ((KeytableRecord) comboList1.getSelectedItem()).id), attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList1.getCmsCode(), (long) -1),
                                                       attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    private void btnTemplateAddObsActionPerformed(java.awt.event.ActionEvent evt) {
        if (comboObsTemplate.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("WARNING_SELECT_OBSERVATION_FIRST"));
            return;
        }

        // Observations are added only when the selection manager reports a current event; a
        // negative id stops here, after the template check and before any prompt.
        if (project.getSelectionManager().getCurrentEventId() < 0) {
            Dialogs.getInstance().showErrorDialog("error.no-current-event");
            return;
        }
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_INFO"),
                ids.size(),
                comboObsTemplate.getSelectedItem()));
        if (yesNo) {
            if (comboObsTemplate.getSelectedIndex() > 0) {
                // The measure template goes in as the display string of its selected item, not as
                // an id, so comboMeasureTemplate must hold a selection at this point.
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("observationtemplate",
                                                ((CmsBasicElement) comboObsTemplate.
                        getSelectedItem()).getId(), comboMeasureTemplate.
                        getSelectedItem().toString()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_TITLE"), true);
            }
            // locationSaved runs after the user confirms; the guards above already make sure a
            // template was chosen.
            locationSaved();
        }
    }

    private void btnChangeDimensionActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + ResourceBundle.getBundle(
                "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DIMENSION_INFO"));
        if (yesNo) {
            // The four dimension fields are passed exactly as typed; nothing here parses or checks
            // them, and an empty field is passed as an empty string.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "dimensions", fldWidth.getText(), fldHeight.getText(),
                    fldDiameter.getText(), fldArea.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DIMENSION_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * The template combos form a chain: location group template, then location templates, then
     * observation templates, then measure templates. Each listener reloads only the next combo,
     * filtered by the selected element's id and relation attribute.
     */
    private void comboLocGroupTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocGroupTemplate.
                getSelectedItem();

        // With no selection, -1 and a null relation attribute are passed instead of an id and
        // relation.
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        // The selected location group template filters the location templates through the
        // "locationgroup" relation.
        loadTemplates("locationtemplate", comboLocTemplate, relationattribute, id);
    }

    private void comboLocTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocTemplate.getSelectedItem();

        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "location";
        // The selected location template filters the observation templates through the "location"
        // relation.
        loadTemplates("observationtemplate", comboObsTemplate, relationattribute, id);
    }

    private void comboObsTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboObsTemplate.getSelectedItem();

        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "observationtemplate";
        // The selected observation template filters the measure templates through the
        // "observationtemplate" relation.
        loadTemplates("measuretemplate", comboMeasureTemplate, relationattribute, id);

    }

    private void btnList2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList2.getLabel(),
                comboList2.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboList2.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList2.getCmsCode(),
                        ((KeytableRecord) comboList2.getSelectedItem()).id), attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList2.getCmsCode(), (long) -1),
                                                       attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    private void btnText3ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText3.getLabel(), fldText3.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText3.getCmsCode(), fldText3.getText()), attText3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnText4ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attText4.getLabel(), fldText4.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText4.getCmsCode(), fldText4.getText()), attText4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();

        }
    }

    private void btnLangtext1ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attLangtext1.getLabel(), fldLangtext1.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attLangtext1.getCmsCode(), fldLangtext1.getText()), attLangtext1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnLangtext2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attLangtext2.getLabel(), fldLangtext2.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attLangtext2.getCmsCode(), fldLangtext2.getText()), attLangtext2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

}
