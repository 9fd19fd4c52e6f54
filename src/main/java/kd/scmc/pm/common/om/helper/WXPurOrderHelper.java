/*
 * Supports the outsourcing order form and its operations. It reads transaction types, materials
 * and BOMs into flat maps, builds the BOM filter for an order line, writes or clears a line's
 * eight BOM fields, and generates component lists from the lines' BOMs. Most lookups go through
 * queryOne, which returns the first matching row keyed by the requested field names, or an empty
 * map when nothing matches. showBomList opens a modal BOM list filtered by getQFilters;
 * getSelectData turns the returned selection into the map that setEntryData writes.
 */
package kd.scmc.pm.common.om.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;

/**
 * Description: 委外订单公共方法：事务类型、物料、BOM查询，分录BOM字段，组件清单生成
 */
public class WXPurOrderHelper {
	private static final String KEY_BILLENTRY = "billentry";
	/**
	 * These names serve both as query fields and as result keys, so setEntryData must read keys
	 * such as "version.name" spelled exactly as here.
	 */
	private static final String BOM_FIELDS = "id,number,version,version.name,ecn,ecn.number,replaceno,replaceno.name";

	/**
	 * 委外事务类型（id、feedtype），没有时为空
	 */
	public static Map<String, Object> queryTransactOut(Object transTypeId) {
		// A null or empty id returns an empty map without querying, so get("feedtype") on the
		// result is null.
		if (transTypeId == null || StringUtils.isEmpty(transTypeId.toString())) {
			return new HashMap<>(0);
		}
		return queryOne("mpdm_transactout", "id,feedtype", new QFilter("id", "=", transTypeId));
	}

	/**
	 * 物料采购信息（id、masterid）
	 */
	public static Map<String, Object> queryMaterialPurchaseInfo(Object materialId) {
		return queryOne("bd_materialpurchaseinfo", "id,masterid", new QFilter("id", "=", materialId));
	}

	/**
	 * 物料（id、number）
	 */
	public static Map<String, Object> queryMaterial(Object masterId) {
		return queryOne("bd_material", "id,number", new QFilter("id", "=", masterId));
	}

	/**
	 * 物料生产信息（id、masterid），没有时为空
	 */
	public static Map<String, Object> queryMaterialMftInfo(QFilter filter) {
		// The caller supplies the whole filter.
		return queryOne("bd_materialmftinfo", "id,masterid", filter);
	}

	/**
	 * 分录可选BOM的过滤条件：物料、已审核、可用、按BOM领料时事务类型的BOM类型、分录配置号；没有事务类型时提示并返回null
	 */
	public static List<QFilter> getQFilters(IFormView view, IDataModel model, String entityName, int rowIndex,
			Object masterId) {
		// A missing transaction type shows a tip and returns null; callers must stop on null, as
		// showBomList does.
		Object transTypeId = model.getValue("transactiontype");
		if (transTypeId == null || StringUtils.isEmpty(transTypeId.toString())) {
			view.showTipNotification(ResManager.loadKDString("请填写“委外事务类型”。", "WXPurOrderHelper_0", "scmc-mm-om"));
			return null;
		}
		List<QFilter> qFilters = new ArrayList<>(8);
		// Base conditions: BOMs of the line's material master, in status C, and enabled with 1.
		qFilters.add(new QFilter("material.masterid", "=", masterId));
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		DynamicObject transType = BusinessDataServiceHelper.loadSingle(transTypeId, "mpdm_transactout");
		// The BOM type is restricted only when the type feeds by BOM (code A); a type that cannot
		// be loaded, or that feeds by plan, leaves the type unrestricted.
		if (transType != null && FeedTypeEnum.ZBOM.getCode().equals(transType.getString("feedtype"))) {
			List<Long> bomTypeIds = new ArrayList<>(16);
			for (DynamicObject bomType : transType.getDynamicObjectCollection("bomtypes")) {
				bomTypeIds.add(bomType.getLong("fbasedataid_id"));
			}
			// With no bomtypes rows, no type condition is added, so every BOM type passes instead
			// of none.
			if (!bomTypeIds.isEmpty()) {
				qFilters.add(new QFilter("type", "in", bomTypeIds));
			}
		}
		// The configured-code condition applies only when the row has a configured code.
		DynamicObject configuredCode = (DynamicObject) model.getValue("configuredcode", rowIndex);
		if (configuredCode != null) {
			qFilters.add(new QFilter("configuredcode", "=", configuredCode.getPkValue()));
		}
		return qFilters;
	}

