/*
 * Builds the Swing window with four tabs (logon and settings, commands and DCs, boat data, routes
 * and timed race) and carries input and output between the user and the worker threads. Most
 * buttons do no work themselves: hand makes each one push a short command code into the commands
 * queue, and OK pushes the typed text. Other input goes through flags (logonPressed,
 * DCbuttonPressed, selectMaydayBoatsPressed, selectAISBoatsPressed) that other threads poll.
 * Output comes back through addOutputLine, addCommandLine and addTRLine, which pass the Swing
 * updates to the event thread so that any thread may call them. Settings fields share their names
 * with Initialise fields, which finds them by reflection, so renaming one side breaks the link.
 */
package autoPilot;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/* The program's window */
public class Gui extends JPanel {
	private static final long serialVersionUID = 1L;
	public JTextField bestTRElapsedTime = new JTextField(20);
	public JTextField bestTRStartTime = new JTextField(20);
	public JTextField boatPolar = new JTextField(20);
	public JButton button = new JButton("button");
	public JButton checkCourseTimedRaceVMC = new JButton("checkCourseTimedRaceVMC");
	public JButton checkDC = new JButton("checkDC");
	public JButton checkTimedRaceVMC = new JButton("checkTimedRaceVMC");
	public JButton checkTimedRaceVMG = new JButton("checkTimedRaceVMG");
	public JButton checkVWP = new JButton("checkVWP");
	public JButton checkVWP1 = new JButton("checkVWP1");
	public JButton checkVWPSailing = new JButton("checkVWPSailing");
	public JButton checkVWPSailing1 = new JButton("checkVWPSailing1");
	public JButton checkWP = new JButton("checkWP");
	public JButton checkWP1 = new JButton("checkWP1");
	public JButton checkWPVMC = new JButton("checkWPVMC");
	public JButton convertVMGtoDC = new JButton("convertVMGtoDC");
	public JTextField courseWPFile = new JTextField(20);
	public boolean dateLine;
	public JTextArea DCArea = new JTextArea();
	public JButton DCbutton = new JButton("DCbutton");
	/**
	 * Set by the Set DCs listener in hand, alongside queuing its DL code.
	 */
	public boolean DCbuttonPressed;
	public boolean DCchange;
	public JButton DCDelete = new JButton("DCDelete");
	public JButton DCRefresh = new JButton("DCRefresh");
	public JTextArea display = new JTextArea();
	public JFrame frame = new JFrame();
	public boolean gotServerTime;
	public boolean gotWeather;
	public long lastDCUpdate;
	public JButton loadVWP = new JButton("loadVWP");
	public JButton loadVWP1 = new JButton("loadVWP1");
	public JButton loadWP = new JButton("loadWP");
	public boolean logonSuccess;
	public JTextField numTRIncrements = new JTextField(20);
	public JButton runTimedRaceVMG = new JButton("runTimedRaceVMG");
	public JButton selectAISBoats = new JButton("selectAISBoats");
	public JButton selectAISBoats2 = new JButton("selectAISBoats2");
	/**
	 * Opens a file chooser and then queues SF instead of only handing a code.
	 */
	public JButton selectcourseWPFile2 = new JButton("selectcourseWPFile2");
	public JButton selectMaydayBoats = new JButton("selectMaydayBoats");
	public JButton selectTileLibrary = new JButton("selectTileLibrary");
	public JTextField startTime = new JTextField(20);
	public JTextField startTime1 = new JTextField(20);
	public JTabbedPane tabs = new JTabbedPane();
	public boolean timeServerUpdateNeeded;
	public JTextField TRIncrement = new JTextField(20);
	public int TRrowCount;
	public boolean TRRunning;
	public JCheckBox useRaceStart = new JCheckBox("useRaceStart");
	public JTextField wayPointFile1 = new JTextField(20);
	public JButton whichEndBoat = new JButton("whichEndBoat");
	public JButton whichEndLatLon = new JButton("whichEndLatLon");
	public JButton writeVWP = new JButton("writeVWP");
	public JButton writeWP = new JButton("writeWP");

