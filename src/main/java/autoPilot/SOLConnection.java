package autoPilot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/* The client of the race server */
public class SOLConnection {

	/* races offered by the server; empty when it cannot be read */
	public Collection<Race> getRaces() {
		ArrayList<Race> races = new ArrayList<Race>();
		try {
			Document doc = getXML(AutoPilot.solURL + "/webclient/races.xml");
			NodeList nl = doc.getElementsByTagName("race");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				races.add(new Race(childText(e, "id"), childText(e, "name")));
			}
		} catch (Exception e) {
			System.out.println("Could not read the race list from " + AutoPilot.solURL + ": " + e);
		}
		return races;
	}

	/* logs on; the token, or the literal "error" with the reason in the window */
	public String getSOLToken(Initialise init, Gui window) {
		try {
			Document doc = getXML(AutoPilot.solURL + "/webclient/authenticate.xml?username=" + encode(init.username)
					+ "&password=" + encode(init.password) + "&race_id=" + encode(init.race_id));
			String token = getElements(doc, "token");
			if (!token.isEmpty()) return token;
			window.addOutputLine("Logon failed: " + getElements(doc, "error"));
		} catch (Exception e) {
			window.addOutputLine("Logon failed: " + e);
		}
		return "error";
	}

	/* the race document, or null with the reason in the window */
	public Document getRaceInfo(Initialise init, Gui window) {
		try {
			Document doc = getXML(AutoPilot.solURL + "/webclient/race_" + init.race_id + ".xml?token=" + init.token);
			if (doc.getElementsByTagName("error").getLength() > 0) {
				window.addOutputLine("Could not read race " + init.race_id + ": " + getElements(doc, "error"));
				return null;
			}
			return doc;
		} catch (Exception e) {
			window.addOutputLine("Could not read race " + init.race_id + ": " + e);
			return null;
		}
	}

	/* number of space separated values in the first element tag */
	public int getNumElements(Document doc, String tag) {
		String text = getElements(doc, tag).trim();
		if (text.isEmpty()) return 0;
		return text.split("\\s+").length;
	}

	/* texts of the elements tag inside the elements parent */
	public static String[] getElementList(Document doc, String parent, String tag) {
		ArrayList<String> list = new ArrayList<String>();
		NodeList pl = doc.getElementsByTagName(parent);
		for (int i = 0; i < pl.getLength(); i++) {
			NodeList nl = pl.item(i).getChildNodes();
			for (int j = 0; j < nl.getLength(); j++) {
				if (nl.item(j).getNodeName().equals(tag)) list.add(nl.item(j).getTextContent().trim());
			}
		}
		return list.toArray(new String[0]);
	}

	/* text of the first element tag, "" when there is none */
	public static String getElements(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		if (nl.getLength() == 0) return "";
		return nl.item(0).getTextContent().trim();
	}

	/* full URL of the boat (without the token) */
	public String getBoatURL(Document doc) {
		return AutoPilot.solURL + getElementList(doc, "url", "boat")[0];
	}

	/* every boat of the race: id, boatName, lat, lon; empty when the list cannot be read */
	public static ArrayList<currentBoatInfo> getBoats(String token) {
		ArrayList<currentBoatInfo> boats = new ArrayList<currentBoatInfo>();
		try {
			Document doc = getXML(AutoPilot.solURL + "/webclient/boats.xml?token=" + token);
			NodeList nl = doc.getElementsByTagName("boat");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				currentBoatInfo b = new currentBoatInfo(childText(e, "name"));
				b.id = childText(e, "id");
				b.lat = Double.parseDouble(childText(e, "lat"));
				b.lon = Double.parseDouble(childText(e, "lon"));
				boats.add(b);
			}
		} catch (Exception e) {
			System.out.println("Could not read the boat list: " + e);
		}
		return boats;
	}

	/* text of the first child element tag of e */
	public static String childText(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		if (nl.getLength() == 0) return "";
		return nl.item(0).getTextContent().trim();
	}

	/* GET url and parse the answer */
	public static Document getXML(String url) throws Exception {
		return parse(httpGet(url));
	}

	public static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/* body of a GET; an error status still gives its body (the server answers <error>) */
	public static String httpGet(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		return read(con);
	}

	/* body of a POST of the form text (a=b&c=d, values encoded) */
	public static String httpPost(String url, String form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(con);
	}

	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String read(HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		if (in == null) throw new IOException("HTTP " + code + " from " + con.getURL());
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}
}
