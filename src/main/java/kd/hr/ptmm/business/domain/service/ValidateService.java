/*
 * Checks each param on its own and returns results only for rows with messages, so an empty list
 * means every row passed.
 */
package kd.hr.ptmm.business.domain.service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.ptmm.business.domain.repository.TeamMemberRoleRepository;
import kd.hr.ptmm.business.domain.status.dto.ValidateMsg;
import kd.hr.ptmm.business.domain.status.dto.ValidateParamDto;
import kd.hr.ptmm.business.domain.status.dto.ValidateResDto;
import kd.hr.ptmm.common.enums.AdjustEntryEnum;
import kd.hr.ptmm.common.enums.ValidateTypeEnum;

/**
 * 项目成员异动校验
 */
public class ValidateService {
    /**
     * The principal check applies only to these three entry kinds.
     */
    private static final Set<AdjustEntryEnum> PRINCIPAL_TYPES = EnumSet.of(AdjustEntryEnum.JOIN, AdjustEntryEnum.ADJUST_JOIN, AdjustEntryEnum.ADJUST_ADJ);

    /**
     * 每个有校验消息的行返回一个结果，没有消息的行不返回
     */
    public List<ValidateResDto> projectMembersValidate(List<ValidateParamDto> params) {
        List<ValidateResDto> results = new ArrayList<>();
        for (ValidateParamDto param : params) {
            List<ValidateMsg> msgs = new ArrayList<>();
            // Only an employee id of exactly 0 is flagged; null passes this check.
            if (Long.valueOf(0L).equals(param.getEmployeeId())) {
                msgs.add(new ValidateMsg("error", ValidateTypeEnum.EMPLOYMENT,
                        ResManager.loadKDString("该人员没有任职信息。", "ValidateService_0", "hr-ptmm-business")));
            }
            // A missing effect time is an error; with a join date present, an effect time earlier
            // than it is too, while the same instant passes since before is strict. A null join
            // date skips the comparison.
            if (param.getEffectTime() == null
                    || param.getTeamMemberJoinDate() != null && param.getEffectTime().before(param.getTeamMemberJoinDate())) {
                msgs.add(new ValidateMsg("error", ValidateTypeEnum.EFFECT_DATE,
                        ResManager.loadKDString("生效日期不能为空，且不能早于加入团队日期。", "ValidateService_1", "hr-ptmm-business")));
            }
            // Runs only when isprincipal is TRUE, with null skipping it, and adds a warning rather
            // than an error when another person already holds an unquit principal role in the
            // team; teamId and personId are unboxed here, so neither may be null.
            if (PRINCIPAL_TYPES.contains(param.getValidateType()) && Boolean.TRUE.equals(param.getIsprincipal())
                    && TeamMemberRoleRepository.getInstance().queryOtherPrincipal(param.getTeamId(), param.getPersonId()).length > 0) {
                msgs.add(new ValidateMsg("warning", ValidateTypeEnum.PRINCIPAL,
                        ResManager.loadKDString("该团队已有负责人。", "ValidateService_2", "hr-ptmm-business")));
            }
            if (!msgs.isEmpty()) {
                results.add(new ValidateResDto(param, msgs));
            }
        }
        return results;
    }
}
