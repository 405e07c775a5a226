/*
 * Lists the steps of the main Themis assistant. Each step holds the bundle keys for its bubble
 * title and message, the view it belongs to, and an alignment code. Assistant reads the keys from
 * its bundle and uses the alignment to place the bubble next to the anchor. It compares the view
 * with a refresh action's id to decide whether to redraw the step. Every constant reports
 * THEMIS_ASSISTANT, so Assistant shows these steps only while that assistant runs.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ViewHelper;

/**
 * Enumeration für verschiedene Themis-Assistenten Steps
 */
public enum Step implements StepInterface {

	/**
	 * Alignment 3 puts the bubble right of the anchor at mid height. A null view matches only a
	 * refresh whose id is ANY or null.
	 */
	CREATE_PROJECT("Assistant.createProjectHeader",
			"Assistant.createProjectMessage", ViewHelper.TC.EXPLORER,
			3), CREATE_PROJECT_FILENAME(
			"Assistant.createProjectFilenameTitle",
			"Assistant.createProjectFilenameMessage", null,
			3), CREATE_PROJECT_TITLE(
			"Assistant.createProjectTitleTitle",
			"Assistant.createProjectTitleMessage", null,
			3), CREATE_PROJECT_TEMPLATE(
			"Assistant.createProjectTemplateTitle",
			"Assistant.createProjectTemplateMessage", null,
			3), CREATE_PROJECT_SAVE(
			"Assistant.createProjectSaveTitle",
			"Assistant.createProjectSaveMessage", null, 3), OPEN_PROJECT(
			"Assistant.openProjectTitle", "Assistant.openProjectMessage",
			ViewHelper.TC.EXPLORER, 1), CREATE_EVENT(
			"Assistant.createEventHeader", "Assistant.createEventMessage",
			ViewHelper.TC.EVENT, 3), CREATE_EVENT_TITLE(
			"Assistant.createEventTitleTitle",
			"Assistant.createEventTitleMessage", null, 3), CREATE_EVENT_SAVE(
			"Assistant.createEventSaveTitle",
			"Assistant.createEventSaveMessage", null, 3), 
	/**
	 * Alignment 1 centres the bubble horizontally just below the anchor's top edge, as for
	 * OPEN_PROJECT.
	 */
	SELECT_EVENT(
			"Assistant.selectEventTitle",
			"Assistant.selectEventMessage", ViewHelper.TC.EVENT,
			1), 
	CREATE_PLAN(
			"Assistant.createPlanTitle", "Assistant.createPlanMessage",
			ViewHelper.TC.MANAGER, 3), CREATE_PLAN_FILE(
			"Assistant.createMapFileTitle", "Assistant.createMapFileMessage",
			null, 3), CREATE_LOCATION(
			"Assistant.createLocationTitle",
			"Assistant.createLocationMessage", ViewHelper.TC.PLAN,
			0), 
	/**
	 * Shares the plan view with CREATE_LOCATION, so a refresh of that view redraws whichever of
	 * the two is current.
	 */
	CREATE_LOCATION_TITLE(
			"Assistant.createLocationTitleTitle",
			"Assistant.createLocationTitleMessage", ViewHelper.TC.PLAN,
			3),
	/**
	 * Template selection steps use alignment 1, and the steps that apply templates use 3.
	 */
	SELECT_TEMPLATE(
			"Assistant.selectTemplateTitle",
			"Assistant.selectTemplateMessage", null,
			1),
		SELECT_LOCATIONGROUP("Assistant.selectLocationgroupTitle",
			"Assistant.selectLocationgroupMessage", null,
			3),
			APPLY_TEMPLATE("Assistant.applyTemplateTitle",
			"Assistant.applyTemplateMessage", null,
			3),SELECT_TEMPLATE_OBS("Assistant.selectTemplateObsTitle",
			"Assistant.selectTemplateObsMessage", null,
			1),APPLY_TEMPLATE_OBS("Assistant.applyTemplateObsTitle",
			"Assistant.applyTemplateObsMessage", null,
			3), ADD_OBS(
					"Assistant.addObsTitle", "Assistant.addObsMessage", null,
					3), ADD_OBS_TITLE("Assistant.addObsTitleTitle",
			"Assistant.addObsTitleMessage", null,
			3), SAVE_AND_CLOSE(
					"Assistant.saveAndCloseTitle", "Assistant.saveAndCloseMessage",
					null, 3)
	
	;
	private final String keyTitle;
	private final String keyMessage;
	private final int alignment;
	/**
	 * May be null; Assistant.onAction compares it by identity with the refresh id.
	 */
	private final ViewHelper.TC topComponent;

	/**
	 * Constructor
	 * 
	 * @param keyTitle
	 * @param keyMessage
	 * @param component
	 * @param alignment
	 */
	private Step(final String keyTitle, final String keyMessage,
			final ViewHelper.TC component, final int alignment) {

		this.keyTitle = keyTitle;
		this.keyMessage = keyMessage;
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

	/**
	 * Fixed for every constant, so Assistant.show ignores these steps while a report or license
	 * assistant is active.
	 */
	@Override
	public AssistantType getAssistantType() {
		return AssistantType.THEMIS_ASSISTANT;
	}

	
}
