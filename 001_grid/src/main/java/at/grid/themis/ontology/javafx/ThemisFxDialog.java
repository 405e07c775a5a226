/*
 * Wraps a JavaFX Dialog so it can be shown from any thread. The content is stored first. show then
 * builds a new modal dialog with title, minimum size, icon and content on the JavaFX thread and
 * waits for it to close; from another thread it waits on a latch, so the caller still blocks and
 * gets the result. close hides the dialog from the last show in the same way.
 */
package at.grid.themis.ontology.javafx;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ThemisFxDialog<T> {

    final String title;
    final boolean resizeable;
    final double minWidth;
    final double minHeight;

    private Node content;
    private Dialog<T> dialog;
    private Optional<T> result;

    public ThemisFxDialog(String title) {
        this(title, true);
    }

    public ThemisFxDialog(String title, boolean resizeable) {
        // Uses a default minimum of 400 by 300.
        this(title, 400, 300, resizeable);
    }

    public ThemisFxDialog(String title, double minWidth, double minHeight, boolean resizeable) {
        this.title = title;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.resizeable = resizeable;
        // Off the JavaFX thread the toolkit may not be running yet, so it is started before any
        // runLater is posted.
        if (!Platform.isFxApplicationThread()) {
            JavaFxUtilities.ensureInitialized();
        }
    }

    public ThemisFxDialog<T> setContent(Node content) {
        this.content = content;
        return this;
    }

    public Optional<T> show() {
        if (!Platform.isFxApplicationThread()) {
            CountDownLatch latch = new CountDownLatch(1);
            // Building and showing both run on the JavaFX thread, and the latch releases the
            // caller only after showAndWait returns.
            Platform.runLater(() -> {
                init();
                this.result = dialog.showAndWait();
                latch.countDown();
            });
            try {
                // An interrupt ends the wait early; the method then returns result as it stands,
                // which may be null or left over from an earlier show.
                latch.await();
            } catch (InterruptedException e) {
            }
        } else {
            init();
            this.result = dialog.showAndWait();
        }
        return this.result;
    }

    private void init() {
        // A new dialog is built for each show, so content set after a show takes effect on the
        // next one.
        this.dialog = new Dialog<>();
        this.dialog.setTitle(title);
        this.dialog.setResizable(resizeable);
        this.dialog.getDialogPane().setMinSize(minWidth, minHeight);
        this.dialog.getDialogPane().setContent(content);
        this.dialog.initModality(Modality.APPLICATION_MODAL);
        Stage stage = (Stage) this.dialog.getDialogPane().getScene().getWindow();
        // The icon path is resolved relative to this class's package.
        stage.getIcons().add(new Image(ThemisFxDialog.class.getResource("media/themis.gif").toString()));
        stage.initModality(Modality.APPLICATION_MODAL);
    }

    /**
     * Requires an earlier show, since the dialog is only created there.
     */
    public void close() {
        if (!Platform.isFxApplicationThread()) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                dialog.hide();
                dialog.close();
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        } else {
            dialog.hide();
            dialog.close();
        }
    }
}
