package kd.scmc.pm;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's part in tests: an empty store and no plug-ins set before each test, operations, forms.
 */
public abstract class HostTestSupport {

	@BeforeEach
	void resetHost() {
		Store.reset();
		OperationServiceHelper.clearPlugins();
	}

	/**
	 * No operate option is passed, so operations run without variables. The varargs may carry
	 * bills to save or ids of stored bills.
	 */
	protected static OperationResult run(String operateKey, String entity, Object... billsOrIds) {
		return OperationServiceHelper.executeOperate(operateKey, entity, billsOrIds, null);
	}

	/** The result's message and error messages. */
	protected static List<String> messages(OperationResult result) {
		List<String> messages = new ArrayList<>();
		// The top message comes first, and only when set. Error and validation messages follow in
		// their order, so tests can compare the whole list.
		if (result.getMessage() != null) {
			messages.add(result.getMessage());
		}
		result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
		return messages;
	}

	protected static DynamicObject load(String entity, Object id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** The form of the bill, with the controls, bound to the plug-in. */
	protected static FormView form(AbstractFormPlugin plugin, DynamicObject bill, Control... controls) {
		FormView view = new FormView(new DataModel(bill), controls);
		plugin.setView(view);
		return view;
	}
}
