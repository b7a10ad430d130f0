/*
 * Loads employment relation rows of one position type for a list of persons and turns each row
 * into a map keyed person_id, depemp_id, cmpemp_id and employee_id.
 */
package kd.hr.ptmm.business.domain.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.Filter;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;

/**
 * 人事（HRPI）任职信息
 */
public class HrpiService implements ProjectTeamBillConstants {
    public List<Map<String, Object>> listEmpposorgrels(String posType, List<Long> personIds) {
        return Arrays.stream(DataStore.load(HRPI_EMPPOSORGREL, "person, depemp, cmpemp, employee",
                        new Filter("postype", "=", posType), new Filter("person", "in", personIds)))
                .map(rel -> Map.<String, Object>of("person_id", rel.getLong("person"), "depemp_id", rel.getLong("depemp"),
                        "cmpemp_id", rel.getLong("cmpemp"), "employee_id", rel.getLong("employee")))
                .collect(Collectors.toList());
    }
}
