/*
 * Checks save, submit, audit and unaudit of the outsourcing order, with its operation plug-ins
 * registered before each test, by looking at the order's status and at the om_componentlist bills
 * it makes for BOM rows. Each scenario starts from OutsourcingOrderExample.seedOrder and drives
 * operations through run; submitted saves and then submits, and audited does both and then audits.
 * setTransType changes a flag on the stored out transaction type between operations, which changes
 * how later operations treat the order. Store.reset in the middle of a test starts a second
 * scenario with empty data.
 */
package kd.scmc.pm.opplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;

/**
 * Save/submit (SaveAndSubmitAfterOp, PurOmOrderSaveValidator), audit and unaudit of the order.
 */
class PurOrderOperationTest extends HostTestSupport {
	private static final String ORDER = "pm_om_purorderbill";
	private static final String LIST = "om_componentlist";

	/** Stands for the component list's own audit checks. */
	public static class ComponentListRefusal extends AbstractValidator {
		@Override
		public void validate() {
			for (var dataEntity : getDataEntities()) {
				addErrorMessage(dataEntity, "组件清单不能审核。");
			}
		}
	}

	@BeforeEach
	void setPlugins() {
		OperationServiceHelper.setPlugins(ORDER, "save", SaveAndSubmitAfterOp.class);
		OperationServiceHelper.setPlugins(ORDER, "submit", SaveAndSubmitAfterOp.class);
		OperationServiceHelper.setPlugins(ORDER, "audit", PurOrderAuditAfterExeOp.class);
		// On unaudit the pushed-bill validator is registered before the after-execute operation.
		OperationServiceHelper.setPlugins(ORDER, "unaudit", PurOrderPushedValidator.class, PurOrderUnauditAfterExeOp.class);
	}

	/**
	 * Statuses in the order select returns the lists, so the tests compare whole lists of values.
	 */
	private static List<String> listStatuses() {
		return Store.select(LIST).stream().map(list -> list.getString("billstatus")).collect(Collectors.toList());
	}

	/**
	 * Audit runs on the id, only after submitted has saved and submitted the bill.
	 */
	private static DynamicObject audited(DynamicObject order) {
		run("audit", ORDER, submitted(order).getPkValue());
		return order;
	}

	private static DynamicObject submitted(DynamicObject order) {
		run("save", ORDER, order);
		run("submit", ORDER, order.getPkValue());
		return order;
	}

	/**
	 * Loads the transaction type by the id the order holds and saves the change; the order itself
	 * is untouched.
	 */
	private static void setTransType(DynamicObject order, String field, Object value) {
		DynamicObject transType = load("mpdm_transactout", order.get("transactiontype"));
		transType.set(field, value);
		Store.save(transType);
	}

	/**
	 * Requires that no bill succeeded and that the message is among the results; on failure it
	 * prints all the messages.
	 */
	private static void assertRefused(OperationResult result, String message) {
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertTrue(messages(result).contains(message), messages(result)::toString);
	}

