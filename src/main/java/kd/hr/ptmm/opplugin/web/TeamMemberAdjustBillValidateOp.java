/*
 * Checks team member adjustment bills before the operation transaction and cancels the operation
 * when the validation service reports problems. For every bill, each row of the join entry, the
 * three adjustment entries and the quit entry becomes a ValidateParamDto carrying person, HR
 * position ids, team, role and dates. Root project name and identity are then filled in for all of
 * them from one lookup, and all rows of all bills go to projectMembersValidate in a single call.
 * Results are sorted, serialized into the memberjoinentry option variable, and the operation is
 * cancelled with the message cancel_ignore. On a second submit this happens only when some message
 * has type error.
 */
package kd.hr.ptmm.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.ptmm.business.domain.repository.TeamMemberRoleRepository;
import kd.hr.ptmm.business.domain.service.PTMMServiceFactory;
import kd.hr.ptmm.business.domain.status.dto.ProjectTemaRoleInfoDto;
import kd.hr.ptmm.business.domain.status.dto.ValidateMsg;
import kd.hr.ptmm.business.domain.status.dto.ValidateParamDto;
import kd.hr.ptmm.business.domain.status.dto.ValidateResDto;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;
import kd.hr.ptmm.common.enums.AdjustEntryEnum;
import kd.hr.ptmm.common.util.PropUtils;
import kd.hr.ptmm.common.util.PtmmJSONUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 成员各异动单提交前校验
 */
