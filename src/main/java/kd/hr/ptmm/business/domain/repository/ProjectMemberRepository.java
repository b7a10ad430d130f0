/*
 * Singleton repository for the project member entity, adding deletion by primary keys and a lookup
 * of a person's current membership under a root team.
 */
package kd.hr.ptmm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Filter;

/**
 * 项目成员
 */
public class ProjectMemberRepository extends PtmmBaseRepository {
    private static final ProjectMemberRepository INSTANCE = new ProjectMemberRepository();

    private ProjectMemberRepository() {
        super(PTMM_PROJECTMEMBER);
    }

    public static ProjectMemberRepository getInstance() {
        return INSTANCE;
    }

    public void delete(Object[] pks) {
        deleteByPks(pks);
    }

    /**
     * 人员在项目（根团队）下未退出的项目成员，没有时返回 null
     */
    public DynamicObject queryNotQuit(long personId, long rootTeamId) {
        // Any service state other than C counts as not quit; only id is loaded, and when several
        // rows match only the first is returned.
        DynamicObject[] projectMembers = query("id", new Filter("person.id", "=", personId),
                new Filter("projectteam.id", "=", rootTeamId), new Filter("servicestate", "!=", "C"));
        return projectMembers.length == 0 ? null : projectMembers[0];
    }
}
