// Stand-in of the host platform (kd.bos), written for this project: listens to an F7 list about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