public class TeamMemberAdjustBillValidateOp extends HRCoreBaseBillOp implements ProjectTeamBillConstants {
    private static final Log log = LogFactory.getLog(TeamMemberAdjustBillValidateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds adjuststatus to the fields loaded onto the bill entities handed to the transaction
        // events.
        e.getFieldKeys().add("adjuststatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //如果勾选了重走校验不在走第二次校验
        if("true".equals(this.getOption().getVariableValue("checked_submit", "false"))){
            return;
        }
        // Every bill of the operation is checked; the rows of all bills are validated together.
        List<ValidateParamDto> validateParamDtos = Lists.newArrayList();
        for (DynamicObject adjEntity : e.getDataEntities()) {
            log.info("TeamMemberAdjustBillOp.beforeExecuteOperationTransaction_start_time:{},billNo:{}", LocalDateTime.now(), adjEntity.getString("billno"));
            // Each getter numbers its rows from a fixed base: join 0, adjustment join 10000,
            // change 20000, adjustment quit 30000 and quit 40000. Sorting by validateIndex
            // therefore groups results in that entry order. The counters restart for every bill,
            // so two bills in one call can yield the same index.
            validateParamDtos.addAll(getJoinParams(adjEntity));
            validateParamDtos.addAll(getAdjustParams(adjEntity));
            validateParamDtos.addAll(getQuitParams(adjEntity));
        }
        // Runs once over the combined list of all bills, so root teams are fetched in a single
        // call.
        updateRootProjectTeamInfo(validateParamDtos);
        log.info("TeamMemberAdjustBillOp.beforeExecuteOperationTransaction_end_time:{}", LocalDateTime.now());
        List<ValidateResDto> validateResDtos = PTMMServiceFactory.validateService.projectMembersValidate(validateParamDtos);
        // A null or empty result means nothing was reported, and the operation continues
        // unchanged.
        if(CollectionUtils.isNotEmpty(validateResDtos)){
            //如果是二次提交，检查是否存在阻断性校验
            if (operateOption.containsVariable("second_submit")) {
                // A result counts as blocking when any of its messages has msgType error. If there
                // are only messages of other types, a second submit goes ahead.
                boolean existError = validateResDtos.stream().anyMatch(obj -> obj.getMsgs().stream().anyMatch(msg -> "error".equals(msg.getMsgType())));
                if(existError) {
                    processValidateResult(e, validateResDtos);
                }
            }
            else{
                // On a first submit any result, blocking or not, stores the results and cancels
                // the operation.
                processValidateResult(e, validateResDtos);
            }
        }
    }

    /**
     * 补充根团队名称及项目标识
     */
    private void updateRootProjectTeamInfo(List<ValidateParamDto> validateParamDtos) {
        // Team ids may repeat across rows; the list is passed as it is.
        List<Long> teamIds = validateParamDtos.stream().map(ValidateParamDto::getTeamId).collect(Collectors.toList());
        // The map is looked up by each row's own team id and yields its root team. Several teams
        // under one root therefore share one root object.
        Map<Long, DynamicObject> rootObjs = PTMMServiceFactory.projectTeamService.listProjectTeamRootTeamMapById(teamIds);
        for(ValidateParamDto validateParamDto: validateParamDtos){
            Long teamId = validateParamDto.getTeamId();
            DynamicObject rootProjectTeam = rootObjs.get(teamId);
            // The project name and identity come from the root team, not from the row's own team.
            validateParamDto.setProjectName(rootProjectTeam.getString("projectname"));
            validateParamDto.setProjectIdentify(rootProjectTeam.getString("projectidentify"));
        }
    }

    /**
     * 获取成员加入校验参数
     * @param adjEntity 成员各异动单
     */
    private List<ValidateParamDto> getJoinParams(DynamicObject adjEntity){
        // Join rows hold the person directly in personfield, unlike the adjustment and quit
        // entries, which reach the person through a member record.
        DynamicObjectCollection entityCol = adjEntity.getDynamicObjectCollection("memberjoinentry");
        List<ValidateParamDto> validateParamDtos = Lists.newArrayListWithExpectedSize(entityCol.size());
        // Duplicate person ids are kept here; they collapse only as keys of the lookup map.
        List<Long> personIds = entityCol.stream().map(obj -> obj.getLong(PropUtils.getIdDot("personfield"))).collect(Collectors.toList());
        // One HR lookup for the whole entry, instead of one per row.
        Map<Long, Map<String,Object>> personIdMap = getHrpiPersonMap(personIds);
        // Join rows are numbered from 0, the lowest range, so their results sort first.
        int indexInitMemberAdd = 0;
        for (DynamicObject dynamicObject : entityCol) {
            ValidateParamDto validateParamDto = new ValidateParamDto();
            // setPersonAttr fills in name, number and id and returns the person, whose id is then
            // the key for the HR data.
            DynamicObject personObj = setPersonAttr(dynamicObject, validateParamDto, "personfield");
            setHrpiPersonAttr(personIdMap, validateParamDto, personObj.getLong("id"));
            validateParamDto.setBillNo(adjEntity.getString("billno"));
            validateParamDto.setValidateIndex(indexInitMemberAdd++);
            validateParamDto.setBillId(adjEntity.getLong("id"));
            validateParamDto.setValidateType(AdjustEntryEnum.JOIN);
            // The team comes from projectteamadd, the team named on the join row.
            validateParamDto.setTeamId(dynamicObject.getLong("projectteamadd.id"));
            validateParamDto.setTeamName(dynamicObject.getString("projectteamadd.name"));
            validateParamDto.setRoleId(dynamicObject.getLong("projectrole.id"));
            validateParamDto.setRoleName(dynamicObject.getString("projectrole.name"));
            validateParamDto.setEffectTime(dynamicObject.getDate("joinstartdate"));
            validateParamDto.setIsprincipal(dynamicObject.getBoolean("isprincipal"));

            // Each element of projectroleother holds the actual role object under fbasedataid.
            DynamicObjectCollection otherProjectRoles = dynamicObject.getDynamicObjectCollection("projectroleother");
            List<Long> otherRoleIds = Lists.newArrayListWithCapacity(otherProjectRoles.size());
            List<ProjectTemaRoleInfoDto> otherRoleInfos = Lists.newArrayListWithCapacity(otherProjectRoles.size());
            for (DynamicObject otherProjectRoleBase : otherProjectRoles) {
                DynamicObject otherProjectRole = otherProjectRoleBase.getDynamicObject("fbasedataid");
                long projectRoleId = otherProjectRole.getLong("id");
                String projectRoleName = otherProjectRole.getString("name");
                otherRoleIds.add(projectRoleId);
                ProjectTemaRoleInfoDto projectTemaRoleInfoDto = new ProjectTemaRoleInfoDto();
                projectTemaRoleInfoDto.setProjectRoleId(projectRoleId);
                projectTemaRoleInfoDto.setProjectRoleName(projectRoleName);
                otherRoleInfos.add(projectTemaRoleInfoDto);
            }

            // Ids and id-name pairs are kept in two parallel lists in the same order. An empty
            // projectroleother gives empty lists rather than null.
            validateParamDto.setOtherRoleIds(otherRoleIds);
            validateParamDto.setProjectTemaOtherRoleInfo(otherRoleInfos);
            validateParamDtos.add(validateParamDto);
        }
        return validateParamDtos;
    }

    /**
     * 获取成员调整校验参数
     * @param adjEntity 成员各异动单
     */
    private List<ValidateParamDto> getAdjustParams(DynamicObject adjEntity){
        // An expected size of 1 is only the starting capacity; the list grows to hold rows from
        // all three entries.
        List<ValidateParamDto> validateParamDtos = Lists.newArrayListWithExpectedSize(1);
        DynamicObjectCollection adjJoinEntry = adjEntity.getDynamicObjectCollection("memberadjjentry");
        DynamicObjectCollection adjChangeEntry = adjEntity.getDynamicObjectCollection("memberadjaentry");
        DynamicObjectCollection adjQuitEntry = adjEntity.getDynamicObjectCollection("memberadjqentry");
        // Persons of all three adjustment entries are gathered into one set, so one HR lookup
        // serves every loop below.
        Set<Long> allPersonIds = getAllPersonIds(adjEntity);
        Map<Long, Map<String, Object>> personIdMap = getHrpiPersonMap(Lists.newArrayList(allPersonIds));
        // Adjustment join rows are numbered from 10000.
        int indexInitRoleAdd = 10000;
        for (DynamicObject dynamicObject : adjJoinEntry) {
            ValidateParamDto validateParamDto = new ValidateParamDto();
            // Here the person is reached through the member record personbaseadja.
            DynamicObject personObj = setPersonAttr(dynamicObject, validateParamDto, "personbaseadja.person");
            setHrpiPersonAttr(personIdMap, validateParamDto, personObj.getLong("id"));
            validateParamDto.setBillNo(adjEntity.getString("billno"));
            validateParamDto.setValidateIndex(indexInitRoleAdd++);
            validateParamDto.setBillId(adjEntity.getLong("id"));
            validateParamDto.setValidateType(AdjustEntryEnum.ADJUST_JOIN);
            validateParamDto.setTeamMemberJoinDate(dynamicObject.getDate("personbaseadja.joindate"));
            validateParamDto.setTeamId(dynamicObject.getLong("personbaseadja.projectteam.id"));
            // The whole personbaseadja object is passed as teamDO, while the join date and team
            // come from its fields.
            validateParamDto.setTeamDO(dynamicObject.getDynamicObject("personbaseadja"));
            validateParamDto.setTeamName(dynamicObject.getString("personbaseadja.projectteam.name"));
            validateParamDto.setRoleId(dynamicObject.getLong("projectroleadja.id"));
            validateParamDto.setRoleName(dynamicObject.getString("projectroleadja.name"));
            validateParamDto.setEffectTime(dynamicObject.getDate("effectdateadja"));
            validateParamDto.setIsprincipal(dynamicObject.getBoolean("isprincipaladja"));
            validateParamDtos.add(validateParamDto);
        }

        // Change rows are numbered from 20000.
        int indexInitRoleAdjust = 20000;
        for (DynamicObject dynamicObject : adjChangeEntry) {
            ValidateParamDto validateParamDto = new ValidateParamDto();
            DynamicObject personObj = setPersonAttr(dynamicObject, validateParamDto, "personbaseadj.person");
            setHrpiPersonAttr(personIdMap, validateParamDto, personObj.getLong("id"));
            validateParamDto.setBillNo(adjEntity.getString("billno"));
            validateParamDto.setValidateIndex(indexInitRoleAdjust++);
            validateParamDto.setBillId(adjEntity.getLong("id"));
            validateParamDto.setValidateType(AdjustEntryEnum.ADJUST_ADJ);
            // For a change row, team and role describe the new assignment from projectteamadjnew
            // and projectroleadjnew. The before fields below come from the current record
            // personbaseadj.
            validateParamDto.setTeamId(dynamicObject.getLong("projectteamadjnew.id"));
            validateParamDto.setTeamName(dynamicObject.getString("projectteamadjnew.name"));
            validateParamDto.setRoleId(dynamicObject.getLong("projectroleadjnew.id"));
            validateParamDto.setRoleName(dynamicObject.getString("projectroleadjnew.name"));
            validateParamDto.setBeforeTeamName(dynamicObject.getString("personbaseadj.projectteam.name"));
            // beforeTeamDO is the teammember under personbaseadj, while beforeRoleDO is
            // personbaseadj itself.
            validateParamDto.setBeforeTeamDO(dynamicObject.getDynamicObject("personbaseadj.teammember"));
            validateParamDto.setTeamMemberJoinDate(dynamicObject.getDate("personbaseadj.joindate"));
            validateParamDto.setBeforeTeamId(dynamicObject.getLong("personbaseadj.projectteam.id"));
            validateParamDto.setBeforeRoleId(dynamicObject.getLong("personbaseadj.projectrole.id"));
            validateParamDto.setBeforeRoleName(dynamicObject.getString("personbaseadj.projectrole.name"));
            validateParamDto.setBeforeRoleDO(dynamicObject.getDynamicObject("personbaseadj"));
            validateParamDto.setEffectTime(dynamicObject.getDate("effectdateadj"));
            validateParamDto.setIsprincipal(dynamicObject.getBoolean("isprincipaladjnew"));
            validateParamDtos.add(validateParamDto);
        }

        // Adjustment quit rows are numbered from 30000.
        int indexInitRoleQuit = 30000;
        for (DynamicObject dynamicObject : adjQuitEntry) {
            ValidateParamDto validateParamDto = new ValidateParamDto();
            DynamicObject personObj = setPersonAttr(dynamicObject, validateParamDto, "personbaseadjq.person");
            setHrpiPersonAttr(personIdMap, validateParamDto, personObj.getLong("id"));
            validateParamDto.setBillNo(adjEntity.getString("billno"));
            validateParamDto.setValidateIndex(indexInitRoleQuit++);
            validateParamDto.setBillId(adjEntity.getLong("id"));
            validateParamDto.setValidateType(AdjustEntryEnum.ADJUST_QUIT);
            validateParamDto.setTeamId(dynamicObject.getLong("personbaseadjq.projectteam.id"));
            validateParamDto.setTeamName(dynamicObject.getString("personbaseadjq.projectteam.name"));
            // Both teamDO and roleDO are set here: the teammember under personbaseadjq and
            // personbaseadjq itself. No isprincipal value is read for these rows.
            validateParamDto.setTeamDO(dynamicObject.getDynamicObject("personbaseadjq.teammember"));
            validateParamDto.setRoleId(dynamicObject.getLong("personbaseadjq.projectrole.id"));
            validateParamDto.setRoleName(dynamicObject.getString("personbaseadjq.projectrole.name"));
            validateParamDto.setRoleDO(dynamicObject.getDynamicObject("personbaseadjq"));
            validateParamDto.setEffectTime(dynamicObject.getDate("effectdateadjq"));
            validateParamDtos.add(validateParamDto);
        }
        return validateParamDtos;
    }

    /**
     * 获取成员退出校验参数
     * @param adjEntity 成员各异动单
     */
    private List<ValidateParamDto> getQuitParams(DynamicObject adjEntity){
        DynamicObjectCollection entityCol = adjEntity.getDynamicObjectCollection("memberquitentry");
        List<ValidateParamDto> validateParamDtos = Lists.newArrayListWithExpectedSize(entityCol.size());
        // Sets drop repeated persons and members; 16 is only an initial capacity.
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> teamMemIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject obj : entityCol) {
            personIds.add(obj.getLong("personbaseq.person.id"));
            // personbaseq.id is the member record id, used below to find the member's other roles.
            teamMemIds.add(obj.getLong("personbaseq.id"));
        }
        Map<Long, Map<String, Object>> personIdMap = getHrpiPersonMap(Lists.newArrayList(personIds));
        // Other roles of every quitting member are fetched in one repository call.
        DynamicObject[] teamMemRoleList = TeamMemberRoleRepository.getInstance().listOtherRole(teamMemIds);
        // Grouped by teammember.id so each quit row can pick its own roles. Members without other
        // roles have no key at all.
        Map<Long, List<DynamicObject>> otherRoleMaps = Arrays.stream(teamMemRoleList).collect(Collectors.groupingBy(dy -> dy.getLong("teammember.id")));
        // Member quit rows are numbered from 40000, the highest range, so their results sort last.
        int indexInitMemberQuit = 40000;
        for (DynamicObject colDynamicObject : entityCol) {
            ValidateParamDto validateParamDto = new ValidateParamDto();
            DynamicObject personObj = setPersonAttr(colDynamicObject, validateParamDto, "personbaseq.person");
            setHrpiPersonAttr(personIdMap, validateParamDto, personObj.getLong("id"));
            validateParamDto.setBillNo(adjEntity.getString("billno"));
            validateParamDto.setValidateIndex(indexInitMemberQuit++);
            validateParamDto.setBillId(adjEntity.getLong("id"));
            validateParamDto.setValidateType(AdjustEntryEnum.QUIT);
            validateParamDto.setTeamMemberJoinDate(colDynamicObject.getDate("personbaseq.joindate"));
            validateParamDto.setTeamId(colDynamicObject.getLong("personbaseq.projectteam.id"));
            validateParamDto.setTeamDO(colDynamicObject.getDynamicObject("personbaseq"));
            validateParamDto.setTeamName(colDynamicObject.getString("personbaseq.projectteam.name"));
            validateParamDto.setRoleId(colDynamicObject.getLong("personbaseq.projectrole.id"));
            validateParamDto.setRoleName(colDynamicObject.getString("personbaseq.projectrole.name"));
            // quitdate serves as the effect time of a quit row.
            validateParamDto.setEffectTime(colDynamicObject.getDate("quitdate"));
            // When the member has no other roles, setOtherRoleIds is not called. Role names are
            // never set for quit rows, unlike join rows, which always get both lists.
            if(otherRoleMaps.containsKey(colDynamicObject.getLong("personbaseq.id"))) {
                validateParamDto.setOtherRoleIds(otherRoleMaps.get(colDynamicObject.getLong("personbaseq.id")).stream()
                        .map(obj -> obj.getLong("projectrole.id"))
                        .collect(Collectors.toList()));
            }
            validateParamDtos.add(validateParamDto);
        }
        return validateParamDtos;
    }

