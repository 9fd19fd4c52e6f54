// Stand-in of another part of the platform, written for this project: the lot master file service (mpscmm/mscommon). Lot records are
// bd_lot in the store (number, material: the bd_material); a bill type's settings are bd_lotmainfilecfg
// (billtype, lotnumfield "billentry.batchno", lotidfield "billentry.lot").
package kd.bos.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LotMainFileService {

	public static Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String billtype, String entryType,
			DynamicObject bill, String lotnumField) {
		return new LinkedHashSet<>(Store.select("bd_lotmainfilecfg",
				new QFilter("billtype", "=", billtype).and("lotnumfield", "=", lotnumField)));
	}

	/** The lot records of the row's material. */
	public static QFilter getLotMainfFileFilterByLotnum(DynamicObject bill, DynamicObject entry, String lotnumField) {
		return new QFilter("material", "=", entry.getDynamicObject("material").get("masterid"));
	}

	public static Map<String, Map<String, Map<String, Long>>> genLotBySingleOperate(String billtype, String operate,
			DynamicObject bill) {
		return match(billtype, Collections.singletonList(bill));
	}

	public static Map<String, Map<String, Map<String, Long>>> genLotByOperate(String billtype, String operate,
			List<Long> billIds) {
		return match(billtype, Store.select(billtype, new QFilter("id", "in", billIds)));
	}

	/** Row seq -> the lot id, or "ERRORLOTNUMBERCLEAR" and why the lot number is to be cleared. */
	public static Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill,
			DynamicObjectCollection entries, String lotidField) {
		Map<Integer, String> lots = new LinkedHashMap<>();
		for (DynamicObject row : entries) {
			if (hasLotNumber(row)) {
				long lotId = lotOf(row);
				lots.put(row.getInt("seq"), lotId > 0 ? String.valueOf(lotId) : "ERRORLOTNUMBERCLEAR"
						+ String.format("第%s行批号%s已是其他物料的批号。", row.getInt("seq"), row.getString("batchno")));
			}
		}
		return lots;
	}

	/** billno -> "entry.rowid" -> lot id field -> the lot id (-1: the lot is another material's). */
	private static Map<String, Map<String, Map<String, Long>>> match(String billtype, List<DynamicObject> bills) {
		Map<String, Map<String, Map<String, Long>>> matched = new HashMap<>();
		for (DynamicObject cfg : Store.select("bd_lotmainfilecfg", new QFilter("billtype", "=", billtype))) {
			String[] lotIdField = cfg.getString("lotidfield").split("\\.");
			for (DynamicObject bill : bills) {
				Map<String, Map<String, Long>> rows = matched.computeIfAbsent(bill.getString("billno"), key -> new HashMap<>());
				for (DynamicObject row : bill.getDynamicObjectCollection(lotIdField[0])) {
					if (hasLotNumber(row)) {
						rows.computeIfAbsent(lotIdField[0] + '.' + row.getPkValue(), key -> new HashMap<>())
								.put(lotIdField[1], lotOf(row));
					}
				}
			}
		}
		return matched;
	}

	private static boolean hasLotNumber(DynamicObject row) {
		String number = row.getString("batchno");
		return number != null && !number.trim().isEmpty() && row.getDynamicObject("material") != null;
	}

	/** The lot of the row's number, made when there is none; -1 when it is another material's. */
	private static long lotOf(DynamicObject row) {
		DynamicObject material = row.getDynamicObject("material").getDynamicObject("masterid");
		DynamicObject lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot",
				new QFilter("number", "=", row.getString("batchno")).toArray());
		if (lot == null) {
			lot = ORM.create().newDynamicObject("bd_lot");
			lot.set("number", row.getString("batchno"));
			lot.set("material", material);
			Store.save(lot);
		} else if (!Objects.equals(lot.getDynamicObject("material").getPkValue(), material.getPkValue())) {
			return -1L;
		}
		return lot.getLong("id");
	}
}
