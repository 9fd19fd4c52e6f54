/*
 * Creates and fills DynamicObjects from alternating name and value arguments. of builds an unsaved
 * object, save also stores it, and row appends a new row to a named entry collection; all three
 * fill fields through set.
 */
package kd.scmc.pm.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.Store;

/**
 * Description: 示例的宿主部分：在宿主替身的存储中建立数据
 */
public final class Seed {
	private Seed() {
	}

	/**
	 * 新建对象并设置字段（名称、值交替）
	 */
	public static DynamicObject of(String entity, Object... namesAndValues) {
		return set(ORM.create().newDynamicObject(entity), namesAndValues);
	}

	/**
	 * 新建对象、设置字段并保存
	 */
	public static DynamicObject save(String entity, Object... namesAndValues) {
		DynamicObject object = of(entity, namesAndValues);
		Store.save(object);
		return object;
	}

	/**
	 * 在单据的分录中新增一行
	 */
	public static DynamicObject row(DynamicObject bill, String entry, Object... namesAndValues) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), namesAndValues);
	}

	private static DynamicObject set(DynamicObject object, Object... namesAndValues) {
		// Arguments must come in pairs with a String name first, for example ("number", "M-100",
		// "name", "电机"); an odd count makes namesAndValues[i + 1] run past the array.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.set((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return object;
	}
}
