/*
 * After change bills are deleted, sets the change status of their source outsourcing orders back
 * to A (unchanged) and saves those orders.
 */
package kd.scmc.pm.common.om.helper;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.common.om.enums.ChangeStatusEnum;

/**
 * Description: 委外订单变更单操作公共方法
 */
public class WXPurOrderOpHelper {
	/**
	 * 变更单删除后，清除源委外订单的变更中状态
	 *
	 * @param changeBills 变更单
	 */
	public static void updateSrcBillChangeStatus(DynamicObject[] changeBills) {
		// Change bills without a sourceid are dropped, and bills sharing a source update that
		// order once.
		Set<Object> srcBillIds = Arrays.stream(changeBills).map(bill -> bill.get("sourceid")).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		// Only the changestatus field is loaded, which is the only field written and saved here.
		DynamicObject[] srcBills = BusinessDataServiceHelper.load("pm_om_purorderbill", "changestatus",
				new QFilter("id", "in", srcBillIds).toArray());
		for (DynamicObject srcBill : srcBills) {
			srcBill.set("changestatus", ChangeStatusEnum.UNCHANGED.getCode());
		}
		SaveServiceHelper.save(srcBills);
	}
}
