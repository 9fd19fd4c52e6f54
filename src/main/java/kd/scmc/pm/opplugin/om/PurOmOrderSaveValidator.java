/*
 * Runs save-time checks on outsourcing order bills and attaches a message to each bill that breaks
 * a rule. validate first loads three lookups once for the whole batch: master ids of materials
 * that have manufacturing info, transaction types by id, and BOMs by id. It then walks each bill,
 * using the bill's transaction type to decide whether to check material manufacturing info or BOM
 * entry. Finally, in one batch pass over all bills, it reports bills whose downstream component
 * list records are locked.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * 委外订单保存校验
 */
public class PurOmOrderSaveValidator extends AbstractValidator {

    /**
     * Batch lookups run before the loop so each bill checks against in-memory maps rather than
     * querying per bill.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        Set<Long> ids = this.queryBdMaterialInfo();
        Map<Object, DynamicObject> tranTypeIds = this.queryTranType();
        Map<Object, DynamicObject> bomIds = this.queryBomId();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyObj = dataEntity.getDataEntity();
            DynamicObject billtype = billDyObj.getDynamicObject("billtype");
            // Only bills whose bill type id equals this fixed value get the source-entity check,
            // and it runs before the model-type skip, so type "B" bills still get it. Each entry
            // with an empty source entity adds its own message.
            if ("1429551995924019200".equals(billtype.getString("id"))) {
                DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
                if (entryColl != null) {
                    for (DynamicObject entry : entryColl) {
                        String srcBillEntity = entry.getString("srcbillentity");
                        if (StringUtils.isEmpty(srcBillEntity)) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("工序委外订单新增失败，来源单据实体为空。",
                                            "PurOmOrderSaveValidator_6", "scmc-mm-om"));
                        }
                    }
                }
            }
            String modelType = billDyObj.getString("modeltype");
            // A "B" bill skips the transaction-type and feed-type checks, but the lock check after
            // the loop still covers it.
            if ("B".equals(modelType)) { // 模式类型为B的单据不做以下校验
                continue;
            }
            // 校验委外事务类型
            Object transId = billDyObj.get("transactiontype");
            // A missing transaction type stops further checks for this bill, since the feed type
            // decides which check follows.
            if (transId == null || StringUtils.isEmpty(transId.toString())) {
                this.addMessage(dataEntity, ResManager.loadKDString("委外事务类型不能为空。",
                        "PurOmOrderSaveValidator_0", "scmc-mm-om"));
                continue;
            }
            // The key is the raw field value, matched against ids loaded by queryTranType; an id
            // not found there gets its own message.
            DynamicObject tranType = tranTypeIds.get(transId);
            if (tranType == null) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                        "根据委外事务类型ID“%s”查询不到委外事务类型。",
                        "PurOmOrderSaveValidator_1", "scmc-mm-om"), transId));
                continue;
            }
            // Only the two feed types below trigger a check; any other feed type passes with no
            // entry-level validation.
            String feedType = tranType.getString("feedtype");
            // 委外方式(计划)，判断物料是否含有生产信息
            if (FeedTypeEnum.JWWJ.getCode().equals(feedType)) {
                this.checkMftInfo(dataEntity, ids);
            }
            else if (FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
                // 领料方式(BOM)，校验BOM 必录
                this.checkBOMMustInput(dataEntity, tranType, bomIds);
            }
        }
        // 检查是否锁定，编辑或操作
        this.checkStockIsLocked();
    }

    /**
     * Returns the master ids of materials that have at least one audited, enabled
     * manufacturing-info row within the scope of an entry's requesting org. With no entries the
     * filter is null, and the empty set is returned without a query.
     */
    private Set<Long> queryBdMaterialInfo() {
        Set<Long> res = new HashSet<>();
        Map<Object, Set<Object>> materialInfo = this.getMaterialInfo();
        QFilter qf = this.buildFilter(materialInfo);
        if (qf == null) {
            return res;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#queryBdMaterialInfo",
                "bd_materialmftinfo", "masterid.id", qf.toArray(), null)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long id = next.getLong("masterid.id");
                res.add(id);
            }
        }
        return res;
    }

    /**
     * Builds one sub-filter per (material master, org) pair and ORs them together. For example,
     * material M1 requested by orgs O1 and O2 plus M2 by O1 gives three sub-filters. If an org key
     * is not a Long, no org scope is added for that pair. Returns null when the map is empty.
     */
    private QFilter buildFilter(Map<Object, Set<Object>> materialInfo) {
        QFilter qf = null;
        for (Map.Entry<Object, Set<Object>> entry : materialInfo.entrySet()) {
            Object masterId = entry.getKey();
            Set<Object> orgIds = entry.getValue();
            for (Object orgId : orgIds) {
                QFilter materialFilter = new QFilter("masterId", "=", masterId);
                // Status "C" and enable "1" keep only manufacturing info in that state; rows in
                // any other state do not count as a match.
                materialFilter.and(new QFilter("status", "=", "C"));
                materialFilter.and(new QFilter("enable", "=", "1"));
                if (orgId instanceof Long) {
                    materialFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) orgId));
                }
                qf = qf == null ? materialFilter : qf.or(materialFilter);
            }
        }
        return qf;
    }

    /**
     * Groups the requesting org ids by material master id across every entry of every bill. This
     * way each distinct pair becomes one sub-filter.
     */
    private Map<Object, Set<Object>> getMaterialInfo() {
        Map<Object, Set<Object>> res = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
            // 表体物料遍历
            for (DynamicObject entry : billentry) {
                Object masterId = entry.getDynamicObject("material").getDynamicObject("masterId").getPkValue();
                Object orgId = entry.getDynamicObject("entryreqorg").getPkValue();
                if (res.containsKey(masterId)) {
                    res.get(masterId).add(orgId);
                }
                else {
                    // The first org seen for a master starts a new set; later orgs join it, and a
                    // repeated org collapses in the set.
                    res.put(masterId, new HashSet<Object>() {
                        {
                            add(orgId);
                        }
                    });
                }
            }
        }
        return res;
    }

    /**
     * Collects the distinct transaction type ids of all bills and loads them in one cached call.
     * The result is keyed by id for lookup in validate.
     */
    private Map<Object, DynamicObject> queryTranType() {
        Set<Long> tranIds =
                Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                        .map(x -> x.getLong("transactiontype")).collect(Collectors.toSet());
        QFilter qf = new QFilter("id", "in", tranIds);
        Map<Object, DynamicObject> res = BusinessDataServiceHelper
                .loadFromCache("mpdm_transactout", qf.toArray());
        return res;
    }

    /**
     * Loads every distinct BOM id referenced by any entry in one cached call. checkBOMMustInput
     * then reads each BOM's type from this map instead of querying per row.
     */
    private Map<Object, DynamicObject> queryBomId() {
        Set<Long> bomids =
                Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                        .map(x -> x.getDynamicObjectCollection("billentry"))
                        .flatMap(Collection::stream).filter(Objects::nonNull).map(x -> x.getLong("bomid"))
                        .filter(Objects::nonNull).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", bomids);
        Map<Object, DynamicObject> res = BusinessDataServiceHelper
                .loadFromCache("pdm_mftbom", qFilter.toArray());
        return res;
    }

    /**
     * 检查是否锁定，编辑或操作
     */
    private void checkStockIsLocked() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Keyed by the bill id as a string; order ids from the component list are read with
        // getString as well, so both sides match by string form.
        Map<String, ExtendedDataEntity> billIdMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyObj = dataEntity.getDataEntity();
            String entryId = billDyObj.getString("id");
            billIdMap.put(entryId, dataEntity);
        }

        // Maps each component list id to its owning order id and bill number, so a locked id can
        // be traced back to its bill.
        Map<String, Map<String, String>> stockIdMap = new HashMap<>(16);
        QFilter[] orderIdQf = new QFilter[] {new QFilter("orderid", "in", billIdMap.keySet())};
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet("queryordrstock", "om_componentlist",
                "id,billno,orderid", orderIdQf, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String id = next.getString("id");
                String orderId = next.getString("orderid");
                String billno = next.getString("billno");

                Map<String, String> dataMap = new HashMap<>(2);
                dataMap.put("orderid", orderId);
                dataMap.put("billno", billno);

                stockIdMap.put(id, dataMap);
            }
        }

        // 根据ID列表检测是否被锁定
        Set<String> locked = WXPurOrderHelper.getLocked(stockIdMap.keySet());
        if (!locked.isEmpty()) {
            for (String stockId : locked) {
                Map<String, String> dataMap = stockIdMap.get(stockId);
                String orderId = dataMap.get("orderid");
                String billNo = dataMap.get("billno");

                ExtendedDataEntity extendedDataEntity = billIdMap.get(orderId);
                this.addMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("下游单据%1$s正在被编辑或操作。",
                                "PurOmOrderSaveValidator_4", "scmc-mm-om"), billNo));
            }
        }
    }

    /**
     * 校验委外方式或事务类型是计划，检查物料是否含有生产信息
     */
    private void checkMftInfo(ExtendedDataEntity dataEntity, Set<Long> ids) {
        // Adds one error per entry whose material master id is missing from the set built by
        // queryBdMaterialInfo. The message names the bill number and the material's localized
        // name.
        DynamicObject billDyObj = dataEntity.getDataEntity();
        DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
        for (DynamicObject orderEntry : entryColl) {
            DynamicObject material = orderEntry.getDynamicObject("material");
            DynamicObject masterId = material.getDynamicObject("masterId");
            // contains compares with equals, so this matches only when the pk value is a Long
            // equal to a queried master id.
            if (!ids.contains(masterId.getPkValue())) {
                String billNo = billDyObj.getString("billno");
                ILocaleString name = masterId.getLocaleString("name");
                String materialName = name.getLocaleValue();
                String msg = String.format(ResManager.loadKDString(
                        "委外订单%1$s的物料%2$s未匹配到物料生产信息。",
                        "PurOmOrderSaveValidator_2", "scmc-mm-om"), billNo, materialName);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 检查带出的bom 是否合法
     */
    private void checkBOMMustInput(ExtendedDataEntity dataEntity, DynamicObject tranType,
            Map<Object, DynamicObject> bomids) {
        DynamicObject billDyObj = dataEntity.getDataEntity();
        DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
        // Uses an index loop so messages can cite a one-based row number; the entry at index 2 is
        // reported as row 3.
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject orderEntry = entryColl.get(i);
            Object bomId = orderEntry.get("bomid");
            DynamicObject linetype = orderEntry.getDynamicObject("linetype");
            // A null or "0" BOM id counts as blank. A blank BOM is an error only when the entry's
            // line type has storage set.
            if ((bomId == null || "0".equals(bomId.toString())) && linetype.getBoolean("storage")) {
                String msg = String.format(ResManager.loadKDString("请填写第%s行“BOM”。",
                        "PurOmOrderSaveValidator_3", "scmc-mm-om"), (i + 1));
                // 添加错误信息
                this.addErrorMessage(dataEntity, msg);
            }

            // A filled BOM must have a type listed in the transaction type's BOM type
            // multi-select; when that list is empty, every filled BOM fails this check.
            if (bomId != null && !"0".equals(bomId.toString())) {
                DynamicObject bom = bomids.get(bomId);
                long bomTypeId = bom.getLong("type.id");
                DynamicObjectCollection bomTypes = tranType.getDynamicObjectCollection("bomtypes");
                Set<Long> bomTypeIds = new HashSet<>(16);
                if (bomTypes != null && bomTypes.size() > 0) {
                    for (DynamicObject bomType : bomTypes) {
                        // Each multi-select row holds the chosen base data id in fbasedataid_id,
                        // which is what the BOM's type.id is compared against.
                        bomTypeIds.add(bomType.getLong("fbasedataid_id"));
                    }
                }
                if (!bomTypeIds.contains(bomTypeId)) {
                    String msg = String.format(ResManager.loadKDString("第%s行分录BOM的BOM类型不在事务类型BOM类型的可选范围。",
                        "PurOmOrderSaveValidator_5", "scmc-mm-om"), (i + 1));
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

}
