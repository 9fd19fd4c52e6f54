// Stand-in of the host platform (kd.bos), written for this project: the types of entities, made on demand by name,
// and the table ids that link tracking names them by.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
	private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();
	private static final List<String> TABLES = new CopyOnWriteArrayList<>();

	public static MainEntityType getDataEntityType(String entity) {
		return TYPES.computeIfAbsent(entity, BillEntityType::new);
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return new TableDefine(TABLES.get(tableId.intValue()));
	}

	public static synchronized Long getTableId(String entity) {
		if (!TABLES.contains(entity)) {
			TABLES.add(entity);
		}
		return (long) TABLES.indexOf(entity);
	}
}
