// Stand-in for the OTA server: HTTPS on 127.0.0.1:63357, keeping each vendor/app's target version, serving its image.
package com.bbpos.bbdevice;

import com.sun.net.httpserver.*;

import java.net.InetSocketAddress;
import java.util.*;

import javax.net.ssl.SSLContext;

public class OTAServer {
	private static final Map<String, String> targets = new HashMap<>();
	private static HttpsServer server;

	public static void run(boolean up) throws Exception {
		if (server != null && !up) {
			server.stop(0);
			server = null;
		}
		if (server != null || !up) {
			return;
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 63357), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/HSMKeyWebService.svc/", exchange -> {
			Hashtable<String, String> request = CommandPacket.decode(exchange.getRequestBody().readAllBytes());
			String path = exchange.getRequestURI().getPath(), app = request.get("vendorID") + "/" + request.get("appID"), answer = null;
			if (request.keySet().containsAll(List.of("vendorID", "appID", "vendorSecret", "appSecret"))) {
				if (path.endsWith("/SetTargetVersion") && request.containsKey("firmwareVersion")) {
					targets.put(app, request.get("firmwareVersion"));
					answer = "target version set";
				} else if (path.endsWith("/GetFirmware") && targets.containsKey(app)) {
					answer = "firmwareVersion=" + targets.get(app) + "\nimage=" + "F0".repeat(2000) + "\n";
				}
			}
			exchange.sendResponseHeaders(answer == null ? 400 : 200, 0);
			exchange.getResponseBody().write((answer == null ? "refused: " + path : answer).getBytes());
			exchange.close();
		});
		server.start();
	}
}
