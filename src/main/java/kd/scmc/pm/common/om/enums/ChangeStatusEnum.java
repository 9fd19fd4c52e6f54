/*
 * Change status codes of an outsourcing order: A unchanged, B changing; getCode returns the stored
 * string.
 */
package kd.scmc.pm.common.om.enums;

/**
 * Description: 委外订单变更状态
 */
public enum ChangeStatusEnum {
	/** 未变更 */
	UNCHANGED("A"),
	/** 变更中 */
	CHANGING("B");

	private final String code;

	ChangeStatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
