/*
 * Drives two order plug-ins by hand against forms built over the in-memory store.
 * OmPurOrderEditPlugin's afterCreateNewData is checked for how it fills the first row's department
 * fields from that row's orgs. PurOrderList's beforeDoOperation is checked for when it cancels a
 * copy because the selected order's BOM is disabled. The list plug-in and BillList are fields, so
 * select and cancels act on the same control the view holds.
 */
package kd.scmc.pm.formplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.Store;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;

/**
 * Departments of a new order (OmPurOrderEditPlugin); copy from the order list (PurOrderList).
 */
class OrderFormPluginTest extends HostTestSupport {
	private final PurOrderList listPlugin = new PurOrderList();
	private final BillList list = new BillList("billlistap");

	@Test
	void newOrderFirstRowGetsDepartmentsOfItsOrgs() {
		// The requesting org is not itself of view type 01, so its department can only come from
		// the relation seeded below, which runs from view type 00 to 01.
		DynamicObject unit = Seed.save("bos_org", "viewtypes", "02");
		DynamicObject dept = Seed.save("bos_org", "viewtypes", "01");
		Seed.save("bos_org_relation", "fromorg", unit, "toorg", dept, "fromviewtype", "00", "toviewtype", "01");
		// The receiving org has view types 01 and 02, so it serves as its own receiving
		// department.
		DynamicObject admin = Seed.save("bos_org", "viewtypes", "01,02");
		DynamicObject order = Seed.of("pm_om_purorderbill");
		DynamicObject row = Seed.row(order, "billentry", "entryreqorg", unit, "entryrecorg", admin, "entrysettleorg",
				Seed.save("bos_org", "viewtypes", "10"), "entrysettledept", dept);
		OmPurOrderEditPlugin plugin = new OmPurOrderEditPlugin();
		form(plugin, order);
		plugin.afterCreateNewData(new EventObject(plugin));
		// The requesting dept resolves to dept through the relation, and the receiving dept
		// resolves to admin itself.
		assertEquals(List.of(dept.getPkValue(), admin.getPkValue()),
				List.of(row.getLong("entryreqdept"), row.getLong("entryrecdept")));
		// The settling org has only view type 10 and no relation, and the department set on the
		// row beforehand is cleared.
		assertNull(row.get("entrysettledept"));
	}

	@Test
	void copyOfOneOrderWithDisabledBomIsCancelledAndListRefreshes() {
		FormView view = form(listPlugin, null, list);
		select(disabledBomOrder().getPkValue());
		// A single selected order whose BOM is disabled cancels the copy and puts an error naming
		// the BOM on the view.
		assertTrue(cancels("copy"));
		assertEquals("BOM“BOM-M-100”已禁用，不允许复制。", view.errors.get(0));
		// The copy and save after-operations each refresh the list, giving a count of 2.
		listPlugin.afterDoOperation(new AfterDoOperationEventArgs("copy"));
		listPlugin.afterDoOperation(new AfterDoOperationEventArgs("save"));
		assertEquals(2, list.getRefreshCount());
	}

	@Test
	void copyPassesWithEnabledBomSeveralOrdersOrOtherOperation() {
		FormView view = form(listPlugin, null, list);
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		Store.save(order);
		select(order.getPkValue());
		assertFalse(cancels("copy"));
		Object disabled = disabledBomOrder().getPkValue();
		// With two orders selected, the disabled BOM does not cancel the copy.
		select(disabled, order.getPkValue());
		assertFalse(cancels("copy"));
		select(disabled);
		// An operation other than copy is not checked, even for the order with the disabled BOM.
		assertFalse(cancels("save"));
		assertTrue(view.errors.isEmpty());
	}

	/** A saved order whose (new) BOM is disabled. */
	private static DynamicObject disabledBomOrder() {
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		Store.save(order);
		// The BOM is loaded by the first row's bomid, disabled and saved back, so the plug-in
		// finds it disabled in the store.
		DynamicObject bom = load("pdm_mftbom", order.getDynamicObjectCollection("billentry").get(0).get("bomid"));
		bom.set("enable", "0");
		Store.save(bom);
		return order;
	}

	private void select(Object... ids) {
		list.setSelectedRows(new ListSelectedRowCollection(ids));
	}

	private boolean cancels(String operateKey) {
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
		listPlugin.beforeDoOperation(args);
		// Returns whether the plug-in set the cancel flag on the event.
		return args.isCancel();
	}
}
