// Stand-in of the host platform (kd.bos), written for this project: org relations, which are data in the store:
// bos_org_relation rows (fromorg, toorg, fromviewtype, toviewtype), and each bos_org's views ("viewtypes", "01,05").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class OrgUnitServiceHelper {

	/** The admin orgs (departments) that the business orgs relate to. */
	public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyEnabled) {
		List<Long> adminOrgIds = new ArrayList<>();
		for (Long orgId : orgIds) {
			adminOrgIds.addAll(related(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true));
		}
		return adminOrgIds;
	}

	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		return related(fromViewType, toViewType, orgId, true);
	}

	/** With includeSelf, the org itself too when it belongs to the target view. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		List<Long> toOrgIds = related(fromViewType, toViewType, orgId, true);
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		if (includeSelf && org != null && (',' + org.getString("viewtypes") + ',').contains(',' + toViewType + ',')) {
			toOrgIds.add(orgId);
		}
		return toOrgIds;
	}

	public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
		return related(fromViewType, toViewType, orgId, false);
	}

	public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		return related(param.getFromViewType(), param.getToViewType(), param.getOrgId(),
				!"fromorg".equals(param.getDirectViewType()));
	}

	private static List<Long> related(String fromViewType, String toViewType, Long orgId, boolean down) {
		QFilter filter = new QFilter(down ? "fromorg" : "toorg", "=", orgId).and("fromviewtype", "=", fromViewType)
				.and("toviewtype", "=", toViewType);
		return Store.select("bos_org_relation", filter).stream().map(relation -> relation.getLong(down ? "toorg" : "fromorg"))
				.collect(Collectors.toList());
	}
}
