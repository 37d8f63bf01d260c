/*
 * Keeps the program's settings as public fields and moves them between a Java properties file and
 * the window by reflection. Every public instance field except AP, token and propertiesFile is a
 * setting: its name is the properties key, and a Gui field of the same name shows it if that field
 * is a check box or a text field. The constructor loads the file (args[0] overrides the path) and
 * then calls toWindow. readWindow copies back only what the user changed since toWindow, and
 * writeValues saves every setting, so adding a public field adds a setting.
 */
package autoPilot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/* The settings: read from a properties file, copied into the window, written back */
public class Initialise {
	public boolean AP;
	public String username = "";
	public String password = "";
	public String race_id = "";
	public String race_name = "";
	public String token = "";
	public boolean useDataServer = true;
	public boolean useWeatherServer = true;
	public boolean useNOAAServer = false;
	public boolean chooseFile = true;
	public boolean confirmWPlist = true;
	public int checkDCTime = 600;
	public int checkDCUpdateTime = 60;
	public double recoveryTime = 60;
	public double performanceLossThreshold = 0.9;
	public double offSetDistance = 500;
	public int TRIncrement = 60;
	public int numTRIncrements = 5;
	public boolean steerCC = true;
	public boolean usePerformanceLoss = true;
	public boolean useGuiData;
	public boolean useRaceStart;
	public boolean makeMaydayCall;
	public String maydayBoatList = "";
	public String AISBoatList = "";
	public String tileLibrary = "";
	public String wayPointFile = "";
	public String courseWPFile = "";
	public String DCstartPos = "";
	public String startTime = "";
	public String bestTRStartTime = "";
	public String bestTRElapsedTime = "";

	/**
	 * A relative path, so it resolves against the working directory.
	 */
	public String propertiesFile = "AutoPilot.properties";
	/* what the window was last given, so readWindow copies only what the user changed */
	private HashMap<String, String> shown = new HashMap<String, String>();

	public Initialise() {
	}

	public Initialise(String[] args, Gui window, boolean readFile, boolean AP) {
		this.AP = AP;
		// The first argument, when present, replaces the default properties path.
		if (args != null && args.length > 0) propertiesFile = args[0];
		if (readFile) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(propertiesFile)) {
				p.load(in);
				for (Field f : settings()) {
					String v = p.getProperty(f.getName());
					// Keys missing from the file leave the field at its default.
					if (v != null) set(f, v.trim());
				}
			} catch (IOException e) {
				System.out.println("No settings read from " + propertiesFile + ", using defaults");
			}
		}
		if (window != null) {
			window.init = this;
			toWindow(window);
		}
	}

	/* every setting: the public instance fields but AP and token */
	private Field[] settings() {
		return Arrays.stream(Initialise.class.getFields())
				.filter(f -> !Modifier.isStatic(f.getModifiers()) && !f.getName().equals("AP") && !f.getName().equals("token")
						&& !f.getName().equals("propertiesFile"))
				.toArray(Field[]::new);
	}

	private void set(Field f, String v) {
		try {
			Class<?> t = f.getType();
			// Any text other than "true" (in any case) parses as false.
			if (t == boolean.class) f.setBoolean(this, Boolean.parseBoolean(v));
			else if (t == int.class) f.setInt(this, Integer.parseInt(v));
			else if (t == double.class) f.setDouble(this, Double.parseDouble(v));
			else f.set(this, v);
		} catch (NumberFormatException | IllegalAccessException e) {
			System.out.println("Setting " + f.getName() + " not a valid value: " + v);
		}
	}

	/* the window component named like the setting, or null */
	private static Object component(Gui window, String name) {
		try {
			// getField finds public fields only, so a private Gui field of the same name is not
			// linked.
			return Gui.class.getField(name).get(window);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}

	private static String text(Object c) {
		if (c instanceof JCheckBox) return String.valueOf(((JCheckBox) c).isSelected());
		// The cast assumes the caller has already filtered out anything that isn't a check box or
		// a text field.
		return ((JTextField) c).getText().trim();
	}

	/* show every setting in the window's same-named fields */
	public void toWindow(Gui window) {
		for (Field f : settings()) {
			Object c = component(window, f.getName());
			// Other component types, such as the raceList combo, are skipped here.
			if (!(c instanceof JCheckBox || c instanceof JTextField)) continue;
			try {
				Object v = f.get(this);
				if (c instanceof JCheckBox) ((JCheckBox) c).setSelected((Boolean) v);
				else ((JTextField) c).setText(String.valueOf(v));
				// Records the trimmed text so readWindow compares like with like; a double shows
				// as "500.0", for example.
				shown.put(f.getName(), text(c));
			} catch (IllegalAccessException e) {
			}
		}
		// The timed-race tab's copies are filled only while they are empty, so text already typed
		// there is kept.
		if (window.startTime1.getText().isEmpty()) window.startTime1.setText(startTime);
		if (window.wayPointFile1.getText().isEmpty()) window.wayPointFile1.setText(wayPointFile);
		for (int i = 0; i < window.raceList.getItemCount(); i++) {
			// When no race matches race_id, the selection is left as it is.
			if (window.raceList.getItemAt(i).id.equals(race_id)) window.raceList.setSelectedIndex(i);
		}
	}

	/* copy the settings the user changed in the window into these fields */
	public void readWindow(Gui window) {
		for (Field f : settings()) {
			Object c = component(window, f.getName());
			if (!(c instanceof JCheckBox || c instanceof JTextField)) continue;
			String v = text(c);
			// An unchanged field keeps its value in memory, so a setting changed in code after
			// toWindow is not overwritten by old window text.
			if (!v.equals(shown.get(f.getName()))) set(f, v);
		}
		Race r = (Race) window.raceList.getSelectedItem();
		if (r != null) {
			race_id = r.id;
			race_name = r.name;
		}
	}

	public void writeValues() {
		Properties p = new Properties();
		for (Field f : settings()) {
			try {
				// Every setting is written as text, the form the constructor parses back.
				p.setProperty(f.getName(), String.valueOf(f.get(this)));
			} catch (IllegalAccessException e) {
			}
		}
		try (OutputStream out = new FileOutputStream(propertiesFile)) {
			p.store(out, "AutoPilot settings");
		} catch (IOException e) {
			System.out.println("Could not write settings to " + propertiesFile + ": " + e.getMessage());
		}
	}
}
