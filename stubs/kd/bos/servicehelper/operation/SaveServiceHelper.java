// Stand-in of the host platform (kd.bos), written for this project: saves objects straight to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			Store.save(object);
		}
		return objects;
	}
}
