// Stand-in of the host platform (kd.bos), written for this project: the data lock taken while a bill is edited or operated on.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {
	private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

	public static DataMutex create() {
		return new DataMutex();
	}

	/** Locks the object for the operation; false when someone holds it already. */
	public boolean require(String entityKey, String dataId, String operationKey) {
		return LOCKS.putIfAbsent(entityKey + '#' + dataId, operationKey) == null;
	}

	/** The operation that holds the object, or null. */
	public String getLockInfo(String entityKey, String dataId) {
		return LOCKS.get(entityKey + '#' + dataId);
	}
}
