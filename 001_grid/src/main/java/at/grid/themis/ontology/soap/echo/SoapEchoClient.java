/*
 * Typed client for the echo service: the superclass builds the proxy from SoapEchoService, and
 * echo hands the message straight to it.
 */
package at.grid.themis.ontology.soap.echo;

import at.grid.themis.ontology.soap.ThemisSoapClient;

import java.net.MalformedURLException;

public class SoapEchoClient extends ThemisSoapClient<SoapEchoService> {

    public SoapEchoClient(String address, int port) throws MalformedURLException {
        super(address, port, SoapEchoService.class);
    }

    public String echo(String msg) {
        return service.echo(msg);
    }

}
