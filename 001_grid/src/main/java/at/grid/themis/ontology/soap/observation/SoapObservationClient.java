/*
 * Typed client for the observation service; getXml passes an element id to the server and returns
 * the XML string it sends back.
 */
package at.grid.themis.ontology.soap.observation;

import at.grid.themis.ontology.soap.ThemisSoapClient;

import java.net.MalformedURLException;

public class SoapObservationClient extends ThemisSoapClient<SoapObservationService> {

    public SoapObservationClient(String address, int port) throws MalformedURLException {
        super(address, port, SoapObservationService.class);
    }


    public String getXml(long id) {
        return service.getXml(id);
    }

}
