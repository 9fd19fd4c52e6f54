/*
 * Handles save and submit of outsourcing orders. Before the transaction, each order takes
 * internal_company and tosettleorg from its supplier's data, and each entry without a material
 * master takes the master of its material. After the transaction, the non-B orders are reloaded in
 * full and their transaction types are read from cache. Orders whose feed type is A, B or E are
 * passed to WXPurOrderHelper.genStocksNew with the om_componentlist entity.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.common.om.helper.PurOrderHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * 委外订单保存、提交操作插件
 */
public class SaveAndSubmitAfterOp extends AbstractOperationServicePlugIn {
	/**
	 * Ensures the operation loads every field read here or later by the validator and helpers,
	 * including the entry quantities, units and BOM data.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("transouttypeid");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("batchno");
		e.getFieldKeys().add("supplier");

		e.getFieldKeys().add("billentry.auxpty");
		e.getFieldKeys().add("billentry.expendbomtime");

		e.getFieldKeys().add("billentry.bomid");
		e.getFieldKeys().add("billentry.bomname");

		e.getFieldKeys().add("billentry.billstatus");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("billentry.material");
		e.getFieldKeys().add("billentry.unit");
		e.getFieldKeys().add("billentry.producedept");
		e.getFieldKeys().add("billentry.qty");
		e.getFieldKeys().add("billentry.baseunit");
		e.getFieldKeys().add("billentry.baseqty");
		e.getFieldKeys().add("billentry.auxunit");
		e.getFieldKeys().add("billentry.auxqty");

		e.getFieldKeys().add("billentry.bomreplacenoname");
		e.getFieldKeys().add("billentry.configuredcode");
		e.getFieldKeys().add("billentry.srcbillentity");
		e.getFieldKeys().add("headbillno");
		e.getFieldKeys().add("billtype");
		e.getFieldKeys().add("internal_company");
		e.getFieldKeys().add("tosettleorg");
		e.getFieldKeys().add("isvirtualbill");
		e.getFieldKeys().add("modeltype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.getValidators().add(new PurOmOrderSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject billDyObj : dataEntities) {
			DynamicObject supplier = billDyObj.getDynamicObject("supplier");
			if (supplier != null) {
				// The two fields are overwritten only when the lookup returns data, so a supplier
				// with no result keeps the values already on the bill.
				Map<String, Object> dataMap = PurOrderHelper.getInternalCompanyBySup(supplier.getLong("id"));
				if (!dataMap.isEmpty()) {
					billDyObj.set("internal_company", dataMap.get("internal_company"));
					billDyObj.set("tosettleorg", dataMap.get("tosettleorg"));
				}
			}
			
			//materialmasterid为空时按物料补全
			DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
			if (entryColl == null) {
				return;
			}
			for (DynamicObject orderEntry : entryColl) {
				DynamicObject material = orderEntry.getDynamicObject("material");
				DynamicObject materialMasterid = orderEntry.getDynamicObject("materialmasterid");
				// An existing material master is kept; one is filled in only when the entry has a
				// material to take it from.
				if (materialMasterid == null && material != null) {
					orderEntry.set("materialmasterid", material.getDynamicObject("masterId"));
				}
			}
		}
	}

	/**
	 * Runs after the transaction, so the orders' ids are available for the reload below.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		Set<Object> ids = new HashSet<>(8);
		for (DynamicObject obj : objs) {
			String modelType = obj.getString("modeltype");
			if (!"B".equals(modelType)) {
				ids.add(obj.get("id"));
			}
		}
		if (!ids.isEmpty()) {
			ORM orm = ORM.create();
			DynamicObject purOrder = orm.newDynamicObject("pm_om_purorderbill");
			// Reloads the non-B orders by id with the full pm_om_purorderbill type, so the helper
			// gets whole orders rather than only the prepared fields.
			objs = BusinessDataServiceHelper.load(ids.toArray(), purOrder.getDataEntityType());
			Set<Object> transIds = Arrays.stream(objs).map(x -> x.get("transactiontype")).collect(Collectors.toSet());
			QFilter qf = new QFilter("id", "in", transIds);
			// One cached load fetches all distinct transaction types, which are then looked up per
			// order by id.
			Map<Object, DynamicObject> tranMap = BusinessDataServiceHelper.loadFromCache("mpdm_transactout",
					qf.toArray());
			for (int i = 0; i < objs.length; i++) {
				DynamicObject obj = objs[i];
				Object transId = obj.get("transactiontype");
				DynamicObject tranType = tranMap.get(transId);
				// Only feed types A, B and E lead to the genStocksNew call; every other feed type
				// leaves the order alone.
				String feedType = tranType.getString("feedtype");
				if (StringUtils.equals(feedType, "A") || StringUtils.equals(feedType, "B")
						|| StringUtils.equals(feedType, "E"))
					WXPurOrderHelper.genStocksNew(obj, "om_componentlist");
			}
		}
	}
}
