// Stand-in of the host platform (kd.bos), written for this project: the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
	public EntryGrid(String key) {
		super(key);
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		listeners.add(listener);
	}
}
