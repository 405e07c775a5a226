package at.grid.themis.fx.util;

import static at.grid.themis.special.PanelTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The folder tree: a scan lists the subfolders of a folder below its entry. */
class DirectoryTreeFxPaneTest {

    @TempDir
    File tmp;

    @Test
    void overlappingRescansOfOneFolderListEachSubfolderOnce() throws Exception {
        new File(tmp, "a").mkdir();
        new File(tmp, "b").mkdir();
        TreeItem<File> item = onFx(() -> {
            DirectoryTreeFxPane pane = new DirectoryTreeFxPane();
            pane.setRootFolder(tmp);
            Field f = DirectoryTreeFxPane.class.getDeclaredField("tree");
            f.setAccessible(true);
            TreeItem<File> root = ((TreeView<File>) f.get(pane)).getRoot();
            // a second scan of the root, as a press on it does while the first is running
            Method createTree = DirectoryTreeFxPane.class.getDeclaredMethod("createTree", TreeItem.class, int.class);
            createTree.setAccessible(true);
            createTree.invoke(pane, root, 0);
            Thread.sleep(1000); // both scans have read the folder before either result is shown
            return root;
        });
        Thread.sleep(1000);
        List<String> names = onFx(() -> item.getChildren().stream().map(c -> c.getValue().getName()).collect(Collectors.toList()));
        assertEquals(List.of("a", "b"), names);
    }
}
