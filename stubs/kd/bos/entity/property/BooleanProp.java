// Stand-in of the host platform (kd.bos), written for this project: a yes/no field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
	public BooleanProp(String name) {
		super(name);
	}
}
