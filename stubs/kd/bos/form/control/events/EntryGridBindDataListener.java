// Stand-in of the host platform (kd.bos), written for this project: listens to an entry grid showing its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
	void entryGridBindData(EntryGridBindDataEvent e);
}
