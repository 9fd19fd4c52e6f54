// Stand-in of the host platform (kd.bos), written for this project: an operation of a form.
package kd.bos.form.operate;

public class FormOperate {
	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
