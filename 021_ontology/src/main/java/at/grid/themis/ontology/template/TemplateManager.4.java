package at.grid.themis.ontology.template;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Moves project templates between workbook sheets and project elements in both directions. Each
 * sheet is looked up by its German name first and its English name second. Data rows start at row
 * index 7, or 11 for text templates.
 */
public class TemplateManager {

	ThemisProject project;
	ThemisApplication app;

	HashMap<String, Integer> colLocation = new HashMap<String, Integer>();
	HashMap<String, Integer> colObservation = new HashMap<String, Integer>();
	HashMap<String, Integer> colContact = new HashMap<String, Integer>();
	HashMap<String, Integer> colDocument = new HashMap<String, Integer>();
	HashMap<String, Integer> colIcon = new HashMap<String, Integer>();

	private String iconfoldername = "icons/";
	private String documentsfoldername = "documents/";

	private Properties loadResult = new Properties();

	private void saveDisplaySettings(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Anzeige"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Display"); //$NON-NLS-1$
		if (sheet != null) {
			int systemsetting = Integer.parseInt(app.getConfiguration("display.label", "0"));
			String label = "none"; //$NON-NLS-1$
			if (systemsetting == 1 || systemsetting == 2) {
				label = "title"; //$NON-NLS-1$
			}
			label = project.getProjectProperty("project.plan.label", label);
			boolean showNumbers = "yes".equalsIgnoreCase(project.getProjectProperty("project.plan.label-number", (systemsetting < 2 ? "yes" : "no"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void loadDisplaySettings(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;
	}

	private void saveIcons(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Icons"); //$NON-NLS-1$
		int row = 7;
		if (sheet != null) {
			// The version is written before the license check, so the sheet is stamped even when
			// no icons are saved.
			writeFileVersionToSheet(sheet);
			if (app.getLicense().isTestLicense()) {
				app.getDialog().showWarningDialog("warning.testlicense.noiconsave"); //$NON-NLS-1$
				return;
			}

			readCellStyles(sheet, row);
			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "icon");
			for (long id : s.search().getResultIds()) {
				CmsElement e = project.loadElement(id, project.getUser());
				getCell(sheet, row, colIcon.get("title")).setCellValue(e.getAttributeValue("title")); //$NON-NLS-1$
				UploadItem item = e.getUploadAttribute("file").getFirstUploadItem(); //$NON-NLS-1$
				boolean error = false;
				if (item != null) {
					String fn = null;
					try {
						fn = item.getFilename();
						getCell(sheet, row, colIcon.get("file")).setCellValue(iconfoldername + item.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						File targetFile = new File(f.getParentFile(), iconfoldername + item.getName());
						targetFile.getParentFile().mkdirs();
						Util.copy(item.getFile(), targetFile);
					} catch (IOException ex) {
						if (error)
							app.getDialog().showErrorDialog("Fehler beim Speichern mehrerer Icons. Diese Meldung wird nicht weiter gezeigt.", ex);
						else {
							app.getDialog().showErrorDialog("Fehler beim Speichern der Icons: " + fn, ex);
							error = true;
						}
					}
				}
				row++;
			}
		}
	}

	@SuppressWarnings("resource")
	private void loadIcons(Sheet sheet, InputStream inputStream, File f, HashMap<String, Long> iconMap) {
		if (sheet == null)
			return;

		int iconFileNotFoundWarning = 0;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;
		int countNew = 0;
		int countModified = 0;
		int countMissing = 0;

		ArrayList<Long> ids = new ArrayList<Long>();

		try {
			// Covers row 7 up to one past the last row index; a last index of 20 gives rows 7 to
			// 21.
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colIcon, sheet, row, null);
				String icon_title = props.getProperty("title");
				String icon_file = props.getProperty("file");
				if (icon_title == null || icon_file == null || "".equals(icon_file))
					continue;
				// An empty title falls back to the file path, which then also serves as the lookup
				// key in iconMap.
				if ("".equals(icon_title))
					icon_title = icon_file;
				CmsIcon i;
				if (iconMap.containsKey(icon_title)) {
					long id = iconMap.get(icon_title);
					// Counts each existing icon once, even if its title appears on several rows.
					if (!ids.contains(id)) {
						countModified++;
						ids.add(id);
					}
					i = (CmsIcon) project.loadElement(id, project.getUser());
				} else {
					i = (CmsIcon) project.createElement("icon", project.getUser());
					iconMap.put(icon_title, i.getId());
					countNew++;
				}
				if (f != null) {
					File file = new File(f.getParentFile(), icon_file);
					// A file that is missing or resolves outside the template folder is treated as
					// not found and leaves the icon unchanged.
					if (file.isFile() && isInsideFolder(f.getParentFile(), file)) {
						i.setAttributeValue("title", icon_title);

						i.getUploadAttribute("file").addUpload(file);
						// A re-imported element that was in the trash becomes active again before
						// it is saved.
						if (i.isTrash())
							i.restoreFromTrash();

						i.save();
					} else {
						// The first missing file is reported by name and the second gets a note
						// that further ones are not shown. After that the warnings stay silent.
						if (iconFileNotFoundWarning == 0) {
							app.getDialog().showWarningDialog("Icon-Datei '" + file.getAbsolutePath() + "' existiert nicht bzw. kann nicht gelesen weren.");
							iconFileNotFoundWarning++;
						} else if (iconFileNotFoundWarning == 1) {
							app.getDialog().showWarningDialog("Es können auch weitere Icon-Dateien nicht geladen werden. Diese Meldung wird nicht mehr angezeigt.");
							iconFileNotFoundWarning++;
						}
					}
				} else if (inputStream != null) {
					// The stream must be able to return to its mark, because every row scans the
					// whole archive again from there.
					inputStream.reset();
					// Entry names are decoded with code page 437, the usual zip name encoding when
					// an entry's UTF-8 flag is not set.
					ZipInputStream zis = new ZipInputStream(inputStream, Charset.forName("Cp437")); //$NON-NLS-1$
					ZipEntry entry;
					FileOutputStream fos = null;
					byte[] buffer = new byte[2048];

					while ((entry = zis.getNextEntry()) != null) {
						if (icon_file.equals(entry.getName())) {
							// Only the last name component is kept, so the extracted file lands
							// directly in the temp folder. Entries with the same file name in
							// different folders end up in the same temp file.
							File fdummy = new File(entry.getName());
							File ff = new File(app.getProject().getTempfileLocation(), fdummy.getName());
							ff.getParentFile().mkdirs();
							fos = new FileOutputStream(ff);

							int len = 0;
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
							fos.close();

							i.setAttributeValue("title", icon_title);
							i.getUploadAttribute("file").addUpload(ff);
							if (i.isTrash())
								i.restoreFromTrash();

							i.save();
						}
						zis.closeEntry();
					}
					zis.close();
				}
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
		loadResult.setProperty("icon.new", Integer.toString(countNew)); //$NON-NLS-1$
		loadResult.setProperty("icon.modified", Integer.toString(countModified)); //$NON-NLS-1$
		loadResult.setProperty("icon.missing", Integer.toString(countMissing)); //$NON-NLS-1$
	}

	private void saveDocuments(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Dokumente"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Documents"); //$NON-NLS-1$
		// The folder name comes from the workbook's file name, so each exported workbook keeps its
		// documents in its own folder next to it.
		documentsfoldername = "documents_" + Util.getFileNameWithoutExtension(f) + "/";
		int row = 7;
		int col = 0;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);
			readCellStyles(sheet, row);
			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "info");
			for (long id : s.search().getResultIds()) {
				CmsElement e = project.loadElement(id, project.getUser());
				getCell(sheet, row, colDocument.get("title")).setCellValue(e.getAttributeValue("title")); //$NON-NLS-1$
				getCell(sheet, row, colDocument.get("documenttype")).setCellValue(e.getAttributeValue("documenttype")); //$NON-NLS-1$
				getCell(sheet, row, colDocument.get("comment")).setCellValue(e.getAttributeValue("comment")); //$NON-NLS-1$

				List<UploadItem> items = e.getUploadAttribute("files").getUploadItems(); //$NON-NLS-1$
				col = colDocument.get("files");
				String fn = null;
				boolean error = false;
				for (UploadItem item : items) {
					try {
						fn = item.getFilename();
						File targetFile = new File(f.getParentFile(), documentsfoldername + item.getName());
						targetFile.getParentFile().mkdirs();
						// Only files that exist get a cell, and only then does the column advance.
						// This keeps the file columns free of gaps, which matters because the
						// loader stops at the first empty cell.
						if (item.getFile().exists()) {
							getCell(sheet, row, col).setCellValue(documentsfoldername + item.getName());
							Util.copy(item.getFile(), targetFile);
							col++;
						}
					} catch (IOException ex) {
						if (error)
							app.getDialog().showErrorDialog("Fehler beim Speichern mehrerer Dokumente. Diese Meldung wird nicht weiter gezeigt.", ex);
						else {
							app.getDialog().showErrorDialog("Fehler beim Speichern des Dokumnets: " + fn, ex);
							error = true;
						}
					}
				}
				row++;
			}
		}
	}

