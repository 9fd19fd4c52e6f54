/*
 * Reads a supplier from cache and, when it has an internal business unit, returns that unit under
 * both internal_company and tosettleorg.
 */
package kd.scmc.pm.common.om.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description: 委外订单公共方法
 */
public class PurOrderHelper {
	/**
	 * 供应商为内部业务单元时，取其内部业务单元及结算组织
	 *
	 * @param supplierId 供应商id
	 * @return internal_company、tosettleorg；非内部供应商为空
	 */
	public static Map<String, Object> getInternalCompanyBySup(long supplierId) {
		Map<String, Object> dataMap = new HashMap<>(2);
		DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
		// A supplier that is missing or has no internal unit yields an empty map, so callers must
		// test for the keys rather than for null.
		DynamicObject internalCompany = supplier == null ? null : supplier.getDynamicObject("internal_company");
		if (internalCompany != null) {
			dataMap.put("internal_company", internalCompany);
			dataMap.put("tosettleorg", internalCompany);
		}
		return dataMap;
	}
}
