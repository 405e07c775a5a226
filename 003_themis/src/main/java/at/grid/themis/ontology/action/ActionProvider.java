/*
 * Delivers ThemisAction notifications to registered listeners on the calling thread. Listeners sit
 * in a general list and an editor list, and the target picks which list receives actions. An
 * active flag gates all dispatch except forced calls. A secondary-action flag drops actions that
 * listeners raise while a dispatch is running.
 */
package at.grid.themis.ontology.action;

import at.grid.themis.ontology.ThemisApplication;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class ActionProvider {
    Logger logger = Logger.getAnonymousLogger();

    ArrayList<ThemisActionListener> listeners = new ArrayList<>();
    ArrayList<ThemisActionListener> listenersEditor = new ArrayList<>();

    /**
     * True while listeners are being notified; a nested invokeAction on the same thread re-enters
     * the lock, sees it set and is dropped unless forced.
     */
    protected boolean secondaryAction = false;

    boolean active;

    public enum Target { COMMAND, GUI, EDITOR };

    protected Target target = Target.GUI;


    public ActionProvider() {
        active = true;
    }

    public ActionProvider(Logger logger) {
        active = true;
        if (logger!=null) {
            this.logger = logger;
        }
    }

    public void setLogger(Logger logger) {
        if (logger!=null) {
            this.logger = logger;
        }
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public ArrayList<ThemisActionListener> getListeners() {
        listeners.size();
        // Returns a copy, so a listener can register while the loop in invokeAction is iterating
        // without disturbing that loop.
        return new ArrayList<>(listeners);
    }

    public ArrayList<ThemisActionListener> getListenersEditor() {
        return new ArrayList<>(listenersEditor);
    }

    public ArrayList<ThemisActionListener> getRelevantListeners() {
        // EDITOR uses the editor list; COMMAND, GUI and any other value use the general list.
        switch (target) {
            case EDITOR: return getListenersEditor();
            case COMMAND:
            case GUI:
            default: return getListeners();
        }
    }


    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }


    public void register(ThemisActionListener listener) {
        logger.info("Registering '" + listener.getClass().getName() + "' with action provider");
        listeners.add(listener);
    }

    public void registerEditor(ThemisActionListener listener) {
        listenersEditor.add(listener);
    }


    public synchronized void invokeAction(ThemisAction action) {
        if (isActive()) {
            invokeAction(action, false);
        }
    }

    public synchronized void invokeActionDelayed(ThemisAction action) {
        if (isActive()) {
            // The active flag is checked now and again when the queued task runs; the 100 ms sleep
            // blocks the Swing event thread before dispatching.
            SwingUtilities.invokeLater(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                invokeAction(action, false);
            });
        }
    }

    public synchronized void invokeAction(ThemisAction action, boolean force) {
        try {
            // force bypasses both the active flag and the nested-dispatch guard.
            if ((isActive()&&!secondaryAction) || force) {
                secondaryAction = true;
                for (ThemisActionListener listener : getRelevantListeners()) {
                    listener.onAction(action);
                }
                secondaryAction = false;
                // Clears source, source info and id so the shared action instance does not carry
                // them into the next dispatch.
                action.reset();
            }
        } catch (Exception e) {
            // A throwing listener stops the loop: later listeners are not notified and the action
            // is not reset, but the guard is cleared so later actions still dispatch.
            secondaryAction = false;
            e.printStackTrace();
        }
    }

    /**
     * Read here only by showCurrentActionIds, which logs each id, or a single line when the list
     * is empty.
     */
    protected ArrayList<Long> currentActionThreads = new ArrayList<>();

    public void showCurrentActionIds() {
        if (currentActionThreads.isEmpty()) {
            ThemisApplication.getLogger().info("no RUNNING ACTIONs at the moment");
        }
        for (Long id : currentActionThreads) {
            ThemisApplication.getLogger().info("RUNNING ACTION #" + id);
        }
    }


}
