/*
 * Blocks the removal of team members when any selected record has a servicestate other than "A".
 * One such record fails the whole batch with a single localized business exception, instead of
 * reporting row by row.
 */
package kd.hr.ptmm.opplugin.validator;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 成员状态为“待加入”才可移除
 */
public class TeamMemberCancelValidator extends AbstractValidator {
    @Override
    public void validate() {
        //成员状态为“待加入”才可移除
        checkCurBatchToBeJoined();
    }

    /**
     * 成员状态为“待加入”才可移除
     */
    private void checkCurBatchToBeJoined(){
        ExtendedDataEntity[] teamMemberRoles = this.getDataEntities();
        // A null servicestate also counts as a mismatch, because the constant-first equals returns
        // false for null. An empty selection passes, since anyMatch on no elements is false.
        boolean hasAnyNonToBeEffect = Arrays.stream(teamMemberRoles)
                .map(teamMemberRole->teamMemberRole.getDataEntity().getString("servicestate"))
                .anyMatch(teamMemberServiceStatus -> !"A".equals(teamMemberServiceStatus));
        if(hasAnyNonToBeEffect){
            String msg = ResManager.loadKDString("仅支持对成员状态为“待加入”的成员进行移除。请检查选中数据后再试。",
                    "TeamMemberCancelValidator_0", "hr-ptmm-opplugin");
            // Throwing ends validation at once, so no individual row is marked.
            throw new KDBizException(msg);
        }
    }
}
