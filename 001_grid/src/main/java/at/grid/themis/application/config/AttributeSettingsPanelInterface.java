/*
 * Declares the callbacks a settings panel offers to remove a ThemisAttributePanel or move it.
 */
package at.grid.themis.application.config;

import at.grid.themis.config.ThemisAttributePanel;

public interface AttributeSettingsPanelInterface {
    
    public void removeAttribute(ThemisAttributePanel attributePanel);
    public void moveAttribute(ThemisAttributePanel attributePanel, int direction);
    
}
