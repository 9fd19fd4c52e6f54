/*
 * Runs save, submit and delete of the outsourcing change order through the operation service, with
 * WXPurOrderBillSaveOp and WXPurOrderBillDeleteOp attached. Each test starts from an audited
 * source order of version 1 with a payment row of 100, and a purchase order pushed from its first
 * row; both have changestatus A. Saving a change order marks the source order and the purchase
 * order as changing, submitting writes a log of field differences, and deleting puts both back.
 * Validators refuse bad quantities, payments and reasons, and changes to process-outsourcing rows.
 */
package kd.scmc.pm.opplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;

/**
 * Save/submit (WXPurOrderBillSaveOp and its validators) and delete of the change order.
 */
class ChangeOrderOperationTest extends HostTestSupport {
	private static final String ORDER = "pm_om_purorderbill";
	private static final String CHANGE = "pm_om_wxpurorderbill";
	private static final String LOG = "pm_om_xpurorderbilllog";

	/**
	 * Recreated in setUp after the base class has emptied the store, so tests never share stored
	 * bills.
	 */
	private DynamicObject order;
	private DynamicObject purOrder;

	@BeforeEach
	void setUp() {
		OperationServiceHelper.setPlugins(CHANGE, "save", WXPurOrderBillSaveOp.class);
		OperationServiceHelper.setPlugins(CHANGE, "submit", WXPurOrderBillSaveOp.class);
		OperationServiceHelper.setPlugins(CHANGE, "delete", WXPurOrderBillDeleteOp.class);
		order = OutsourcingOrderExample.seedOrder();
		// Audited status C and version 1 are the state the change order is made against.
		order.set("billstatus", "C");
		order.set("version", "1");
		Seed.row(order, "purbillentry_pay", "payamount", new BigDecimal("100"));
		Store.save(order);
		// The srcbill fields link this purchase order to the order's first row, and saving a
		// change marks it changing along with the order.
		purOrder = Seed.of("pur_order", "changestatus", "A");
		Seed.row(purOrder, "billentry", "srcbillentity", ORDER, "srcbillid", order.getPkValue(), "srcbillentryid",
				row(order).getPkValue());
		Store.save(purOrder);
	}

	private static DynamicObject row(DynamicObject bill) {
		return bill.getDynamicObjectCollection("billentry").get(0);
	}

	/** A collaboration change order of the order's first row, with a quantity and a payment. */
	private DynamicObject change(String qty, String payAmount) {
		// sourceid and sourceno name the source order, and the bill type numbered
		// pm_om_wxpurorderbill_OPM_S is seeded anew on each call.
		DynamicObject change = Seed.of(CHANGE, "billno", "BG-1", "sourceid", order.getPkValue(), "sourceno", "WX-0001",
				"reason", "加量", "billtype", Seed.save("bos_billtype", "number", "pm_om_wxpurorderbill_OPM_S"));
		// The row points at the order's first row both by sourceentryid and by the srcbill fields,
		// and it keeps that row's material and BOM.
		Seed.row(change, "billentry", "sourceentryid", row(order).getPkValue(), "material", row(order).get("material"),
				"bomid", row(order).get("bomid"), "qty", new BigDecimal(qty), "srcbillentity", ORDER, "srcbillid",
				order.getPkValue(), "srcbillentryid", row(order).getPkValue());
		Seed.row(change, "purbillentry_pay", "payamount", new BigDecimal(payAmount));
		return change;
	}

	private static String changeStatus(String entity, Object id) {
		return load(entity, id).getString("changestatus");
	}

	private static void assertRefused(OperationResult result, String... messages) {
		assertTrue(result.getSuccessPkIds().isEmpty());
		// Nothing may succeed, and every expected message must appear, in order.
		assertEquals(List.of(messages), messages(result));
	}

