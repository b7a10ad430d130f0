/*
 * Holds one shared instance of each of the four domain services, created when the class loads and
 * reached through these public static fields.
 */
package kd.hr.ptmm.business.domain.service;

/**
 * 项目团队成员服务入口
 */
public class PTMMServiceFactory {
    public static final TeamMemberBillService teamMemberBillService = new TeamMemberBillService();
    public static final ValidateService validateService = new ValidateService();
    public static final ProjectTeamService projectTeamService = new ProjectTeamService();
    public static final HrpiService hrpiService = new HrpiService();
}
