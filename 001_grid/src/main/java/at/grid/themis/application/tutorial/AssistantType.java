/*
 * The three assistants; Assistant.start picks each one's first step.
 */
package at.grid.themis.application.tutorial;

public enum AssistantType {
    
    THEMIS_ASSISTANT,
    
    REPORT_ASSISTANT,
    
    LICENSE_ASSISTANT;
}
