/*
 * Holds a titled list of project folders; toString() returns the title, "-" by default, and the
 * list returned by getProjects() is the live internal one.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;

public class ThemisProjectList {

  String title = "-";
  ArrayList<ThemisFolder> projects = new ArrayList<>();

  public ThemisProjectList() {
  }
  
  public ArrayList<ThemisFolder> getProjects(){
    return this.projects;
  }
  
  public void addProject(ThemisFolder f){
    this.projects.add(f);
  }
  
  public void save(){
    
  }
  
  @Override
  public String toString(){
    return this.title;
  }

}
