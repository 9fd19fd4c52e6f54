/*
 * Checks the conversion plug-in used when an outsourcing apply is pushed to an outsourcing order.
 * Its behaviour depends on OperateOption variables: isquota=quota turns quota handling on, biztime
 * gives the order date in milliseconds, and a variable named after a source entry id holds JSON
 * values for that row. afterGetSourceData rewrites the source rows from that JSON, and
 * afterConvert then sets the number, date, status and pay org on the target bills.
 */
package kd.scmc.pm.formplugin.om;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.pm.HostTestSupport;
import kd.scmc.pm.example.Seed;

/** The outsourcing apply pushed to the order with quota variables. */
class OutApplyToOutOrderBotpPlugInTest extends HostTestSupport {
	private static final String SRC = "pm_purapplybill", TGT = "pm_om_purorderbill";

	/**
	 * Variables are given as key, value pairs; an odd count would index past the end of the array.
	 */
	private static OutApplyToOutOrderBotpPlugIn plugin(String... variables) {
		OperateOption option = OperateOption.create();
		for (int i = 0; i < variables.length; i += 2) {
			option.setVariableValue(variables[i], variables[i + 1]);
		}
		OutApplyToOutOrderBotpPlugIn plugin = new OutApplyToOutOrderBotpPlugIn();
		plugin.initialize((BillEntityType) EntityMetadataCache.getDataEntityType(SRC),
				EntityMetadataCache.getDataEntityType(TGT), option);
		return plugin;
	}

	/** A source row of entry id 5: qty 10 (2 joined), base qty 20 (4 joined); its qty after the event. */
	private static List<Object> sourceData(OutApplyToOutOrderBotpPlugIn plugin) {
		// The row uses billentry.id 5, so a variable named "5" applies to it.
		DynamicObject row = Seed.of(SRC, "billentry.id", 5L, "qty", BigDecimal.TEN, "baseqty", new BigDecimal("20"),
				"joinqty", new BigDecimal("2"), "joinbaseqty", new BigDecimal("4"));
		Map<String, DynamicProperty> fields = Stream.of("billentry.id", "qty", "baseqty", "joinqty", "joinbaseqty",
				"remark").collect(Collectors.toMap(key -> key, DynamicProperty::new));
		// Only the fields listed in the map are offered to the plug-in.
		plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(List.of(row), fields));
		// remark goes through String.valueOf, so an untouched null remark shows as "null".
		return List.of(row.get("qty"), row.get("baseqty"), String.valueOf(row.get("remark")));
	}

	private static DynamicObject converted(OutApplyToOutOrderBotpPlugIn plugin, DynamicObject bill) {
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		// Parse wraps the bill as the target entity set that the plug-in walks in afterConvert.
		set.Parse(new DynamicObject[] {bill}, EntityMetadataCache.getDataEntityType(TGT));
		AfterConvertEventArgs e = new AfterConvertEventArgs(set);
		plugin.afterConvert(e);
		// Returns the first target bill after the plug-in has changed it.
		return e.getTargetExtDataEntitySet().FindByEntityKey(TGT)[0].getDataEntity();
	}

	@Test
	void quotaPushTakesRowValuesTimeNumberDefaultsAndPayOrg() {
		DynamicObject settle = Seed.save("bos_org", "viewtypes", "10"), pay = Seed.save("bos_org", "viewtypes", "08");
		Seed.save("bos_org_relation", "fromorg", settle, "toorg", pay, "fromviewtype", "10", "toviewtype", "08");
		Seed.save("bos_coderule", "billobject", TGT, "prefix", "WX", "serial", 7L);
		// Entry 5's JSON asks for qty 3 and base qty 6, with a remark.
		OutApplyToOutOrderBotpPlugIn plugin = plugin("isquota", "quota", "biztime", "86400000", "5",
				"{\"qty\":3,\"baseqty\":6,\"remark\":\"急\"}");
		// The joined quantities are added to the JSON values: qty 3 + 2 joined = 5 and base qty 6
		// + 4 joined = 10, and the remark is copied.
		assertEquals(List.of(new BigDecimal("5"), new BigDecimal("10"), "急"), sourceData(plugin));
		DynamicObject bill = Seed.of(TGT, "billno", "X", "org", settle);
		Seed.row(bill, "billentry", "entrysettleorg", settle);
		bill = converted(plugin, bill);
		// The code rule for the target has prefix WX and serial 7, so the next number is 8 padded
		// to six digits: WX000008.
		assertEquals("WX000008", bill.get("billno"));
		// biztime 86400000 ms becomes that Date, one day after the epoch.
		assertEquals(new Date(86400000L), bill.get("biztime"));
		assertEquals("A", bill.get("billstatus"));
		// The pay org comes from the settle org's relation from view type 10 to 08.
		assertEquals(pay.getPkValue(), bill.get("billentry.entrypayorg.id"));
	}

	@Test
	void withoutQuotaNothingChangesWithoutRuleNumberIsMadeBadJsonIsAnError() {
		// Without isquota the entry JSON is ignored: qty and base qty stay 10 and 20, and the
		// remark stays null.
		assertEquals(List.of(BigDecimal.TEN, new BigDecimal("20"), "null"), sourceData(plugin("5", "{\"qty\":3}")));
		// Without quota the bill number is kept.
		assertEquals("X", converted(plugin(), Seed.of(TGT, "billno", "X", "org", Seed.save("bos_org"))).get("billno"));
		OutApplyToOutOrderBotpPlugIn quota = plugin("isquota", "quota");
		// With quota but no code rule, a number starting with QUTOGEN_ replaces X.
		assertTrue(converted(quota, Seed.of(TGT, "billno", "X", "org", Seed.save("bos_org"))).getString("billno")
				.startsWith("QUTOGEN_"));
		// A bill without an org keeps its number even with quota.
		assertEquals("X", converted(quota, Seed.of(TGT, "billno", "X")).get("billno"));
		KDBizException error = assertThrows(KDBizException.class,
				() -> sourceData(plugin("isquota", "quota", "5", "{\"qty\":")));
		assertEquals("下推时JSON解析错误。", error.getMessage());
	}
}
