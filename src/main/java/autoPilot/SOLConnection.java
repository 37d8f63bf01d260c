package autoPilot;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;

/* The client of the race server */
public class SOLConnection {
	public Collection<Race> getRaces() { return new ArrayList<Race>(); } // TODO issue 3
	public String getSOLToken(Initialise init, Gui window) { return "error"; } // TODO issue 3
	public Document getRaceInfo(Initialise init, Gui window) { return null; } // TODO issue 3
	public int getNumElements(Document doc, String tag) { return 0; } // TODO issue 3
	public static String[] getElementList(Document doc, String parent, String tag) { return new String[0]; } // TODO issue 3
	public static String getElements(Document doc, String tag) { return ""; } // TODO issue 3
	public String getBoatURL(Document doc) { return ""; } // TODO issue 3
}
