// Stand-in of the host platform (kd.bos), written for this project: its one in-memory store, entity name -> objects
// by id. Saving stores a copy and gives new objects and rows fresh ids; loads hand out copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Store {
	private static Map<String, Map<Object, DynamicObject>> data = new HashMap<>();
	private static long lastId = 100000L;

	private Store() {
	}

	private static synchronized long newId() {
		return ++lastId;
	}

	public static synchronized void reset() {
		data = new HashMap<>();
	}

	public static synchronized void save(DynamicObject object) {
		object.saved(Store::newId);
		data.computeIfAbsent(object.getDataEntityType().getName(), entity -> new LinkedHashMap<>())
				.put(object.getPkValue(), object.copy());
	}

	public static synchronized boolean delete(String entity, Object id) {
		return data.getOrDefault(entity, new HashMap<>()).remove(id) != null;
	}

	/** The stored objects themselves: read them, don't change them. */
	public static synchronized List<DynamicObject> all(String entity) {
		return new ArrayList<>(data.getOrDefault(entity, new HashMap<>()).values());
	}

	public static synchronized Collection<String> entities() {
		return new ArrayList<>(data.keySet());
	}

	/** Copies of the objects that pass every filter. */
	public static List<DynamicObject> select(String entity, QFilter... filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject object : all(entity)) {
			if (passes(object, filters)) {
				found.add(object.copy());
			}
		}
		return found;
	}

	public static boolean passes(DynamicObject object, QFilter... filters) {
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null && !filter.test(object)) {
				return false;
			}
		}
		return true;
	}

	/** The state to roll back to: stored objects are never changed in place, so the maps are enough. */
	public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
		Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
		data.forEach((entity, objects) -> copy.put(entity, new LinkedHashMap<>(objects)));
		return copy;
	}

	public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
		data = snapshot;
	}
}
