// Starts every stand-in server in this folder on 127.0.0.1 and points the code at them through the system
// properties it reads (the addresses given in the code stay the defaults): it stands in for no service itself.
package servers;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandInServers {

    private static boolean started = false;

    private StandInServers() {
    }

    /** Starts the servers and sets the address settings; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            System.setProperty("wildfire.loginapi.url", LoginApiServer.start());
            System.setProperty("wildfire.verifyapi.url", VerifyApiServer.start());
            System.setProperty("wildfire.speedtest.url", SpeedTestServer.start());
            System.setProperty("wildfire.geoip.url", GeoIpServer.start());
            System.setProperty("wildfire.connectivitycheck.url", CaptivePortalServer.start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }
}
