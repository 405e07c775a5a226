package at.grid.themis.fx.wizard;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Generic description of a Wizard. A wizard consists of several page, which are
 * "active" subsequently. That means, only one page can be visualized for the
 * user. Optionally, an array of "next" and "previous" button is part of the
 * data view.
 * 
 * @see ThemisFxWizardPage
 * 
 */
public abstract class ThemisFxWizard extends ThemisFxPanel {

  // -- members
  /* Button "Next" */
  protected final Button btnNext =
      ThemisFxFactory.createButtonIconRight("Weiter",
          "/at/grid/themis/fx/media/nextRight24.gif", "",
          e -> selectNextPage());
  /* Button "Prev" */
  protected final Button btnPrev =
      ThemisFxFactory.createButton("Zurück",
          "/at/grid/themis/fx/media/nextLeft24.gif", "",
          e -> selectPrevPage());

  /* All local available pages */
  private final ArrayList<ThemisFxWizardPage> pages = new ArrayList<>();
  /* Specifiy, if a Wizard should offer "Next" and "Prev" buttons */
  private final boolean withPreviousAndNext;

  /* Reference to select page */
  private ThemisFxWizardPage selected;
  /* ListView to navigate between wizard pages */
  private final ListView<ThemisFxWizardPage> list = new ListView<>();
  /* Card Panel for the individual wizard pages */
  private final VBox bxPanel = new VBox();

  /**
   * Constructor for a wizard. Defines, if "Previous" and "Next" buttons should
   * be available on the wizard panel.
   * 
   * @param withPreviousAndNext
   */
  public ThemisFxWizard(boolean withPreviousAndNext) {
    super();

    this.withPreviousAndNext = withPreviousAndNext;
  }

  /**
   * @return the withPreviousAndNext
   */
  public boolean showPreviousNext() {
    return withPreviousAndNext;
  }

  /**
   * Add a page to the wizard.
   * 
   * @param page
   *          A wizard page, consisting of a title and a panel reference.
   * @return The reference to the wizard.
   */
  public ThemisFxWizard addPage(ThemisFxWizardPage page) {
    // A page appears in the navigation list only after the next populate, and its panel is
    // initialised only by a later initialise.
    pages.add(page);

    return this;
  }

  /**
   * Provide all pages of a wizard.
   * 
   * @return List of all {@link ThemisFxWizardPage}
   */
  public ArrayList<ThemisFxWizardPage> getPages() {
    // Returns the live list, so changes made through it affect later initialise, populate and
    // apply calls.
    return pages;
  }

  /**
   * Builds the layout, with the navigation list on the left and the selected page's panel on the
   * right. Every page panel is initialised here, so pages must be added before this call.
   */
  @Override
  public ThemisFxPanel initialise() {

    /*
     * Create content
     */
    final HBox root = new HBox();
    root.setStyle("-fx-background-color: derive(-fx-base,26.4%);");
    root.setSpacing(8);
    /*
     * Left panel is the list of wizard pages
     */
    final VBox bxNavigation = createNavigationBox();
    root.getChildren().add(bxNavigation);

    /*
     * Right panel is the active panel.
     */
    final VBox bxContent = new VBox();
    bxContent.setSpacing(8);
    bxContent.setStyle("-fx-background-color: white");
    HBox.setHgrow(bxContent, Priority.ALWAYS);
    // bxPanel grows in both directions so that the single page panel it holds fills the whole
    // content area.
    HBox.setHgrow(bxPanel, Priority.ALWAYS);
    VBox.setVgrow(bxPanel, Priority.ALWAYS);
    bxContent.getChildren().add(bxPanel);
    root.getChildren().add(bxContent);
    /* Finish up */
    setContent(root);

    /** Initialise each page */
    pages.forEach((page) -> {
      page.getPanel().initialise();
    });
    return this;
  }

  /**
   * Creates the navigation pane as list view of the wizard. Each page is
   * integrated as reference to the list view, whereas several events for
   * mouse-over events are installed.
   * 
   * @return The navigation box for the wizard.
   */
  private VBox createNavigationBox() {
    final VBox box = ThemisFxFactory.createVBox();
    box.setPadding(new Insets(10));

    list.setStyle(
        "-fx-padding: 0px; -fx-background-insets: 0; -fx-focus-color: transparent; -fx-faint-focus-color: transparent;");
    list.setMaxWidth(200);
    list.setPrefWidth(200);
    list.setMinWidth(200);
    list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    /* List listens to selection event */
    list.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> {
          // Clicking a cell goes through the same selectPage path as the buttons. selectPage keeps
          // the list's selection in step, so a selection it made itself is skipped here. A cleared
          // selection (ctrl-click on the selected entry) keeps the page shown.
          if (newValue != selected && newValue != null) {
            selectPage(newValue);
          }
        });

    /**
     * Cell factory with required actions, when a page has been selected.
     */
    list.setCellFactory((view) -> new ListCell<ThemisFxWizardPage>() {

      // Called whenever a cell is reused or refresh() runs. The base style is set first so that
      // bold or gray text from an earlier item does not carry over.
      @Override
      protected void updateItem(ThemisFxWizardPage page, boolean empty) {
        super.updateItem(page, empty);

        setStyle(
            "-fx-background-color: white; -fx-border-color: transparent; -fx-border-radius: 4px;");
        if (empty) {
          setText(null);
        } else {
          /* Hovered page is decorated with orange border */
          hoverProperty().addListener((observable, wasHovered, isHovered) -> {
            if (isHovered) {
              /* update style */
              setStyle(getStyle().replace(
                  "-fx-border-color: transparent;",
                  "-fx-border-color: orange;"));
            } else {
              /* update style */
              setStyle(getStyle().replace(
                  "-fx-border-color: orange;",
                  "-fx-border-color: transparent;"));
            }
          });

          // Zero-based position in the list items. The label shows it one-based, so the third page
          // reads "3. <title>".
          final int index = list.getItems().indexOf(page);
          String label = page.getTitle();
          /* Offer the page index, if allowed */
          if (withPreviousAndNext) {
            label = (index + 1) + ". " + label;
          }
          setText(label);

          /* Custom rendering of the cell. */
          if (index == list.getItems().indexOf(selected)) {
            /* selected item is displayed as bold */
            setStyle(getStyle() + " -fx-text-fill: black; -fx-font-weight: bold;");
          } else {
            /* cell has no color yet */
            setStyle(getStyle() + " -fx-text-fill: gray;");
          }
        }
      }
    });

