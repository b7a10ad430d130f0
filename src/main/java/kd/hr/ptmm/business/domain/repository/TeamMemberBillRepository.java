/*
 * Singleton repository for the member adjustment bill entity.
 */
package kd.hr.ptmm.business.domain.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Filter;

/**
 * 成员各异动单
 */
public class TeamMemberBillRepository extends PtmmBaseRepository {
    private static final TeamMemberBillRepository INSTANCE = new TeamMemberBillRepository();

    private TeamMemberBillRepository() {
        super(PTMM_TEAMMEMBERBILL);
    }

    public static TeamMemberBillRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Matches bills by bill number with one "in" filter, for callers that hold numbers rather than
     * ids.
     */
    public DynamicObject[] queryByBillNo(String fields, Collection<String> billNos) {
        return query(fields, new Filter("billno", "in", billNos));
    }
}
