/*
 * Converts outsourcing applications into outsourcing orders and adjusts the result. When the
 * conversion option variable isquota equals "quota", every other variable except biztime maps a
 * source entry id to a JSON object of field overrides. afterGetSourceData parses these overrides
 * and writes them onto the source rows before mapping; quantity overrides are added to the
 * quantities already joined. afterConvert then sets each order's business time and bill number in
 * quota mode. Whenever there are target orders, it also sends them through the remote
 * PurOrderService default-value service and sets each entry's payment organization from the
 * organization related to its settlement organization.
 */
package kd.scmc.pm.formplugin.om;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Description: 委外申请单下推委外订单插件
 * 
 */
public class OutApplyToOutOrderBotpPlugIn extends AbstractConvertPlugIn {
  private static final Log log = LogFactory.getLog(OutApplyToOutOrderBotpPlugIn.class);

  @Override
  public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    super.afterGetSourceData(e);
    // 取得源行的属性，即源数据实体行的属性集合
    Map<String, DynamicProperty> fldProperties = e.getFldProperties();
    List<DynamicObject> sourceRows = e.getSourceRows();
    // The option variables carry the quota control keys and the per-entry JSON, and they are
    // logged in full.
    Map<String, String> variables = this.getOption().getVariables();
    log.info("委外申请单下推委外订单的参数为 ：" + variables);
    Map<Long, Map<String, Object>> dataMap;
    // Outside quota mode the source rows pass through unchanged.
    if (null != variables && "quota".equals(variables.get("isquota"))) {
      Set<String> fields = new HashSet<>(16);
      // Parsing also fills fields with the override field names taken from the first JSON object.
      dataMap = parseCustomerVariables(variables, fields);
      for (DynamicObject bill : sourceRows) {
        updateEntryInfoFromVar(bill, dataMap, fldProperties);
      }
    }
  }


  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
    // Target orders are found by the target main entity key, and all of them are collected so the
    // later steps can work on the plain data objects.
    ExtendedDataEntity[] purOrderBill = targetExtDataEntitySet.FindByEntityKey(getTgtMainType().toString());
    List<DynamicObject> dataEntitys = new ArrayList<DynamicObject>(purOrderBill.length);
    for (ExtendedDataEntity purOrder : purOrderBill) {
      DynamicObject dataEntity = purOrder.getDataEntity();
      dataEntitys.add(dataEntity);
    }
    Map<String, String> variables = this.getOption().getVariables();
    if (null != variables && "quota".equals(variables.get("isquota"))) {
      // Requests one coded bill number per target order; the numbers are handed out in order
      // below.
      List<String> numbers =
          CodeRuleServiceHelper.getNumbers(getTgtMainType().toString(), dataEntitys);
      Date bizTime = null;
      // When biztime is given, it holds epoch milliseconds as text; a non-numeric value makes
      // Long.parseLong throw NumberFormatException.
      Object obj = variables.get("biztime");
      if (null != obj) {
        String bizDate = variables.get("biztime");
        bizTime = new Date(Long.parseLong(bizDate));
      }

      // Counter that keeps fallback numbers distinct when several are made within the same
      // millisecond.
      int seq = 0;
      for (ExtendedDataEntity entity : purOrderBill) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");

        // Orders without an organization keep the business time and bill number they had after
        // conversion.
        if (null != org) {
          if (null != bizTime) {
            bill.set("biztime", bizTime);
          }
          String billno = bill.getString("billno");
          // An order that already has a bill number takes the next coded number while any remain.
          // An order with an empty number, or any order once the list is used up, gets QUTOGEN_
          // plus the current time and the counter; for example, the third fallback in a run ends
          // in _2.
          if (!StringUtils.isEmpty(billno) && !numbers.isEmpty()) {
            bill.set("billno", numbers.get(0));
            numbers.remove(0);
          } else {
            bill.set("billno", "QUTOGEN_" + System.currentTimeMillis() + "_" + seq++);
          }
        }
      }

    }
    if (!dataEntitys.isEmpty()) {

      Long startdate = System.currentTimeMillis();
      // One remote call applies order default values to all target orders, and the elapsed time is
      // logged.
      List<DynamicObject> dynamicObjects = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm",
          "PurOrderService", "batchSetPODefValue", new Object[] {dataEntitys});
      Long enddate = System.currentTimeMillis() - startdate;

      log.info("调用委外订单默认值服务（PurOrderService）处理默认值--------------cost:" + enddate + "ms");
      // The entity type of the first order is used to parse every returned order, so all of them
      // are expected to share that type.
      MainEntityType mainType = (MainEntityType) dataEntitys.get(0).getDataEntityType();
      // The target set is rebuilt from the service result here, and again after the payment
      // organizations are filled in on dataEntitys.
      targetExtDataEntitySet.Parse(dynamicObjects.toArray(new DynamicObject[0]), mainType);
      dealPurOrderData(dataEntitys);
      targetExtDataEntitySet.Parse(dynamicObjects.toArray(new DynamicObject[0]), mainType);
      e.setTargetExtDataEntitySet(targetExtDataEntitySet);
    }
  }

  /**
   * Sets entrypayorg on every entry of the given orders using a single bos_org query. The related
   * organization ids for all settlement organizations are gathered first and loaded together; then
   * each entry looks up its own related organization in that map. The same list is returned.
   */
  private List<DynamicObject> dealPurOrderData(List<DynamicObject> dataEntitys) {
    Set<Long> orgIds = dataEntitys.stream().map(t -> t.getDynamicObjectCollection("billentry")).flatMap(
        Collection::stream).map(this::getOrgId).filter(Objects::nonNull).collect(Collectors.toSet());
    QFilter id = new QFilter("id", "in", orgIds);
    Map<Object, DynamicObject> orgMap =
        BusinessDataServiceHelper.loadFromCache("bos_org", id.toArray());
    for (DynamicObject dataEntity : dataEntitys) {
      DynamicObjectCollection billentries = dataEntity.getDynamicObjectCollection("billentry");
      billentries.forEach(t -> this.setEntryValues(t, orgMap));
    }
    return dataEntitys;
  }

  /**
   * Returns the first organization related to the entry's settlement organization, from view type
   * "10" to "08" in the toorg direction, or 0 when there is none. Because 0 is not null, it is
   * kept in the id set.
   */
  private Long getOrgId(final DynamicObject entryObj) {
    final DynamicObject entrySettleOrg = entryObj.getDynamicObject("entrysettleorg");
    final OrgRelationParam param = this.buildOrgRelationParam(entrySettleOrg.getLong("id"), "10", "08",
        "toorg");
    final List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
    Long res = 0L;
    if (CollectionUtils.isNotEmpty(bizRelationOrgIds)) {
      res = bizRelationOrgIds.get(0);
    }
    return res;
  }

  private void setEntryValues(final DynamicObject entryObj, final Map<Object, DynamicObject> orgMap) {
    final DynamicObject entrySettleOrg = entryObj.getDynamicObject("entrysettleorg");
    final OrgRelationParam param = this.buildOrgRelationParam(entrySettleOrg.getLong("id"), "10", "08",
        "toorg");
    final List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
    // Entries with no related organization keep their current payment organization; if the related
    // id is missing from the map, the field is set to null.
    if (CollectionUtils.isNotEmpty(bizRelationOrgIds) && Objects.nonNull(orgMap)) {
      entryObj.set("entrypayorg", orgMap.get(bizRelationOrgIds.get(0)));
    }
  }

  /**
   * Single-entry variant that loads the related organization from cache, selecting only its id,
   * with one lookup per call instead of a preloaded map.
   */
  private void setEntryValues(final DynamicObject entryObj) {
    final DynamicObject entrySettleOrg = entryObj.getDynamicObject("entrysettleorg");
    final OrgRelationParam param = this.buildOrgRelationParam(entrySettleOrg.getLong("id"), "10", "08",
        "toorg");
    final List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
    if (CollectionUtils.isNotEmpty(bizRelationOrgIds)) {
      entryObj.set("entrypayorg",
          BusinessDataServiceHelper.loadSingleFromCache(bizRelationOrgIds.get(0), "bos_org", "id"));
    }
  }

  /**
   * Packs the organization id, the source and target view types and the direction into the
   * relation query used by getBizRelationOrgIds.
   */
  private OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType,
      String getDirectOrgType) {
    final OrgRelationParam param = new OrgRelationParam();
    param.setOrgId(orgId);
    param.setFromViewType(fromViewType);
    param.setToViewType(toViewType);
    param.setDirectViewType(getDirectOrgType);
    return param;
  }

  /**
   * Turns the quota variables into a map from source entry id to typed override values. The
   * control keys are removed first, so each remaining variable is an entry id paired with its
   * JSON. The first remaining JSON object supplies the field names, and their types are looked up
   * once. Each value is then re-read as text into its field's type, and billcretype "10" is added
   * to every map. With no entries left, next() throws NoSuchElementException; a key that is not a
   * number throws NumberFormatException.
   */
  private Map<Long, Map<String, Object>> parseCustomerVariables(Map<String, String> variables, Set<String> fields) {
    Map<Long, Map<String, Object>> allDataMap = new HashMap<>(16);
    variables.remove("isquota");
    variables.remove("biztime");
    try {
      String data = variables.entrySet().iterator().next().getValue();
      HashMap<String, Object> cast = (HashMap<String, Object>) JSONUtils.cast(data, HashMap.class);
      fields.addAll(cast.keySet());
      Map<String, Class<?>> propMap = getFieldsProp(fields);
      for (Map.Entry<String, String> entry : variables.entrySet()) {
        String dataJson = entry.getValue();
        Long billEntryId = Long.valueOf(entry.getKey());
        HashMap<String, Object> dataMap = (HashMap<String, Object>) JSONUtils.cast(dataJson, HashMap.class);
        if (null != dataMap) {
          for (Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
            String key = dataEntry.getKey();
            Object jsonValue = dataEntry.getValue();
            // For example, if qty is a decimal field, a JSON value of 20 becomes BigDecimal 20,
            // which updateEntryInfoFromVar later adds to the joined quantity.
            Object value = JSONUtils.cast(jsonValue.toString(), propMap.get(key));
            dataEntry.setValue(value);
          }
          dataMap.put("billcretype", "10");
          allDataMap.put(billEntryId, dataMap);
        }

      }
      return allDataMap;
    } catch (IOException e) {
      log.error(e.fillInStackTrace());
      throw new KDBizException(
          ResManager.loadKDString("下推时JSON解析错误。", "QutobotpConvert_0", "scmc-mm-om"));
    }
  }

  /**
   * Maps each override field to the Java type its JSON value is read into, based on the source
   * entity's property type: basedata fields map to Long ids, decimal fields to BigDecimal and
   * boolean fields to Boolean. Fields of other types, or fields not found on the source entity,
   * get no entry.
   */
  private Map<String, Class<?>> getFieldsProp(Set<String> fields) {
    BillEntityType srcMainType = this.getSrcMainType();
    Map<String, Class<?>> map = new HashMap<>(fields.size());
    for (String field : fields) {
      IDataEntityProperty property = srcMainType.findProperty(field);
      if (null != property) {
        if (property instanceof BasedataProp) {
          map.put(field, Long.class);
          continue;
        }
        if (property instanceof DecimalProp) {
          map.put(field, BigDecimal.class);
          continue;
        }
        if (property instanceof BooleanProp) {
          map.put(field, Boolean.class);
        }
      }
    }
    return map;
  }


  /**
   * Applies one source row's overrides, found by its entry id, and skips keys that are not among
   * the row's source fields. qty and baseqty are added to the row's joined quantity and joined
   * base quantity, so with joinqty 30 and an override of 20 the row's qty becomes 50. The value of
   * any other key replaces the field value.
   */
  private void updateEntryInfoFromVar(DynamicObject bill, Map<Long, Map<String, Object>> dataMap,
      Map<String, DynamicProperty> fldProperties) {
    Long entryId = (Long) bill.get(fldProperties.get("billentry.id"));
    BigDecimal joinQty = (BigDecimal) bill.get(fldProperties.get("joinqty"));
    BigDecimal joinBaseQty = (BigDecimal) bill.get(fldProperties.get("joinbaseqty"));

    Map<String, Object> map = dataMap.get(entryId);
    if (null != map) {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        DynamicProperty dynamicProperty = fldProperties.get(key);
        if (null == dynamicProperty) {
          continue;
        }
        String name = dynamicProperty.getName();
        if (key.equals("qty")) {
          BigDecimal resultQty = joinQty.add((BigDecimal) value);
          bill.set(name, resultQty);
        } else if (key.equals("baseqty")) {
          BigDecimal resultBaseQty = joinBaseQty.add((BigDecimal) value);
          bill.set(name, resultBaseQty);
        } else {
          bill.set(name, value);
        }
      }
    }
  }
}
