// Stand-in of the host platform (kd.bos), written for this project: the plain view that the host builds for a form. It records what it was
// told to show and which fields of which rows are enabled.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
	public final List<String> tips = new ArrayList<>();
	public final List<String> errors = new ArrayList<>();
	public final List<String> messages = new ArrayList<>();
	public final List<FormShowParameter> shownForms = new ArrayList<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final IDataModel model;

	public FormView(IDataModel model, Control... controls) {
		this.model = model;
		for (Control control : controls) {
			this.controls.put(control.getKey(), control);
		}
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public void showTipNotification(String message) {
		tips.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		errors.add(message);
	}

	@Override
	public void showMessage(String title, String message, MessageTypes type) {
		messages.add(title + '\n' + message);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) {
		for (String key : keys) {
			enabled.put(key + '#' + rowIndex, enable);
		}
	}

	/** Whether the field of the row was last set enabled (null: never set). */
	public Boolean isEnabled(String key, int rowIndex) {
		return enabled.get(key + '#' + rowIndex);
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int rowIndex) {
	}
}