	@Test
	void saveFillsCompanyAndMasterAndMakesComponentListsPerBomRow() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		DynamicObject supplier = order.getDynamicObject("supplier");
		// With the supplier's internal company set to the order's org, save is expected to fill
		// tosettleorg with that org.
		supplier.set("internal_company", order.getDynamicObject("org"));
		Store.save(supplier);
		OperationResult result = run("save", ORDER, order);
		assertEquals(List.of(order.getPkValue()), result.getSuccessPkIds());
		DynamicObject saved = load(ORDER, order.getPkValue());
		assertEquals(order.getDynamicObject("org").getPkValue(), saved.getDynamicObject("tosettleorg").getPkValue());
		DynamicObject row = saved.getDynamicObjectCollection("billentry").get(1);
		assertEquals(row.getDynamicObject("material").get("masterid"), row.getDynamicObject("materialmasterid"));
		List<DynamicObject> lists = Store.select(LIST);
		// Two lists in status "A", one per BOM row of the seeded order.
		assertEquals(List.of("A", "A"), listStatuses());
		DynamicObject second = lists.stream().filter(list -> list.getLong("orderentryid") == row.getLong("id"))
				.findFirst().get();
		assertEquals(order.getPkValue(), second.get("orderid"));
		assertEquals("40", second.getDynamicObjectCollection("entry").get(1).getBigDecimal("qty").toPlainString());
		// Saving again by id still leaves two lists, so repeated saves do not make duplicates.
		run("save", ORDER, order.getPkValue());
		assertEquals(2, Store.select(LIST).size());
		// An expense line type with storage false: once the second row uses it and has no BOM, its
		// list goes away and only the first row's "WX-0001-1" is left.
		DynamicObject expense = Seed.save("bd_linetype", "number", "020", "name", "费用", "storage", Boolean.FALSE);
		order.getDynamicObjectCollection("billentry").get(1).set("linetype", expense);
		order.getDynamicObjectCollection("billentry").get(1).set("bomid", null);
		run("save", ORDER, order);
		assertEquals(List.of("WX-0001-1"),
				Store.select(LIST).stream().map(list -> list.getString("billno")).collect(Collectors.toList()));
	}

	@Test
	void saveValidatorRefusals() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		Object transTypeId = order.get("transactiontype");
		// Each refusal below is undone before the next one, so only one fault is present at a
		// time.
		order.set("transactiontype", null);
		assertRefused(run("save", ORDER, order), "委外事务类型不能为空。");
		order.set("transactiontype", 42L);
		assertRefused(run("save", ORDER, order), "根据委外事务类型ID“42”查询不到委外事务类型。");
		order.set("transactiontype", transTypeId);
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		Object bomId = row.get("bomid");
		row.set("bomid", null);
		// Row numbers in the messages start at 1.
		assertRefused(run("save", ORDER, order), "请填写第1行“BOM”。");
		// A BOM of a new BOM type, outside the transaction type's bomtypes.
		DynamicObject otherBom = Seed.save("pdm_mftbom", "number", "BOM-X", "type", Seed.save("pdm_bomtype"));
		row.set("bomid", otherBom.getPkValue());
		assertRefused(run("save", ORDER, order), "第1行分录BOM的BOM类型不在事务类型BOM类型的可选范围。");
		row.set("bomid", bomId);
		DynamicObject billType = order.getDynamicObject("billtype");
		// A bill type with this id and number needs a source bill entity, which the seeded order
		// lacks.
		order.set("billtype", Seed.save("bos_billtype", "id", 1429551995924019200L, "number", "pm_om_purorderbill_OPM"));
		assertRefused(run("save", ORDER, order), "工序委外订单新增失败，来源单据实体为空。");
		order.set("billtype", billType);
		run("save", ORDER, order);
		String listId = Store.select(LIST).get(0).getString("id");
		// Holding an edit lock on a component list makes the order's save fail, naming that list's
		// billno.
		DataMutex.create().require(LIST, listId, "edit");
		assertRefused(run("save", ORDER, order.getPkValue()),
				"下游单据" + load(LIST, Long.valueOf(listId)).getString("billno") + "正在被编辑或操作。");
	}

	@Test
	void planFeedTypeNeedsProductionInfoAndMakesNoComponentLists() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		// Feed type "C" makes save require production info, reported in a different wording, and
		// no component lists are made.
		setTransType(order, "feedtype", "C");
		DeleteServiceHelper.delete("bd_materialmftinfo", null);
		assertRefused(run("save", ORDER, order), "委外订单WX-0001的物料电机未匹配到物料生产信息。");
		// The production info needs the order's org as createorg, status "C" and enable "1" before
		// save passes.
		Seed.save("bd_materialmftinfo", "masterid", order.getDynamicObjectCollection("billentry").get(0)
				.getDynamicObject("material").get("masterid"), "createorg", order.get("org"), "status", "C", "enable", "1");
		assertEquals(1, run("save", ORDER, order).getSuccessPkIds().size());
		assertTrue(Store.select(LIST).isEmpty());
	}

	@Test
	void auditSubmitsAndAuditsComponentListsWhereTypeAuditsStock() {
		DynamicObject order = audited(OutsourcingOrderExample.seedOrder());
		assertEquals("C", load(ORDER, order.getPkValue()).getString("billstatus"));
		// With the seeded type auditing stock, the audit also audits both lists; with isauditstock
		// false they stay "A".
		assertEquals(List.of("C", "C"), listStatuses());

		Store.reset();
		order = OutsourcingOrderExample.seedOrder();
		setTransType(order, "isauditstock", Boolean.FALSE);
		audited(order);
		assertEquals("C", load(ORDER, order.getPkValue()).getString("billstatus"));
		assertEquals(List.of("A", "A"), listStatuses());

		Store.reset();
		DynamicObject modelB = OutsourcingOrderExample.seedOrder();
		modelB.set("modeltype", "B");
		submitted(modelB);
		order = submitted(OutsourcingOrderExample.seedOrder());
		// A model "B" order audits in the same batch as a normal one; only two lists exist, so the
		// model-B order made none.
		assertEquals(2, run("audit", ORDER, modelB.getPkValue(), order.getPkValue()).getSuccessPkIds().size());
		assertEquals("C", load(ORDER, modelB.getPkValue()).getString("billstatus"));
		assertEquals(List.of("C", "C"), listStatuses());
	}

	@Test
	void auditKeepsBackOrderWhoseComponentListFails() {
		OperationServiceHelper.setPlugins(LIST, "audit", ComponentListRefusal.class);
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		run("save", ORDER, order);
		run("submit", ORDER, order.getPkValue());
		OperationResult result = run("audit", ORDER, order.getPkValue());
		// The failing list audit is reported per row, two messages in all, and the order stays
		// submitted ("B").
		assertRefused(result, "订单编号WX-0001的第2行分录组件清单自动审核失败:组件清单不能审核。");
		assertEquals(2, result.getAllErrorOrValidateInfo().stream()
				.filter(info -> info.getMessage().startsWith("订单编号")).count());
		assertEquals("B", load(ORDER, order.getPkValue()).getString("billstatus"));
	}

	@Test
	void unauditUnauditsListsAndDeletesCollaborationOrderThatGeneralCheckRefuses() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		// With this bill type, a pur_order made from the order's first row is deleted by unaudit
		// instead of blocking it.
		order.set("billtype", Seed.save("bos_billtype", "number", "pm_om_purorderbill_POM_S"));
		audited(order);
		DynamicObject purOrder = Seed.of("pur_order", "billno", "PO-1");
		Seed.row(purOrder, "billentry", "srcbillentity", ORDER, "srcbillid", order.getPkValue(), "srcbillentryid",
				order.getDynamicObjectCollection("billentry").get(0).getPkValue());
		Store.save(purOrder);
		assertEquals(List.of(order.getPkValue()), run("unaudit", ORDER, order.getPkValue()).getSuccessPkIds());
		assertEquals("A", load(ORDER, order.getPkValue()).getString("billstatus"));
		assertEquals(List.of("A", "A"), listStatuses());
		assertNull(load("pur_order", purOrder.getPkValue()));

		DynamicObject modelB = OutsourcingOrderExample.seedOrder();
		modelB.set("modeltype", "B");
		audited(modelB);
		// Audits order a second time, after the unaudit above put it back to "A".
		audited(order);
		assertEquals(2, run("unaudit", ORDER, modelB.getPkValue(), order.getPkValue()).getSuccessPkIds().size());
		assertEquals("A", load(ORDER, modelB.getPkValue()).getString("billstatus"));
		assertEquals(List.of("A", "A"), listStatuses());
	}

	@Test
	void unauditRefusals() {
		DynamicObject order = audited(OutsourcingOrderExample.seedOrder());
		Object rowId = order.getDynamicObjectCollection("billentry").get(0).getPkValue();
		// A virtual sales-out bill sourced from the order does not block unaudit; the purchase-in
		// bill does, until it is deleted.
		DynamicObject virtual = Seed.of("im_saloutbill", "isvirtualbill", Boolean.TRUE);
		Seed.row(virtual, "billentry", "srcbillentity", ORDER, "srcbillid", order.getPkValue(), "srcbillentryid", rowId);
		Store.save(virtual);
		DynamicObject inBill = Seed.of("im_purinbill");
		Seed.row(inBill, "billentry", "srcbillentity", ORDER, "srcbillid", order.getPkValue(), "srcbillentryid", rowId);
		Store.save(inBill);
		assertRefused(run("unaudit", ORDER, order.getPkValue()), "单据已下推，有下游单据，不能反审核。");
		Store.delete("im_purinbill", inBill.getPkValue());
		// The lists were audited while isauditstock was true; with the flag now false their
		// non-draft status blocks unaudit, and setting it back to true lets unaudit go through.
		setTransType(order, "isauditstock", Boolean.FALSE);
		assertRefused(run("unaudit", ORDER, order.getPkValue()), "对应的组件清单存在非暂存状态，反审核失败。");
		assertEquals("C", load(ORDER, order.getPkValue()).getString("billstatus"));
		setTransType(order, "isauditstock", Boolean.TRUE);
		assertEquals(1, run("unaudit", ORDER, order.getPkValue()).getSuccessPkIds().size());

		Store.reset();
		DynamicObject refused = audited(OutsourcingOrderExample.seedOrder());
		DynamicObject other = OutsourcingOrderExample.seedOrder();
		other.set("billno", "WX-0005");
		audited(other);
		setTransType(refused, "isauditstock", Boolean.FALSE);
		// In a batch, the refused order keeps status "C" and its lists stay "C", while the other
		// order and its lists return to "A".
		OperationResult both = run("unaudit", ORDER, refused.getPkValue(), other.getPkValue());
		assertEquals(List.of(other.getPkValue()), both.getSuccessPkIds());
		assertTrue(messages(both).contains("对应的组件清单存在非暂存状态，反审核失败。"), messages(both)::toString);
		assertEquals("C", load(ORDER, refused.getPkValue()).getString("billstatus"));
		assertEquals(List.of("C", "C", "A", "A"), listStatuses());
	}
}
