/*
 * Fills department fields on a new outsourcing order. After new data is created, the requesting,
 * receiving and settlement organizations on entry row 0 each go through changeDept, which writes
 * the matching department field. Each organization is first mapped to its related administrative
 * organization. If there is none, the organization itself is used when it also counts as an
 * administrative unit, and otherwise the department is cleared.
 */
package kd.scmc.pm.formplugin.om;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * Description:委外订单表单插件
 * 
 */
public class OmPurOrderEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each of the three pairs is handled only when row 0 already has that organization; if the
        // organization is empty, its department is left as it is.
        if (this.getModel().getValue("entryreqorg", 0) != null) {
            DynamicObject entryreqorg = (DynamicObject) this.getModel().getValue("entryreqorg", 0);
            this.changeDept(entryreqorg, "entryreqdept", 0);
        }
        if (this.getModel().getValue("entryrecorg", 0) != null) {
            DynamicObject entryrecorg = (DynamicObject) this.getModel().getValue("entryrecorg", 0);
            this.changeDept(entryrecorg, "entryrecdept", 0);
        }
        if (this.getModel().getValue("entrysettleorg", 0) != null) {
            DynamicObject entrysettleorg = (DynamicObject) this.getModel().getValue("entrysettleorg", 0);
            this.changeDept(entrysettleorg, "entrysettledept", 0);

        }
    }

    private void changeDept(DynamicObject bizOrg, String deptField, int rowIndex) {
        if (bizOrg != null) {
            Long bizOrgId = (Long) bizOrg.getPkValue();
            // When a related administrative organization exists, the first id returned is written
            // with the two-argument setValue, and the method returns without trying the fallback.
            List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(bizOrgId), true);
            if (null != deptIds && deptIds.size() > 0) {
                this.getModel().setValue(deptField, deptIds.get(0));
                return;
            }

            // 查询是否可以关联行政组织
            deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), bizOrgId, true);
            // The organization itself becomes the department only if it appears among its own
            // administrative target organizations. For org 100, a result of [100, 200] sets 100,
            // while [200] or an empty result clears the field.
            if (null != deptIds && deptIds.size() > 0 && deptIds.contains(bizOrgId)) {
                this.getModel().setValue(deptField, bizOrgId, rowIndex);
            } else {
                this.getModel().setValue(deptField, null, rowIndex);
            }
        }
    }
}
