/*
 * Singleton repository for the team member entity, using only the base query, save and delete
 * methods.
 */
package kd.hr.ptmm.business.domain.repository;

/**
 * 团队成员
 */
public class TeamMemberRepository extends PtmmBaseRepository {
    private static final TeamMemberRepository INSTANCE = new TeamMemberRepository();

    private TeamMemberRepository() {
        super(PTMM_TEAMMEMBER);
    }

    public static TeamMemberRepository getInstance() {
        return INSTANCE;
    }
}
