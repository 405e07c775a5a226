/*
 * Steps of the license assistant. Each step gives bundle keys for the bubble's title and message,
 * no top component, and EAST placement. All of them report LICENSE_ASSISTANT, so Assistant.show
 * rejects them while another assistant runs.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ViewHelper;

import javax.swing.SwingConstants;

public enum LicenseStep implements StepInterface {
    
    /**
     * First step, set by Assistant.start. Having no top component, it is re-shown only by a
     * refresh whose reference is ANY or null.
     */
    ENTER_LICENSE_KEY("LicenseAssistant.enterLicenseKeyTitle", "LicenseAssistant.enterLicenseKeyMessage", null, SwingConstants.EAST),        
    ACTIVATE_LICENSE("LicenseAssistant.activateLicenseTitle", "LicenseAssistant.activateLicenseMessage", null, SwingConstants.EAST);
    
    private final String keyTitle;
    private final String keyMessage;
    private final ViewHelper.TC topComponent;
    private final int alignment;
    
    private LicenseStep(String title, String message, ViewHelper.TC component, int alignment) {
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
        return AssistantType.LICENSE_ASSISTANT;
    }
}