	@SuppressWarnings("resource")
	private void loadDocuments(Sheet sheet, InputStream inputStream, File f, HashMap<String, Long> documentMap) {
		if (sheet == null)
			return;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;

		try {
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colDocument, sheet, row, null);
				if (props.isEmpty())
					continue;
				String title = props.getProperty("title");
				if (title == null || title.isEmpty())
					continue;

				CmsInfo e;
				// Documents are matched by title, so a later row with the same title updates the
				// same element.
				if (documentMap.containsKey(props.getProperty("title")))
					e = (CmsInfo) project.loadElement(documentMap.get(props.getProperty("title")), project.getUser());
				else {
					e = (CmsInfo) project.createElement("info", project.getUser());
					documentMap.put(props.getProperty("title"), e.getId());
				}
				int firstcolumn = colDocument.get("files");
				String val = getCellValue(sheet, row, firstcolumn);
				StringBuilder filenames = new StringBuilder();
				boolean first = true;
				// Reads at most 10 file columns starting at "files" and stops after the first
				// empty one. With files in the first two columns, columns 0, 1 and 2 are read and
				// the loop ends after the empty third.
				for (int ii = 0; ii < 10 && !"".equals(val); ii++) {
					val = getCellValue(sheet, row, firstcolumn + ii);
					if (!"".equals(val)) {
						if (f != null) {
							File file = new File(f.getParentFile(), val);
							// Paths outside the template folder are dropped without a message.
							if (isInsideFolder(f.getParentFile(), file)) {
								if (!first)
									filenames.append(",");
								filenames.append(file.getAbsolutePath());
								first = false;
							}
						} else if (inputStream != null) {
							inputStream.reset();
							ZipInputStream zis = new ZipInputStream(inputStream, Charset.forName("Cp437")); //$NON-NLS-1$
							ZipEntry entry;
							FileOutputStream fos = null;
							byte[] buffer = new byte[2048];

							while ((entry = zis.getNextEntry()) != null) {
								if (val.equals(entry.getName())) {
									File fdummy = new File(entry.getName());
									File ff = new File(app.getProject().getTempfileLocation(), fdummy.getName());
									ff.getParentFile().mkdirs();
									fos = new FileOutputStream(ff);

									int len = 0;
									while ((len = zis.read(buffer)) > 0) {
										fos.write(buffer, 0, len);
									}
									fos.close();

									if (!first)
										filenames.append(",");
									filenames.append(ff.getAbsolutePath());
									first = false;
								}
								zis.closeEntry();
							}
							zis.close();
						}
					}
				}

				// When files were found, "files" is replaced by a comma-separated list of absolute
				// paths.
				if (filenames.length() > 0)
					props.setProperty("files", filenames.toString());

				e.setAttributes(props);
				if (e.isTrash())
					e.restoreFromTrash();
				e.save();
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}

