// Stand-in of another part of the platform, written for this project: the lot code rule service (bd/sbd). A rule is a bd_lotcoderule
// in the store (material: the bd_material, prefix, serial); each row of the bill gets its material's next lot number.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LotCodeRuleService {
	/** Row seq -> the new lot number, or "ERROR" and why there is none. */
	public static Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> param) {
		Map<Integer, String> lots = new LinkedHashMap<>();
		for (DynamicObject row : bill.getDynamicObjectCollection(param.get("entryfield"))) {
			DynamicObject material = row.getDynamicObject(param.get("material"));
			if (material == null) {
				continue;
			}
			DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("bd_lotcoderule",
					new QFilter("material", "=", material.get("masterid")).toArray());
			if (rule == null) {
				lots.put(row.getInt("seq"), "ERROR" + String.format("第%s行物料没有批号规则。", row.getInt("seq")));
				continue;
			}
			long serial = rule.getLong("serial") + 1;
			rule.set("serial", serial);
			Store.save(rule);
			lots.put(row.getInt("seq"), rule.getString("prefix") + String.format("%04d", serial));
		}
		return lots;
	}
}
