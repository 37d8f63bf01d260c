package autoPilot;

/* A race offered by the race server: shown by its name */
public class Race {
	public String id;
	public String name;

	public Race(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
