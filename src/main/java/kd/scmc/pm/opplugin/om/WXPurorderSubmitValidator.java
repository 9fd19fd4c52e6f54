/*
 * Requires a non-blank change reason on change bills, but only when the operation is submit.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外订单变更单提交校验：变更原因必录
 */
public class WXPurorderSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any other operation key passes without checks, so the same validator can be attached to
        // several operations.
        if (!"submit".equals(this.getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // isBlank treats null, empty and whitespace-only reasons as missing.
            if (StringUtils.isBlank(dataEntity.getDataEntity().getString("reason"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“变更原因”。",
                        "WXPurorderSubmitValidator_0", "scmc-mm-om"));
            }
        }
    }
}