	/* settings: named as the Initialise fields they show (Initialise and brP copy between the two) */
	public JTextField username = new JTextField(15);
	/**
	 * JPasswordField extends JTextField, so Initialise copies the password like any text setting.
	 */
	public JPasswordField password = new JPasswordField(15);
	/**
	 * A combo box isn't a setting type for Initialise, so the race is matched by race_id in
	 * toWindow and read back in readWindow.
	 */
	public JComboBox<Race> raceList = new JComboBox<Race>();
	public JCheckBox useDataServer = new JCheckBox("useDataServer");
	public JCheckBox useWeatherServer = new JCheckBox("useWeatherServer");
	public JCheckBox useNOAAServer = new JCheckBox("useNOAAServer");
	public JCheckBox chooseFile = new JCheckBox("chooseFile");
	public JCheckBox confirmWPlist = new JCheckBox("confirmWPlist");
	public JCheckBox steerCC = new JCheckBox("steerCC");
	public JCheckBox usePerformanceLoss = new JCheckBox("usePerformanceLoss");
	public JCheckBox useGuiData = new JCheckBox("useGuiData");
	public JCheckBox makeMaydayCall = new JCheckBox("makeMaydayCall");
	/**
	 * These text fields are parsed by Initialise.set; text that doesn't parse leaves the setting
	 * as it was and prints a message.
	 */
	public JTextField checkDCTime = new JTextField(6);
	public JTextField checkDCUpdateTime = new JTextField(6);
	public JTextField recoveryTime = new JTextField(6);
	public JTextField performanceLossThreshold = new JTextField(6);
	public JTextField offSetDistance = new JTextField(6);
	public JTextField maydayBoatList = new JTextField(20);
	public JTextField AISBoatList = new JTextField(20);
	public JTextField tileLibrary = new JTextField(20);
	public JTextField wayPointFile = new JTextField(20);
	public JTextField DCstartPos = new JTextField(20);
	/* command tab, boat data tab and timed race tab */
	public JTextArea commandArea = new JTextArea();
	public JTextField commandField = new JTextField(30);
	public JButton OK = new JButton("OK");
	public JButton logon = new JButton("Logon");
	public JTextArea boatDataArea = new JTextArea();
	public JTextArea TRArea = new JTextArea();
	/* set on click, cleared by the chooser threads that poll them */
	public volatile boolean selectMaydayBoatsPressed, selectAISBoatsPressed;
	/* the settings (set by Initialise: null when the window is built) */
	public Initialise init;
	/* the last output line, also shown on the logon tab */
	JLabel status = new JLabel(" ");
	/* commands handed by OK and the buttons, taken by brP.pauseGUI */
	final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	/**
	 * Written on the event thread and read by another thread, hence volatile.
	 */
	volatile boolean logonPressed;

