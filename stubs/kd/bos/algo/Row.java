// Stand-in of the host platform (kd.bos), written for this project: one row of a query (names case-insensitive).
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(Map<String, Object> values) {
		this.values.putAll(values);
	}

	public Object get(String field) {
		return values.get(field);
	}

	public Long getLong(String field) {
		Object value = values.get(field);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public String getString(String field) {
		Object value = values.get(field);
		return value == null ? null : value.toString();
	}
}
