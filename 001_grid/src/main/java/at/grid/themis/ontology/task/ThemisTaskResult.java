package at.grid.themis.ontology.task;

import java.util.ArrayList;

/**
 * Starts with ok true, done false and no messages.
 */
public class ThemisTaskResult {
    ArrayList<String> messages = new ArrayList<>();
    boolean ok = true;
    boolean done = false;
    public Object object;

    public Object getObject() {
        return object;
    }

    public ThemisTaskResult setObject(Object object) {
        this.object = object;
        return this;
    }

    public ArrayList<String> getMessages() {
        return messages;
    }

    /**
     * Liefert die allererste hinzugefügte Nachricht oder null, wenn noch keine Nachricht hinzugefügt wurde.
     * @return Erste Nachricht oder null.
     */
    public String getFirstMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Liefert true, wenn mindestens eine Nachricht im Result-Objekt hinzugefügt wurde.
     * @return true, wenn Nachrichten vorhanden sind
     */
    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    public ThemisTaskResult addMessage(String message) {
        messages.add(message);
        return this;
    }

    public boolean isOk() {
        return ok;
    }

    public ThemisTaskResult setOk(boolean ok) {
        this.ok = ok;
        return this;
    }

    public void updateOk(boolean ok) {
        // Once false, ok stays false here; only setOk or setOkAndDone set it back to true.
        this.ok = this.ok && ok;
    }

    /**
     * Liefert true, wenn der Task vollständig abgeschlossen wurde. Standard ist false.
     * @return true, wenn das Ergebnis des Tasks beinhaltet, dass er komplett beendet wurde.
     */
    public boolean isDone() {
        return done;
    }

    public ThemisTaskResult setDone(boolean done) {
        this.done = done;
        return this;
    }

    public ThemisTaskResult setOkAndDone() {
        // Overrides any earlier false from updateOk.
        this.ok = true;
        this.done = true;
        return this;
    }

    public void reset() {
    }
}
