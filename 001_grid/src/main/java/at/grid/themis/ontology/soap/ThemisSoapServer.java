/*
 * Publishes the echo and observation implementations as SOAP endpoints under one address and port,
 * and keeps each endpoint so that stop can take them down again. Before start has been called the
 * endpoint list is empty and stop does nothing.
 */
package at.grid.themis.ontology.soap;

import at.grid.themis.ontology.soap.echo.SoapEchoServiceImpl;
import at.grid.themis.ontology.soap.observation.SoapObservationServiceImpl;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;

public class ThemisSoapServer {
    public static final String DEFAULT_ADDRESS = "http://localhost";
    public static final int DEFAULT_PORT = 8888;
    private final String address;
    private final int port;
    private final ArrayList<Endpoint> endpoints = new ArrayList<>();

    public ThemisSoapServer(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public ThemisSoapServer() {
        this(DEFAULT_ADDRESS, DEFAULT_PORT);
    }

    public void start() {
        publish(new SoapEchoServiceImpl());
        publish(new SoapObservationServiceImpl());
    }

    private void publish(Object service) {
        Endpoint endpoint = Endpoint.publish(address + ":" + port + "/" + service.getClass().getInterfaces()[0].getSimpleName() + "/", service);
        endpoints.add(endpoint);
    }

    public void stop() {
        // The list is not cleared, so a second stop finds every endpoint unpublished and skips it.
        for (Endpoint endpoint : endpoints) {
            if (endpoint.isPublished()) endpoint.stop();
        }
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
