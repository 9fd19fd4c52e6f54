// Stand-in of the host platform (kd.bos), written for this project: the target bills have their fields mapped from the source.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
	private final ExtendedDataEntitySet targetExtDataEntitySet;

	public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}
}
