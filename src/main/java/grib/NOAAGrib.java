package grib;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import autoPilot.Gui;
import autoPilot.Initialise;

/* Downloads the NOAA grib file for the weather area */
public class NOAAGrib implements Runnable {
	public static String NOAAURL = "http://nomads.ncep.noaa.gov";
	public static String folder = "grib";
	static final long CYCLE = 6 * 3600000L;
	/* a GFS run is on the server a few hours after its cycle time */
	static final long DELAY = 5 * 3600000L;
	private Initialise init;
	private Rectangle2D gh;
	private boolean once;
	private Gui window;

	public NOAAGrib(Initialise init, Object gh, boolean once, Gui window) {
		this.init = init;
		this.gh = (Rectangle2D) gh;
		this.once = once;
		this.window = window;
	}

	/* once: the latest run now; else each new run until interrupted */
	public void run() {
		long last = 0;
		while (true) {
			long cycle = (System.currentTimeMillis() - DELAY) / CYCLE * CYCLE;
			if (cycle != last && download(cycle) != null) last = cycle;
			if (once) return;
			try {
				Thread.sleep(cycle == last ? cycle + CYCLE + DELAY - System.currentTimeMillis() : 600000);
			} catch (InterruptedException e) {
				window.addOutputLine("NOAA grib download stopped");
				return;
			}
		}
	}

	/* fetches the f000 file of the run at cycle (epoch ms) for gh into folder; the file, or null with the reason in the window */
	File download(long cycle) {
		if (gh == null) {
			window.addOutputLine("NOAA grib: no weather area");
			return null;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat hour = new SimpleDateFormat("HH");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		hour.setTimeZone(TimeZone.getTimeZone("GMT"));
		String d = day.format(new Date(cycle));
		String h = hour.format(new Date(cycle));
		String file = "gfs.t" + h + "z.pgrb2.0p25.f000";
		String url = NOAAURL + "/cgi-bin/filter_gfs_0p25.pl?file=" + file
				+ "&lev_10_m_above_ground=on&var_UGRD=on&var_VGRD=on&subregion="
				+ "&leftlon=" + (int) Math.floor(gh.getY()) + "&rightlon=" + (int) Math.ceil(gh.getY() + gh.getHeight())
				+ "&toplat=" + (int) Math.ceil(gh.getX() + gh.getWidth()) + "&bottomlat=" + (int) Math.floor(gh.getX())
				+ "&dir=%2Fgfs." + d + "%2F" + h + "%2Fatmos";
		try (InputStream in = new URL(url).openStream()) {
			byte[] data = in.readAllBytes();
			if (data.length < 4 || !new String(data, 0, 4, "US-ASCII").equals("GRIB")) {
				window.addOutputLine("NOAA grib: no GRIB data for run " + d + " " + h + "z");
				return null;
			}
			File out = new File(folder, "gfs_" + d + "_" + h + "z_f000.grb2");
			out.getParentFile().mkdirs();
			Files.write(out.toPath(), data);
			window.addOutputLine("NOAA grib written: " + out.getPath() + " (" + data.length + " bytes)");
			return out;
		} catch (Exception e) {
			window.addOutputLine("NOAA grib download failed: " + e);
			return null;
		}
	}
}
