/*
 * Step contract: bundle keys, the window whose refresh re-shows it, bubble placement, owning
 * assistant.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ViewHelper;

public interface StepInterface {
    
    String getKeyTitle();
    
    String getKeyMessage();

    ViewHelper.TC getTopComponent();

    int getAlignment();
    
    AssistantType getAssistantType();
}
