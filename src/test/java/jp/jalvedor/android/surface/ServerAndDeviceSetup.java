/*
 * Before each test, the stub server starts on port 8089 with the files in stubs/data and the
 * device is prepared; after the test, whichever server the field then holds is stopped.
 */
package jp.jalvedor.android.surface;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;

import jp.jalvedor.android.StartApp;
import stubserver.WebApiServer;

/** Each test of the app from its start: the stand-in web API server on 8089 and the device set up as StartApp does. */
public abstract class ServerAndDeviceSetup {
    protected WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(8089, Paths.get("stubs/data"));
        StartApp.setUpDevice();
    }

    @After
    public void tearDown() {
        server.stop();
    }
}
