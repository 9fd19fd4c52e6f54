// Stand-in of the host platform (kd.bos), written for this project: the list of bills on a list form, with the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private int refreshCount;

	public BillList(String key) {
		super(key);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	/**
	 * This stub only counts calls; the platform's list reloads its rows.
	 */
	public void refresh() {
		refreshCount++;
	}

	public int getRefreshCount() {
		return refreshCount;
	}
}
