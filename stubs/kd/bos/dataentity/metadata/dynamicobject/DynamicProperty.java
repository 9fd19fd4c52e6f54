// Stand-in of the host platform (kd.bos), written for this project: a plain property of a data entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
