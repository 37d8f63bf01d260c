package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/* The polar read from a race document, its max VMG angles and the table interpolation */
public class BoatPolarTest {

	// twa 0 45 90 135 180 by tws 0 10 20 kts: best upwind VMG at 45, max speed at 90, best downwind VMG at 135
	static final String RACE = "<race><boat><type>Test Yacht</type><vpp>"
			+ "<tws_splined>0 10 20</tws_splined><twa_splined>0 45 90 135 180</twa_splined>"
			+ "<bs_splined>0 0 0  0 6 10  0 7.2 12  0 6 10  0 0 0</bs_splined></vpp></boat></race>";

	public static BoatPolar polar() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(RACE)));
		BoatPolar BP = new BoatPolar();
		BP.loadPolar(doc, 5, 3, null);
		return BP;
	}

	@Test
	void maxVMGAnglesMatchThePolarsBest() throws Exception {
		BoatPolar BP = polar();
		for (double kts : new double[] {10, 15, 25}) {
			double tws = kts * BP.KTS_TO_MS;
			assertEquals(45.0, BP.getMaxVMG(tws, 1), 1e-6);
			assertEquals(135.0, BP.getMaxVMG(tws, 0), 1e-6);
			assertEquals(90.0, BP.getMaxVMG(tws, 2), 1e-6);
		}
		assertEquals(6 * Math.cos(Math.toRadians(45)), BP.maxVMG.vmgMaxUp[1], 1e-9);
		assertEquals(12.0, BP.maxVMG.maxSPD[2], 1e-9);

		// heading straight upwind: one peak on each tack at 45 degrees off the wind
		ArrayList<PolarPeaks> peaks = BP.getPolarPeaks(0, 10 * BP.KTS_TO_MS, 0);
		assertEquals(2, peaks.size());
		assertEquals(45.0, Math.abs(Math.toDegrees(peaks.get(0).twa)), 1e-6);
		assertEquals(45.0, Math.abs(Math.toDegrees(peaks.get(1).twa)), 1e-6);
	}

	@Test
	void interpolateThrowsOutsideTheTable() throws Exception {
		BoatPolar BP = polar();
		assertEquals(8.0, utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, 45, 15 * BP.KTS_TO_MS), 1e-9);
		assertEquals(12.0, utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, 90, 40 * BP.KTS_TO_MS), 1e-9);
		assertThrows(utils.InterpolationException.class, () -> utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, 181, 5));
		assertThrows(utils.InterpolationException.class, () -> utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, 90, -1));
	}
}