	/**
	 * 第一个满足条件的BOM（id、number），没有时为空
	 */
	public static Map<String, Object> queryMftBOM(List<QFilter> qFilters) {
		// Only the first row the query returns is used when several BOMs match.
		return queryOne("pdm_mftbom", "id,number", qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 按编码查询BOM，没有时为空
	 */
	public static Map<String, Object> queryMftbomData(Object bomNumber) {
		return queryOne("pdm_mftbom", BOM_FIELDS, new QFilter("number", "=", bomNumber));
	}

	/**
	 * BOM列表中选中的BOM
	 */
	public static Map<String, Object> getSelectData(IFormView view, IDataModel model, Object returnData) {
		// returnData must be a ListSelectedRowCollection; only the first selected key is used, and
		// an empty selection gives an empty map.
		Object[] bomIds = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
		if (bomIds.length == 0) {
			return new HashMap<>(0);
		}
		return queryOne("pdm_mftbom", BOM_FIELDS, new QFilter("id", "=", bomIds[0]));
	}

	/**
	 * Returns the focused row of billentry, which is the row that showBomList works on.
	 */
	public static int getSelectEntryRowIndex(IFormView view) {
		return view.getModel().getEntryCurrentRowIndex(KEY_BILLENTRY);
	}

	/**
	 * 设置分录的BOM字段
	 */
	public static void setEntryData(IFormView view, IDataModel model, Map<String, Object> bomData, int rowIndex) {
		// Keys missing from bomData give null, which is how cleanEntryData clears all eight
		// fields.
		model.setValue("bomid", bomData.get("id"), rowIndex);
		model.setValue("bomname", bomData.get("number"), rowIndex);
		model.setValue("bomversion", bomData.get("version"), rowIndex);
		model.setValue("bomversionname", bomData.get("version.name"), rowIndex);
		model.setValue("ecnversion", bomData.get("ecn"), rowIndex);
		model.setValue("ecnversionname", bomData.get("ecn.number"), rowIndex);
		model.setValue("bomreplaceno", bomData.get("replaceno"), rowIndex);
		model.setValue("bomreplacenoname", bomData.get("replaceno.name"), rowIndex);
	}

	/**
	 * 清空分录的BOM字段
	 */
	public static void cleanEntryData(IFormView view, IDataModel model, int rowIndex) {
		// An empty map sets every BOM field of the row to null.
		setEntryData(view, model, new HashMap<>(0), rowIndex);
	}

	/**
	 * 事务类型按BOM领料时BOM编码可录入
	 */
	public static void setBomNameLock(IFormView view, IDataModel model) {
		// With no transaction type, feedType is null, byBom is false and the BOM code is locked on
		// every row.
		Object feedType = queryTransactOut(model.getValue("transactiontype")).get("feedtype");
		boolean byBom = FeedTypeEnum.ZBOM.getCode().equals(feedType);
		// Only the rows present now are set; rows added later keep their own enable state.
		for (int rowIndex = 0; rowIndex < model.getEntryEntity(KEY_BILLENTRY).size(); rowIndex++) {
			view.setEnable(byBom, rowIndex, "bomname");
		}
	}

	/**
	 * 打开当前分录物料的BOM列表
	 */
	public static void showBomList(IFormPlugin plugin, IFormView view, IDataModel model, String key) {
		// The BOM list opens for the focused row only.
		int rowIndex = getSelectEntryRowIndex(view);
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if (material == null) {
			view.showTipNotification(ResManager.loadKDString("请录入物料编码。", "WXPurOrderHelper_1", "scmc-mm-om"));
			return;
		}
		List<QFilter> qFilters = getQFilters(view, model, "pdm_mftbom", rowIndex,
				material.getDynamicObject("masterid").getPkValue());
		// A null filter list means getQFilters has already shown its tip.
		if (qFilters == null) {
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("pdm_mftbom");
		showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The key passed to the callback lets the plugin recognise this list when it closes.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, key));
		view.showForm(showParameter);
	}

	/**
	 * 正在被编辑或操作的组件清单
	 */
	public static Set<String> getLocked(Set<String> componentListIds) {
		// Returns only the ids that have lock information; an empty input gives an empty set.
		DataMutex dataMutex = DataMutex.create();
		return componentListIds.stream().filter(id -> dataMutex.getLockInfo("om_componentlist", id) != null)
				.collect(Collectors.toSet());
	}

	/**
	 * 按订单分录的BOM生成组件清单：已提交、审核的保留，暂存的重新生成
	 *
	 * @param order 委外订单
	 * @param stockEntity 组件清单
	 */
	public static void genStocksNew(DynamicObject order, String stockEntity) {
		List<DynamicObject> stocks = new ArrayList<>(16);
		// Each order line is handled independently, and at most one list is created per line.
		for (DynamicObject orderEntry : order.getDynamicObjectCollection(KEY_BILLENTRY)) {
			long bomId = orderEntry.getLong("bomid");
			DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
			QFilter entryFilter = new QFilter("orderentryid", "=", orderEntry.getPkValue());
			// If any list for this line has a status other than A (draft), the line is skipped and
			// its existing lists are kept.
			if (QueryServiceHelper.exists(stockEntity, new QFilter[] {entryFilter, new QFilter("billstatus", "!=", "A")})) {
				continue;
			}
			// The line's remaining drafts are deleted before the BOM check, so a line whose BOM
			// cannot be loaded ends with no list at all.
			DeleteServiceHelper.delete(stockEntity, new QFilter[] {entryFilter});
			if (bom == null) {
				continue;
			}
			DynamicObject stock = ORM.create().newDynamicObject(stockEntity);
			// The list number is the order number plus the line seq, for example WX-0001-1.
			stock.set("billno", order.getString("billno") + '-' + orderEntry.getInt("seq"));
			stock.set("billstatus", "A");
			stock.set("orderid", order.getPkValue());
			// The entry object is stored here, while the existence and delete filters above match
			// orderentryid against the entry's primary key.
			stock.set("orderentryid", orderEntry);
			stock.set("material", orderEntry.getDynamicObject("material"));
			stock.set("qty", orderEntry.getBigDecimal("qty"));
			DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("entry");
			for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
				DynamicObject stockEntry = stockEntries.addNew();
				stockEntry.set("material", bomEntry.getDynamicObject("material"));
				// Component quantity is the BOM quantity times the line quantity, for example 8 x
				// 10 = 80.
				stockEntry.set("qty", bomEntry.getBigDecimal("qty").multiply(orderEntry.getBigDecimal("qty")));
			}
			stocks.add(stock);
		}
		// All new lists are saved in one batch; nothing is saved when no line produced one.
		if (!stocks.isEmpty()) {
			SaveServiceHelper.save(stocks.toArray(new DynamicObject[0]));
		}
	}

	private static Map<String, Object> queryOne(String entityName, String fields, QFilter... qFilters) {
		Map<String, Object> result = new HashMap<>(16);
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, fields, qFilters);
		// Only the first row is read; any further rows are ignored.
		if (!rows.isEmpty()) {
			// Result keys are the requested field strings, so dotted names such as "version.name"
			// stay dotted.
			for (String field : fields.split(",")) {
				result.put(field, rows.get(0).get(field));
			}
		}
		return result;
	}
}
