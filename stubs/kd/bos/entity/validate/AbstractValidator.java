// Stand-in of the host platform (kd.bos), written for this project: the base of validators; a bill with an error
// message drops out of the operation.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	protected String entityKey;
	private String operateKey;
	private OperationResult result;
	private final Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Host: what the runner hands the validator before it validates. */
	public void initialize(String operateKey, String entityKey, ExtendedDataEntity[] dataEntities, OperationResult result) {
		this.operateKey = operateKey;
		this.entityKey = entityKey;
		this.dataEntities = dataEntities;
		this.result = result;
	}

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		failed.add(dataEntity.getDataEntity());
		result.addErrorInfo(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(), 0, 0,
				getClass().getSimpleName(), "", message, level));
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	/** Host: the bills this validator refused. */
	public Set<DynamicObject> getFailed() {
		return failed;
	}
}
