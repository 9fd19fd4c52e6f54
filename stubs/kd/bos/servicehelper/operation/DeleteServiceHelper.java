// Stand-in of the host platform (kd.bos), written for this project: deletes the objects that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (DynamicObject object : Store.select(entity, filters)) {
			count += Store.delete(entity, object.getPkValue()) ? 1 : 0;
		}
		return count;
	}
}