    /**
     * 处理校验结果，排序、保存到操作参数、取消操作
     * @param e 校验事件对象
     * @param validateResDtos 校验结果
     */
    private void processValidateResult(BeforeOperationArgs e, List<ValidateResDto> validateResDtos) {
        // Sorting happens before serialization, so the stored JSON is already ordered.
        sortValidateResData(validateResDtos);
        String validateResJson = PtmmJSONUtils.serialize(validateResDtos);
        // Results from every entry, not only the join entry, are stored under the variable named
        // memberjoinentry.
        this.getOption().setVariableValue("memberjoinentry", validateResJson);
        // The cancel message cancel_ignore is set before setCancel(true) stops the operation.
        e.setCancelMessage("cancel_ignore");
        e.setCancel(true);
    }

    /**
     * 获取人事信息map
     * @return 人员id和人事信息的map
     */
    private Map<Long, Map<String,Object>> getHrpiPersonMap(List<Long> personIds){
        // Each returned map is read for person_id, depemp_id, cmpemp_id and employee_id.
        List<Map<String, Object>> maps = PTMMServiceFactory.hrpiService.listEmpposorgrels("1010_S", personIds);
        // When one person has several records, the merge function (v1,v2) -> v1 keeps the first
        // and drops the rest, instead of throwing on a duplicate key.
        return maps.stream().collect(Collectors.toMap(map -> {
            Object personIdObj = map.get("person_id");
            // person_id may arrive as a String or a Long; a String such as "123" is parsed to
            // 123L.
            if (personIdObj instanceof String) {
                return Long.parseLong(String.valueOf(personIdObj));
            }
            return (Long) personIdObj;
        }, mm -> mm, (v1,v2) -> v1));
    }

