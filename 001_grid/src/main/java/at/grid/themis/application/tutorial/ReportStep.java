/*
 * Steps of the report assistant. Each step holds bundle keys for the bubble's title and message
 * and anchors EAST of its component. None names a top component, so only refresh actions whose
 * reference is ANY or null re-show them. Every step reports REPORT_ASSISTANT, which Assistant.show
 * compares against the running type.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ViewHelper;

import javax.swing.SwingConstants;

public enum ReportStep implements StepInterface {
    
    /**
     * Assistant.start begins at SELECT_TYPE, not at this constant. The assistant code here never
     * uses declaration order; callers move between steps with setNextStep.
     */
    CLICK_REPORT_BTN("ReportAssistant.clickReportBtnTitle", "ReportAssistant.clickReportBtnMessage", null, SwingConstants.EAST),    
    SELECT_TYPE("ReportAssistant.selectTypeTitle", "ReportAssistant.selectTypeMessage", null, SwingConstants.EAST),
    HEAD_NEXT("ReportAssistant.headNextTitle", "ReportAssistant.headNextMessage", null, SwingConstants.EAST),
    EXPORT_PLAN("ReportAssistant.exportPlanTitle", "ReportAssistant.exportPlanMessage", null, SwingConstants.EAST),
    EXPORT_FORMAT("ReportAssistant.exportFormatTitle", "ReportAssistant.exportFormatMessage", null, SwingConstants.EAST),
    EXPORT_FOLDER("ReportAssistant.exportFolderTitle", "ReportAssistant.exportFolderMessage", null, SwingConstants.EAST),
    EXPORT_FILENAME("ReportAssistant.exportFilenameTitle", "ReportAssistant.exportFilenameMessage", null, SwingConstants.EAST),
    CREATE_REPORT("ReportAssistant.createReportTitle", "ReportAssistant.createReportMessage", null, SwingConstants.EAST);
    
    private final String keyTitle;
    private final String keyMessage;
    private final ViewHelper.TC topComponent;
    private final int alignment;
    
    /**
     * The alignment must be SwingConstants.NORTH, EAST or CENTER to move the anchor in
     * Assistant.show; any other value leaves the bubble at the component's top-left corner.
     */
    private ReportStep(String title, String message, ViewHelper.TC component, int alignment) {
        this.keyTitle = title;
        this.keyMessage = message;
        this.topComponent = component;
        this.alignment = alignment;
    }

    @Override
    public String getKeyTitle() {
        return keyTitle;
    }

    @Override
    public String getKeyMessage() {
        return keyMessage;
    }  

    @Override
    public ViewHelper.TC getTopComponent() {
        return topComponent;
    }

    @Override
    public int getAlignment() {
        return alignment;
    }

    @Override
    public AssistantType getAssistantType() {
        return AssistantType.REPORT_ASSISTANT;
    }
}
