// Stand-in of another part of the platform, written for this project: the supplier collaboration's order service (scm/pur): the
// collaboration orders (pur_order) made from the given outsourcing orders are marked changing (B) after their
// change order is saved, and not (A) after it is deleted; "fail" names the orders that have none.
package kd.bos.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class PurXOrderOmService {
	public static Map<String, String> updatePurOrderChangeStatusAfterSave(List<String> orderIds) {
		return mark(orderIds, "B");
	}

	public static Map<String, String> updatePurOrderChangeStatusAfterDelete(List<String> orderIds) {
		return mark(orderIds, "A");
	}

	private static Map<String, String> mark(List<String> orderIds, String changeStatus) {
		List<String> fail = new ArrayList<>();
		for (String orderId : orderIds) {
			Set<Long> purOrders = BFTrackerServiceHelper.findTargetBills("pm_om_purorderbill",
					new Long[] {Long.valueOf(orderId)}).getOrDefault("pur_order", new HashSet<>());
			if (purOrders.isEmpty()) {
				fail.add(orderId);
			}
			for (DynamicObject purOrder : Store.select("pur_order", new QFilter("id", "in", purOrders))) {
				purOrder.set("changestatus", changeStatus);
				Store.save(purOrder);
			}
		}
		Map<String, String> result = new HashMap<>();
		result.put("fail", String.join(",", fail));
		return result;
	}
}
