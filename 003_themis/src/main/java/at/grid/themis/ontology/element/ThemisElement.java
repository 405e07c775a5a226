package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.Properties;

public abstract class ThemisElement extends CmsElement
{

  Properties props;
  protected ThemisApplication themis=ThemisApplication.getInstance();

  public ThemisElement()
  {

  }

   @Override
   public boolean save(boolean forcesave,boolean ignoreRelations)
  {

      // Saving is refused outright when the license level is exactly NONE.
      if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
      {         
         // This is taken before super.save so that hasChanged compares against the state before
         // saving.
         final String oldMD5=getMD5();
         if (super.save(forcesave,ignoreRelations))
         {
            // record the modified element to the current event
            // if changes were made
            if (hasChanged(oldMD5))
            {
               long eventId = getProject().getCurrentEventId();
               // The element is recorded only while a current event exists (id above 0), and only
               // when its content changed.
               if (eventId>0) getProject().getDatastorage().addEventReference(eventId, getId());
            }
            return(true);
         }
         else
         {
            return(false);
         }
      }
      else
      {
         ThemisLogger.logger.severe("Cannot save element, no license to edit content");
         return(false);
      }

  }

  @Override
  public void setAttributes(Properties props)
  {

    super.setAttributes(props);
    // Kept so setAttributesFromProperties can reapply them. Before any setAttributes call, that
    // method does nothing.
    this.props=props;

  }

  public void setAttributesFromProperties()
  {

    if (props!=null) setAttributes(props);

  }

  protected ThemisProject getProject()
  {

    return((ThemisProject)getApplication());

  }

  protected ThemisApplication getThemisApplication()
  {

    return(ThemisApplication.getInstance());

  }
  
  /**
   * Formatiert die UUID und alle sichtbaren Datenfelder (ohne Typ 17) in Abschnitte
   * und erzeugt einen String mit diesen Informationen.
   */
  public String toFormattedString()
  {
    StringBuilder sb=new StringBuilder();
    // Example: element code "event" and attribute "title" give "##event.title##", with the value
    // on the next line. Hidden attributes and type 17 are skipped.
    sb.append("##").append(getElementcode()).append(".").append("uuid").append("##").append("\n").append(getUUID().toString()).append("\n");
    for (CmsAttribute att:getDataAttributes())
    {
      if (att.isOfType(CmsAttribute.SECTION) || att.isHidden()) continue;
      sb.append("##").append(getElementcode()).append(".").append(att.getCode()).append("##").append("\n");
      sb.append(att.getValue()).append("\n");
    }
    return(sb.toString());
  }

}
