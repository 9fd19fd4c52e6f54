// Stand-in of the host platform (kd.bos), written for this project: the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
	Commit
}
