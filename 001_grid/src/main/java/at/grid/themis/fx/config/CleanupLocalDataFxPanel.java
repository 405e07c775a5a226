/*
 * Lists the subfolders of the application's local projects folder that have no "db/themis.h2.db"
 * file, and lets the user delete a multi-selection of them. Each entry shows its name and size in
 * MB. Deletion runs as a progress task, and the panel then rebuilds itself from disk by calling
 * createContent and initialise again. If there is nothing to list, a hint is shown instead of the
 * list.
 */
package at.grid.themis.fx.config;

import at.grid.themis.fx.StandardFxPanel;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * Panel to clean up locally stored project data.
 */
@SuppressWarnings("serial")
public class CleanupLocalDataFxPanel extends StandardFxPanel {

    @Override
    public void createContent() {
        // Removes the nodes added earlier, so this method can run again after a deletion and
        // rebuild the view without duplicating the heading, info and list.
        clear();
        addNode(ThemisFxFactory.createLabelHeading("Verwalten der lokalen Daten"));
        // add Info box 
        this.addInfo("Mit diesem Dialog k\u00f6nnen Sie die lokal zwischengespeicherten Projektdaten aufr\u00e4umen. Die folgende Liste "
                + "zeigt Projekte, die lokal zwischengespeichert, jedoch nicht mehr ausgecheckt sind.");

        // create list of folders
        final File folder = app.getApplicationDataLocalProjectsFolder();
        List<File> projects = new ArrayList<>();
        // A missing folder or a path that is not a directory leaves the list empty, which leads to
        // the hint branch below.
        if (folder != null && folder.isDirectory()) {
            // Every entry of the folder passes the filter unless it contains that database file,
            // so plain files are listed as well as folders.
            Arrays.asList(folder.listFiles())
                .stream()
                .filter(fld -> !new File(fld, "db/themis.h2.db").exists()) // ignore projects that are checked out
                .forEach(fld -> projects.add(fld));
        }
        // if no projects, write message, else add list view
        if (projects.isEmpty()) {
            addNode(ThemisFxFactory.createLabelHeading2("Hinweis:"));
            this.addInfo("Es gibt keine lokal gespeicherten Projektdaten, die gel\u00f6scht werden k\u00f6nnen.");
        } else {
            // list view
            final ListView<File> listView = createListView();
            // add data
            for (File f: projects) {
                listView.getItems().add(f);
            }
            // add list view to panel
            addNode(listView);
            // add remove button
            addNode(ThemisFxFactory.createButton("L\u00f6schen", "/at/grid/themis/ontology/media/remove24.gif", "", eh -> {
                // The selection is read inside the task, at the moment deletion starts.
                ThemisTaskWithFxDialog.createTask("Daten werden gel\u00f6scht", true, true, ph -> {
                    final List<File> files = listView.getSelectionModel().getSelectedItems();
                    // The progress bar gets one step per selected entry; an empty selection gives
                    // zero steps and deletes nothing.
                    ph.switchToDeterminate(files.size());
                    files.forEach(f -> {
                        // After a cancel the loop still visits the remaining entries but skips
                        // them, so folders already deleted stay deleted.
                        if (!ph.isCancelled()) {
                            ph.increaseProgress(1);
                            Util.delete(f);
                        }
                    });
                });
                // refresh list view
                createContent();
                initialise();
            }));
        }
    }

    /**
     * Builds a list that allows multiple selection and renders each folder as "name [size MB]".
     */
    private ListView<File> createListView() {
        final ListView<File> listView = new ListView<>(); 
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setCellFactory(lv -> new ListCell<File>() {
            @Override
            protected void updateItem(final File item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the list scrolls, so empty cells must clear their text or
                // they would keep showing an old folder name.
                if (empty || item == null) {
                    setText(null);
                } else {
                    // The folder size is worked out again each time a cell is updated, by walking
                    // that folder's contents.
                    setText(item.getName() + " [" + Util.bytesToMB(Util.getFolderSize(item)) + " MB]");
                }
            }
        });
        return listView;
    }

    @Override
    public void addDialogButtons(final ThemisFxDialog dlg) {
        // Only a close button is offered, because deletions take effect at once through the delete
        // button and there is nothing to apply.
        dlg.addCancelButton("Schlie\u00dfen");
    }
}
