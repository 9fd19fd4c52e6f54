/*
 * Supports purchase-request checks against production orders. queryMftOrderEntry returns the
 * production order entries among the given ids that are completed or closed,
 * getMftOrderStatusValidMessage picks the refusal text for the operation, and query fetches the
 * source references of a bill's entries.
 */
package kd.scmc.pm.business.helper;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 委外采购公共方法
 */
public class OutPurHelper {
	// 生产订单分录业务状态：C 完工，D 结案；此时采购申请不能审核、反审核
	private static final String[] LOCKED_STATUS = {"C", "D"};

	/**
	 * 查询已完工或结案的生产订单分录
	 *
	 * @param entryIds 生产订单分录id
	 * @return 其中状态不允许审核、反审核采购申请的分录（id、bizstatus）
	 */
	public static DynamicObjectCollection queryMftOrderEntry(Set<Long> entryIds) {
		// Both conditions apply to the same tree entry, so only entries that are in the id set and
		// in status C or D are returned.
		QFilter filter = new QFilter("treeentryentity.id", "in", entryIds)
				.and("treeentryentity.bizstatus", "in", Arrays.asList(LOCKED_STATUS));
		return QueryServiceHelper.query("om_mftorder", "treeentryentity.id id,treeentryentity.bizstatus bizstatus",
				filter.toArray());
	}

	public static String getMftOrderStatusValidMessage(String operateKey) {
		// Only unaudit gets the unaudit text; every other key, including null, gets the audit
		// text.
		if ("unaudit".equals(operateKey)) {
			return ResManager.loadKDString("源头生产订单分录已完工或结案，不能反审核。", "OutPurHelper_1", "scmc-mm-om");
		}
		return ResManager.loadKDString("源头生产订单分录已完工或结案，不能审核。", "OutPurHelper_0", "scmc-mm-om");
	}

	/**
	 * 查询单据分录的源单信息
	 */
	public static DynamicObjectCollection query(String entityName, QFilter[] qFilters) {
		return QueryServiceHelper.query(entityName, "id,billentry.srcbillentryid,billentry.srcbillentity", qFilters);
	}
}