    /* Adapt list as wizard grows/shrinks. */
    VBox.setVgrow(list, Priority.ALWAYS);
    box.getChildren().add(list);
    return box;
  }

  /**
   * Select the next wizard page. This is done by internally calculating the
   * index and actually select the according wizard page.
   * 
   */
  public void selectNextPage() {
    // indexOf gives -1 when nothing is selected, so "next" then asks for index 0 and opens the
    // first page.
    selectPage(list.getItems().indexOf(selected) + 1);
  }

  /**
   * Select the previous wizard page.
   */
  public void selectPrevPage() {
    // With no selection this asks for -2, and on the first page for -1. Both are out of range and
    // ignored by selectPage(int).
    selectPage(list.getItems().indexOf(selected) - 1);
  }

  /**
   * Only selects a wizard page, if the index is within the range of pages.
   * 
   * @param index
   */
  public void selectPage(int index) {
    // Out-of-range indices are ignored without notice, so "next" on the last page does nothing.
    if (index >= 0 && index < list.getItems().size()) {
      selectPage(list.getItems().get(index));
    }
  }

  /**
   * Selects a wizard page by reference. This is the main call, since this
   * selection is then enabled and displayed to the user.
   * 
   * @param page
   *          The wizard page.
   */
  public void selectPage(ThemisFxWizardPage page) {
    // Runs before the switch, so the subclass still sees the old page as selected. It is also
    // called when the new page equals the old one or is null.
    onPageChanged(selected, page);

    // Only one panel is shown at a time. With a null page the content area stays empty.
    bxPanel.getChildren().clear();
    selected = page;

    if (selected != null) {
      list.getSelectionModel().select(selected);
      final ThemisFxPanel panel = selected.getPanel();
      panel.setStyle(
          panel.getStyle() + " -fx-background-color: white; -fx-background: white;");
      VBox.setVgrow(panel, Priority.ALWAYS);
      HBox.setHgrow(panel, Priority.ALWAYS);
      bxPanel.getChildren().add(panel);
    }

    // Re-runs updateItem on all cells so the bold marking moves to the new page.
    list.refresh();

    /* Update button accordingly */
    btnNext.setDisable(pages.indexOf(selected) == pages.size() - 1);
    // These checks use pages, while navigation uses the list items; the two agree after populate.
    // With no selection indexOf is -1, so neither button is disabled.
    btnPrev.setDisable(pages.indexOf(selected) == 0);
  }

  /**
   * @return the selected panel or null, if none
   */
  public ThemisFxPanel getSelectedPanel() {
    return selected == null ? null : selected.getPanel();
  }

  /**
   * Perform command, when a selection of the wizard page has been done.
   * 
   * @param oldSelected
   *          The reference to the old selection.
   * @param newSelected
   *          The reference to the new selection.
   */
  protected abstract void onPageChanged(ThemisFxWizardPage oldSelected,
      ThemisFxWizardPage newSelected);

  /**
   * Refills the navigation list from pages, populates every page panel, then selects the first
   * page, which also fires onPageChanged.
   */
  @Override
  public ThemisFxPanel populate(ProgressHandler ph) {
    /* Clear list */
    list.getItems().clear();
    list.getItems().addAll(pages);
    list.refresh();

    /*
     * Populate each page.
     */
    pages.forEach((page) -> {
      page.getPanel().populate();
    });

    /* Select first panel */
    if (!pages.isEmpty()) {
      // An empty wizard selects nothing, and both buttons keep their previous state.
      selectPage(0);
    }

    return this;
  }

  @Override
  public boolean apply(ProgressHandler ph) {
    // The save button passes null, so a default handler is substituted and every page receives a
    // handler.
    if (ph == null) {
      ph = new DefaultProgressHandler();
    }
    // The lambda needs an effectively final variable, and ph may have been reassigned above.
    final ProgressHandler usePh = ph;
    /* Apply on all pages */
    final ThemisTaskResult taskresult = new ThemisTaskResult();
    // All pages are applied in order; a failing page does not stop the ones after it.
    pages.forEach((page) -> {
      taskresult.updateOk(page.getPanel().apply(usePh));
    });
    return taskresult.isOk();
  }

  /**
   * Add dialog buttons according to the defined wizard.
   * 
   * @param dlg
   *          The modal dialog having the wizard panel as content.
   */
  @Override
  public void addDialogButtons(ThemisFxDialog dlg) {
    /** Cancel */
    dlg.addCancelButton("Abbrechen");

    // The same flag also switches on the numbered labels in the navigation list.
    if (showPreviousNext()) {
      /** Add optional buttons */
      dlg.addButtonSpacer();
      dlg.addButton(btnPrev);
      dlg.addButton(btnNext);
      dlg.addButtonSpacer();
    }

    /** Save button */
    dlg.setSaveAction(() -> apply(null));
    // The save action set above calls apply(null), which falls back to a DefaultProgressHandler.
    dlg.addSaveButton("Übernehmen");
  }
}
