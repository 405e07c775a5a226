/*
 * Builds a wizard with a fixed-width page list on the left and the selected page's panel on the
 * right, optionally with previous and next buttons below it. Pages are collected through addPage.
 * initialise() lays out the frame and initialises each page panel. populate() fills the list,
 * populates each panel and shows the first page. All navigation goes through
 * selectPage(ThemisFxWizardPage), which swaps the shown panel, keeps the list selection in step,
 * refreshes cell styles and updates the buttons. apply() applies every page panel.
 */
package at.grid.themis.ontology.javafx.wizard;

import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.themis.ontology.task.ThemisTaskResult;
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

public abstract class ThemisFxWizard extends ThemisFxPanel {

	/**
	 * Pages in the order they were added; populate copies them into the list, so list indexes and
	 * page indexes agree.
	 */
	private final ArrayList<ThemisFxWizardPage> pages = new ArrayList<>();

	private final Button btnNext = JavaFxFactory.createButton("Weiter", event -> selectNextPage());
	private final Button btnPrev = JavaFxFactory.createButton("Zurück", event -> selectPrevPage());

	private final boolean withPreviousAndNext;
	/**
	 * The page currently shown, or null before the first selection.
	 */
	private ThemisFxWizardPage selected;

	private final ListView<ThemisFxWizardPage> list = new ListView<>();
	private final VBox bxPage = new VBox();

	/**
	 * With false, the buttons are built but never added, and list labels are not numbered.
	 */
	public ThemisFxWizard(final boolean withPreviousAndNext) {
		this.withPreviousAndNext = withPreviousAndNext;
	}

	public ThemisFxWizard addPage(final ThemisFxWizardPage page) {
		pages.add(page);
		return this;
	}

	@Override
	public ThemisFxPanel initialise() {
		final HBox root = new HBox();
		root.setStyle("-fx-background-color: derive(-fx-base,26.4%);");
		root.setSpacing(8);

		final VBox bxNavigation = createNavigationBox();
		root.getChildren().add(bxNavigation);

		final VBox bxContent = new VBox();
		bxContent.setSpacing(8);
		bxContent.setStyle("-fx-background-color: white");
		HBox.setHgrow(bxContent, Priority.ALWAYS);

		HBox.setHgrow(bxPage, Priority.ALWAYS);
		VBox.setVgrow(bxPage, Priority.ALWAYS);
		bxContent.getChildren().add(bxPage);

		final HBox bxButtons = new HBox();
		bxButtons.setPadding(new Insets(8));

		HBox.setHgrow(bxButtons, Priority.ALWAYS);
		btnPrev.setMinHeight(35);
		btnPrev.setMinWidth(150);
		HBox.setHgrow(btnPrev, Priority.ALWAYS);
		bxButtons.getChildren().add(btnPrev);

		bxButtons.getChildren().add(JavaFxFactory.createHorizontalSpacer());

		btnNext.setMinHeight(35);
		btnNext.setMinWidth(150);
		HBox.setHgrow(btnNext, Priority.ALWAYS);
		bxButtons.getChildren().add(btnNext);

		if (withPreviousAndNext) {
			bxContent.getChildren().add(bxButtons);
		}

		root.getChildren().add(bxContent);

		setContent(root);

		// Page panels are initialised only after the wizard's own layout exists.
		pages.forEach(page -> page.getPanel().initialise());

		return this;
	}