	/**
	 * Accepts the file only if its canonical path lies below the folder, so "../" parts and links
	 * cannot point outside it. A null folder means the current working directory. Throws
	 * IOException if a path cannot be resolved.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = (folder != null ? folder : new File("")).getCanonicalPath();
		// The trailing separator stops a sibling such as "/a/bc" from matching the folder "/a/b".
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void saveContacts(Workbook wb) {
		Sheet sheet = wb.getSheet("Kontakte"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Contacts"); //$NON-NLS-1$
		int row = 7;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);
			readCellStyles(sheet, row);

			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "company");
			s.addSelectAllAttributes("company");
			List<DataRecord> recs = s.search().getResult();
			Cell c;
			for (DataRecord rec : recs) {
				for (Map.Entry<String, Integer> entry : colContact.entrySet()) {
					c = getCell(sheet, row, entry.getValue());
					// The record field name is the column key with the prefix "company"; the key
					// "name" reads "companyname".
					c.setCellValue(rec.getString("company" + entry.getKey()));
				}
				row++;
			}
		}
	}

	/**
	 * Returns true if hasContacts was already true or at least one contact row was saved.
	 */
	private boolean loadContacts(Sheet sheet, boolean hasContacts, HashMap<String, Long> contactMap) {
		if (sheet == null)
			return hasContacts;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;
		try {
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colContact, sheet, row, null);
				if (props.isEmpty() || props.getProperty("name") == null || "".equals(props.getProperty("name")))
					continue;
				CmsCompany e;
				// Contacts are matched by name; a repeated name updates the element created for
				// its first row.
				if (contactMap.containsKey(props.getProperty("name")))
					e = (CmsCompany) project.loadElement(contactMap.get(props.getProperty("name")), project.getUser());
				else {
					e = (CmsCompany) project.createElement("company", project.getUser());
					contactMap.put(props.getProperty("name"), e.getId());
				}
				e.setAttributes(props);
				if (e.isTrash())
					e.restoreFromTrash();
				e.save();
				hasContacts = true;
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
		return hasContacts;
	}

