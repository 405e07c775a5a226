/*
 * Serves observations as XML over SOAP by loading the requested element from the running
 * application's current project, on behalf of that project's user.
 */
package at.grid.themis.ontology.soap.observation;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

import jakarta.jws.WebService;

@WebService(name = "SoapObservationService", portName = "SoapObservationService", serviceName = "SoapObservationService",
        endpointInterface = "at.grid.themis.ontology.soap.observation.SoapObservationService")
public class SoapObservationServiceImpl implements SoapObservationService {
    /**
     * Application and project are read once, when the instance is created, so a project opened
     * later is not seen by this instance.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    public SoapObservationServiceImpl() {
    }

    @Override
    public String getXml(long id) {
        // An empty string comes back both when no project is set and when the id does not load a
        // CmsObservation, so a caller gets the same result in either case.
        String result = "";
        if (project == null) return result;

        CmsElement element = project.loadElement(id, project.getUser());
        if (element instanceof CmsObservation) {
            CmsObservation obs = (CmsObservation) element;
            result = obs.toXML();
        }
        return result;
    }
}
