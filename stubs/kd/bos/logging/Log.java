// Stand-in of the host platform (kd.bos), written for this project: a logger that writes to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + ": " + message);
	}

	public void error(Throwable error) {
		System.err.println("ERROR " + name + ": " + error);
	}
}
