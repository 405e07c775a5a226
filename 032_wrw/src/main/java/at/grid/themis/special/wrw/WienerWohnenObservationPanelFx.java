/*
 * Shows the unsigned events of the current project in a combo box and loads the selected event's
 * observations into a table where each row has a checkbox. Loads run on background threads and
 * hand their rows back to the JavaFX thread; the volatile currentLoad field lets only the newest
 * load touch the table. transferObservations gathers the checked observation ids and checks the
 * required project attributes. It then has the SOAP client build a report and either reports the
 * check result or sends the report. After a successful, non-duplicate send it asks for a
 * signature, seals the event, copies the returned report PDF into a folder the user chooses and
 * sets the flag that doClose returns.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.util.Pair;
import at.grid.gui.Dialogs;
import at.grid.themis.application.SignaturePanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.special.wrw.data.CreateReportRequest;
import at.grid.themis.special.wrw.data.CreateReportResponse;
import at.grid.themis.special.wrw.data.ProcessingInfo;
import at.grid.themis.special.wrw.data.SoapObservationObject;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.soap.SOAPException;

import org.openide.util.Exceptions;

public class WienerWohnenObservationPanelFx extends VBox {
	/**
	 * Application and project are read once when the panel is built, so every later load and
	 * transfer works on this project.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();
	private ComboBox<CmsEvent> eventsCombo;
	/**
	 * Each row pairs an observation with its own checkbox state. The selection column edits that
	 * same property, and the buttons and the transfer read it.
	 */
	private TableView<Pair<SoapObservationObject, BooleanProperty>> observationTable;
	/**
	 * When true, loads apply the application's current filter in addition to the event id.
	 */
	private boolean useFilter = true;
	/**
	 * Written on the JavaFX thread in updateView and compared inside the task's runLater
	 * callbacks, so a task that has been replaced discards its results.
	 */
	private volatile Task<Void> currentLoad;

	/**
	 * Kept as a field because updateTableView relabels it with the number of loaded rows.
	 */
	Button btnAll = new Button("Alle");

	/**
	 * Set to true only after the server accepted a new, non-duplicate report, even if signing or
	 * saving was then cancelled.
	 */
	boolean closeDialog = false;

	public WienerWohnenObservationPanelFx() {
		initialize();
	}

	private void initialize() {
		setMaxWidth(Double.MAX_VALUE);
		setMaxHeight(Double.MAX_VALUE);
		setPadding(new Insets(10));
		setSpacing(10);

		GridPane filterGrid = createFilterGrid();
		getChildren().add(filterGrid);

		GridPane content = createContentGrid();
		getChildren().add(content);

		// Selecting the first item fires the combo listener and starts the first load, so it must
		// come after the table exists. With no unsigned events nothing is selected and no load
		// starts.
		eventsCombo.getSelectionModel().selectFirst();
	}

	private GridPane createFilterGrid() {
		GridPane result = new GridPane();
		result.setHgap(10);
		result.setVgap(5);
		result.setMaxWidth(Double.MAX_VALUE);

		ColumnConstraints cc1 = new ColumnConstraints();
		// NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the label column keeps its
		// preferred width and the second column takes all extra space.
		cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
		result.getColumnConstraints().add(cc1);

		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setMaxWidth(Double.MAX_VALUE);
		cc2.setHgrow(Priority.ALWAYS);
		result.getColumnConstraints().add(cc2);

		Label eventsLabel = new Label("Ereignis");
		eventsCombo = new ComboBox<>();

		ArrayList<CmsEvent> events = new ArrayList();
		// Only events that are not yet signed are offered. The cast expects every summary's
		// element to be a CmsEvent.
		for (CmsElementSummary es : project.getEvents()) {
			CmsEvent event = (CmsEvent) es.getElement();
			if (!event.isSigned()) {
				events.add(event);
			}
		}

		eventsCombo.getItems().addAll(events);
		eventsCombo.setMaxWidth(Double.MAX_VALUE);
		// Every selection change starts a fresh load with all rows preselected.
		eventsCombo.getSelectionModel().selectedItemProperty().addListener((observable, prev, next) -> {
			updateView(true);
		});

		result.addRow(0, eventsLabel, eventsCombo);
		useFilter = true;

		return result;
	}

	/**
	 * Loads observations for the selected event off the JavaFX thread. select is the initial
	 * checkbox state of every loaded row: true after a user selection, false after a transfer.
	 */
	private void updateView(boolean select) {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Clears the table and shows a loading hint, but only if no newer load has been
				// started in the meantime.
				Platform.runLater(() -> {
					if (currentLoad != this) {
						return;
					}
					updateTableView(null, false);
					observationTable.setPlaceholder(new Label("Beobachtungen werden geladen ..."));
				});

				CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();
				List<DataRecord> recs = new ArrayList<>();

				if (useFilter) {
					// The filter is built with the application's current filter applied and the
					// event id set, so the result is limited to that event.
					ThemisFilter filter = new ThemisFilter(app, false);
					filter.setFilter(app.getFilter(), false);
					filter.getEventId().setItem(event.getId(), this);
					recs.addAll(filter.getFilteredObservations());
				} else {
					ThemisFilter filter = new ThemisFilter(app, false);
					filter.getEventId().setItem(event.getId(), this);
					recs.addAll(filter.getFilteredObservations());
				}

				// Applies the records only if this task is still the latest. For example, if event
				// A and then event B are picked quickly and A's load finishes last, currentLoad
				// already points to B's task and A's rows are dropped.
				Platform.runLater(() -> {
					if (currentLoad == this) {
						updateTableView(recs, select);
					}
				});
				return null;
			}
		};

		// Stored before the thread starts so the task's guards compare against this task.
		currentLoad = task;
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Rebuilds the table rows. With null records the table is only cleared and the button reads
	 * "Alle". Otherwise each record gets a new property set to select, and the button shows the
	 * count, e.g. 12 records give "Alle [12]".
	 */
	private void updateTableView(List<DataRecord> recs, boolean select) {
		btnAll.setText("Alle");

		// Guards against calls made before the content grid has created the table.
		if (null != observationTable) {
			observationTable.getItems().clear();

			if (recs != null) {
				for (DataRecord rec : recs) {
					observationTable.getItems().add(
						new Pair<>(SoapObservationObject.fromRecord(rec), new SimpleBooleanProperty(select)));
				}

				btnAll.setText("Alle [" + recs.size() + "]");
			}

			// Shown only while the table is empty. During loading the caller replaces it with the
			// loading label right after this call.
			observationTable.setPlaceholder(new Label("Keine Beobachtungen gefunden!"));
		}
	}

	private GridPane createContentGrid() {
		GridPane result = new GridPane();
		result.setHgap(10);
		result.setVgap(5);
		result.setMaxWidth(Double.MAX_VALUE);

		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
		result.getColumnConstraints().add(cc1);

		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setMaxWidth(Double.MAX_VALUE);
		cc2.setHgrow(Priority.ALWAYS);
		result.getColumnConstraints().add(cc2);

		VBox buttonBox = createButtonBox();
		observationTable = createObservationTable();

		result.addRow(0, buttonBox, observationTable);
		return result;
	}

	private VBox createButtonBox() {
		VBox result = new VBox();
		result.setSpacing(10);

		btnAll.setMinWidth(150);
		btnAll.setPrefWidth(150);
		btnAll.setMinHeight(50);
		btnAll.setPrefHeight(50);
		btnAll.setOnAction(ev -> {
			// The checkbox cells show the change at once because the selection column returns
			// these same properties.
			observationTable.getItems().forEach(item -> item.value2.set(true));
		});

		result.getChildren().add(btnAll);

		Button btnNo = new Button("Keine");
		btnNo.setMinWidth(150);
		btnNo.setPrefWidth(150);
		btnNo.setMinHeight(50);
		btnNo.setPrefHeight(50);
		btnNo.setOnAction(ev -> {
			observationTable.getItems().forEach(item -> item.value2.set(false));
		});

		result.getChildren().add(btnNo);
		return result;
	}

	private TableView<Pair<SoapObservationObject, BooleanProperty>> createObservationTable() {
		TableView<Pair<SoapObservationObject, BooleanProperty>> result = new TableView<>();
		// The table must be editable or CheckBoxTableCell keeps its checkboxes read-only.
		result.setEditable(true);
		// Column widths are bound to fractions of the table width that add up to 1.0 (0.03 + 0.07
		// + 0.4 + 0.5). A 1000 px table gives columns of 30, 70, 400 and 500 px.
		result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

		result.getColumns().add(createSelectionColumn(result));
		result.getColumns().add(createNumberColumn(result));
		result.getColumns().add(createTitleColumn(result));
		result.getColumns().add(createDescriptionColumn(result));

		return result;
	}

	private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createDescriptionColumn(TableView result) {
		TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> col = new TableColumn<>("Beschreibung");
		col.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getDescription()));
		col.prefWidthProperty().bind(result.widthProperty().multiply(0.5));
		return col;
	}

	private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createTitleColumn(TableView result) {
		TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> col = new TableColumn<>("Titel");
		col.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getTitle()));
		col.prefWidthProperty().bind(result.widthProperty().multiply(0.4));
		return col;
	}

	private TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> createNumberColumn(TableView result) {
		TableColumn<Pair<SoapObservationObject, BooleanProperty>, String> col = new TableColumn<>("Nummer");
		col.setCellValueFactory(observation -> new ReadOnlyStringWrapper(observation.getValue().value1.getNumber()));
		col.prefWidthProperty().bind(result.widthProperty().multiply(0.07));
		return col;
	}

	private TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> createSelectionColumn(TableView result) {
		TableColumn<Pair<SoapObservationObject, BooleanProperty>, Boolean> col = new TableColumn<>("");
		col.setCellFactory(column -> new CheckBoxTableCell<>());
		// Returns the row's own property, so toggling a checkbox writes into the pair that
		// transferObservations reads.
		col.setCellValueFactory(observation -> observation.getValue().value2);
		col.prefWidthProperty().bind(result.widthProperty().multiply(0.03));
		return col;
	}

	/**
	 * Checks or sends the checked observations of the selected event. With onlyCheck true the
	 * report is built and validated but never sent. Every early return closes the progress dialog
	 * before showing its message.
	 */
	public void transferObservations(String endpoint, boolean onlyCheck) {
		ProgressDialog progress = new ProgressDialog();
		progress.setIndeterminate(true);
		progress.show(onlyCheck ? "Daten werden überprüft ..." : "Daten werden übertragen ...", "bitte warten ...");

		try {
			WienerWohnenSoapClient client;

			try {
				// A malformed endpoint throws MalformedURLException, a subclass of IOException, so
				// it also ends up in this handler.
				client = new WienerWohnenSoapClient(new URL(endpoint));
			} catch (IOException ex) {
				progress.close();
				app.getDialog().showErrorDialog("Error reading SAP Mapping in c:/programdata/themis", ex);
				Exceptions.printStackTrace(ex);
				return;
			}

			ArrayList<Long> observationIds = new ArrayList<>();

			for (Pair<SoapObservationObject, BooleanProperty> item : observationTable.getItems()) {
				if (item.value2.getValue()) {
					observationIds.add(item.value1.getObservationId());
				}
			}

			// An empty selection asks for confirmation; if the user confirms, the transfer goes on
			// with an empty id list.
			if (observationIds.size() <= 0) {
				progress.close();

				if (!Dialogs.showConfirmDialog("Es sind keine Beobachtungen für die Übertragung ausgewählt. Trotzdem senden?")) {
					return;
				}
			}

			CmsEvent event = eventsCombo.getSelectionModel().getSelectedItem();

			if (null == event) {
				progress.close();
				app.getDialog().showWarningDialog("Es ist kein Ereignis vorhanden!");
				return;
			}

			// The project number and the "info" attribute must both have values before any report
			// is built.
			if (!project.getProjectElement().hasAttributeValue("projectnumber")) {
				progress.close();
				app.getDialog().showWarningDialog("Es ist keine Projektnummer erfasst!");
				return;
			}

			if (!project.getProjectElement().hasAttributeValue("info")) {
				progress.close();
				app.getDialog().showWarningDialog("Es ist keine Bestellnummer (unter 'Sonstiges') erfasst!");
				return;
			}

			CreateReportRequest request = null;
			CreateReportResponse response = null;
			// The client is given the event and ids before createReport, and the progress text
			// reports how many observations go out.
			client.setEvent(event, observationIds);
			progress.setProgress("Ereignis mit " + observationIds.size() + " Beobachtungen wird übertragen.");

			try {
				request = client.createReport(null);

				// Data errors found while building stop the run before anything is sent.
				if (client.hasErrors()) {
					progress.close();
					app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
					return;
				}

				if (onlyCheck) {
					progress.close();

					if (!client.hasErrors()) {
						app.getDialog().showInfoDialog("Keine Fehler");
					}

					return;
				}

				// Reached only when onlyCheck is false.
				response = client.sendReport(request);
			} catch (SOAPException ex) {
				// Each of these handlers shows and logs the error but does not return. response
				// stays null, so the evaluation below takes the error branch.
				Dialogs.showErrorDialog("Fehler beim Übertragen", ex);
				project.getLogger().severe(ex.getMessage());
				ex.printStackTrace();
			} catch (JAXBException ex) {
				Dialogs.showErrorDialog("Fehler beim Übertragen", ex);
				project.getLogger().severe(ex.getMessage());
				ex.printStackTrace();
			} catch (DatatypeConfigurationException ex) {
				Dialogs.showErrorDialog("Datentypfehler beim Erstellen des Berichts", ex);
				project.getLogger().severe(ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Dialogs.showErrorDialog("Fehler beim Erstellen des Berichts", ex);
				project.getLogger().severe(ex.getMessage());
				ex.printStackTrace();
			}

			// Evaluate the server response
			if ((response != null) && response.isProcessingOK()) {
				if (response.isDuplicate()) {
					Dialogs.showInfoDialog("Ereignis ist bereits übertragen worden, Übertragung abgebrochen");
				} else {
					app.getDialog().showInfoDialog("Ereignis wurde erfolgreich übertragen, das Ereignis wird jetzt versiegelt");
					SignaturePanel p = new SignaturePanel();
					// Set before the Swing signature dialog so its buttons use the application's
					// button font.
					UIManager.put("OptionPane.buttonFont", new FontUIResource(THEMIS.fontButton));

					// The returned index 0 means the apply button. Cancelling or closing leaves
					// the event unsigned and only shows a warning.
					if (at.grid.themis.application.api.Dialogs.getInstance().showDialog(p, app.getProject().getResourceText("app.core.text.signature", app.getLocale()), new String[] {
						app.getProject().getResourceText("app.core.text.apply", app.getLocale()),
						app.getProject().getResourceText("app.core.text.cancel", app.getLocale())}
					) != 0) {
						app.getDialog().showWarningDialog("Achtung, das Ereignis kann kein zweites Mal übertragen werden.");
					} else {
						try {
							// The drawn signature is written as an image to the temp folder and
							// then attached to the event. The action is logged, the current event
							// is cleared if it was the signed one, and EVENT_LOCKED is announced.
							File f = new File(project.getTempfileLocation(), "signatur.jpg");
							p.writeToFile(f);
							event.sign(f);
							project.createActionLog("event_sign", event.getId(), "signed by user " + event.getCurrentUser().getUsername());
							if (project.getCurrentEventId() == event.getId()) {
								ThemisActions.setCurrentEvent(null);
							}
							ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_LOCKED);
						} catch (IOException ex) {
							Exceptions.printStackTrace(ex);
						}
					}

					// The last used folder is read from this project property and offered as the
					// starting directory. A successful copy stores the newly chosen folder back.
					String foldername = app.getProject().getProjectProperty("custom.wienerwohnen.folder.befund");
					File folder = (foldername == null) ? null : new File(foldername);
					File fBefund = client.getBefundFile();
					folder = (new ThemisFileDialog("In welchen Ordner soll der Befund gespeichert werden",
							ThemisFileDialog.DIALOGTYPE.DIRECTORY, folder, null, THEMIS.getFolderFilter(), null, false)).getSelectedFile();

					if (folder != null) {
						try {
							foldername = folder.getAbsolutePath();
							String t = project.getProjectElement().getAttributeValue("title", "");

							if ("".equals(t)) {
								t = project.getThemisFile().getFolderName();
							}

							// The regex "\\\\" matches one backslash. Both kinds of slash become
							// "-", so a title like "A/B" cannot create subfolders in "OBS - A-B -
							// <date>.pdf".
							t = t.replaceAll("\\\\", "-");
							t = t.replaceAll("/", "-");

							Date dt0 = event.getDateAttribute("date").getDate();
							// The event's date, formatted as an ISO date in the application's time
							// zone, makes the file name distinct per event date.
							String dtStr2 = Util.formatDate(dt0, Util.DATE_ISO, app.getTimeZone());
							File fDest = new File(folder, "OBS - " + t + " - " + dtStr2 + ".pdf");
							Util.copy(fBefund, fDest);
							app.getProject().setProjectProperty("custom.wienerwohnen.folder.befund", foldername);
							THEMIS.showFileResultDialog(fDest, true);
						} catch (IOException ex) {
							Exceptions.printStackTrace(ex);
						}
					}

					closeDialog = true;
				}

			} else {
				if (client.hasErrors()) {
					app.getDialog().showInfoMessageDialog(client.getErrorsAsString(true), "Fehler in den Daten");
				} else if (response != null) {
					// Each server processing message is appended on its own line starting with "-
					// ".
					StringBuilder sb = new StringBuilder();

					for (ProcessingInfo i : response.getProcessingInfo()) {
						sb.append("\n- ").append(i.getDescription());
					}

					app.getDialog().showInfoMessageDialog(sb.toString(), "Fehler bei der Verarbeitung auf dem Server");
				}
			}
		} catch (Exception e) {
			Exceptions.printStackTrace(e);
		}

		progress.close();
		// Reloads the event's observations with every checkbox cleared.
		updateView(false);
	}

	/**
	 * Tells the caller whether the surrounding dialog should close after a transfer.
	 */
	public boolean doClose() {
		return closeDialog;
	}

	/**
	 * Pairs a JavaFX dialog that shows the message and bar with an invisible modal Swing dialog
	 * that blocks the Swing windows while it is shown.
	 */
	private class ProgressDialog extends VBox {
		public ProgressDialog() {
		}

		private final ProgressBar bar = new ProgressBar();
		private final Label message = new Label();
		private javax.swing.JDialog swing;
		private Dialog<Boolean> dialog;

		public void setIndeterminate(boolean value) {
			// -1 is JavaFX's indeterminate progress value, which makes the bar animate without a
			// fixed fill.
			bar.setProgress(value ? -1 : 0);
		}

		public void setProgress(double progress) {
			bar.setProgress(progress);
		}

		public void setProgress(String message) {
			this.message.setText(message);
		}

		public void setProgress(double progress, String message) {
			this.message.setText(message);
			bar.setProgress(progress);
		}

		public void show(String title, String message) {
			// Closing first means a repeated show replaces the previous dialog rather than
			// stacking a second one.
			close();

			dialog = new Dialog();
			dialog.setTitle(title);
			dialog.setWidth(300);
			dialog.setResizable(false);

			VBox content = new VBox();
			content.setSpacing(8);
			content.setPadding(new Insets(8));
			content.setMinWidth(300);
			content.setAlignment(Pos.CENTER_LEFT);

			this.message.setText(message);
			content.getChildren().add(this.message);

			bar.setMaxWidth(Double.MAX_VALUE);
			content.getChildren().add(bar);

			dialog.getDialogPane().setContent(content);
			dialog.show();

			// invisible modal Swing dialog blocks input to the Swing windows while the progress is shown
			SwingUtilities.invokeLater(() -> {
				swing = new javax.swing.JDialog();
				swing.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
				swing.setUndecorated(true);
				swing.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				// setVisible on a modal dialog blocks this event-queue callback until close hides
				// it, while Swing keeps dispatching events.
				swing.setVisible(true);
			});
		}

		public void close() {
			if (dialog != null) {
				// A JavaFX dialog without a cancel button only closes once a result is set, so the
				// result is filled in before close.
				dialog.setResult(true);
				dialog.close();
				dialog = null;
				// Queued on the Swing thread after the show callback, so the Swing dialog is
				// hidden after it was created, in the same order.
				SwingUtilities.invokeLater(() -> {
					swing.setVisible(false);
					swing = null;
				});
			}
		}
	}

	/**
	 * Holds a numeric id with a display title. toString returns the title, so a combo box holding
	 * these shows the title text.
	 */
	private class FilterComboboxModel {
		private final int id;
		private final String title;

		public FilterComboboxModel(int value, String title) {
			this.id = value;
			this.title = title;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public String toString() {
			return title;
		}
	}
}
