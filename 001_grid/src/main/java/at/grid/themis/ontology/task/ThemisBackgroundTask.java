package at.grid.themis.ontology.task;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

/**
 * Ein Hintergrundtask, der sich beim Start selbst in einem eigenen Thread ausführt und sich aus der Liste der
 * Hintergrundtasks der Anwendung entfernt, sobald er beendet, abgebrochen oder fehlgeschlagen ist.
 */
public abstract class ThemisBackgroundTask extends ThemisTask {

    /**
     * Shared by all background tasks; each constructor takes the current value and advances it, so
     * ids start at 1.
     */
    public static int NEXT_ID = 1;
    private int id;

    private String title;
    private ThemisTaskResult returnValue = null;

    public ThemisBackgroundTask(String title) {
        this.id = NEXT_ID++;
        this.title = title;

        // Event-Handler für Abgeschlossen-Behandlung
        this.setOnSucceeded(e -> ThemisApplication.getInstance().removeBackgroundTask(this));
        this.setOnCancelled(e -> ThemisApplication.getInstance().removeBackgroundTask(this));
        this.setOnFailed(e -> ThemisApplication.getInstance().removeBackgroundTask(this));

        // Thread starten
        ThemisApplication.getLogger().fine("Starting task '" + title + "'");
        // Work starts inside this constructor, so execute may run before a subclass's own
        // constructor body has finished.
        new Thread(this).start();
    }

    @Override
    protected Object call() throws Exception {
        // The task is its own ProgressHandler, so execute reports through updateProgress and
        // updateMessage.
        execute(this);

        return returnValue;
    }

    @Override
    public void disableCancel() {
    }

    public abstract void execute(ProgressHandler progressHandler);

    @Override
    public String toString() {
        return "Task [" + id + "]: " + title;
    }

    public int getId() {
        return id;
    }

}
