// Stand-in of the host platform (kd.bos), written for this project: listens to clicks on grid rows (no event that the project handles).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
