// Stand-in of the host platform (kd.bos), written for this project: the type of an entity by name.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}
}
