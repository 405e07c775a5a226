/*
 * Menu action that starts project creation through ProjectHelper, passing null for each of its
 * three arguments.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.project.ProjectHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CreateProjectAction implements ActionListener {

  public CreateProjectAction() {
    
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    
    ProjectHelper.createProject(null, null, null);      
  }
}
