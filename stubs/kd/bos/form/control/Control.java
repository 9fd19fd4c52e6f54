// Stand-in of the host platform (kd.bos), written for this project: a control of a form, which keeps the listeners registered on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {
	private final String key;
	public final List<Object> listeners = new ArrayList<>();

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		listeners.add(listener);
	}
}
