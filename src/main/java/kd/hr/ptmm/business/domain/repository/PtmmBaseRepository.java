/*
 * Base for the single-entity repositories: a subclass passes its entity name to the constructor,
 * and every query, save and delete below goes to DataStore under that name. Subclasses build their
 * named lookups on query.
 */
package kd.hr.ptmm.business.domain.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.Filter;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;

/**
 * 单个实体的查询、保存及删除
 */
public abstract class PtmmBaseRepository implements ProjectTeamBillConstants {
    private final String entityName;

    protected PtmmBaseRepository(String entityName) {
        this.entityName = entityName;
    }

    protected DynamicObject[] query(String fields, Filter... filters) {
        return DataStore.load(entityName, fields, filters);
    }

    public DynamicObject[] queryById(String fields, Collection<Long> ids) {
        // All ids go into one "in" filter, so a single load serves the whole collection.
        return query(fields, new Filter("id", "in", ids));
    }

    /**
     * 保存，id 为 0 的数据新增
     */
    public void update(DynamicObject... dynamicObjects) {
        DataStore.save(entityName, dynamicObjects);
    }

    public void deleteByPks(Object[] pks) {
        DataStore.delete(entityName, pks);
    }
}
