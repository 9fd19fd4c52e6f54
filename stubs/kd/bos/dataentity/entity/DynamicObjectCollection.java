// Stand-in of the host platform (kd.bos), written for this project: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final EntityType type;
	private final DynamicObject parent;

	public DynamicObjectCollection(EntityType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public EntityType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public DynamicObject remove(int index) {
		removed();
		return super.remove(index);
	}

	@Override
	public boolean remove(Object row) {
		removed();
		return super.remove(row);
	}

	private void removed() {
		if (parent != null) {
			parent.getDataEntityState().removedItems = true;
		}
	}

	DynamicObjectCollection copy(DynamicObject newParent) {
		DynamicObjectCollection rows = new DynamicObjectCollection(type, newParent);
		forEach(row -> rows.add(row.copy()));
		return rows;
	}
}
