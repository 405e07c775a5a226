/*
 * Holds one on/off switch per kind of project content plus a list of element type names kept
 * without duplicates. reset turns most switches off and empties the type list, returning the same
 * object so further calls can be chained. loadReportTemplate adds the two report element types to
 * that list.
 */
package at.grid.themis.ontology;

import java.util.ArrayList;

public class ThemisFileSpecification {
  public ThemisFileSpecificationDetail relevantPlans = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail templates = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail documents = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail relevantDocuments = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail images = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail contacts = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail icons = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail keytables = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail trash = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail filter = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail forms = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail reportTemplates = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail settings = new ThemisFileSpecificationDetail();
  public ThemisFileSpecificationDetail project = new ThemisFileSpecificationDetail();

  public ThemisFileSpecificationDetail event = new ThemisFileSpecificationDetail();

  private ArrayList<String> elementtypes = new ArrayList<String>();

  /**
   * Turns thirteen of the fifteen switches off; relevantPlans and event keep their current state.
   * Because this is returned, new ThemisFileSpecification().reset().images.setWith() resets and
   * then switches images back on in one expression.
   */
  public ThemisFileSpecification reset() {
    project.setWithout();
    keytables.setWithout();
    contacts.setWithout();
    trash.setWithout();
    filter.setWithout();
    forms.setWithout();
    settings.setWithout();
    images.setWithout();
    templates.setWithout();
    icons.setWithout();
    documents.setWithout();
    relevantDocuments.setWithout();
    reportTemplates.setWithout();
    elementtypes.clear();
    return this;
  }

  /**
   * A name is added only once: contains compares with equals, so adding "report" twice leaves a
   * single entry, and each lookup scans the whole list.
   */
  public void addElementtype(String type) {
    if (!elementtypes.contains(type)) {
      elementtypes.add(type);
    }
  }

  /**
   * Repeated calls change nothing, since addElementtype skips names already present.
   */
  public void loadReportTemplate() {
    addElementtype("report");
    addElementtype("reporttable");
  }

}
