package at.grid.themis.application.action;

import javax.swing.Action;

import org.openide.ErrorManager;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/**
 * Eine Hilfsklasse für die Aktions, z.B. um diese anhand des Namens aus dem mylayer.xml zu finden.
 * 
 */
public class ActionHelper {
  
  /**
   * Method to find a registered action by its name.
   * 
   * @param actionName The name of the action to find (i.e. "OpenSelectedItemsAction").
   * @return The action found or null, if not found.
   */
  public static Action findAction(String actionName, String category) {
  
    // Searches the config folder "Actions/<category>". A name matches if it only contains
    // actionName, so the first child containing it wins.
    FileObject myActionsFolder =  FileUtil.getConfigFile("Actions/" + category);    
    FileObject[] myActionsFolderKids = myActionsFolder.getChildren();
    
    for (FileObject fileObject : myActionsFolderKids) {
      
      if (fileObject.getName().contains(actionName) ) {
        
        try {
          DataObject dob = DataObject.find( fileObject );          
          InstanceCookie ic  = dob.getLookup().lookup( InstanceCookie.class );
          // Entries without an InstanceCookie, or whose instance is not an Action, are skipped. An
          // exception is reported and ends the whole search with null.
          if ( ic == null )
              continue;
          Object instance = ic.instanceCreate();      
          if ( ! (instance instanceof Action)) {
              continue;
          }        
          return (Action)instance;
        } catch( Exception e ) {
          ErrorManager.getDefault().notify( ErrorManager.EXCEPTION, e );
          return null;
        } 
      }
      
    }
    
    return null;
  }
}
