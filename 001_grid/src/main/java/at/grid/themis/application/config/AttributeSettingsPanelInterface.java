package at.grid.themis.application.config;

/**
 * Lets a panel that holds attribute panels remove or reorder one of them.
 */
public interface AttributeSettingsPanelInterface {
    
    public void removeAttribute(ThemisAttributePanel attributePanel);
    public void moveAttribute(ThemisAttributePanel attributePanel, int direction);
    
}
