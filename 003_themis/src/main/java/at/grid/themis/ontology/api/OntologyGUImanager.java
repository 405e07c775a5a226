package at.grid.themis.ontology.api;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

public class OntologyGUImanager
{
    ThemisApplication app;

    public OntologyGUImanager(ThemisApplication app)
    {

        this.app=app;
    }

    public void setTitle()
    {

    }

    /**
     * Title form: "THEMIS <version> (<license text>) - <window text>", plus " '<folder name>'"
     * when a project is open. getProject() supplies the resource texts even when no project is
     * open, so it must be non-null.
     */
    public final String getWindowTitle()
    {

        String versioninfo="THEMIS "+ThemisProject.VERSION;
        String licenseinfo="";

        // These are exact-level checks. NONE and APP get their own texts, and every other level
        // shows the professional text.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
        {
            licenseinfo=app.getProject().getResourceText("license.nolicense", app.getLocale());
        }
        else if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP))
        {
            licenseinfo=app.getLicense().getProductEdition();
            // An APP-level license that also holds a full license gets a suffix added to the
            // edition name.
            if (app.getLicense().hasLicenseFull())
            {
                licenseinfo+=" - temporär eingeschränkt";
            }
        }
        else {

            licenseinfo=app.getProject().getResourceText("license.professional", app.getLocale());

        }

        String frametitle;
        if (app.isProjectOpen())
        {
            frametitle=versioninfo+" ("+licenseinfo+") - "+app.getProject().getResourceText("app.core.window.project", app.getLocale())+" '"+app.getProject().getProjectFolder().getName()+"'";
        }
        else
        {
            frametitle=versioninfo+" ("+licenseinfo+") - "+app.getProject().getResourceText("app.core.window.no-project", app.getLocale());
        }
        return frametitle;

    }

}
