/*
 * Holds the single bill status code, AUDIT as C, returned by getCode.
 */
package kd.scmc.pm.common.om.enums;

/**
 * Description: 单据状态
 */
public enum StatusEnum {
	/** 已审核 */
	AUDIT("C");

	private final String code;

	StatusEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
