/*
 * Declares the single echo operation shared by the published endpoint and the client proxy.
 */
package at.grid.themis.ontology.soap.echo;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

@WebService(name = "SoapEchoService", portName = "SoapEchoService", serviceName = "SoapEchoService")
public interface SoapEchoService {

    @WebMethod
    String echo(final String msg);
}