    /**
     * 获取人员信息
     * @param dynamicObject 当前一行
     * @param validateParamDto 校验dto
     * @param personKey 下钻人员的key
     */
    private DynamicObject setPersonAttr(DynamicObject dynamicObject, ValidateParamDto validateParamDto, String personKey) {
        // personKey is either a direct field or a dotted path such as personbaseadja.person, which
        // the DynamicObject getter resolves.
        DynamicObject personObj = dynamicObject.getDynamicObject(personKey);
        validateParamDto.setPersonName(personObj.getString("name"));
        validateParamDto.setPersonNum(personObj.getString("number"));
        validateParamDto.setPersonId(personObj.getLong("id"));
        // The returned person lets callers reuse its id as the HR lookup key.
        return personObj;
    }

    /**
     * 设置人事信息
     * @param personIdMap 人事id和值的map
     * @param validateParamDto 校验dto
     * @param personId 人员id
     */
    private void setHrpiPersonAttr(Map<Long, Map<String, Object>> personIdMap, ValidateParamDto validateParamDto, Long personId) {
        Map<String, Object> personMap = personIdMap.get(personId);
        // The HR ids are copied only when the lookup found a non-empty map for this person.
        if(!HRObjectUtils.isEmpty(personMap)) {
            validateParamDto.setDepempId(getLongId(personMap.get("depemp_id")));
            validateParamDto.setCmpempId(getLongId(personMap.get("cmpemp_id")));
            validateParamDto.setEmployeeId(getLongId(personMap.get("employee_id")));
        }
        else{
            // Persons missing from the lookup get 0 for all three ids, so downstream checks see a
            // zero id rather than null.
            validateParamDto.setDepempId(0L);
            validateParamDto.setCmpempId(0L);
            validateParamDto.setEmployeeId(0L);
        }
    }

