/*
 * Builds a typed SOAP proxy for one service interface while the object is being constructed, so
 * the public service field is ready as soon as the constructor returns. Both the WSDL location and
 * the qualified service name are derived from the interface's simple name. Subclasses bind T to
 * one service interface and forward their calls to service.
 */
package at.grid.themis.ontology.soap;

import jakarta.xml.ws.Service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public class ThemisSoapClient<T> {
    public static final String DEFAULT_ADDRESS = "http://localhost";
    public static final int DEFAULT_PORT = 8888;
    private final String address;
    private final int port;
    private final Class<T> clazz;
    public final T service;

    /**
     * Service.create reads the WSDL here, so the server must already be running, and a bad address
     * fails at construction rather than on the first call.
     */
    public ThemisSoapClient(String address, int port, Class clazz) throws MalformedURLException {
        this.address = address;
        this.port = port;
        this.clazz = clazz;

        service = createService();
    }

    public ThemisSoapClient(Class clazz) throws MalformedURLException {
        this(DEFAULT_ADDRESS, DEFAULT_PORT, clazz);
    }

    private T createService() throws MalformedURLException {
        URL url = new URL(address + ":" + port + "/" + clazz.getSimpleName() + "/" + clazz.getSimpleName() + "?wsdl");
        String domain = "vendor.example";
        // The namespace is built from a fixed domain, and the local part is the interface name;
        // together they must name a service declared in the fetched WSDL, or getPort cannot build
        // the proxy.
        QName qName = new QName("http://" + domain + "/", clazz.getSimpleName());
        return Service.create(url, qName).getPort(clazz);
    }

    /**
     * Reverses dotted segments, e.g. at.grid.themis gives .at, then .grid.at, then
     * .themis.grid.at, and the leading dot is cut to leave themis.grid.at.
     */
    private static String reversePackage(String packageName) {
        String result = "";
        String[] tokens = packageName.split("\\.");
        for (String token : tokens) {
            result = "." + token + result;
        }

        if (result.startsWith(".")) result = result.substring(1);

        return result;
    }

}