	private void saveLists(Workbook wb) {
		Sheet sheet = wb.getSheet("Listen"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet(" Lists"); //$NON-NLS-1$
		int row;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);

			String[] lists = { "list1", "list2", "list3", "list4", //
					"topic", "observationtype", "priority", "documenttype" };
			// List ii goes into column ii + 1, and each list starts again at row 7.
			for (int ii = 0; ii < lists.length; ii++) {
				row = 7;
				Keytable keytable = project.getKeytable(lists[ii]);
				ArrayList<KeytableRecord> terms = keytable.getTable().get(project.getUser().getCurrentLanguage());
				if (terms != null)
					for (KeytableRecord term : terms) {
						getCell(sheet, row, ii + 1).setCellValue(term.term);
						if (term.color != null) {
							XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
							// term.color is a packed RGB int; this constructor ignores any alpha
							// bits.
							Color c = new Color(term.color);
							XSSFColor bgColor = new XSSFColor(c, null);
							cs.setFillForegroundColor(bgColor);
							cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
							getCell(sheet, row, ii + 1).setCellStyle(cs);
						}
						row++;
					}
			}
		}
	}

	private void loadLists(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		int row = -1;
		try {
			String[] lists;
			// The column order depends on the file version. Before 8, observationtype and topic
			// are swapped. Versions 8 to 11 have no list3 or list4. From 12 on, the order matches
			// saveLists.
			if (fileversion >= 12)
				lists = new String[] { "list1", "list2", "list3", "list4", //
						"topic", "observationtype", "priority", "documenttype" };
			else if (fileversion >= 8)
				lists = new String[] { "list1", "list2", //
						"topic", "observationtype", "priority", "documenttype" };
			else
				lists = new String[] { "list1", "list2", //
						"observationtype", "topic", "priority", "documenttype" };
			for (int ii = 0; ii < lists.length; ii++) {
				row = 7;
				Keytable keytable = project.getKeytable(lists[ii]);

				// At most rows 7 to 99 are read per list; the first empty cell ends the list by
				// setting row to 100.
				for (; row < 100; row++) {
					String val = getCellValue(sheet, row, ii + 1, "");
					if (!"".equals(val)) {
						long id = keytable.getId(val);
						// A negative id means the term is unknown, so it is added under a new id
						// in the primary language.
						if (id < 0) {
							KeytableRecord rec = keytable.addTerm(keytable.createNewId(), project.getPrimaryLang(), val);
							if (rec != null) {
								// Cell colours are only taken from version 14 on.
								if (fileversion >= 14) {
									// take the term colour from the cell background
									CellStyle cs = getCell(sheet, row, ii + 1).getCellStyle();
									org.apache.poi.ss.usermodel.Color csColor = cs.getFillForegroundColorColor();
									if (csColor instanceof XSSFColor) {
										XSSFColor xssfCellColor = (XSSFColor) csColor;
										byte[] rgb = xssfCellColor.getRGB();
										if (rgb != null) {
											int[] rgbInt = new int[3];
											for (int jj = 0; jj < 3; jj++)
												rgbInt[jj] = rgb[jj] < 0 ? rgb[jj] + 256 : rgb[jj];
											java.awt.Color c = new java.awt.Color(rgbInt[0], rgbInt[1], rgbInt[2]);
											c.getRGB();
											// getRGB sets the alpha byte to 255, so (200, 0, 0) is
											// stored as 0xFFC80000.
											rec.color = c.getRGB();
										}
									}
								}
							}
						} else {
							KeytableRecord rec = keytable.getRecord(id, project.getPrimaryLang());
							if (fileversion >= 14 && rec != null) {
								CellStyle cs = getCell(sheet, row, ii + 1).getCellStyle();
								org.apache.poi.ss.usermodel.Color csColor = cs.getFillForegroundColorColor();
								if (csColor instanceof XSSFColor) {
									XSSFColor xssfCellColor = (XSSFColor) csColor;
									byte[] rgb = xssfCellColor.getRGB();
									if (rgb != null) {
										int[] rgbInt = new int[3];
										for (int jj = 0; jj < 3; jj++)
											rgbInt[jj] = rgb[jj] < 0 ? rgb[jj] + 256 : rgb[jj];
										java.awt.Color c = new java.awt.Color(rgbInt[0], rgbInt[1], rgbInt[2]);
										c.getRGB();
										rec.color = c.getRGB();
									}
								}
							}
						}
					} else {
						row = 100;
					}
				}
				// The keytable is saved once per list after all of its rows.
				keytable.save();
			}
		} catch (Exception e) {
			// An exception stops this list and all lists after it.
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row
					+ (null == e.getMessage() ? "" : "\n" + e.getMessage()));
		}
	}

	private void saveTextTemplates(Workbook wb) {
		Sheet sheet = wb.getSheet("Textvorlagen"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Templates"); //$NON-NLS-1$
		CmsSqlSearch s;
		List<DataRecord> recs;
		int row;

		// Row 7 holds the observation attribute headers and row 6 the location ones. An attribute
		// without settings shows only its key in brackets.
		for (Map.Entry<String, Integer> entry : colObservation.entrySet()) {
			ThemisAttribute ta = getSettings().getObservationAttribute(entry.getKey());
			if (ta == null)
				getCell(sheet, 7, entry.getValue()).setCellValue("[" + entry.getKey() + "]");
			else
				getCell(sheet, 7, entry.getValue()).setCellValue(ta.getLabel() + " [" + ta.getId() + "]");
		}

		for (Map.Entry<String, Integer> entry : colLocation.entrySet()) {
			ThemisAttribute ta = getSettings().getLocationAttribute(entry.getKey());
			if (ta == null)
				getCell(sheet, 6, entry.getValue()).setCellValue("[" + entry.getKey() + "]");
			else
				getCell(sheet, 6, entry.getValue()).setCellValue(ta.getLabel() + " [" + ta.getId() + "]");
		}

		// Measures without a location are written first, then observation templates without
		// location or group, then location templates, then groups.
		row = 11;
		readCellStyles(sheet, row);

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("measuretemplate");
		s.addSelectAllAttributes("measuretemplate");
		s.setSort("ele.itemsort,ele.titel");
		s.addWhere("idlocation IS NULL");
		recs = s.search().getResult();
		for (DataRecord rec : recs) {
			setMeasureRow(sheet, row, rec);
			row++;
		}

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("observationtemplate");
		s.addSelectMeta();
		s.addSelectAllAttributes("observationtemplate");
		s.setSort("ele.itemsort,idtype,el.title");
		s.addWhere("idlocation IS NULL");
		s.addWhere("idlocationgroup IS NULL");
		ArrayList<Long> ids = s.search().getResultIds();
		for (long id : ids) {
			CmsObservationTemplate t = (CmsObservationTemplate) project.loadElement(id, project.getUser());
			setObservationRow(sheet, row, t);
			row++;
		}

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("locationtemplate");
		s.addSelectAllAttributes("locationtemplate");
		s.setSort("ele.itemsort,el.title");
		s.addWhere("idgroup IS NULL");
		ids = s.search().getResultIds();

		for (long id : ids) {
			// Incrementing before writing leaves one empty row ahead of each location template.
			// The returned row is where the next entry starts.
			row++;
			CmsLocationTemplate l = (CmsLocationTemplate) project.loadElement(id, project.getUser());
			row = saveTemplateLocationToSheet(sheet, row, l);
		}

		recs = getLocationGroups();
		for (DataRecord rec : recs) {
			row = saveGroupToSheet(sheet, row, rec.getLong("meta_id"), 1);
		}
	}

}
