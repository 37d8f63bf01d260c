package autoPilot;

import java.io.File;

/* A file dialog */
public class MyFileChooser {
	public static File chooseFile(String title, String description, String[] extensions, String start) { return null; } // TODO issue 4
}
