// Stand-in of the host platform (kd.bos), written for this project: a data object of named values
// (names case-insensitive, dotted paths through references); its type learns each property as it is set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongSupplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class DynamicObject extends DataEntityBase {
	private final EntityType type;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(EntityType type) {
		this.type = type;
	}

	public EntityType getDataEntityType() {
		return type;
	}

	public EntityType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	@Override
	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? 0L : id;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head instanceof List) {
				head = ((List<?>) head).isEmpty() ? null : ((List<?>) head).get(0);
			}
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		// "xxx_id" is the id of the reference xxx
		if (name.toLowerCase().endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
		}
		return null;
	}

	public void set(String name, Object value) {
		state.changed.add(type.learn(name, value));
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value
				: value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object rows = values.get(name);
		if (rows == null) {
			rows = new DynamicObjectCollection(type.getEntryType(name), this);
			values.put(name, rows);
		}
		return (DynamicObjectCollection) rows;
	}

	/** Host: a copy as the store hands it out (entry rows copied, references shared). */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		values.forEach((name, value) -> copy.values.put(name,
				value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy(copy) : value));
		copy.state.setFromDatabase(true);
		return copy;
	}

	/** Host: a shallow view of this bill whose entry holds only the given row (one query row per entry row). */
	public DynamicObject withRow(String entry, DynamicObject row) {
		DynamicObject view = new DynamicObject(type);
		view.values.putAll(values);
		DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicObjectCollection(entry).getDynamicObjectType(), view);
		rows.add(row);
		view.values.put(entry, rows);
		return view;
	}

	/** Host: what saving does to the object: an id where it has none, its rows numbered and given ids. */
	public void saved(LongSupplier ids) {
		if (getLong("id") == 0L) {
			values.put("id", ids.getAsLong());
		}
		for (Object value : values.values()) {
			if (value instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) value) {
					row.values.put("seq", seq++);
					row.saved(ids);
				}
			}
		}
		state.setFromDatabase(true);
	}
}
