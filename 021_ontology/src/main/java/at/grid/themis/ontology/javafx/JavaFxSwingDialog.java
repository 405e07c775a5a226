/*
 * Hosts a JavaFX node inside a modal Swing dialog through a JFXPanel, takes its title from project
 * resource texts and remembers its size per dialog code. The constructor creates the panel and
 * queues creation of the root VBox and scene on the JavaFX thread. setContent queues the content
 * into that root, and show builds and opens the Swing window. Closing the window calls close,
 * which stores the current size under the dialog code and disposes the window. setParentFrame and
 * setResizeable only take effect if called before show.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.ImageHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class JavaFxSwingDialog
	{
		/**
		 * Key for both the title lookup and the stored window size. It may be null, which gives an
		 * empty title.
		 */
		final String	   dialogCode;
		private JDialog    swingDialog;
		private VBox       root;
		private Scene      scene;
		private JFXPanel   fxPanel;
		/**
		 * Stays the lower bound passed to setMinimumSize. currentSize is replaced in show by the
		 * size to open at.
		 */
		private Dimension minimumSize = new Dimension(400, 400);
		private Dimension currentSize = new Dimension(400, 400);
		private boolean   resizeable  = true;
		private Frame parentFrame = null;

		public JavaFxSwingDialog(String dialogCode, int minWidth, int minHeight)
		{
			this(dialogCode, new Dimension(minWidth, minHeight));
		}

		public JavaFxSwingDialog(String dialogCode, Dimension dim)
		{
			this.dialogCode = dialogCode;
			this.minimumSize.setSize(dim);

			// Creating a JFXPanel starts the JavaFX runtime if needed. Turning off implicit exit
			// keeps that runtime alive after the last JavaFX window closes, so later dialogs can
			// still use it.
			this.fxPanel = new JFXPanel();
			Platform.setImplicitExit(false);
			// root and scene stay null until this queued task runs, so getScene may return null
			// right after construction.
			Platform.runLater(() ->
			                  {
				                  this.root = new VBox();
				                  this.scene = new Scene(root);

				                  this.fxPanel.setScene(this.scene);
			                  });
		}

		public JavaFxSwingDialog setContent(Node content)
		{
			// Gives a JavaFxDialog a reference back to this wrapper before it is shown.
			if(content instanceof JavaFxDialog)
				((JavaFxDialog)content).setDialog(this);

			HBox.setHgrow(content, Priority.ALWAYS);
			VBox.setVgrow(content, Priority.ALWAYS);

			// Runnables queued with runLater run in order, so this runs after the constructor's
			// task, when root already exists. Clearing first means each call replaces the content
			// rather than adding to it.
			Platform.runLater(() ->
			                  {
				                  this.root.getChildren().clear();
				                  this.root.getChildren().add(content);
			                  });

			return this;
		}

		public void setDialogTitle(String t)
		{
			if(this.swingDialog!=null)
				this.swingDialog.setTitle(t);
		}

		public JavaFxSwingDialog setParentFrame(Frame f)
		{
			parentFrame = f;
			return this;
		}

		public synchronized void show()
		{
			String t="";

			if(dialogCode==null)
				t="";
			else
			{
				t = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
				// A result equal to the code is treated as no entry, and "dialog.<code>.title" is
				// tried next. If that result still contains both "dialog." and ".title", the raw
				// code is used, so for code "export" with neither key defined the title becomes
				// "export".
				if(dialogCode.equals(t)) {
					t = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
					if(t.contains("dialog.") && t.contains(".title"))
					  t = dialogCode;
				}
			}

			// Application modality makes setVisible(true) below block until the dialog is closed,
			// so show returns only after closing.
			this.swingDialog = new JDialog(parentFrame, t, Dialog.ModalityType.APPLICATION_MODAL);
			this.swingDialog.setResizable(resizeable);
			this.swingDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			this.swingDialog.addWindowListener(new WindowAdapter()
			                                   {
				                                   @Override
				                                   public void windowClosed(WindowEvent e)
				                                   {
					                                   close();
				                                   }
			                                   });

			try
			{
				// An IOException only leaves the dialog without its icon.
				Image image = ImageHelper.loadImage(JavaFxSwingDialog.class.getResource("/at/grid/themis/ontology/javafx/media/themis.gif"));
				this.swingDialog.setIconImage(image);
			}
			catch(IOException ignored) {}

			this.swingDialog.add(fxPanel);

			// The size to open at comes from ThemisUtil for this dialog code, given the minimum.
			// close writes the final size back under the same code.
			currentSize = ThemisUtil.getWindowSize(dialogCode, (int)minimumSize.getWidth(), (int)minimumSize.getHeight(), ThemisApplication.getInstance());
			this.swingDialog.setSize(currentSize);
			this.swingDialog.setPreferredSize(currentSize);
			this.swingDialog.setMinimumSize(minimumSize);

			this.swingDialog.setLocationRelativeTo(parentFrame);

			// pack sizes the window to its preferred size, which was just set to currentSize, so
			// packing keeps the stored size.
			this.swingDialog.pack();

			this.swingDialog.setVisible(true);
		}

		public JavaFxSwingDialog close()
		{
			ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX/Swing Dialog '" + this.dialogCode + "' ...");

			if(this.swingDialog!=null) {
        // The size is saved before dispose, while the window still has it.
        ThemisUtil.setWindowSize(dialogCode, this.swingDialog.getSize(), ThemisApplication.getInstance());
				this.swingDialog.dispose();
      }

			ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '" + this.dialogCode + "' closed");

			return this;
		}

		public Scene getScene()
		{
			return scene;
		}

		public JavaFxSwingDialog setResizeable(boolean resizeable)
		{
			this.resizeable  = resizeable;
			return this;
		}

		public boolean isShown()
		{
			return this.swingDialog!=null && this.swingDialog.isVisible();
		}

		public JFXPanel getFxPanel()
		{
			return fxPanel;
		}
	}