	/**
	 * races may be null, which gives an empty race list, and init may be null until Initialise
	 * sets it. AP false drops the AutoPilot-only buttons.
	 */
	public Gui(String title, Collection<Race> races, boolean AP, Initialise init) {
		this.init = init;
		if (races != null) for (Race r : races) raceList.addItem(r);
		// The prototype fixes the combo's width whatever race names are loaded.
		raceList.setPrototypeDisplayValue(new Race("", "A race name of some length"));
		Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		// Monospaced text keeps the columns of DC lines and tables aligned.
		for (JTextArea a : new JTextArea[]{display, commandArea, DCArea, boatDataArea, TRArea}) a.setFont(mono);
		// The output areas are read-only; DCArea stays editable because loadDCTextArea parses what
		// the user types there.
		display.setEditable(false);
		commandArea.setEditable(false);
		boatDataArea.setEditable(false);
		TRArea.setEditable(false);
		boatPolar.setEditable(false);
		// These fields shrink from the 20 columns they were built with to 6.
		TRIncrement.setColumns(6);
		numTRIncrements.setColumns(6);

		/* tab 0: logon and settings */
		JPanel logonTab = new JPanel(new GridBagLayout());
		row(logonTab, "Username", username);
		row(logonTab, "Password", password);
		row(logonTab, "Race", raceList);
		row(logonTab, "Boat polar", boatPolar);
		row(logonTab, "", logon);
		row(logonTab, "", status);
		JPanel checks = new JPanel(new GridLayout(0, 3));
		for (JCheckBox c : new JCheckBox[]{useDataServer, useWeatherServer, useNOAAServer, chooseFile, confirmWPlist, steerCC,
				usePerformanceLoss, useGuiData, makeMaydayCall}) checks.add(c);
		row(logonTab, "Settings", checks);
		row(logonTab, "DC check time (s)", checkDCTime);
		row(logonTab, "DC check update time (s)", checkDCUpdateTime);
		row(logonTab, "Recovery time (s)", recoveryTime);
		row(logonTab, "Performance loss threshold", performanceLossThreshold);
		row(logonTab, "Offset distance (m)", offSetDistance);
		row(logonTab, "Waypoint file", wayPointFile);
		row(logonTab, "DC start position (lat,lon)", DCstartPos);
		row(logonTab, "Tile library", tileLibrary, selectTileLibrary);
		row(logonTab, "Mayday boats", maydayBoatList, selectMaydayBoats);
		row(logonTab, "AIS boats", AISBoatList, selectAISBoats);
		JPanel top = new JPanel(new BorderLayout());
		// In NORTH, the form keeps its natural height instead of stretching over the tab.
		top.add(logonTab, BorderLayout.NORTH);

		/* tab 1: commands and DCs */
		JPanel prompt = new JPanel(new BorderLayout());
		prompt.add(commandArea, BorderLayout.CENTER);
		JPanel field = new JPanel(new FlowLayout(FlowLayout.LEFT));
		field.add(new JLabel("Command"));
		field.add(commandField);
		field.add(OK);
		prompt.add(field, BorderLayout.SOUTH);
		JPanel dc = new JPanel(new BorderLayout());
		dc.add(new JLabel("DCs"), BorderLayout.NORTH);
		dc.add(new JScrollPane(DCArea), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(display), dc);
		// The output pane gets 70% of any extra width and the DC pane the rest.
		split.setResizeWeight(0.7);
		// Zero rows and six columns: buttons fill six to a row, with as many rows as needed.
		JPanel buttons = new JPanel(new GridLayout(0, 6));
		JPanel commandTab = new JPanel(new BorderLayout());
		commandTab.add(prompt, BorderLayout.NORTH);
		commandTab.add(split, BorderLayout.CENTER);
		commandTab.add(buttons, BorderLayout.SOUTH);
		hand(buttons, checkDC, "Check DCs", "CDC");
		hand(buttons, DCRefresh, "Refresh DCs", "DR");
		hand(buttons, DCbutton, "Set DCs", "DL");
		hand(buttons, DCDelete, "Delete DCs", "DD");
		hand(buttons, writeWP, "DCs to waypoints", "WWP");
		hand(buttons, checkWP, "Check waypoints", "WC");
		hand(buttons, loadWP, "Sail waypoints", "WP");
		// The Stop button is the field named button and sends PS.
		hand(buttons, button, "Stop", "PS");
		hand(buttons, checkVWP, "Check VMG route", "VC");
		hand(buttons, loadVWP, "Sail VMG route", "VP");
		hand(buttons, writeVWP, "Write VMG route", "VWP");
		hand(buttons, checkVWPSailing, "Show route sailing", "VPC");

		/* tab 2: boat data */
		JPanel boatTab = new JPanel(new BorderLayout());
		boatTab.add(new JScrollPane(boatDataArea), BorderLayout.CENTER);
		JPanel ais = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ais.add(selectAISBoats2);
		boatTab.add(ais, BorderLayout.SOUTH);

		/* tab 3: routes and timed race */
		JPanel trForm = new JPanel(new GridBagLayout());
		row(trForm, "Route waypoint file", wayPointFile1);
		row(trForm, "Course waypoint file", courseWPFile, selectcourseWPFile2);
		row(trForm, "Start time", startTime, useRaceStart);
		// TRIncrement and numTRIncrements are named like Initialise settings, so they are copied
		// too.
		row(trForm, "Timed race start", startTime1, new JLabel("every (min)"), TRIncrement, new JLabel("runs"), numTRIncrements);
		row(trForm, "Best start", bestTRStartTime, new JLabel("elapsed"), bestTRElapsedTime);
		JPanel trButtons = new JPanel(new GridLayout(0, 6));
		// Buttons on this tab reuse the codes of the command tab (WC, VC, VP, VPC), so both tabs
		// reach the same handling.
		hand(trButtons, checkWP1, "Check waypoints", "WC");
		hand(trButtons, checkVWP1, "Check VMG route", "VC");
		hand(trButtons, loadVWP1, "Sail VMG route", "VP");
		hand(trButtons, checkVWPSailing1, "Show route sailing", "VPC");
		hand(trButtons, checkWPVMC, "Check VMC route", "WPCVMC");
		hand(trButtons, convertVMGtoDC, "VMG route to DCs", "WP2DC");
		// The part after the comma is passed with the same VTR code to pick its variant.
		hand(trButtons, checkTimedRaceVMG, "Timed race VMG", "VTR,1");
		hand(trButtons, checkTimedRaceVMC, "Timed race VMC", "VTR,2");
		hand(trButtons, checkCourseTimedRaceVMC, "Timed race course", "VTR,3");
		hand(trButtons, runTimedRaceVMG, "Sail best timed race", "VTRR");
		hand(trButtons, whichEndBoat, "Which end: boat", "WE,B");
		hand(trButtons, whichEndLatLon, "Which end: start pos", "WE,C");
		JPanel trTab = new JPanel(new BorderLayout());
		trTab.add(trForm, BorderLayout.NORTH);
		trTab.add(new JScrollPane(TRArea), BorderLayout.CENTER);
		trTab.add(trButtons, BorderLayout.SOUTH);

		/* buttons that do more than hand a command */
		OK.addActionListener(e -> {
			// An empty field still queues an empty string; offer doesn't block on this unbounded
			// queue.
			commands.offer(commandField.getText().trim());
			commandField.setText("");
		});
		// Pressing Enter in the field acts as clicking OK.
		commandField.addActionListener(e -> OK.doClick());
		logon.addActionListener(e -> logonPressed = true);
		selectcourseWPFile2.setText("Choose...");
		selectcourseWPFile2.addActionListener(e -> {
			File f = MyFileChooser.chooseFile("AutoPilot - Select the course waypoint file", "Waypoint Files", new String[]{"gpx", "wpt"}, courseWPFile.getText());
			// A cancelled chooser returns null and changes nothing.
			if (f == null) return;
			courseWPFile.setText(f.getAbsolutePath());
			// Queues SF so the command taker hears of the new course file.
			commands.offer("SF");
		});
		selectTileLibrary.setText("Choose...");
		selectTileLibrary.addActionListener(e -> {
			JFileChooser fc = new JFileChooser(tileLibrary.getText());
			fc.setDialogTitle("AutoPilot - Select the tile library folder");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (fc.showDialog(frame, "Select") != JFileChooser.APPROVE_OPTION) return;
			tileLibrary.setText(fc.getSelectedFile().getAbsolutePath());
			// Before init is set, only the field changes; afterwards the choice is also saved to
			// the properties file at once.
			if (this.init != null) {
				this.init.tileLibrary = tileLibrary.getText();
				this.init.writeValues();
			}
		});
		selectMaydayBoats.setText("Choose boats...");
		selectMaydayBoats.addActionListener(e -> selectMaydayBoatsPressed = true);
		// Both AIS buttons set the same flag.
		for (JButton b : new JButton[]{selectAISBoats, selectAISBoats2}) {
			b.setText("Choose AIS boats...");
			b.addActionListener(e -> selectAISBoatsPressed = true);
		}
		/* enabled by AutoPilot when their threads run */
		for (JButton b : new JButton[]{selectMaydayBoats, selectAISBoats, selectAISBoats2, checkVWPSailing, checkVWPSailing1}) b.setEnabled(false);
		/* AutoPilot-only buttons */
		if (!AP) for (JButton b : new JButton[]{loadWP, button, checkVWP, loadVWP, writeVWP, checkVWPSailing}) buttons.remove(b);

		tabs.addTab("Logon and settings", top);
		tabs.addTab("Commands and DCs", commandTab);
		tabs.addTab("Boat data", boatTab);
		tabs.addTab("Routes and timed race", trTab);
		// Indices follow the addTab order, so 2 is boat data and 3 is routes and timed race.
		tabs.setEnabledAt(2, false);
		tabs.setEnabledAt(3, false);
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
		frame.setTitle(title);
		// Closing the window ends the JVM, worker threads included.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(this);
		frame.setSize(1100, 750);
		// The frame is shown as the constructor ends, before any caller code runs after it.
		frame.setVisible(true);
	}

