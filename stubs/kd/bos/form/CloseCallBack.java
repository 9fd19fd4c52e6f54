// Stand-in of the host platform (kd.bos), written for this project: whom to call back, under which action id, when an opened form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
	private final String actionId;

	/**
	 * This stub drops the plug-in; the platform's class keeps it for the callback.
	 */
	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
