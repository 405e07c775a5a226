/*
 * Handles drag-and-drop onto a component: it accepts every drop as a copy and passes the dropped
 * data to hooks that subclasses override. For each data flavor, dropAction can claim the raw data
 * first. File lists then go to the list hook and, if that declines, to the per-file hook once the
 * count, extension and folder rules are checked. Rejected files raise an error dialog but do not
 * stop the remaining files.
 */
package at.grid.themis.application.ui;

import at.grid.themis.application.api.Dialogs;
import at.grid.util.Util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ThemisDropTargetListener implements DropTargetListener {

	boolean allowMultipleFiles = false;
	boolean allowFolder = false;

	/**
	 * Allowed extensions, stored in lower case; an empty list accepts any extension.
	 */
	ArrayList<String> fileextensions = new ArrayList<String>();

	public ThemisDropTargetListener(boolean allowMultiple, boolean allowFolder) {
		this.allowMultipleFiles = allowMultiple;
		this.allowFolder = allowFolder;
	}

	public ThemisDropTargetListener(boolean allowMultiple, boolean allowFolder, String... ext) {
		this.allowMultipleFiles = allowMultiple;
		this.allowFolder = allowFolder;
		for (String e : ext) {
			this.fileextensions.add(e.toLowerCase());
		}
	}

	abstract public void dropFileAction(File file, DropTargetDropEvent event);

	/**
	 * Return true to take over a whole file list; the default false makes drop check each file and
	 * hand it over in turn.
	 */
	public boolean dropFileAction(List<File> files, DropTargetDropEvent event) {
		return false;
	}
	
	public boolean dropAction(Object transferData, DropTargetDropEvent event) {
		return false;
	}

	// implementation of DnD interface
	@Override
	public void drop(DropTargetDropEvent event) {

		// Exceptions per flavor are caught so the drop itself still completes.
		event.acceptDrop(DnDConstants.ACTION_COPY);
		Transferable transferable = event.getTransferable();
		DataFlavor[] flavors = transferable.getTransferDataFlavors();

		for (DataFlavor flavor : flavors) {
			try {
				Object transferData = transferable.getTransferData(flavor);

				// A true result skips file handling for this flavor only; later flavors are still
				// offered.
				if (dropAction(transferData, event)) {
					// dropAction did handle the drop action --> don't process anything more
				} else {

					// see if this is a file list
					if (flavor.isFlavorJavaFileListType()) {

						List<File> files = (List<File>) transferData;

						// When multiple files are not allowed, a list of two or more ends the drop
						// as failed before any file is handled; an empty list passes.
						if (allowMultipleFiles || files.size() <= 1) {
							if (!dropFileAction(files, event)) {
								for (File f : files) {
									if (fileextensions.isEmpty() || (fileextensions.contains(Util.getFileExtension(f).toLowerCase()))) {
										if (allowFolder || f.isFile()) {
											dropFileAction(f, event);
										} else {
											Dialogs.getInstance().showErrorDialog("error.no-file-or-not-allowed");
										}
									} else {
										Dialogs.getInstance().showErrorDialog("error.file-type-not-supported");
									}
								}
							}
						} else {
							event.dropComplete(false);
							Dialogs.getInstance().showErrorDialog("error.drop-only-single-file");
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		event.dropComplete(true);
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
	}

	@Override
	public void dragExit(DropTargetEvent event) {
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
	}

}
