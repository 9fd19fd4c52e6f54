// Stand-in of the host platform (kd.bos), written for this project: the base of convert (push) plug-ins: the host sets the source and
// target types and the option, and fires the events.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public class AbstractConvertPlugIn {
	private BillEntityType srcMainType;
	private MainEntityType tgtMainType;
	private OperateOption option;

	/** Host: the conversion this plug-in takes part in. */
	public void initialize(BillEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.option = option;
	}

	public BillEntityType getSrcMainType() {
		return srcMainType;
	}

	public MainEntityType getTgtMainType() {
		return tgtMainType;
	}

	public OperateOption getOption() {
		return option;
	}

	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
	}

	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}
}
