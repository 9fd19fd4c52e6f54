// Stand-in of the host platform (kd.bos), written for this project: the fields an operation's plug-ins ask for
// (the stand-in loads every field anyway).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
