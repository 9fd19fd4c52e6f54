/*
 * Builds change-log text by comparing a source outsourcing order with its change bill for the
 * header, the billentry rows and the purbillentry_pay rows. compareRows pairs rows by a key and
 * reports each row as added, changed or deleted. compare lists changed fields of one pair as old
 * -> new, and text normalizes values so that equal amounts and references compare equal.
 */
package kd.scmc.pm.common.om.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;

/**
 * Description: 委外订单变更日志：比较源订单与变更单的差异
 */
public class WXPurOrderBillLogHelper {
	// 不参与比较的字段
	private static final Set<String> IGNORED = Sets.newHashSet("id", "seq", "billno", "billstatus", "billtype",
			"sourceentryid", "srcbillentity", "srcbillid", "srcbillentryid");

	/**
	 * 比较源订单与变更单
	 *
	 * @param srcBill 源委外订单
	 * @param xBill 变更单
	 * @return 表头（pm_om_purorderbill）、分录（billentry，按源分录id对应）、付款计划（purbillentry_pay，按行号对应）的差异文本
	 */
	public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcBill, DynamicObject xBill) {
		Map<String, String> logMap = new HashMap<>(3);
		// The header is compared with an empty location prefix.
		logMap.put("pm_om_purorderbill", compare(srcBill, xBill, ""));
		// A change row's sourceentryid is matched against the source row's id.
		logMap.put("billentry", compareRows(srcBill, xBill, "billentry", "sourceentryid", "id"));
		// Payment rows have no source link, so they are paired by row number; a reordered plan
		// shows up as field changes.
		logMap.put("purbillentry_pay", compareRows(srcBill, xBill, "purbillentry_pay", "seq", "seq"));
		return logMap;
	}

	private static String compareRows(DynamicObject srcBill, DynamicObject xBill, String entryName, String xKey,
			String srcKey) {
		// LinkedHashMap keeps source order so deletions are reported in that order; if two source
		// rows share a key, the later one replaces the earlier.
		Map<String, DynamicObject> srcRows = new LinkedHashMap<>(16);
		for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(entryName)) {
			srcRows.put(srcRow.getString(srcKey), srcRow);
		}
		StringBuilder log = new StringBuilder();
		for (DynamicObject xRow : xBill.getDynamicObjectCollection(entryName)) {
			String where = String.format(ResManager.loadKDString("%1$s第%2$s行", "WXPurOrderBillLogHelper_0",
					"scmc-mm-om"), entryName, xRow.getInt("seq"));
			// Matched rows are removed, so whatever remains afterwards is a source row with no
			// counterpart, which is reported as deleted.
			DynamicObject srcRow = srcRows.remove(xRow.getString(xKey));
			if (srcRow == null) {
				log.append(where).append(ResManager.loadKDString("新增；", "WXPurOrderBillLogHelper_1", "scmc-mm-om"));
			} else {
				log.append(compare(srcRow, xRow, where));
			}
		}
		for (DynamicObject srcRow : srcRows.values()) {
			log.append(String.format(ResManager.loadKDString("%1$s第%2$s行删除；", "WXPurOrderBillLogHelper_2",
					"scmc-mm-om"), entryName, srcRow.getInt("seq")));
		}
		return log.toString();
	}

	private static String compare(DynamicObject src, DynamicObject x, String where) {
		StringBuilder log = new StringBuilder();
		for (IDataEntityProperty property : x.getDataEntityType().getProperties()) {
			String name = property.getName();
			Object xValue = x.get(name);
			// Fields are skipped if they are ignored, if they are sub-entry collections (compared
			// through compareRows instead), or if they do not exist on the source type.
			if (IGNORED.contains(name) || xValue instanceof DynamicObjectCollection
					|| src.getDataEntityType().getProperty(name) == null) {
				continue;
			}
			String oldText = text(src.get(name));
			String newText = text(xValue);
			// Texts are compared rather than values, so a quantity of 10.00 against 10 becomes
			// "10" on both sides and is not logged.
			if (!oldText.equals(newText)) {
				log.append(String.format(ResManager.loadKDString("%1$s%2$s：%3$s -> %4$s；", "WXPurOrderBillLogHelper_3",
						"scmc-mm-om"), where, name, oldText, newText));
			}
		}
		return log.toString();
	}

	private static String text(Object value) {
		if (value instanceof DynamicObject) {
			// References compare by primary key, so only a change of the referenced record counts.
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		// Null becomes an empty string, so null and "" are treated as equal.
		return value == null ? "" : value.toString();
	}
}
