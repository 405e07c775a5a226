/*
 * Server side of the echo service, published by ThemisSoapServer, which returns the message with a
 * fixed prefix.
 */
package at.grid.themis.ontology.soap.echo;

import jakarta.jws.WebService;

@WebService(name = "SoapEchoService", portName = "SoapEchoService", serviceName = "SoapEchoService",
        endpointInterface = "at.grid.themis.ontology.soap.echo.SoapEchoService")
public class SoapEchoServiceImpl implements SoapEchoService {

    public SoapEchoServiceImpl() {
    }

    @Override
    public String echo(final String msg) {
        // A null message is appended as the text null.
        return "Echo from the server: " + msg;
    }
}
