/*
 * Holds a notification's title, message and type, shows it through THEMIS.notify, and can clear
 * the one last shown. hide does nothing before show has been called.
 */
package at.grid.themis.application.api;

import at.grid.themis.application.THEMIS;

import org.openide.awt.Notification;

/**
 * Notification
 */
public class Notifier {
    Notification notify = null;
    
    String title;
    String message;
    int messagetype;
    
    public Notifier(String t, String msg, int type) {
        this.title = t;
        this.message = msg;
        this.messagetype = type;
    }
    
    public Notification show() {
        notify = THEMIS.notify(messagetype, title, message);
        return notify;
    }
    
    public void hide() {
        if(notify != null) {
            notify.clear();
        }
    }
}
