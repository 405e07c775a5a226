package at.grid.themis.ontology.javafx.wizard;

import static at.grid.themis.special.PanelTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** The page list beside the wizard pages: choosing a page in the list shows it. */
class JavaFxPageListPaneTest {

    /** A pane that refuses to change to the page vetoed (null: refuses none). */
    private static JavaFxPageListPane pane(JavaFxPage vetoed) {
        return new JavaFxPageListPane() {
            @Override
            protected boolean onPageChange(JavaFxPage oldPage, JavaFxPage newPage) {
                return vetoed == null || newPage != vetoed;
            }

            @Override
            protected void onPageChanged(JavaFxPage newPage) {
            }
        };
    }

    private static ListView<?> list(JavaFxPageListPane pane) throws ReflectiveOperationException {
        Field f = JavaFxPageListPane.class.getDeclaredField("list");
        f.setAccessible(true);
        return (ListView<?>) f.get(pane);
    }

    @Test
    void ctrlClickOnTheSelectedEntryKeepsItsPage() throws Exception {
        JavaFxPage[] p = onFx(() -> {
            JavaFxPageListPane pane = pane(null);
            JavaFxPage first = new JavaFxPage("Allgemein", new Label("1"), true);
            pane.addPage(first);
            pane.addPage(new JavaFxPage("Details", new Label("2"), true));
            ListView<?> list = list(pane);
            list.getSelectionModel().select(0);
            list.getSelectionModel().clearSelection(0); // what a ctrl-click on the selected row does
            return new JavaFxPage[]{first, pane.getSelected()};
        });
        assertSame(p[0], p[1]);
    }

    @Test
    void theListFollowsThePageShownAfterNextOrAVeto() throws Exception {
        JavaFxPage[] p = onFx(() -> {
            JavaFxPage third = new JavaFxPage("Abschluss", new Label("3"), true);
            JavaFxPageListPane pane = pane(third);
            JavaFxPage first = new JavaFxPage("Allgemein", new Label("1"), true);
            pane.addPage(first);
            pane.addPage(new JavaFxPage("Details", new Label("2"), true));
            pane.addPage(third);
            ListView<?> list = list(pane);
            list.getSelectionModel().select(0); // click on the first entry
            pane.selectNextPage();
            list.getSelectionModel().select(0); // click on it again brings it back
            JavaFxPage back = pane.getSelected();
            list.getSelectionModel().select(2); // refused
            return new JavaFxPage[]{first, back, first, (JavaFxPage) list.getSelectionModel().getSelectedItem()};
        });
        assertSame(p[0], p[1]);
        assertSame(p[2], p[3]);
    }
}
