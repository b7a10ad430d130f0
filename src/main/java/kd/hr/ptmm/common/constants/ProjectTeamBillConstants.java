/*
 * Entity keys kept as constants so queries and plug-ins spell each entity the same way.
 */
package kd.hr.ptmm.common.constants;

/**
 * 项目团队相关实体标识
 */
public interface ProjectTeamBillConstants {
    String PTMM_PROJECTTEAM = "ptmm_projectteam";
    String PTMM_PROJECTMEMBER = "ptmm_projectmember";
    String PTMM_TEAMMEMBER = "ptmm_teammember";
    String PTMM_TEAMMEMBERROLE = "ptmm_teammemberrole";
    String PTMM_TEAMMEMBERBILL = "ptmm_teammemberbill";
    String HRPI_EMPPOSORGREL = "hrpi_empposorgrel";
}
