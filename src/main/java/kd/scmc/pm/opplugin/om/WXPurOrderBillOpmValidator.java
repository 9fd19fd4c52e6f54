/*
 * Rejects a change bill that alters the material, BOM, configured code, routing or operation on
 * any line whose source order line has an operation. Source orders are loaded in one call, and
 * each change line is paired with its source line through sourceentryid.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 委外订单变更单校验：工序委外分录（源分录有工序）的物料、BOM、配置号、工艺路线、工序不能变更
 */
public class WXPurOrderBillOpmValidator extends AbstractValidator {
    /**
     * These five fields are compared between each change line and its source line.
     */
    private static final String[] FIXED_FIELDS = {"material", "bomid", "configuredcode", "techid", "oprentryid"};

    @Override
    public void validate() {
        // Change bills without a sourceid are skipped here and again below, where no source order
        // is found.
        Set<Object> sourceIds = Arrays.stream(this.getDataEntities()).map(x -> x.getDataEntity().get("sourceid"))
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // All source orders are loaded in one cached call instead of one call per bill.
        Map<Object, DynamicObject> srcBills = BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill",
                new QFilter("id", "in", sourceIds).toArray());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject srcBill = srcBills.get(bill.get("sourceid"));
            if (srcBill == null) {
                continue;
            }
            Map<Object, DynamicObject> srcEntries = new HashMap<>(16);
            // Source lines are indexed by primary key, which is what a change line's sourceentryid
            // holds.
            srcBill.getDynamicObjectCollection("billentry").forEach(x -> srcEntries.put(x.getPkValue(), x));
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                DynamicObject srcEntry = srcEntries.get(entry.get("sourceentryid"));
                // New lines without a source line, and lines whose source oprentryid is 0, are not
                // operation outsourcing lines and are skipped.
                if (srcEntry == null || srcEntry.getLong("oprentryid") == 0L) {
                    continue;
                }
                // Fields are compared with getLong, and a difference in any one of the five fields
                // fails the line.
                boolean changed = Arrays.stream(FIXED_FIELDS).anyMatch(x -> srcEntry.getLong(x) != entry.getLong(x));
                if (changed) {
                    // The row number is the line's position in the change bill plus one, not its
                    // seq.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第%s行为工序委外，物料、BOM、配置号、工艺路线和工序不能变更。", "WXPurOrderBillOpmValidator_0",
                            "scmc-mm-om"), i + 1));
                }
            }
        }
    }
}
