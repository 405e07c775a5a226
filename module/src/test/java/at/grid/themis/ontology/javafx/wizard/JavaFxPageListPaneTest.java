package at.grid.themis.ontology.javafx.wizard;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** The page list beside the wizard pages: choosing a page in the list shows it. */
class JavaFxPageListPaneTest {

    @Test
    void ctrlClickOnTheSelectedEntryKeepsItsPage() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
        CompletableFuture<JavaFxPage[]> pages = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                JavaFxPageListPane pane = new JavaFxPageListPane() {
                    @Override
                    protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage) {
                        return true;
                    }

                    @Override
                    protected void onPageChanged(JavaFxPage newPage) {
                    }
                };
                JavaFxPage first = new JavaFxPage("Allgemein", new Label("1"), true);
                pane.addPage(first);
                pane.addPage(new JavaFxPage("Details", new Label("2"), true));
                Field f = JavaFxPageListPane.class.getDeclaredField("list");
                f.setAccessible(true);
                ListView<?> list = (ListView<?>) f.get(pane);
                list.getSelectionModel().select(0);
                list.getSelectionModel().clearSelection(0); // what a ctrl-click on the selected row does
                pages.complete(new JavaFxPage[]{first, pane.getSelected()});
            } catch (Throwable t) {
                pages.completeExceptionally(t);
            }
        });
        JavaFxPage[] p = pages.get(20, TimeUnit.SECONDS);
        assertSame(p[0], p[1]);
    }

    @Test
    void theListFollowsThePageShownAfterNextOrAVeto() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
        CompletableFuture<JavaFxPage[]> pages = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                JavaFxPage third = new JavaFxPage("Abschluss", new Label("3"), true);
                JavaFxPageListPane pane = new JavaFxPageListPane() {
                    @Override
                    protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage) {
                        return newPage != third;
                    }

                    @Override
                    protected void onPageChanged(JavaFxPage newPage) {
                    }
                };
                JavaFxPage first = new JavaFxPage("Allgemein", new Label("1"), true);
                JavaFxPage second = new JavaFxPage("Details", new Label("2"), true);
                pane.addPage(first);
                pane.addPage(second);
                pane.addPage(third);
                Field f = JavaFxPageListPane.class.getDeclaredField("list");
                f.setAccessible(true);
                ListView<?> list = (ListView<?>) f.get(pane);
                list.getSelectionModel().select(0); // click on the first entry
                pane.selectNextPage();
                list.getSelectionModel().select(0); // click on it again brings it back
                JavaFxPage back = pane.getSelected();
                list.getSelectionModel().select(2); // refused
                pages.complete(new JavaFxPage[]{first, back, first, (JavaFxPage) list.getSelectionModel().getSelectedItem()});
            } catch (Throwable t) {
                pages.completeExceptionally(t);
            }
        });
        JavaFxPage[] p = pages.get(20, TimeUnit.SECONDS);
        assertSame(p[0], p[1]);
        assertSame(p[2], p[3]);
    }
}
