/*
 * Registers two photon actions and checks, through a real HTTP round trip, that a redirect on a
 * first visit reaches its target. `/t/web/go` redirects with a static `mode`, and `/t/web/view`
 * copies that `mode` into `greet.name` and renders `/hello.html`. An embedded Jetty serves
 * `src/main/webapp` on a free loopback port. The test follows the `Location` header by hand and
 * expects the rendered greeting.
 */
package jp.telnezo.photon.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import jp.telnezo.photon.PhotonTestSupport;

/** The web application of src/main/webapp, served on this machine as `mvn jetty:run` serves it. */
public class WebRedirectTest extends PhotonTestSupport {

    @Test
    public void aRedirectOnAFirstVisitLandsOnItsTargetAction() throws Exception {
        // The target action reads the request param `mode` into `greet.name`, so `mode=view`
        // should produce the expected "Hello, view!".
        action("photon", "t_web_view", "/t/web/view", "[{\"module_id\":\"VariableModule\",\"return_prefix\":\"greet\",\"after\":{},\"params\":{\"variables\":"
                + "{\"transfer_type\":\"static_json\",\"transfer_val\":{\"name\":{\"transfer_type\":\"param\",\"transfer_val\":\"mode\"}}}}}]",
                "HTMLGeneralEditPageOutputModule", "{\"template_path\":{\"transfer_type\":\"static\",\"transfer_val\":\"/hello.html\"}}");
        // An empty VariableModule whose `after.set` turns the result into a redirect to
        // `/t/web/view` with `mode` fixed to `view`. The output module writes nothing of its own.
        action("photon", "t_web_go", "/t/web/go", "[{\"module_id\":\"VariableModule\",\"return_prefix\":\"v\",\"params\":{\"variables\":{\"transfer_type\":\"static_json\",\"transfer_val\":{}}},\"after\":{\"set\":"
                + "{\"result_type\":\"redirect\",\"next_path\":\"/t/web/view\",\"params\":{\"mode\":{\"transfer_type\":\"static\",\"transfer_val\":\"view\"}}}}}]",
                "NoneOutputModule", "{}");
        // Port 0 lets the system pick a free port; the real port is read back from the first
        // connector when building the URL.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        try {
            URL go = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/photon/t/web/go");
            // A fresh connection carries no session cookie, so this is a first visit.
            HttpURLConnection first = (HttpURLConnection) go.openConnection(); // no session cookie
            // Without this the client would follow the redirect itself, and the 302 and its
            // `Location` could not be asserted.
            first.setInstanceFollowRedirects(false);
            assertEquals(302, first.getResponseCode());
            String location = first.getHeaderField("Location");
            assertTrue(location, location.endsWith("/photon/t/web/view?mode=view"));
            // Resolving against `go` handles both a relative and an absolute `Location`.
            try (InputStream in = new URL(go, location).openStream()) {
                // The `\A` delimiter makes the scanner return the whole body as one token.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Hello, view!"));
            }
        } finally {
            // Stopping in `finally` frees the port and the server threads even when an assertion
            // fails.
            server.stop();
        }
    }
}
