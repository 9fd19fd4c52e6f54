// Stand-in of the host platform (kd.bos), written for this project: an operation of the form is about to be done; a plug-in may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private final Object source;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
