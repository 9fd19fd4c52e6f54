/*
 * Controls the unaudit of outsourcing orders. Before the transaction, orders of model type B pass
 * straight through. Each other order is checked against its transaction type. If isauditstock is
 * set, its audited component lists are unaudited first, and the order is dropped with per-row
 * errors when any of them fails. If isauditstock is not set, an audited component list on any
 * entry blocks the order. Only the passing orders stay in the operation. After the transaction,
 * orders of bill type pm_om_purorderbill_POM_S have their downstream pur_order bills unaudited and
 * deleted through a remote service. The res lookup map is built once in beginOperationTransaction
 * and read by unauditStock through getRes.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;

import org.apache.commons.collections4.map.HashedMap;

/**
 * 委外订单反审核操作插件
 */
public class PurOrderUnauditAfterExeOp extends AbstractOperationServicePlugIn {

    /**
     * Lookup map built by getResMap with two kinds of key. Long transaction-type ids map to
     * mpdm_transactout objects. The string "om_componentlist_" plus an order entry id maps to that
     * entry's component list in status C.
     */
    private Map<Object, DynamicObject> res;

    /**
     * Replaces each registered PurOrderPushedValidator with an OMPurOrderPushedValidator. Removal
     * goes through the iterator so the list can be changed while it is being walked.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        Iterator<AbstractValidator> iterator = e.getValidators().iterator();
        while (iterator.hasNext()) {
            AbstractValidator validator = iterator.next();
            if (validator instanceof PurOrderPushedValidator) {
                iterator.remove();
            }
        }
        e.getValidators().add(new OMPurOrderPushedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // 组装数据
        Map<Object, DynamicObject> orders = loadMtfOrders(e.getDataEntities());

        // When every order has model type B, or none were given, the data entities are left
        // untouched and all of them proceed.
        if (!orders.isEmpty()) {
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject dataEntity : e.getDataEntities()) {
                if ("B".equals(dataEntity.getString("modeltype"))) {
                    successObjs.add(dataEntity); // 模式类型为B的订单不处理组件清单，照常反审核
                }
            }

            // 提前加载资源
            setRes(getResMap(e.getDataEntities()));
            
            // Appends the non-B orders that pass the component-list checks to successObjs. The
            // call also removes failed orders from orders in place.
            unauditStock(orders, successObjs, e.getDataEntities());

            // Only the orders in successObjs continue the unaudit; every order left out has an
            // error recorded in operationResult.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }
    
    /**
     * Runs after the transaction. Bills whose bill type number is pm_om_purorderbill_POM_S are
     * traced through the BOTP tracker to downstream pur_order bills, which the scm/pur
     * IBillGenericService is asked to unaudit and delete.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 组装数据
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject de : dataEntities) {
            String billtype = de.getString("billtype.number");
            if ("pm_om_purorderbill_POM_S".equals(billtype)) {
                Long id = (Long)de.getPkValue();
                ids.add(id);
            }
        }
        // 协同模式：删除下游协同订单
        Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findTargetBills("pm_om_purorderbill", ids.toArray(new Long[0]));
        // If there are no downstream bills, or none of type pur_order, there is nothing to delete.
        if (ordersMap == null || ordersMap.size() == 0) {
            return;
        }
        Set<Long> orders = ordersMap.get("pur_order");
        if (orders == null || orders.size() == 0) {
            return;
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("ids", new ArrayList<>(orders));
        param.put("entityName", "pur_order");
        try {
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm", "pur", 
                    "IBillGenericService", "unAuditAndDeleteBill", new Object[] {param});
            // The service reports through its result map; success false turns the returned message
            // into a business exception.
            boolean success = (boolean)result.get("success");
            if (!success) {
                String msg = (String)result.get("message");
                throw new KDBizException(
                        String.format(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败：%s", "PurOrderUnauditAfterExeOp_0",
                                "scmc-mm-om", new Object[0]), msg));
            }
        } catch (KDBizException ex) {
            // Rethrown unchanged so that the service's own message is not replaced by the generic
            // retry message in the next branch.
            throw ex;
        } catch (Exception ex) {
            throw new KDBizException(
                    ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败, 请稍后重试", "PurOrderUnauditAfterExeOp_3",
                            "scmc-mm-om", new Object[0]));
        }
    }
    
    /**
     * Builds the res map with two loads, covering only non-B bills that have a transaction type.
     * For example, a bill with transaction type 100 and entries 11 and 12, where only entry 12 has
     * a list in status C, yields the keys 100 and "om_componentlist_12".
     */
    private Map<Object, DynamicObject> getResMap(DynamicObject[] dataEntities) {
        Set<Long> tranIds = new HashSet<Long>();
        Set<Object> entryIds = new HashSet<Object>();
        Map<Object, DynamicObject> result = new HashMap<Object, DynamicObject>(16);

        if (Objects.isNull(dataEntities)) {
            return result;
        }
        
        // 获取事务类型和订单分录ID
        for (DynamicObject bill : dataEntities) {
            // 跳过单据模型为B的订单
            if (!Objects.equals(bill.getString("modeltype"), "B")) {
                String trans = bill.getString("transactiontype");
                if (!StringUtils.isEmpty(trans)) {
                    // Parsed to Long, which is the same form unauditStock uses when it looks the
                    // type up.
                    tranIds.add(Long.parseLong(trans));
                    DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entryEntity) {
                        entryIds.add(entry.getPkValue());
                    }
                }
            }
        }
        
