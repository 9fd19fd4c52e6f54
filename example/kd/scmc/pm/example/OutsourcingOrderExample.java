/*
 * Builds a two-line outsourcing order with its organization, supplier, materials, BOM and
 * transaction type, then attaches plugins to the order's save, submit, audit and unaudit
 * operations. It runs those four operations in that order and prints each result. Save receives
 * the unsaved object itself, while the later three receive only its primary key, so they depend on
 * save having stored it. After every step, print reads all orders and component lists back from
 * the store.
 */
package kd.scmc.pm.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.opplugin.om.PurOrderAuditAfterExeOp;
import kd.scmc.pm.opplugin.om.PurOrderUnauditAfterExeOp;
import kd.scmc.pm.opplugin.om.SaveAndSubmitAfterOp;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;

/**
 * Description: 示例：宿主建立一张两行的委外订单及其物料、BOM、事务类型，在订单的保存、提交、审核、反审核上
 * 设置插件并依次执行，打印每步的结果与组件清单
 */
public class OutsourcingOrderExample {

	/**
	 * Seeding must come first because the operations below look the order up through the records
	 * it stores.
	 */
	public static void main(String[] args) {
		DynamicObject order = seedOrder();
		OperationServiceHelper.setPlugins("pm_om_purorderbill", "save", SaveAndSubmitAfterOp.class);
		OperationServiceHelper.setPlugins("pm_om_purorderbill", "submit", SaveAndSubmitAfterOp.class);
		OperationServiceHelper.setPlugins("pm_om_purorderbill", "audit", PurOrderAuditAfterExeOp.class);
		// Unaudit lists the pushed-bill validator ahead of the after-execution plugin, so a bill
		// with downstream documents produces an error message in the result.
		OperationServiceHelper.setPlugins("pm_om_purorderbill", "unaudit", PurOrderPushedValidator.class,
				PurOrderUnauditAfterExeOp.class);
		// Save is the only operation given the in-memory object, since the order has no stored
		// copy until this call.
		print("save", OperationServiceHelper.executeOperate("save", "pm_om_purorderbill", new Object[] {order}, null));
		// Submit, audit and unaudit each act on the order saved above by its primary key, in this
		// fixed sequence.
		for (String operateKey : new String[] {"submit", "audit", "unaudit"}) {
			print(operateKey, OperationServiceHelper.executeOperate(operateKey, "pm_om_purorderbill",
					new Object[] {order.getPkValue()}, null));
		}
	}

	/**
	 * 组织、供应商、物料（主档、采购信息、生产信息）、按BOM领料且审核组件清单的事务类型、两行的BOM，及一张两行的委外订单（未保存）
	 */
	public static DynamicObject seedOrder() {
		// Each Seed.save call stores its record at once, so later records can reference it.
		DynamicObject org = Seed.save("bos_org", "number", "1001", "name", "华东工厂", "viewtypes", "01,02,05,10");
		DynamicObject supplier = Seed.save("bd_supplier", "number", "S001", "name", "精工委外厂");
		DynamicObject bomType = Seed.save("pdm_bomtype", "number", "PRD", "name", "生产BOM");
		// Seed.of keeps the transaction type unsaved until its bomtypes row is added; feedtype A
		// is FeedTypeEnum.ZBOM's code, which makes the form's BOM filter depend on bomtypes.
		DynamicObject transType = Seed.of("mpdm_transactout", "number", "WX01", "name", "标准委外", "feedtype", "A",
				"isauditstock", Boolean.TRUE, "isfault", Boolean.TRUE, "createorg", org, "status", "C", "enable", "1");
		// This bomtypes row holds the BOM type that getQFilters reads when it restricts BOMs by
		// type.
		Seed.row(transType, "bomtypes", "fbasedataid", bomType);
		Store.save(transType);
		DynamicObject motor = Seed.save("bd_material", "number", "M-100", "name", "电机");
		// Order lines reference this purchase-info record rather than the material master.
		DynamicObject motorPur = Seed.save("bd_materialpurchaseinfo", "masterid", motor, "createorg", org, "status", "C");
		DynamicObject motorMft = Seed.save("bd_materialmftinfo", "masterid", motor, "createorg", org, "status", "C",
				"enable", "1");
		// The BOM's material is the manufacturing-info record, whose masterid is the motor, so a
		// material.masterid filter on the motor finds this BOM.
		DynamicObject bom = Seed.of("pdm_mftbom", "number", "BOM-M-100", "material", motorMft, "type", bomType,
				"status", "C", "enable", "1");
		// BOM entry quantities are per finished unit: genStocksNew multiplies them by the line
		// quantity.
		Seed.row(bom, "entry", "material", Seed.save("bd_material", "number", "M-201", "name", "定子"), "qty",
				new BigDecimal("1"));
		Seed.row(bom, "entry", "material", Seed.save("bd_material", "number", "M-202", "name", "螺钉"), "qty",
				new BigDecimal("8"));
		// The BOM is stored only after both component rows exist.
		Store.save(bom);
		DynamicObject lineType = Seed.save("bd_linetype", "number", "010", "name", "物料", "storage", Boolean.TRUE);
		DynamicObject billType = Seed.save("bos_billtype", "number", "pm_om_purorderbill_STD_BT_S", "name", "标准委外订单");
		// The transaction type is set by primary key rather than as an object.
		DynamicObject order = Seed.of("pm_om_purorderbill", "billno", "WX-0001", "org", org, "supplier", supplier,
				"billtype", billType, "transactiontype", transType.getPkValue(), "transouttypeid", "WX01");
		// Two lines of 10 and 5 motors; with this BOM they yield M-201 x 10 and M-202 x 80, then
		// M-201 x 5 and M-202 x 40.
		for (String qty : new String[] {"10", "5"}) {
			Seed.row(order, "billentry", "material", motorPur, "entryreqorg", org, "entryrecorg", org, "linetype",
					lineType, "qty", new BigDecimal(qty), "bomid", bom.getPkValue(), "bomname", "BOM-M-100");
		}
		return order;
	}

	/**
	 * Prints the operation's succeeded keys and message, each error or validation message, and
	 * then every stored order and component list.
	 */
	private static void print(String operateKey, OperationResult result) {
		System.out.println("== " + operateKey + ": succeeded " + result.getSuccessPkIds()
				+ (result.getMessage() == null ? "" : ", message: " + result.getMessage()));
		result.getAllErrorOrValidateInfo().forEach(error -> System.out.println("   error: " + error.getMessage()));
		// The order status is read from the store, so it reflects what the operation persisted.
		for (DynamicObject order : Store.all("pm_om_purorderbill")) {
			System.out.println("   order " + order.getString("billno") + " status " + order.getString("billstatus"));
		}
		for (DynamicObject list : Store.all("om_componentlist")) {
			StringBuilder rows = new StringBuilder();
			for (DynamicObject row : list.getDynamicObjectCollection("entry")) {
				// stripTrailingZeros with toPlainString prints 80.00 as 80 and avoids exponent
				// notation.
				rows.append(' ').append(row.getDynamicObject("material").getString("number")).append(" x ")
						.append(row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
			}
			System.out.println("   component list " + list.getString("billno") + " status " + list.getString("billstatus")
					+ ":" + rows);
		}
	}
}
