// Stand-in of the host platform (kd.bos), written for this project: the resource text of a key, here its given text.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