    /**
     * 将hrpi查询出来的id类型转换为long
     * @param objId 查询hrpi的Id的值
     */
    private Long getLongId(Object objId) {
        // A String id such as "42" becomes 42L, and a Long is returned as it is; null passes
        // through as null.
        if (objId instanceof String) {
            return Long.parseLong(String.valueOf(objId));
        }
        return (Long) objId;
    }

    /**
     * 获取调整分录中的所有人员id
     */
    private Set<Long> getAllPersonIds(DynamicObject adjEntity) {
        DynamicObjectCollection adjJoinEntry = adjEntity.getDynamicObjectCollection("memberadjjentry");
        DynamicObjectCollection adjChangeEntry = adjEntity.getDynamicObjectCollection("memberadjaentry");
        DynamicObjectCollection adjQuitEntry = adjEntity.getDynamicObjectCollection("memberadjqentry");
        Set<Long> allPersonIds = Sets.newHashSet();
        // Each entry reaches its person through its own member path via PropUtils.getIdDot. The
        // union removes persons listed in more than one entry.
        Set<Long> joinPersonIds = adjJoinEntry.stream().map(obj -> obj.getLong(PropUtils.getIdDot("personbaseadja.person"))).collect(Collectors.toSet());
        allPersonIds.addAll(joinPersonIds);
        Set<Long> adjPersonIds = adjChangeEntry.stream().map(obj -> obj.getLong(PropUtils.getIdDot("personbaseadj.person"))).collect(Collectors.toSet());
        allPersonIds.addAll(adjPersonIds);
        Set<Long> quitPersonIds = adjQuitEntry.stream().map(obj -> obj.getLong(PropUtils.getIdDot("personbaseadjq.person"))).collect(Collectors.toSet());
        allPersonIds.addAll(quitPersonIds);
        return allPersonIds;
    }

    /**
     * 对校验结果返回的数据进行排序
     * 多条数据的排序：根据校验序号排序
     * 单条数据内消息的排序：根据校验类型进行排序
     */
    private void sortValidateResData(List<ValidateResDto> validateResDtos) {
        // List.sort is stable, so results with equal indexes, for example from different bills,
        // keep the service's order.
        validateResDtos.sort(Comparator.comparingInt(ValidateResDto::getValidateIndex));
        for(ValidateResDto validateResDto: validateResDtos){
            List<ValidateMsg> validMsg = validateResDto.getMsgs();
            // Within one result, messages are ordered by the numeric value of their validate type.
            validMsg.sort(Comparator.comparingInt(validateMsg -> validateMsg.getValidateType().getValue()));
        }
    }
}
