/*
 * Handles save and submit of pm_om_wxpurorderbill records. Three validators are registered first.
 * Before the transaction, a new bill is rejected when its source pm_om_purorderbill is already
 * changing or is not audited; bills whose id already exists are treated as edits and skip these
 * checks. At the end of the transaction, every found source order is marked as changing and saved.
 * For bills of type pm_om_wxpurorderbill_OPM_S, the tracked source orders are also sent to the
 * remote PurXOrderOmService. After the transaction, each bill's pm_om_xpurorderbilllog row for the
 * current source version is replaced by one holding the differences between the source order and
 * the saved bill.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.common.om.enums.ChangeStatusEnum;
import kd.scmc.pm.common.om.enums.StatusEnum;
import kd.scmc.pm.common.om.helper.WXPurOrderBillLogHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 协同采购订单变更单保存/提交操作插件
 *
 */
public class WXPurOrderBillSaveOp extends AbstractOperationServicePlugIn{
	private static Log log = LogFactory.getLog(WXPurOrderBillSaveOp.class);

    /**
     * The header, billentry and purbillentry_pay fields listed here are loaded onto the entities
     * handed to the validators and to the later phases, which read sourceid, sourceno,
     * billtype.number, reason and billno.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 预加载字段
        List<String> keys = e.getFieldKeys();
        keys.add("sourceid");
        keys.add("sourceno");
        keys.add("org");
        keys.add("reason");
        keys.add("billentry");
        keys.add("qty");
        keys.add("joinqty");
        keys.add("joinpayablepriceqty");
        keys.add("seq");
        keys.add("purbillentry_pay");
        keys.add("payamount");
        keys.add("joinpayamount");
        keys.add("purbillentry_pay.seq");
        keys.add("transactiontype");
        keys.add("billentry.bomid");
        keys.add("billentry.configuredcode");
        keys.add("billentry.techid");
        keys.add("billentry.oprentryid");
        keys.add("billentry.qty");
        keys.add("billentry.material");
        keys.add("billentry.unit");
        keys.add("billentry.baseqty");
        keys.add("billentry.baseunit");
        keys.add("billentry.sourceentryid");
        keys.add("modeltype");
        keys.add("billtype");
        keys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The three validators are added to the operation's validation step and run on the same
        // entities.
        e.addValidator(new WXPurOrderBillQtyAmountValidator());
        e.addValidator(new WXPurorderSubmitValidator());
        e.addValidator(new WXPurOrderBillOpmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 判断数据是否在变更中
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) {
                return;
            }

            // 已存在的变更单视为修改，不再校验源订单
            DynamicObject[] bills = e.getDataEntities();


            // Bill ids are looked up in stored pm_om_wxpurorderbill data, keyed by "id", so that
            // bills already saved can be told apart from new ones.
            Set<Object> billIds = Arrays.stream(bills).map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            QFilter qf = new QFilter("id","in",billIds);
            //根据pk获取协同采购订单变更单
            Map<Object, DynamicObject> objectDynamicObjectMap =
                    BusinessDataServiceHelper.loadFromCache("pm_om_wxpurorderbill","id",qf.toArray());

            Map<Object, DynamicObject> orderMap = new HashMap<>();

            // Only new bills contribute their sourceid. For example, an existing bill A plus a new
            // bill B with sourceid 500 give orderIds {500}.
            Set<Long> orderIds = Arrays.stream(bills).filter(x ->!objectDynamicObjectMap.containsKey(x.getPkValue()))
                    .map(y -> y.getLong("sourceid")).collect(Collectors.toSet());

            // When every bill already exists, orderIds is empty and orderMap stays empty, so the
            // loop below checks nothing.
            if (orderIds != null && orderIds.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", orderIds);
                orderMap = BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill",
                        qFilter.toArray());
            }
            for (DynamicObject bill : bills) {
                if (objectDynamicObjectMap.containsKey(bill.getPkValue())){
                    continue;
                }
                Long srcBillID = bill.getLong("sourceid");
                String srcBillNo = bill.getString("sourceno");
                DynamicObject srcBill = orderMap.get(srcBillID);
                // A new bill whose source order is not found passes both checks.
                if (srcBill != null) {
                    // The first offending bill cancels the whole operation and returns, with a
                    // message naming its sourceno. The changing check comes first, so an order
                    // that is both changing and unaudited reports the changing message.
                    if (ChangeStatusEnum.CHANGING.getCode().equals(srcBill.get("changestatus"))) {
                        e.cancel = true;
                        e.setCancelMessage(String.format(ResManager.loadKDString("订单%1$s正在变更，不能重复变更。",
                                "WXPurOrderBillSaveOp_0", "scmc-mm-om", new Object[0]), srcBillNo));
                        return;
                    }
                    if (!StatusEnum.AUDIT.getCode().equals(srcBill.get("billstatus"))) {
                        e.cancel = true;
                        e.setCancelMessage(String.format(ResManager.loadKDString("订单%1$s未审核，无法变更。",
                                "WXPurOrderBillSaveOp_1", "scmc-mm-om", new Object[0]), srcBillNo));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every bill here, new or existing, has its source order set to CHANGING. The orders are
        // saved in one batch inside the transaction.
        if ("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) {
                return;
            }
            // 更新原采购订单变更状态变更中
            DynamicObject[] bills = e.getDataEntities();

            ArrayList<DynamicObject> srcBills = new ArrayList<>();
            Set<Long> orderIds = Arrays.stream(bills).map(y -> y.getLong("sourceid"))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", orderIds);
            Map<Object, DynamicObject> orderMap =
                    BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill", qFilter.toArray());
            for (DynamicObject bill : bills) {
                Long srcBillID = bill.getLong("sourceid");
                DynamicObject srcBill = orderMap.get(srcBillID);
                if (srcBill != null) {
                    srcBill.set("changestatus", ChangeStatusEnum.CHANGING.getCode());
                    srcBills.add(srcBill);
                }
            }
            if (srcBills.size() != 0) {
                SaveServiceHelper.save(srcBills.toArray(new DynamicObject[0]));
            }
        }
        // This second block runs after the source orders have been marked. It handles only bills
        // of type pm_om_wxpurorderbill_OPM_S and returns early when tracking finds no
        // pm_om_purorderbill source.
        if("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) {
            if (CommonUtils.isNull(e.getDataEntities())) {
                return;
            }

            // 更新协同订单变更状态变更中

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
            // The result maps an entity name to a set of source ids. Only the pm_om_purorderbill
            // entry is used.
            Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findSourceBills("pm_om_wxpurorderbill", ids.toArray(new Long[0]));
            if(ordersMap == null || ordersMap.size() == 0){
                return;
            }
            Set<Long> orders = ordersMap.get("pm_om_purorderbill");
            if(orders == null || orders.size() == 0){
                return;
            }
            // The tracked order ids are passed as a list of strings directly in the same phase,
            // for example 101 becomes "101".
            List<String> param = new ArrayList<>(16);
            orders.forEach(t-> param.add(String.valueOf(t)));
            // Exceptions from the remote service are caught and logged with their toString text,
            // so the save or submit is not rolled back by a remote failure.
            try {
                // 更新协同订单变更状态
                Map<String, String> result =
                        (Map<String, String>) DispatchServiceHelper.invokeBizService("scm", "pur",
                                "PurXOrderOmService", "updatePurOrderChangeStatusAfterSave", new Object[] {param});
                // A non-empty "fail" value from the service is only logged.
                if (result.get("fail") != null && !result.get("fail").isEmpty()) {
                    log.info(String.format(ResManager.loadKDString("调用协同采购订单变更单提供的更新协同订单变更单保存、提交接口失败：%1$s", "WXPurOrderBillSaveOp_3", "scmc-mm-om", new Object[0]),
                            result.get("fail")));
                }
            } catch (Exception exception) {
                log.info(ResManager.loadKDString("调用协同采购订单变更单提供的更新协同订单变更单保存、提交状态接口失败, 请稍后重试",
                        "WXPurOrderBillSaveOp_4", "scmc-mm-om", new Object[0]) + exception.toString());
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!"save".equals(e.getOperationKey()) && !"submit".equals(e.getOperationKey())) {
            return;
        }
        if (CommonUtils.isNull(e.getDataEntities())) {
            return;
        }
        DynamicObject[] bills = e.getDataEntities();
        //保存日志表
        ArrayList<DynamicObject> xBillLogs = new ArrayList<>(16);
        //加载源采购订单
        Set<Object> sourceIds = Arrays.stream(bills).map(x -> x.get("sourceid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        Map<Object, DynamicObject> sourceMap = BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill", qFilter.toArray());


        Set<Object> ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qf = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> wxOrderMap = BusinessDataServiceHelper.loadFromCache("pm_om_wxpurorderbill",qf.toArray());
        // The current user is loaded once and set as the creator on every log row.
        DynamicObject user =
                BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // 保存日志表
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_om_xpurorderbilllog");
            DynamicObject srcBill = sourceMap.get(bill.get("sourceid"));
            // xBill is the copy reloaded from storage by primary key, so the comparison uses the
            // saved state of the bill rather than the operation's entity.
            DynamicObject xBill = wxOrderMap.get(bill.getPkValue());
            // 删除以前的
            QFilter qFilter1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
            QFilter qFilter2 = new QFilter("xbillid", "=", bill.getPkValue());
            QFilter qFilter3 = new QFilter("srcbillversion", "=", srcBill.getString("version"));
            DeleteServiceHelper.delete("pm_om_xpurorderbilllog", new QFilter[] {qFilter1, qFilter2, qFilter3});
            DynamicObject xBillLog = new DynamicObject(dataEntityType);
            xBillLog.set("srcbillid", srcBill.getPkValue());
            xBillLog.set("srcbillno", srcBill.getString("billno"));
            xBillLog.set("srcbillversion", srcBill.getString("version"));
            xBillLog.set("xbillid", bill.getPkValue());
            xBillLog.set("xbillno", bill.getString("billno"));
            xBillLog.set("creator", user);
            xBillLog.set("biztime", bill.getDate("biztime"));
            xBillLog.set("xreason", bill.getString("reason"));
            // 比较源订单与变更单的差异
            Map<String, String> map = WXPurOrderBillLogHelper.compareOrderBillNXOrderBill(srcBill, xBill);
            // The three parts are concatenated in header, billentry, purbillentry_pay order. A
            // missing key contributes the text "null" through Java string concatenation.
            String xmdlog = map.get("pm_om_purorderbill") + map.get("billentry") + map.get("purbillentry_pay");
            xBillLog.set("xmdjson_tag", xmdlog);
            xBillLogs.add(xBillLog);
        }


        // All log rows are saved in one batch, and only when at least one bill produced a row.
        if (xBillLogs.size() != 0) {
            SaveServiceHelper.save(xBillLogs.toArray(new DynamicObject[0]));
        }
    }

}
