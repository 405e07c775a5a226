/*
 * Implements the "tool" (alias "t") command-line action with two subcommands, chosen by the first
 * argument. "updatedb" runs a file of SQL update statements against the project's data storage.
 * "correct" rewrites a *.themis ZIP archive into a new archive. In that archive, every observation
 * gets a fresh ID above the largest element ID, and the observation references inside location
 * entries are remapped to match. validate() guarantees at least one argument, which execute()
 * relies on when it reads argument 0.
 */
package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Document;
import org.jdom.Element;

public class ToolAction extends ThemisAbstractAction {

	public ToolAction(CLIApplication app) {
		super(app);
	}

	@Override
	protected String execute(Command cmd) {
		String error = null;
		try {
			// The subcommand is matched case-insensitively. An unknown subcommand falls out of the
			// switch and returns null.
			String action = cmd.getArgument(0).toLowerCase();
			switch (action) {
			case "correct":
				return exeCorrectThemisFile(cmd);
			case "updatedb":
				return exeUpdateDb(cmd);
			}

		} catch (Exception e) {
			// A failing subcommand is logged, and null is returned, just like a successful one.
			project.getLogger().severe(e.getMessage());
			if (themis.isDebugMode())
				e.printStackTrace();
		}
		return error;
	}

	private String exeUpdateDb(Command cmd) {
		if (cmd.countArgs() < 2)
			return "Es muss eine Datei angegeben wrden.";
		if (!project.isOpen())
			return "Es ist kein Projekt geöffnet";
		// The file name is the second positional argument, resolved through getFile(). The project
		// must already be open, because each statement runs against its data storage.
		File f = getFile(cmd.getArgument(1));
		if (f != null && f.isFile()) {
			StringBuilder sb = new StringBuilder();
			try {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				for (String ln = br.readLine(); ln != null; ln = br.readLine()) {
					// Blank lines and lines whose very first character is '#' are skipped. Only
					// the untrimmed line is checked, so an indented "#" line is still executed.
					if (!"".equals(ln.trim()) && !ln.startsWith("#")) {
						sb.append(ln).append("\n  ");
						// For each statement, the output shows the statement itself, followed by
						// the row count that executeUpdate returns, e.g. "UPDATE ...\n  ->3
						// Datensätze".
						sb.append("->" + project.getDatastorage().executeUpdate(ln, true)).append(" Datensätze\n");
					}
				}
				br.close();
				fr.close();
			} catch (FileNotFoundException ex) {
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
				// I/O errors end the loop. Their message is appended to the output, so the
				// statements that already ran are still reported.
				sb.append("Fehler: ").append(ex.getMessage()).append("\n");
			} catch (IOException ex) {
				ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
				sb.append("Fehler: ").append(ex.getMessage()).append("\n");
			}
			return sb.toString();
		}
		return "Die angegeben Datei existiert nicht";
	}

