/*
 * Blocks unaudit of a bill that has downstream bills by adding one error per such bill.
 */
package kd.scmc.pm.validation.order;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 采购订单校验器，当采购订单存在下游单据时，不允许反审核。
 */
public class PurOrderPushedValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// The primary key must be a Long; another key type fails the cast.
			Long billId = (Long) dataEntity.getDataEntity().getPkValue();
			// The lookup uses this validator's entity key, so the same class works for any bill
			// type it is attached to.
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(this.entityKey,
					new Long[] {billId});
			// Only a non-empty set counts, so a map whose sets are all empty lets the bill pass.
			if (targetBills.values().stream().anyMatch(ids -> !ids.isEmpty())) {
				this.addMessage(dataEntity, ResManager.loadKDString("单据已下推，有下游单据，不能反审核。",
						"PurOrderPushedValidator_0", "scmc-mm-om"), ErrorLevel.Error);
			}
		}
	}
}
