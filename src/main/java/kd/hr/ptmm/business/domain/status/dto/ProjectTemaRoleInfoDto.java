/*
 * Carries one project role's id and name; it has setters only, and ValidateParamDto holds a list
 * of them.
 */
package kd.hr.ptmm.business.domain.status.dto;

/**
 * 项目角色信息
 */
public class ProjectTemaRoleInfoDto {
    private Long projectRoleId;
    private String projectRoleName;

    public void setProjectRoleId(Long projectRoleId) {
        this.projectRoleId = projectRoleId;
    }

    public void setProjectRoleName(String projectRoleName) {
        this.projectRoleName = projectRoleName;
    }
}