	/**
	 * Ersetzt in einer *.themis-Datei die IDs der Beobachtungen durch neue IDs
	 * oberhalb der bisher größten ID und passt die Verweise in den Orten an.
	 * 
	 * @param cmd
	 *            Das Kommando mit "correct"-Argument. In=Zu korrigierende
	 *            Datei, out=korrigierte Datei.
	 */
	private String exeCorrectThemisFile(Command cmd) {
		String fnIn = cmd.getOption("in");
		if (fnIn == null) {
			return "Keine Datei angegeben";
		}

		File f = getFile(fnIn);
		if (f != null && f.isFile()) {
			String fnOut = cmd.getOption("out");
			if (fnOut == null) {
				// With no out= option, the output name is derived from the input name, e.g.
				// "data.themis" becomes "data_corr.themis". It is placed in the application's
				// current directory.
				fnOut = Util.getFileNameWithoutExtension(f) + "_corr." + Util.getFileExtension(f);
			}
			File fOut = new File(app.getCurrentDir(), fnOut);
			ZipOutputStream out = null;
			ZipFile zip = null;
			try {
				out = new ZipOutputStream(new FileOutputStream(fOut));
				zip = new ZipFile(f);
			} catch (Exception ex) {
				cmd.getSource().display("... FEHLER: " + ex.getMessage());
				ex.printStackTrace();
			}

			// Both streams must have opened. Otherwise they are closed and an error text is
			// returned.
			if ((zip != null) && (out != null)) {
				cmd.getSource().display("Lese die ZIP-Date ein ...");
				Enumeration<? extends ZipEntry> entries = zip.entries();
				int countEntries = 0;
				// First pass: count every entry and find the highest ID among all "*_element.xml"
				// entries. The ID is the second '_'-separated token, e.g.
				// "location_12345_element.xml" gives 12345. The maximum never drops below 10000,
				// and unparsable tokens count as 0.
				long maxId = 10000;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String entryName = entry.getName();
					if (entryName.toLowerCase().endsWith("_element.xml")) {
						long id = Util.parseLong(entryName.split("_")[1], 0);
						if (id > maxId) {
							maxId = id;
						}
					}
					countEntries++;
				}
				cmd.getSource().display("... " + countEntries + " Einträge gefunden");
				// Second pass: map each observation ID to consecutive new IDs. With a maximum of
				// 12345, the first observation becomes 12346, the next 12347, and so on.
				long nextId = maxId + 1;
				entries = zip.entries();
				HashMap<Long, Long> map = new HashMap<Long, Long>();

				// Jeder Beobachtung wird eine neue ID oberhalb der maximalen
				// ID zugeordnet.
				cmd.getSource().display("Hole max. ID ...");
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String entryName = entry.getName();
					if (entryName.toLowerCase().endsWith("_element.xml")
							&& entryName.toLowerCase().startsWith("observation_")) {
						long id = Util.parseLong(entryName.split("_")[1], 0);
						map.put(id, nextId);
						nextId++;
					}
				}
				cmd.getSource().display("... max. iD = " + nextId);
				cmd.getSource().display("Korrigiere Einträge ...");
				entries = zip.entries();
				Document eledoc = null;

				// Anfang der Korrektur
				int counter = 0;
				float percentage = 10;
				// Third pass: copy every entry into the output archive. Observation entries are
				// rewritten and renamed, location entries are rewritten in place, and all other
				// entries are copied byte for byte.
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String entryName = entry.getName();
					long id = 0;
					if (entryName.toLowerCase().endsWith("_element.xml")) {
						id = Util.parseLong(entryName.split("_")[1], 0);
					}
					Long newId = map.get(id);
					if (entryName.toLowerCase().endsWith("_element.xml")
							&& entryName.toLowerCase().startsWith("observation_")) {
						cmd.getSource().display(entryName + " wird korrigiert und umbenannt ...");

						// Ohne neue ID wird der Eintrag übersprungen.
						if (newId == null) {
							continue;
						}
						try {
							// Hole die XML-Datei und baue das Document.
							eledoc = ThemisProject.getXmlDocument(zip, entry);
							// Setze im Meta-Tag den Wert "meta_id" auf die
							// neue ID
							Element eleMeta = eledoc.getRootElement().getChild("meta");
							// The new ID is written to meta/meta_id, and the entry is stored under
							// "observation_<newId>_element.xml". The old name does not appear in
							// the output.
							eleMeta.getChild("meta_id").setText(Long.toString(newId));

							String content = Util.toXml(eledoc);
							ZipEntry e = new ZipEntry("observation_" + newId + "_element.xml");
							out.putNextEntry(e);
							byte[] data = content.getBytes(StandardCharsets.UTF_8);
							out.write(data, 0, data.length);
							out.closeEntry();
							cmd.getSource().display("... OK");
						} catch (Exception ex) {
							cmd.getSource().display("... FEHLER: " + ex.getMessage());
							ex.printStackTrace();
						}
					} else if (entryName.toLowerCase().endsWith("_element.xml")
							&& entryName.toLowerCase().startsWith("location_")) {
						// Verweise der Orte auf Beobachtungen anpassen
						try {
							cmd.getSource().display(entryName + " wird überprüft ...");
							boolean foundObs = false;
							eledoc = ThemisProject.getXmlDocument(zip, entry);
							Element eleData = eledoc.getRootElement().getChild("data");
							// Only observation references whose ID is in the map are rewritten.
							// The location entry is always written back under its original name,
							// whether or not any reference changed.
							List<Element> observations = eleData.getChild("observations").getChildren("observation");
							for (Element obs : observations) {
								long idObs = Util.parseLong(obs.getAttributeValue("id"), 0);
								if (map.containsKey(idObs)) {
									obs.setAttribute("id", Long.toString(map.get(idObs)));
									foundObs = true;
								}
							}
							String content = Util.toXml(eledoc);
							out.putNextEntry(new ZipEntry(entry.getName()));
							byte[] data = content.getBytes(StandardCharsets.UTF_8);
							out.write(data, 0, data.length);
							out.closeEntry();
							cmd.getSource().display("... OK " + (foundObs ? "mit" : "ohne") + " Korrektur");
						} catch (Exception ex) {
							cmd.getSource().display("... FEHLER: " + ex.getMessage());
							ex.printStackTrace();
						}
					}

					else {
						try {
							// A ZipEntry taken from the input carries its old compressed size.
							// ZipOutputStream rejects a mismatch after recompressing, so the size
							// is reset to unknown.
							entry.setCompressedSize(-1);
							out.putNextEntry(entry);
							if (!entry.isDirectory())
								copy(zip.getInputStream(entry), out);
						} catch (Exception ex) {
							cmd.getSource().display("... FEHLER: " + ex.getMessage());
							ex.printStackTrace();
						}
					}
					counter++;
					// Progress is reported in steps of ten percent. With 50 entries, entry 6 (12%
					// > 10) prints "10.0%" and raises the threshold to 20. At most one step is
					// printed per entry.
					if (100 * (float) counter / countEntries > percentage) {
						cmd.getSource().display("... " + percentage + "% fertig ...");
						percentage += 10;
					}
				}
				Util.closeStream(zip);
				// Closing the ZipOutputStream writes the archive's central directory. The output
				// file is only a complete ZIP after this call.
				Util.closeStream(out);
				cmd.getSource().display("... 100% fertig!");
				return null;
			} else {
				Util.closeStream(zip);
				Util.closeStream(out);
				return "Kann die *.themis-Datei nicht öffnen";
			}

		}
		return "Die angegeben Datei existiert nicht";
	}

	/**
	 * A single static 4 MiB buffer is reused by every call to copy().
	 */
	private static final int BUFFER_SIZE = 1024 * 1024 * 4;
	private static final byte[] BUFFER = new byte[BUFFER_SIZE];

	/**
	 * Copies the input to the output until end of stream. Neither stream is closed, and the
	 * ZipOutputStream stays open for the next entry.
	 */
	public static void copy(final InputStream input, final OutputStream output) throws IOException {
		for (int bytesRead; (bytesRead = input.read(BUFFER)) != -1;) {
			output.write(BUFFER, 0, bytesRead);
		}
	}

	@Override
	protected String validate(Command cmd) {
		String result = super.validate(cmd);
		if (result != null)
			return result;

		// mindestens ein Argument erforderlich
		if (cmd.countArgs() == 0)
			return "Check usage";
		return result;
	}

	@Override
	protected String getUsage() {
		return "TOOL correct in=<filename> out=<filename>\n"
				+ "  ... *.themis Datei korrigieren\nTOOL updatedb <filename>\n  ... Datenbank aktualisieren mit SQL";
	}

	@Override
	protected String getDescription() {
		StringBuffer s = new StringBuffer();
		s.append("Diverse Werkzeuge, um Daten zu reparieren oder zu aktualisieren");
		return s.toString();
	}

	@Override
	protected String getCommand() {
		return "tool";
	}

	@Override
	protected String getCommandAlt() {
		return "t";
	}

}
