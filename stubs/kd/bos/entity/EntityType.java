// Stand-in of the host platform (kd.bos), written for this project: the type of a bill or of an entry's rows.
// It learns a property the first time a value is set on it, and its kind from that value.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;

public class EntityType {
	private final String name;
	private final Map<String, IDataEntityProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, EntityType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public EntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	/** The property of this type or of one of its entries. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty property = properties.get(name);
		for (EntityType entry : entries.values()) {
			property = property != null ? property : entry.findProperty(name);
		}
		return property;
	}

	public Collection<IDataEntityProperty> getProperties() {
		return properties.values();
	}

	/** This type and its entries, by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		all.put(name, this);
		entries.values().forEach(entry -> all.putAll(entry.getAllEntities()));
		return all;
	}

	public synchronized EntityType getEntryType(String entry) {
		properties.putIfAbsent(entry, new DynamicProperty(entry));
		return entries.computeIfAbsent(entry, EntityType::new);
	}

	public synchronized IDataEntityProperty learn(String name, Object value) {
		IDataEntityProperty known = properties.get(name);
		if (known != null && (known.getClass() != DynamicProperty.class || value == null)) {
			return known;
		}
		DynamicProperty property = value instanceof DynamicObject ? new BasedataProp(name)
				: value instanceof BigDecimal ? new DecimalProp(name)
				: value instanceof Boolean ? new BooleanProp(name) : new DynamicProperty(name);
		if (known == null || property.getClass() != DynamicProperty.class) {
			properties.put(name, property);
			return property;
		}
		return known;
	}

	@Override
	public String toString() {
		return name;
	}
}
