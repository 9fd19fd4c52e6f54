// Stand-in of the host platform (kd.bos), written for this project: how a form is to open.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType;

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
