/*
 * Rejects bills that already have real downstream documents. validate gathers the bills' primary
 * keys, and queryDownBill turns the BOTP link tracker's downstream nodes into a map from source
 * bill id to downstream entity number to bill ids. deleteVirtualBill then strips virtual
 * im_saloutbill and im_mdc_omcmplinbill bills from that map. Any bill that still holds a non-empty
 * id set gets an error message. The map is built once per validation and shared by reference
 * across the three steps.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购订单校验器，当采购订单存在下游单据时，不允许反审核。
 */
public class OMPurOrderPushedValidator extends AbstractValidator {

    /**
     * Result shape: source bill id -> target entity number -> downstream bill ids. Each downstream
     * node's entity number is found from its main table id, and bills of the three listed types
     * are skipped, so they never block. Several link nodes for the same source bill merge into one
     * inner map. For example, bill 7 linked to im_saloutbill 50 and 51 gives {7: {im_saloutbill:
     * [50, 51]}}.
     */
    private Map<Long, Map<String, Set<Long>>> queryDownBill(Set<Object> billIds) {
        //采购订单下游单据查询
        List<BFRowLinkDownNode> bfRowLinkDownNodeList = BFTrackerServiceHelper.loadLinkDownNodes(this.entityKey, billIds.toArray(new Long[0]), OperateOption.create());
        // Entity numbers that do not count as downstream documents for this check; only membership
        // is tested.
        Set<String> billTypes = new HashSet<String>(){{
            add("pm_om_wxpurorderbill");
            add("pur_order");
            add("om_componentlist");
        }};
        Map<Long, Map<String, Set<Long>>> res = new HashMap<>();
        for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodeList) {
            BFRowId srcRowId = bfRowLinkDownNode.getRowId();
            Long srcBillId = srcRowId.getBillId();
            // If the source bill already has a map, this is the same instance, so the adds below
            // update res directly and the put further down runs only for a new source bill. A
            // source bill whose targets are all skipped still gets an empty map.
            Map<String, Set<Long>> nodeMap = res.get(srcBillId)==null?new HashMap<>():res.get(srcBillId);
            Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
            for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
                BFRowId rowId = entry.getValue().getRowId();
                Long billId = rowId.getBillId();
                Long mainTableId = rowId.getMainTableId();
                String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
                if (!billTypes.contains(tEntityNumber)) {
                    if (nodeMap.containsKey(tEntityNumber)) {
                        nodeMap.get(tEntityNumber).add(billId);
                    } else {
                        Set<Long> billIdSet = new HashSet<>();
                        billIdSet.add(billId);
                        nodeMap.put(tEntityNumber, billIdSet);
                    }
                }
            }
            if (!res.containsKey(srcBillId)) {
                res.put(srcBillId, nodeMap);
            }
        }
        return res;
    }

    /**
     * Finds which collected downstream ids are virtual bills and removes each one from the id set
     * of the source bill named in its billentry.srcbillid. A set that becomes empty no longer
     * blocks, but its key stays in the map, which is why validate checks set sizes. If srcbillid
     * names a bill absent from downBill, the removal hits a throwaway map and has no effect. The
     * second query sits inside the imSalout null check.
     */
    private void deleteVirtualBill(Map<Long, Map<String, Set<Long>>> downBill,Set<Long> imSalout,Set<Long> imMdcOm)
    {
        if (imSalout !=null){
            String algoKey = "query-im_saloutbill";
            QFilter[] qfs = new QFilter[]{new QFilter("id", "in", imSalout),new QFilter("isvirtualbill","=",true)};
            // Selecting an entry field can return one row per entry, but removing an id that is
            // already gone changes nothing.
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_saloutbill", "id,isvirtualbill,billentry.srcbillid", qfs, null);
            try{
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long key = next.getLong("billentry.srcbillid");
                    Long value = next.getLong("id");
                    Map<String, Set<Long>> downMap = downBill.get(key)==null?new HashMap<>():downBill.get(key);
                    Set<Long> imSalouts=downMap.get("im_saloutbill") ==null?new HashSet<>():downMap.get("im_saloutbill");
                    imSalouts.remove(value);
                }
            }finally{
                dataSet.close();
            }
            QFilter[] mdcQfs = new QFilter[]{new QFilter("id", "in", imMdcOm),new QFilter("isvirtualbill","=",true)};
            String mdcAlgoKey = "query-im_mdc_omcmplinbill";
            DataSet mdcDataSet = QueryServiceHelper.queryDataSet(mdcAlgoKey, "im_mdc_omcmplinbill", "id,isvirtualbill,billentry.srcbillid", mdcQfs, null);
            try{
                while (mdcDataSet.hasNext()) {
                    Row next = mdcDataSet.next();
                    Long key = next.getLong("billentry.srcbillid");
                    Long value = next.getLong("id");
                    Map<String, Set<Long>> downMap = downBill.get(key)==null?new HashMap<>():downBill.get(key);
                    Set<Long> imMdcOms=downMap.get("im_mdc_omcmplinbill") ==null?new HashSet<>():downMap.get("im_mdc_omcmplinbill");
                    imMdcOms.remove(value);
                }
            }finally{
                mdcDataSet.close();
            }
        }
    }

    @Override
    public void validate() {
        Set<Object> billIds = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue).filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Map<Long, Map<String, Set<Long>>> downBill = queryDownBill(billIds);
        // Flattens every source bill's map and keeps the ids under im_saloutbill across the whole
        // batch; the next statement does the same for im_mdc_omcmplinbill. Collectors.toSet never
        // returns null, so deleteVirtualBill runs both of its queries.
        Set<Long> imSalout = downBill.entrySet().stream().map(Map.Entry::getValue).map(Map::entrySet)
                .flatMap(Collection::stream).filter(x -> "im_saloutbill".equals(x.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Long> imMdcOm=downBill.entrySet().stream().map(Map.Entry::getValue).map(Map::entrySet)
                .flatMap(Collection::stream).filter(x -> "im_mdc_omcmplinbill".equals(x.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
        //虚单（isvirtualbill = true）不计入下游单据
        deleteVirtualBill(downBill,imSalout,imMdcOm);

        // A bill is blocked when any downstream entity set still holds at least one id after
        // virtual bills are removed. A bill absent from downBill, because it has no link nodes,
        // passes.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean flag=false;
            Object pkValue = bill.getPkValue();
            // downBill is keyed by Long, so this lookup matches only when the primary key is a
            // Long.
            Map<String, Set<Long>> billDownMap = downBill.get(pkValue);
            if(Objects.nonNull(billDownMap) && billDownMap.size()>0){
                for(Map.Entry<String, Set<Long>> entryset:billDownMap.entrySet()){
                    Set<Long> value=entryset.getValue();
                    if(Objects.nonNull(value) && value.size()>0){
                        flag=true;
                    }
                }
            }
            if (flag) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("单据已下推，有下游单据，不能反审核。", "OMPurOrderPushedValidator_0", "scmc-mm-om", new Object[0]),
                        ErrorLevel.Error);
            }
        }
    }
}
