/*
 * Carries one bill row into ValidateService.projectMembersValidate: person and employment ids,
 * bill and entry kind, target team and role, effect date, principal flag, other roles, the team
 * member's join date, the before team and role, and project name and identifier. It is filled
 * field by field through setters. ValidateService reads employeeId, effectTime,
 * teamMemberJoinDate, validateType, isprincipal, teamId and personId for its three checks.
 */
package kd.hr.ptmm.business.domain.status.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ptmm.common.enums.AdjustEntryEnum;

/**
 * 成员异动提交校验参数，一行一个
 */
public class ValidateParamDto {
    private String personName;
    private String personNum;
    /**
     * Passed with teamId to the principal lookup, where it is unboxed; the person's own roles are
     * excluded there.
     */
    private Long personId;
    private Long depempId;
    private Long cmpempId;
    /**
     * Exactly 0 raises the no-employment error; null does not.
     */
    private Long employeeId;
    private String billNo;
    /**
     * Primitive int, so 0 until set.
     */
    private int validateIndex;
    private Long billId;
    /**
     * Decides whether the principal check runs: only for JOIN, ADJUST_JOIN and ADJUST_ADJ.
     */
    private AdjustEntryEnum validateType;
    /**
     * Unboxed when the principal check runs, so it must not be null then.
     */
    private Long teamId;
    private String teamName;
    private Long roleId;
    private String roleName;
    /**
     * Null is an error, as is a value earlier than teamMemberJoinDate.
     */
    private Date effectTime;
    /**
     * A Boolean: only TRUE triggers the principal check, while null and FALSE skip it.
     */
    private Boolean isprincipal;
    /**
     * Starts as an empty list; the setter replaces it with whatever is passed, including null.
     */
    private List<Long> otherRoleIds = new ArrayList<>();
    private List<ProjectTemaRoleInfoDto> projectTemaOtherRoleInfo;
    /**
     * Lower bound for effectTime; null disables that comparison.
     */
    private Date teamMemberJoinDate;
    private DynamicObject teamDO;
    private String beforeTeamName;
    private DynamicObject beforeTeamDO;
    private Long beforeTeamId;
    private Long beforeRoleId;
    private String beforeRoleName;
    private DynamicObject beforeRoleDO;
    private DynamicObject roleDO;
    private String projectName;
    private String projectIdentify;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public void setCmpempId(Long cmpempId) {
        this.cmpempId = cmpempId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public int getValidateIndex() {
        return validateIndex;
    }

    public void setValidateIndex(int validateIndex) {
        this.validateIndex = validateIndex;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public AdjustEntryEnum getValidateType() {
        return validateType;
    }

    public void setValidateType(AdjustEntryEnum validateType) {
        this.validateType = validateType;
    }

    public Long getTeamId() {
        return teamId;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Date getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Date effectTime) {
        this.effectTime = effectTime;
    }

    public Boolean getIsprincipal() {
        return isprincipal;
    }

    public void setIsprincipal(Boolean isprincipal) {
        this.isprincipal = isprincipal;
    }

    public void setOtherRoleIds(List<Long> otherRoleIds) {
        this.otherRoleIds = otherRoleIds;
    }

    public void setProjectTemaOtherRoleInfo(List<ProjectTemaRoleInfoDto> projectTemaOtherRoleInfo) {
        this.projectTemaOtherRoleInfo = projectTemaOtherRoleInfo;
    }

    public Date getTeamMemberJoinDate() {
        return teamMemberJoinDate;
    }

    public void setTeamMemberJoinDate(Date teamMemberJoinDate) {
        this.teamMemberJoinDate = teamMemberJoinDate;
    }

    public void setTeamDO(DynamicObject teamDO) {
        this.teamDO = teamDO;
    }

    public void setBeforeTeamName(String beforeTeamName) {
        this.beforeTeamName = beforeTeamName;
    }

    public void setBeforeTeamDO(DynamicObject beforeTeamDO) {
        this.beforeTeamDO = beforeTeamDO;
    }

    public void setBeforeTeamId(Long beforeTeamId) {
        this.beforeTeamId = beforeTeamId;
    }

    public void setBeforeRoleId(Long beforeRoleId) {
        this.beforeRoleId = beforeRoleId;
    }

    public void setBeforeRoleName(String beforeRoleName) {
        this.beforeRoleName = beforeRoleName;
    }

    public void setBeforeRoleDO(DynamicObject beforeRoleDO) {
        this.beforeRoleDO = beforeRoleDO;
    }

    public void setRoleDO(DynamicObject roleDO) {
        this.roleDO = roleDO;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectIdentify(String projectIdentify) {
        this.projectIdentify = projectIdentify;
    }
}
