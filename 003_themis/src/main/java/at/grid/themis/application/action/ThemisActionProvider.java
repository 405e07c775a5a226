/*
 * Dispatches ThemisAction events to registered listeners through one shared provider. When an
 * action asks to wait, invokeAction runs the listeners on the calling thread; otherwise
 * ActionInvoker runs them later on the Swing event thread. While listeners run, the inherited
 * secondaryAction flag is set, so actions raised by a listener are dropped unless forced. Nothing
 * is dispatched while the provider is disabled, and each run records its id in
 * currentActionThreads while it lasts.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.util.PerformanceTracker;

import javax.swing.SwingUtilities;

public class ThemisActionProvider extends ActionProvider {

  /**
   * Counts accepted invocations. It is raised inside the synchronized invokeAction and serves as
   * the id in logs and in currentActionThreads.
   */
  private static long invokeId = 0;

  /**
   * Eagerly created single instance; enable and disable toggle its active flag.
   */
  private static ThemisActionProvider provider = new ThemisActionProvider();
  
  public static ThemisActionProvider getInstance() {
    return (provider);
  }

  public static void enable()  { provider.setActive(true); }
  public static void disable() { provider.setActive(false); }
  
  /**
   * Synchronized on the provider, so concurrent callers of this method run one after another; the
   * queued ActionInvoker runs do not take this lock.
   */
  @Override
  public synchronized void invokeAction(ThemisAction a, boolean force) {
    
    ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE "+a.toString()+
        (force ? " WITH FORCE" : "")+(isActive() ? "" : " BUT INACTIVE")+
        (secondaryAction ? " IS SECONDARY ACTION" : ""));
    if (force && secondaryAction) {
      int stop=1;
    }
    if ((a.getAction()==ThemisAction.PROJECT_CLOSED_ID) && secondaryAction) {
      int stop=0;
    }
    if (a.getAction() < 0) {
      int stop = 0;
    }
    // Dispatch only when active and either no listener is running or force is set. For example, a
    // listener handling PROJECT_OPENED that raises SETTINGS_CHANGED without force has it dropped,
    // and with force it is handled at once.
    if (isActive()  && ((!secondaryAction) || force)){
      invokeId++;
      // Blocking path: every relevant listener runs on the caller's thread before invokeAction
      // returns.
      if (a.isWaitForExecution()) {
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        tracker.checkpoint("Starting blocking action "+a.toString()+" from "+a.getSourceInfo());
        ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE #"+invokeId+" AND WAIT");
        currentActionThreads.add(invokeId);
        // Set before the listeners run so their unforced nested invocations are ignored; the
        // finally block clears it even if a listener throws.
        secondaryAction = true;

        try {
          for (ThemisActionListener listener : getRelevantListeners()) {
            ThemisApplication.getInstance().getProject().getLogger().finer("ECECUTING SECONDARY action "+a.getAction()+" on "+listener.getClass().getSimpleName()+" ...");
            if ("FilterNewTopComponent".equals(listener.getClass().getSimpleName())) {
              int stop = 1;
            }
            listener.onAction(a);
            tracker.checkpoint("Executed in "+listener.getClass().getName());
          }
          tracker.stop();
          ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE DONE #"+invokeId);
        } finally {
          currentActionThreads.remove(invokeId);
          secondaryAction = false;
        }
        // Reached only when no listener threw.
        a.reset();
      } else {
        // actions are executed later within the event dispatch thread
        ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE #"+invokeId+": "+a.toString()+" ... calling invoker");
        // The current invokeId goes with the queued run so it can be told apart from later
        // invocations.
        ActionInvoker invoker = new ActionInvoker(a, this, invokeId);
        // Queued behind pending Swing events; invokeAction returns without waiting.
        SwingUtilities.invokeLater(invoker);
      }
    }
  }

  /**
   * Inner runnable that performs a queued dispatch on the event thread, using the same listener
   * loop and secondary guard as the blocking path.
   */
  class ActionInvoker implements Runnable {
    ThemisAction a;
    ThemisActionProvider ap;
    long id = 0;
    /**
     * This constructor leaves id at 0.
     */
    public ActionInvoker(ThemisAction a, ThemisActionProvider ap) {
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
      // Checked again at run time, so disabling the provider after queueing drops the action.
      if (ap.isActive()) {
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger()).start();
        tracker.checkpoint("Starting background action "+a.toString()+" from "+a.getSourceInfo());
        ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE #"+invokeId+": "+a.toString()+" ... running invoker"+(ap.isActive() ? "" : " - BUT NOT ACTIVE"));
        currentActionThreads.add(invokeId);
        // Set on the provider itself, so invocations made by these listeners are dropped unless
        // forced.
        ap.secondaryAction = true;
        ThemisApplication.getInstance().getProject().getLogger().finer("executing action "+a.getAction()+" on "+ap.getRelevantListeners().size()+" listeners");        
        try {
          for (ThemisActionListener listener : ap.getRelevantListeners()) {          
            ThemisApplication.getInstance().getProject().getLogger().finer("ECECUTING action "+a.getAction()+" on "+listener.getClass().getSimpleName()+" ...");
            listener.onAction(a);
            tracker.checkpoint("Executed in "+listener.getClass().getName());
          }
          tracker.stop();
          ThemisApplication.getInstance().getProject().getLogger().finer("INVOKE DONE #"+invokeId);
        } finally {
          currentActionThreads.remove(invokeId);
          ap.secondaryAction = false;       
        }
      }
      // Runs whether or not the provider was active, so a dropped action is still reset.
      a.reset();
    }
  }
}
