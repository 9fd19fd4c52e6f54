// Stand-in of the host platform (kd.bos), written for this project: loads from the store (copies; all fields).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every method reads Store.select afresh, so the FromCache variants keep no cache in this stub,
 * unlike the platform's; the single loaders give the first match, or null.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return Store.select(entity, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, EntityType type) {
		return Store.select(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		Store.select(entity, filters).forEach(object -> byId.put(object.getPkValue(), object));
		return byId;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> found = Store.select(entity, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingleFromCache(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return pk == null ? null : loadSingleFromCache(entity, new QFilter("id", "=", pk).toArray());
	}
}
