/*
 * Describes contact attributes with the element type company and letter K: a name marked always
 * used and an email set used, both with fixed labels.
 */
package at.grid.themis.ontology.attribute.manager;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class ThemisContactAttributeManager extends ThemisAttributeManager {
    @Override
    protected void initialiseSpecific() {
        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.CONTACT, "name")
                .setLabel("Name").setAlwaysUsed()
                , false);

        addAttribute(ThemisAttribute.create(ThemisAttribute.Type.TEXT, ThemisAttribute.Target.CONTACT, "email")
                .setLabel("E-Mail").setUsed(true)
                , false);
    }

    @Override
    protected String getElementtype(){
        return "company";
    }

    @Override
    public String getLetter(){
        return "K";
    }
}
