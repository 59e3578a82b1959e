package ir.brivivio.app;

import com.sun.net.httpserver.HttpsServer;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import stubs.VersionServer;

/** Starts the version stand-in (stubs/) on port 443 before Robolectric installs its TLS provider. */
public class VersionServerListener extends RunListener {
    private HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // 443 is the default HTTPS port, so the app's URLs reach it without a port.
        server = VersionServer.start(443);
    }

    @Override
    public void testRunFinished(Result result) {
        // Null if start threw; stop(0) does not wait for open exchanges.
        if (server != null) server.stop(0);
    }
}