	private VBox createNavigationBox() {
		final VBox box = new VBox();
		list.setStyle("-fx-padding: 0px; -fx-background-insets: 0; -fx-focus-color: transparent; -fx-faint-focus-color: transparent;");
		list.setMaxWidth(200);
		list.setPrefWidth(200);
		list.setMinWidth(200);
		list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// selectPage keeps the list's selection in step, so a selection it made itself is skipped.
			// A cleared selection (ctrl-click on the selected entry) keeps the page shown.
			if (newValue != selected && newValue != null) {
				selectPage(newValue);
			}
		});
		list.setCellFactory(listView -> new ListCell<ThemisFxWizardPage>() {

			@Override
			protected void updateItem(final ThemisFxWizardPage page, final boolean empty) {
				super.updateItem(page, empty);
				setStyle("-fx-background-color: white; -fx-border-color: transparent; -fx-border-radius: 4px;");
				if (empty) {
					setText(null);
				} else {
					hoverProperty().addListener((ov, oldValue, newValue) -> {
						if (newValue) {
							setStyle(getStyle().replace("-fx-border-color: transparent;", "-fx-border-color: orange;"));
						} else {
							setStyle(getStyle().replace("-fx-border-color: orange;", "-fx-border-color: transparent;"));
						}
					});
					// The list position gives the label's number, so the first page reads "1.
					// Title".
					final int index = list.getItems().indexOf(page);
					String label = page.getTitle();
					if (withPreviousAndNext) {
						label = (index + 1) + ". " + label;
					}
					setText(label);
					// While nothing is selected, getSelected() is null and indexOf returns -1, so
					// every entry is drawn gray.
					if (index == list.getItems().indexOf(getSelected())) {
						setStyle(getStyle() + " -fx-text-fill: black; -fx-font-weight: bold;");
					} else {
						setStyle(getStyle() + " -fx-text-fill: gray;");
					}
				}
			}
		});
		VBox.setVgrow(list, Priority.ALWAYS);
		box.getChildren().add(list);
		return box;
	}

	public void selectNextPage() {
		// With no page selected, indexOf gives -1, so this selects the first page.
		selectPage(list.getItems().indexOf(selected) + 1);
	}

	public void selectPrevPage() {
		// On the first page this asks for index -1, which the range check in selectPage ignores.
		selectPage(list.getItems().indexOf(selected) - 1);
	}

	public void selectPage(final int index) {
		// Indexes outside the list do nothing, so this needs no guard at the two ends.
		if (index >= 0 && index < list.getItems().size()) {
			selectPage(list.getItems().get(index));
		}
	}

	public void selectPage(final ThemisFxWizardPage page) {
		bxPage.getChildren().clear();
		// The hook runs before the field changes, so it receives the previous page, which is null
		// on the first selection.
		onPageChanged(selected, page);
		// The field must be set before the list selection changes so the selection listener sees
		// newValue == selected and does not recurse.
		this.selected = page;
		if (selected != null) {
			list.getSelectionModel().select(selected);
			final ThemisFxPanel panel = selected.getPanel();
			panel.setStyle(panel.getStyle() + " -fx-background-color: white; -fx-background: white");
			VBox.setVgrow(panel, Priority.ALWAYS);
			HBox.setHgrow(panel, Priority.ALWAYS);
			bxPage.getChildren().add(panel);
		}
		// Refresh re-runs updateItem so the bold style moves to the new selection.
		list.refresh();

		// With three pages and the last one selected, 2 == 3 - 1 disables next. With no pages, -1
		// == -1 disables it as well.
		btnNext.setDisable(pages.indexOf(selected) == pages.size() - 1);
		btnPrev.setDisable(pages.indexOf(selected) == 0);
	}

	public ThemisFxWizardPage getSelected() {
		return selected;
	}

	@Override
	public ThemisFxPanel populate(final ProgressHandler ph) {
		// populate assumes addPage is finished, because pages added later do not appear in the
		// list.
		list.getItems().clear();
		list.getItems().addAll(pages);
		list.refresh();
		pages.forEach(page -> page.getPanel().populate());
		if (!pages.isEmpty()) {
			selectPage(0);
		}
		return this;
	}

	@Override
	public boolean apply() {
		final ThemisTaskResult taskresult = new ThemisTaskResult();
		// forEach calls apply on every page, even after one fails, and ThemisTaskResult combines
		// the outcomes.
		pages.forEach(page -> taskresult.updateOk(page.getPanel().apply()));
		return taskresult.isOk();
	}

	/**
	 * Subclasses override this hook to react to navigation. By default it does nothing.
	 */
	protected void onPageChanged(final ThemisFxWizardPage oldPage, final ThemisFxWizardPage newPage) {

	}

}
