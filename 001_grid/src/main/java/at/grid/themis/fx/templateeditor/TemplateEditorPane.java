/*
 * Shows a tree of location groups, location templates, observation templates and measure templates
 * in the left half and an attribute editor for the selected entry in the right half, letting the
 * user filter, add, reorder, copy, drag and delete entries. populate loads the tree on a
 * background thread and swaps the loading label for the tree view once done; until then the tree
 * view is null and every toolbar action and the search do nothing. Edits stay in the in-memory
 * TreeItems until applyToTemplates numbers every item, rewires its parent relation, saves it and
 * removes the queued deletions. Changes to structure are refused while a search filter is active,
 * since the view then shows a rebuilt copy of the tree.
 */
package at.grid.themis.fx.templateeditor;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.themis.fx.attributepanel.ThemisAttributeFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.template.TemplateManager;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class TemplateEditorPane extends GridPane
{
	/**
	 * Project and template manager are taken from the application singleton when the pane is
	 * constructed and kept for its lifetime.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();
	private final TemplateManager manager = project.getTemplateManager();
	
	private VBox treeBox;
	private HBox loadingBox;
	private TreeView<CmsElement> treeView;
	/**
	 * Root of the full, unfiltered tree; the search listener saves the view's root here when a
	 * filter begins and always filters from it, so the view may show a rebuilt copy while this
	 * keeps the original items.
	 */
	private TreeItem<CmsElement> tree;
	private TextField searchField;
	/**
	 * Single editor panel reused for every selection; created lazily by getAttributePanel.
	 */
	private ThemisAttributeFxPanel attributePanel;
	
	/**
	 * Elements whose items were deleted in the tree; they are removed from storage only in
	 * applyToTemplates, so until then a deletion only affects the view.
	 */
	ArrayList<CmsElement> elementsToBeDeleted = new ArrayList<>();
	
	public TemplateEditorPane()
	{
		initialize();
	}
	
	/**
	 * Two equal columns in one full-height row: column 0 holds the tree box, column 1 the detail
	 * box that the selection listener adds and removes.
	 */
	private void initialize()
	{
		this.setMaxWidth(Double.MAX_VALUE);
		this.setMaxHeight(Double.MAX_VALUE);
		ColumnConstraints cc = new ColumnConstraints();
		cc.setPercentWidth(50.0d);
		this.getColumnConstraints().clear();
		this.getColumnConstraints().add(cc);
		this.getColumnConstraints().add(cc);
		
		RowConstraints rc = new RowConstraints();
		rc.setPercentHeight(100.0d);
		this.getRowConstraints().clear();
		this.getRowConstraints().add(rc);
		
		treeBox = generateTreeBox();
		this.add(treeBox, 0, 0);
	}
	
	/**
	 * Child order matters: index 0 is the search box, index 1 the loading box that populate later
	 * replaces with the tree view at that same index, and the button grid follows.
	 */
	private VBox generateTreeBox()
	{
		VBox result = new VBox();
		result.setSpacing(16.0d);
		result.setPadding(new Insets(16.0d));
		result.setStyle("-fx-background-color: white; " + "-fx-border-color: #cccccc; " + "-fx-border-radius: 0; "
				+ "-fx-border-width: 1;");
		HBox.setHgrow(result, Priority.ALWAYS);
		HBox searchBox = generateSearchBox();
		result.getChildren().add(searchBox);
		loadingBox = generateLoadingBox();
		result.getChildren().add(loadingBox);
		GridPane buttonGrid = generateButtonGrid();
		result.getChildren().add(buttonGrid);
		GridPane.setFillHeight(result, Boolean.TRUE);
		GridPane.setFillWidth(result, Boolean.TRUE);
		return result;
	}
	
	/**
	 * Grows vertically so the placeholder fills the space the tree view will take once loading
	 * finishes.
	 */
	private HBox generateLoadingBox()
	{
		HBox result = new HBox();
		result.setAlignment(Pos.CENTER);
		VBox.setVgrow(result, Priority.ALWAYS);
		
		result.setStyle("-fx-background-color: white; " + "-fx-border-color: #cccccc; " + "-fx-border-radius: 0; "
				+ "-fx-border-width: 1;");
		
		Label loadingLabel = new Label("Textvorlagen werden geladen ...");
		result.getChildren().add(loadingLabel);
		return result;
	}
	
	/**
	 * Post-order recursion that sets the expanded flag on an item and all its descendants.
	 */
	private void setExpandedForTree(TreeItem<CmsElement> tree, boolean expanded)
	{
		for (TreeItem<CmsElement> child : tree.getChildren())
		{
			setExpandedForTree(child, expanded);
		}
		tree.setExpanded(expanded);
	}
	
	private HBox generateSearchBox()
	{
		HBox result = new HBox();
		result.setMinHeight(Region.USE_COMPUTED_SIZE);
		result.setSpacing(16.0d);
		result.setAlignment(Pos.CENTER_LEFT);
		Label searchLabel = new Label("Suche:");
		searchLabel.setStyle("-fx-font-weight: bold");
		searchLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
		HBox.setHgrow(searchLabel, Priority.NEVER);
		result.getChildren().add(searchLabel);
		searchField = new TextField();
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (null != treeView)
			{
				// An old value of "" means a filter is just starting, so the current view root
				// (the real tree with any edits) is saved before filtering; later keystrokes
				// filter that saved tree, not the previously filtered copy.
				if ("".equals(oldValue))
				{
					tree = treeView.getRoot();
				}
				TreeItem<CmsElement> filtered = filterTree(tree, newValue);
				// Clearing the filter rebuilds the whole tree, since every title contains the
				// empty string; it is then collapsed except for the root so it does not open fully
				// expanded.
				if ("".equals(newValue))
				{
					setExpandedForTree(filtered, false);
					filtered.setExpanded(true);
				}
				treeView.setRoot(filtered);
			}
		});
		HBox.setHgrow(searchField, Priority.ALWAYS);
		result.getChildren().add(searchField);
		Button clearSearchButton = generateIconButton("clear.png");
		clearSearchButton.setOnAction(event -> {
			searchField.setText("");
		});
		clearSearchButton.setMinWidth(Region.USE_COMPUTED_SIZE);
		HBox.setHgrow(clearSearchButton, Priority.NEVER);
		result.getChildren().add(clearSearchButton);
		return result;
	}
	
	/**
	 * Builds a new tree of fresh TreeItems sharing the original elements; a child is kept when its
	 * title contains the filter ignoring case or when any descendant was kept, so matches keep
	 * their chain of ancestors. The root is always kept. Example: filter "bo" keeps a group
	 * "Garten" only because its child "Boden" matches.
	 */
	private TreeItem<CmsElement> filterTree(TreeItem<CmsElement> root, String filter)
	{
		TreeItem<CmsElement> filtered = new TreeItem<>(root.getValue());
		filtered.setExpanded(true);
		for (TreeItem<CmsElement> child : root.getChildren())
		{
			TreeItem<CmsElement> filteredChild = filterTree(child, filter);
			if ((filteredChild.getValue().getTitle().toLowerCase().contains(filter.toLowerCase()))
					|| !filteredChild.getChildren().isEmpty())
			{
				filteredChild.setExpanded(true);
				filtered.getChildren().add(filteredChild);
			}
		}
		return filtered;
	}
	
	/**
	 * Builds the tree view with its selection-driven detail editor, Delete key handling and a cell
	 * factory that adds new entries and implements drag-and-drop moving or copying.
	 */
	private TreeView generateTreeView()
	{
		TreeView<CmsElement> result = new TreeView<>();
		VBox.setVgrow(result, Priority.ALWAYS);
		result.setMaxWidth(Double.MAX_VALUE);
		result.setMaxHeight(Double.MAX_VALUE);
		result.setShowRoot(true);
		
		result.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
			// Fallunterscheidung, je nach Auswahl den Detaileditor "rendern"
			// bzw. aktualisieren
			if (getChildren().size() > 1)
			{
				if (attributePanel != null)
				{
					CmsElement element = attributePanel.apply(false);
					// Element zurückschreiben auf das alte treeitem
					if (oldItem != null)
					{
						oldItem.setValue(element);
					}
				}
				getChildren().remove(1);
			}
			
			// The root has no editor; only items with a parent get a detail box.
			if ((newItem != null) && (newItem.getParent() != null))
			{
				VBox detailBox = new VBox();
				detailBox.setSpacing(16.0d);
				detailBox.setPadding(new Insets(16.0d));
				detailBox.setStyle("-fx-background-color: white; " + "-fx-border-color: #cccccc; "
						+ "-fx-border-radius: 0; "
						+ "-fx-border-width: 1;");
				HBox.setHgrow(detailBox, Priority.ALWAYS);
				ThemisAttributeFxPanel panel = getAttributePanel(newItem.getValue());
				detailBox.getChildren().add(panel);
				GridPane.setFillHeight(detailBox, Boolean.TRUE);
				GridPane.setFillWidth(detailBox, Boolean.TRUE);
				add(detailBox, 1, 0);
			}
		});
		
		result.setOnKeyReleased(event -> {
			if (event.getCode().equals(KeyCode.DELETE))
			{
				delete();
			}
		});
		
		// One factory per tree view, so draggedItem and dropZone are shared by all its cells: the
		// cell where a drag starts records the item, and the cell under the pointer records itself
		// as the highlighted drop zone.
		result.setCellFactory(new Callback<TreeView<CmsElement>, TreeCell<CmsElement>>()
		{
			private TreeItem<CmsElement> draggedItem;
			private TreeCell<CmsElement> dropZone;
			
			@Override
			public TreeCell<CmsElement> call(TreeView<CmsElement> view)
			{
				TreeCell<CmsElement> cell = new TemplateEditorTreeCell()
				{
					@Override
					public void addNew(final TemplateEditorTreeCell parentCell, final String type)
					{
						// New elements are only added when no filter is active. Placement keeps
						// the order observations, locations, groups among siblings: an observation
						// template goes right after the leading run of observation templates, a
						// location template right before the first location group, anything else
						// at the end. Example: children [obs, obs, loc, group] put a new
						// observation at index 2 and a new location at index 3.
						if (!isFiltered())
						{
							CmsElement ele = project.createElement(type, project.getUser());
							TreeItem<CmsElement> newItem = new TreeItem<>(ele);
							TreeItem<CmsElement> parentItem = parentCell.getTreeItem();
							if ("observationtemplate".equals(ele.getElementcode()))
							{
								int lastObsIndex = 0;
								for (TreeItem<CmsElement> child : parentItem.getChildren())
								{
									if (!"observationtemplate".equals(child.getValue().getElementcode()))
									{
										break;
									}
									lastObsIndex++;
								}
								parentItem.getChildren().add(lastObsIndex, newItem);
							}
							else if ("locationtemplate".equals(ele.getElementcode()))
							{
								int lastLocIndex = 0;
								for (TreeItem<CmsElement> child : parentItem.getChildren())
								{
									if ("locationgroup".equals(child.getValue().getElementcode()))
									{
										break;
									}
									lastLocIndex++;
								}
								parentItem.getChildren().add(lastLocIndex, newItem);
							}
							else
							{
								parentItem.getChildren().add(newItem);
							}
							
							// Selecting the new item opens it in the detail editor.
							treeView.getSelectionModel().select(newItem);
						}
						else
						{
							Dialogs.showWarningDialog("Bitte löschen Sie zuerst den Filter!");
						}
					}
				};
				
				cell.setOnDragDetected(event ->
				{
					draggedItem = cell.getTreeItem();
					if (null != draggedItem)
					{
						// startFullDrag makes the other cells receive MouseDragEvents, which drive
						// the drop-zone highlighting and the drop handling below.
						view.startFullDrag();
						event.consume();
					}
				});
				
				cell.setOnMouseDragOver(event ->
				{
					// Resetting the previous drop zone first clears the highlight of the cell the
					// pointer has left.
					if (null != dropZone)
					{
						dropZone.setStyle(getDefaultStyle(dropZone.getItem()));
					}
					TreeItem<CmsElement> targetItem = cell.getTreeItem();
					if (null == targetItem) { return; }
					if (targetItem.equals(draggedItem)) { return; }
					dropZone = cell;
					if (null != dropZone)
					{
						// Control held means copy and gets a different highlight color than a
						// move.
						String color = event.isControlDown() ? "#222D53A0" : "#EB9125A0";
						Point2D sceneCoordinates = cell.localToScene(0.0d, 0.0d);
						double height = cell.getHeight();
						double y = event.getSceneY() - sceneCoordinates.getY();
						// The cell is split by height: top quarter inserts before, middle half
						// inside, bottom quarter after. For a 40 px cell, y below 10 is before, 10
						// to 30 is inside and above 30 is after.
						boolean putBefore = y < (height * 0.25d);
						boolean putInside = (y >= (height * 0.25d)) && (y <= (height * 0.75d));
						boolean putAfter = y > (height * 0.75d);
						// Only allowed positions are highlighted; a refused position keeps the
						// default style.
						if (isDraggable(targetItem, putBefore, putInside, putAfter))
						{
							CmsElement targetElement = targetItem.getValue();
							if (putInside)
							{
								dropZone.setStyle(
										"-fx-background-color: " + color + "; -fx-text-color: white; -fx-padding: "
												+ getPadding(targetElement));
							}
							else if (putBefore)
							{
								dropZone.setStyle("-fx-border-color: " + color
										+ " white #cccccc white; -fx-border-width: 1 0 1 0; -fx-padding: "
										+ getPadding(targetElement));
							}
							else if (putAfter)
							{
								dropZone.setStyle("-fx-border-color: " + color
										+ "; -fx-border-width: 0 0 1 0; -fx-padding: "
										+ getPadding(targetElement));
							}
						}
					}
				});
				
				cell.setOnMouseDragReleased(event ->
				{
					if (null != dropZone)
					{
						dropZone.setStyle(getDefaultStyle(dropZone.getItem()));
					}
					TreeItem<CmsElement> targetItem = cell.getTreeItem();
					if (null == targetItem) { return; }
					if (targetItem.equals(draggedItem)) { return; }
					if (null != dropZone)
					{
						Point2D sceneCoordinates = cell.localToScene(0.0d, 0.0d);
						double height = cell.getHeight();
						double y = event.getSceneY() - sceneCoordinates.getY();
						boolean putBefore = y < (height * 0.25d);
						boolean putInside = (y >= (height * 0.25d)) && (y <= (height * 0.75d));
						boolean putAfter = y > (height * 0.75d);
						if (isDraggable(targetItem, putBefore, putInside, putAfter))
						{
							// Without Control the item is moved: it is detached first, so the
							// target index looked up below already reflects the shortened sibling
							// list. With Control a deep copy with copied elements is inserted and
							// the original stays in place.
							if (!event.isControlDown())
							{
								draggedItem.getParent().getChildren().remove(draggedItem);
							}
							else
							{
								draggedItem = copyTreeItem(draggedItem);
							}
							// Inside drops follow the same sibling ordering as addNew:
							// observations after the leading observations, locations before the
							// first group, others at the end.
							if (putInside)
							{
								if ("observationtemplate".equals(draggedItem.getValue().getElementcode()))
								{
									int lastObsIndex = 0;
									for (TreeItem<CmsElement> child : targetItem.getChildren())
									{
										if (!"observationtemplate".equals(child.getValue().getElementcode()))
										{
											break;
										}
										lastObsIndex++;
									}
									targetItem.getChildren().add(lastObsIndex, draggedItem);
								}
								else if ("locationtemplate".equals(draggedItem.getValue().getElementcode()))
								{
									int lastLocIndex = 0;
									for (TreeItem<CmsElement> child : targetItem.getChildren())
									{
										if ("locationgroup".equals(child.getValue().getElementcode()))
										{
											break;
										}
										lastLocIndex++;
									}
									targetItem.getChildren().add(lastLocIndex, draggedItem);
								}
								else
								{
									targetItem.getChildren().add(draggedItem);
								}
							}
							else if (putBefore)
							{
								int index = targetItem.getParent().getChildren().indexOf(targetItem);
								targetItem.getParent().getChildren().add(index, draggedItem);
							}
							else if (putAfter)
							{
								int index = targetItem.getParent().getChildren().indexOf(targetItem);
								targetItem.getParent().getChildren().add(index + 1, draggedItem);
							}
							// Selecting the dropped item opens it in the detail editor and applies
							// the previously selected one.
							view.getSelectionModel().select(draggedItem);
						}
					}
				});
				
				// Entering another cell resets the last highlighted drop zone before the drag-over
				// handler sets a new one.
				cell.setOnMouseDragEntered(event ->
				{
					if (null != dropZone)
					{
						dropZone.setStyle(getDefaultStyle(dropZone.getItem()));
					}
				});
				
				// When a drag leaves a cell the last highlight is reset so no stale marker
				// remains.
				cell.setOnDragExited(event ->
				{
					if (null != dropZone)
					{
						dropZone.setStyle(getDefaultStyle(dropZone.getItem()));
					}
				});
				
				return cell;
			};
			
			// Style a cell returns to after highlighting: bottom border, bold text for location
			// groups and the type-dependent indentation.
			private String getDefaultStyle(CmsElement element)
			{
				String style = "-fx-border-color: #e5e5e5; -fx-border-width: 0 0 1 0;";
				if ((element != null) && ("locationgroup".equals(element.getElementcode())))
				{
					style += " -fx-font-weight: bold;";
				}
				style += " -fx-padding: " + getPadding(element);
				return style;
			}
			
			// Left padding indents by type: 20 for observation templates, 40 for measure
			// templates, 0 for everything else including a null element.
			private String getPadding(CmsElement element)
			{
				String result = "8 8 8 0";
				if (element != null)
				{
					if ("observationtemplate".equals(element.getElementcode()))
					{
						result = "8 8 8 20";
					}
					else if ("measuretemplate".equals(element.getElementcode()))
					{
						result = "8 8 8 40";
					}
				}
				return result;
			}
			
			// Decides whether draggedItem may land at the given position relative to targetItem.
			// General checks come first: no drop while filtered, not of the root, not into its own
			// subtree and not onto an element with the same id. Then per dragged type: location
			// groups and location templates only inside a location group or beside children of
			// one, observation templates not inside or beside children of observation or measure
			// templates, measure templates only inside or beside children of an observation
			// template. Other types pass once the general checks hold.
			private boolean isDraggable(TreeItem<CmsElement> targetItem,
					boolean putBefore,
					boolean putInside,
					boolean putAfter)
			{
				boolean result = true;
				CmsElement targetElement = targetItem.getValue();
				if (null == targetElement)
				{
					result = false;
				}
				else
				{
					CmsElement draggedElement = draggedItem.getValue();
					CmsElement parentElement = null;
					CmsElement prevElement = null;
					CmsElement nextElement = null;
					
					TreeItem<CmsElement> parentItem = targetItem.getParent();
					if (null != parentItem)
					{
						parentElement = parentItem.getValue();
						int index = parentItem.getChildren().indexOf(targetItem);
						int prevIndex = index - 1;
						if (prevIndex > 0)
						{
							TreeItem<CmsElement> prevItem = parentItem.getChildren().get(prevIndex);
							if (null != prevItem)
							{
								prevElement = prevItem.getValue();
							}
						}
						int nextIndex = index + 1;
						if (nextIndex < parentItem.getChildren().size())
						{
							TreeItem<CmsElement> nextItem = parentItem.getChildren().get(nextIndex);
							if (null != nextItem)
							{
								nextElement = nextItem.getValue();
							}
						}
					}
					
					if (isFiltered())
					{
						result = false;
					}
					else if (draggedItem.getParent() == null)
					{
						result = false;
					}
					else if (isParent(draggedItem, targetItem))
					{
						result = false;
					}
					else if (targetElement.getId() == draggedElement.getId())
					{
						result = false;
					}
					else if ("locationgroup".equals(draggedElement.getElementcode()))
					{
						if (putInside)
						{
							if (!"locationgroup".equals(targetElement.getElementcode()))
							{
								result = false;
							}
							// Nesting limit for groups: ancestors of the target plus the group
							// depth inside the dragged group may not exceed 2 for an inside drop.
							// Example: target is a top-level group (1 ancestor, the root) and the
							// dragged group holds one nested group (depth 1): 1 + 1 = 2, allowed;
							// one more nested level gives 3 and is refused.
							if ((getParentCount(targetItem) + getMaxChildGroupDepth(draggedItem)) > 2)
							{
								result = false;
							}
						}
						else
						{
							// Beside the target the dragged group becomes its sibling, one level
							// higher than with an inside drop, so the limit here is 3.
							if ((getParentCount(targetItem) + getMaxChildGroupDepth(draggedItem)) > 3)
							{
								result = false;
							}
							if (null == targetItem.getParent())
							{
								result = false;
							}
							if ((null != parentElement) && !("locationgroup".equals(parentElement.getElementcode())))
							{
								result = false;
							}
						}
					}
					else if ("locationtemplate".equals(draggedElement.getElementcode()))
					{
						if (putInside)
						{
							if (!"locationgroup".equals(targetElement.getElementcode()))
							{
								result = false;
							}
						}
						else
						{
							if (null == targetItem.getParent())
							{
								result = false;
							}
							if ((null != parentElement) && !("locationgroup".equals(parentElement.getElementcode())))
							{
								result = false;
							}
						}
					}
					else if ("observationtemplate".equals(draggedElement.getElementcode()))
					{
						if (putInside)
						{
							if ("observationtemplate".equals(targetElement.getElementcode()))
							{
								result = false;
							}
							if ("measuretemplate".equals(targetElement.getElementcode()))
							{
								result = false;
							}
						}
						else
						{
							if (null == targetItem.getParent())
							{
								result = false;
							}
							if (null != parentElement)
							{
								if ("observationtemplate".equals(parentElement.getElementcode()))
								{
									result = false;
								}
								if ("measuretemplate".equals(parentElement.getElementcode()))
								{
									result = false;
								}
							}
						}
					}
					else if ("measuretemplate".equals(draggedElement.getElementcode()))
					{
						if (putInside)
						{
							if (!"observationtemplate".equals(targetElement.getElementcode()))
							{
								result = false;
							}
						}
						else
						{
							if (null == targetItem.getParent())
							{
								result = false;
							}
							if ((null != parentElement) && !("observationtemplate".equals(parentElement.getElementcode())))
							{
								result = false;
							}
						}
					}
				}
				return result;
			}
			
			// Counts ancestors with a non-null element, root included. Example: an item directly
			// under the root gives 1, an item under a top-level group gives 2.
			private int getParentCount(TreeItem<CmsElement> child)
			{
				int result = 0;
				TreeItem<CmsElement> parent = child.getParent();
				while ((null != parent) && (null != parent.getValue()))
				{
					result++;
					parent = parent.getParent();
				}
				return result;
			}
			
			// Length of the longest chain of nested location groups below the item, following only
			// location-group children; other children count 0 and are not searched further.
			// Example: a group holding group A which holds group B gives 2.
			private int getMaxChildGroupDepth(TreeItem<CmsElement> item)
			{
				int result = 0;
				for (TreeItem<CmsElement> child : item.getChildren())
				{
					int childDepth = 0;
					if ("locationgroup".equals(child.getValue().getElementcode()))
					{
						childDepth++;
						childDepth += getMaxChildGroupDepth(child);
					}
					if (result < childDepth)
					{
						result = childDepth;
					}
				}
				return result;
			}
			
			// Walks up from the target and reports whether any ancestor carries the dragged
			// element's id, which would mean dropping the item into its own subtree. The
			// comparison is by element id, not by TreeItem identity.
			private boolean isParent(TreeItem<CmsElement> dragged, TreeItem<CmsElement> target)
			{
				boolean result = false;
				TreeItem<CmsElement> targetParent = target.getParent();
				while ((!result) && (null != targetParent) && (null != targetParent.getValue()))
				{
					CmsElement draggedElement = dragged.getValue();
					if (null != draggedElement)
					{
						result = draggedElement.getId() == targetParent.getValue().getId();
					}
					targetParent = targetParent.getParent();
				}
				return result;
			}
		});
		return result;
	}
	
	/**
	 * Rewrites the stored link from an element to its tree parent: each case first clears the old
	 * relation attributes and then sets the one matching the parent, so a moved element loses its
	 * previous link. A null parent means the item sits directly under the root and is left without
	 * a link. Element codes without a case are left unchanged.
	 */
	private void updateRelation(CmsElement ele, CmsElement parent)
	{
		switch (ele.getElementcode())
		{
			case "locationgroup":
				ele.getAttribute("parentgroup").clear();
				if (null != parent)
				{
					((CmsLocationgroup) ele).setParentId(parent.getId());
				}
				break;
			case "locationtemplate":
				if (ele.hasAttributeValue("locationgroup"))
				{
					ele.getRelationAttribute("locationgroup").clear();
				}
				if (null != parent)
				{
					ele.getRelationAttribute("locationgroup").set(parent.getId());
				}
				break;
			case "observationtemplate":
				if (ele.hasAttributeValue("locationgroup"))
				{
					ele.getRelationAttribute("locationgroup").clear();
				}
				if (ele.hasAttributeValue("location"))
				{
					ele.getRelationAttribute("location").clear();
				}
				if (null != parent)
				{
					// An observation template links to a location group or to a location template
					// depending on its parent; under any other parent both links stay cleared.
					if ("locationgroup".equals(parent.getElementcode()))
					{
						ele.getRelationAttribute("locationgroup").set(parent.getId());
					}
					else if ("locationtemplate".equals(parent.getElementcode()))
					{
						ele.getRelationAttribute("location").set(parent.getId());
					}
				}
				((CmsObservationTemplate) ele).setAttributeVisibility();
				break;
			case "measuretemplate":
				if (ele.hasAttributeValue("observationtemplate"))
				{
					ele.getRelationAttribute("observationtemplate").clear();
				}
				// A measure template is only linked when its parent is an observation template.
				if ((null != parent) && ("observationtemplate".equals(parent.getElementcode())))
				{
					ele.getRelationAttribute("observationtemplate").set(parent.getId());
				}
				break;
		}
	}
	
	/**
	 * Deep copy of the subtree with each element copied via copy(); used for Control-drag and
	 * duplicate.
	 */
	private TreeItem<CmsElement> copyTreeItem(TreeItem<CmsElement> item)
	{
		TreeItem<CmsElement> result = new TreeItem<CmsElement>(item.getValue().copy());
		for (TreeItem<CmsElement> child : item.getChildren())
		{
			result.getChildren().add(copyTreeItem(child));
		}
		return result;
	}
	
	/**
	 * True once the search field holds any text; false while the search box does not exist yet.
	 */
	private boolean isFiltered()
	{
		return (null != searchField) && !"".equals(searchField.getText());
	}
	
	/**
	 * The first call builds the panel around the element and populates it; later calls only load
	 * the new element into the same panel, which is why the selection listener applies it before
	 * switching.
	 */
	private ThemisAttributeFxPanel getAttributePanel(CmsElement element)
	{
		if (attributePanel == null)
		{
			attributePanel = new ThemisAttributeFxPanel(element);
			attributePanel.setPadding(Insets.EMPTY);
			attributePanel.setFitToHeight(true);
			attributePanel.setFitToWidth(true);
			attributePanel.setStyle("-fx-background-color: #ffffff; -fx-border-color: #cccccc; -fx-border-width: 1;");
			VBox.setVgrow(attributePanel, Priority.ALWAYS);
			attributePanel.populate();
		}
		else
		{
			// Element in den Detaileditor laden
			attributePanel.populate(element);
		}
		return attributePanel;
	}
	
	/**
	 * Loads each listed group and builds its children in the order observations, locations, then
	 * subgroups, recursing through getLocationGroups; this is the sibling order addNew and drops
	 * keep. Runs on the populate background thread.
	 */
	private ArrayList<TreeItem<CmsElement>> generateGroups(List<DataRecord> recs)
	{
		ArrayList<TreeItem<CmsElement>> result = new ArrayList<>();
		for (DataRecord rc : recs)
		{
			CmsElement group = project.loadElement(rc.getLong("meta_id"), project.getUser());
			TreeItem<CmsElement> groupItem = new TreeItem<>(group);
			// Observation templates of a group are requested with the group id and -1L; location
			// templates by group id alone.
			ArrayList<TreeItem<CmsElement>> obsTemplates = generateObservations(manager.getObservationTemplates(
					group.getId(),
					-1L));
			groupItem.getChildren().addAll(obsTemplates);
			ArrayList<TreeItem<CmsElement>> locTemplates = generateLocations(manager.getLocationTemplates(group.getId()));
			groupItem.getChildren().addAll(locTemplates);
			ArrayList<TreeItem<CmsElement>> children = generateGroups(manager.getLocationGroups(group.getId()));
			groupItem.getChildren().addAll(children);
			result.add(groupItem);
		}
		return result;
	}
	
	/**
	 * Each location template gets its own observation templates, requested with -1L and the
	 * location id.
	 */
	private ArrayList<TreeItem<CmsElement>> generateLocations(List<DataRecord> recs)
	{
		ArrayList<TreeItem<CmsElement>> result = new ArrayList<>();
		for (DataRecord rc : recs)
		{
			CmsElement loc = project.loadElement(rc.getLong("meta_id"), project.getUser());
			TreeItem<CmsElement> locItem = new TreeItem<>(loc);
			ArrayList<TreeItem<CmsElement>> obsTemplates = generateObservations(manager.getObservationTemplates(
					-1L,
					loc.getId()));
			locItem.getChildren().addAll(obsTemplates);
			result.add(locItem);
		}
		return result;
	}
	
	/**
	 * Each observation template gets its measure templates as children.
	 */
	private ArrayList<TreeItem<CmsElement>> generateObservations(List<DataRecord> recs)
	{
		ArrayList<TreeItem<CmsElement>> result = new ArrayList<>();
		for (DataRecord rc : recs)
		{
			CmsElement obs = project.loadElement(rc.getLong("meta_id"), project.getUser());
			TreeItem<CmsElement> obsItem = new TreeItem<>(obs);
			ArrayList<TreeItem<CmsElement>> msrTemplates = generateMeasures(manager.getMeasureTemplates(obs.getId()));
			obsItem.getChildren().addAll(msrTemplates);
			result.add(obsItem);
		}
		return result;
	}
	
	/**
	 * Measure templates are leaves; no further children are loaded.
	 */
	private ArrayList<TreeItem<CmsElement>> generateMeasures(List<DataRecord> recs)
	{
		ArrayList<TreeItem<CmsElement>> result = new ArrayList<>();
		for (DataRecord rc : recs)
		{
			CmsElement msr = project.loadElement(rc.getLong("meta_id"), project.getUser());
			TreeItem<CmsElement> msrItem = new TreeItem<>(msr);
			result.add(msrItem);
		}
		return result;
	}
	
	/**
	 * Five equal columns in one 50 px row: up, down, an empty spacer region, copy and delete.
	 */
	private GridPane generateButtonGrid()
	{
		GridPane result = new GridPane();
		VBox.setVgrow(result, Priority.NEVER);
		ColumnConstraints cc = new ColumnConstraints();
		cc.setPercentWidth(20.0d);
		result.getColumnConstraints().add(cc);
		result.getColumnConstraints().add(cc);
		result.getColumnConstraints().add(cc);
		result.getColumnConstraints().add(cc);
		result.getColumnConstraints().add(cc);
		RowConstraints rc = new RowConstraints();
		rc.setMinHeight(50.0d);
		rc.setMaxHeight(50.0d);
		rc.setPrefHeight(50.0d);
		result.getRowConstraints().add(rc);
		Button upBtn = generateIconButton("up.png");
		upBtn.setOnAction(event -> moveUp());
		Button downBtn = generateIconButton("down.png");
		downBtn.setOnAction(event -> moveDown());
		Button copyBtn = generateIconButton("copy.png");
		copyBtn.setOnAction(event -> duplicate());
		Button deleteBtn = generateIconButton("delete.png");
		deleteBtn.setOnAction(event -> delete());
		result.addRow(0, upBtn, downBtn, new Region(), copyBtn, deleteBtn);
		return result;
	}
	
	/**
	 * Only a selected non-root item is removed, after confirmation; just that item's element is
	 * queued in elementsToBeDeleted and removed from storage by applyToTemplates. Focus returns to
	 * the tree so keyboard use continues.
	 */
	private void delete()
	{
		if (null != treeView)
		{
			if (!isFiltered())
			{
				TreeItem<CmsElement> selectedItem = treeView.getSelectionModel().getSelectedItem();
				if ((null != selectedItem) && (null != selectedItem.getParent()))
				{
					boolean delete = Dialogs.showConfirmDialog("\""
							+ selectedItem.getValue().getTitle()
							+ "\" wirklich löschen?");
					if (delete)
					{
						selectedItem.getParent().getChildren().remove(selectedItem);
						elementsToBeDeleted.add(selectedItem.getValue());
					}
				}
			}
			else
			{
				Dialogs.showWarningDialog("Bitte löschen Sie zuerst den Filter!");
			}
			treeView.requestFocus();
		}
	}
	
	/**
	 * Inserts a deep copy directly after the selected item under the same parent and selects it;
	 * the root cannot be duplicated.
	 */
	private void duplicate()
	{
		if (null != treeView)
		{
			if (!isFiltered())
			{
				TreeItem<CmsElement> selectedItem = treeView.getSelectionModel().getSelectedItem();
				if (null != selectedItem)
				{
					TreeItem<CmsElement> parent = selectedItem.getParent();
					if (null != parent)
					{
						TreeItem<CmsElement> copy = copyTreeItem(selectedItem);
						int selectedIndex = parent.getChildren().indexOf(selectedItem);
						parent.getChildren().add(selectedIndex + 1, copy);
						treeView.getSelectionModel().select(copy);
						treeView.scrollTo(selectedIndex);
					}
				}
			}
			else
			{
				Dialogs.showWarningDialog("Bitte löschen Sie zuerst den Filter!");
			}
			treeView.requestFocus();
		}
	}
	
	/**
	 * Swaps the selected item with its previous sibling only when both have the same element code,
	 * so the kinds stay grouped. Example: in [obs, obs, loc] the loc at index 2 does not move up,
	 * while the obs at index 1 moves to 0.
	 */
	private void moveUp()
	{
		if (null != treeView)
		{
			if (!isFiltered())
			{
				TreeItem<CmsElement> selectedItem = treeView.getSelectionModel().getSelectedItem();
				if (null != selectedItem)
				{
					TreeItem<CmsElement> parent = selectedItem.getParent();
					if (null != parent)
					{
						int selectedIndex = parent.getChildren().indexOf(selectedItem);
						if (selectedIndex > 0)
						{
							CmsElement prevElement = parent.getChildren().get(selectedIndex - 1).getValue();
							if (selectedItem.getValue().getElementcode().equals(prevElement.getElementcode()))
							{
								parent.getChildren().remove(selectedItem);
								parent.getChildren().add(selectedIndex - 1, selectedItem);
								treeView.getSelectionModel().select(selectedItem);
								treeView.scrollTo(selectedIndex - 1);
							}
						}
					}
				}
			}
			else
			{
				Dialogs.showWarningDialog("Bitte löschen Sie zuerst den Filter!");
			}
			treeView.requestFocus();
		}
	}
	
	/**
	 * Mirror of moveUp: swaps with the next sibling only when both have the same element code.
	 */
	private void moveDown()
	{
		if (null != treeView)
		{
			if (!isFiltered())
			{
				TreeItem<CmsElement> selectedItem = treeView.getSelectionModel().getSelectedItem();
				if (null != selectedItem)
				{
					TreeItem<CmsElement> parent = selectedItem.getParent();
					if (null != parent)
					{
						int selectedIndex = parent.getChildren().indexOf(selectedItem);
						if (selectedIndex < (parent.getChildren().size() - 1))
						{
							CmsElement nextElement = parent.getChildren().get(selectedIndex + 1).getValue();
							if (selectedItem.getValue().getElementcode().equals(nextElement.getElementcode()))
							{
								parent.getChildren().remove(selectedItem);
								parent.getChildren().add(selectedIndex + 1, selectedItem);
								treeView.getSelectionModel().select(selectedItem);
								treeView.scrollTo(selectedIndex + 1);
							}
						}
					}
				}
			}
			else
			{
				Dialogs.showWarningDialog("Bitte löschen Sie zuerst den Filter!");
			}
			treeView.requestFocus();
		}
	}
	
	/**
	 * Loads a 20x20 icon from the media folder next to this class and lets the button fill its
	 * grid cell.
	 */
	private Button generateIconButton(String icon)
	{
		Button result = new Button();
		result.setGraphic(new ImageView(new Image(TemplateEditorPane.class.getResourceAsStream("media/" + icon),
														  20.0d, 20.0d, true, true)));
		result.setMaxHeight(Double.MAX_VALUE);
		result.setMaxWidth(Double.MAX_VALUE);
		GridPane.setHgrow(result, Priority.ALWAYS);
		GridPane.setVgrow(result, Priority.ALWAYS);
		return result;
	}
	
	/**
	 * Must be called for the tree to appear. The Task builds the tree off the FX thread; the view
	 * is created and inserted in setOnSucceeded, which runs on the FX thread. The root is a
	 * default location group used only as a container; applyItem never saves it.
	 */
	public void populate()
	{
		Task<Void> initializationTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				CmsElement rootElement = project.getDefaultElement("locationgroup");
				rootElement.setAttributeValue("title", "Textvorlagen");
				tree = new TreeItem<>(rootElement);
				tree.setExpanded(true);
				// The root re-expands whenever it is collapsed, so the top level stays visible.
				tree.expandedProperty().addListener((ov, oldValue, newValue) -> {
					if (!newValue)
					{
						tree.setExpanded(true);
					}
				});
				
				// Top-level children are added in the order observations, locations, groups, the
				// same order used within each group.
				ArrayList<TreeItem<CmsElement>> observations = generateObservations(manager.getObservationTemplates(-1L,
						-1L));
				tree.getChildren().addAll(observations);
				
				ArrayList<TreeItem<CmsElement>> locations = generateLocations(manager.getLocationTemplates(-1L));
				tree.getChildren().addAll(locations);
				
				ArrayList<TreeItem<CmsElement>> groups = generateGroups(manager.getLocationGroups());
				tree.getChildren().addAll(groups);
				
				return null;
			}
		};
		
		initializationTask.setOnSucceeded(event -> {
			treeView = generateTreeView();
			treeView.setRoot(tree);
			treeBox.getChildren().remove(loadingBox);
			treeBox.getChildren().add(1, treeView);
		});
		
		Thread initializationThread = new Thread(initializationTask);
		initializationThread.start();
	}
	
	/**
	 * Selecting null clears the selection, which fires the selection listener and applies the open
	 * editor to its item, so pending edits are saved as well. Then every item is numbered and
	 * saved, and queued deletions are removed.
	 */
	public void applyToTemplates()
	{
		if (null != treeView)
		{
			treeView.getSelectionModel().select(null);
			applyItem(treeView.getRoot(), 0);
			for (CmsElement element : elementsToBeDeleted)
			{
				element.remove();
			}
		}
	}
	
	/**
	 * Depth-first pre-order walk that gives each non-root item an increasing itemsort, relinks it
	 * to its parent and saves it; the counter is returned so numbering continues across siblings
	 * and subtrees. Example: root with children obs A (holding measure M) and group G gives A=0,
	 * M=1, G=2.
	 */
	private int applyItem(TreeItem<CmsElement> baseitem, int counter)
	{
		if (null != baseitem.getParent()) // Über dem Rootitem wird das itemsort nicht gesetzt, sondern nur die
											// Kinderelemente
											// indiziert
		{
			CmsElement ele = baseitem.getValue();
			ele.setAttributeValue("itemsort", Integer.toString(counter));
			CmsElement parentEle = null;
			// Items directly under the root get a null parent element, so updateRelation leaves
			// them unlinked.
			if(baseitem.getParent().getParent() != null)
			{
				parentEle = baseitem.getParent().getValue();
			}
			updateRelation(ele, parentEle);
			ele.save();
			
			counter++;
		}
		ObservableList<TreeItem<CmsElement>> items = baseitem.getChildren();
		for (TreeItem<CmsElement> item : items)
		{
			counter = applyItem(item, counter);
		}
		return counter;
	}
}
