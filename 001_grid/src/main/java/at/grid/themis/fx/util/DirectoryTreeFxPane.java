/*
 * Shows the folders below a chosen root folder as a tree and tells registered listeners whenever a
 * folder is picked. setRootFolder, or the folder button, builds a fresh tree. createTree fills in
 * subfolder levels in the background and merges each listing into the existing children, so
 * expanded branches survive a rescan. Clicking a cell selects, toggles and loads that folder, and
 * a right click also opens a menu to create, delete, open or re-root on it. selectedFolder is
 * shared by the renderer and the handlers.
 */
package at.grid.themis.fx.util;

import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxIcon;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class DirectoryTreeFxPane extends VBox {

	private final TreeView<File> tree;
	private File rootFolder;
	private File selectedFolder;
	/**
	 * How many levels below the scanned item createTree descends; setRootFolder sets it to 1 for a
	 * network drive and 2 otherwise.
	 */
	private int maxLevel=1;

	private List<DirectoryChangeListener> listeners = new ArrayList<DirectoryChangeListener>();

	public DirectoryTreeFxPane() {
		tree = new TreeView<>();
		setPadding(new Insets(10));
		setSpacing(10);
		
		tree.setCellFactory(view -> {
			TreeCell<File> cell = new TreeCell<>() {
				@Override
				protected void updateItem(File item, boolean empty) {
					super.updateItem(item, empty);
					// The style is rebuilt on every update, so a reused cell loses the highlight
					// once it shows a folder other than the selected one.
					String style = "-fx-font: 22px \"Calibri\";";
					if (empty || item == null) {
						setText("");
						setGraphic(null);
					} else {
						String name = item.getName();
						// getName is empty for a file-system root, so the absolute path is shown
						// instead.
						if (name == null || name.trim().isEmpty()) {
							name = item.getAbsolutePath();
						}
						setText(name);
						setGraphic(new ThemisFxIcon(ThemisFxIcon.FOLDER_OUTLINED, Color.BLACK, 24));
						if (selectedFolder!=null && selectedFolder.getAbsolutePath().equals(item.getAbsolutePath())) {
							style+="-fx-text-fill: black; -fx-background-color: #c8c8c8;";
						}
					}
					setStyle(style);
				}
			};
			// Mouse-Event auf die Zelle setzen
			cell.setOnMousePressed(event -> {
				TreeItem<File> item = cell.getTreeItem();
				if (item != null) {
					setSelectedFolder(item.getValue());
					// selectedFolder was just set to this item, so the last test is false and the
					// result reduces to: the root stays expanded, any other folder flips state. A
					// right click runs this too, so it also toggles the folder.
					var expanded = item.getValue().getAbsolutePath().equalsIgnoreCase(rootFolder.getAbsolutePath()) ||
						       !item.isExpanded() || !item.getValue().getAbsolutePath().equalsIgnoreCase(selectedFolder.getAbsolutePath());

					item.setExpanded(expanded);
					if (item.isExpanded()) {
						// Rescans from this item at level 0, so opening a folder loads maxLevel +
						// 1 generations beneath it ahead of the user.
						createTree(item, 0);
					}
					tree.refresh();
				}

				if (item != null && event.isSecondaryButtonDown()) {
					ContextMenu menu = new ContextMenu();
					if (!item.getValue().equals(rootFolder)) {
						MenuItem menuItem = new MenuItem();
						menuItem.setStyle("-fx-font: 14px \"Calibri\";");
						menuItem.setText("Als Verzeichnis wählen");
						menuItem.setOnAction(actionEvent -> setRootFolder(item.getValue()));
						menu.getItems().add(menuItem);
						menu.getItems().add(new SeparatorMenuItem());
					}

					MenuItem menuItem = new MenuItem();
					menuItem.setStyle("-fx-font: 14px \"Calibri\";");
					menuItem.setText("Ordner anlegen");
					menuItem.setOnAction(actionEvent -> {
						var fn = ThemisFxDialogs.showInputDialog("Neuen Ordner anlegen");
						if (fn != null && !fn.trim().isEmpty()) {
				            File newFolder = new File(item.getValue(), fn);
				            if (!newFolder.exists()) {
				            	newFolder.mkdirs();
				            }
				            // Rescans this folder so the new child appears; if a folder of that
				            // name already exists it is just re-listed, and a blank or null name
				            // creates nothing.
				            createTree(item, 0);							
						}
					});
					menu.getItems().add(menuItem);

					// The delete entry is offered only when the folder holds no entries at all,
					// since listFiles counts files and hidden entries too.
					if (item.getValue().listFiles().length == 0) {
						menuItem = new MenuItem();
						menuItem.setStyle("-fx-font: 14px \"Calibri\";");
						menuItem.setText("Ordner löschen");
						menuItem.setOnAction(actionEvent -> {
							item.getValue().delete();
							createTree(item.getParent(), 0);
						});
						menu.getItems().add(menuItem);
					}

					menuItem = new MenuItem();
					menuItem.setStyle("-fx-font: 14px \"Calibri\";");
					menuItem.setText("Ordner anzeigen");
					menuItem.setOnAction(actionEvent -> {
						try {
							Desktop.getDesktop().open(item.getValue());
						} catch (IOException e) {
						}
					});
					menu.getItems().add(menuItem);

					menu.show(cell, event.getScreenX(), event.getScreenY());
				}
			});

			return cell;
		});

		VBox.setVgrow(tree, Priority.ALWAYS);

		getChildren().add(tree);

	    HBox buttonBox = new HBox();
	    buttonBox.setSpacing(10);
	    buttonBox.setAlignment(Pos.CENTER_RIGHT);

	    Button btnSelect = ThemisFxFactory.createSvgButton(ThemisFxIcon.FOLDER_OUTLINED, this::selectRootFolder);
		buttonBox.getChildren().add(btnSelect);
		
		Button btnRefresh = ThemisFxFactory.createSvgButton(ThemisFxIcon.AUTO_RENEW, this::refresh);
		buttonBox.getChildren().add(btnRefresh);
		getChildren().add(buttonBox);
	}

	/**
	 * Rebuilds the whole tree from rootFolder, which discards expansion state, then selects the
	 * root and reports it to the listeners.
	 */
	private void refresh(Event event) {
		populate();
		tree.getSelectionModel().selectFirst();
		setSelectedFolder(rootFolder);
	}

	private void setSelectedFolder(File folder) {
		this.selectedFolder = folder;
		for (var listener : listeners) {
			listener.onDirectoryChanged(this.selectedFolder);
		}
	}

	private void selectRootFolder(Event event) {
		File newRootFolder = ThemisFxDialogs.showDirectoryChooser(this.rootFolder);
		if (newRootFolder!=null) setRootFolder(newRootFolder);
	}

	/**
	 * Does nothing until a root is set; otherwise it replaces the tree's root with a new expanded
	 * item, so earlier items and their state are dropped.
	 */
	private void populate() {
		if (this.rootFolder==null) return;
		TreeItem<File> item = new TreeItem<File>(this.rootFolder);
		item.setExpanded(true);
		tree.setRoot(item);	
		createTree(item, 0);
	}
	
	private void createTree(TreeItem<File> item, int level) {
		// Level counts generations below the item the scan began at: with maxLevel 2, the calls at
		// levels 0, 1 and 2 list children, grandchildren and great-grandchildren, and level 3
		// returns at once.
		if (item == null || item.getValue() == null || level>maxLevel) return;

		// Lists the subfolders on a new background thread; each recursive call starts its own
		// thread. The children list is only read and changed on the FX thread, through
		// Platform.runLater, so a scan sees the items an earlier scan of the same folder added.
		Runnable r = () -> {
			File[] array = item.getValue().listFiles(file -> file.isDirectory() && !file.isHidden() && !ThemisProject.isProjectFolder(file));
			// listFiles returns null when the path is not a readable directory; the children are
			// then left as they are.
			if (array == null) return;
			List<File> subFolder = Arrays.asList(array);

			Platform.runLater(()-> {
				// Merges the listing into the current children by absolute path: missing folders
				// are removed, existing items are kept with their own children and expanded state,
				// and new folders get fresh items.
				List<TreeItem<File>> existing = item.getChildren();
				List<TreeItem<File>> remove = new ArrayList<>();
				for (var ex : existing) {
					if (subFolder.stream().filter(f -> f.getAbsolutePath().equals(ex.getValue().getAbsolutePath())).findAny().isEmpty()) {
						remove.add(ex);
					}
				}

				ArrayList<TreeItem<File>> newItems = new ArrayList<>();
				for (var folder : subFolder) {
					Optional<TreeItem<File>> found = existing.stream().filter(t -> t.getValue().getAbsolutePath().equals(folder.getAbsolutePath())).findAny();
					TreeItem<File> subItem;
					if (found.isPresent()) {
						subItem = found.get();
					}
					else {
						subItem = new TreeItem<File>(folder);
						newItems.add(subItem);
					}
					createTree(subItem, level + 1);
				}

				remove.forEach(i -> item.getChildren().remove(i));
				newItems.forEach(i -> item.getChildren().add(i));
				// Keeps siblings ordered case-insensitively by full path, which for one parent is
				// the order of their names.
				item.getChildren().sort((a, b) -> a.getValue().getAbsolutePath().compareToIgnoreCase(b.getValue().getAbsolutePath()));
			});
		};
		new Thread(r).start();
	}

	public void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
		this.maxLevel = ThemisUtil.isOnNetworkDrive(this.rootFolder) ? 1 : 2;
		populate();
	}
	
	public void registerListener(DirectoryChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(DirectoryChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
}
