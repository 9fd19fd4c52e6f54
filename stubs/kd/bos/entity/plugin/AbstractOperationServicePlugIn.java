// Stand-in of the host platform (kd.bos), written for this project: the base of operation plug-ins; the host's
// operation runner (OperationServiceHelper) calls its events in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	protected OperationResult operationResult;
	protected DynamicObject[] dataEntities;
	private OperateOption option;

	/** Host: what the runner hands the plug-in before its first event. */
	public void initialize(OperateOption option, OperationResult operationResult, DynamicObject[] dataEntities) {
		this.option = option;
		this.operationResult = operationResult;
		this.dataEntities = dataEntities;
	}

	public OperateOption getOption() {
		return option;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
