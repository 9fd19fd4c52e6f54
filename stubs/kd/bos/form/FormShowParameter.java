// Stand-in of the host platform (kd.bos), written for this project: what form to open, with which parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	/** The form named by "formId", the other entries as its parameters. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.formId = (String) params.get("formId");
		parameter.customParams.putAll(params);
		return parameter;
	}

	public String getFormId() {
		return formId;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
