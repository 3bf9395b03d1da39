// Stand-in for the GeoIP lookup that MainActivity.forceLocationUpdate calls (api.apigurus.com): it answers
// /iplocation/v1.8/locateip with {"geolocation_data":{"latitude","longitude"}} for the location it is set to, by
// setLocation or the system property "wildfire.geoip.location" ("lat,lng"); with none set it answers 404.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class GeoIpServer {

    private static final Http.Server server = new Http.Server(false)
            .serve("/iplocation/v1.8/locateip", GeoIpServer::locate);
    private static volatile double[] location;

    private GeoIpServer() {
    }

    /** Starts the server (once) and gives its base URL. */
    public static String start() throws IOException {
        return server.start();
    }

    public static void setLocation(double latitude, double longitude) {
        location = new double[]{latitude, longitude};
    }

    private static double[] currentLocation() {
        double[] set = location;
        if (set != null) {
            return set;
        }
        String property = System.getProperty("wildfire.geoip.location");
        if (property != null) {
            String[] parts = property.split(",");
            try {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static void locate(HttpExchange exchange) throws IOException {
        double[] here = currentLocation();
        if (here == null) {
            Http.json(exchange, 404, Http.object("error", "no location known for this address"));
            return;
        }
        String data = Http.object("ip", exchange.getRemoteAddress().getAddress().getHostAddress(),
                "latitude", here[0], "longitude", here[1]);
        Http.json(exchange, 200, Http.object("geolocation_data", new Http.RawJson(data)));
    }
}
