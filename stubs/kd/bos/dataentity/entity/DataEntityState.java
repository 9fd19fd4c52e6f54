// Stand-in of the host platform (kd.bos), written for this project: whether an object came from the store, and what changed since.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
	private boolean fromDatabase;
	boolean removedItems;
	final Set<IDataEntityProperty> changed = new LinkedHashSet<>();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	/** Loaded from (or just saved to) the store: nothing has changed since. */
	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
		changed.clear();
		removedItems = false;
	}

	public Iterable<IDataEntityProperty> getBizChangedProperties() {
		return changed;
	}

	public boolean getRemovedItems() {
		return removedItems;
	}
}
