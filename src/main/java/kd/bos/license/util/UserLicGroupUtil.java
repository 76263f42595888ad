/*
 * Assigns license groups to users and removes them again, keeping four things in step: the
 * t_lic_userlicensegroup rows, the per-group user bitmaps held by LicenseUserRelEngine, the count
 * columns in T_LIC_LICENSEDETAIL and T_LIC_LEGALASSIGN, and the assignment log. In
 * addUserGroupsById, input checks come first, then group checks via checkGroupData, then user
 * checks via checkUserData, then a per-company seat check, and finally addUserGroup does the
 * writes. deleteUserGroupByGroupId does the same for removal. Both writers run in a new
 * transaction under the distributed lock "UserLicenseGroups", so adds and deletes do not overlap.
 * The add path removes rejected ids from the caller's user and group sets and collects
 * LicenseAssignLog entries in one shared list that is written once at the end.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.User;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * Stateless helper holding only static methods; the sole field is the logger.
 */
public class UserLicGroupUtil {
    private static Log logger = LogFactory.getLog(UserLicGroupUtil.class);

    /**
     * Builds one LicenseError for each requested group that cannot be assigned. Feature groups are
     * always rejected. Groups missing from the id-to-number map are rejected unless legal-person
     * assignment is on and the group still has a name. With legal-person assignment on, any group
     * that has no t_lic_legalassign row for the company is also rejected. The caller removes each
     * error's id from its group set.
     */
    private static List<LicenseError> checkGroupData(Collection<Long> groupIds, Map<Long, String> featureGroups, Map<Long, String> groupIdAndNumber, Map<Long, Integer> checkGroupCountResult, Map<Long, String> licenseGroup, boolean enableLegalPersonAssign, Long legalPersonID) {
        // If any of the four maps or collections is empty, no group errors are reported and every
        // group passes this step; the remaining-count map is read only here.
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(featureGroups) || CollectionUtils.isEmpty(groupIdAndNumber) || CollectionUtils.isEmpty(checkGroupCountResult)) {
            return Collections.EMPTY_LIST;
        }
        List<LicenseError> errReason = new ArrayList<>(groupIds.size());
        // Maps group to the company's assigned number; only key membership is used below, so the
        // counts themselves never reach a decision.
        Map<Long, Integer> allLegalPersonTotal = new HashMap<>(1);
        if (enableLegalPersonAssign) {
            allLegalPersonTotal = getAllLegalPersonTotal(
                    legalPersonID, groupIds);
        }

