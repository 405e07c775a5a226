/*
 * Builds a drop event that tests can hand straight to a drop target's listener, with no real drag
 * behind it. The event carries one file as a Java file list and offers copy both as its drop
 * action and as its source actions. acceptDrop and dropComplete are overridden to do nothing,
 * because no drag session exists to answer them.
 */
package at.grid.themis;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/** The drop event a component's drop target gets when one file is dragged onto it from the file manager. */
public final class TestDrops {

    private TestDrops() {
    }

    public static DropTargetDropEvent fileDrop(DropTarget target, File f, Point at) {
        Transferable t = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                // The one-file list is returned for any flavor asked for; only javaFileListFlavor
                // is advertised.
                return List.of(f);
            }
        };
        // getTransferable is overridden so the event hands out this transferable instead of asking
        // the drop target context for one.
        return new DropTargetDropEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return t;
            }

            @Override
            public void acceptDrop(int dropAction) {
            }

            @Override
            public void dropComplete(boolean success) {
            }
        };
    }
}
