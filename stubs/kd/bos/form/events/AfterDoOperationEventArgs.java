// Stand-in of the host platform (kd.bos), written for this project: an operation of the form has been done.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
	private final String operateKey;

	public AfterDoOperationEventArgs(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
