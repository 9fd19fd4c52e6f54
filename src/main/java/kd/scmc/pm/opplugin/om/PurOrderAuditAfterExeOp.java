/*
 * Audit-operation plugin for purchase orders that, inside the operation transaction, submits and
 * audits the component lists in "om_componentlist" linked to order entries, and drops from the
 * audit any order whose lists fail. onPreparePropertys ensures the needed order fields are loaded.
 * beginOperationTransaction keeps model type B orders as they are. It caches the
 * "mpdm_transactout" transaction types of the other orders in res, then calls auditStock.
 * auditStock maps list failures back to entries, records errors in the inherited operationResult,
 * and leaves only passing orders in the entity array.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.map.HashedMap;

/**
 * 采购订单审核操作，自动提交并审核订单分录关联的组件清单
 *
 */
public class PurOrderAuditAfterExeOp extends AbstractOperationServicePlugIn {
	private Map<Object, DynamicObject> res;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Later steps read model type, transaction type and entries from the loaded orders, so
		// these keys must be present here.
		List<String> fields = e.getFieldKeys();
		fields.add("transactiontype");
		fields.add("billentry");
		fields.add("modeltype");
		fields.add("billtype");
		fields.add("supplier");
	}

	/**
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Keyed by primary key; holds only orders whose model type is not B.
		Map<Object, DynamicObject> orders = this.loadMtfOrders(e.getDataEntities()); // 加载模式类型不为B的采购订单
		// res is rebuilt for each batch before auditStock reads it through getRes, so it holds the
		// transaction types of exactly these orders.
		this.setRes(getResMap(e.getDataEntities()));
		// With no non-B orders the entity array is left untouched and every order is audited as
		// usual.
		if (!orders.isEmpty()) {
			List<DynamicObject> successObjs = new ArrayList<>();
			for (DynamicObject dataEntity : e.getDataEntities()) {
				// B orders go into the list first; auditStock then appends the non-B orders that
				// pass.
				if ("B".equals(dataEntity.getString("modeltype"))) {
					successObjs.add(dataEntity); // 模式类型为B的订单不处理组件清单，照常审核
				}
			}
			auditStock(orders, successObjs);
			// Replacing the array drops failed orders from the audit; e.g. one B order, one whose
			// list audit fails and one that passes leave two entities.
			e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		}
	}

	/**
	 * Joins the result message and every error or validation message with no separator between
	 * them.
	 */
	public String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		if (optResult.getMessage() != null) {
			errDetail.append(optResult.getMessage());
		}
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}

	/**
	 * 执行操作
	 * 
	 * @param opKey
	 * @param manuftechType
	 * @param dataEntities
	 * @return
	 */
	private OperationResult operate(String opKey, String manuftechType, DynamicObject[] dataEntities) {
		// 执行操作
		OperateOption operateOption = createOperateOption(manuftechType);
		// Runs opKey on the entity named by manuftechType, with an option that carries the
		// purchase order bill type.
		OperationResult result = OperationServiceHelper.executeOperate(opKey,
				manuftechType, dataEntities, operateOption);
		return result;
	}

	private OperateOption createOperateOption(String manuftechType) {
		OperateOption operateOption = PurOrderAuditAfterExeOp.createOperateOption();
	    operateOption.setVariableValue("orderBillType", "pm_om_purorderbill"); // 采购订单
		return operateOption;
	}

	/**
	 * 创建忽略警告、交互和校验的操作选项
	 * 
	 * @return
	 */
	public static OperateOption createOperateOption() {
		// Flags are stored as the string "true", and workflow is switched off with "false".
		OperateOption operateOption = OperateOption.create();
		//忽略警告处理
		operateOption.setVariableValue("ignorewarn", String.valueOf(true));
		operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		operateOption.setVariableValue("strictvalidation", String.valueOf(true));
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
		operateOption.setVariableValue("WF", "false");
		return operateOption;
	}

	/**
	 * 筛选模式类型不为B的订单
	 * 
	 * @param dataEntities
	 * @return
	 */
	private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
		// Null or empty input yields an empty map, which makes beginOperationTransaction skip list
		// handling.
		if (dataEntities == null || dataEntities.length == 0) {
			return new HashedMap<>(0);
		}
		Map<Object, DynamicObject> orders = new HashedMap<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			String modelType = dataEntity.getString("modeltype");
			if (!"B".equals(modelType)) {
				orders.put(dataEntity.getPkValue(), dataEntity);
			}
		}
		return orders;
	}

	/**
	 * Lazily builds the map from the inherited dataEntities when setRes has not been called first.
	 */
	public Map<Object, DynamicObject> getRes() {
		if(res==null) {
			this.setRes(getResMap(this.dataEntities));
		}
		return res;
	}

	public void setRes(Map<Object, DynamicObject> res) {
		this.res = res;
	}

	/**
	 * Collects the distinct transaction type ids of non-B orders and loads id and isauditstock for
	 * all of them in one call, keyed by each loaded object's primary key.
	 */
	private Map<Object, DynamicObject> getResMap(DynamicObject[] dataEntities) {
		Set<Long> tranIds = new HashSet<>();
		Map<Object, DynamicObject> result = new HashMap<>(16);
		if (Objects.isNull(dataEntities)) {
			return result;
		}
		for (DynamicObject bill : dataEntities) {
			if (!Objects.equals(bill.getString("modeltype"), "B")) {
				String trans = bill.getString("transactiontype");
				// An empty transaction type is skipped; any other value must be numeric text for
				// parseLong.
				if (!StringUtils.isEmpty(trans)) {
					tranIds.add(Long.parseLong(trans));
				}
			}
		}
		QFilter qFilter = new QFilter("id", "in", tranIds);
		DynamicObject[] load = BusinessDataServiceHelper.load("mpdm_transactout",
				"id,isauditstock", qFilter.toArray());
		for (DynamicObject dynamicObject : load) {
			Object pkValue = dynamicObject.getPkValue();
			result.put(pkValue, dynamicObject);
		}
		return result;
	}

	/**
	 * 采购订单非B分录上存在有效的清单，则自动审核清单
	 * 
	 * @param orders
	 * @param successObjs
	 */
	private void auditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs) {
		Map<Object, DynamicObject> resMap = getRes();
		Map<Object, Object> orderEntryIdtoBillIds = new HashedMap<>(orders.size());
		// 提交map
		Map<Object, Object> submitStockIdtoOrderEntryIds = new HashedMap<>(orders.size());
		// 审核map
		Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap<>(orders.size());
		// 错误map
		Map<Object, String> failOrderEntryIds = new HashedMap<>(orders.size());
		// 需要审核的组件清单集合
		Set<Object> auditStockId = new HashSet<>(orders.size());
		// 组装采购订单分录和采购订单map
		for (DynamicObject order : orders.values()) {
			// The key is the Long parsed from the order's transaction type, matching the ids
			// loaded in getResMap.
			DynamicObject transactiontype = resMap.get(Long.parseLong(order.getString("transactiontype")));
			boolean isAuditStock = transactiontype.getBoolean("isauditstock");
			// Only orders whose transaction type has isauditstock set contribute entries; the rest
			// pass without list checks.
			if (isAuditStock) {
				DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
				for (DynamicObject col : entryCol) {
					Object orderEntryId = col.getPkValue();
					orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
				}
			}
		}
		// No entries to check, so every non-B order passes.
		if (orderEntryIdtoBillIds.isEmpty()) {
			successObjs.addAll(orders.values());
			return;
		}
		// 查询组件清单中的采购订单分录
		String stockname = "om_componentlist";
		// Finds the component lists pointing at any collected order entry.
		QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
		try (DataSet ds = QueryServiceHelper.queryDataSet("PurOrderAuditAfterExeOp.auditStock", stockname,
				"id,billstatus,orderentryid", new QFilter[] { stockqfilter }, "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Object stockId = row.get("id"); // 清单ID
				Object orderEntryId = row.get("orderentryid"); // 分录ID
				// Status A lists must be submitted before audit, and status B lists go straight to
				// audit. Lists in other statuses are ignored, so their entries never fail.
				if ("A".equals(row.get("billstatus"))) {//暂存
					submitStockIdtoOrderEntryIds.put(stockId, orderEntryId);
				} else if ("B".equals(row.get("billstatus"))) {
					auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					auditStockId.add(stockId);
				}
			}
		}
		if (submitStockIdtoOrderEntryIds.isEmpty()&& auditStockIdtoOrderEntryIds.isEmpty()) {
			successObjs.addAll(orders.values());
			return;
		}
		// 审核
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		if (!submitStockIdtoOrderEntryIds.isEmpty()) {
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", stockname,
					submitStockIdtoOrderEntryIds.keySet().toArray(), option);
			Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
			// If no list was submitted, setFailMes marks the entry of every submitted list as
			// failed. Otherwise the loop does the same and queues the successes for audit. E.g.
			// lists 10 and 11 submitted, only 10 succeeds: 10 is audited and 11's entry fails.
			if (submitSuccessIds.isEmpty()) {
				setFailMes(submitResult, submitStockIdtoOrderEntryIds, failOrderEntryIds);
			} else {
				//组装审核数据
				auditStockId.addAll(submitSuccessIds);
				//组装orderEntryid
				for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
					Object stockId = stockIdtoOrderEntryId.getKey();
					Object orderEntryId = stockIdtoOrderEntryId.getValue();
					if (!submitSuccessIds.contains(stockId)) {
						failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
					}else {
						auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					}
				}
			}
		}
		if (!auditStockId.isEmpty()) {
			//审核组件清单
			option.setVariableValue("autoaudit", "1");
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", stockname,
					auditStockId.toArray(), option);
			Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
			// Covers lists that were already status B and lists submitted successfully; any not in
			// the audit's success ids marks its entry failed.
			for (Map.Entry<Object, Object> stockIdtoOrderEntryId : auditStockIdtoOrderEntryIds.entrySet()) {
				Object stockId = stockIdtoOrderEntryId.getKey();
				Object orderEntryId = stockIdtoOrderEntryId.getValue();
				if (!auditSuccessIds.contains(stockId)) {
					failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, auditResult));
				}
			}
		}
		// An order passes only if none of its entries failed. Each failed entry adds one error to
		// operationResult.
		if (!failOrderEntryIds.isEmpty()) {
			for (DynamicObject order : orders.values()) {
				boolean errBoolean = false;
				DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
				// i is 1-based because it is shown to the user as the entry row number.
				for (int i = 1; i <= entryCol.size(); i++) {
					Object orderEntryId = entryCol.get(i - 1).getPkValue();
					String orderEntryStr = failOrderEntryIds.get(orderEntryId);
					if (Objects.nonNull(orderEntryStr)) {
						errBoolean = true;
						operationResult.addErrorInfo(buildErrMessage(order, orderEntryStr, i));
					}
				}
				if (!errBoolean) {
					successObjs.add(order);
				}
			}
		} else {
			successObjs.addAll(orders.values());
		}
	}

	/**
	 * 组装错误
	 * 
	 * @param order
	 * @param err
	 * @param i
	 * @return
	 */
	private OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {
		Object pkId = order.getPkValue();
		int dataIndex = 0;
		// The error info takes a 0-based row while the message shows i; e.g. i = 2 gives rowIndex
		// 1 and "row 2".
		int rowIndex = i - 1;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = String.format(
				ResManager.loadKDString("订单编号%1$s的第%2$s行分录组件清单自动审核失败:%3$s", "PurOrderAuditAfterExeOp_0", "mmc-pom-opplugin"),
				order.getString("billno"), i, err);
		return new ValidationErrorInfo("", pkId, dataIndex, rowIndex,"OrderAuditAfterExeOp_auditStock_Fail", "order",
				msg, errorLevel);
	}

	/**
	 * 设置错误map
	 * 
	 * @param submitResult
	 * @param submitStockIdtoOrderEntryIds
	 * @param failOrderEntryIds
	 */
	private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds,
			Map<Object, String> failOrderEntryIds) {
		// Recomputes the success ids from the result, so every submitted list missing from them is
		// recorded with its error text.
		Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
		for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
			Object stockId = stockIdtoOrderEntryId.getKey();
			Object orderEntryId = stockIdtoOrderEntryId.getValue();
			if (!submitSuccessIds.contains(stockId)) {
				failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
			}
		}
	}

	/**
	 * 根据清单id获取错误
	 * 
	 * @param stockId
	 * @param submitResult
	 * @return
	 */
	private String getErrorBystockId(Object stockId, OperationResult submitResult) {
		for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
			// Compares primary keys by their string form, so ids of different numeric types still
			// match; returns "" when no error info matches, leaving the message ending after the
			// colon.
			if (errInfo.getPkValue().toString().equals(stockId.toString())) {
				return errInfo.getMessage();
			}
		}
		return "";
	}

	private DynamicObject loadTransactionType(Object transactionTypeId) {
		// Reads only isauditstock for one transaction type through the cached load.
		return BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId,"mpdm_transactout","isauditstock");
	}
}
