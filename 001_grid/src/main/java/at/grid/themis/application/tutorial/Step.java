/*
 * Steps of the main assistant, which guides through creating a project, an event, a plan,
 * locations and templates. Each step gives the bundle keys for its bubble text, an optional top
 * component and a placement. Assistant.show looks the keys up in the tutorial bundle, and onAction
 * compares the top component with a refresh action's reference. Only REFRESH_STEP actions for that
 * top component, for ANY, or for a null reference when none is set, re-show the step. Every
 * constant reports THEMIS_ASSISTANT, so these steps are rejected while the report or license
 * assistant runs.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ViewHelper;

import javax.swing.SwingConstants;

public enum Step implements StepInterface {
    
    /**
     * Start step, and also the field default in Assistant; a refresh for FIRST_START re-shows it.
     */
    CREATE_PROJECT("Assistant.createProjectHeader", "Assistant.createProjectMessage", ViewHelper.TC.FIRST_START, SwingConstants.EAST),
    CREATE_PROJECT_FILENAME("Assistant.createProjectFilenameTitle", "Assistant.createProjectFilenameMessage", null, SwingConstants.EAST),
    CREATE_PROJECT_TITLE("Assistant.createProjectTitleTitle", "Assistant.createProjectTitleMessage", null, SwingConstants.EAST),
    CREATE_PROJECT_TEMPLATE("Assistant.createProjectTemplateTitle", "Assistant.createProjectTemplateMessage", null, SwingConstants.EAST),
    CREATE_PROJECT_SAVE("Assistant.createProjectSaveTitle", "Assistant.createProjectSaveMessage", null, SwingConstants.EAST),
    /**
     * NORTH places the bubble horizontally centred, 10 px below the component's top edge.
     */
    OPEN_PROJECT("Assistant.openProjectTitle", "Assistant.openProjectMessage", ViewHelper.TC.EVENT, SwingConstants.NORTH),
    CREATE_EVENT("Assistant.createEventHeader", "Assistant.createEventMessage", ViewHelper.TC.EVENT, SwingConstants.EAST),
    CREATE_EVENT_TITLE("Assistant.createEventTitleTitle", "Assistant.createEventTitleMessage", null, SwingConstants.EAST),
    CREATE_EVENT_SAVE("Assistant.createEventSaveTitle", "Assistant.createEventSaveMessage", null, SwingConstants.EAST),
    SELECT_EVENT("Assistant.selectEventTitle", "Assistant.selectEventMessage", ViewHelper.TC.EVENT, SwingConstants.NORTH),
    /**
     * Refreshes for the plan list re-show this step; the PLAN steps below follow refreshes for the
     * plan view instead.
     */
    CREATE_PLAN("Assistant.createPlanTitle", "Assistant.createPlanMessage", ViewHelper.TC.PLANLIST, SwingConstants.EAST),
    CREATE_PLAN_FILE("Assistant.createMapFileTitle", "Assistant.createMapFileMessage", null, SwingConstants.EAST),
    /**
     * CENTER anchors the bubble at the middle of its component.
     */
    CREATE_LOCATION("Assistant.createLocationTitle", "Assistant.createLocationMessage", ViewHelper.TC.PLAN, SwingConstants.CENTER),
    CREATE_LOCATION_TITLE("Assistant.createLocationTitleTitle", "Assistant.createLocationTitleMessage", ViewHelper.TC.PLAN, SwingConstants.EAST),
    SELECT_TEMPLATE("Assistant.selectTemplateTitle", "Assistant.selectTemplateMessage", null, SwingConstants.NORTH),
    SELECT_LOCATIONGROUP("Assistant.selectLocationgroupTitle", "Assistant.selectLocationgroupMessage", null, SwingConstants.EAST),
    APPLY_TEMPLATE("Assistant.applyTemplateTitle", "Assistant.applyTemplateMessage", null, SwingConstants.EAST),
    SELECT_TEMPLATE_OBS("Assistant.selectTemplateObsTitle", "Assistant.selectTemplateObsMessage", null, SwingConstants.NORTH),
    APPLY_TEMPLATE_OBS("Assistant.applyTemplateObsTitle", "Assistant.applyTemplateObsMessage", null, SwingConstants.EAST),
    ADD_OBS("Assistant.addObsTitle", "Assistant.addObsMessage", null, SwingConstants.EAST),
    ADD_OBS_TITLE("Assistant.addObsTitleTitle", "Assistant.addObsTitleMessage", null, SwingConstants.EAST),
    SAVE_AND_CLOSE("Assistant.saveAndCloseTitle", "Assistant.saveAndCloseMessage", null, SwingConstants.EAST);
    
    private final String keyTitle;
    private final String keyMessage;
    private final ViewHelper.TC topComponent;
    private final int alignment;
    
    /**
     * The keys must exist in the tutorial bundle, because getString throws for a missing key and
     * Assistant.show then swallows the error.
     */
    private Step(String title, String message, ViewHelper.TC component, int alignment) {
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
        return AssistantType.THEMIS_ASSISTANT;
    }
}
