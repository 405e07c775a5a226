/*
 * Holds one shared provider that hands application actions to the listeners chosen by the base
 * class's getRelevantListeners. An action is dispatched only while the provider is active and no
 * other dispatch is running, unless forced. Actions marked wait-for-execution reach the listeners
 * at once in the calling thread, and all others are queued on the Swing event thread through
 * ActionInvoker. Each dispatch raises secondaryAction around its listener loop, so non-forced
 * actions fired by listeners during that loop are dropped.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Verteilt Aktionen an die registrierten Listener
 */
public class ThemisActionProvider extends ActionProvider {
    
  /**
   * Shared counter that numbers invocations for the log; it grows only when an invocation is
   * accepted.
   */
  private static long invokeId = 0L;
  private static ThemisActionProvider provider = new ThemisActionProvider();
  
  public static ThemisActionProvider getInstance(){
    return provider;
  }
  
  public static void enable(){
    provider.setActive(true);
  }
  
  public static void disable(){
    provider.setActive(false);
  }
  
  @Override
  public synchronized void invokeAction(ThemisAction a, boolean force){
    
    ThemisApplication.getInstance().getProject().getLogger().fine("INVOKE " + a.toString() + (force ? " WITH FORCE" : "" ) + 
      (isActive() ? "" : " BUT INACTIVE") + 
      (secondaryAction ? " IS SECONDARY ACTION" : "")
    );
    
    if (a.getAction() == 1100) {
      int i = 0;
    }
    
    // Because && binds tighter than ||, force alone bypasses both an inactive provider and a
    // running dispatch.
    if (isActive() && !secondaryAction || force){
      
      invokeId += 1;
      
      if (a.isWaitForExecution()) {        
        ThemisApplication.getInstance().getProject().getLogger().fine("INVOKE #" + invokeId + " AND WAIT");
        
        // The finally block lowers the flag even when a listener throws, otherwise every later
        // non-forced action would be dropped.
        secondaryAction = true;
        try {
          for (ThemisActionListener listener : getRelevantListeners()) {          
            listener.onAction(a);
          }
        } finally {
          secondaryAction = false;
        }
        // The action is reset only after every listener has handled it.
        a.reset();
      } else {
        ThemisApplication.getInstance().getProject().getLogger().fine("INVOKE #" + invokeId + ": " + a.toString() + " ... calling invoker");
                
        ActionInvoker invoker = new ActionInvoker(a, this, invokeId);
        SwingUtilities.invokeLater(invoker);
      }
      
    }
  }
  
  class ActionInvoker implements Runnable {
    
    ThemisAction a;
    ThemisActionProvider ap;
    long id = 0L;
    
    public ActionInvoker(ThemisAction a, ThemisActionProvider ap){
      this.a = a;
      this.ap = ap;
    }
    
    public ActionInvoker(ThemisAction a, ThemisActionProvider ap, long id){
      this.a = a;
      this.ap = ap;
      this.id = id;
    }
    
    @Override
    public void run() {
      
      ArrayList<String> names = new ArrayList<>();
      
      // Listener names are collected only for the log line; the queued run checks isActive again,
      // since the provider may have been disabled after queuing.
      if (ap.isActive()) {
        for (ThemisActionListener listener : ap.getRelevantListeners()) {
          names.add(listener.getClass().getName());
        }
      }
      
      ThemisApplication.getInstance().getProject().getLogger().fine("INVOKE #" + invokeId + ": " + a.toString() + " ... called" + (ap.isActive() ? " to be executed by " + (names.isEmpty() ? "NONE" : String.join(", ", names)) : " BUT NOT ACTIVE"));
      
      if (a.getAction() == 1100) {
        int i = 0;
      }

      if (ap.isActive()) {
        ap.secondaryAction = true;
        try {
          for (ThemisActionListener listener : ap.getRelevantListeners()) {
            ThemisApplication.getInstance().getProject().getLogger().fine("executing action ID " + a.getId() + " on " + listener.getClass().getName());
            listener.onAction(a);
          }
        } finally {
          ap.secondaryAction = false;
        }
      }
      
      a.reset();
    }
  };
}