	@Test
	void saveMarksOrderChangingAndLogsDifferences() {
		DynamicObject change = change("12", "80");
		DynamicObject supplier = Seed.save("bd_supplier", "number", "S002");
		change.set("supplier", supplier);
		assertEquals(1, run("save", CHANGE, change).getSuccessPkIds().size());
		// Saving alone sets changestatus B on both the order and the pushed purchase order.
		assertEquals("B", changeStatus(ORDER, order.getPkValue()));
		assertEquals("B", changeStatus("pur_order", purOrder.getPkValue()));
		assertEquals(1, run("submit", CHANGE, change.getPkValue()).getSuccessPkIds().size());
		List<DynamicObject> logs = Store.select(LOG);
		// The log comes from the submit, and a single record holds all the differences.
		assertEquals(1, logs.size());
		String log = logs.get(0).getString("xmdjson_tag");
		// Each difference reads "field：old -> new；", and entry fields carry the entry name and row
		// number, as in qty 10 -> 12 on billentry row 1 and payamount 100 -> 80 on the payment
		// row.
		assertTrue(log.contains("supplier：" + order.getLong("supplier") + " -> " + supplier.getPkValue() + "；")
				&& log.contains("billentry第1行qty：10 -> 12；") && log.contains("purbillentry_pay第1行payamount：100 -> 80；"), log);
		assertEquals("BG-1", logs.get(0).getString("xbillno"));
	}

	@Test
	void deleteClearsChangeStatusAndDeletesLogOfThatVersion() {
		DynamicObject change = change("12", "80");
		run("save", CHANGE, change);
		// A log for version 0 of the same change order, unlike the order's own version 1.
		DynamicObject oldLog = Seed.save(LOG, "srcbillid", order.getPkValue(), "xbillid", change.getPkValue(),
				"srcbillversion", "0");
		assertEquals(1, run("delete", CHANGE, change.getPkValue()).getSuccessPkIds().size());
		// Both bills go back to changestatus A.
		assertEquals("A", changeStatus(ORDER, order.getPkValue()));
		assertEquals("A", changeStatus("pur_order", purOrder.getPkValue()));
		// Only the version 0 log survives the delete.
		assertEquals(List.of(oldLog.getPkValue()), Store.select(LOG).stream().map(DynamicObject::getPkValue).toList());
	}

	@Test
	void validatorRefusals() {
		DynamicObject change = change("3", "80");
		row(change).set("joinqty", new BigDecimal("5"));
		change.getDynamicObjectCollection("purbillentry_pay").get(0).set("joinpayamount", new BigDecimal("90"));
		// qty 3 below the joined 5 and payment 80 below the paid 90 are both reported from one
		// save.
		assertRefused(run("save", CHANGE, change), "第1行数量不能小于已关联数量5。", "付款计划第1行金额不能小于已付款金额90。");
		change = change("12", "80");
		// A reason of only a space is refused on submit, just like an empty one.
		change.set("reason", " ");
		assertRefused(run("submit", CHANGE, change), "请填写“变更原因”。");
		// Once the source row has an oprentryid, saving a change of that row is refused with the
		// process-outsourcing message, even though its material and BOM match.
		row(order).set("oprentryid", 7L);
		Store.save(order);
		assertRefused(run("save", CHANGE, change("12", "80")), "第1行为工序委外，物料、BOM、配置号、工艺路线和工序不能变更。");
		// None of the refused operations stored a change order.
		assertTrue(Store.select(CHANGE).isEmpty());
	}

	@Test
	void changingOrNotAuditedSourceCancels() {
		order.set("changestatus", "B");
		Store.save(order);
		// A source order that is already changing (status B) refuses another change.
		assertRefused(run("save", CHANGE, change("12", "80")), "订单WX-0001正在变更，不能重复变更。");
		order.set("changestatus", "A");
		order.set("billstatus", "B");
		Store.save(order);
		// A source order that is not audited (billstatus B) refuses the change.
		assertRefused(run("save", CHANGE, change("12", "80")), "订单WX-0001未审核，无法变更。");
		assertTrue(Store.select(CHANGE).isEmpty());
	}
}
