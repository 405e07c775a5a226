package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ThemisProject extends CmsApplication {

        ThemisApplication app = ThemisApplication.getInstance();

	public String openProjectQuietly(final ThemisFolder themisFile,
			final boolean openLocal, ProgressHandler ph) {
		openProject(themisFile, true, ph);
		return null;
	}

	private void copyFilesToProgramData(final ThemisFolder tf) {


		if (isOpen()) {
			for (CmsElementSummary plan : getPlans()) {
				CmsPlan plan1 = (CmsPlan) loadElement(plan.getId(), getUser());
			}
		} else {

			File targetFolder = new File(tf.getLocalDataFolder(), "planfile");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "planfile"),
					targetFolder);
		}

		// ICONS
		if (isOpen()) {
			for (CmsBasicElement icon : getIcons()) {
				CmsIcon icon1 = (CmsIcon) loadElement(icon.getId(), getUser());
			}
		} else {
			File targetFolder = new File(tf.getLocalDataFolder(), "icon");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "icon"), targetFolder);
		}

		// Document
		if (isOpen()) {
			for (CmsElementSummary doc : getDocuments()) {
				loadElement(doc.getId(), getUser());
			}

		} else {
			// copy files
			File targetFolder = new File(tf.getLocalDataFolder(), "info");
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "info"), targetFolder);

		}

		// Historyfiles
		File targetFolder = new File(tf.getLocalDataFolder(), "history");
		// When the project is open, only the files of each observation's latest history entry are
		// copied. Otherwise the whole history folder is copied.
		if (isOpen()) {
			// nur die Dateien des jüngsten History-Eintrags je Observation
			String sql = "select f.idfileupload, f.path, r.elementfrom AS idhistory, r.elementto AS idobservation, h.eventdate, h.timehours\n"
					+ "from tdtafileupload AS f INNER JOIN tdtaRelation AS r ON (f.idelement=r.elementfrom AND r.relationcode='historyobservation') INNER JOIN tdtaEleHistory AS h ON (f.idelement=h.idelement)\n"
					+ "order by idobservation,eventdate desc, timehours desc";
			List<DataRecord> recs = getDatastorage().executeQuery(sql, true)
					.getResult();
			ArrayList<String> filenames = new ArrayList<>();
			// These start values differ from any non-negative id, so the first row always opens a
			// new observation.
			long prevObs = -1;
			long prevHist = -1;
			for (DataRecord rec : recs) {
				long idobs = rec.getLong("idobservation");
				long idhist = rec.getLong("idhistory");
				String filename = rec.getString("path");

				// The query sorts by observation, then newest event date and time first. So the
				// first row of each observation is its latest history entry, and only later rows
				// with that same history id are kept. For example, observation 5 with rows for
				// history 9, 9 and 7 keeps the two files of history 9.
				if (idobs != prevObs) {
					// neue Observation
					filenames.add(filename);
					prevObs = idobs;
					prevHist = idhist;

				} else if (idhist == prevHist) {
					// weitere Datei desselben History-Eintrags
					filenames.add(filename);
				}
			}

			// copy files
			for (String fn : filenames) {
				getFileAccess().copy(
						new File(tf.getProjectDataFolder(), "history/" + fn),
						new File(targetFolder, fn));

			}
		} else {
			getFileAccess().copy(
					new File(tf.getProjectDataFolder(), "history"),
					targetFolder);
		}

	}

	ThemisCloudServer server = null;

	public void removeThemisServer() {
		server = null;
		app.getSettings().setThemisServerCode(null);
	}

	public ThemisCloudServer getThemisServer() throws IllegalArgumentException {

		// The server is read lazily from settings. If the stored code can't be parsed, server
		// stays null and the next call tries again.
		if (server == null && app.getSettings().hasThemisServerCode()) {
			String servercode = app.getSettings().getThemisServerCode();
			try {
				server = ThemisCloudServer.fromCode(servercode);
			} catch (Exception e) {
			}
		}
		return server;
	}

	public String getThemisServerCode() throws IllegalArgumentException {
		ThemisCloudServer s = getThemisServer();
		return s == null ? null : s.getServerCode();
	}

	public void setThemisServer(ThemisCloudServer s) {
		server = s;
		// A non-null server is not written to the settings; only clearing it is.
		if (s == null) {
			app.getSettings().setThemisServerCode(null);
		}
	}

	public boolean hasThemisServer() {
		return getThemisServer() != null;
	}

	public ArrayList<Long> importDoneJobs(ThemisCloudServer server,
			List<ThemisJob> jobs, ProgressHandler ph) {
		if (ph == null)	ph = new DefaultProgressHandler();
		ArrayList<Long> eventIds = new ArrayList<>();
		ArrayList<String> errors = new ArrayList<>();

		int counter = 0;
		int jobcount = 0;

		// Three units are reserved per job. The counter advances once per job and once more on
		// success.
		ph.switchToDeterminate(jobs.size() * 3);

		// The bar is set before this check, so an empty list still leaves it determinate at zero.
		if (jobs.isEmpty())	return eventIds;

		getLogger().info("importing " + jobs.size() + " jobs ...");


		// Download all jobs first
		for (ThemisJob job : jobs)
		{
			// Downloads run outside the per-job try, so an exception here stops the method before
			// any job is imported.
			File targetFile = server.downloadJobFile(this, job);
			job.setFile(targetFile);
		}

		Collections.sort(jobs);

		for (ThemisJob job : jobs) {
			jobcount++;

			ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden importiert", counter++);

			getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Downloading ...");
			try {
				ThemisFileImportSummary result = server.importJob(this, job);

				if (result.isCancelled()) {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Cancelled");

				} else if (result.hasError()) {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: With error ... " + result.getError());

				} else {
					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Importing into project ...");

					CmsEvent ev = result.getEvent();
					// Several jobs may yield the same event; the list keeps each id once, in
					// first-seen order.
					if (ev != null && !eventIds.contains(ev.getId()))
						eventIds.add(ev.getId());


					getLogger().info("job '" + job.toString() + "' [" + job.getUuid() + "]: Moving to archive on server ...");
					ph.progress(jobcount + " von " + jobs.size() + " Aufträgen werden vom Server gelöscht", counter++);

					// The import is recorded and the job info is written before the job is moved.
					// The data is deleted last, so a failure in an earlier step leaves it on the
					// server. The event id has already been added by then.
					job.addHistoryImport(getUser().getUsername());
					server.updateJobInfo(this, "jobs-done", job);
					server.moveJobFromDoneToImported(this, job);
					server.deleteJobData(this, job);
				}

			} catch (Exception ex) {
				// Fehler sammeln
				errors.add(job.toString() + ": " + ex.getLocalizedMessage());
			}
		}


		if (!errors.isEmpty()) {
			app.getDialog().showErrorDialog("Fehler beim Lesen der Aufträge:\n- " + String.join("\n- ", errors));
		}


		return eventIds;
	}


	public boolean hasEmail(String messageId) {
		// A negative result means no observation is stored for this message id.
		return getDatastorage().getObservationForEmail(messageId) >= 0;
	}

}
