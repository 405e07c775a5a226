package at.grid.themis.ontology.template;
import at.grid.gui.Point;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.ThemisAttribute.Edit;
import at.grid.themis.ontology.settings.ThemisSettings.Term;

import java.awt.Color;
import java.util.Properties;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TemplateManager {
	ThemisProject project;
	ThemisApplication app;

	private void loadAttributeVisibility(Sheet sheet, int fileversion, boolean hasGroups, boolean hasContacts) {
		if (sheet == null)
			return;

		fileversion = getFileVersion(sheet, fileversion);
		if (!checkFileVersion(fileversion))
			return;

		// Every attribute is reset before the sheet is read, on both the new and old paths.
		// Attributes missing from the sheet therefore end up unused and dialog-only.
		for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
			ta.setUsed(false);
			ta.setEditStyle(Edit.DIALOG_ONLY);
		}
		for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
			ta.setUsed(false);
			ta.setEditStyle(Edit.DIALOG_ONLY);
		}

		// Files of version 11 or older use a fixed-position layout.
		if (fileversion <= 11) {
			loadAttributeVisibilityOldVersion(sheet, fileversion, hasGroups, hasContacts);
			return;
		}

		int row;
		// Rows are read from row 7 down to the first empty id cell. Ids with no matching attribute
		// are skipped, but their row still counts.
		for (row = 7; !"".equals(getCellValue(sheet, row, 1)); row++) {
			String attId = getCellValue(sheet, row, 1);
			String attLabel = getCellValue(sheet, row, 2);
			// Any non-empty mark in the show column counts as used. A plain "x" is stored as the
			// show value "mkia".
			boolean attUsed = !"".equalsIgnoreCase(getCellValue(sheet, row, 3));
			String attShow = getCellValue(sheet, row, 3);
			if ("x".equalsIgnoreCase(attShow))
				attShow = "mkia";
			boolean attWriteprotected = "x".equalsIgnoreCase(getCellValue(sheet, row, 4));

			ThemisAttribute ta = getSettings().getLocationAttribute(attId);
			if (ta == null)
				continue;

			ta.setLabel(attLabel);
			ta.setUsed(attUsed);
			ta.setShow(attShow);
			// Location attributes never get checklist editing; only the observation loop reads
			// that column.
			ta.setChecklistedit(false);
			ta.setWriteprotected(attWriteprotected);
		}
		for (row = 7; !"".equals(getCellValue(sheet, row, 6)); row++) {
			String attId = getCellValue(sheet, row, 6);
			String attLabel = getCellValue(sheet, row, 7);
			boolean attUsed = !"".equalsIgnoreCase(getCellValue(sheet, row, 8));
			String attShow = getCellValue(sheet, row, 8);
			if ("x".equalsIgnoreCase(attShow))
				attShow = "mkia";
			boolean attWriteprotected = "x".equalsIgnoreCase(getCellValue(sheet, row, 9));
			boolean attChecklist = "x".equalsIgnoreCase(getCellValue(sheet, row, 10));

			ThemisAttribute ta = getSettings().getObservationAttribute(attId);
			if (ta == null)
				continue;

			ta.setLabel(attLabel);
			ta.setUsed(attUsed);
			ta.setShow(attShow);
			ta.setChecklistedit(attChecklist);
			ta.setWriteprotected(attWriteprotected);
		}

		row = 7;
		// The table columns are rebuilt from scratch, so their order follows the sheet rows.
		getSettings().clearObservationTableAttributes();
		for (; !"".equals(getCellValue(sheet, row, 12)); row++) {
			String attId = getCellValue(sheet, row, 12);
			String colWidthStr = getCellValue(sheet, row, 13);
			// A failing row is skipped alone: a non-numeric width, or an id without a matching
			// attribute. Later rows are still read.
			try {
				int colWidth = Integer.parseInt(colWidthStr);
				// "b." selects an observation attribute and any other id is looked up as a
				// location attribute. The first two characters are always cut off, so "b.text1"
				// becomes "text1".
				if (attId.toLowerCase().startsWith("b.")) {
					ThemisAttribute ta = getSettings().getObservationAttribute(attId.substring(2));
					ta.setWidthInTable(colWidth);
					getSettings().addObservationTableAttributes(ta.getTargetCode(), attId.substring(2));
				} else {
					ThemisAttribute ta = getSettings().getLocationAttribute(attId.substring(2));
					ta.setWidthInTable(colWidth);
					getSettings().addObservationTableAttributes(ta.getTargetCode(), attId.substring(2));
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Each attribute sits at a fixed row, read one after another. Rows only exist from certain
	 * versions: barcode from 4, longtext1/2 from 7, assessment from 4. Each such row shifts every
	 * row after it down by one.
	 */
	private void loadAttributeVisibilityOldVersion(Sheet sheet, int fileversion, boolean hasGroups,
			boolean hasContacts) {
		int row = -1;
		try {
			Properties propsProject = new Properties();
			row = 7;

			// Objekt
			getSettings().getLocationAttribute("group")
					.setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)) || hasGroups);
			getSettings().getLocationAttribute("text1").setLabel(getCellValue(sheet, row, 2, "Text 1"));
			getSettings().getLocationAttribute("text1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("text2").setLabel(getCellValue(sheet, row, 2, "Text 2"));
			getSettings().getLocationAttribute("text2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			// fileversion 4
			if (fileversion >= 4) {
				getSettings().getLocationAttribute("barcode").setLabel(getCellValue(sheet, row, 2, "QR-Code"));
				getSettings().getLocationAttribute("barcode")
						.setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			}
			getSettings().getLocationAttribute("list1").setLabel(getCellValue(sheet, row, 2, "Liste 1"));
			getSettings().getLocationAttribute("list1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("list2").setLabel(getCellValue(sheet, row, 2, "Liste 2"));
			getSettings().getLocationAttribute("list2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("icon").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("documents").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("size").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("quantity").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			// Only "auto" turns individual numbering off. An empty or other value turns it on.
			propsProject.setProperty("attribute.locnumber.individual",
					!"auto".equalsIgnoreCase(getCellValue(sheet, row++, 3)) ? "yes" : "no");

			// Beobachtung
			row = 7;
			getSettings().getObservationAttribute("text1").setLabel(getCellValue(sheet, row, 6, "Text 1"));
			getSettings().getObservationAttribute("text1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text2").setLabel(getCellValue(sheet, row, 6, "Text 2"));
			getSettings().getObservationAttribute("text2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text3").setLabel(getCellValue(sheet, row, 6, "Text 3"));
			getSettings().getObservationAttribute("text3").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text4").setLabel(getCellValue(sheet, row, 6, "Text 4"));
			getSettings().getObservationAttribute("text4").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			if (fileversion >= 7) {
				getSettings().getObservationAttribute("longtext1").setLabel(getCellValue(sheet, row, 6, "Langtext 1"));
				getSettings().getObservationAttribute("longtext1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
				getSettings().getObservationAttribute("longtext2").setLabel(getCellValue(sheet, row, 6, "Langtext 2"));
				getSettings().getObservationAttribute("longtext2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			}
			getSettings().getObservationAttribute("quantity").setLabel(getCellValue(sheet, row, 6, "Menge"));
			getSettings().getObservationAttribute("quantity").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list1").setLabel(getCellValue(sheet, row, 6, "Liste 1"));
			getSettings().getObservationAttribute("list1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list2").setLabel(getCellValue(sheet, row, 6, "Liste 2"));
			getSettings().getObservationAttribute("list2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list3").setLabel(getCellValue(sheet, row, 6, "Liste 3"));
			getSettings().getObservationAttribute("list3").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			if (fileversion >= 4) {
				getSettings().getObservationAttribute("assessment").setLabel(getCellValue(sheet, row, 6, "Risiko"));
				getSettings().getObservationAttribute("assessment").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			}
			getSettings().getObservationAttribute("responsible").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("duedate").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("done").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("measure").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("documents").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));

			// The same cell, default "b", drives both flags. "b" selects observation images, "g"
			// location images, and any other value clears both.
			getSettings().setImageForObservation("b".equalsIgnoreCase(getCellValue(sheet, 7, 10, "b")));
			getSettings().setImageForLocation("g".equalsIgnoreCase(getCellValue(sheet, 7, 10, "b")));

			project.setProjectProperties(propsProject);
			app.setConfiguration(propsProject);

		} catch (Exception e) {
			// row holds the row being read when the error occurs, which helps locate the faulty
			// cell.
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName()
					+ ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}

	private void saveSettings(Workbook wb) {
		// The German sheet name is tried first and "Settings" is the fallback. If neither sheet
		// exists, nothing is written.
		Sheet sheet = wb.getSheet("Einstellungen");
		if (sheet == null)
			sheet = wb.getSheet("Settings");
		if (sheet != null) {
			writeFileVersionToSheet(sheet);

			// Cell positions here must match those read in loadSettings for files of version 12
			// and later. Moving a cell on one side only breaks the round trip.
			int idx = Integer.parseInt(project.getProjectProperty("attribute.locnumber.scheme", "0"));
			getCell(sheet, 7, 3).setCellValue(idx);
			// Writes "manual" or "auto". The loader maps both "manual" and a plain "x" to "yes".
			getCell(sheet, 9, 3).setCellValue(
					"yes".equalsIgnoreCase(project.getProjectProperty("attribute.locnumber.individual", "no")) ? "manual" : "auto");

			getCell(sheet, 10, 3).setCellValue(app.getSettings().getDisplayHideDoneTask());
			getCell(sheet, 11, 3).setCellValue(app.getSettings().getShowBuildingsInLocList() ? "X" : "");

			getCell(sheet, 13, 3).setCellValue(app.getSettings().getDoCreateNewObservationWithLocation() ? "X" : "");
			getCell(sheet, 15, 3).setCellValue(app.getSettings().getDoAutoGenerateEvent() ? "X" : "");

			getCell(sheet, 19, 3).setCellValue(getSettings().getImageUploadSize());
			getCell(sheet, 20, 3).setCellValue(getSettings().getImageUploadQuality());
			// "B" or "G" is read back case-insensitively at the same cell.
			getCell(sheet, 21, 3).setCellValue(getSettings().getImageForObservation() ? "B" : "G");
			getCell(sheet, 22, 3).setCellValue(getSettings().getImageKeepOriginal() ? "X" : "");

			getCell(sheet, 32, 3).setCellValue(getSettings().getDisplayLabelAttribute());
			getCell(sheet, 33, 3).setCellValue(getSettings().getDisplayLabelNumber() ? "X" : "");
			getCell(sheet, 34, 3).setCellValue(getSettings().getDisplayMoveIconWithLabel() ? "X" : "");
			Point pt = getSettings().getDisplayLabelOffset();
			// Written as "x,y", the format loadSettings splits on the comma. A null offset is
			// written as an empty cell.
			getCell(sheet, 35, 3).setCellValue(pt == null ? "" : pt.getX() + "," + pt.getY());
			getCell(sheet, 37, 3).setCellValue(getSettings().getDisplayPointSize());
			getCell(sheet, 38, 3).setCellValue(getSettings().getDisplayColorPoint());
			getCell(sheet, 39, 3).setCellValue(getSettings().getDisplayColorPointSelected());
			getCell(sheet, 40, 3).setCellValue(getSettings().getDisplayColorSetting());
			getCell(sheet, 41, 3).setCellValue(getSettings().getDisplayFontSize());
			getCell(sheet, 42, 3).setCellValue(getSettings().getDisplayLineSize());
			getCell(sheet, 46, 3).setCellValue(getSettings().getDisplayIconSize());
			getCell(sheet, 47, 3).setCellValue(getSettings().getDisplayColorOption().toStringDefinition());

			getCell(sheet, 54, 2).setCellValue(getSettings().getTerm(Term.StatusOffen));
			getCell(sheet, 55, 2).setCellValue(getSettings().getTerm(Term.StatusErledigt));
			getCell(sheet, 57, 2).setCellValue(getSettings().getTerm(Term.TypMangel));
			getCell(sheet, 58, 2).setCellValue(getSettings().getTerm(Term.TypAufgabe));
			getCell(sheet, 59, 2).setCellValue(getSettings().getTerm(Term.TypKontrolle));
			getCell(sheet, 60, 2).setCellValue(getSettings().getTerm(Term.TypInformation));
			getCell(sheet, 62, 2).setCellValue(getSettings().getTerm(Term.TextNoEvent));
			getCell(sheet, 63, 2).setCellValue(getSettings().getTerm(Term.TextNoImage));
			getCell(sheet, 64, 2).setCellValue(getSettings().getTerm(Term.TextNoContent));
			getCell(sheet, 66, 2).setCellValue(getSettings().getTerm(Term.NewEventTitle));
		}
	}

	private void loadSettings(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		// Unlike loadAttributeVisibility, no version check rejects the file here.
		fileversion = getFileVersion(sheet, fileversion);

		if (fileversion <= 11) {
			loadSettingsOldVersion(sheet, fileversion);
			return;
		}

		project.setProjectProperty("attribute.locnumber.scheme", getCellValue(sheet, 7, 3));
		// saveSettings writes "manual" or "auto"
		String locNumberMode = getCellValue(sheet, 9, 3);
		project.setProjectProperty("attribute.locnumber.individual",
				"x".equalsIgnoreCase(locNumberMode) || "manual".equalsIgnoreCase(locNumberMode) ? "yes" : "no");

		// Settings gated by version keep their current value when the file is older: version 17
		// for hiding done tasks, 19 for auto events, 18 for the new-event title, 14 for the colour
		// option.
		if (fileversion >= 17)
			getSettings().setDisplayHideDoneTask(getCellValueInt(sheet, 10, 3, 2));
		getSettings().setShowBuildingsInLocList("x".equalsIgnoreCase(getCellValue(sheet, 11, 3)));

		getSettings().setDoCreateNewObservationWithLocation("x".equalsIgnoreCase(getCellValue(sheet, 13, 3)));
		if (fileversion >= 19)
			getSettings().setDoAutoGenerateEvent("x".equalsIgnoreCase(getCellValue(sheet, 15, 3)));

		getSettings().setImageUploadSize(getCellValueInt(sheet, 19, 3, 2000));
		// Quality is clamped to 0.1..1, so 1.5 becomes 1 and 0 becomes 0.1. An empty cell gives
		// 0.8.
		getSettings().setImageUploadQuality(Math.max(0.1f, Math.min(getCellValueFloat(sheet, 20, 3, 0.8f), 1)));
		getSettings().setImageForObservation("b".equalsIgnoreCase(getCellValue(sheet, 21, 3, "b")));
		// Same rule as the old layout, read from row 21.
		getSettings().setImageForLocation("g".equalsIgnoreCase(getCellValue(sheet, 21, 3, "b")));
		getSettings().setImageKeepOriginal("x".equalsIgnoreCase(getCellValue(sheet, 22, 3, "")));

		getSettings().setDisplayLabelAttribute(getCellValue(sheet, 32, 3));
		getSettings().setDisplayLabelNumber("x".equalsIgnoreCase(getCellValue(sheet, 33, 3)));
		getSettings().setDisplayMoveIconWithLabel("x".equalsIgnoreCase(getCellValue(sheet, 34, 3)));
		String labeloffset = getCellValue(sheet, 35, 3, "");
		if ("".equals(labeloffset)) {
			getSettings().setDisplayLabelOffset(null);
		} else {
			String[] labeloffsetKoord = labeloffset.split(",");
			// A value without exactly two comma-separated parts leaves the previous offset
			// unchanged.
			if (labeloffsetKoord.length == 2) {
				Point p = new Point(Double.parseDouble(labeloffsetKoord[0]), Double.parseDouble(labeloffsetKoord[1]));
				getSettings().setDisplayLabelOffset(p);
			}
		}
		getSettings().setDisplayPointSize(getCellValueInt(sheet, 37, 3, 4));
		getSettings().setDisplayColorPoint(getCellValue(sheet, 38, 3));
		getSettings().setDisplayColorPointSelected(getCellValue(sheet, 39, 3));
		getSettings().setDisplayColorSetting(getCellValueInt(sheet, 40, 3, 0));
		getSettings().setDisplayFontSize(getCellValueInt(sheet, 41, 3, 12));
		getSettings().setDisplayLineSize(getCellValueInt(sheet, 42, 3, 4));
		getSettings().setDisplayIconSize(getCellValueInt(sheet, 46, 3, 4));
		if (fileversion >= 14) {
			getSettings().setDisplayColorOption(ColorOption.fromString(getCellValue(sheet, 47, 3)));
		} else {

			// Older files keep label colours in rows 43 to 45. The transparency mark only picks
			// the option kind; background and text colours are set in both cases.
			Color labelBackground = ThemisUtil.getColorFromString(getCellValue(sheet, 43, 3));
			Color labelText = ThemisUtil.getColorFromString(getCellValue(sheet, 45, 3));
			boolean labelTransparent = "x".equalsIgnoreCase(getCellValue(sheet, 44, 3));

			ColorOption co;
			if (labelTransparent) {
				co = new ColorOption("Transparent");
			} else {
				co = new ColorOption("Feste Farbe", labelBackground.getRGB());
			}
			co.setColor(labelBackground.getRGB());
			co.setForegroundColor(labelText.getRGB());
			getSettings().setDisplayColorOption(co);
		}

		Properties propsProject = new Properties();
		getSettings().setTerm(Term.StatusOffen, getCellValue(sheet, 54, 2));
		getSettings().setTerm(Term.StatusErledigt, getCellValue(sheet, 55, 2));
		getSettings().setTerm(Term.TypMangel, getCellValue(sheet, 57, 2));
		getSettings().setTerm(Term.TypAufgabe, getCellValue(sheet, 58, 2));
		getSettings().setTerm(Term.TypKontrolle, getCellValue(sheet, 59, 2));
		getSettings().setTerm(Term.TypInformation, getCellValue(sheet, 60, 2));
		getSettings().setTerm(Term.TextNoEvent, getCellValue(sheet, 62, 2));
		getSettings().setTerm(Term.TextNoImage, getCellValue(sheet, 63, 2));
		getSettings().setTerm(Term.TextNoContent, getCellValue(sheet, 64, 2));
		if (fileversion >= 18)
			getSettings().setTerm(Term.NewEventTitle, getCellValue(sheet, 66, 2));

		project.setProjectProperties(propsProject);

	}

	/**
	 * Key rows run from row 7 until the key column is empty. Unknown keys are skipped one row at a
	 * time.
	 */
	private void loadSettingsOldVersion(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		int row = -1;
		try {
			Properties propsProject = new Properties();
			row = 7;
			for (String setting = getCellValue(sheet, row, 1); setting != null
					&& !"".equals(setting); setting = getCellValue(sheet, row, 1)) {
				switch (setting) {
				case "LOC_NO":
					int idx = 0;
					// LOC_NO covers three rows and the last marked one wins, so a mark in the
					// second row gives scheme "1". With no mark the scheme is 0.
					for (int ii = 0; ii < 3; ii++) {
						if ("x".equalsIgnoreCase(getCellValue(sheet, row + ii, 3)))
							idx = ii;
					}
					propsProject.setProperty("attribute.locnumber.scheme", Integer.toString(idx));
					// Together with the step below, this moves past all three LOC_NO rows.
					row += 2;
					break;
				case "PLAN_LBL":
					String lblSetting = getCellValue(sheet, row, 4);
					propsProject.setProperty("project.plan.label", lblSetting);
					break;
				case "PLAN_LBL_NO":
					propsProject.setProperty("project.plan.label-number",
							"x".equalsIgnoreCase(getCellValue(sheet, row, 3)) ? "yes" : "no");
					break;
				case "PERM_TEMPLATE":
					app.getSettings().setPermissionEditTemplates(getCellValue(sheet, row, 4));
					break;
				}
				row += 1;
			}
			// from fileversion 9, the terms are in the sheet
			if (fileversion >= 9) {
				// Terms start at row 23 with one blank row between groups: status at 23–24, types
				// at 26–29, the no-event text at 31.
				row = 23;
				getSettings().setTerm(Term.StatusOffen, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.StatusErledigt, getCellValue(sheet, row++, 2));
				row++;
				getSettings().setTerm(Term.TypMangel, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypAufgabe, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypKontrolle, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypInformation, getCellValue(sheet, row++, 2));
				row++;
				getSettings().setTerm(Term.TextNoEvent, getCellValue(sheet, row++, 2));
			}

			project.setProjectProperties(propsProject);
			app.setConfiguration(propsProject);

		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName()
					+ ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}
}
