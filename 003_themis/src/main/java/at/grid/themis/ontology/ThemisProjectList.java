/*
 * Collects ThemisFile entries in an in-memory list and shows itself by its title, which stays "-"
 * because no code here changes it.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;

public class ThemisProjectList {
    
    String title = "-";
    
    public ThemisProjectList() {}

    ArrayList<ThemisFile> projects = new ArrayList<>();
    
    /**
     * Returns the list itself, so changes made by the caller also change this object's projects.
     */
    public ArrayList<ThemisFile> getProjects() {
        return projects;
    }
    
    public void addProject(ThemisFile f) {
        projects.add(f);
    }
    
    public void save() {
        
    }
    
    /** overrides **/

    @Override
    public String toString() {
        return title;
    }
    
}
