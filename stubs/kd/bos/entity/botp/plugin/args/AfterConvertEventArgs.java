// Stand-in of the host platform (kd.bos), written for this project: the target bills are made.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
	private ExtendedDataEntitySet targetExtDataEntitySet;

	public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}
}
