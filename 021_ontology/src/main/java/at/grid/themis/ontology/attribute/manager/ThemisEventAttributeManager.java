/*
 * Sets up the fixed attributes of the event element type: a title text and a date, both marked
 * always used, and a time text marked used. The type reports itself as "event" with the letter
 * "E".
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisEventAttributeManager extends ThemisAttributeManager {


  @Override
  protected void initialiseSpecific() {
    // Each attribute is created and configured through chained setters before addAttribute
    // receives it, and all three are added with false as the second argument.
    addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.EVENT, "title")
      .setLabel("Titel").setAlwaysUsed(),false);
    addAttribute(ThemisAttribute.create(ThemisAttribute.Type.DATE, ThemisAttribute.Target.EVENT, "date")
      .setLabel("Datum").setAlwaysUsed(),false);
    addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.EVENT, "time")
      .setLabel("Zeit").setUsed(true),false);
    
  }

  @Override
  protected String getElementtype() {
    return "event";
  }

  @Override
  public String getLetter() {
    return "E";
  }

  
  
}
