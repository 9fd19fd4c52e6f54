/*
 * Checks the two conversion plug-ins that fill target bills after a purchase apply is pushed: one
 * fills production orders (om_mftorder) and one fills simple outsourcing orders. Each test saves
 * master data through Seed, builds unsaved target bills, runs the plug-in through mapped, and then
 * reads back the fields the plug-in set. simpleOrder must run before out or bom, because it
 * assigns the bomType and mftInfo fields those helpers read. In the error cases a second bill,
 * from an org with no usable type, makes the call throw, and the first bill is still checked for
 * the value it received before that.
 */
package kd.scmc.pm.opplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.Seed;

/** The purchase apply pushed to the production order and to the simple outsourcing order. */
class ConvertPluginTest extends HostTestSupport {
	/**
	 * MFT is the production-order target and ORDER is the outsourcing-order target; mapped names
	 * the source entity for both.
	 */
	private static final String MFT = "om_mftorder", ORDER = "pm_om_purorderbill";
	/**
	 * Set only by simpleOrder and read by out and bom, so in a test that skips simpleOrder both
	 * fields are null.
	 */
	private DynamicObject bomType, mftInfo;

	/**
	 * Runs only the field-mapping event, the way a conversion would. The target type comes from
	 * bills[0], so at least one bill must be passed and every bill must share that type.
	 */
	private static ExtendedDataEntitySet mapped(AbstractConvertPlugIn plugin, DynamicObject... bills) {
		BillEntityType type = (BillEntityType) bills[0].getDataEntityType();
		// initialize must come before afterFieldMapping; it hands the plug-in the source type, the
		// target type and an empty option.
		plugin.initialize((BillEntityType) EntityMetadataCache.getDataEntityType("pm_purapplybill"), type,
				OperateOption.create());
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		// The assertions later read the original bill objects, so the plug-in's writes through
		// this set must land on them.
		set.Parse(bills, type);
		plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set));
		return set;
	}

	/**
	 * Passes only when exactly KDBizException is thrown with this exact message.
	 */
	private static void assertError(String message, Executable executable) {
		assertEquals(message, assertThrows(KDBizException.class, executable).getMessage());
	}

	/**
	 * Saves a production transaction type for org; isfault marks the default. The fallback test
	 * shows that enable "0", status "A" or domain "1" each make a type unusable, while "C", "1"
	 * and "5" make it usable.
	 */
	private static DynamicObject product(DynamicObject org, boolean isfault, String status, String enable, String domain) {
		return Seed.save("mpdm_transactproduct", "createorg", org, "isfault", isfault, "status", status, "enable", enable,
				"transactiontype", Seed.save("mpdm_transacttype", "domain", domain));
	}

	/**
	 * The bomtypes entry holds only bomType, so a BOM of any other type does not match. The number
	 * is "WX-true" for the default, and the push test expects that value in transouttypeid.
	 */
	private DynamicObject out(DynamicObject org, boolean isfault, String status) {
		DynamicObject type = Seed.of("mpdm_transactout", "number", "WX-" + isfault, "feedtype", "A", "isfault", isfault,
				"createorg", org, "status", status, "enable", "1");
		Seed.row(type, "bomtypes", "fbasedataid", bomType);
		Store.save(type);
		return type;
	}

	/**
	 * Saves an audited, enabled BOM of mftInfo and bomType. The extra pairs come after the
	 * defaults, and the fallback test depends on a repeated name such as "type" replacing the
	 * default.
	 */
	private DynamicObject bom(Object... fields) {
		return Seed.save("pdm_mftbom", Stream.concat(Stream.of("material", mftInfo, "type", bomType, "status", "C",
				"enable", "1"), Stream.of(fields)).toArray());
	}

	/** An order of the org with a row to fill and a row whose BOM is kept. */
	private DynamicObject simpleOrder(DynamicObject org) {
		// A fresh BOM type on each call, so out types and BOMs pair only with those made in the
		// same test.
		bomType = Seed.save("pdm_bomtype");
		DynamicObject master = Seed.save("bd_material");
		// This production info shares its master with the rows' purchase info, which is how a
		// row's material leads to a BOM.
		mftInfo = Seed.save("bd_materialmftinfo", "masterid", master, "status", "C", "enable", "1");
		DynamicObject order = Seed.of(ORDER, "org", org);
		DynamicObject purInfo = Seed.save("bd_materialpurchaseinfo", "masterid", master);
		Seed.row(order, "billentry", "material", purInfo);
		// This row already carries a BOM name, and the push test expects it to stay as it is, with
		// no bomid.
		Seed.row(order, "billentry", "material", purInfo, "bomname", "KEEP");
		return order;
	}

	@Test
	void pushToProductionOrderTakesDefaultProductTypeAndAutoFills() {
		DynamicObject org = Seed.save("bos_org");
		// A usable non-default type is saved first, so picking def shows that the default wins
		// over save order.
		product(org, false, "C", "1", "5");
		DynamicObject def = product(org, true, "C", "1", "5");
		DynamicObject unit = Seed.save("bd_measureunits");
		DynamicObject order = Seed.of(MFT, "org", org);
		DynamicObject row = Seed.row(order, "treeentryentity", "material", Seed.save("bd_material", "baseunit", unit));
		mapped(new OMPurApplyToOrderBotpPlugin(), order);
		DynamicObject type = order.getDynamicObject("transactiontype");
		assertEquals("mpdm_transactproduct", type.getDataEntityType().getName());
		assertEquals(def.getPkValue(), type.getPkValue());
		// The row's baseunit is taken from its material's base unit.
		assertEquals(unit, row.get("baseunit"));
	}

	@Test
	void productTypeFallsBackToAnyValidOneAndNoneIsAnError() {
		DynamicObject org = Seed.save("bos_org"), bare = Seed.save("bos_org");
		// The org's only default is disabled, so it is passed over for the usable non-default
		// valid.
		product(org, true, "C", "0", "5");
		DynamicObject valid = product(org, false, "C", "1", "5");
		// bare's two defaults fail on status and on domain, so its bill has no type and the call
		// throws.
		product(bare, true, "A", "1", "5");
		product(bare, true, "C", "1", "1");
		DynamicObject order = Seed.of(MFT, "org", org);
		// order comes first in the array and gets its type before the bare bill fails.
		assertError("生产事务类型无效。", () -> mapped(new OMPurApplyToOrderBotpPlugin(), order, Seed.of(MFT, "org", bare)));
		assertEquals(valid.getPkValue(), order.getDynamicObject("transactiontype").getPkValue());
	}

	@Test
	void pushToSimpleOrderSetsStockOrgDefaultOutTypeAndBomThenDefaults() {
		// The relation from view type "02" to "05" is what the test expects to become each row's
		// entryrecorg.
		DynamicObject org = Seed.save("bos_org", "viewtypes", "02"), stock = Seed.save("bos_org", "viewtypes", "05");
		Seed.save("bos_org_relation", "fromorg", org, "toorg", stock, "fromviewtype", "02", "toviewtype", "05");
		DynamicObject order = simpleOrder(org);
		out(org, false, "C");
		DynamicObject def = out(org, true, "C");
		DynamicObject version = Seed.save("pdm_bomversion", "name", "V1"), ecn = Seed.save("pdm_ecn", "number", "E1"),
				replace = Seed.save("pdm_replaceno", "name", "R1");
		DynamicObject bom = bom("number", "BOM-1", "version", version, "ecn", ecn, "replaceno", replace);
		OMPurApplyToSimpOrderBotpPlugin plugin = new OMPurApplyToSimpOrderBotpPlugin();
		// Runs both events in order; the assertions check their combined result, not which event
		// set each field.
		plugin.afterConvert(new AfterConvertEventArgs(mapped(plugin, order)));
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		// transactiontype holds the default's id rather than the object, transouttypeid its number
		// "WX-true", and billstatus "A".
		assertEquals(List.of(def.getPkValue(), "WX-true", "A", stock.getPkValue()), List.of(order.get("transactiontype"),
				order.get("transouttypeid"), order.get("billstatus"), row.get("entryrecorg.id")));
		// Each of the BOM, version, ECN and replace number goes in as a pair: the id plus its
		// number or name.
		assertEquals(List.of(bom.getPkValue(), "BOM-1", version.getPkValue(), "V1", ecn.getPkValue(), "E1",
				replace.getPkValue(), "R1"), Stream.of("bomid", "bomname", "bomversion", "bomversionname", "ecnversion",
				"ecnversionname", "bomreplaceno", "bomreplacenoname").map(row::get).toList());
		DynamicObject kept = order.getDynamicObjectCollection("billentry").get(1);
		assertEquals(List.of("KEEP", stock.getPkValue()), List.of(kept.get("bomname"), kept.get("entryrecorg.id")));
		// The row with a preset BOM name gets the stock org but no BOM.
		assertNull(kept.get("bomid"));
	}

	@Test
	void outTypeFallsBackBomMustBeValidOfTypesBomTypeAndNoTypeIsAnError() {
		DynamicObject org = Seed.save("bos_org"), bare = Seed.save("bos_org");
		DynamicObject order = simpleOrder(org);
		// The default here has status "A", so the non-default valid is chosen instead.
		out(org, true, "A");
		DynamicObject valid = out(org, false, "C");
		// Three BOMs that each differ in one way: another BOM type, status "A", or disabled; only
		// the last one saved is expected to match.
		bom("type", Seed.save("pdm_bomtype"));
		bom("status", "A");
		bom("enable", "0");
		DynamicObject bom = bom();
		assertError("不存在有效的简单委外事务类型。",
				() -> mapped(new OMPurApplyToSimpOrderBotpPlugin(), order, Seed.of(ORDER, "org", bare)));
		assertEquals(valid.getPkValue(), order.get("transactiontype"));
		// The dotted path reads the first row of billentry.
		assertEquals(bom.getPkValue(), order.get("billentry.bomid"));
	}
}
