/*
 * Checks that EndpointSet publishes each endpoint on a JDK HttpServer under its name. Basic
 * authentication applies where an authenticator is given and none where it is null. Each call
 * posts a hand-written SOAP request to the greet operation and reads the reply.
 */
package com.dordalio.base.wsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

public class EndpointSetTest {

    @WebService
    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    public void publishesEachEndpointBehindItsAuthenticator() throws Exception {
        // Binding the loopback address with port 0 lets the system pick a free port, which is read
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        EndpointSet endpointSet = new EndpointSet();
        endpointSet.add("secured", Endpoint.create(new Greeter()), new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return "ann".equals(username) && "secret".equals(password);
            }
        });
        endpointSet.add("open", Endpoint.create(new Greeter()), null);
        // Publishing happens before start, so both contexts exist when the first request arrives.
        endpointSet.publish(server);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Without credentials the secured endpoint answers 401.
            assertEquals(401, call(base + "secured", null).getResponseCode());
            HttpURLConnection secured = call(base + "secured", "ann:secret");
            assertEquals(200, secured.getResponseCode());
            assertTrue(read(secured.getInputStream()).contains("<return>hello bob</return>"));
            // The open endpoint gives the same reply without any Authorization header.
            HttpURLConnection open = call(base + "open", null);
            assertEquals(200, open.getResponseCode());
            assertTrue(read(open.getInputStream()).contains("<return>hello bob</return>"));
        } finally {
            // Stops at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    private static HttpURLConnection call(String url, String credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // A SOAP 1.1 request carries a SOAPAction header; the empty quoted value names no action.
        connection.setRequestProperty("SOAPAction", "\"\"");
        if (credentials != null) {
            // Basic authentication sends user:password encoded in Base64.
            connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The body uses the target namespace that JAX-WS derives by default from the package
            // of Greeter, and the default parameter name arg0.
            out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns:greet xmlns:ns=\"http://wsi.base.dordalio.com/\"><arg0>bob</arg0></ns:greet>"
                + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(InputStream in) throws Exception {
        // The try closes the stream once all bytes are read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
