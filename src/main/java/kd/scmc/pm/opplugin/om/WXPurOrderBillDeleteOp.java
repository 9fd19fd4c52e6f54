/*
 * Handles the delete operation for pm_om_wxpurorderbill records in three phases that share state
 * through the operation option variable "ids". beginOperationTransaction uses bill tracking to
 * find the pm_om_purorderbill sources of bills whose type number is pm_om_wxpurorderbill_OPM_S,
 * and stores their ids as one "@"-joined string. endOperationTransaction clears the change marks
 * on the source bills through WXPurOrderOpHelper. If the variable was set, it also passes the
 * split ids to the remote PurXOrderOmService, logging failures instead of throwing them.
 * afterExecuteOperationTransaction then deletes the pm_om_xpurorderbilllog rows that tie each
 * deleted bill to its source order and that order's current version.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderOpHelper;
import kd.scmc.pm.utils.CommonUtils;

public class WXPurOrderBillDeleteOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(WXPurOrderBillDeleteOp.class);

    /**
     * Adds sourceid and billtype to the loaded fields, because the later phases read sourceid and
     * billtype.number from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("sourceid");
        keys.add("billtype");
    }

    /**
     * Only bills of type pm_om_wxpurorderbill_OPM_S contribute ids. If none qualify, or tracking
     * finds no pm_om_purorderbill source, the "ids" variable is never set and
     * endOperationTransaction skips the remote call.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (Objects.isNull(dataEntities)) {
            return;
        } else if ("delete".equals(operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                String billtypeNumber = bill.getString("billtype.number");
                if(billtypeNumber!=null){
                    if("pm_om_wxpurorderbill_OPM_S".equals(billtypeNumber)) {
                        // 取协同订单
                        ids.add((Long) bill.getPkValue());
                    }
                }
            }
            // The result maps an entity name to a set of source ids. For example, two qualifying
            // bills traced to orders 101 and 102 give {"pm_om_purorderbill": {101, 102}}.
            Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findSourceBills("pm_om_wxpurorderbill", ids.toArray(new Long[0]));
            if(ordersMap == null || ordersMap.size() == 0){
                return;
            }
            Set<Long> orders = ordersMap.get("pm_om_purorderbill");
            if(orders == null || orders.size() == 0){
                return;
            }

            // Option variables hold strings, so the ids are joined, for example 101 and 102 become
            // "101@102". endOperationTransaction splits on the same "@" separator.
            StringJoiner stringJoiner = new StringJoiner("@");
            orders.forEach(t-> stringJoiner.add(t.toString()));
            getOption().setVariableValue("ids", stringJoiner.toString());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();



        String operationKey = e.getOperationKey();

        // The helper receives every deleted entity, not only the OPM_S bills collected in
        // beginOperationTransaction.
        if ("delete".equals(operationKey)) {
            // 清空变更标识
            WXPurOrderOpHelper.updateSrcBillChangeStatus(dataEntities);

            // The variable is only present when beginOperationTransaction found at least one
            // tracked source order in this same operation.
            if (getOption().containsVariable("ids")) {
                String ids = getOption().getVariableValue("ids");
                String split[] = ids.split("@");
                List<String> arrs = new ArrayList<>(split.length);
                for(String s:split){
                    arrs.add(s);
                }
                // Any exception from the remote call is caught and only logged, so a failing
                // remote service does not abort the delete.
                try {
                    // 更新协同订单变更状态
                    Map<String, String> result =
                            (Map<String, String>) DispatchServiceHelper.invokeBizService("scm", "pur",
                                    "PurXOrderOmService", "updatePurOrderChangeStatusAfterDelete", new Object[] {arrs});
                    // The service reports failures as text under the "fail" key; a non-empty value
                    // is logged, and the delete still goes ahead.
                    if (result.get("fail") != null && !result.get("fail").isEmpty()) {
                        log.info(String.format(ResManager.loadKDString("调用协同采购订单提供的删除协同订单变更单接口失败：%1$s", "WXPurOrderBillDeleteOp_0", "scmc-mm-om", new Object[0]),
                                result.get("fail")));
                    }
                } catch (Exception exception) {
                    log.info(ResManager.loadKDString("调用协同采购订单提供的删除协同订单变更单接口失败, 请稍后重试",
                            "WXPurOrderBillDeleteOp_1", "scmc-mm-om", new Object[0]) + exception.getMessage());
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The log cleanup only applies to delete, and returns early when there are no entities.
        if (!"delete".equals(e.getOperationKey()) || CommonUtils.isNull(e.getDataEntities())) {
            return;
        }
        // 删除订单变更单log表
        DynamicObject[] bills = e.getDataEntities();

        // Null sourceids are dropped so that the IN filter used for the preload only holds real
        // order ids.
        Set<Object> sourceIds = Arrays.stream(bills).map(x -> x.get("sourceid"))
                .filter(Objects::nonNull).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("id", "in", sourceIds);

        // 预加载源订单到缓存
        BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill", qFilter.toArray());

        for (DynamicObject bill : bills) {

            // Each source order is read from the cache warmed above. Its version, together with
            // the bill id and source id, narrows the log delete to the row written for that
            // version.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("sourceid"), "pm_om_purorderbill");

            QFilter qFilter1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
            QFilter qFilter2 = new QFilter("xbillid", "=", bill.getPkValue());
            QFilter qFilter3 = new QFilter("srcbillversion", "=", srcBill.getString("version"));
            DeleteServiceHelper.delete("pm_om_xpurorderbilllog", new QFilter[] {qFilter1, qFilter2, qFilter3});
        }
    }
}
