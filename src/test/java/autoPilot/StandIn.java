package autoPilot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/* Test helper: runs the stand-in race server (stubs/RaceServer.java) once per JVM and reads from it */
public class StandIn {
	private static int port = 0;

	/* starts the stand-in on a free port (once), points AutoPilot.solURL at it and returns the port */
	public static synchronized int start() {
		if (port != 0)
			return port;
		try {
			int p;
			try (ServerSocket s = new ServerSocket(0)) {
				p = s.getLocalPort();
			}
			File root = new File(System.getProperty("user.dir"));
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RaceServer.java", String.valueOf(p));
			pb.directory(root);
			pb.redirectErrorStream(true);
			pb.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "RaceServer-" + p + ".log"));
			Process server = pb.start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			AutoPilot.solURL = "http://127.0.0.1:" + p;
			for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
				try {
					if (get("/webclient/races.xml").contains("<races>"))
						break;
				} catch (UncheckedIOException e) {
					if (!server.isAlive() || System.currentTimeMillis() > end)
						throw new IllegalStateException("stand-in race server did not start on port " + p, e);
				}
			}
			port = p;
			return port;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot start the stand-in race server", e);
		}
	}

	/* logs user on to the stand-in's race (id 7) as the program does: token, race document, polar (st.BP) and serverTime */
	public static serverTime logOn(Initialise init, Gui window, String user, String password) throws Exception {
		start();
		init.username = user;
		init.password = password;
		init.race_id = "7";
		SOLConnection SOL = new SOLConnection();
		init.token = SOL.getSOLToken(init, window);
		Document raceInfo = SOL.getRaceInfo(init, window);
		BoatPolar BP = new BoatPolar();
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), window);
		return new serverTime(SOL.getBoatURL(raceInfo), init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), null, BP, 1, window);
	}

	/* a second stand-in on port 80, where the program's own host names point (stubs/hosts), when that port is free */
	public static Process port80() throws Exception {
		try (ServerSocket s = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
		} catch (IOException e) {
			return null;
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RaceServer.java", "80").redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "RaceServer-80.log")).start();
		for (int i = 0; i < 150; i++, Thread.sleep(200)) {
			try {
				if (SOLConnection.httpGet("http://127.0.0.1/webclient/races.xml").contains("<races>")) break;
			} catch (Exception e) {
			}
		}
		return server;
	}

	/* GET AutoPilot.solURL + pathAndQuery; the body text (the error body for an HTTP error) */
	public static String get(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AutoPilot.solURL + pathAndQuery).openConnection();
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			try (in) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/* logs tester/secret on to the stand-in's race (id 7) and returns the token */
	public static String token() {
		String s = get("/webclient/authenticate.xml?username=tester&password=secret&race_id=7");
		return s.substring(s.indexOf("<token>") + 7, s.indexOf("</token>"));
	}
}
