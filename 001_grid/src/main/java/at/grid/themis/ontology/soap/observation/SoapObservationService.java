/*
 * Declares the one operation the observation endpoint offers: fetching an element's XML by its
 * numeric id.
 */
package at.grid.themis.ontology.soap.observation;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

@WebService(name = "SoapObservationService", portName = "SoapObservationService", serviceName = "SoapObservationService")
public interface SoapObservationService {

    @WebMethod
    String getXml(long id);

}
