// Stand-in of another part of the platform, written for this project: the order auto-fill service (bd/mpdm): rows with a material and
// no base unit get the material's base unit.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class OrderAutoFullData {
	public static void autoFillData(DynamicObject[] bills, String scene) {
		for (DynamicObject bill : bills) {
			for (EntityType entry : bill.getDataEntityType().getAllEntities().values()) {
				if (entry == bill.getDataEntityType()) {
					continue;
				}
				for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
					DynamicObject material = row.getDynamicObject("material");
					if (material != null && row.get("baseunit") == null) {
						row.set("baseunit", material.get("baseunit"));
					}
				}
			}
		}
	}
}
