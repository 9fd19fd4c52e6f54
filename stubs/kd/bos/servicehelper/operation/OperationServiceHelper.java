// Stand-in of the host platform (kd.bos), written for this project: the operation runner. It runs the plug-ins
// (and validators) that the host set for an entity's operation, in the platform's order, and the operation's own
// effect on the store: save stores (a new bill gets status A), submit A->B, audit B->C, unaudit C->A, delete removes.
// A business error inside the transaction rolls the store back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Types registered under "entity.operateKey" are instantiated fresh on every call, and each is
 * cast to a plug-in unless it is a validator; ids that load no bill are dropped without an error.
 * Plug-ins get initialize and onPreparePropertys, then onAddValidators, then each validator
 * removes its failed bills, and an empty list returns early. A cancel in
 * beforeExecuteOperationTransaction stops before the store changes. A KDBizException from begin,
 * the own effect or end restores the snapshot, clears the success ids and skips
 * afterExecuteOperationTransaction.
 */
public class OperationServiceHelper {
	private static final Map<String, List<Class<?>>> PLUGINS = new HashMap<>();
	private static final String[][] STATUS_STEPS = {{"submit", "A", "B"}, {"audit", "B", "C"}, {"unaudit", "C", "A"}};

	/** Host: the plug-ins, and validators of the operation's settings, of an entity's operation. */
	public static void setPlugins(String entity, String operateKey, Class<?>... types) {
		PLUGINS.put(entity + '.' + operateKey, Arrays.asList(types));
	}

	public static void clearPlugins() {
		PLUGINS.clear();
	}

	/** Runs the operation on the given bills, or on the bills of the given ids. */
	public static OperationResult executeOperate(String operateKey, String entity, Object[] billsOrIds,
			OperateOption option) {
		OperateOption opOption = option == null ? OperateOption.create() : option;
		OperationResult result = new OperationResult();
		List<DynamicObject> bills = new ArrayList<>();
		for (Object billOrId : billsOrIds) {
			DynamicObject bill = billOrId instanceof DynamicObject ? (DynamicObject) billOrId
					: BusinessDataServiceHelper.loadSingle(billOrId, entity);
			if (bill != null) {
				bills.add(bill);
			}
		}
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
		for (Class<?> type : PLUGINS.getOrDefault(entity + '.' + operateKey, new ArrayList<>())) {
			Object plugin = newInstance(type);
			if (plugin instanceof AbstractValidator) {
				validators.addValidator((AbstractValidator) plugin);
			} else {
				plugins.add((AbstractOperationServicePlugIn) plugin);
			}
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.initialize(opOption, result, bills.toArray(new DynamicObject[0]));
			plugin.onPreparePropertys(new PreparePropertysEventArgs());
		}
		plugins.forEach(plugin -> plugin.onAddValidators(validators));
		for (AbstractValidator validator : validators.getValidators()) {
			validator.initialize(operateKey, entity,
					bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new), result);
			validator.validate();
			bills.removeAll(validator.getFailed());
		}
		if (bills.isEmpty()) {
			return result;
		}
		BeforeOperationArgs before = new BeforeOperationArgs(operateKey, bills.toArray(new DynamicObject[0]));
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beforeExecuteOperationTransaction(before);
			if (before.cancel) {
				result.setMessage(before.getCancelMessage());
				return result;
			}
		}
		Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
		List<DynamicObject> done = new ArrayList<>();
		try {
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, before.getDataEntities());
			plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
			for (DynamicObject bill : begin.getDataEntities()) {
				if (ownEffect(operateKey, entity, bill, result)) {
					done.add(bill);
				}
			}
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, done.toArray(new DynamicObject[0]));
			plugins.forEach(plugin -> plugin.endOperationTransaction(end));
		} catch (KDBizException e) {
			Store.restore(snapshot);
			result.getSuccessPkIds().clear();
			result.setMessage(e.getMessage());
			return result;
		}
		AfterOperationArgs after = new AfterOperationArgs(operateKey, done.toArray(new DynamicObject[0]));
		plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
		return result;
	}

	private static boolean ownEffect(String operateKey, String entity, DynamicObject bill, OperationResult result) {
		String status = bill.getString("billstatus");
		boolean stores = "save".equals(operateKey);
		for (String[] step : STATUS_STEPS) {
			if (step[0].equals(operateKey)) {
				if (!step[1].equals(status)) {
					result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(),
							String.format("单据%s的状态为%s，不能执行该操作。", bill.getString("billno"), status)));
					return false;
				}
				bill.set("billstatus", step[2]);
				stores = true;
			}
		}
		if ("delete".equals(operateKey)) {
			Store.delete(entity, bill.getPkValue());
		} else if (stores) {
			if (status == null || status.isEmpty()) {
				bill.set("billstatus", "A");
			}
			Store.save(bill);
		}
		result.getSuccessPkIds().add(bill.getPkValue());
		return true;
	}

	private static Object newInstance(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
