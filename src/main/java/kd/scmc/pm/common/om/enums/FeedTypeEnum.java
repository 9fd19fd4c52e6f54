/*
 * Feed-type codes of an outsourcing transaction type: ZBOM is A and JWWJ is C; helpers compare
 * feedtype with ZBOM's code.
 */
package kd.scmc.pm.common.om.enums;

/**
 * Description: 委外事务类型的领料方式
 */
public enum FeedTypeEnum {
	/** 按BOM领料 */
	ZBOM("A"),
	/** 按计划（物料生产信息） */
	JWWJ("C");

	private final String code;

	FeedTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
