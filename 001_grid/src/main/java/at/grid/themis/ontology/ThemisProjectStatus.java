/*
 * Gathers four kinds of upload issues: ids of missing uploads, unused files, file names to move,
 * and an error text per id. setUploadStatus() replaces all four with copies of another status's
 * entries, and hasUploadIssues() reports whether any remain.
 */
package at.grid.themis.ontology;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemisProjectStatus {
  
  // upload issues
  ArrayList<Long> uploadsMissing = new ArrayList<>();
  ArrayList<File> uploadsNotUsed = new ArrayList<>();
  ArrayList<String> uploadsToMove = new ArrayList<>();
  /**
   * Keyed by id, so a repeated id overwrites the earlier error and the count covers distinct ids,
   * while the lists keep duplicates.
   */
  HashMap<Long, String> uploadsErrors = new HashMap<>();
  
  
  //--------------------------------------------------------------------------------------------------------------
  // UPLOADS
  
  public void setUploadStatus(ThemisProjectStatus status){
    this.uploadsErrors.clear();
    this.uploadsErrors.putAll(status.uploadsErrors);
    this.uploadsNotUsed.clear();
    this.uploadsNotUsed.addAll(status.uploadsNotUsed);
    this.uploadsToMove.clear();
    this.uploadsToMove.addAll(status.uploadsToMove);
    this.uploadsMissing.clear();
    this.uploadsMissing.addAll(status.uploadsMissing);
  }
  
  public void addMissingUpload(long id){
    this.uploadsMissing.add(id);
  }
  public int countMissingUploads(){
    return this.uploadsMissing.size();
  }
  /**
   * Returns the live list, so changes made by the caller affect this status.
   */
  public ArrayList<Long> getMissingUploads(){
    return this.uploadsMissing;
  }
  
  public void addNotUsedUpload(File f){
    this.uploadsNotUsed.add(f);
  }
  public int countNotUsedUploads(){
    return this.uploadsNotUsed.size();
  }
  
  public void addMoveUpload(String fn){
    this.uploadsToMove.add(fn);
  }
  public int countMoveUploads(){
    return this.uploadsToMove.size();
  }
  
  public void addErrorUpload(long id, String error){
    this.uploadsErrors.put(id, error);
  }
  public int countErrorUploads(){
    return this.uploadsErrors.size();
  }
  
  
  public boolean hasUploadIssues(){
    // True as soon as any of the four collections has an entry.
    return this.uploadsErrors.size() + this.uploadsMissing.size()  + this.uploadsNotUsed.size() + this.uploadsToMove.size() > 0;
  }
  


}
