/*
 * Holds one image of a CMS element with its upload comment, detail value and vector drawings, and
 * keeps edits in memory until save() writes them back. The bitmap is read lazily from the image
 * file on the first getImage() or correction. Drawings are pulled from the project store whenever
 * an upload item is set or reset() runs. A correction replaces bitmap and drawings together, so
 * the drawings stay aligned with the pixels. Edits raise the changed flag, and only a save() that
 * gets past its item lookup clears it.
 */
package at.grid.themis.application.image;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class ImageReference {

  long idelement = -1L;
  CmsElement element = null;
  String imageInfo = "";
  String description = "";
  
  UploadItem uploadItem = null;
  String uploadItemComment = "";
  long uploadItemDetail = 0L;
  File imageFile = null;
  Dimension imageDim = null;
  ArrayList<SimpleGeometry> drawings = new ArrayList<SimpleGeometry>();
  BufferedImage bi = null;
  /**
   * Sticky dirty flag: edits only ever set it, and only save() clears it; reset() leaves it as it
   * is.
   */
  boolean changed = false;

  /**
   * The item's detail goes into the general constructor, which does not store it; setUploadItem
   * then copies comment and detail from the item and loads its stored drawings.
   */
  public ImageReference(CmsElement ele, UploadItem item) {
    this(ele, item.getFile(), item.getFileComment(), item.getUploadDetail(), item.getFileInfo(), item.getIdelement());
    setUploadItem(item);
  }
  
  /**
   * Upload item, file, dimension and bitmap objects are shared with the source. Drawings are
   * copied one by one with SimpleGeometry(geom, true), so edits to them do not reach the source.
   * element is not copied, and changed starts false.
   */
  public ImageReference(ImageReference ref) {
    this.idelement = ref.idelement;
    if (ref.imageInfo != null) this.imageInfo = new String(ref.imageInfo);
    if (ref.description != null) this.description = new String(ref.description);
    this.uploadItem = ref.uploadItem;
    if (ref.uploadItemComment != null) this.uploadItemComment = new String(ref.uploadItemComment);
    this.uploadItemDetail = ref.uploadItemDetail;
    this.imageFile = ref.imageFile;
    this.imageDim = ref.imageDim;
    this.bi = ref.bi;
    
    if (ref.drawings != null) {
      for (SimpleGeometry geom : ref.drawings) {
        drawings.add(new SimpleGeometry(geom, true));
      }
    }
    
  }
  
  /**
   * cat is accepted but not stored, and no drawings are loaded; until setUploadItem is called, the
   * comment and detail getters return null and -1.
   */
  public ImageReference(CmsElement ele, File imageFile, String imageComment, long cat, String imageInfo, long idelement) {
    this.imageFile = imageFile;
    this.imageInfo = imageInfo;
    this.idelement = idelement;
    this.uploadItemComment = imageComment;
    this.element = ele;
  }
  
  /**
   * Replaces the in-memory list with what the project stores for the upload item's id; without an
   * upload item the list is left empty.
   */
  private void loadDrawings() {
    // add already existing drawings
    this.drawings.clear();
    if (uploadItem != null) {
      this.drawings.addAll(ThemisApplication.getInstance().getProject().getDrawings(getUploadItem().getId()));
    }
  }
  
  /**
   * Existing ids are collected once, so a new geometry is skipped only if its id was already
   * listed; two new ones sharing an id are both added. Example: ids 1,2 plus new 2,3 gives 1,2,3.
   * changed is set even when nothing is added.
   */
  public void addNewDrawings(ArrayList<SimpleGeometry> newGeoms) {
    ArrayList<Long> geomIds = new ArrayList<Long>();
    for (SimpleGeometry geom : getDrawings()) geomIds.add(geom.getId());
    
    for (SimpleGeometry geom : newGeoms) {
      if (!geomIds.contains(geom.getId())) this.drawings.add(geom);
    }
    
    changed = true;
  }
  
  /**
   * Id of the last drawing in list order, not the largest id, or -1 when there are none.
   */
  public long getLastGeometryId() {
    if (drawings.isEmpty()) return -1L;
    
    ArrayList<SimpleGeometry> ds = getDrawings();
    return ds.get(ds.size()-1).getId();
  }
  
  public void clearDrawings() {
    this.drawings.clear();
    changed = true;
  }
  
  public ArrayList<SimpleGeometry> getDrawings() {
    return drawings;
  }
  
  /**
   * If several drawings share the id, the last one found is removed; changed is set even when none
   * matches.
   */
  public void removeDrawing(long id) {
    SimpleGeometry toBeRemoved = null;
    for (SimpleGeometry geom : getDrawings()) {
      if (geom.getId() == id) toBeRemoved = geom;
    }
    if (toBeRemoved != null) drawings.remove(toBeRemoved);
    changed = true;
  }
  @SuppressWarnings("static-access")
  public void applyImageCorrection(ImageCorrection corr) {
    // The bitmap is loaded first because a correction transforms pixels and drawings together; a
    // null result leaves both untouched.
    if (this.bi == null) this.loadImage();
    ImageCorrectionResult result = corr.apply(this.bi, this.getDrawings());
    if (result == null) return;
    this.bi = result.bi;
    // The list object itself is replaced, so a list obtained earlier from getDrawings() no longer
    // reflects this reference.
    this.drawings = result.drawings;
    
    changed = true;
  }
  
  public void save() {
    UploadItem elementItem = null;
    // Looks up the element's own copy of the upload item by id across all upload attributes; if
    // none is found, or element or uploadItem is null, nothing is written and changed stays set.
    if (element != null && uploadItem != null) {
      for (Object attObj : element.getUploadAttributes()) {
        UploadAttribute att = (UploadAttribute) attObj;
        elementItem = att.getUploadItemById(uploadItem.getId());
        if (elementItem != null) break;
      }
    }
    
    if (elementItem == null) return;
    
    ThemisApplication.getInstance().getProject().getLogger().fine("Saving image '"+this.imageFile.getName()+"' with "+drawings.size()+" drawings...");
    // save image file
    try {
      // The bitmap is written as JPEG over the image file only if it was loaded; a write error
      // shows a dialog and saving goes on with the drawings.
      if (bi != null) ImageIO.write(bi, "jpg", imageFile);
    } catch (IOException ex) {
      Dialogs.getInstance().showErrorDialog("error.image-file-write", ex);
    }
    
    // save drawings
    int count = 0;
    // uploadItem is always non-null here, since finding elementItem required it.
    if (uploadItem != null) {
      for (SimpleGeometry geom : drawings) {
        String wkt = geom.toWKT();

        // Each drawing is first updated by upload id and geometry id; zero affected rows means it
        // is not stored yet, so it is inserted with its type, colour and line width.
        count = ThemisApplication.getInstance().getProject().getDatastorage().executeUpdate("UPDATE tdtaDrawing SET geometry="+Util.toSqlString(wkt)+" WHERE idFileUpload = "+uploadItem.getId()+" AND idgeometry="+geom.getId(), true);
        
        if (count == 0) {
          // insert new drawing
          count = ThemisApplication.getInstance().getProject().getDatastorage().executeUpdate("INSERT INTO tdtaDrawing (idFileUpload, idGeometry, geometry, geometrytype, color, linewidth) VALUES ("+uploadItem.getId()+","+geom.getId()+",'"+geom.toWKT()+"',"+geom.getType()+","+geom.getDisplay().getColor().getRGB()+","+geom.getDisplay().getLinewidth()+")", true);
        }
        
      }
      
      // store update fileupload info (comment..)
      count = ThemisApplication.getInstance().getProject().getDatastorage().updateUploadItemInfos(getUploadItem().getId(), getUploadItemComment(), getUploaditemDetail());
      // Copy the saved comment and detail into the element's item so it matches what was stored.
      elementItem.setFileComment(getUploadItemComment());
      elementItem.setUploadDetail(getUploaditemDetail());
      
    }
    
    changed = false;
  }
  
  public ImageReference setDescription(String desc) {
    // Null-safe comparison; once changed is true it stays true, and the new value is stored either
    // way. Returns this for chaining.
    if (this.description == null) changed = changed || desc != null;
    else changed = changed || !this.description.equals(desc);
    this.description = desc;
    return this;
  }
  
  protected void loadImage() {
    try {
      // ImageIO.read returns null when no reader handles the file; an exception is only printed
      // and leaves bi at its previous value.
      this.bi = ImageIO.read(this.imageFile);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public long getIdElement() {
    return idelement;
  }
  
  public String getImageInfo() {
    return imageInfo;
  }
  
  public void setImageInfo(String s) {
    this.imageInfo = s;
  }
  
  public ImageReference setUploadItem(UploadItem item) {
    this.uploadItem = item;
    if (item != null) {
      this.uploadItemComment = item.getFileComment();
      this.uploadItemDetail = item.getUploadDetail();
    }
    loadDrawings();
    return this;
  }
  
  public String getUploadItemComment() {
    // Null while no upload item is set.
    if (hasUploadItem()) return this.uploadItemComment;
    else return null;
  }
  
  public void setUploadItemComment(String s) {
    // Ignored without an upload item; otherwise compared null-safely as in setDescription.
    if (this.hasUploadItem()) { 
      if (uploadItemComment == null) changed = changed || s != null;
      else changed = changed || !uploadItemComment.equals(s);
      this.uploadItemComment = s;
    }
  }
  
  public long getUploaditemDetail() {
    if (hasUploadItem()) {
      return uploadItemDetail;
    } else {
      return -1L;
    }
  }
  
  /**
   * Unlike setUploadItemDetail, this stores the value even without an upload item and leaves
   * changed untouched.
   */
  public void setUploadItemDetailNoChange(long id) {
    this.uploadItemDetail = id;
  }
  public void setUploadItemDetail(long id) {
    if (hasUploadItem()) {
      changed = changed||this.uploadItemDetail != id;
      this.uploadItemDetail = id;
    }
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public boolean hasUploadItem() {
    return uploadItem != null;
  }
  
  public UploadItem getUploadItem() {
    return this.uploadItem;
  }
  
  public File getImageFile() {
    return this.imageFile;
  }
      
  public boolean isChanged() {
    return changed;
  }
  
  public void reset() {
    // Discards unsaved pixel and drawing edits by rereading file and store, but does not clear
    // changed.
    loadImage();
    loadDrawings();
  }
  
  public BufferedImage getImage() {
    if (bi == null) this.loadImage();
    return this.bi;
  }
}
