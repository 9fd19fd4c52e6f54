/*
 * Checks outsourcing order bills on save and submit by requiring that the material master on every
 * entry row has a manufacturing-info record in bd_materialmftinfo. A first pass over all bills
 * collects their primary keys and each entry's material master id, so the stored bills and the
 * manufacturing-info records can each be fetched from cache with one query. A second pass looks
 * each entry up among the loaded records and adds one error per unmatched row, naming the bill
 * number and the material name.
 */
package kd.scmc.pm.common.om.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Description: 委外订单物料生产信息校验</br>
 */
public class SaveAndSubmitVal extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        // Keys of the bills being validated and the material master ids on their entries; they are
        // sets, so a material used on many rows is queried only once.
        Set<Object> manubills = new HashSet<Object>(16);
        Set<Object> masterids = new HashSet<Object>(16);
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bill = obj.getDataEntity();
            Object pkValue = bill.getPkValue();
            manubills.add(pkValue);
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryCol) {
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject masterId = material.getDynamicObject("masterId");
                masterids.add(masterId.getPkValue());
            }
        }
        QFilter qFilter = new QFilter("id", "in", manubills);
        Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache("pm_om_purorderbill",
                qFilter.toArray());
        QFilter qf = new QFilter("masterId", "in", masterids);
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                qf.toArray());
        
      for(ExtendedDataEntity dobject:objs) {
    	  DynamicObject dataEntity = dobject.getDataEntity();
    	  Object billPkId= dataEntity.getPkValue();
    	  String billno = dataEntity.getString("billno");
    	  // Falls back to the entity under validation when the bill is not in the loaded map, such
    	  // as a bill not yet saved, so its entries are still checked.
    	  DynamicObject manubill = billMap.getOrDefault(billPkId, dataEntity);
    	 if(manubill==null){
           continue;
          }
          DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("billentry");
          for (DynamicObject orderEntry : entryCol) {
           DynamicObject material = orderEntry.getDynamicObject("material");
           DynamicObject dynamicObject = material.getDynamicObject("masterId");
           Object object  = dynamicObject.get("name");
           // Scans every loaded manufacturing-info record for one whose masterId key equals this
           // row's, because the loaded map is keyed by each record's own id rather than by
           // material master.
           DynamicObject loadSingle = materialMap.values().stream().filter(x -> x.getDynamicObject("masterId").getPkValue().equals(dynamicObject.getPkValue())).findFirst().orElse(null);
           if (null == loadSingle) {
            this.addErrorMessage(dobject,
                      String.format(ResManager.loadKDString("委外订单%1$s，物料%2$s，未匹配到物料生产信息。",
                                    "SaveAndSubmitVal_1", "scmc-mm-om"),billno,object));
           }
          }
      }
    }
}
