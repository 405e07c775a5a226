/*
 * Holds a signer's name, the function they held when signing and an optional signature image, and
 * can write that image out as a JPEG file in the current project's temporary folder.
 */
package at.grid.themis.ontology.signature;

import at.grid.themis.ontology.ThemisApplication;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ThemisSignature {
	
	/**
	 * Name des Signaturgebers.
	 */
	private String name;
	
	/**
	 * Funktion, welche der Signaturgeber bei seiner Signatur bekleidet hat. 
	 */
	private String function;
	
	/**
	 * Das Signatur-Bild.
	 */
	private BufferedImage signature;
	
	public ThemisSignature() {
		// The no-argument form starts with an empty name, an empty function and no image, so
		// isEmpty returns true for it.
		this("", "");
	}
	
	public ThemisSignature(String name, String function) {
		this(name, function, null);
	}
	
	public ThemisSignature(String name, String function, BufferedImage signature) {
		this.name = name;
		this.function = function;
		this.signature = signature;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunction() {
		return function;
	}
	
	public boolean hasFunction() {
		return function != null && !"".equals(function);
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public BufferedImage getSignature() {
		return signature;
	}
	
	public boolean hasSignature() {
		return signature != null;
	}
	
	/**
	 * Each call builds a new file name from a random UUID in the project's temp folder, so
	 * repeated calls give separate files. When there is no image, or the write throws an
	 * IOException, the returned file has not been written.
	 */
	public File getSignatureFile() {
		File folder = ThemisApplication.getInstance().getProject().getTempfileLocation();
		String uuid = UUID.randomUUID().toString();
		File f = new File(folder, uuid+".jpg");
		try {
			if (signature != null)
				ImageIO.write(this.signature, "jpg", f);
		} catch (IOException e) {
		}
		return f;
	}

	public void setSignature(BufferedImage sig) {
		if (sig == null)
			this.signature = null;
		else {
			// Redraws the given image into a new image of the same width and height with type
			// TYPE_INT_RGB, so the field holds its own copy with no alpha channel.
			this.signature = new BufferedImage(sig.getWidth(), sig.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = this.signature.createGraphics();
			g2.drawImage(sig, 0, 0, null);
			g2.dispose();
		}
	}
	
	@Override
	public String toString() {
		// For example, name "A" and function "B" give "A (B)". An empty name shows "<kein Name>",
		// and an empty function adds nothing.
		return (this.name.isEmpty() ? "<kein Name>" : this.name)+("".equals(this.function) ? "" : " ("+this.function+")");
	}
	
	public boolean isEmpty() {
		return (this.name == null || "".equals(this.name)) && (this.function == null || "".equals(this.function)) && !hasSignature();
	}
	
}
