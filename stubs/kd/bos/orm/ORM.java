// Stand-in of the host platform (kd.bos), written for this project: makes new data objects of an entity.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}
}
