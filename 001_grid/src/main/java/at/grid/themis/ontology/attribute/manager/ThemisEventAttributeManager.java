/*
 * Defines event attributes with letter E: title and date are marked always used, while time and
 * participants are only set used. All four carry fixed German labels.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisEventAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.EVENT, "title")
                .setLabel("Titel").setAlwaysUsed()
                , false);
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.DATE, ThemisAttribute.Target.EVENT, "date")
                .setLabel("Datum").setAlwaysUsed()
                , false);

        // Time is created as a TEXT attribute rather than a DATE, and participants as LONGTEXT.
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.EVENT, "time")
                .setLabel("Zeit").setUsed(true)
                , false);
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.LONGTEXT, ThemisAttribute.Target.EVENT, "participants")
                .setLabel("Teilnehmer").setUsed(true)
                , false);
    }

    @Override
    protected String getElementtype(){
        return "event";
    }

    @Override
    public String getLetter(){
        return "E";
    }
}
