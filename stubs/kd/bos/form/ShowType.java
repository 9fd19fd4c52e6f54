// Stand-in of the host platform (kd.bos), written for this project: how a form opens.
package kd.bos.form;

public enum ShowType {
	Modal
}
