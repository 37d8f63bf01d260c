/*
 * Shows a Swing file dialog filtered by the given extensions and returns the approved file, or
 * null. The dialog runs directly when already on the event dispatch thread, otherwise through
 * invokeAndWait, so the caller always gets the answer only after the dialog closes.
 */
package autoPilot;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/* A file dialog */
public class MyFileChooser {
	/* the chosen file, null on cancel; start may name a file or a folder to begin in */
	public static File chooseFile(String title, String description, String[] extensions, String start) {
		// A one-element array lets the lambda hand its result back, since a lambda can only
		// capture effectively final locals.
		File[] chosen = new File[1];
		Runnable ask = () -> {
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle(title);
			fc.setFileFilter(new FileNameExtensionFilter(description, extensions));
			if (start != null && !start.isEmpty()) {
				File f = new File(start).getAbsoluteFile();
				fc.setCurrentDirectory(f);
				if (f.isFile()) fc.setSelectedFile(f);
			}
			if (fc.showDialog(null, "Select") == JFileChooser.APPROVE_OPTION) chosen[0] = fc.getSelectedFile();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (InterruptedException | InvocationTargetException e) {
				// After an interrupt or a failure inside the dialog, chosen[0] stays null, so the
				// caller sees the same result as a cancel.
				e.printStackTrace();
			}
		}
		return chosen[0];
	}
}
