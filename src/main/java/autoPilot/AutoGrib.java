package autoPilot;

/* AutoGrib mode: the same window and commands without the AutoPilot-only buttons */
public class AutoGrib {
	public static void main(String[] args) {
		new AutoPilot(args, false);
	}
}