        for (Long groupId : groupIds) {
            LicenseError licenseError;
            // A feature group is rejected before any existence check, even when it is otherwise
            // valid.
            if (featureGroups.containsKey(groupId)) {
                String groupName = featureGroups.get(groupId);
                licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, groupName, groupIdAndNumber.get(groupId), ResManager.loadKDString(
                        "%s为特性分组，无需分配。", "UserLicGroupUtil_10", "bos-license-business", new Object[]{groupName}));
                errReason.add(licenseError);
            } else {
                if (!groupIdAndNumber.containsKey(groupId)) {
                    String groupName = licenseGroup.get(groupId);
                    // With legal-person assignment off, an unknown group is always "does not
                    // exist"; with it on, a named group skips this error and goes to the company
                    // check instead.
                    if (StringUtils.isBlank(groupName) || !enableLegalPersonAssign) {
                        // A null name is formatted as an empty string so the message never
                        // contains the text "null".
                        licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, groupName, groupIdAndNumber.get(groupId), ResManager.loadKDString("%s许可分组不存在。", "UserLicGroupUtil_11", "bos-license-business", new Object[]{Objects.isNull(groupName) ? "" : groupName}));
                        errReason.add(licenseError);
                        continue;
                    }
                }
                // This error uses type LEGALPERSON and carries the company id rather than the
                // group id; the group name goes only into the message text.
                if (enableLegalPersonAssign && (!allLegalPersonTotal.containsKey(groupId))) {
                    licenseError = new LicenseError(LicenseError.LicenseErrorType.LEGALPERSON, legalPersonID, null, null, ResManager.loadKDString("该法人公司不存在或未配置%s。", "UserLicGroupUtil_12", "bos-license-business", new Object[]{licenseGroup.get(groupId)}));
                    errReason.add(licenseError);
                }
            }
        }
        return errReason;
    }

    /**
     * Reads the company's allocation rows and returns group id to fassignednum. It returns an
     * empty map when there is no company or no groups. Only groups that have a row for this
     * company appear in the result.
     */
    private static Map<Long, Integer> getAllLegalPersonTotal(Long legalPersonID, Collection<Long> groupIds) {
        if (null == legalPersonID || CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> result = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        // The company id is a Long, so String.valueOf yields plain digits that are appended
        // straight into the SQL text.
        sql.append("select fgroupid,fassignednum,fusednum from t_lic_legalassign where forgid = ", new Object[0]);
        sql.append(String.valueOf(legalPersonID), new Object[0]);
        sql.append(" and ", new Object[0]);
        sql.appendIn("fgroupid", groupIds.toArray());
        DB.query(DBRoute.base, sql,
                resultSet -> {
                    while (resultSet.next()) {
                        result.put(resultSet.getLong("fgroupid"), resultSet.getInt("fassignednum"));
                    }
                    return null;
                });
        return result;
    }

    /**
     * Checks the requested users and returns at most one error per user found, plus one error per
     * id that was not found. The checks run in order: person disabled, then user forbidden, then a
     * blank unique-characteristic field. For example, with ids {1,2,3}, where 1 is valid, 2 is
     * disabled and 3 is not returned by the lookup, the result is the "disabled" error for 2 and
     * the "does not exist" error for 3.
     */
    private static List<LicenseError> checkUserData(Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.EMPTY_LIST;
        }
        List<LicenseError> errReason = new ArrayList<>(userIds.size());
        // The "fieldNum" entry names the user field that must be filled; its value also chooses
        // the label used in the error text.
        Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
        // Users are fetched in one call; any id that does not come back is treated as nonexistent
        // by the loop further down.
        List<User> userListBySet = UserUtil.getUserListBySet(new HashSet<>(userIds));
        Set<Long> existUerIds = new HashSet<>(userIds.size());
        if (!CollectionUtils.isEmpty(userListBySet)) {


            Iterator<User> iterator = userListBySet.iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                existUerIds.add(user.getUserId());
                // The else-if chain means a user who is both disabled and forbidden gets only the
                // "person disabled" error.
                if (!user.isEnable()) {
                    errReason.add(new LicenseError(LicenseError.LicenseErrorType.USER, user.getUserId(), user.getName(), user.getNumber(), ResManager.loadKDString(
                            "人员状态为“禁用”", "UserLicGroupUtil_1", "bos-license-business", new Object[0])));
                } else if (user.isForbidden()) {
                    errReason.add(new LicenseError(LicenseError.LicenseErrorType.USER, user.getUserId(), user.getName(), user.getNumber(), ResManager.loadKDString(
                            "用户状态为“禁用”", "UserLicGroupUtil_0", "bos-license-business", new Object[0])));
                } else {
                    String fieldNum = uniqueCharacteristic.get("fieldNum");
                    if (StringUtils.isBlank(user.getFieldNumData(fieldNum))) {
                        errReason.add(new LicenseError(LicenseError.LicenseErrorType.USER, user.getUserId(), user.getName(), user.getNumber(), ResManager.loadKDString(
                                "%s不能为空。", "UserLicGroupUtil_2", "bos-license-business", new Object[]{conversionUniqueCharacteristic(fieldNum)})));
                    }
                }
            }
        }
        // Ids are compared against what the lookup returned, so an id that appears twice in the
        // input still yields only one error, because the input collection is taken as given.
        for (Long userId : userIds) {
            if (!existUerIds.contains(userId)) {
                errReason.add(new LicenseError(LicenseError.LicenseErrorType.USER, userId, null, null, ResManager.loadKDString(
                        "此用户不存在", "UserLicGroupUtil_3", "bos-license-business", new Object[0])));
            }
        }
        return errReason;
    }

    /**
     * Turns a unique-characteristic field key into a localized label. "email" and "username" have
     * their own labels; a blank key or any other key falls back to the phone-number label.
     */
    private static String conversionUniqueCharacteristic(String field) {
        String defaultValue = ResManager.loadKDString(
                "手机号", "UserLicGroupUtil_4", "bos-license-business", new Object[0]);
        if (StringUtils.isBlank(field)) {
            return defaultValue;
        }
        switch (field) {
            case "email":
                return ResManager.loadKDString("邮箱号", "UserLicGroupUtil_5", "bos-license-business", new Object[0]);
            case "username":
                return ResManager.loadKDString("用户名", "UserLicGroupUtil_6", "bos-license-business", new Object[0]);
        }
        return defaultValue;
    }

    /**
     * Returns remaining seats per group. It returns an empty map when no groups are given, or when
     * legal-person assignment is on but no company is given. The global figure comes from the
     * bitmap count or from the allocation count, depending on
     * LicenseCache.isCtrlAmountIgnoreTime().
     */
    public static Map<Long, Integer> getGroupReCount(Set<Long> groupIds, Long legalPersonId) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }
        boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        if (null == legalPersonId && enableLegalPersonAssign) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> groupTotal = LicenseCache.getGroupTotal();
        Map<Long, Integer> result = new HashMap<>(groupIds.size());
        if (LicenseCache.isCtrlAmountIgnoreTime()) {
            result.putAll(isCtrlCountGetGroupReCount(new ArrayList<>(groupIds), groupTotal));
        } else {
            result.putAll(highAvailabilityModeGetGroupReCount(new ArrayList<>(groupIds), groupTotal));
        }
        // With legal-person assignment on, the company's remaining count is lowered to the global
        // one when the global one is smaller. For example, global 5 and company 8 gives 5; global
        // 10 and company 3 gives 3. Groups with no company allocation row are left out entirely.
        if (enableLegalPersonAssign) {
            Map<Long, Integer> groupReCountMap = legalPersonGetGroupReCount(groupTotal, legalPersonId, groupIds.toArray());
            for (Map.Entry<Long, Integer> groupRecount : result.entrySet()) {
                Integer reCount = groupRecount.getValue();
                if (reCount != null) {
                    // computeIfPresent only touches groups that the company map already holds, so
                    // a group present only in the global result never enters the returned map.
                    groupReCountMap.computeIfPresent(groupRecount.getKey(), (key, value) -> reCount.compareTo(value) < 0 ? reCount : value);
                }
            }
            return groupReCountMap;
        } else {
            return result;
        }
    }

    /**
     * Remaining seats for one company: fassignednum from t_lic_legalassign minus the company's
     * rows in t_lic_userlicensegroup with fsyncstatus "1" or "2", floored at 0. For example, 10
     * assigned and 4 rows gives 6; 10 assigned and 12 rows gives 0. Only groups that have an
     * allocation row are returned. Every element of groupIds must be a Long, or the cast below
     * fails.
     */
    public static Map<Long, Integer> legalPersonGetGroupReCount(Map<Long, Integer> groupTotal, Long legalPersonId, Object[] groupIds) {
        if (null == legalPersonId || null == groupIds || groupIds.length == 0) {
            return Collections.emptyMap();
        }
        // Each group starts at zero so that the lookup at the subtraction below never unboxes a
        // null for a group that has no user rows.
        Map<Long, Integer> assignNumMap = new HashMap<>(16);
        for (Object groupId : groupIds) {
            assignNumMap.put((Long) groupId, 0);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ", new Object[0]);
        sql.appendIn(" fgroupid", groupIds).append(" and ", new Object[0]);
        // Rows with either status value count against the company quota here, while the used-count
        // recalculation further down counts only status "1".
        sql.appendIn(" fsyncstatus", new String[]{"1", "2"});
        sql.append(" and forgid = ", new Object[0]).append(String.valueOf(legalPersonId), new Object[0]).append(" group by fgroupid", new Object[0]);
        DB.query(DBRoute.base, sql,
                rs -> {
                    while (rs.next()) {
                        assignNumMap.put(rs.getLong(1), rs.getInt(2));
                    }
                    return null;
                });

        Map<Long, Integer> result = new HashMap<>(16);
        sql = new SqlBuilder();
        sql.append("select fgroupid,fassignednum,fusednum from t_lic_legalassign where forgid = ", new Object[0]);
        sql.append(String.valueOf(legalPersonId), new Object[0]);
        sql.append(" and ", new Object[0]);
        sql.appendIn("fgroupid", groupIds);
        DB.query(DBRoute.base, sql,
                resultSet -> {
                    while (resultSet.next()) {
                        Long groupId = resultSet.getLong("fgroupid");
                        // The allocation query filters on the same group ids that were pre-filled,
                        // so assignNumMap always holds an entry for the group being read.
                        int remainNumber = resultSet.getInt("fassignednum") - assignNumMap.get(groupId);
                        result.put(groupId, remainNumber >= 0 ? remainNumber : 0);
                    }
                    return null;
                });
        return result;
    }

    /**
     * Remaining seats as total minus the number of users in the group's bitmap for the current
     * account, floored at 0. For example, a total of 50 with 47 bitmap users gives 3. Groups with
     * no total are skipped, and groups missing from the bitmap data are left out of the result.
     */
    private static Map<Long, Integer> isCtrlCountGetGroupReCount(List<Long> groupIds, Map<Long, Integer> groupTotal) {
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupTotal)) {
            return Collections.emptyMap();
        }
        Map<Long, RoaringBitmap> currAccountData = LicenseUserRelEngine.getLicRelBitFromCurrAccount(groupIds);
        if (CollectionUtils.isEmpty(currAccountData)) {
            // When the engine returns no bitmaps at all, every requested group is reported with 0
            // remaining, not with its total; the merge function keeps the first entry if an id
            // appears twice.
            return groupIds.stream().collect(Collectors.toMap(item -> item, v -> 0, (oldValue, newValue) -> oldValue));
        }
        Map<Long, Integer> result = new HashMap<>(groupIds.size());
        for (Map.Entry<Long, RoaringBitmap> entry : currAccountData.entrySet()) {
            Long groupId = entry.getKey();
            Integer totalCount = groupTotal.get(groupId);
            if (Objects.isNull(totalCount)) {
                continue;
            }
            int reCount = totalCount - entry.getValue().getCardinality();
            result.put(groupId, Math.max(reCount, 0));
        }
        return result;
    }

    /**
     * Remaining seats as total minus the allocated count from LicenseUserRelEngine, where a
     * missing allocated count counts as 0. Groups with no total, or with a total of 0 or less, are
     * left out. There is no floor, so a total of 20 with 25 allocated yields -5.
     */
    public static Map<Long, Integer> highAvailabilityModeGetGroupReCount(List<Long> groupIds, Map<Long, Integer> groupTotal) {
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupTotal)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> result = new HashMap<>(16);
        Map<Long, Integer> groupAssign = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
        boolean isEmptyBitMap = CollectionUtils.isEmpty(groupAssign);
        for (Long groupId : groupIds) {
            Integer totalCount = groupTotal.get(groupId);
            if (null == totalCount) {
                continue;
            }
            Integer assignCount = null;
            // When the engine returns nothing, every group with a positive total is reported with
            // its full total.
            if (!isEmptyBitMap) {
                assignCount = groupAssign.get(groupId);
            }
            if (totalCount > 0) {
                result.put(groupId, totalCount - (Objects.isNull(assignCount) ? 0 : assignCount));
            }
        }
        return result;
    }

    /**
     * Array-taking wrapper around highAvailabilityModeGetGroupReCount; every element must be a
     * Long. An empty array gives an empty list, and the wrapped method then returns an empty map.
     */
    public static Map<Long, Integer> publicGetGroupReCount(Map<Long, Integer> groupTotal, Object[] groupIds) {
        if (null == groupIds || CollectionUtils.isEmpty(groupTotal)) {
            return Collections.emptyMap();
        }
        return highAvailabilityModeGetGroupReCount(Arrays.stream(groupIds).map(o -> (Long) o).collect(Collectors.toList()), groupTotal);
    }

    /**
     * Same computation as publicGetGroupReCount, but it also returns an empty map straight away
     * for an empty array; its empty result is the raw EMPTY_MAP.
     */
    public static Map<Long, Integer> privateGetGroupReCount(Map<Long, Integer> groupTotal, Object[] groupIds) {
        if (null == groupTotal || groupTotal.size() == 0 || null == groupIds || groupIds.length == 0) {
            return Collections.EMPTY_MAP;
        }
        return highAvailabilityModeGetGroupReCount(Arrays.stream(groupIds).map(o -> (Long) o).collect(Collectors.toList()), groupTotal);
    }

    /**
     * Short form that uses license source 4 and writes the assignment log.
     */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return addUserGroupsById(userIds, groupIds, legalPersonID, 4, true);
    }

    /**
     * Returns at most one error, for the first failed rule in the order users, groups, company;
     * the company is required only when legal-person assignment is on.
     */
    private static List<LicenseError> checkAddUserGroupsByIdInputParameter(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID, boolean enableLegalPersonAssign) {
        List<LicenseError> result = new ArrayList<>(1);
        LicenseError licenseError;
        if (CollectionUtils.isEmpty(userIds)) {
            licenseError = new LicenseError(LicenseError.LicenseErrorType.USER, null, null, null, ResManager.loadKDString("用户不能为空。", "UserLicGroupUtil_7", "bos-license-business", new Object[0]));
            result.add(licenseError);
        } else if (CollectionUtils.isEmpty(groupIds)) {
            licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, null, null, null, ResManager.loadKDString("许可分组不能为空。", "UserLicGroupUtil_8", "bos-license-business", new Object[0]));
            result.add(licenseError);
        } else if (enableLegalPersonAssign && StringUtils.isBlank(legalPersonID)) {
            licenseError = new LicenseError(LicenseError.LicenseErrorType.LEGALPERSON, null, null, null, ResManager.loadKDString("法人公司不能为空。", "UserLicGroupUtil_9", "bos-license-business", new Object[0]));
            result.add(licenseError);
        }
        return result;
    }

    /**
     * Assigns every group in groupIds to every user in userIds and returns all errors found along
     * the way. Both sets are changed in place, because rejected groups and users are removed from
     * them, so callers must pass mutable sets and must not rely on their contents afterwards. When
     * isRecordLog is true, a log entry for each user-group pair that is attempted or rejected is
     * written once before returning.
     */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID, int licenseFrom, boolean isRecordLog) {
        boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        // Input errors return at once, and no log entries are written for them.
        List<LicenseError> inputParameterCheckResult = checkAddUserGroupsByIdInputParameter(userIds, groupIds, legalPersonID, enableLegalPersonAssign);
        if (!CollectionUtils.isEmpty(inputParameterCheckResult)) {
            return inputParameterCheckResult;
        }
        List<LicenseError> result = new ArrayList<>(16);
        LicenseCache.isCtrlAmountIgnoreTime();
        Map<Long, String> groupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
        // Group type "2" supplies the feature groups that checkGroupData rejects; the null filter
        // gives every group's name for messages and existence checks.
        Map<Long, String> featureGroups = LicenseGroupUtil.getAllGroupIdAndName("2");
        Map<Long, String> licenseGroup = LicenseGroupUtil.getAllGroupIdAndName(null);
        Long loginUserId = RequestContext.get().getCurrUserId();
        String tenantId = RequestContext.get().getTenantId();
        AccountUtils.getAllAccounts(tenantId);
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
        // Only the emptiness of this map is used: when it is empty, checkGroupData reports nothing
        // and all groups go on to the later checks.
        Map<Long, Integer> checkGroupCountResult = getGroupReCount(groupIds, legalPersonID);
        List<LicenseError> licenseErrors = checkGroupData(groupIds, featureGroups, groupIdAndNumber, checkGroupCountResult, licenseGroup, enableLegalPersonAssign, legalPersonID);
        // Each group error produces one failure log per requested user, and the error's id is then
        // removed from groupIds.
        for (LicenseError groupReason : licenseErrors) {
            result.add(groupReason);
            for (Long userId : userIds) {
                LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId, groupReason.getErrorReason(), licenseFrom, 0, groupReason.getId(), false);
                licenseAssignLogs.add(licenseAssignLog);
            }
            groupIds.remove(groupReason.getId());
        }
        // Once every group is rejected, the collected logs are written (if logging is on) and the
        // user checks are skipped.
        if (CollectionUtils.isEmpty(groupIds)) {
            if (isRecordLog && !CollectionUtils.isEmpty(licenseAssignLogs)) {
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                service.addAssignLogs(licenseAssignLogs);
            }
            return result;
        }
        // User errors are checked only against the groups that survived; each one logs a failure
        // for every remaining group and drops the user.
        List<LicenseError> checkUserResult = checkUserData(userIds);
        if (!checkUserResult.isEmpty()) {
            result.addAll(checkUserResult);
            for (LicenseError userReason : checkUserResult) {
                for (Long groupId : groupIds) {
                    LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userReason.getId(), userReason.getErrorReason(), licenseFrom, 0, groupId, false);
                    licenseAssignLogs.add(licenseAssignLog);
                }
                userIds.remove(userReason.getId());
            }
        }
        // With no valid users left, the method writes the logs and returns before touching the
        // database.
        if (userIds.isEmpty()) {
            if (isRecordLog && !CollectionUtils.isEmpty(licenseAssignLogs)) {
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                service.addAssignLogs(licenseAssignLogs);
            }
            return result;
        }
        // Company quota check: a group is rejected when the number of users to add is greater than
        // the company's remaining count. For example, 3 users with 2 remaining rejects the group.
        // Users who already hold the group still count here, because duplicates are only found
        // later in addUserGroup. A group with no company row (null count) is let through.
        if (enableLegalPersonAssign) {
            Map<Long, Integer> legalRemainCountMap = legalPersonGetGroupReCount(LicenseCache.getGroupTotal(), legalPersonID, groupIds.toArray());
            Set<Long> removeGroupIds = new HashSet<>(16);
            for (Long groupId : groupIds) {
                Integer reCount = legalRemainCountMap.get(groupId);
                if (reCount == null || userIds.size() <= reCount) {
                    continue;
                }
                String groupName = licenseGroup.get(groupId);
                LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, groupName, groupIdAndNumber.get(groupId), ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicGroupUtil_17", "bos-license-business", new Object[]{groupName}));
                result.add(licenseError);
                removeGroupIds.add(groupId);
                for (Long userId : userIds) {
                    LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId, licenseError.getErrorReason(), licenseFrom, 0, groupId, false);
                    licenseAssignLogs.add(licenseAssignLog);
                }
            }
            if (!removeGroupIds.isEmpty()) {
                groupIds.removeAll(removeGroupIds);
            }
        }
        // addUserGroup appends its own log entries to licenseAssignLogs and returns only errors,
        // so the single write below covers all stages.
        result.addAll(addUserGroup(userIds, groupIds, legalPersonID, licenseFrom, isRecordLog, licenseAssignLogs, licenseGroup, groupIdAndNumber));
        if (isRecordLog && !CollectionUtils.isEmpty(licenseAssignLogs)) {
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addAssignLogs(licenseAssignLogs);
        }
        return result;
    }

    /**
     * Does the actual writes for the cross product of users and groups. It reactivates existing
     * rows whose sync status is not "1", reports rows with status "1" as duplicates, and inserts
     * new rows for the remaining pairs. A group is dropped whole if the union of its bitmap users
     * and the new users would exceed its total. Surviving pairs then go into the bitmap engine,
     * the rows are written, and the used counts are recalculated.
     */
    private static List<LicenseError> addUserGroup(Set<Long> userIds, Set<Long> groupIds
            , Long legalPersonID, int licenseFrom
            , boolean isRecordLog, List<LicenseAssignLog> licenseAssignLogs
            , Map<Long, String> licenseGroup, Map<Long, String> allGroupIdAndNumber) {
        // Returns no errors and does nothing when there are no groups, users, log list or group
        // names, or when legal-person assignment is on without a company.
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(userIds) || null == licenseAssignLogs || (LicenseServiceUtil.isEnableLegalPersonAssign() && null == legalPersonID) || CollectionUtils.isEmpty(licenseGroup)) {
            return Collections.emptyList();
        }
        List<LicenseError> result = new ArrayList<>(16);
        Map<Long, List<Long>> successMap = new HashMap<>(userIds.size());
        Map<Long, Set<Long>> groupUser = new HashMap<>();
        Map<Long, Set<Long>> userGroup = new HashMap<>();
        // groupUser starts as every requested pair; the existing-row loop removes pairs already in
        // the table, so what remains are the rows to insert.
        for (Long groupId : groupIds) {
            for (Long userId : userIds) {
                userGroup.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
                groupUser.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
            }
        }
        Map<Long, Set<Long>> userGroupExist = new HashMap<>();
        Map<Long, Set<Long>> groupUserExist = new HashMap<>();
        Map<Long, List<LicenseAssignLog>> groupAssignLogs = new HashMap<>(groupIds.size());
        Long loginUserId = RequestContext.get().getCurrUserId();
        boolean isCtrlAmount = LicenseCache.isCtrlAmountIgnoreTime();
        // requiresNew gives these writes their own transaction; the catch below marks it for
        // rollback on any failure.
        try (TXHandle txHandle = TX.requiresNew()) {
            SqlBuilder selectAllUserHasLicense = new SqlBuilder();
            selectAllUserHasLicense.append("select fid id,fuserid userId,fgroupid groupId,forgid orgId,fsyncstatus syncStatus,fstatus status,fassigntime assignTime,flicenseSource licenseSource from t_lic_userlicensegroup where ", new Object[0]);
            selectAllUserHasLicense.appendIn("fuserid", userIds.toArray());
            // The same lock name is used by deleteUserGroupByGroupId, so adds and deletes for user
            // license groups are serialized across nodes.
            try (DLock lock = DLock.createReentrant("UserLicenseGroups");
                 DataSet assignInfo = DB.queryDataSet("selectAllUserInLicense", DBRoute.base, selectAllUserHasLicense)) {
                lock.lock();
                Map<Long, List<DynamicObject>> dynamicObjectsMap = new HashMap<>(16);
                Map<Long, List<Object[]>> changedAssignData = new HashMap<>(16);
                Set<Long> successIds = new HashSet<>(16);
                Map<Long, Set<Long>> repeatAssignData = new HashMap<>(16);
                Set<Long> repeatAssignUserId = new HashSet<>(16);
                MainEntityType type = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
                if (null != assignInfo) {
                    while (assignInfo.hasNext()) {
                        Row userGroupInfo = assignInfo.next();
                        if (null != userGroupInfo) {
                            Long userId = userGroupInfo.getLong("userId");
                            Long groupId = userGroupInfo.getLong("groupId");
                            // Existing rows for groups that were not requested are skipped.
                            Set<Long> groupUserIds = groupUser.get(groupId);
                            if (CollectionUtils.isEmpty(groupUserIds)) {
                                continue;
                            }
                            // remove returning false means this pair was already handled, so a
                            // second row for the same user and group is ignored.
                            if (groupUserIds.remove(userId)) {
                                Set<Long> groupIdsSet = userGroup.get(userId);
                                if (!CollectionUtils.isEmpty(groupIdsSet)) {
                                    groupIdsSet.remove(groupId);
                                    if (CollectionUtils.isEmpty(groupIdsSet)) {
                                        userGroup.remove(userId);
                                    }
                                }
                                // A row whose sync status is not "1" is reactivated rather than
                                // reinserted. The five parameters follow the order of the
                                // placeholders in the batch update further down: sync status,
                                // status, source, time, row id.
                                if (!"1".equals(userGroupInfo.getString("syncStatus"))) {
                                    Object[] changedAssign = new Object[5];
                                    changedAssign[0] = "1";
                                    changedAssign[1] = "1";
                                    changedAssign[2] = licenseFrom;
                                    changedAssign[3] = TimeServiceHelper.now();
                                    changedAssign[4] = userGroupInfo.getLong("id");
                                    changedAssignData.computeIfAbsent(groupId, k -> new ArrayList<>()).add(changedAssign);
                                    successIds.add(userId);
                                    userGroupExist.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
                                    groupUserExist.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                                    LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId,
                                            "", licenseFrom, 0, groupId, true);
                                    groupAssignLogs.computeIfAbsent(groupId, k -> new LinkedList<>()).add(licenseAssignLog);
                                    continue;
                                }
                                // A row already at status "1" counts as a duplicate: it gets a
                                // failure log here and a user error after the loop.
                                repeatAssignData.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                                repeatAssignUserId.add(userId);
                                LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId,
                                        ResManager.loadKDString("该用户已经存在", "UserLicGroupUtil_16", "bos-license-business", new Object[0]),
                                        licenseFrom, 0, groupId, false);
                                groupAssignLogs.computeIfAbsent(groupId, k -> new LinkedList<>()).add(licenseAssignLog);
                            }
                        }
                    }
                }
                // User names and numbers are fetched in a single query for all duplicates.
                if (!CollectionUtils.isEmpty(repeatAssignUserId)) {
                    Map<Long, String[]> userInfos = getUserInfos(repeatAssignUserId);
                    for (Map.Entry<Long, Set<Long>> assignData : repeatAssignData.entrySet()) {
                        Long groupId = assignData.getKey();
                        Set<Long> repeatUserIds = assignData.getValue();
                        for (Long userId : repeatUserIds) {
                            String[] userNameAndNumber = userInfos.get(userId);
                            // A duplicate user missing from the user tables gets no error entry,
                            // though its failure log is still kept.
                            if (null == userNameAndNumber || userNameAndNumber.length != 2) {
                                continue;
                            }
                            LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.USER, userId, userNameAndNumber[0], userNameAndNumber[1], ResManager.loadKDString("%s中已经存在该用户。", "UserLicGroupUtil_15", "bos-license-business", new Object[]{licenseGroup.get(groupId)}));
                            result.add(licenseError);
                        }
                    }
                }

                // Rows are stamped with the root organization when no company is given or the
                // company id is 0.
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                // Each pair still left in groupUser becomes a new row with sync status and status
                // "1", plus a success log that may later be flipped to failure.
                for (Map.Entry<Long, Set<Long>> groupIdAndUserIds : groupUser.entrySet()) {
                    Long groupId = groupIdAndUserIds.getKey();
                    Set<Long> users = groupIdAndUserIds.getValue();
                    for (Long user : users) {
                        DynamicObject dynamicObject = new DynamicObject(type);
                        dynamicObject.set("group", groupId);
                        dynamicObject.set("user", user);
                        if (Objects.isNull(legalPersonID) || 0 == legalPersonID) {
                            dynamicObject.set("org", rootOrgId);
                        } else {
                            dynamicObject.set("org", legalPersonID);
                        }
                        dynamicObject.set("syncstatus", "1");
                        dynamicObject.set("status", "1");
                        dynamicObject.set("licensesource", licenseFrom);
                        dynamicObject.set("assigntime", TimeServiceHelper.now());
                        successMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(user);
                        dynamicObjectsMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(dynamicObject);
                        successIds.add(user);
                        LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, user, "",
                                licenseFrom, 0, groupId, true);
                        groupAssignLogs.computeIfAbsent(groupId, k -> new LinkedList<>()).add(licenseAssignLog);
                    }
                }

                // Current bitmap members per group and bitmap indices for every user being added
                // or reactivated feed the seat check that follows.
                Map<Long, List<Integer>> licAllocateUserByGroupIds = LicenseUserRelEngine.getLicAllocateUserByGroupIds(new ArrayList<>(groupIds));
                Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(successIds);
                Map<Long, List<Integer>> licUserRelMap = new HashMap<>(successMap.size());
                for (Map.Entry<Long, List<Long>> entry : successMap.entrySet()) {
                    Long groupId = entry.getKey();
                    for (Long userId : entry.getValue()) {
                        licUserRelMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userBitMapIndex.get(userId));
                    }
                }
                // Reactivated pairs are added to the bitmap relation too, because their users must
                // be counted and registered like new ones.
                for (Map.Entry<Long, Set<Long>> entry : groupUserExist.entrySet()) {
                    Long groupId = entry.getKey();
                    for (Long userId : entry.getValue()) {
                        licUserRelMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userBitMapIndex.get(userId));
                    }
                }
                Iterator<Map.Entry<Long, List<Integer>>> it = licUserRelMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, List<Integer>> licGroupUserIndex = it.next();
                    // The set union keeps users already in the bitmap from being counted twice.
                    // For example, with a total of 10, 8 cached users and 3 new users, one of whom
                    // is already cached, the union is 10 and the group is accepted; with 3 truly
                    // new users it is 11 and the group is dropped.
                    Set<Integer> indexs = new HashSet<>(16);
                    Long groupId = licGroupUserIndex.getKey();
                    List<Integer> userIndexs = licGroupUserIndex.getValue();
                    indexs.addAll(userIndexs);
                    List<Integer> indexsFromCache = licAllocateUserByGroupIds.get(groupId);
                    if (Objects.nonNull(indexsFromCache)) {
                        indexs.addAll(indexsFromCache);
                    }
                    int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
                    // An over-quota group loses all its pending updates, inserts and bitmap
                    // additions together. The message is "not purchased" when the total is 0 and
                    // "exceeded" otherwise.
                    if (totalNumber < indexs.size()) {
                        it.remove();
                        changedAssignData.remove(groupId);
                        dynamicObjectsMap.remove(groupId);
                        String groupName = licenseGroup.get(groupId);
                        LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, groupName, allGroupIdAndNumber.get(groupId),
                                totalNumber == 0 ? ResManager.loadKDString("未购买%s。", "UserLicGroupUtil_21", "bos-license-business", new Object[]{groupName}) : ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicGroupUtil_17", "bos-license-business", new Object[]{groupName}));
                        result.add(licenseError);
                        // The group's logs are flipped to failure and moved straight into
                        // licenseAssignLogs, so they are kept even when isRecordLog is false.
                        List<LicenseAssignLog> assignLogs = groupAssignLogs.remove(groupId);
                        if (Objects.nonNull(assignLogs) && !assignLogs.isEmpty()) {
                            for (LicenseAssignLog assignLog : assignLogs) {
                                assignLog.setStatus(false);
                                assignLog.setOpDescription(totalNumber == 0 ? ResManager.loadKDString("未购买%s。", "UserLicGroupUtil_21", "bos-license-business", new Object[]{groupName}) : ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicGroupUtil_17", "bos-license-business", new Object[]{groupName}));
                            }
                            licenseAssignLogs.addAll(assignLogs);
                        }
                    }
                }

                // Only groups that passed the seat check remain in licUserRelMap, so the engine
                // receives only pairs that are about to be written.
                LicenseUserRelEngine.addLicUserGroup(licUserRelMap);
                boolean isChanged = false;
                if (!CollectionUtils.isEmpty(changedAssignData)) {
                    List<Object[]> allUpdateParams = new ArrayList<>(16);
                    for (List<Object[]> parmList : changedAssignData.values()) {
                        allUpdateParams.addAll(parmList);
                    }
                    DB.executeBatch(DBRoute.base, "update t_lic_userlicensegroup set fsyncstatus = ?,fstatus = ?,flicensesource = ?,fassigntime = ? where fid = ?", allUpdateParams);
                    isChanged = true;
                }
                if (!CollectionUtils.isEmpty(dynamicObjectsMap)) {
                    List<DynamicObject> allInsertDys = new ArrayList<>(16);
                    for (List<DynamicObject> row : dynamicObjectsMap.values()) {
                        allInsertDys.addAll(row);
                    }
                    // Inserts are saved in slices of the ORM's maximum object count. For example,
                    // 2,500 objects with a maximum of 1,000 are saved as 1,000, 1,000 and 500.
                    int ormMaxObjectsCount = LicenseUtil.getOrmMaxObjectsCount();
                    for (int i = 0; i < allInsertDys.size(); i += ormMaxObjectsCount) {
                        int end = Math.min(allInsertDys.size(), i + ormMaxObjectsCount);
                        DynamicObject[] subInsertDys = allInsertDys.subList(i, end).toArray(new DynamicObject[0]);
                        SaveServiceHelper.save(type, subInsertDys);
                    }

                    isChanged = true;
                }
                // Success and duplicate logs are passed back only when logging is requested; the
                // caller writes them.
                if (!CollectionUtils.isEmpty(groupAssignLogs) && isRecordLog) {
                    for (Map.Entry<Long, List<LicenseAssignLog>> data : groupAssignLogs.entrySet()) {
                        licenseAssignLogs.addAll(data.getValue());
                    }
                }
                // Company used counts are recomputed for every requested group, including groups
                // dropped by the seat check.
                if (LicenseServiceUtil.isEnableLegalPersonAssign()) {
                    legalPersonCalculateUsedCount(groupIds.toArray(), legalPersonID);
                }
                // The global counts are refreshed only when amount control is on and at least one
                // row was updated or inserted.
                if (isCtrlAmount && isChanged) {
                    publicCalculateUsedCount(groupIds.toArray());
                }
            } catch (Exception ex) {
                // The original exception appears only in the log; callers receive a KDBizException
                // carrying a generic localized message after the transaction is marked for
                // rollback.
                logger.error("kd.bos.license.util.UserLicGroupUtil.addUserGroup occur exception.", ex);
                txHandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("添加许可出错", "UserLicGroupUtil_20", "bos-license-business", new Object[0]));
            }
        }
        return result;
    }


    /**
     * Maps user id to {user name, number} by joining t_sec_user with t_sec_user_u; users missing
     * from either table are absent from the map.
     */
    private static Map<Long, String[]> getUserInfos(@NotNull Set<Long> userIds) {
        return DB.query(DBRoute.base,
                new SqlBuilder()
                        .append("select su.fid id,suu.fusername userName,su.fnumber number from t_sec_user su join t_sec_user_u suu on su.fid = suu.fid where ", new Object[0]).appendIn("su.fid", userIds.toArray()),
                rs -> {
                    Map<Long, String[]> userInfos = new HashMap<>(16);
                    while (rs.next()) {
                        long userId = rs.getLong("id");
                        String[] userInfo = {rs.getString("userName"), rs.getString("number")};
                        userInfos.put(userId, userInfo);
                    }
                    return userInfos;
                }
        );
    }

    /**
     * Wraps addUsers2LicGroupDif in a Runnable that logs any exception instead of throwing it, so
     * a failure does not surface to whoever runs it.
     */
    private static Runnable addUserLicGroupDif(Set<Long> userIds) {
        return () -> {
            try {
                LicenseServiceHelper.addUsers2LicGroupDif(userIds);
            } catch (Exception e) {
                logger.error("异步记录用户许可分组增量表异常", e);
            }
        };
    }

    /**
     * Direction of a change to the cached user-to-groups sets in changeUserLicenseGroupCache.
     */
    public static enum UserGroupCacheType {
        ADD,
        DELETE;

        private UserGroupCacheType() {
        }
    }

    private static void deleteUserLicenseGroupCache(Map<Long, Set<Long>> userGroupId) {
        changeUserLicenseGroupCache(userGroupId, UserGroupCacheType.DELETE);
    }

    private static void addUserLicenseGroupCache(Map<Long, Set<Long>> userGroupId) {
        changeUserLicenseGroupCache(userGroupId, UserGroupCacheType.ADD);
    }

    /**
     * Updates the cached JSON set of group-id strings for each user. ADD takes the union with the
     * cached set; DELETE removes the given groups from it. When a user has no cached value, the
     * given groups are written as they are, whatever the type. For example, with a cache of
     * ["1","2"], ADD {3} stores 1, 2 and 3, while DELETE {2} stores ["1"].
     */
    private static void changeUserLicenseGroupCache(Map<Long, Set<Long>> userGroupId, UserGroupCacheType type) {
        if (CollectionUtils.isEmpty(userGroupId) || null == type) {
            return;
        }
        Map<String, String> userGroupCacheMap = new HashMap<>(userGroupId.size());
        // The key array fixes the order; the cache values are read back by the same index, so
        // getCache must return one entry per key in that order.
        String[] keys = userGroupId.keySet().stream().map(String::valueOf).toArray(String[]::new);
        String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
        List<String> userLicenseGroup = LicenseCacheMrg.getCache(userLicGroupType, keys);
        for (int i = 0; i < keys.length; i++) {
            String userIdStr = keys[i];
            Long userId = Long.valueOf(userIdStr);
            String userGroupStr = userLicenseGroup.get(i);
            Set<String> groupStrSet = null;
            Set<Long> groupLs = userGroupId.get(userId);
            if (CollectionUtils.isEmpty(groupLs)) {
                groupStrSet = new HashSet<>(16);
            } else {
                groupStrSet = groupLs.stream().map(String::valueOf).collect(Collectors.toSet());
            }
            if (StringUtils.isNotBlank(userGroupStr)) {
                Set<String> cacheGroups = (Set<String>) SerializationUtils.fromJsonString(userGroupStr, Set.class);
                if (type == UserGroupCacheType.ADD) {
                    groupStrSet.addAll(cacheGroups);
                } else if (type == UserGroupCacheType.DELETE) {
                    // For DELETE, the cached set, with the given groups removed, becomes the value
                    // that is stored.
                    cacheGroups.removeAll(groupStrSet);
                    groupStrSet = cacheGroups;
                }
            }
            userGroupCacheMap.put(userIdStr, SerializationUtils.toJsonString(groupStrSet));
        }
        if (!CollectionUtils.isEmpty(userGroupCacheMap)) {
            LicenseCacheMrg.putCache(userLicGroupType, userGroupCacheMap);
        }

    }

    /**
     * Recomputes global counts. For each group it counts the rows with fsyncstatus "1" across all
     * companies and writes that count as FASSIGNEDCOUNT, and FTOTALCOUNT minus it as FREMAINCOUNT.
     * For example, a total of 100 with 30 rows gives 30 assigned and 70 remaining.
     */
    private static void publicCalculateUsedCount(Object[] groupIds) {
        if (null == groupIds || groupIds.length == 0) {
            return;
        }
        // Pre-filling zero makes a group with no rows left get 0 written, instead of keeping its
        // old count.
        Map<Long, Integer> assignNumMap = new HashMap<>(16);
        for (Object groupId : groupIds) {
            assignNumMap.put((Long) groupId, 0);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ", new Object[0]);
        sql.appendIn(" fgroupid", groupIds);
        sql.append(" and fsyncstatus = '1' group by fgroupid", new Object[0]);
        DB.query(DBRoute.base, sql,
                rs -> {
                    while (rs.next()) {
                        assignNumMap.put(rs.getLong(1), rs.getInt(2));
                    }
                    return null;
                });
        String updateSql = "UPDATE T_LIC_LICENSEDETAIL set FASSIGNEDCOUNT = ? ,FREMAINCOUNT = FTOTALCOUNT - ? where fgroupid = ?";
        List<Object[]> sqlPram = new ArrayList<>(assignNumMap.size());
        for (Map.Entry<Long, Integer> groupIdAndAssignNum : assignNumMap.entrySet()) {
            Integer assignNum = groupIdAndAssignNum.getValue();
            Object[] param = {assignNum, assignNum, groupIdAndAssignNum.getKey()};
            sqlPram.add(param);
        }
        DB.executeBatch(DBRoute.base, updateSql, sqlPram);
    }

    /**
     * Recomputes FUSEDNUM in T_LIC_LEGALASSIGN for each requested group of one company, counting
     * only that company's rows with fsyncstatus "1"; groups with no rows are written as 0.
     */
    public static void legalPersonCalculateUsedCount(Object[] groupIds, Long legalPersonId) {
        if (null == groupIds || groupIds.length == 0 || null == legalPersonId) {
            return;
        }
        Map<Long, Integer> assignNumMap = new HashMap<>(16);
        for (Object groupId : groupIds) {
            assignNumMap.put((Long) groupId, 0);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fgroupid,count(1) from t_lic_userlicensegroup where ", new Object[0]);
        sql.appendIn(" fgroupid", groupIds);
        sql.append(" and fsyncstatus = '1' and forgid = ", new Object[0]).append(String.valueOf(legalPersonId), new Object[0]).append(" group by fgroupid", new Object[0]);
        DB.query(DBRoute.base, sql,
                rs -> {
                    while (rs.next()) {
                        assignNumMap.put(rs.getLong(1), rs.getInt(2));
                    }
                    return null;
                });
        // Only the company's existing allocation row for each group is updated; a group with no
        // such row is left without one.
        String updateSql = "UPDATE T_LIC_LEGALASSIGN set FUSEDNUM = ?  where fgroupid = ? and FORGID = ?";
        List<Object[]> sqlPram = new ArrayList<>(assignNumMap.size());
        for (Map.Entry<Long, Integer> groupIdAndAssignNum : assignNumMap.entrySet()) {
            Integer assignNum = groupIdAndAssignNum.getValue();
            Object[] param = {assignNum, groupIdAndAssignNum.getKey(), legalPersonId};
            sqlPram.add(param);
        }
        DB.executeBatch(DBRoute.base, updateSql, sqlPram);

    }


    /**
     * Removes every requested group from every requested user. Only rows that exist are deleted,
     * and these are limited to the given company when legal-person assignment is on. Each
     * requested pair with no row yields an error. After the delete it recalculates the counts when
     * amount control is on, removes the bitmap relations, records the changed users and writes
     * success logs, all in a new transaction under the same lock as addUserGroup.
     */
    public static List<LicenseError> deleteUserGroupByGroupId(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId) {
        List<LicenseError> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(userIds)) {
            LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.USER, null, null, null, ResManager.loadKDString("用户不能为空。", "UserLicGroupUtil_7", "bos-license-business", new Object[0]));
            result.add(licenseError);
            return result;
        }
        if (CollectionUtils.isEmpty(groupIds)) {
            LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.GROUP, null, null, null, ResManager.loadKDString("许可分组不能为空。", "UserLicGroupUtil_8", "bos-license-business", new Object[0]));
            result.add(licenseError);
            return result;
        }
        // Group names are loaded before the company check; they are used only for the messages
        // about pairs that were not deleted.
        Map<Long, String> licenseGroup = LicenseGroupUtil.getAllGroupIdAndName(null);
        boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign && null == legalPersonId) {
            LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.LEGALPERSON, null, null, null, ResManager.loadKDString("法人公司不能为空。", "UserLicGroupUtil_9", "bos-license-business", new Object[0]));
            result.add(licenseError);
            return result;
        }
        Long loginUserId = RequestContext.get().getCurrUserId();
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(userIds.size() + 1);
        try (TXHandle txHandle = TX.requiresNew()) {
            try (DLock dlock = DLock.createReentrant("UserLicenseGroups")) {
                dlock.lock();
                // allDeleteData starts as every requested pair by user; each row that is found
                // removes its pair, so whatever is left could not be deleted.
                Map<Long, Set<Long>> allDeleteData = new HashMap<>();
                Map<Long, Set<Long>> groupAndUserId = new HashMap<>();
                for (Long groupId : groupIds) {
                    for (Long userId : userIds) {
                        groupAndUserId.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                        allDeleteData.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
                    }
                }
                // This path uses LicenseCache.isCtrlAmount(), whereas the add path uses
                // isCtrlAmountIgnoreTime().
                boolean isCtrlAmount = LicenseCache.isCtrlAmount();
                Set<Object> successId = new HashSet<>(16);
                Map<Long, Set<Long>> successData = new HashMap<>(16);
                Map<Long, String[]> failUserInfo = new HashMap<>(16);
                Set<Long> successGroup = new HashSet<>();
                QFilter[] qFilters = new QFilter[3];
                qFilters[0] = new QFilter("group", "in", groupIds);
                qFilters[1] = new QFilter("user", "in", userIds);
                // The third filter is set only when legal-person assignment is on; otherwise that
                // array slot stays null.
                if (enableLegalPersonAssign) {
                    qFilters[2] = new QFilter("org", "=", legalPersonId);
                }
                DynamicObject[] load = BusinessDataServiceHelper.load("lic_userlicensegroup", "group,user", qFilters);
                if (null != load && load.length > 0) {
                    // Each loaded row is recorded for deletion and gets a success log with source
                    // 2 and operation 1.
                    for (DynamicObject userGroup : load) {
                        successId.add(userGroup.getPkValue());
                        long groupId = userGroup.getLong("group.id");
                        long userId = userGroup.getLong("user.id");
                        successGroup.add(groupId);
                        successData.computeIfAbsent(userId, k -> new HashSet<>()).add(groupId);
                        Set<Long> groups = allDeleteData.get(userId);
                        if (!CollectionUtils.isEmpty(groups)) {
                            groups.remove(groupId);
                            if (CollectionUtils.isEmpty(groups)) {
                                allDeleteData.remove(userId);
                            }
                        }
                        LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId, "", 2, 1, groupId, true);
                        licenseAssignLogs.add(licenseAssignLog);
                    }
                }
                if (!CollectionUtils.isEmpty(allDeleteData)) {
                    // Names and numbers are loaded for all requested users, not just the ones with
                    // leftover pairs, and are then looked up by id.
                    DynamicObject[] fail = BusinessDataServiceHelper.load("bos_user", "id,number,name", new QFilter("id", "in", userIds).toArray());
                    if (null != fail && fail.length > 0) {
                        for (DynamicObject failUser : fail) {
                            long userId = failUser.getLong("id");
                            String number = failUser.getString("number");
                            String name = failUser.getString("name");
                            failUserInfo.put(userId, new String[]{name, number});
                        }
                    }
                    for (Map.Entry<Long, Set<Long>> data : allDeleteData.entrySet()) {
                        Long userId = data.getKey();
                        Set<Long> groups = data.getValue();
                        String[] nameAndNumber = failUserInfo.get(userId);
                        // A user not found in bos_user gets a single "does not exist" error,
                        // whatever groups are left for that user.
                        if (nameAndNumber == null) {
                            result.add(new LicenseError(LicenseError.LicenseErrorType.USER, userId, null, null, ResManager.loadKDString(
                                    "此用户不存在", "UserLicGroupUtil_3", "bos-license-business", new Object[0])));
                            continue;
                        }
                        for (Long group : groups) {
                            String groupName = licenseGroup.get(group);
                            // An unknown group gets the "does not exist" message formatted with an
                            // empty name.
                            if (StringUtils.isBlank(groupName)) {
                                result.add(new LicenseError(LicenseError.LicenseErrorType.GROUP, group, groupName, null, ResManager.loadKDString(
                                        "%s许可分组不存在。", "UserLicGroupUtil_11", "bos-license-business", new Object[]{""})));
                                continue;
                            }
                            // With legal-person assignment on, the message also says the group may
                            // be missing under the company; the group name fills both %2$s
                            // placeholders.
                            if (enableLegalPersonAssign) {
                                result.add(new LicenseError(LicenseError.LicenseErrorType.USER, userId, nameAndNumber[0], nameAndNumber[1], String.format(ResManager.loadKDString(
                                        "%1$s未分配%2$s或该法人公司下不存在%2$s。", "UserLicGroupUtil_18", "bos-license-business", new Object[0]), nameAndNumber[0], groupName, groupName)));
                                continue;
                            }
                            LicenseError licenseError = new LicenseError(LicenseError.LicenseErrorType.USER, userId, nameAndNumber[0], nameAndNumber[1], String.format(ResManager.loadKDString(
                                    "%1$s未分配%2$s或不存在该许可分组。", "UserLicGroupUtil_19", "bos-license-business", new Object[0]), nameAndNumber[0], groupName));
                            result.add(licenseError);
                        }
                    }
                }
                // When nothing matched, only errors are returned: nothing is deleted and no log is
                // written.
                if (CollectionUtils.isEmpty(successId) || CollectionUtils.isEmpty(successData)) {
                    return result;
                }
                DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{new QFilter("id", "in", successId)});
                // Company and global counts are recalculated only for groups that had at least one
                // row deleted, and only under amount control.
                if (LicenseServiceUtil.isEnableLegalPersonAssign() && isCtrlAmount) {
                    legalPersonCalculateUsedCount(successGroup.toArray(), legalPersonId);
                }
                if (isCtrlAmount) {
                    publicCalculateUsedCount(successGroup.toArray());
                }
                // Bitmap relations are removed for the full requested cross product, not just for
                // the pairs that had rows.
                highAvailabilityModeDeleteLicUserGroup(groupAndUserId, userIds);
                // Only users who actually lost at least one group are recorded in the
                // license-group change table.
                LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(successData.keySet()));
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                // Unlike the add path, delete logs are always written; there is no switch to turn
                // them off.
                service.addAssignLogs(licenseAssignLogs);
            } catch (Exception ex) {
                logger.error("deleteUserGroupsById 失败", ex);
                // The failure is logged, the transaction is marked for rollback, and the original
                // exception is rethrown unchanged.
                txHandle.markRollback();
                throw ex;
            }
        }
        return result;
    }


    /**
     * Removes users from the group bitmaps. When no user set is given, it builds one from all
     * users in the map. Each user is turned into its bitmap index, and a user without an index
     * contributes 0. For example, group 7 with users {a, b}, where a has index 15 and b has none,
     * sends [15, 0] for group 7.
     */
    private static void highAvailabilityModeDeleteLicUserGroup(Map<Long, Set<Long>> groupAndUserIds, Set<Long> userIds) {
        // Both an empty set and a null set trigger the rebuild from the map's values.
        if (CollectionUtils.isEmpty(userIds) && !CollectionUtils.isEmpty(groupAndUserIds)) {
            userIds = new HashSet<>(16);
            for (Set<Long> groupUserIds : groupAndUserIds.values()) {
                for (Long user : groupUserIds) {
                    userIds.add(user);
                }
            }
        }
        if (!CollectionUtils.isEmpty(groupAndUserIds) && !CollectionUtils.isEmpty(userIds)) {
            Map<Long, UserIndex> userIndexMap = UserIndexUtil.getUserIndexListBySet(userIds);
            Map<Long, List<Integer>> grouplicUserRelMap = new HashMap<>(16);
            for (Map.Entry<Long, Set<Long>> entry : groupAndUserIds.entrySet()) {
                Long groupId = entry.getKey();
                Set<Long> userPKs = entry.getValue();
                List<Integer> userIndexs = new ArrayList<>(userPKs.size());
                for (Long userPK : userPKs) {
                    UserIndex userIndex = userIndexMap.get(userPK);
                    if (Objects.isNull(userIndex)) {
                        userIndexs.add(0);
                        continue;
                    }
                    int index = userIndex.getIndex();
                    userIndexs.add(index);
                }
                grouplicUserRelMap.put(groupId, userIndexs);
            }
            // One engine call removes the index lists for every group.
            LicenseUserRelEngine.removeLicUserGroup(grouplicUserRelMap);
        }
    }


}
