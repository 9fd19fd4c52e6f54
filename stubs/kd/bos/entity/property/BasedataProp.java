// Stand-in of the host platform (kd.bos), written for this project: a reference to another object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	public BasedataProp(String name) {
		super(name);
	}
}
