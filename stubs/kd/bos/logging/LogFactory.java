// Stand-in of the host platform (kd.bos), written for this project: hands out loggers.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}
}
