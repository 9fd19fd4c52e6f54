// Stand-in of the host platform (kd.bos), written for this project: the bills of a conversion, by entity.
package kd.bos.entity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
	private final Map<String, ExtendedDataEntity[]> byEntity = new HashMap<>();

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		return byEntity.getOrDefault(entityKey, new ExtendedDataEntity[0]);
	}

	public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
		byEntity.put(type.getName(), Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
	}
}
