// Stand-in of the host platform (kd.bos), written for this project: queries over the store. Naming an entry's field
// gives one row per entry row, tested against that row; a reference yields its id; "field alias" renames.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Builds result rows from the stored objects for queryDataSet and query, one row per bill or, when
 * a field names an entry, per entry row that passes the filters.
 */
public class QueryServiceHelper {

	/**
	 * algoKey and orderBy are ignored in this stub, so rows come in store order, while the
	 * platform sorts them by orderBy.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		List<Row> rows = new ArrayList<>();
		rows(entity, fields, filters).forEach(values -> rows.add(new Row(values)));
		return new DataSet(rows);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new EntityType(entity), null);
		rows(entity, fields, filters).forEach(values -> values.forEach(rows.addNew()::set));
		return rows;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Store.select(entity, filters).isEmpty();
	}

	private static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters) {
		Map<String, String> paths = new LinkedHashMap<>();
		String entry = null;
		Map<String, EntityType> entries = EntityMetadataCache.getDataEntityType(entity).getAllEntities();
		for (String field : fields.split(",")) {
			String[] pathAlias = field.trim().split("\\s+(?:as\\s+)?");
			paths.put(pathAlias[pathAlias.length - 1], pathAlias[0]);
			String head = pathAlias[0].split("\\.")[0];
			if (entry == null && pathAlias[0].contains(".") && !head.equals(entity) && entries.containsKey(head)) {
				entry = head;
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (DynamicObject bill : Store.all(entity)) {
			List<DynamicObject> views = new ArrayList<>();
			if (entry == null) {
				views.add(bill);
			} else {
				for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
					views.add(bill.withRow(entry, row));
				}
			}
			for (DynamicObject view : views) {
				if (Store.passes(view, filters)) {
					Map<String, Object> values = new LinkedHashMap<>();
					paths.forEach((alias, path) -> {
						Object value = view.get(path);
						values.put(alias, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
					});
					result.add(values);
				}
			}
		}
		return result;
	}
}
