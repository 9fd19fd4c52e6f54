// Stand-in of the host platform (kd.bos), written for this project: the view of a form, as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showMessage(String title, String message, MessageTypes type);

	void showForm(FormShowParameter parameter);

	void setEnable(Boolean enable, int rowIndex, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);
}
