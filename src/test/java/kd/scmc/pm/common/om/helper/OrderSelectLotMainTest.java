/*
 * Checks how OrderSelectLotMain.matchBillLotId fills entry lot ids from batch numbers on saved
 * outsourcing orders. Each test first saves a lot main file config mapping billentry.batchno to
 * billentry.lot and an inventory info that enables lots for the first row's material. It then
 * calls the method on loaded bills and reads back the bd_lot records and the rows' lot fields.
 */
package kd.scmc.pm.common.om.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.OutsourcingOrderExample;
import kd.scmc.pm.example.Seed;

/**
 * OrderSelectLotMain.matchBillLotId.
 */
class OrderSelectLotMainTest extends HostTestSupport {
	private static final String ORDER = "pm_om_purorderbill";

	/** A saved order whose material manages lots (shared with every org, or by assignment). */
	private static DynamicObject savedOrder(String ctrlStrategy, String... lotNumbers) {
		// The lot config and inventory info are saved before the order, so both exist when the
		// method runs.
		DynamicObject order = OutsourcingOrderExample.seedOrder();
		Seed.save("bd_lotmainfilecfg", "billtype", ORDER, "lotnumfield", "billentry.batchno", "lotidfield", "billentry.lot");
		Seed.save("bd_materialinventoryinfo", "masterid", row(order, 0).getDynamicObject("material").get("masterid"),
				"status", "C", "enablelot", Boolean.TRUE, "ctrlstrategy", ctrlStrategy);
		// Lot numbers go onto rows by position, so the varargs count must not exceed the seeded
		// order's row count.
		for (int i = 0; i < lotNumbers.length; i++) {
			row(order, i).set("batchno", lotNumbers[i]);
		}
		Store.save(order);
		return load(ORDER, order.getPkValue());
	}

	private static DynamicObject row(DynamicObject bill, int i) {
		return bill.getDynamicObjectCollection("billentry").get(i);
	}

	@Test
	void changedRowGetsLotOfItsNumber() {
		DynamicObject bill = savedOrder("5");
		// Only row 0 is changed after loading. Under strategy "5" it gets a new bd_lot numbered L1
		// even though no assignment row exists, while row 1 stays without a lot.
		row(bill, 0).set("batchno", "L1");
		OrderSelectLotMain.matchBillLotId(new DynamicObject[] {bill}, "save", "billentry");
		DynamicObject lot = Store.select("bd_lot").get(0);
		assertEquals("L1", lot.getString("number"));
		assertEquals(lot.getPkValue(), row(bill, 0).get("lot"));
		assertNull(row(bill, 1).get("lot"));
	}

	@Test
	void lotsOnlyForAssignedOrgsAndOtherMaterialsLotsRefusedInOneError() {
		// OLD belongs to material M-9, not the order's material, so any row reusing that number
		// must be refused.
		Seed.save("bd_lot", "number", "OLD", "material", Seed.save("bd_material", "number", "M-9"));
		DynamicObject first = savedOrder("1", "L1", "OLD");
		// Under strategy "1" with no assignment row for the org, this first call neither matches
		// row 0 nor refuses the OLD row.
		OrderSelectLotMain.matchBillLotId(new DynamicObject[] {first}, "save", "billentry");
		assertNull(row(first, 0).get("lot"));
		// The assignment row links the order's org to the inventory info, so the next call treats
		// the material as lot-managed.
		DB.execute(DBRoute.of("sys"), "insert into t_bd_materialinvinfo_u values (" + first.getLong("org") + ", "
				+ Store.select("bd_materialinventoryinfo").get(0).getPkValue() + ")");
		// A second order of the same org whose only row also reuses OLD.
		DynamicObject second = Seed.of(ORDER, "billno", "WX-0002", "org", first.get("org"));
		Seed.row(second, "billentry", "material", row(first, 0).get("material"), "entryrecorg", first.get("org"),
				"batchno", "OLD");
		Store.save(second);
		DynamicObject[] bills = {load(ORDER, first.getPkValue()), load(ORDER, second.getPkValue())};
		// The bad rows of both bills are reported in one exception instead of failing at the first
		// one.
		String message = assertThrows(KDBizException.class,
				() -> OrderSelectLotMain.matchBillLotId(bills, "save", "billentry")).getMessage();
		assertTrue(message.startsWith("以下单据分录的批号已存在,但物料不一致"), message);
		// Brackets are dropped before the named rows are matched, so the check does not depend on
		// how the row list is bracketed.
		String named = message.replace("[", "").replace("]", "");
		assertTrue(named.contains("WX-0001billentry第2行") && named.contains("WX-0002billentry第1行"), message);
		// Row 0 of the first bill still got its L1 lot even though the call threw.
		assertEquals(Store.select("bd_lot", new QFilter("number", "=", "L1")).get(0).getPkValue(),
				row(bills[0], 0).get("lot"));
	}
}
