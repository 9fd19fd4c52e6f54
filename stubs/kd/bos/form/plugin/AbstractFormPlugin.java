// Stand-in of the host platform (kd.bos), written for this project: the base of form plug-ins: the host sets the view and fires the events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin implements IFormPlugin {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	/** Registers this plug-in as the click listener of the controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control != null) {
				control.addClickListener((ClickListener) this);
			}
		}
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}
}