	/* a labelled row of a GridBag form */
	private static void row(JPanel form, String label, JComponent... cs) {
		GridBagConstraints g = new GridBagConstraints();
		// Each row adds a label and a panel, so half the component count is the next row index;
		// this holds only while the form holds nothing but rows.
		g.gridy = form.getComponentCount() / 2;
		g.anchor = GridBagConstraints.WEST;
		g.insets = new Insets(2, 4, 2, 4);
		form.add(new JLabel(label), g);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		for (JComponent c : cs) p.add(c);
		g.gridx = 1;
		g.weightx = 1;
		// The second column takes all extra width.
		g.fill = GridBagConstraints.HORIZONTAL;
		form.add(p, g);
	}

	/* a button that hands brP.pauseGUI its command */
	private void hand(JPanel p, JButton b, String label, String command) {
		b.setText(label);
		// The tooltip shows the command code the button sends.
		b.setToolTipText(command);
		b.addActionListener(e -> {
			// An identity check: only the Set DCs button also raises DCbuttonPressed.
			if (b == DCbutton) DCbuttonPressed = true;
			commands.offer(command);
		});
		p.add(b);
	}

	public void addOutputLine(String line) {
		// The console gets the line at once on the caller's thread; the window gets it later on
		// the event thread, and invokeLater runs tasks in the order they were queued.
		System.out.println(line);
		SwingUtilities.invokeLater(() -> {
			display.append(line + "\n");
			// The status label on the logon tab shows only the latest line.
			status.setText(line);
		});
	}

	/* the command menu / prompt above the command field */
	public void addCommandLine(String text, boolean append) {
		SwingUtilities.invokeLater(() -> {
			// Appending adds the text on a new line below the existing text; false replaces the
			// whole prompt.
			if (append) commandArea.append("\n" + text);
			else commandArea.setText(text);
		});
	}

	/* the timed race area: false clears it first */
	public void addTRLine(String text, boolean append) {
		// Each line is given a trailing newline so that successive appends don't run together.
		String line = text.endsWith("\n") ? text : text + "\n";
		SwingUtilities.invokeLater(() -> {
			if (append) TRArea.append(line);
			else TRArea.setText(line);
		});
	}
}