        // 根据事务类型ID加载事务类型
        QFilter qFilter = new QFilter("id", "in", tranIds);
        DynamicObject[] load =
            BusinessDataServiceHelper.load("mpdm_transactout", "id,isauditstock", qFilter.toArray());

        for (DynamicObject dynamicObject : load) {
            Object pkValue = dynamicObject.getPkValue();
            result.put(pkValue, dynamicObject);
        }
        // 获取状态为C的 om_componentlist 单据
        
        QFilter qf = new QFilter("orderentryid", "in", entryIds);
        qf.and(new QFilter("billstatus", "=", "C"));
        String stockname = "om_componentlist";
        DynamicObject[] omComponts = BusinessDataServiceHelper.load(stockname, "id,orderentryid", qf.toArray());
        
        for (DynamicObject omCompont : omComponts) {
            
            // The prefix keeps entry keys apart from transaction-type keys. If one entry has
            // several such lists, the last one loaded stays.
            result.put("om_componentlist_" + omCompont.getDynamicObject("orderentryid").getPkValue(), omCompont);
            
        }

        return result;
    }

    public void setRes(Map<Object, DynamicObject> res) {
        this.res = res;
    }

    /**
     * Builds res only if it is still null; otherwise the argument is ignored and the existing map
     * is returned.
     */
    public Map<Object, DynamicObject> getRes(DynamicObject[] dataEntities) {
        if (res == null) {
            setRes(getResMap(dataEntities));
        }
        return res;
    }

    /**
     * Decides which non-B orders may be unaudited, appends them to successObjs and records errors
     * for the others in operationResult.
     */
    private void unauditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs,
        DynamicObject[] dataEntities) {

        Map<Object, DynamicObject> resMap = getRes(dataEntities);

        List<DynamicObject> errorObjs = new ArrayList<DynamicObject>(3);

        // 1、收集订单分录
        Map<Object, Object> orderEntryIdtoBillIds = new HashedMap<>(orders.size());
        Map<Object, Object> unauditStockIdtoOrderEntryIds = new HashedMap<>(orders.size());
        Map<Object, String> failOrderEntryIds = new HashedMap<>(orders.size());

        for (DynamicObject order : orders.values()) {
            // 获取事务类型信息
            DynamicObject transactiontype = resMap.get(Long.parseLong(order.getString("transactiontype")));
            // With isauditstock set, the order's entry ids are collected so their audited
            // component lists can be unaudited later. Without it, any entry with an audited list
            // makes the order fail.
            boolean isAuditStock = transactiontype.getBoolean("isauditstock");

            if (isAuditStock) {
                // 收集需要调用组件清单操作的单据ID，将来再执行组件清单的操作；
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
                for (DynamicObject col : entryCol) {
                    Object orderEntryId = col.getPkValue();
                    orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
                }
            } else {
                // 如果当前订单非审核生成组件清单，查询是否有非暂存的组件清单
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
                List<Object> orderEntryIds = new ArrayList<>(4);
                for (DynamicObject col : entryCol) {
                    Object orderEntryId = col.getPkValue();
                    orderEntryIds.add(orderEntryId);
                }
                boolean exists = false;
                for (Object orderEntryId : orderEntryIds) {
                    if (resMap.containsKey("om_componentlist_" + orderEntryId)) {
                        exists = true;
                    }
                }
                if (exists) {
                    errorObjs.add(order);
                    Object pkId = order.getPkValue();
                    ErrorLevel errorLevel = ErrorLevel.Error;
                    String msg = ResManager.loadKDString("对应的组件清单存在非暂存状态，反审核失败。",
                        "PurOrderUnauditAfterExeOp_1", "scmc-mm-om", new Object[0]);
                    ValidationErrorInfo validationErrorInfo =
                        new ValidationErrorInfo("", pkId, 0, 0, "auditStock_Fail", "order", msg, errorLevel);
                    this.operationResult.addErrorInfo(validationErrorInfo);
                }
            }

        }
        // Also shrinks the caller's map, so the later steps only see orders still in play.
        orders.values().removeAll(errorObjs);

        // No order needs its component lists unaudited, so every remaining order passes.
        if (orderEntryIdtoBillIds.isEmpty()) {
            successObjs.addAll(orders.values());
            return;
        }
        // 2、查询状态为C的组件清单并反审核
        String stockname = "om_componentlist";
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname,
            "id,billstatus,orderentryid", new QFilter[] {stockqfilter}, "");
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                Object orderEntryId = row.get("orderentryid");
                // The query covers every status; only lists in status C are queued for unaudit.
                if ("C".equals(row.get("billstatus"))) {
                    unauditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                }
            }
        } finally {
            if (null != ds) {
                ds.close();
            }
        }

        if (unauditStockIdtoOrderEntryIds.isEmpty()) {
            // 没有需要反审核的组件清单，此处表示反审核成功
            successObjs.addAll(orders.values());
            return;
        }

        // These variables let the nested unaudit run without rights checks, warnings or
        // interactive prompts inside this operation.
        OperateOption option = OperateOption.create();
        // 设置是否走管理员权限
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("autounaudit", "1");

        OperationResult unauditResult =
            OperationServiceHelper.executeOperate("unaudit", stockname, unauditStockIdtoOrderEntryIds.keySet().toArray(), option);
        // 单据成功id
        Set<Object> unauditSuccessIds = new HashSet<>(unauditResult.getSuccessPkIds());
        // If nothing succeeded, setFailMes records every queued list as failed; otherwise the loop
        // records only the lists missing from the success ids.
        if (unauditSuccessIds.isEmpty()) {
            setFailMes(unauditResult, unauditStockIdtoOrderEntryIds, failOrderEntryIds);
        } else {
            // 遍历所有的要反审核的组件清单
            for (Map.Entry<Object, Object> stockIdtoOrderEntryId : unauditStockIdtoOrderEntryIds.entrySet()) {
                Object stockId = stockIdtoOrderEntryId.getKey();
                Object orderEntryId = stockIdtoOrderEntryId.getValue();
                // 判断是否成功
                if (!unauditSuccessIds.contains(stockId)) {
                    // 组装失败原因
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, unauditResult));
                }
            }
        }
        // 如果涉及到错误，把错误信息加上
        if (!failOrderEntryIds.isEmpty()) {
            for (DynamicObject order : orders.values()) {
                boolean errBoolean = false;
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");

                // i is 1-based so the message shows the row number a user sees; buildErrMessage
                // converts it back. For example, a failure on the second entry gives i = 2, text
                // row 2 and rowIndex 1.
                for (int i = 1; i <= entryCol.size(); i++) {
                    Object orderEntryId = entryCol.get(i - 1).getPkValue();
                    String orderEntryStr = failOrderEntryIds.get(orderEntryId);
                    if (Objects.nonNull(orderEntryStr)) {
                        errBoolean = true;
                        this.operationResult.addErrorInfo(buildErrMessage(order, orderEntryStr, i));
                    }
                }
                // An order passes only if none of its entries has a failed list, so orders without
                // collected entries always pass here.
                if (!errBoolean) {
                    successObjs.add(order);
                }
            }

        } else {
            successObjs.addAll(orders.values());
        }

    }

    /**
     * Keys the non-B orders by primary key; orders of model type B are left out because they skip
     * the component-list handling.
     */
    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        // 组装数据
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashedMap<>(0);
        }
        Map<Object, DynamicObject> orders = new HashedMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String modelType = dataEntity.getString("modeltype");
            if (!"B".equals(modelType)) {
                orders.put(dataEntity.getPkValue(), dataEntity);
            }
        }

        return orders;
    }

    private DynamicObject loadTransactionType(Object transactionTypeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, "mpdm_transactout",
            "isauditstock,isaudittechnis");
    }

    /**
     * For every component list absent from the success ids, records its order entry id together
     * with the matching error text.
     */
    private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds,
        Map<Object, String> failOrderEntryIds) {
        // 单据成功id
        Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
        // 遍历所有的要反审核的组件清单
        for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
            Object stockId = stockIdtoOrderEntryId.getKey();
            Object orderEntryId = stockIdtoOrderEntryId.getValue();
            // 判断是否成功
            if (!submitSuccessIds.contains(stockId)) {
                // 组装失败原因
                failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
            }
        }

    }

    /**
     * Returns the message of the first error whose pk equals stockId as a string, so different pk
     * object types still match. Returns an empty string when nothing matches.
     */
    private String getErrorBystockId(Object stockId, OperationResult submitResult) {
        for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
            if (errInfo.getPkValue().toString().equals(stockId.toString())) {
                return errInfo.getMessage();
            }
        }
        return "";
    }

    /**
     * Builds the per-row error, with a 0-based rowIndex for the grid and the 1-based i in the
     * message text.
     */
    private OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {
        Object pkId = order.getPkValue();
        int dataIndex = 0;
        int rowIndex = i - 1;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = String.format(ResManager.loadKDString("订单编号%1$s的第%2$s行分录组件清单自动反审核失败:%3$s",
            "PurOrderUnauditAfterExeOp_2", "scmc-mm-om", new Object[0]), order.getString("billno"), i, err);
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderUnAuditBeginOptOp_auditStock_Fail",
            "order", msg, errorLevel);
    }

    /**
     * Loads the fields the handlers read from the data entities; billtype is needed for
     * billtype.number in endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("transactiontype");
        fields.add("billentry");
        fields.add("modeltype");
        fields.add("isvirtualbill");
        fields.add("billtype");
    }

}
