/*
 * Rejects a change bill in which a line quantity falls below the quantity already linked
 * downstream, or a payment-plan amount falls below the amount already paid. Every violation adds
 * its own error, so one bill can collect several messages.
 */
package kd.scmc.pm.opplugin.om;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外订单变更单校验：数量不能小于已关联数量，付款计划金额不能小于已付款金额
 */
public class WXPurOrderBillQtyAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                // The floor is the larger of the two linked quantities; for example joinqty 3 and
                // joinpayablepriceqty 5 give 5, so a quantity of 4 fails and the message shows 5.
                BigDecimal joinQty = entry.getBigDecimal("joinqty").max(entry.getBigDecimal("joinpayablepriceqty"));
                // Equal to the linked quantity is allowed, because only a strictly smaller value
                // fails.
                if (entry.getBigDecimal("qty").compareTo(joinQty) < 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第%1$s行数量不能小于已关联数量%2$s。", "WXPurOrderBillQtyAmountValidator_0", "scmc-mm-om"),
                            i + 1, joinQty.stripTrailingZeros().toPlainString()));
                }
            }
            DynamicObjectCollection payColl = bill.getDynamicObjectCollection("purbillentry_pay");
            for (int i = 0; i < payColl.size(); i++) {
                DynamicObject pay = payColl.get(i);
                BigDecimal joinPayAmount = pay.getBigDecimal("joinpayamount");
                // An amount equal to what has been paid passes; for example payamount 100 with
                // joinpayamount 120 fails.
                if (pay.getBigDecimal("payamount").compareTo(joinPayAmount) < 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "付款计划第%1$s行金额不能小于已付款金额%2$s。", "WXPurOrderBillQtyAmountValidator_1", "scmc-mm-om"),
                            i + 1, joinPayAmount.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
