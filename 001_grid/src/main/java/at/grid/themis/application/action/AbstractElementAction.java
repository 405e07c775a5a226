/*
 * Base for Swing actions that work on a CMS element summary found in a lookup context. The
 * constructor subscribes to that lookup result and evaluates it once, so the enabled state follows
 * whether any element is present. On invocation the first element of the result is passed to the
 * subclass's actionOnElement.
 */
package at.grid.themis.application.action;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisLogger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;

/**
 * Abstrakte Klasse für eine Aktion, die mit einem Node verknüpft ist
 */
public abstract class AbstractElementAction extends AbstractAction implements LookupListener{
  
  protected Lookup.Result<CmsElementSummary> lookupResult;
  
  public AbstractElementAction(){    
    // The default context is the platform's global actions context, so the action follows whatever
    // element the focused component exposes.
    this(Utilities.actionsGlobalContext());
  }
  
  public AbstractElementAction(Lookup context)   {
    
    setEnabled( false );    
        
    lookupResult = context.lookupResult( CmsElementSummary.class );
    
    lookupResult.addLookupListener(this);            
    
    // A synthetic event forces the first evaluation, since the listener only reports later
    // changes.
    resultChanged( new LookupEvent( lookupResult ) );
  }
    
  public abstract void actionOnElement(CmsElementSummary ele);
  
  @Override
  public void actionPerformed(ActionEvent e) {
    
    if ( lookupResult != null && lookupResult.allInstances().size() > 0 ) {
      // With several elements present, only the first one returned by the iterator is acted on.
      CmsElementSummary ele = lookupResult.allInstances().iterator().next();
      actionOnElement(ele);
    } else {
      ThemisLogger.logger.warning("Action on node without an element!");
    }            
  }
  
  public void resultChanged(LookupEvent le) {
    if ( lookupResult != null && lookupResult.allInstances().size() > 0 )
      setEnabled( true );
    else
      setEnabled( false );
  }
  
  /**
   * das Label für den Action-Button und den Tooltip
   * @return String
   */
  protected String getLabel() {
    return null;
  }
  
  /**
   * das Icon für den Action-Button
   * @return Icon
   */
  protected Icon getIcon() {
    return null;
  }
  
}
