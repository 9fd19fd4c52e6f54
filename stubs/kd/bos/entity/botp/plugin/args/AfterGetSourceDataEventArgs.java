// Stand-in of the host platform (kd.bos), written for this project: the source rows are read: flat rows whose properties are named by
// the source's field keys ("billentry.id", "qty", ...).
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {
	private final List<DynamicObject> sourceRows;
	private final Map<String, DynamicProperty> fldProperties;

	public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
		this.sourceRows = sourceRows;
		this.fldProperties = fldProperties;
	}

	public List<DynamicObject> getSourceRows() {
		return sourceRows;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
