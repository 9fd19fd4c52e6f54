// Stand-in of the host platform (kd.bos), written for this project: a list to open, of a bill form, with its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private String billFormId;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}
}
