/*
 * Cancels the selected team member roles and rolls back the records and bill rows that produced
 * them, inside the operation transaction. Each selected role is traced to its source bill through
 * its join or end bill number. It is then classified by the entry of that bill it came from: a
 * memberjoinentry row (type 1), a memberadjjentry row (type 2) or a memberadjaentry row (type 3).
 * The type 1 and type 3 handlers delete or restore team members, roles and project members; the
 * selected roles are then deleted, project members are deleted or closed according to the roles
 * they still have, and the matched bill rows and bill statuses are updated. All steps share one
 * CancelBo list, and updateBillData relies on the joinFinish flag that cancelJoin sets on it.
 */
package kd.hr.ptmm.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.ptmm.business.domain.bo.CancelBo;
import kd.hr.ptmm.business.domain.repository.ProjectMemberRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberBillRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberRoleRepository;
import kd.hr.ptmm.common.enums.AdjustStatusEnum;
import kd.hr.ptmm.common.util.OpConfirmHelper;
import kd.hr.ptmm.opplugin.validator.TeamMemberCancelValidator;

/**
 * Its data entities are handled as team member roles, so every field read from them later must be
 * declared in onPreparePropertys.
 */
public class TeamMemberCancelToBeJoinedOp extends HRCoreBaseBillOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the role fields read later: the two bill numbers for getBillNo, person, team
        // member and project role ids for matching bill rows, the project member id for project
        // member cleanup, and isteammainrole for main-role handling.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("servicestate");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("teammember.id");
        e.getFieldKeys().add("projectmember.id");
        e.getFieldKeys().add("projectteam.id");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("joinbillno");
        e.getFieldKeys().add("endbillno");
        e.getFieldKeys().add("isteammainrole");
        e.getFieldKeys().add("projectrole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is registered here, so it runs before beginOperationTransaction.
        e.addValidator(new TeamMemberCancelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The message warns that removing a member who has not yet joined cannot be undone, and
        // that joining the team again needs a new bill.
        String msg = ResManager.loadKDString("移除待加入的项目成员后无法恢复，如需再次加入团队需要重新提单", "TeamMemberCancelToBeJoinedOp_0", "hr-ptmm-opplugin");
        OpConfirmHelper.showConfirmMessage(this.getOption(), TeamMemberCancelToBeJoinedOp.class.getName(), msg);
        // The permission check uses this bill entity's name and the current operation key, and is
        // done before any data is read or changed.
        OpConfirmHelper.checkPermissionAndThrowKDBizException(this.getBillEntityType().getName(), (String)this.operateMeta.get("key"), "homs");
        // Each CancelBo pairs one selected role with its cancel type, the bill row it matched and
        // the bill number; roles matching no row get type "-1".
        List<CancelBo> cancelBoList = this.analyseCancelScene(e.getDataEntities());
        Map<String, List<CancelBo>> cancelTypeVsCancelBoList = cancelBoList.stream().collect(Collectors.groupingBy(CancelBo::getCancelType));
        // The handlers run before the roles are deleted, because cancelJoin compares the selected
        // roles with those still stored, and deleteOrUpdateProjectMember queries roles that are
        // still stored.
        this.cancelJoin(cancelTypeVsCancelBoList.getOrDefault("1", Collections.emptyList()));
        this.cancelNewTeamMemberRole(cancelTypeVsCancelBoList.getOrDefault("2", Collections.emptyList()));
        this.cancelAdjustTeamMemberRole(cancelTypeVsCancelBoList.getOrDefault("3", Collections.emptyList()));
        // Roles of every type are collected here, including type "-1" roles that no handler
        // processed, so all selected roles are deleted.
        Object[] toDeleteTeamMemberRoleIdArr = cancelBoList.stream().map(CancelBo::getTeamMemberRole).map((teamMemberRole) -> {
            return teamMemberRole.getLong("id");
        }).toArray();
        // Deleting here, before updateOrDeleteProjectMember, means its role query sees only the
        // roles that remain.
        TeamMemberRoleRepository.getInstance().deleteByPks(toDeleteTeamMemberRoleIdArr);
        // Every project member touched by a cancelled role, of any type, is reconsidered here,
        // including those that cancelAllTeamMemberRole may already have deleted.
        Set<Long> projectMemberIdSet = cancelBoList.stream().map(CancelBo::getTeamMemberRole).map((teamMemberRole) -> {
            return teamMemberRole.getLong("projectmember.id");
        }).collect(Collectors.toSet());
        this.updateOrDeleteProjectMember(projectMemberIdSet);
        // Runs last because it reads the joinFinish flag set in cancelJoin.
        this.updateBillData(cancelBoList);
    }

    /**
     * Re-evaluates each project member from the roles left after deletion: no roles left means
     * delete, all roles quit means close, otherwise the member is written back unchanged.
     */
    private void updateOrDeleteProjectMember(Set<Long> projectMemberIdSet) {
        // Project members that cancelAllTeamMemberRole has already deleted are not expected in
        // dbProjectMembers, so they take no part below.
        DynamicObject[] dbTeamMemberRoles = TeamMemberRoleRepository.getInstance().queryByProjectMember("id, servicestate, projectmember.id, quitdate", projectMemberIdSet);
        DynamicObject[] dbProjectMembers = ProjectMemberRepository.getInstance().queryById("id, servicestate, quitdate", projectMemberIdSet);
        Map<Long, List<DynamicObject>> projectMemberIdVsDbTMR = Arrays.stream(dbTeamMemberRoles).collect(Collectors.groupingBy((teamMemberRole) -> {
            return teamMemberRole.getLong("projectmember.id");
        }));
        // A project member with no remaining role is absent from the grouping map and is deleted.
        Object[] toDeleteProjectMemberIdArr = Arrays.stream(dbProjectMembers).map((dbProjectMember) -> {
            return dbProjectMember.getLong("id");
        }).filter((id) -> {
            return !projectMemberIdVsDbTMR.containsKey(id);
        }).toArray();
        if (toDeleteProjectMemberIdArr.length != 0) {
            ProjectMemberRepository.getInstance().delete(toDeleteProjectMemberIdArr);
        }

        // peek mutates each member, and toArray is what makes the stream run.
        DynamicObject[] toBeUpdateProjectMemberArr = Arrays.stream(dbProjectMembers).filter((dbProjectMember) -> {
            return projectMemberIdVsDbTMR.containsKey(dbProjectMember.getLong("id"));
        }).filter((dbProjectMember) -> {
            // Members already in state "C" are left as they are.
            return !"C".equals(dbProjectMember.getString("servicestate"));
        }).peek((dbProjectMember) -> {
            List<DynamicObject> dbTeamMemberRoleList = projectMemberIdVsDbTMR.get(dbProjectMember.getLong("id"));
            // Example: remaining roles both "C", quit on days d1 and a later d2, make the member
            // "C" with quit date d2; one role not "C" leaves the member's fields untouched.
            boolean allQuitTMR = dbTeamMemberRoleList.stream().allMatch((dbTeamMemberRole) -> {
                return "C".equals(dbTeamMemberRole.getString("servicestate"));
            });
            if (allQuitTMR) {
                Optional<Date> max = dbTeamMemberRoleList.stream().filter((dbTeamMemberRole) -> {
                    return "C".equals(dbTeamMemberRole.getString("servicestate"));
                }).map((dbTeamMemberRole) -> {
                    return dbTeamMemberRole.getDate("quitdate");
                }).max(Comparator.naturalOrder());
                if (max.isPresent()) {
                    dbProjectMember.set("servicestate", "C");
                    dbProjectMember.set("quitdate", max.get());
                }
            }

        }).toArray(DynamicObject[]::new);
        // Every member that still has roles and is not "C" is written back, whether or not peek
        // changed it.
        if (toBeUpdateProjectMemberArr.length != 0) {
            ProjectMemberRepository.getInstance().update(toBeUpdateProjectMemberArr);
        }

    }

    /**
     * Marks the bill rows behind the cancelled roles with status "B" and then recomputes each
     * affected bill's overall adjuststatus.
     */
    private void updateBillData(List<CancelBo> cancelBoList) {
        Set<Long> finishRowIdSet = new HashSet<>();
        cancelBoList.stream().filter((cancelBo) -> {
            // && binds tighter than ||, so rows of types 2 and 3 are always finished, while a join
            // row counts only when cancelJoin cancelled all of that member's roles; type "-1" rows
            // never qualify.
            return "2".equals(cancelBo.getCancelType()) || "3".equals(cancelBo.getCancelType()) || "1".equals(cancelBo.getCancelType()) && cancelBo.isJoinFinish();
        }).map(CancelBo::getEntryRow).map((row) -> {
            return row.getLong("id");
        }).forEach(finishRowIdSet::add);
        Set<String> billNoSet = cancelBoList.stream().map(CancelBo::getBillNo).collect(Collectors.toSet());
        // All five entry collections are loaded, because the overall status below looks at every
        // entry type, not only the three that get marked.
        DynamicObject[] teamMemberBillsAllData = TeamMemberBillRepository.getInstance().queryByBillNo("id, adjuststatus, memberjoinentry.id, memberjoinentry.adjuststatusjoin, memberadjjentry.id, memberadjjentry.adjuststatusadja, memberadjaentry.id, memberadjaentry.adjuststatusadj, memberadjqentry.id, memberadjqentry.adjuststatusadjq, memberquitentry.id, memberquitentry.adjuststatusquit", billNoSet);
        // Row ids from every cancel type share one set, and each entry collection is checked
        // against it.
        Arrays.stream(teamMemberBillsAllData).map((teamMemberBill) -> {
            return teamMemberBill.getDynamicObjectCollection("memberjoinentry");
        }).flatMap(Collection::stream).filter((memberJoinRow) -> {
            return finishRowIdSet.contains(memberJoinRow.getLong("id"));
        }).forEach((memberJoinRow) -> {
            memberJoinRow.set("adjuststatusjoin", "B");
        });
        // Rows of memberadjjentry hold their status in adjuststatusadja.
        Arrays.stream(teamMemberBillsAllData).map((teamMemberBill) -> {
            return teamMemberBill.getDynamicObjectCollection("memberadjjentry");
        }).flatMap(Collection::stream).filter((memberJoinRow) -> {
            return finishRowIdSet.contains(memberJoinRow.getLong("id"));
        }).forEach((memberJoinRow) -> {
            memberJoinRow.set("adjuststatusadja", "B");
        });
        // Rows of memberadjaentry hold their status in adjuststatusadj.
        Arrays.stream(teamMemberBillsAllData).map((teamMemberBill) -> {
            return teamMemberBill.getDynamicObjectCollection("memberadjaentry");
        }).flatMap(Collection::stream).filter((memberJoinRow) -> {
            return finishRowIdSet.contains(memberJoinRow.getLong("id"));
        }).forEach((memberJoinRow) -> {
            memberJoinRow.set("adjuststatusadj", "B");
        });
        // Example: a bill whose join rows are all "B" and whose other entries are empty becomes
        // PROCESSED; one join row "B" and another not "B" makes WAITPROCESS; with no "B" row at
        // all the status stays as it is.
        Arrays.stream(teamMemberBillsAllData).forEach((teamMemberBill) -> {
            if (this.allEntryProcessed(teamMemberBill)) {
                teamMemberBill.set("adjuststatus", AdjustStatusEnum.PROCESSED.getCode());
            } else if (this.oneEntryProcessed(teamMemberBill)) {
                teamMemberBill.set("adjuststatus", AdjustStatusEnum.WAITPROCESS.getCode());
            }

        });
        TeamMemberBillRepository.getInstance().update(teamMemberBillsAllData);
    }

    /**
     * Handles type 3 roles, which came from memberadjaentry rows.
     */
    private void cancelAdjustTeamMemberRole(List<CancelBo> cancelBoList) {
        if (cancelBoList.size() != 0) {
            // Roles are split by isteammainrole, and only those equal to "1" lead to a team member
            // deletion.
            Map<String, List<CancelBo>> isTeamMainRoleVSCancelBoList = cancelBoList.stream().collect(Collectors.groupingBy((cancelBo) -> {
                return cancelBo.getTeamMemberRole().getString("isteammainrole");
            }));
            List<CancelBo> mainTeamMemberRoleCancelBoList = isTeamMainRoleVSCancelBoList.getOrDefault("1", Collections.emptyList());
            if (mainTeamMemberRoleCancelBoList.size() != 0) {
                Object[] teamMemberIdArr = mainTeamMemberRoleCancelBoList.stream().map(CancelBo::getTeamMemberRole).map((teamMemberRole) -> {
                    return teamMemberRole.getLong("teammember.id");
                }).distinct().toArray();
                // The ids go through distinct, so a team member with several cancelled main roles
                // is listed once.
                TeamMemberRepository.getInstance().deleteByPks(teamMemberIdArr);
            }

            // The row's personbaseadj.id is used as the id of an existing team member role, which
            // is looked up below.
            List<Long> oldTeamMemberRoleIdList = cancelBoList.stream().map(CancelBo::getEntryRow).map((row) -> {
                return row.getLong("personbaseadj.id");
            }).collect(Collectors.toList());
            DynamicObject[] dbOldTeamMemberRoles = TeamMemberRoleRepository.getInstance().queryById("id, quitdate, endbillno, teammember.id", oldTeamMemberRoleIdList);
            Arrays.stream(dbOldTeamMemberRoles).forEach((dbOldTeamMemberRole) -> {
                // Clearing quitdate and endbillno on the existing role, and below on its team
                // member, undoes the end that the adjustment row recorded.
                dbOldTeamMemberRole.set("quitdate", null);
                dbOldTeamMemberRole.set("endbillno", null);
            });
            TeamMemberRoleRepository.getInstance().update(dbOldTeamMemberRoles);
            Set<Long> teamMemberIdSet = Arrays.stream(dbOldTeamMemberRoles).map((dy) -> {
                return dy.getLong("teammember.id");
            }).collect(Collectors.toSet());
            // The team members are taken from the existing roles just loaded, not from the
            // cancelled roles.
            DynamicObject[] teamMembers = TeamMemberRepository.getInstance().queryById("id, quitdate, endbillno", teamMemberIdSet);
            Arrays.stream(teamMembers).forEach((teamMember) -> {
                teamMember.set("quitdate", null);
                teamMember.set("endbillno", null);
            });
            TeamMemberRepository.getInstance().update(teamMembers);
        }
    }

    private void cancelNewTeamMemberRole(List<CancelBo> cancelBoList) {
        if (cancelBoList.size() == 0) {
            return;
        }
    }

    /**
     * Handles type 1 roles; for each join row it decides whether every role of that member still
     * stored is being cancelled, and routes the roles to the matching handler.
     */
    private void cancelJoin(List<CancelBo> cancelBoList) {
        if (cancelBoList.size() != 0) {
            Set<Long> teamMemberIdSet = cancelBoList.stream().map(CancelBo::getTeamMemberRole).map((teamMemberRole) -> {
                return teamMemberRole.getLong("teammember.id");
            }).collect(Collectors.toSet());
            // The query covers every listed team member, so the list also serves
            // cancelPartTeamMemberRole as the full set of stored roles.
            DynamicObject[] dbTeamMemberRoles = TeamMemberRoleRepository.getInstance().queryToBeEffectByTeamMember("id, projectrole.id, teammember.id, isteammainrole, isprincipal", teamMemberIdSet);
            Map<Long, List<DynamicObject>> teamMemberIdVsTeamMemberRole = Arrays.stream(dbTeamMemberRoles).collect(Collectors.groupingBy((teamMemberRole) -> {
                return teamMemberRole.getLong("teammember.id");
            }));
            // Grouping by entry row puts all roles selected for the same join row into one
            // decision.
            Map<DynamicObject, List<CancelBo>> entryRowVsCancelBoList = cancelBoList.stream().collect(Collectors.groupingBy(CancelBo::getEntryRow));
            List<CancelBo> cancelAllTeamMemberRoleList = new ArrayList<>();
            List<CancelBo> cancelPartTeamMemberRoleList = new ArrayList<>();
            entryRowVsCancelBoList.forEach((row, boList) -> {
                Set<Long> teamMemberRoleIdSet = boList.stream().map((cancelBo) -> {
                    return cancelBo.getTeamMemberRole().getLong("id");
                }).collect(Collectors.toSet());
                // The team member is read from the group's first role, so all roles under one join
                // row are treated as belonging to one team member.
                long teamMemberId = boList.get(0).getTeamMemberRole().getLong("teammember.id");
                List<DynamicObject> dbToBeEffectTeamMemberRoleList = teamMemberIdVsTeamMemberRole.get(teamMemberId);
                Set<Long> dbTeamMemberRoleSet = dbToBeEffectTeamMemberRoleList.stream().map((teamMemberRole) -> {
                    return teamMemberRole.getLong("id");
                }).collect(Collectors.toSet());
                // Example: team member 7 has stored roles 11 and 12; selecting both gives a full
                // cancel with joinFinish true, while selecting only 11 gives a partial cancel with
                // joinFinish false.
                if (dbTeamMemberRoleSet.equals(teamMemberRoleIdSet)) {
                    cancelAllTeamMemberRoleList.addAll(boList);
                    boList.forEach((cancelBo) -> {
                        cancelBo.setJoinFinish(true);
                    });
                } else {
                    cancelPartTeamMemberRoleList.addAll(boList);
                    boList.forEach((cancelBo) -> {
                        cancelBo.setJoinFinish(false);
                    });
                }

            });
            // Each handler runs only when its list has entries.
            if (cancelAllTeamMemberRoleList.size() != 0) {
                this.cancelAllTeamMemberRole(cancelAllTeamMemberRoleList);
            }

            if (cancelPartTeamMemberRoleList.size() != 0) {
                this.cancelPartTeamMemberRole(Arrays.asList(dbTeamMemberRoles), cancelPartTeamMemberRoleList);
            }

        }
    }

    /**
     * dbTeamMemberRoleList holds every pending role of all affected members, including those whose
     * whole join was cancelled. Their selected roles are filtered out here, so they leave no
     * remaining roles and do not affect the result.
     */
    private void cancelPartTeamMemberRole(List<DynamicObject> dbTeamMemberRoleList, List<CancelBo> cancelPartTeamMemberRoleList) {
        // Roles not selected for partial cancellation stay in the remaining list, grouped by team
        // member.
        Set<Long> teamMemberRoleIdSet = cancelPartTeamMemberRoleList.stream().map((cancelBo) -> {
            return cancelBo.getTeamMemberRole().getLong("id");
        }).collect(Collectors.toSet());
        List<DynamicObject> leftDBTeamMemberRoleList = dbTeamMemberRoleList.stream().filter((dbTeamMemberRole) -> {
            long dbTeamMemberRoleId = dbTeamMemberRole.getLong("id");
            return !teamMemberRoleIdSet.contains(dbTeamMemberRoleId);
        }).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> teamMemberVsLeftDBTeamMemberRoleList = leftDBTeamMemberRoleList.stream().collect(Collectors.groupingBy((dbTeamMemberRole) -> {
            return dbTeamMemberRole.getLong("teammember.id");
        }));
        // For a team member with no remaining main role, the remaining role with the lowest id is
        // picked as the new main role; a member that still has a main role gets null and is
        // filtered out.
        List<DynamicObject> nextMainTeamMemberRoleList = teamMemberVsLeftDBTeamMemberRoleList.values().stream().map((list) -> {
            boolean nonLeftTeamMainRole = list.stream().noneMatch((dbTeamMemberRole) -> {
                return "1".equals(dbTeamMemberRole.getString("isteammainrole"));
            });
            if (nonLeftTeamMainRole) {
                Optional<DynamicObject> idFirstDy = list.stream().filter((dbTeamMemberRole) -> {
                    return !"1".equals(dbTeamMemberRole.getString("isteammainrole"));
                }).min((dy, dy2) -> {
                    // The comparator orders by id, so ids 12 and 13 yield 12.
                    return dy.getLong("id") - dy2.getLong("id") > 0L ? 1 : -1;
                });
                return idFirstDy.orElse(null);
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        if (nextMainTeamMemberRoleList.size() != 0) {
            // Each team member contributes at most one role, so toMap never meets a duplicate key.
            Map<Long, DynamicObject> teamMemberVsTeamMemberRole = nextMainTeamMemberRoleList.stream().collect(Collectors.toMap((teamMemberRole) -> {
                return teamMemberRole.getLong("teammember.id");
            }, (teamMemberRole) -> {
                return teamMemberRole;
            }));
            DynamicObject[] teamMembers = TeamMemberRepository.getInstance().queryById("id, projectrole.id, isprincipal", teamMemberVsTeamMemberRole.keySet());
            Arrays.stream(teamMembers).forEach((teamMember) -> {
                long teamMemberId = teamMember.getLong("id");
                DynamicObject teamMemberRole = teamMemberVsTeamMemberRole.get(teamMemberId);
                // Example: member 7 has roles 11 (main), 12 and 13; cancelling 11 leaves 12 as the
                // lowest, so the member takes role 12's project role and principal flag.
                teamMember.set("projectrole", teamMemberRole.get("projectrole"));
                teamMember.set("isprincipal", teamMemberRole.get("isprincipal"));
            });
            TeamMemberRepository.getInstance().update(teamMembers);
            teamMemberVsTeamMemberRole.values().forEach((teamMemberRole) -> {
                // The chosen role is flagged as main on the objects loaded in cancelJoin and saved
                // here, so the team member and its main role agree.
                teamMemberRole.set("isteammainrole", "1");
            });
            TeamMemberRoleRepository.getInstance().update(teamMemberVsTeamMemberRole.values().toArray(new DynamicObject[0]));
        }

    }

    /**
     * Deletes the team members whose roles are all being cancelled, then deletes the project
     * members that are left with no other role.
     */
    private void cancelAllTeamMemberRole(List<CancelBo> cancelAllTeamMemberRoleList) {
        Object[] teamMemberIdArr = cancelAllTeamMemberRoleList.stream().map(CancelBo::getTeamMemberRole).map((dy) -> {
            return dy.getLong("teammember.id");
        }).distinct().toArray();
        TeamMemberRepository.getInstance().deleteByPks(teamMemberIdArr);
        this.deleteOrUpdateProjectMember(cancelAllTeamMemberRoleList);
    }

    /**
     * Despite its name, this method only deletes project members; project members that are kept
     * are not updated here.
     */
    private void deleteOrUpdateProjectMember(List<CancelBo> cancelAllTeamMemberRoleList) {
        List<Long> projectMemberIdList = cancelAllTeamMemberRoleList.stream().map(CancelBo::getTeamMemberRole).map((dy) -> {
            return dy.getLong("projectmember.id");
        }).collect(Collectors.toList());
        Set<Long> toBeCancelTeamMemberRoleIdSet = cancelAllTeamMemberRoleList.stream().map(CancelBo::getTeamMemberRole).map((teamMemberRole) -> {
            return teamMemberRole.getLong("id");
        }).collect(Collectors.toSet());
        // The cancelled roles are still stored at this point, so they are excluded by id before
        // deciding which project members keep other roles.
        DynamicObject[] dbSameProjectMemberTMR = TeamMemberRoleRepository.getInstance().queryByProjectMember("id, projectmember.id, servicestate, quitdate", projectMemberIdList);
        Set<Long> canNotDeleteProjectMemberIdSet = Arrays.stream(dbSameProjectMemberTMR).filter((dbTeamMemberRole) -> {
            long dbTeamMemberRoleId = dbTeamMemberRole.getLong("id");
            return !toBeCancelTeamMemberRoleIdSet.contains(dbTeamMemberRoleId);
        }).map((dbTeamMemberRole) -> {
            return dbTeamMemberRole.getLong("projectmember.id");
        }).collect(Collectors.toSet());
        // Example: project member 5 with roles 11, 12 and 30, where 11 and 12 are cancelled, still
        // has role 30 and is kept; with only 11 and 12 it is deleted.
        Object[] canDeleteProjectMemberIdArr = cancelAllTeamMemberRoleList.stream().map(CancelBo::getTeamMemberRole).map((dy) -> {
            return dy.getLong("projectmember.id");
        }).filter((projectMemberId) -> {
            return !canNotDeleteProjectMemberIdSet.contains(projectMemberId);
        }).distinct().toArray();
        ProjectMemberRepository.getInstance().deleteByPks(canDeleteProjectMemberIdArr);
    }

    /**
     * Loads every referenced bill in one query, then classifies each role against its own bill.
     */
    private List<CancelBo> analyseCancelScene(DynamicObject[] teamMemberRoles) {
        Set<String> billNoSet = Arrays.stream(teamMemberRoles).map(this::getBillNo).filter(Objects::nonNull).collect(Collectors.toSet());
        DynamicObject[] bills = TeamMemberBillRepository.getInstance().queryByBillNo("id, billno, memberjoinentry.personfield, memberjoinentry.projectrole, memberjoinentry.projectroleother, memberadjjentry.personbaseadja, memberadjjentry.projectroleadja, memberadjaentry.personbaseadj, memberadjaentry.projectroleadjnew", billNoSet);
        // toMap throws IllegalStateException if two loaded bills share a bill number.
        Map<String, DynamicObject> billNoVsBill = Arrays.stream(bills).collect(Collectors.toMap((bill) -> {
            return bill.getString("billno");
        }, (bill) -> {
            return bill;
        }));
        return Arrays.stream(teamMemberRoles).map((teamMemberRole) -> {
            String billNo = this.getBillNo(teamMemberRole);
            DynamicObject bill = billNoVsBill.get(billNo);
            CancelTypeAndEntryRow cancelTypeAndEntryRow = this.analyseMemberRoleSource(bill, teamMemberRole);
            CancelBo cancelBo = new CancelBo();
            cancelBo.setTeamMemberRole(teamMemberRole);
            cancelBo.setCancelType(cancelTypeAndEntryRow.cancelType);
            cancelBo.setEntryRow(cancelTypeAndEntryRow.entryRow);
            cancelBo.setBillNo(bill.getString("billno"));
            return cancelBo;
        }).collect(Collectors.toList());
    }

    /**
     * The entries are checked in a fixed order, join rows first, then memberadjjentry, then
     * memberadjaentry; the first match wins, and "-1" with no row means none matched.
     */
    private CancelTypeAndEntryRow analyseMemberRoleSource(DynamicObject bill, DynamicObject teamMemberRole) {
        CancelTypeAndEntryRow joinCancelTypeAndEntryRow = this.isMemberJoinCreated(bill, teamMemberRole);
        if (!"-1".equals(joinCancelTypeAndEntryRow.cancelType)) {
            return joinCancelTypeAndEntryRow;
        } else {
            CancelTypeAndEntryRow adjustACancelTypeAndEntryRow = this.isMemberAdjustACreated(bill, teamMemberRole);
            if (!"-1".equals(adjustACancelTypeAndEntryRow.cancelType)) {
                return adjustACancelTypeAndEntryRow;
            } else {
                CancelTypeAndEntryRow adjustJCancelTypeAndEntryRow = this.isMemberAdjustJCreated(bill, teamMemberRole);
                if (!"-1".equals(adjustJCancelTypeAndEntryRow.cancelType)) {
                    return adjustJCancelTypeAndEntryRow;
                } else {
                    CancelTypeAndEntryRow defaultCancelTypeAndEntryRow = new CancelTypeAndEntryRow();
                    defaultCancelTypeAndEntryRow.cancelType = "-1";
                    return defaultCancelTypeAndEntryRow;
                }
            }
        }
    }

    /**
     * Matches a memberadjaentry row whose personbaseadj person equals the role's person and whose
     * projectroleadjnew equals the role's project role, giving type 3.
     */
    private CancelTypeAndEntryRow isMemberAdjustJCreated(DynamicObject bill, DynamicObject teamMemberRole) {
        CancelTypeAndEntryRow cancelTypeAndEntryRow = new CancelTypeAndEntryRow();
        cancelTypeAndEntryRow.cancelType = "3";
        long personId = teamMemberRole.getLong("person.id");
        long projectRoleId = teamMemberRole.getLong("projectrole.id");
        Optional<DynamicObject> matched = bill.getDynamicObjectCollection("memberadjaentry").stream().filter((row) -> {
            return row.getLong("personbaseadj.person.id") == personId;
        }).filter((row) -> {
            return row.getLong("projectroleadjnew.id") == projectRoleId;
        }).findAny();
        if (matched.isPresent()) {
            cancelTypeAndEntryRow.entryRow = matched.get();
        } else {
            cancelTypeAndEntryRow.cancelType = "-1";
        }

        return cancelTypeAndEntryRow;
    }

    /**
     * Matches a memberadjjentry row whose personbaseadja id equals the role's team member id and
     * whose projectroleadja equals its project role, giving type 2.
     */
    private CancelTypeAndEntryRow isMemberAdjustACreated(DynamicObject bill, DynamicObject teamMemberRole) {
        CancelTypeAndEntryRow cancelTypeAndEntryRow = new CancelTypeAndEntryRow();
        cancelTypeAndEntryRow.cancelType = "2";
        long teamMemberId = teamMemberRole.getLong("teammember.id");
        long projectRoleId = teamMemberRole.getLong("projectrole.id");
        Optional<DynamicObject> matched = bill.getDynamicObjectCollection("memberadjjentry").stream().filter((row) -> {
            return row.getLong("personbaseadja.id") == teamMemberId;
        }).filter((row) -> {
            return row.getLong("projectroleadja.id") == projectRoleId;
        }).findAny();
        if (matched.isPresent()) {
            cancelTypeAndEntryRow.entryRow = matched.get();
        } else {
            cancelTypeAndEntryRow.cancelType = "-1";
        }

        return cancelTypeAndEntryRow;
    }

    /**
     * Matches a memberjoinentry row by person alone, without comparing project roles, giving type
     * 1.
     */
    private CancelTypeAndEntryRow isMemberJoinCreated(DynamicObject bill, DynamicObject teamMemberRole) {
        CancelTypeAndEntryRow cancelTypeAndEntryRow = new CancelTypeAndEntryRow();
        cancelTypeAndEntryRow.cancelType = "1";
        long personId = teamMemberRole.getLong("person.id");
        Optional<DynamicObject> matched = bill.getDynamicObjectCollection("memberjoinentry").stream().filter((row) -> {
            return row.getLong("personfield.id") == personId;
        }).findAny();
        if (matched.isPresent()) {
            cancelTypeAndEntryRow.entryRow = matched.get();
        } else {
            cancelTypeAndEntryRow.cancelType = "-1";
        }

        return cancelTypeAndEntryRow;
    }

    /**
     * The join bill number is preferred; an empty end bill number as well yields null, which
     * analyseCancelScene drops from its query set.
     */
    private String getBillNo(DynamicObject teamMemberRole) {
        String joinBillNo = teamMemberRole.getString("joinbillno");
        if (StringUtils.isNotEmpty(joinBillNo)) {
            return joinBillNo;
        } else {
            String endBillNo = teamMemberRole.getString("endbillno");
            return StringUtils.isNotEmpty(endBillNo) ? endBillNo : null;
        }
    }

    /**
     * allMatch is true on an empty stream, so an empty entry collection counts as fully processed.
     */
    private boolean allEntryProcessed(DynamicObject teamMemberBill) {
        BiFunction<DynamicObjectCollection, String, Boolean> allRowsProcessed = (dynamicCollection, entryField) -> {
            return dynamicCollection.stream().map((row) -> {
                return row.getString(entryField);
            }).allMatch((status) -> {
                return "B".equals(status);
            });
        };
        return Stream.of(allRowsProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberjoinentry"), "adjuststatusjoin"), allRowsProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjaentry"), "adjuststatusadj"), allRowsProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjjentry"), "adjuststatusadja"), allRowsProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjqentry"), "adjuststatusadjq"), allRowsProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberquitentry"), "adjuststatusquit")).allMatch((processedFlag) -> {
            return processedFlag;
        });
    }

    /**
     * anyMatch is false on an empty stream, so an empty entry collection never makes a bill count
     * as partly processed.
     */
    private boolean oneEntryProcessed(DynamicObject teamMemberBill) {
        BiFunction<DynamicObjectCollection, String, Boolean> anyRowProcessed = (dynamicCollection, entryField) -> {
            return dynamicCollection.stream().map((row) -> {
                return row.getString(entryField);
            }).anyMatch((status) -> {
                return "B".equals(status);
            });
        };
        return Stream.of(anyRowProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberjoinentry"), "adjuststatusjoin"), anyRowProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjaentry"), "adjuststatusadj"), anyRowProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjjentry"), "adjuststatusadja"), anyRowProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberadjqentry"), "adjuststatusadjq"), anyRowProcessed.apply(teamMemberBill.getDynamicObjectCollection("memberquitentry"), "adjuststatusquit")).anyMatch((processedFlag) -> {
            return processedFlag;
        });
    }

    /**
     * Result of one entry match: the cancel type code and the matched row, where entryRow is null
     * when the type is "-1".
     */
    static class CancelTypeAndEntryRow {
        DynamicObject entryRow;
        String cancelType;
    }
}
