// Stand-in of another part of the platform, written for this project: the purchase order default values service (scmc/pm): a bill
// with no status is new (A), and one with no business date gets today.
package kd.bos.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurOrderService {
	public static List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			if (bill.getString("billstatus") == null) {
				bill.set("billstatus", "A");
			}
			if (bill.get("biztime") == null) {
				bill.set("biztime", new Date());
			}
		}
		return bills;
	}
}
