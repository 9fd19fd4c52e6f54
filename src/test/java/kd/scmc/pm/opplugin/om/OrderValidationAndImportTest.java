/*
 * Checks SaveAndSubmitVal on the outsourcing order's save and submit, and
 * PurOmOrderImportOp.beforeSave, which turns imported names into ids. The validation test removes
 * production info so the motor has none, then checks the messages per row, for a mixed batch, and
 * after each fix. The import test passes parsed JSON bills and then reads the keys the operation
 * wrote into the same JSON objects.
 */
package kd.scmc.pm.opplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.common.om.validator.SaveAndSubmitVal;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;

/**
 * SaveAndSubmitVal on the order's operations; PurOmOrderImportOp.beforeSave.
 */
class OrderValidationAndImportTest extends HostTestSupport {
	private static final String ORDER = "pm_om_purorderbill";

	@Test
	void savedOrderWithoutProductionInfoIsRefused() {
		OperationServiceHelper.setPlugins(ORDER, "save", SaveAndSubmitVal.class);
		OperationServiceHelper.setPlugins(ORDER, "submit", SaveAndSubmitVal.class);
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		assertEquals(1, run("save", ORDER, order).getSuccessPkIds().size());
		// After this delete the motor has no production info, which the submit below reports.
		DeleteServiceHelper.delete("bd_materialmftinfo", null);
		OperationResult result = run("submit", ORDER, order.getPkValue());
		assertTrue(result.getSuccessPkIds().isEmpty());
		// There is one message per row, because both rows hold the motor; a later save with only
		// the first row on the motor gives a single message.
		assertEquals(List.of("委外订单WX-0001，物料电机，未匹配到物料生产信息。", "委外订单WX-0001，物料电机，未匹配到物料生产信息。"),
				messages(result));
		DynamicObject motorPur = order.getDynamicObjectCollection("billentry").get(0).getDynamicObject("material");
		DynamicObject newOrder = Seed.of(ORDER, "billno", "WX-0002");
		Seed.row(newOrder, "billentry", "material", motorPur);
		// A new unsaved bill and the reloaded saved one go in one batch: no bill succeeds, and the
		// messages follow bill order, new bill first.
		OperationResult batch = run("save", ORDER, newOrder, load(ORDER, order.getPkValue()));
		assertTrue(batch.getSuccessPkIds().isEmpty());
		assertEquals(List.of("委外订单WX-0002，物料电机，未匹配到物料生产信息。", messages(result).get(0), messages(result).get(1)),
				messages(batch));
		DynamicObject bolt = Seed.save("bd_material", "number", "M-300", "name", "螺栓");
		Seed.save("bd_materialmftinfo", "masterid", bolt, "status", "C");
		DynamicObject boltPur = Seed.save("bd_materialpurchaseinfo", "masterid", bolt);
		// The bolt has production info, so once every row is on the bolt, save raises no message.
		order.getDynamicObjectCollection("billentry").forEach(row -> row.set("material", boltPur));
		assertEquals(List.of(), messages(run("save", ORDER, order)));
		order.getDynamicObjectCollection("billentry").get(0).set("material", motorPur);
		assertEquals(List.of("委外订单WX-0001，物料电机，未匹配到物料生产信息。"), messages(run("save", ORDER, order)));
		// Gives the motor's master production info, so the earlier failing submit now passes.
		Seed.save("bd_materialmftinfo", "masterid", order.getDynamicObjectCollection("billentry").get(0)
				.getDynamicObject("material").get("masterid"), "status", "C");
		assertEquals(List.of(), messages(run("submit", ORDER, order.getPkValue())));
	}

	@Test
	void importSetsTransactionTypeIdByNameAndBomIdByNumber() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		// known names the transaction type and has two rows, one with a BOM number and one empty;
		// unknown uses names the seed does not have.
		JSONObject known = JSON.parseObject("{transouttypeid:'标准委外',billentry:[{bomname:'BOM-M-100'},{}]}");
		JSONObject unknown = JSON.parseObject("{transouttypeid:'无',billentry:[{bomname:'BOM-X'}]}");
		new PurOmOrderImportOp().beforeSave(List.of(new ImportBillData(known), new ImportBillData(unknown)),
				new ImportLogger());
		// The name is resolved to the seeded order's transaction type id and written under
		// transactiontype.
		assertEquals(order.get("transactiontype"), known.get("transactiontype"));
		assertEquals(order.getDynamicObjectCollection("billentry").get(0).get("bomid"),
				known.getJSONArray("billentry").getJSONObject(0).get("bomid"));
		// A row with no bomname gets no bomid key at all.
		assertFalse(known.getJSONArray("billentry").getJSONObject(1).containsKey("bomid"));
		// An unknown type name still writes the key, with null as its value; an unknown BOM number
		// leaves bomid null.
		assertTrue(unknown.containsKey("transactiontype"));
		assertNull(unknown.get("transactiontype"));
		assertNull(unknown.getJSONArray("billentry").getJSONObject(0).get("bomid"));
	}
}
