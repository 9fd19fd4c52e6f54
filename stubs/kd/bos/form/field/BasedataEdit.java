// Stand-in of the host platform (kd.bos), written for this project: the edit of a base-data field, whose F7 opens a list.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
	public BasedataEdit(String key) {
		super(key);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		listeners.add(listener);
	}
}
