/*
 * Keeps, for each license group, a RoaringBitmap of user bitmap indexes that hold that license,
 * stored per data center (account) in T_LIC_GroupBitMap with a signature obtained from a signing
 * service and mirrored in a distributed cache whose per-account type holds one field per group id
 * plus a VERSION field. Reads go cache first; missing groups are rebuilt from the database under
 * the per-account "lic_modify_" lock, with each row's signature and the group's license total
 * checked before it is cached. Writers (add, remove, reset, clear) take the same lock, sign the
 * new bitmaps, write rows in a transaction, drop the cache keys and rebuild them. A second,
 * node-local cache layer is kept in step by comparing its version with the distributed VERSION
 * field. The class also assigns each user a stable bitmap index, reusing an index the same person
 * already has in another data center when possible.
 */
package kd.bos.license.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.User;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.pojo.LicUserRelBitDTO;
import kd.bos.license.service.cache.LicenseBitMapLocalCache;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

import org.roaringbitmap.RoaringBitmap;

public class LicenseUserRelEngine {

    private static final Log logger = LogFactory.getLog(LicenseUserRelEngine.class);
    private static final String SYSTEM_TYPE = "bos-license-business";
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";
    private static final String SIGN_PROP_DATA = "data";
    private static final String SIGN_PROP_SUCCESS = "success";
    private static final String SIGN_PROP_STATUS = "status";
    private static final String SIGN_PROP_DES = "description";
    private static final String SIGN_PROP_MSG = "message";
    private static final String SIGN_SCHEME_NUMBER = "LICENCE-SIGNATURE";
    private static final String FIELD_GROUP_ID = "fgroupid";
    /**
     * Field name stored inside each cache type next to the group fields; every cache write puts a
     * freshly generated id here, so a node can tell its local copy is stale by comparing versions.
     * Readers that treat field names as group ids skip it.
     */
    private static final String VERSION = "VERSION";
    /**
     * Parameter order is id, group id, serialized bitmap, signature, create time; callers build
     * their Object[] rows in exactly this order.
     */
    private static final String INSERT_SQL = "insert into T_LIC_GroupBitMap (fid, fgroupid, fbitmap, fsign, fcreatetime) values (?, ?, ?, ?, ?);";
    /**
     * Empties the whole table with no filter, so it removes every group of the current data
     * center; only the reset path uses it.
     */
    private static final String DELETE_SQL = "delete from T_LIC_GroupBitMap;";
    /**
     * Parameter order is bitmap, signature, time, then group id last for the where clause; a row
     * that does not exist yet is not touched by this statement.
     */
    private static final String UPDATE_SQL = "update T_LIC_GroupBitMap set fbitmap = ?, fsign = ?, fcreatetime = ? where fgroupid = ?;";
    /**
     * Shared by every node; each cache type holds fields keyed by group id text whose values are
     * Kryo bytes kept as ISO-8859-1 strings, plus the VERSION field, and other keys are used for
     * the rebuild set and the update-by-bitmap marker.
     */
    private static final DistributeSessionlessCache LIC_USER_CACHE = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("LIC_USER_BIT_CACHE", new DistributeCacheHAPolicy());

    /**
     * Five worker threads run the background full rebuilds that the version-mode read path
     * schedules while it answers from a local copy.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LicenseUserRelEngine_POOL", 5);

    /**
     * 序列化对象池，减少对象的创建
     */
    private static final Pool<Kryo> KRYO_POOL = new Pool<Kryo>(true, false, 20) {
        @Override
        protected Kryo create() {
            // 创建Kryo对象，并且对需要序列化的类进行注册
            Kryo kryo = new Kryo();
            kryo.register(RoaringBitmap.class);
            // Reference tracking is off because a bitmap graph has no shared or cyclic objects,
            // and registration is not required so classes reached inside the bitmap need no
            // explicit registration.
            kryo.setReferences(false);
            kryo.setRegistrationRequired(false);
            return kryo;
        }
    };

    /**
     * 查询分组分配用户数量
     *
     * @param groupIds
     * @return
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {

        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> allocateNumMap = new HashMap<>(groupIds.size());
        // With the ignore-time amount control on, only the current data center is counted;
        // otherwise the bitmaps of every data center of the tenant are unioned first, so a user
        // holding the group in two centers is counted once.
        Map<Long, RoaringBitmap> licUseBitMap = LicenseCache.isCtrlAmountIgnoreTime()
            ? getLicRelBitFromCurrAccount(groupIds) : getLicRelBitFromAllAccount(groupIds);

        for (Entry<Long, RoaringBitmap> entry : licUseBitMap.entrySet()) {
            // The count is the bitmap cardinality taken through toArray; for example a group whose
            // bitmap is {1, 5, 9} maps to 3.
            allocateNumMap.put(entry.getKey(), entry.getValue().toArray().length);
        }
        return allocateNumMap;
    }

    /**
     * Returns the groups, among those asked for, whose current-data-center bitmap contains the
     * given user index; for groups 10 = {2, 3} and 11 = {4} and index 3 the result is [10]. An
     * empty request or an empty lookup result gives an empty list.
     */
    public static List<Long> getUserLicFromCurrAccount(List<Long> groupIds, int userIndex) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }

        Map<Long, RoaringBitmap> currAccountData = getLicRelBitFromCurrAccount(groupIds);
        if (CollectionUtils.isEmpty(currAccountData)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>(groupIds.size());
        for (Entry<Long, RoaringBitmap> entry : currAccountData.entrySet()) {
            RoaringBitmap bit = entry.getValue();
            if (bit.contains(userIndex)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * 查询哪些账号包含哪些分组
     *
     * @param groupIds
     * @return
     */
    public static Map<Long, List<Integer>> getLicAllocateUserByGroupIds(List<Long> groupIds) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }
        // Same source choice as the count query: current data center only when the ignore-time
        // flag is set, otherwise the union across all data centers.
        boolean ctrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
        Map<Long, RoaringBitmap> licUseBitMap = null;
        if (ctrlAmountIgnoreTime) {
            licUseBitMap = getLicRelBitFromCurrAccount(groupIds);
        } else {
            licUseBitMap = getLicRelBitFromAllAccount(groupIds);
        }

        Map<Long, List<Integer>> licUserMap = new HashMap<>(groupIds.size());
        for (Entry<Long, RoaringBitmap> entry : licUseBitMap.entrySet()) {
            RoaringBitmap bit = entry.getValue();
            // RoaringBitmap.toArray yields the indexes in ascending order, so each list is sorted
            // with no duplicates.
            List<Integer> userIndexes = Arrays.stream(bit.toArray()).boxed().collect(Collectors.toList());
            licUserMap.put(entry.getKey(), userIndexes);
        }
        return licUserMap;
    }

    /**
     * 从各数据中心获取分组下的分配用户
     *
     * @param groupIds
     * @return
     */
    private static Map<Long, RoaringBitmap> getLicRelBitFromAllAccount(List<Long> groupIds) {
        Map<Long, List<RoaringBitmap>> clusterDataMap = new HashMap<>(groupIds.size());
        Map<Long, RoaringBitmap> currAccountData = getLicRelBitFromCurrAccount(groupIds);
        currAccountData.forEach((key, value) -> clusterDataMap.computeIfAbsent(key, k -> new ArrayList<>(16))
            .add(value));

        RequestContext context = RequestContext.get();
        final String tenantId = context.getTenantId();
        final String currAccountId = context.getAccountId();
        List<Account> centerList = AccountUtils.getAllAccounts(tenantId);
        for (final Account account : centerList) {
            final String accountId = account.getAccountId();
            // Accounts with a blank id cannot be addressed and the current account was already
            // read above, so both are skipped to avoid double reading.
            if (StringUtils.isBlank(accountId)) {
                continue;
            }
            if (accountId.equals(currAccountId)) {
                continue;
            }
            Map<Long, RoaringBitmap> accountData = getLicRelBitFromAccountCache(groupIds, tenantId, account);
            accountData.forEach((key, value) -> clusterDataMap.computeIfAbsent(key, k -> new ArrayList<>(16))
                .add(value));
        }

        Map<Long, RoaringBitmap> result = new HashMap<>(groupIds.size());
        for (Entry<Long, List<RoaringBitmap>> entry : clusterDataMap.entrySet()) {
            List<RoaringBitmap> bits = entry.getValue();
            // The first bitmap in each list serves as the accumulator and is changed in place by
            // each or, then compacted with runOptimize after every merge.
            RoaringBitmap bit = bits.get(0);
            for (int i = 1; i < bits.size(); i++) {
                RoaringBitmap bitmap = bits.get(i);
                bit.or(bitmap);
                bit.runOptimize();
            }
            result.put(entry.getKey(), bit);
        }
        return result;
    }

    /**
     * Reads another account's cache type; groups with no cached value are loaded from that
     * account's own database under that account's modify lock, verified, and written back, so the
     * next read for them is served from cache.
     */
    private static Map<Long, RoaringBitmap> getLicRelBitFromAccountCache(Collection<Long> groupIds, String tenantId,
        Account account) {
        String type = LicenseCacheMrg.getType4UserGroupBitMap(account.getAccountId());
        Map<Long, RoaringBitmap> bitMap = getLicRelBitFromCache(groupIds, type, account.getAccountId());
        Set<Long> notExistGroupIds = new HashSet<>(groupIds);
        notExistGroupIds.removeAll(bitMap.keySet());
        if (notExistGroupIds.isEmpty()) {
            return bitMap;
        }
        // The lock key is the one writers of that account use, so this reload cannot interleave
        // with a modification of the same account's bitmaps.
        String lockKey = getLicUnifiedLockKey(account.getAccountId());
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, RoaringBitmap> dbBitData = getLicRelBitMapFromDbByGroupIds(notExistGroupIds, tenantId, account);
            bitMap.putAll(compensateCache(type, notExistGroupIds, dbBitData));
        } finally {
            lock.unlock();
        }
        return bitMap;
    }

    /**
     * Groups found in the database are cached with their verified bitmaps; the rest get an empty
     * bitmap cached, so a group without a row does not trigger a database read on every call. The
     * passed id set is changed: ids found in the database are removed from it. Example: missing
     * {1, 2, 3}, database has 2, so 2 is cached with its data and 1 and 3 as empty.
     */
    private static Map<Long, RoaringBitmap> compensateCache(String type, Set<Long> notExistGroupIds,
        Map<Long, RoaringBitmap> dbBitData) {
        Map<Long, RoaringBitmap> bitMap = new HashMap<>(notExistGroupIds.size());
        if (!dbBitData.isEmpty()) {
            bitMap.putAll(dbBitData);
            updateCache(dbBitData, type);
        }
        notExistGroupIds.removeAll(dbBitData.keySet());
        if (!notExistGroupIds.isEmpty()) {
            Map<Long, RoaringBitmap> emptyBitMap = new HashMap<>(notExistGroupIds.size());
            notExistGroupIds.forEach(e -> {
                RoaringBitmap emptyBit = new RoaringBitmap();
                emptyBit.runOptimize();
                emptyBitMap.put(e, emptyBit);
            });
            bitMap.putAll(emptyBitMap);
            updateCache(emptyBitMap, type);
        }
        return bitMap;
    }

    /**
     * Verification failure leads to one repair attempt: unless the update-by-bitmap marker is
     * already set (then the error is rethrown at once), the latest license snapshot is restored
     * and the rows are read and verified again, and a second failure propagates.
     */
    private static Map<Long, RoaringBitmap> getLicRelBitMapFromDbByGroupIds(Collection<Long> groupIds, String tenantId,
        Account account) {

        List<LicUserRelBitDTO> relBitDtoList = getLicUserRelBitDTO(groupIds, account);
        Map<Long, RoaringBitmap> groupBitMap = null;
        boolean isNeedUpdate = false;
        try {
            groupBitMap = verifySignAndTotal(relBitDtoList, tenantId, account.getAccountId());
        } catch (Exception e) {
            logger.error("存在分组校验异常", e);
            isNeedUpdate = true;
            if (LicenseCache.isUpdateLicByBitMap()) {
                throw e;
            }
        }

        if (isNeedUpdate) {
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            DynamicObject[] snapshots = BusinessDataServiceHelper.load(ENTITY_SNAPSHOT,
                "data, snapshottype",
                null);
            // With no snapshot stored, the license is downloaded first so that a snapshot exists
            // to restore from; downloadAndUpdateLic throws when the download does not succeed.
            if (snapshots == null || snapshots.length == 0) {
                downloadAndUpdateLic(true, licenseSyncLog);
                // 再读取一次快照
                snapshots = BusinessDataServiceHelper.load(ENTITY_SNAPSHOT,
                    "data, snapshottype",
                    null);
            }
            // Sorting ascending by the numeric snapshot type puts the highest type last, which is
            // the one whose data is restored.
            Arrays.sort(snapshots, (o1, o2) -> {
                int type1 = Integer.parseInt(o1.getString("snapshottype"));
                int type2 = Integer.parseInt(o2.getString("snapshottype"));
                return type1 - type2;
            });
            String data = snapshots[snapshots.length - 1].getString("data");
            DLock dlock = DLock.createReentrant("lic_snapshot_restore");
            // The named lock serializes restores across nodes; the marker is checked inside the
            // lock so only a caller that still finds it unset restores, then sets it, and later
            // waiters skip the restore.
            try (DLock dLock = dlock) {
                dlock.lock();
                if (!LicenseCache.isUpdateLicByBitMap()) {
                    LicenseSnapshotEngine.restoreSnap(data, true);
                    LIC_USER_CACHE.put(LicenseCacheMrg.getUpdateLicByBitMapType(), "DATA_LOADED");
                }
            }
            relBitDtoList = getLicUserRelBitDTO(groupIds, account);
            groupBitMap = verifySignAndTotal(relBitDtoList, tenantId, account.getAccountId());
        }
        return groupBitMap;
    }

    /**
     * Opens a direct connection to the given account's database from its tenant database settings,
     * because that data is not reachable through the current route; the group ids are written into
     * the in list as decimal text.
     */
    private static List<LicUserRelBitDTO> getLicUserRelBitDTO(Collection<Long> groupIds, Account account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<LicUserRelBitDTO> relBitDtoList = new ArrayList<>(10);
        try {
            Properties properties = AccountUtils.getTenantDBInfo(account);
            conn = MCDBUtil.getConnection(account, properties);

            List<String> collect = groupIds.stream().map(String::valueOf).collect(Collectors.toList());
            StringBuilder builder = new StringBuilder();
            builder
                .append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap where fgroupid in (");
            builder.append(String.join(",", collect)).append(") ");
            stmt = conn.prepareStatement(builder.toString());
            rs = stmt.executeQuery();
            relBitDtoList.addAll(handleDbResultSet(rs));
        } catch (SQLException e) {
            logger.error("跨数据中心查询数据发生异常", e);
            throw new KDBizException("deserialization bit data fail.");
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return relBitDtoList;
    }

    /**
     * Builds one DTO per row holding the group id, the raw Kryo bytes and the stored signature;
     * deserialization happens later during verification.
     */
    private static List<LicUserRelBitDTO> handleDbResultSet(ResultSet rs) throws SQLException {

        List<LicUserRelBitDTO> batchData = new ArrayList<>(10);
        while (rs.next()) {
            Long groupId = rs.getLong(FIELD_GROUP_ID);
            byte[] bytes = rs.getBytes("fbitmap");
            final LicUserRelBitDTO dto = new LicUserRelBitDTO(groupId, bytes, rs.getString("fsign"));
            batchData.add(dto);
        }

        return batchData;
    }

    /**
     * Each row is deserialized and turned into a digest string made of its indexes joined with no
     * separator, for example {2, 11} becomes "211"; the signing service signs the digests for the
     * given tenant and account and each result must equal the stored fsign. A group whose
     * cardinality exceeds its license total then throws, for example 101 users against a total of
     * 100.
     */
    private static Map<Long, RoaringBitmap> verifySignAndTotal(List<LicUserRelBitDTO> relBitDtoList, String tenantId,
        String accountId) {
        if (relBitDtoList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, String> signParams = new HashMap<>(16);
        for (LicUserRelBitDTO dto : relBitDtoList) {
            final Long groupId = dto.getGroupId();
            dto.setBit(desRoaringBitmapByteArr(dto.getBytes(), accountId, groupId));
            final String digest = Arrays.stream(dto.getBit().toArray()).mapToObj(String::valueOf)
                .collect(Collectors.joining(""));
            signParams.put(String.valueOf(groupId), digest);
        }
        Map<Long, RoaringBitmap> relBitMap = signature(relBitDtoList, signParams, tenantId, accountId);

        for (Entry<Long, RoaringBitmap> entry : relBitMap.entrySet()) {
            final Long groupId = entry.getKey();
            final int total = LicenseServiceHelper.getTotalNumber(groupId);
            if (total < entry.getValue().toArray().length) {
                KDBizException e = new KDBizException(ResManager.loadKDString("重建许可缓存失败，有用户许可分组超过最大许可数量。",
                    "LicenseUserRelEngine_9", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format(
                    "数据中心【%s】，许可分组【%s】重建许可分组缓存时位图中的许可用户超过了许可总数。", accountId, groupId), e);
                throw e;
            }
        }
        return relBitMap;
    }

    /**
     * The service answers with a data object mapping group id text to signature; a missing or
     * blank signature, or one that differs from the stored value, aborts the whole batch, so the
     * result holds every input group or nothing.
     */
    private static Map<Long, RoaringBitmap> signature(List<LicUserRelBitDTO> relBits, Map<String, String> signMap,
        String tenantId, String accountId) {
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        final JSONObject json = generateSignature(signMap, tenantId, accountId);
        final JSONObject data = json.getJSONObject(SIGN_PROP_DATA);
        String sign;

        for (LicUserRelBitDTO dto : relBits) {
            sign = data.getString(String.valueOf(dto.getGroupId()));
            if (StringUtils.isBlank(sign)) {
                KDBizException e = new KDBizException(ResManager.loadKDString("重建许可分组缓存时无法获取签名信息。",
                    "LicenseUserRelEngine_3", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时无法获取签名信息。", accountId,
                    dto.getGroupId()), e);
                throw e;
            }
            if (!sign.equals(dto.getSign())) {
                KDBizException e = new KDBizException(ResManager.loadKDString("有许可信息签名前后不一致，验签失败。",
                    "LicenseUserRelEngine_4", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】许可信息签名前后不一致，验签失败。", accountId,
                    dto.getGroupId()), e);
                throw e;
            }
            result.put(dto.getGroupId(), dto.getBit());
        }
        return result;
    }

    /**
     * Asks another node's rebuild endpoint to rebuild the given groups for an account, sending the
     * ids as JSON with the access token header and ten-second connect and read timeouts. A
     * transport error, an empty response or a false status each become a business exception.
     */
    private static void rebuildLicRelBitCache(Collection<Long> groupIds, String contextPath, String accountId,
        String token) {
        String url = String.format("%skapi/v2/base/license/rebuild?accountId=%s", contextPath,
            accountId);
        Map<String, Object> params = new HashMap<>(1);
        params.put("groupIds", groupIds);
        String value;
        try {
            Map<String, String> header = new HashMap<>(4);
            header.put("Content-type", "application/json");
            header.put("charset", "utf-8");
            header.put("access_token", token);
            value = HttpClientUtils.postjson(url, header, JSON.toJSONString(params), 10000, 10000);
        } catch (Exception e) {
            logger.error(String.format("重建许可缓存失败，数据中心为【%s】，接口地址为【%s】，参数为【%s】.", accountId,
                url, JSON.toJSONString(params)), e);
            throw new KDBizException(ResManager.loadKDString("重建许可缓存失败，请联系管理员。",
                "LicenseUserRelEngine_10", SYSTEM_TYPE, new Object[0]));
        }
        if (StringUtils.isBlank(value)) {
            KDBizException e = new KDBizException(ResManager.loadKDString("重建许可缓存接口异常，请联系管理员。",
                "LicenseUserRelEngine_11", SYSTEM_TYPE, new Object[0]));
            logger.error(String.format(
                "重建许可缓存失败，跨数据中心重建缓存接口返回值为空，数据中心为【%s】，接口地址为【%s】，参数为【%s】.", accountId, url,
                JSON.toJSONString(params)), e);
            throw e;
        }
        JSONObject signJson = JSON.parseObject(value);
        if (!signJson.getBooleanValue(SIGN_PROP_STATUS)) {
            throw new KDBizException(signJson.getString(SIGN_PROP_MSG));
        }
    }

    /**
     * 删除当前分组用户限制缓存
     *
     * @param key
     * @param type
     */
    public static void removeCache(String key, String type) {
        // The version is changed before the field is removed, so a node comparing versions reloads
        // its local copy and does not keep serving the removed group.
        LIC_USER_CACHE.put(type, VERSION, DB.genStringId(""));
        LIC_USER_CACHE.remove(type, key);
    }

    /**
     * 获取当前数据中心的组户关系
     *
     * @param groupId
     * @return
     */
    public static Map<String, List<Integer>> getGroupIndexes(Long groupId, Account account) {

        Map<String, List<Integer>> result = new HashMap<>(1);
        final Map<Long, RoaringBitmap> cache = getLicRelBitFromAccountCache(Collections.singleton(groupId),
            RequestContext.get().getTenantId(), account);
        RoaringBitmap bitmap = cache.get(groupId);
        List<Integer> indexes;
        if (null == bitmap) {
            indexes = Collections.emptyList();
        } else {
            indexes = Arrays.stream(bitmap.toArray()).boxed().collect(Collectors.toList());
        }
        final Map<Long, String> signs = getLicenseGroupSign(Collections.singleton(groupId), account);
        if (signs.isEmpty()) {
            result.put(LicenseUserRelEngine.class.getName(), indexes);
        } else {
            result.put(signs.get(groupId), indexes);
        }

        return result;
    }

    /**
     * Uses the same direct connection to the account's database as the bitmap query but reads only
     * the signature column; groups without a row are absent from the map.
     */
    private static Map<Long, String> getLicenseGroupSign(Collection<Long> groupIds, Account account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> signs = new HashMap<>(10);
        try {
            Properties properties = AccountUtils.getTenantDBInfo(account);
            conn = MCDBUtil.getConnection(account, properties);

            List<String> collect = groupIds.stream().map(String::valueOf).collect(Collectors.toList());
            StringBuilder builder = new StringBuilder();
            builder
                .append("select fgroupid,fsign from T_LIC_GroupBitMap where fgroupid in (");
            builder.append(String.join(",", collect)).append(") ");
            stmt = conn.prepareStatement(builder.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                signs.put(rs.getLong("fgroupid"), rs.getString("fsign"));
            }
        } catch (SQLException e) {
            logger.error("跨数据中心查询数据发生异常", e);
            throw new KDBizException("select license sign fail.");
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return signs;
    }

    /**
     * Fills the node-local cache straight from the current data center's table without checking
     * signatures or totals, so callers get an answer fast while a verified rebuild runs later.
     */
    private static void quickRebuildCurrAccountLocalCacheLicRelBit(Collection<Long> groupIds,
        List<String> groupIdStrs) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        final List<Long> groupIdLs = new ArrayList<>(groupIds);
        final String accountId = RequestContext.get().getAccountId();
        // The local rebuild lock plus the non-empty check below mean that once one caller has
        // filled the local cache, callers that were waiting return without reading the database
        // again.
        try (DLock lock = DLock.createReentrant(String.format("lic_rebuild_Local%s", accountId))) {
            lock.lock();
            Map<String, RoaringBitmap> allBitMap = LicenseBitMapLocalCache.getAllBitMap();
            if (!CollectionUtils.isEmpty(allBitMap)) {
                return;
            }
            Map<Long, RoaringBitmap> bitMap = new HashMap<>(groupIdLs.size());
            SqlBuilder builder = new SqlBuilder();
            // Every row of the table is loaded, not only the requested groups, so the local cache
            // receives all groups the database has.
            builder
                .append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap;");
            final List<LicUserRelBitDTO> relBitDtoList = DB.query(DBRoute.base, builder, rs -> {
                List<LicUserRelBitDTO> batchData = new ArrayList<>(10);
                while (rs.next()) {
                    Long groupId = rs.getLong(FIELD_GROUP_ID);
                    byte[] bytes = rs.getBytes("fbitmap");
                    final LicUserRelBitDTO dto = new LicUserRelBitDTO(groupId, bytes, rs.getString("fsign"));
                    batchData.add(dto);
                }
                return batchData;
            });
            final Map<Long, RoaringBitmap> dbBitData = getRoaringBitmapMapByLicUserRelBitDTO(relBitDtoList);
            if (!dbBitData.isEmpty()) {
                bitMap.putAll(dbBitData);

            }

            groupIdLs.removeAll(dbBitData.keySet());
            // Requested groups with no row get an empty bitmap, so a later local read for them
            // finds an entry instead of null.
            if (!groupIdLs.isEmpty()) {
                // Group IDs that do not have data have no users in the entire environment.
                groupIdLs.forEach(e -> {
                    RoaringBitmap emptyBit = new RoaringBitmap();
                    emptyBit.runOptimize();
                    bitMap.put(e, emptyBit);
                });
            }

            Map<String, RoaringBitmap> cacheData = new HashMap<>(bitMap.size());
            for (Entry<Long, RoaringBitmap> entry : bitMap.entrySet()) {
                cacheData.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            LicenseBitMapLocalCache.putBitMap(cacheData);
        }
    }

    /**
     * Replaces the local layer with the distributed one when their versions differ or the local
     * layer is empty, and returns the bitmaps for the given ids in the same order as groupIdStrs,
     * with null where a group is absent.
     */
    private static List<RoaringBitmap> replaceLocalCache(Map<String, String> allBitMapFromRedisCache,
        List<String> groupIdStrs, String redisType) {
        if (CollectionUtils.isEmpty(allBitMapFromRedisCache) || CollectionUtils.isEmpty(groupIdStrs)) {
            return Collections.emptyList();
        }
        List<RoaringBitmap> cacheValues = new ArrayList<>(16);
        try (DLock dlock = DLock.createReentrant("replaceLocalCache_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            String redisVersion = allBitMapFromRedisCache.get(VERSION);
            String localCacheVersion = LicenseBitMapLocalCache.getVersion();
            logger.debug("LicenseUserRelEngine " + SerializationUtils.toJsonString(allBitMapFromRedisCache));
            if (!StringUtils.equals(redisVersion, localCacheVersion) || null == LicenseBitMapLocalCache
                .getAllBitMap()) {
                LicenseBitMapLocalCache.putAllBitMap(stringMapToRoaringMap(allBitMapFromRedisCache));
                // A distributed map without a VERSION field gets a new version written back, so
                // this node and later readers have a matching, non-null version to compare.
                if (null == redisVersion) {
                    redisVersion = DB.genStringId("");
                    LIC_USER_CACHE.put(redisType, VERSION, redisVersion);
                }
                LicenseBitMapLocalCache.putVersion(redisVersion);
                cacheValues.addAll(LicenseBitMapLocalCache.getBitMap(groupIdStrs));
                logger.debug("LicenseUserRelEngine replace. in " + groupIdStrs + " return " + cacheValues);
            } else {
                cacheValues = LicenseBitMapLocalCache.getBitMap(groupIdStrs);
                logger.debug("LicenseUserRelEngine no replace. in " + groupIdStrs + " return " + cacheValues);
            }
        }
        return cacheValues;
    }

    /**
     * Converts the raw distributed fields into bitmaps; ISO-8859-1 maps each byte value 0 to 255
     * to one character and back, so the Kryo bytes survive being stored as text unchanged. Blank
     * values become empty bitmaps.
     */
    private static Map<String, RoaringBitmap> stringMapToRoaringMap(Map<String, String> allBitMap) {
        if (CollectionUtils.isEmpty(allBitMap)) {
            return Collections.emptyMap();
        }
        Map<String, RoaringBitmap> result = new HashMap<>(allBitMap.size());
        for (Entry<String, String> bitMapFromRedisCache : allBitMap.entrySet()) {
            String value = bitMapFromRedisCache.getValue();
            String groupId = bitMapFromRedisCache.getKey();
            if (VERSION.equals(groupId)) {
                continue;
            }
            if (StringUtils.isBlank(value)) {
                result.put(groupId, new RoaringBitmap());
                continue;
            }
            result.put(groupId,
                desRoaringBitmapByteArr(value.getBytes(StandardCharsets.ISO_8859_1),
                    RequestContext.get().getAccountId(), null));
        }
        return result;
    }

    /**
     * Runs when neither cache layer can answer: the local layer is filled synchronously from the
     * database, then a verified rebuild of the distributed cache is submitted to the pool, and the
     * local values are returned.
     */
    private static List<RoaringBitmap> updateLocalBitMapCache(Collection<Long> groupIds, List<String> groupIdStrs) {
        if (CollectionUtils.isEmpty(groupIds) || CollectionUtils.isEmpty(groupIdStrs)) {
            return Collections.emptyList();
        }
        logger.debug(
            "LicenseUserRelEngine.getCurrLicRelBitByVersionMode.quickRebuildCurrAccountLocalCacheLicRelBit.");
        quickRebuildCurrAccountLocalCacheLicRelBit(groupIds, groupIdStrs);
        logger.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.rebuildCurrAccountLicRelBitTask.");
        THREAD_POOL.submit(rebuildCurrAccountLicRelBitTask(new HashSet<>(groupIds)), RequestContext.get());
        return LicenseBitMapLocalCache.getBitMap(groupIdStrs);
    }

    /**
     * bitmap cache will store on two layer. redis and local cache.
     * please use this method where you can sure the redis cache is not invalidate or exists.
     *
     * @param groupIds
     * @return
     */
    public static Map<Long, RoaringBitmap> getCurrLicRelBitByVersionMode(Collection<Long> groupIds) {
        logger.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode.");
        if (CollectionUtils.isEmpty(groupIds)) {
            // An empty request means all groups listed in the license detail table.
            groupIds = DB.query(DBRoute.base, "select fgroupid from t_lic_licensedetail ", rs -> {
                List<Long> allGroupIds = new ArrayList<>(16);
                while (rs.next()) {
                    allGroupIds.add(rs.getLong(FIELD_GROUP_ID));
                }
                return allGroupIds;
            });
        }
        String bitMapRedisType = LicenseCacheMrg.getType4UserGroupBitMap();
        String redisVersion = (String) LIC_USER_CACHE.get(bitMapRedisType, VERSION);
        String localCacheVersion = LicenseBitMapLocalCache.getVersion();
        logger.debug("LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisVersion : " + redisVersion
                + " localCacheVersion : " + localCacheVersion);
        Map<Long, RoaringBitmap> bitMap = new HashMap<>(groupIds.size());
        List<String> groupIdStrs = groupIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<RoaringBitmap> cacheValues = null;
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            final Map<String, RoaringBitmap> allBitMapFromLocalCache = LicenseBitMapLocalCache.getAllBitMap();
            if (null == allBitMapFromLocalCache) {
                logger.debug(
                        "LicenseUserRelEngine.getCurrLicRelBitByVersionMode. localCache is blank");
                final Map<String, String> allBitMapFromRedisCache = LIC_USER_CACHE.getAll(bitMapRedisType);
                if (CollectionUtils.isEmpty(allBitMapFromRedisCache)) {
                    logger.debug(
                            "LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisCache is blank.");
                    cacheValues = updateLocalBitMapCache(groupIds, groupIdStrs);
                } else {
                    logger.debug(
                            "LicenseUserRelEngine.getCurrLicRelBitByVersionMode.replaceLocalCache");
                    cacheValues = replaceLocalCache(allBitMapFromRedisCache, groupIdStrs, bitMapRedisType);
                }
            } else {
                cacheValues = new ArrayList<>(groupIdStrs.size());
                for (String groupId : groupIdStrs) {
                    cacheValues.add(allBitMapFromLocalCache.get(groupId));
                }
                logger.debug(
                        "LicenseUserRelEngine.getCurrLicRelBitByVersionMode.return loaclCache");
            }
        } else {
            final Map<String, String> allBitMapFromRedisCache = LIC_USER_CACHE.getAll(bitMapRedisType);
            if (CollectionUtils.isEmpty(allBitMapFromRedisCache)) {
                logger.debug(
                        "LicenseUserRelEngine.getCurrLicRelBitByVersionMode. redisCache is blank");
                final Map<String, RoaringBitmap> allBitMapFromLocalCache = LicenseBitMapLocalCache.getAllBitMap();
                if (null == allBitMapFromLocalCache) {
                    logger.debug(
                            "LicenseUserRelEngine.getCurrLicRelBitByVersionMode. localCache is blank");
                    cacheValues = updateLocalBitMapCache(groupIds, groupIdStrs);
                } else {
                    logger.debug(
                            "LicenseUserRelEngine.getCurrLicRelBitByVersionMode.rebuildCurrAccountLicRelBitTask");
                    THREAD_POOL.submit(rebuildCurrAccountLicRelBitTask(new HashSet<>(groupIds)),
                            RequestContext.get());
                    cacheValues = new ArrayList<>(groupIdStrs.size());
                    for (String groupId : groupIdStrs) {
                        cacheValues.add(allBitMapFromLocalCache.get(groupId));
                    }
                }
            } else {
                cacheValues = replaceLocalCache(allBitMapFromRedisCache, groupIdStrs, bitMapRedisType);
            }
        }

        // cacheValues is aligned by position with groupIdStrs, and a missing bitmap becomes an
        // empty one, so every requested group id is a key in the result.
        for (int i = 0; i < groupIdStrs.size(); i++) {
            final Long groupId = Long.valueOf(groupIdStrs.get(i));
            final RoaringBitmap bit = cacheValues.get(i);
            if (null != bit) {
                bitMap.put(groupId, bit);
            } else {
                bitMap.put(groupId, new RoaringBitmap());
            }
        }
        return bitMap;
    }

    /**
     * The id query runs on the calling thread; only the rebuild itself is deferred. The task
     * rebuilds every group present in the bitmap table, not the passed set, and no task is
     * returned when the table has no rows.
     */
    private static Callable<Map<Long, RoaringBitmap>> rebuildCurrAccountLicRelBitTask(Set<Long> groupIds) {
        final Set<Long> groupIdLs = DB.query(DBRoute.base,
            "select fgroupid from T_LIC_GroupBitMap;",
            new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> result = new HashSet<>(16);
                    while (rs.next()) {
                        result.add(rs.getLong(FIELD_GROUP_ID));
                    }
                    return result;
                }
            });

        if (CollectionUtils.isEmpty(groupIdLs)) {
            return null;
        }

        return () -> rebuildCurrAccountLicRelBit(groupIdLs);
    }

    /**
     * 获取用户从当前数据库
     *
     * @param groupIds
     * @return
     */
    public static Map<Long, RoaringBitmap> getLicRelBitFromCurrAccount(Collection<Long> groupIds) {
        String type = LicenseCacheMrg.getType4UserGroupBitMap();
        final Map<Long, RoaringBitmap> bitMap = getLicRelBitFromCache(groupIds, type,
            RequestContext.get().getAccountId());
        Set<Long> notExistGroupIds = new HashSet<>(groupIds);
        notExistGroupIds.removeAll(bitMap.keySet());
        if (notExistGroupIds.isEmpty()) {
            return bitMap;
        }
        bitMap.putAll(rebuildCurrAccountLicRelBit(notExistGroupIds));
        return bitMap;
    }

    public static Map<Long, RoaringBitmap> rebuildCurrAccountLicRelBit(Set<Long> groupIds) {
        return rebuildCurrAccountLicRelBit(groupIds, false);
    }

    /**
     * 重新从数据库中获取组户关系并加载到缓存中
     *
     * @return
     */
    public static Map<Long, RoaringBitmap> rebuildCurrAccountLicRelBit(Set<Long> groupIds, boolean isUpdating) {
        final String accountId = RequestContext.get().getAccountId();
        String key = String.format("lic_rebuild_%s", accountId);
        String[] idArr = groupIds.stream().map(String::valueOf).toArray(String[]::new);
        LIC_USER_CACHE.addToSet(key, idArr);
        final DLock lock = DLock.createReentrant(getLicUnifiedLockKey(accountId));
        lock.lock();
        try {
            String type = LicenseCacheMrg.getType4UserGroupBitMap();
            Map<Long, RoaringBitmap> bitMap = getLicRelBitFromCache(groupIds, type, accountId);
            // The cache read leaves out blank entries, so equal sizes mean every requested group
            // is cached; the version is then only created if it is blank, so the fields keep their
            // current version.
            if (groupIds.size() == bitMap.size()) {
                String version = (String) LIC_USER_CACHE.get(type, VERSION);
                if (StringUtils.isBlank(version)) {
                    LIC_USER_CACHE.put(type, VERSION, DB.genStringId(""));
                }
                return bitMap;
            }

            // Removing cached ids changes the caller's set, leaving only the groups that were not
            // in the cache.
            groupIds.removeAll(bitMap.keySet());
            Set<Long> needRebuildCacheGroupIds = new HashSet<>(groupIds);

            // 需要重建的组id
            String[] cacheIds = LIC_USER_CACHE.getSetValues(key);
            // Ids queued by other callers in the rebuild set are merged in, so one database read
            // covers them; only the ids read here are removed from the set after success.
            if (null != cacheIds && cacheIds.length > 0) {
                needRebuildCacheGroupIds.addAll(
                    Arrays.stream(cacheIds).mapToLong(Long::parseLong).boxed().collect(Collectors.toList()));
            }
            Map<Long, RoaringBitmap> dbBitData = getLicRelBitMapFromDbByGroupIds(needRebuildCacheGroupIds, false,
                isUpdating);

            Map<Long, RoaringBitmap> cacheMap = compensateCache(needRebuildCacheGroupIds, dbBitData);
            groupIds.forEach(e -> {
                bitMap.put(e, cacheMap.get(e));
            });

            if (null != cacheIds && cacheIds.length > 0) {
                LIC_USER_CACHE.removeSetValues(key, cacheIds);
            }
            LicenseCache.clearCircuitBreaker("bitMap");
            return bitMap;
        } catch (Exception e) {
            logger.error("bitMapCircuitBreaker.please check error message and updateLicense.", e);
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString(
                "重建许可位图缓存失败，详情请查看monitor日志，关键字：bitMapCircuitBreaker。",
                "LicenseUserRelEngine_12", SYSTEM_TYPE, new Object[0]));

            appLogInfo.setOpName(ResManager.loadKDString("重建许可位图", "LicenseUserRelEngine_13", SYSTEM_TYPE, new Object[0]));

            LogServiceHelper.addLog(appLogInfo);

            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "bitMap", "DATA_LOADED");

            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the account-typed variant, found and empty bitmaps are written in one cache update,
     * and the version is renewed once; the passed set loses the ids the database had.
     */
    private static Map<Long, RoaringBitmap> compensateCache(Set<Long> notExistGroupIds,
        Map<Long, RoaringBitmap> dbBitData) {

        String type = LicenseCacheMrg.getType4UserGroupBitMap();
        Map<Long, RoaringBitmap> bitMap = new HashMap<>(notExistGroupIds.size());
        if (!dbBitData.isEmpty()) {
            bitMap.putAll(dbBitData);
        }
        notExistGroupIds.removeAll(dbBitData.keySet());
        if (!notExistGroupIds.isEmpty()) {
            // The check is passed and the number of users in the cache is 0.
            notExistGroupIds.forEach(e -> {
                RoaringBitmap emptyBit = new RoaringBitmap();
                emptyBit.runOptimize();
                bitMap.put(e, emptyBit);
            });
        }

        updateCache(bitMap, type);
        return bitMap;
    }

    /**
     * noVerifySignAndTotal skips signing and total checks and returns plain deserialized bitmaps;
     * otherwise verification runs with the same snapshot restore and single retry as the
     * cross-account reader.
     */
    private static Map<Long, RoaringBitmap> getLicRelBitMapFromDbByGroupIds(Collection<Long> groupIds,
        boolean noVerifySignAndTotal, boolean isUpdating) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return new HashMap<>(0);
        }
        SqlBuilder builder = new SqlBuilder();
        builder
            .append("select fgroupid,fbitmap,fsign from T_LIC_GroupBitMap where");
        builder.appendIn(FIELD_GROUP_ID, groupIds.toArray());

        List<LicUserRelBitDTO> relBitDtoList = DB.query(DBRoute.base, builder, rs -> {
            List<LicUserRelBitDTO> batchData = new ArrayList<>(10);
            while (rs.next()) {
                Long groupId = rs.getLong(FIELD_GROUP_ID);
                byte[] bytes = rs.getBytes("fbitmap");
                final LicUserRelBitDTO dto = new LicUserRelBitDTO(groupId, bytes, rs.getString("fsign"));
                batchData.add(dto);
            }
            return batchData;
        });
        if (noVerifySignAndTotal) {
            return getRoaringBitmapMapByLicUserRelBitDTO(relBitDtoList);
        }
        Map<Long, RoaringBitmap> groupBitMap = null;
        boolean isNeedUpdate = false;
        try {
            groupBitMap = verifySignAndTotal(relBitDtoList, isUpdating);
        } catch (Exception e) {
            logger.error("存在分组校验异常", e);
            isNeedUpdate = true;
            if (LicenseCache.isUpdateLicByBitMap()) {
                throw e;
            }
        }

        if (isNeedUpdate) {
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            DynamicObject[] snapshots = BusinessDataServiceHelper.load(ENTITY_SNAPSHOT,
                "data, snapshottype",
                null);
            if (snapshots == null || snapshots.length == 0) {
                downloadAndUpdateLic(true, licenseSyncLog);
                // 再读取一次快照
                snapshots = BusinessDataServiceHelper.load(ENTITY_SNAPSHOT,
                    "data, snapshottype",
                    null);
            }
            Arrays.sort(snapshots, (o1, o2) -> {
                int type1 = Integer.parseInt(o1.getString("snapshottype"));
                int type2 = Integer.parseInt(o2.getString("snapshottype"));
                return type1 - type2;
            });
            String data = snapshots[snapshots.length - 1].getString("data");
            DLock dlock = DLock.createReentrant("lic_snapshot_restore");
            try (DLock dLock = dlock) {
                dlock.lock();
                if (!LicenseCache.isUpdateLicByBitMap()) {
                    LicenseSnapshotEngine.restoreSnap(data, true);
                    LIC_USER_CACHE.put(LicenseCacheMrg.getUpdateLicByBitMapType(), "DATA_LOADED");
                }
            }
            // The same builder is reused so the second read sees the rows as they stand after the
            // snapshot restore.
            relBitDtoList = DB.query(DBRoute.base, builder, rs -> {
                List<LicUserRelBitDTO> batchData = new ArrayList<>(10);
                while (rs.next()) {
                    Long groupId = rs.getLong(FIELD_GROUP_ID);
                    byte[] bytes = rs.getBytes("fbitmap");
                    final LicUserRelBitDTO dto = new LicUserRelBitDTO(groupId, bytes, rs.getString("fsign"));
                    batchData.add(dto);
                }
                return batchData;
            });
            groupBitMap = verifySignAndTotal(relBitDtoList, isUpdating);
        }
        return groupBitMap;
    }

    /**
     * Download errors are logged and treated as a failed update, so the caller always receives a
     * business exception rather than the original error; the sync log gets a fixed operator id
     * whether or not the update succeeded.
     */
    private static void downloadAndUpdateLic(boolean isHighAvailabilityMode, LicenseSyncLog licenseSyncLog) {
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean updateLicenseResult = false;
        try {
            updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog,
                isHighAvailabilityMode);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        if (null != licenseSyncLog) {
            licenseSyncLog.setOperator(-10000L);
        }
        if (!updateLicenseResult) {
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", SYSTEM_TYPE,
                new Object[0]));
        }
    }

    /**
     * Used only on paths that skip verification; null entries are skipped and a row whose bytes
     * cannot be read aborts with a deserialization exception.
     */
    private static Map<Long, RoaringBitmap> getRoaringBitmapMapByLicUserRelBitDTO(List<LicUserRelBitDTO> relBitDtoList) {
        if (relBitDtoList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        for (LicUserRelBitDTO dto : relBitDtoList) {
            if (null == dto) {
                continue;
            }
            result.put(dto.getGroupId(), desRoaringBitmapByteArr(dto.getBytes(), null, null));
        }
        return result;
    }

    /**
     * Works like the cross-account variant but on the current data center, choosing the signing
     * scheme by isUpdating; the error log also records the total and the assigned count.
     */
    private static Map<Long, RoaringBitmap> verifySignAndTotal(List<LicUserRelBitDTO> relBitDtoList,
        boolean isUpdating) {
        if (relBitDtoList.isEmpty()) {
            return new HashMap<>(0);
        }

        final String accountId = RequestContext.get().getAccountId();
        Map<String, String> signMap = new HashMap<>(relBitDtoList.size());
        for (LicUserRelBitDTO dto : relBitDtoList) {
            final Long groupId = dto.getGroupId();
            dto.setBit(desRoaringBitmapByteArr(dto.getBytes(), accountId, groupId));
            final String digest = Arrays.stream(dto.getBit().toArray()).mapToObj(String::valueOf)
                .collect(Collectors.joining(""));
            signMap.put(groupId.toString(), digest);
        }
        Map<Long, RoaringBitmap> relBitMap = signature(relBitDtoList, signMap, isUpdating);

        for (Entry<Long, RoaringBitmap> entry : relBitMap.entrySet()) {
            final Long groupId = entry.getKey();
            final int total = LicenseServiceHelper.getTotalNumber(groupId);
            int assignCount = entry.getValue().toArray().length;
            if (total < assignCount) {
                KDBizException e = new KDBizException(ResManager.loadKDString("重建许可缓存失败，有用户许可分组超过最大许可数量。",
                    "LicenseUserRelEngine_9", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时位图中的许可用户超过了许可总数。" +
                        "totalCount【%s】，assignCount【%s】",
                    accountId, groupId, total, assignCount), e);
                throw e;
            }
        }
        return relBitMap;
    }

    /**
     * After every group has matched its signature, the update-by-bitmap marker is removed, so a
     * later verification failure may again trigger a snapshot restore.
     */
    private static Map<Long, RoaringBitmap> signature(List<LicUserRelBitDTO> relBits, Map<String, String> signMap,
        boolean isUpdating) {
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        final JSONObject data = generateSignature(signMap, isUpdating);
        final String accountId = RequestContext.get().getAccountId();
        String sign;

        for (LicUserRelBitDTO dto : relBits) {
            sign = data.getString(String.valueOf(dto.getGroupId()));
            if (StringUtils.isBlank(sign)) {
                KDBizException e = new KDBizException(ResManager.loadKDString("重建许可分组缓存时无法获取签名信息。",
                    "LicenseUserRelEngine_3", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】重建许可分组缓存时无法获取签名信息。", accountId,
                    dto.getGroupId()), e);
                throw e;
            }
            if (!sign.equals(dto.getSign())) {
                KDBizException e = new KDBizException(ResManager.loadKDString("有许可信息签名前后不一致，验签失败。",
                    "LicenseUserRelEngine_4", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】许可信息签名前后不一致，验签失败。", accountId,
                    dto.getGroupId()), e);
                throw e;
            }
            result.put(dto.getGroupId(), dto.getBit());
        }

        LIC_USER_CACHE.removeType(LicenseCacheMrg.getUpdateLicByBitMapType());

        return result;
    }

    /**
     * 从指定名称空间下获取许可和用户的关联关系
     *
     * @param groupIds
     * @param type
     * @return
     */
    private static Map<Long, RoaringBitmap> getLicRelBitFromCache(Collection<Long> groupIds, String type,
        String accountId) {
        Map<Long, RoaringBitmap> bitMap = new HashMap<>(groupIds.size());
        String[] keys = groupIds.stream().map(String::valueOf).toArray(String[]::new);
        List<String> cacheValues = LIC_USER_CACHE.get(type, keys);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (StringUtils.equals(VERSION, key)) {
                continue;
            }
            Long groupId = Long.valueOf(key);
            String value = cacheValues.get(i);
            if (StringUtils.isNotBlank(value)) {
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                RoaringBitmap bit = desRoaringBitmapByteArr(bytes, accountId, groupId);
                bitMap.put(groupId, bit);
            }
        }
        return bitMap;
    }

    /**
     * 将位图写入缓存并更新位图版本
     *
     * @param bitMap
     * @param type
     */
    private static void updateCache(Map<Long, RoaringBitmap> bitMap, String type) {
        // handle cache
        Map<String, String> cacheData = new HashMap<>(bitMap.size());
        for (Entry<Long, RoaringBitmap> entry : bitMap.entrySet()) {
            byte[] bytes = serRoaringBitmap(entry.getValue());
            cacheData.put(String.valueOf(entry.getKey()), new String(bytes, StandardCharsets.ISO_8859_1));
        }

        LIC_USER_CACHE.put(type, cacheData, Integer.MAX_VALUE, TimeUnit.DAYS);
        LIC_USER_CACHE.put(type, VERSION, DB.genStringId(""));
    }

    /*
     * 组户关系修改时统一使用的锁
     */
    private static String getLicUnifiedLockKey(String accountId) {
        return String.format("lic_modify_%s", accountId);
    }

    /**
     * 重置当前数据中心
     *
     * @param currAccountLicUserRelMap
     */
    public static void resetCurrAccountLicUserRelBit(Map<Long, List<Integer>> currAccountLicUserRelMap) {
        resetCurrAccountLicUserRelBit(currAccountLicUserRelMap, false);
    }

    /**
     * 重置当前数据中心
     *
     * @param currAccountLicUserRelMap
     */
    public static void resetCurrAccountLicUserRelBit(Map<Long, List<Integer>> currAccountLicUserRelMap,
        boolean isUpdating) {
        if (currAccountLicUserRelMap.isEmpty()) {
            logger.debug(
                "LicenseUserRelEngine.resetCurrAccountLicUserRelBit. remove LicenseCacheMrg.getType4UserGroupBitMap()|LicenseCacheMrg.getCurrBitMapVersionType()");
            DB.execute(DBRoute.base, DELETE_SQL);
            LIC_USER_CACHE.removeType(LicenseCacheMrg.getType4UserGroupBitMap());
            return;
        }
        List<LicUserRelInfo> userRelInfos = generateLicUserRelInfo(currAccountLicUserRelMap, isUpdating);
        final String lockKey = getLicUnifiedLockKey(RequestContext.get().getAccountId());
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Date now = TimeServiceHelper.now();
            List<Object[]> params = new ArrayList<>(userRelInfos.size());
            userRelInfos.forEach(e -> params
                .add(new Object[] {DB.genGlobalLongId(), e.groupId, e.bytes, e.sign, now}));

            try (TXHandle tx = TX.required("save_or_update_lic_rel_bit_tx")) {
                try {
                    // 清空数据
                    DB.execute(DBRoute.base, DELETE_SQL);
                    // 保存数据
                    DB.executeBatch(DBRoute.base, INSERT_SQL, params);
                    // 清空缓存
                    LIC_USER_CACHE.removeType(LicenseCacheMrg.getType4UserGroupBitMap());
                    logger.debug(
                        "LicenseUserRelEngine.resetCurrAccountLicUserRelBit. remove LicenseCacheMrg.getType4UserGroupBitMap()|LicenseCacheMrg.getCurrBitMapVersionType()");
                    // 重建缓存
                    rebuildCurrAccountLicRelBit(currAccountLicUserRelMap.keySet(), isUpdating);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("存储位图信息异常", e);
                    throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。",
                        "LicenseUserRelEngine_0", SYSTEM_TYPE, new Object[0]));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Duplicate indexes in a list collapse in the bitmap; the digest is built from the bitmap, not
     * the list, so [3, 1, 3] is signed as "13". A missing signature for any group aborts the whole
     * batch.
     */
    private static List<LicUserRelInfo> generateLicUserRelInfo(Map<Long, List<Integer>> licUserRelMap,
        boolean isUpdating) {
        Map<String, String> signMap = new HashMap<>(licUserRelMap.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(licUserRelMap.size());
        for (Entry<Long, List<Integer>> entry : licUserRelMap.entrySet()) {
            int[] userIndexes = entry.getValue().stream().mapToInt(v -> v).toArray();
            RoaringBitmap bit = RoaringBitmap.bitmapOf(userIndexes);
            bit.runOptimize();
            byte[] bytes = serRoaringBitmap(bit);
            licUserRelInfos.add(new LicUserRelInfo(entry.getKey(), bytes));
            final String digest = Arrays.stream(bit.toArray())
                .mapToObj(String::valueOf)
                .collect(Collectors.joining(""));
            signMap.put(String.valueOf(entry.getKey()), digest);
        }

        final JSONObject data = generateSignature(signMap, isUpdating);
        String sign;
        for (LicUserRelInfo info : licUserRelInfos) {
            sign = data.getString(String.valueOf(info.groupId));
            if (StringUtils.isBlank(sign)) {
                KDBizException e = new KDBizException(ResManager.loadKDString("许可分组加签失败。",
                    "LicenseUserRelEngine_5", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("数据中心【%s】，许可分组【%s】验签失败：",
                    RequestContext.get().getAccountId(), info.groupId), e);
                throw e;
            }
            info.sign = sign;
        }
        return licUserRelInfos;
    }

    /**
     * 清除一个组的组户关系
     *
     * @param groupIds
     */
    public static void clearLicUserGroup(Collection<Long> groupIds) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        List<LicUserRelInfo> userRelInfos = generateEmptyLicRelBits(groupIds, false);
        final String lockKey = getLicUnifiedLockKey(RequestContext.get().getAccountId());
        DLock lock = DLock.createReentrant(lockKey);

        lock.lock();
        try {
            Date now = TimeServiceHelper.now();

            List<Object[]> params = new ArrayList<>(userRelInfos.size());
            userRelInfos.forEach(info -> params
                .add(new Object[] { info.bytes, info.sign, now, info.groupId }));

            try (TXHandle tx = TX.required("save_or_update_lic_rel_bit_tx")) {
                try {
                    // 保存数据
                    DB.executeBatch(DBRoute.base, UPDATE_SQL, params);
                    String[] keys = groupIds.stream().map(String::valueOf).toArray(String[]::new);
                    LIC_USER_CACHE.remove(LicenseCacheMrg.getType4UserGroupBitMap(), keys);
                    // 更新位图版本
                    LIC_USER_CACHE.put(LicenseCacheMrg.getType4UserGroupBitMap(), VERSION, DB.genStringId(""));
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("存储位图信息异常", e);
                    throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。",
                        "LicenseUserRelEngine_0", SYSTEM_TYPE, new Object[0]));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * All groups share one serialized empty bitmap, and the digest of an empty bitmap is the empty
     * string, matching what verification computes for an empty row.
     */
    private static List<LicUserRelInfo> generateEmptyLicRelBits(Collection<Long> groupIds,
        boolean isUpdating) {
        Map<String, String> signMap = new HashMap<>(groupIds.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(groupIds.size());
        RoaringBitmap bit = new RoaringBitmap();
        bit.runOptimize();
        byte[] bytes = serRoaringBitmap(bit);

        for (Long groupId : groupIds) {
            licUserRelInfos.add(new LicUserRelInfo(groupId, bytes));
            signMap.put(String.valueOf(groupId), "");
        }

        final JSONObject data = generateSignature(signMap, isUpdating);
        String sign;
        for (LicUserRelInfo info : licUserRelInfos) {
            sign = data.getString(String.valueOf(info.groupId));
            if (StringUtils.isBlank(sign)) {
                KDBizException e = new KDBizException(ResManager.loadKDString("许可分组加签失败。",
                    "LicenseUserRelEngine_5", SYSTEM_TYPE, new Object[0]));
                logger.error(String.format("清除许可分组信息时，许可分组【%s】加签失败：", info.groupId), e);
                throw e;
            }
            info.sign = sign;
        }
        return licUserRelInfos;
    }

    /**
     * 批量删除组户关系</br>
     * map中，每个列袁数据代表的移除用户索引，如果用户的位图索引在这里面，就要从group的关系中移除
     *
     * @param licUserRelMap
     */
    public static List<Long> removeLicUserGroup(Map<Long, List<Integer>> licUserRelMap) {
        if (CollectionUtils.isEmpty(licUserRelMap)) {
            return Collections.emptyList();
        }
        final String lockKey = getLicUnifiedLockKey(RequestContext.get().getAccountId());
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Set<Long> groupIds = licUserRelMap.keySet();
            Map<Long, RoaringBitmap> relBitMap = getLicRelBitFromCurrAccount(groupIds);
            List<LicUserRelInfo> userRelInfos = serializeAndSignature(licUserRelMap, relBitMap, false, false);
            Date now = TimeServiceHelper.now();
            // 记录移除成功的数据
            List<Long> successList = new ArrayList<>(licUserRelMap.size());
            // 传递给sql的参数
            List<Object[]> params = new ArrayList<>(licUserRelMap.size());
            // 移除处理成功的数据
            Iterator<LicUserRelInfo> iterator = userRelInfos.iterator();
            while (iterator.hasNext()) {
                LicUserRelInfo relInfo = iterator.next();
                if (StringUtils.isNotBlank(relInfo.sign)) {
                    params.add(new Object[] {relInfo.bytes, relInfo.sign, now, relInfo.groupId});
                    successList.add(relInfo.groupId);
                    iterator.remove(); // 修改信息时就不需要了，删除这部分数据
                }
            }

            // All requested group ids are passed so their cache fields are dropped and rebuilt,
            // including groups whose row was not updated.
            execute(licUserRelMap.keySet(), UPDATE_SQL, params);
            // 管控日志记录
            writeLicAssignLog(userRelInfos, licUserRelMap, now);
            return successList;
        } finally {
            lock.unlock();
        }
    }

    public static List<Long> addLicUserGroup(Map<Long, List<Integer>> licUserRelMap) {
        return addLicUserGroup(licUserRelMap, false);
    }

    /**
     * 批量添加组户关系</br>
     * 将map中的索引加入到位图中
     *
     * @param licUserRelMap
     */
    public static List<Long> addLicUserGroup(Map<Long, List<Integer>> licUserRelMap,
        boolean isUpdating) {
        if (CollectionUtils.isEmpty(licUserRelMap)) {
            return Collections.emptyList();
        }
        final String lockKey = getLicUnifiedLockKey(RequestContext.get().getAccountId());
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Set<Long> groupIds = licUserRelMap.keySet();
            Map<Long, RoaringBitmap> relBitMap = getLicRelBitFromCurrAccount(groupIds);
            List<LicUserRelInfo> userRelInfos = serializeAndSignature(licUserRelMap, relBitMap, true, isUpdating);
            Set<Long> updateGroupIds = getGroupIdFromBitTable(groupIds);

            List<Object[]> insertParams = new ArrayList<>(licUserRelMap.size());
            List<Object[]> updateParams = new ArrayList<>(licUserRelMap.size());
            Date now = TimeServiceHelper.now();
            List<Long> insertGroupIds = new ArrayList<>(10);
            List<Long> successList = new ArrayList<>(licUserRelMap.size());
            Iterator<LicUserRelInfo> iterator = userRelInfos.iterator();
            while (iterator.hasNext()) {
                LicUserRelInfo relInfo = iterator.next();
                if (StringUtils.isBlank(relInfo.sign)) {
                    continue;
                }
                if (updateGroupIds.contains(relInfo.groupId)) {
                    updateParams.add(new Object[] {relInfo.bytes, relInfo.sign, now, relInfo.groupId});
                } else {
                    insertParams.add(new Object[] {DB.genGlobalLongId(), relInfo.groupId, relInfo.bytes,
                        relInfo.sign, now});
                    insertGroupIds.add(relInfo.groupId);
                }
                successList.add(relInfo.groupId);
                iterator.remove();  // 修改信息时就不需要了，删除这部分数据（add行为）
            }
            execute(updateGroupIds, UPDATE_SQL, updateParams);
            execute(insertGroupIds, INSERT_SQL, insertParams);
            writeLicAssignLog(userRelInfos, licUserRelMap, now);
            return successList;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tells which groups already have a row, which decides update versus insert in the add path.
     */
    private static Set<Long> getGroupIdFromBitTable(Set<Long> groupIds) {
        SqlBuilder builder = new SqlBuilder();
        builder
            .append("select fgroupid from T_LIC_GroupBitMap where")
            .appendIn(FIELD_GROUP_ID, groupIds.toArray());
        return DB.query(DBRoute.base, builder, rs -> {
            Set<Long> result = new HashSet<>(10);
            while (rs.next()) {
                result.add(rs.getLong(FIELD_GROUP_ID));
            }
            return result;
        });
    }

    /**
     * The bitmaps in relBitMap are changed in place. For add, the indexes are ORed in; for remove,
     * they are subtracted with andNot, for example {1, 2, 3} minus [2] gives {1, 3} and digest
     * "13". A signature is null when the service returns none for that group, which callers treat
     * as failure.
     */
    private static List<LicUserRelInfo> serializeAndSignature(Map<Long, List<Integer>> licUserRelMap,
        Map<Long, RoaringBitmap> relBitMap, boolean isAdd, boolean isUpdating) {
        Map<String, String> signMap = new HashMap<>(licUserRelMap.size());
        List<LicUserRelInfo> licUserRelInfos = new ArrayList<>(licUserRelMap.size());
        for (Entry<Long, List<Integer>> entry : licUserRelMap.entrySet()) {
            int[] userIndexes = entry.getValue().stream().mapToInt(v -> v).toArray();
            Long groupId = entry.getKey();
            RoaringBitmap bitmap = relBitMap.get(groupId);
            if (isAdd) {
                bitmap.add(userIndexes);
            } else {
                RoaringBitmap bit = RoaringBitmap.bitmapOf(userIndexes);
                bit.runOptimize();
                bitmap.andNot(bit);
            }
            bitmap.runOptimize();
            byte[] bytes = serRoaringBitmap(bitmap);
            // 待写入数据库的位图
            licUserRelInfos.add(new LicUserRelInfo(groupId, bytes));
            // 组用户计算后的位图索引拼接串，待进行签名
            final String digest = Arrays.stream(bitmap.toArray())
                .mapToObj(String::valueOf)
                .collect(Collectors.joining(""));
            signMap.put(String.valueOf(groupId), digest);
        }

        final JSONObject data = generateSignature(signMap, isUpdating);
        licUserRelInfos.forEach(relInfo -> relInfo.sign = data.getString(String.valueOf(relInfo.groupId)));
        return licUserRelInfos;
    }

    /**
     * Signs with the tenant and account given, for reading other data centers, and returns the
     * whole response object; callers take its data part. A failed response uses the service
     * description as the message when there is one.
     */
    private static JSONObject generateSignature(Map<String, String> signMap, String tenantId, String accountId) {
        final JSONObject signJson = PermissionServiceHelper.generateSignature(signMap, tenantId, accountId);
        if (Boolean.TRUE.equals(signJson.getBoolean(SIGN_PROP_SUCCESS))) {
            if (signJson.containsKey(SIGN_PROP_DATA)) {
                return signJson;
            }
            KDBizException e = new KDBizException(ResManager.loadKDString("许可签名数据不存在。",
                "LicenseUserRelEngine_8", SYSTEM_TYPE, new Object[0]));
            logger.error(String.format("数据中心【%s】许可签名数据DATA不存在...", accountId), e);
            throw e;
        }

        String msg = signJson.getString(SIGN_PROP_DES);
        KDBizException e;
        if (StringUtils.isBlank(msg)) {
            e = new KDBizException(ResManager.loadKDString("许可加签功能未实现。",
                "LicenseUserRelEngine_7", SYSTEM_TYPE, new Object[0]));
        } else {
            e = new KDBizException(msg);
        }
        logger.error(String.format("数据中心【%s】许可加签失败...", accountId), e);
        throw e;
    }

    private static JSONObject generateSignature(Map<String, String> signMap, boolean isUpdating) {
        // 使用指定的加签服务
        JSONObject signJson = null;
        // While updating, the signing scheme is looked up by number and the service is called with
        // its id; when that row is absent no call is made, signJson stays null and the
        // not-implemented error is thrown.
        if (isUpdating) {
            String sql =
                "select fid from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE' ";
            try (DataSet data = DB.queryDataSet("queryLicenseScheme", DBRoute.base, sql)) {
                if (data != null && !data.isEmpty()) {
                    Long schemeId = data.next().getLong("fid");
                    signJson = PermissionServiceHelper.generateSignature(signMap, schemeId.longValue());
                }
            }
        } else {
            signJson = PermissionServiceHelper.generateSignature(signMap, SIGN_SCHEME_NUMBER);
        }
        if (null == signJson) {
            throw new KDBizException(ResManager.loadKDString("许可加签功能未实现。",
                "LicenseUserRelEngine_7", SYSTEM_TYPE, new Object[0]));
        }
        final String accountId = RequestContext.get().getAccountId();
        // Only the data object is returned, mapping group id text to signature.
        if (signJson.getBooleanValue(SIGN_PROP_SUCCESS)) {
            JSONObject data = signJson.getJSONObject(SIGN_PROP_DATA);
            if (Objects.nonNull(data)) {
                return data;
            }
            KDBizException e = new KDBizException(ResManager.loadKDString("许可签名数据不存在。",
                "LicenseUserRelEngine_8", SYSTEM_TYPE, new Object[0]));
            logger.error(String.format("数据中心【%s】许可签名数据DATA不存在...", accountId), e);
            throw e;
        }

        String msg = signJson.getString(SIGN_PROP_DES);
        KDBizException e;
        if (StringUtils.isBlank(msg)) {
            e = new KDBizException(ResManager.loadKDString("许可加签功能未实现。",
                "LicenseUserRelEngine_7", SYSTEM_TYPE, new Object[0]));
        } else {
            e = new KDBizException(msg);
        }
        logger.error(String.format("数据中心【%s】许可加签失败...", accountId), e);
        throw e;
    }

    /**
     * Writes one assignment log per user index of each group whose signing failed, using the
     * signing-failure message; user ids come from the index table, and an index with no row gets a
     * null user id.
     */
    private static void writeLicAssignLog(List<LicUserRelInfo> licUserRelInfos,
        Map<Long, List<Integer>> licUserRelMap,
        Date now) {
        if (CollectionUtils.isEmpty(licUserRelInfos)) {
            return;
        }
        List<Integer> userIndexes = new ArrayList<>(10);
        licUserRelInfos.forEach(e -> {
            userIndexes.addAll(licUserRelMap.get(e.groupId));
        });
        Map<Integer, Long> indexIdMap = getUserIdByIndexes(userIndexes);
        Long loginUserId = RequestContext.get().getCurrUserId();

        String msg = ResManager.loadKDString("许可分组加签失败。", "LicenseUserRelEngine_5",
            SYSTEM_TYPE, new Object[0]);

        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        for (LicUserRelInfo info : licUserRelInfos) {
            List<Integer> indexes = licUserRelMap.get(info.groupId);
            if (CollectionUtils.isEmpty(indexes)) {
                continue;
            }

            for (Integer index : indexes) {
                licenseAssignLogs
                    .add(new LicenseAssignLog(now, loginUserId, indexIdMap.get(index), msg, 4, 1,
                        info.groupId, false));
            }

            // The flush check runs after each whole group, so a batch can exceed 10000: groups of
            // 9000 and 5000 indexes are sent together as 14000.
            if (licenseAssignLogs.size() >= 10000) {
                service.addAssignLogs(licenseAssignLogs);
                licenseAssignLogs.clear();
            }
        }

        if (!licenseAssignLogs.isEmpty()) {
            service.addAssignLogs(licenseAssignLogs);
        }
    }

    /**
     * The batch write, the cache drop and the verified rebuild share one transaction, so a rebuild
     * that rejects the just-written signatures rolls back the write too. An empty parameter list
     * does nothing, leaving the cache as it was.
     */
    private static void execute(Collection<Long> groupIds, String sql, List<Object[]> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        try (TXHandle tx = TX.required("save_or_update_lic_rel_bit_tx")) {
            try {
                // 保存数据
                DB.executeBatch(DBRoute.base, sql, params);
                String type = LicenseCacheMrg.getType4UserGroupBitMap();
                String[] keys = groupIds.stream().map(String::valueOf).toArray(String[]::new);
                LIC_USER_CACHE.remove(type, keys);
                // Reconstruct the cache
                rebuildCurrAccountLicRelBit(new HashSet(groupIds));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("存储位图信息异常", e);
                throw new KDBizException(ResManager.loadKDString("存储许可关系位图信息异常，请联系管理员。",
                    "LicenseUserRelEngine_0", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    /**
     * Maps each bitmap index to the user id stored with it in the current data center; indexes
     * without a row are absent from the map.
     */
    private static Map<Integer, Long> getUserIdByIndexes(List<Integer> userIndexes) {
        if (CollectionUtils.isEmpty(userIndexes)) {
            return Collections.emptyMap();
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, FBitMapIndex from t_lic_userbitmapindex where");
        builder.appendIn("FBitMapIndex", userIndexes.toArray());

        return DB.query(DBRoute.base, builder, rs -> {
            Map<Integer, Long> userMap = new HashMap<>(16);
            while (rs.next()) {
                userMap.put(rs.getInt("FBitMapIndex"), rs.getLong("fid"));
            }
            return userMap;
        });
    }

    /**
     * 序列化bitmap对象
     *
     * @param bitmap
     * @return
     */
    private static byte[] serRoaringBitmap(RoaringBitmap bitmap) {
        final Kryo kryo = KRYO_POOL.obtain();
        // The output starts with a 1024-byte buffer and a maximum of -1, meaning it grows without
        // limit, so large bitmaps still serialize.
        try (final Output output = new Output(1024, -1)) {
            kryo.writeObjectOrNull(output, bitmap, bitmap.getClass());
            output.flush();
            return output.toBytes();
        } catch (Exception e) {
            logger.error("序列化RoaringBitmap时遇到异常。", e);
            throw new KDBizException(ResManager.loadKDString("序列化用户许可数据失败，请联系管理员。",
                "LicenseUserRelEngine_1", SYSTEM_TYPE, new Object[0]));
        } finally {
            KRYO_POOL.free(kryo);
        }
    }

    /**
     * A null byte array leaves the input without a buffer, and a read that fails or yields null
     * becomes the same business exception; accountId and groupId serve only the log message. The
     * result is compacted with runOptimize.
     */
    public static RoaringBitmap desRoaringBitmapByteArr(byte[] bytes, String accountId, Long groupId) {
        final Kryo kryo = KRYO_POOL.obtain();
        RoaringBitmap bit;
        try (final Input input = new Input()) {
            if (bytes != null) {
                input.setBuffer(bytes);
            }
            bit = kryo.readObjectOrNull(input, RoaringBitmap.class);
        } catch (Exception e) {
            logger.error("反序列化RoaringBitmap异常", e);
            throw new KDBizException(ResManager.loadKDString("反序列化用户许可数据失败，请联系管理员。",
                "LicenseUserRelEngine_2", SYSTEM_TYPE, new Object[0]));
        } finally {
            KRYO_POOL.free(kryo);
        }

        if (null == bit) {
            KDBizException e = new KDBizException(ResManager.loadKDString(
                "反序列化用户许可数据失败，请联系管理员。", "LicenseUserRelEngine_2", SYSTEM_TYPE, new Object[0]));
            logger.error(String.format(
                "bit为null，数据中心【%s】，许可分组【%s】，反序列化许可失败：", accountId, groupId), e);
            throw e;
        }

        bit.runOptimize();
        return bit;
    }

    /**
     * Holds one group's serialized bitmap and the signature filled in after batch signing; a null
     * or blank sign marks a group that must not be written.
     */
    private static final class LicUserRelInfo {

        private Long groupId;
        private byte[] bytes;
        private String sign;

        private LicUserRelInfo(Long groupId, byte[] bytes) {
            this.groupId = groupId;
            this.bytes = bytes;
        }
    }

    /**
     * Scans the index table of every data center of the tenant and returns the largest index, for
     * example 75 when two centers report 40 and 75. An empty table makes MAX return SQL NULL,
     * which getInt reads as 0. An account without database settings throws at once.
     */
    public static int getMaxUserBitMapIndex() {
        int maxIndex = 0;

        String tenantId = RequestContext.get().getTenantId();
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        for (Account account : accounts) {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound,
                    new Object[] {ErrorCodeUtils.getDBIntralError()});
            }
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                conn = MCDBUtil.getConnection(account, dataBaseProperties);
                String sql = "select MAX(fbitmapindex) bitmapindex from t_lic_userbitmapindex";
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    int bitmapindex = rs.getInt("bitmapindex");
                    maxIndex = Integer.max(maxIndex, bitmapindex);
                }
            } catch (SQLException sqlExp) {
                logger.error(sqlExp);
                throw new KDException(sqlExp, BosErrorCode.sQLConnection,
                    new Object[] {ErrorCodeUtils.getDBIntralError()
                        + ErrorCodeUtils.getSlipSignerror()
                        + sqlExp.getMessage()});
            } catch (Exception exp) {
                logger.error(exp);
                throw new KDException(exp, BosErrorCode.sQLConnection,
                    new Object[] {ErrorCodeUtils.getDBIntralError()
                        + ErrorCodeUtils.getSlipSignerror()
                        + exp.getMessage()});
            } finally {
                SQLUtils.cleanup(rs, pstmt, conn);
            }
        }
        return maxIndex;
    }

    @Deprecated
    public static Map<String, Integer> getUserBitMapIndex(List<String> characteristics) {
        return Collections.emptyMap();
    }

    /**
     * Gives each user one stable bitmap index. It first uses valid index records of the current
     * data center, deleting invalid ones; then, under a global lock in a new transaction, checks
     * again and looks for the same person in other data centers by a unique characteristic; users
     * still without an index get new ones above the cached maximum, and all new mappings are
     * saved.
     */
    public static Map<Long, Integer> getUserBitMapIndex(Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> result = new HashMap<>(userIds.size());

        // 尚未获取到索引的用户
        Set<Long> last = new HashSet<>(userIds);
        Set<Long> userBitmapIndex4del = new HashSet<>(userIds.size());

        // 1.查询当前数据中心是否已经具有该用户的索引
        {
            Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(userIds);
            for (UserIndex userIndex : userIndexListBySet.values()) {
                Long userId = userIndex.getUserId();
                if (!userIndex.isValidData()) {
                    userBitmapIndex4del.add(userId);
                    continue;
                }
                last.remove(userId);
                result.put(userId, userIndex.getIndex());
            }
            if (!userBitmapIndex4del.isEmpty()) {
                //单独存放，不在加锁期间执行
                DeleteServiceHelper.delete("lic_userbitmapindex",
                    new QFilter("id", "in", userBitmapIndex4del).toArray());
                // Clearing lets the locked stage collect only the invalid records it finds itself.
                userBitmapIndex4del.clear();
            }
            if (last.isEmpty()) {
                return result;
            }
        }

        // A separate transaction lets the new index rows commit or roll back on their own,
        // independent of the caller's transaction.
        final TXHandle h = TX.requiresNew("getUserBitMapIndex");
        try {
            // 从其他数据中心获取索引
            DLock dlock = DLock.createReentrant("lic_getUserBitMapIndex");
            // 加锁之后，再次查询用户索引，避免多次获取，保证此时之后不会有相同用户去获取索引
            try (DLock dLock = dlock) {
                dlock.lock();
                Map<Long, UserIndex> userIndexListBySet = UserIndexUtil
                    .getUserIndexListBySet(last);
                for (UserIndex userIndex : userIndexListBySet.values()) {
                    Long userId = userIndex.getUserId();
                    if (!userIndex.isValidData()) {
                        userBitmapIndex4del.add(userId);
                        continue;
                    }
                    last.remove(userId);
                    result.put(userId, userIndex.getIndex());
                }
                if (!userBitmapIndex4del.isEmpty()) {
                    DeleteServiceHelper.delete("lic_userbitmapindex",
                        new QFilter("id", "in", userBitmapIndex4del).toArray());
                }
                if (last.isEmpty()) {
                    return result;
                }

                // 当前数据中心已存在的索引
                Set<Integer> allBitMapIndex = getAllBitMapIndex();
                // 当前登录的账套id
                String curAccountId = RequestContext.get().getAccountId();
                // 从其他数据中心获取到的用户特征对应的索引(保证users中的用户特征不重复)
                Map<Long, Integer> tempResult = new HashMap<>(last.size());
                // 根据用户主键id获取用户
                List<User> userListBySet = UserUtil.getUserListBySet(last);
                // 当前数据中心保存的用户特征Id映射
                Map<String, Long> characteristicIdMap = new HashMap<>(userListBySet.size());
                // 用户特征字段
                Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
                // fieldNum names the user property read from the current user, and field names the
                // result column (phone, email or user name) it is matched with in other data
                // centers.
                String fieldNum = uniqueCharacteristic.get("fieldNum");
                String field = uniqueCharacteristic.get("field");
                for (User user : userListBySet) {
                    String characteristic = user.getFieldNumData(fieldNum);
                    if (StringUtils.isBlank(characteristic)) {
                        continue;
                    }
                    characteristicIdMap.put(characteristic, user.getUserId());
                }

                String tenantId = RequestContext.get().getTenantId();
                // 获取到租户下的所有数据中心
                List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
                for (Account account : accounts) {
                    // 如果是当前数据中心直接跳过
                    String accountId = account.getAccountId();
                    if (accountId.equals(curAccountId)) {
                        continue;
                    }
                    Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
                    if (dataBaseProperties == null) {
                        logger.error(ErrorCodeUtils.getDBIntralError());
                        throw new KDException(BosErrorCode.configNotFound,
                            new Object[] {ErrorCodeUtils.getDBIntralError()});
                    }
                    Connection conn = null;
                    PreparedStatement pstmt = null;
                    ResultSet rs = null;

                    try {
                        conn = MCDBUtil.getConnection(account, dataBaseProperties);
                        String sql =
                            "select tlu.fbitmapindex fbitmapindex, tsu.fphone fphone, tsu.femail femail, tsuu.fusername fusername from t_lic_userbitmapindex tlu "
                                +
                                "inner join t_sec_user tsu on tsu.fid = tlu.fid " +
                                "inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid " +
                                "where tsu.fenable = '1' and tsuu.fisforbidden = '0'";
                        pstmt = conn.prepareStatement(sql);
                        rs = pstmt.executeQuery();
                        while (rs.next()) {
                            String fieldVal = rs.getString(field);
                            int bitmapIndex = rs.getInt("fbitmapindex");
                            // An index already used in the current data center is never reused,
                            // and for one person the largest index seen wins: if account B has
                            // this phone at index 12 and account C at 30, and neither is used
                            // locally, the user gets 30.
                            if (characteristicIdMap.containsKey(fieldVal)
                                && !allBitMapIndex.contains(bitmapIndex)) {
                                Long userIdInCurAccount = characteristicIdMap.get(fieldVal);
                                Integer temp = tempResult.get(userIdInCurAccount);
                                // 取第一次获取到的索引或同一个人最大的索引
                                if (temp == null || temp < bitmapIndex) {
                                    tempResult.put(userIdInCurAccount, bitmapIndex);
                                    last.remove(userIdInCurAccount);
                                }
                            }
                        }
                    } catch (Exception exp) {
                        logger.error(exp);
                        throw new KDException(exp, BosErrorCode.sQLConnection,
                            new Object[] {ErrorCodeUtils.getDBIntralError()
                                + ErrorCodeUtils.getSlipSignerror()
                                + exp.getMessage()});
                    } finally {
                        SQLUtils.cleanup(rs, pstmt, conn);
                    }
                }
                // 将其他数据中心已保存的用户索引纳入统计
                if (!tempResult.isEmpty()) {
                    result.putAll(tempResult);
                }

                // 当前环境内没查询到的用户从最大值+1 开始新增索引映射
                if (!last.isEmpty()) {
                    // The counter is advanced by the number of users before assigning, and indexes
                    // count up from the old maximum, so a maximum of 100 and three users give 101,
                    // 102 and 103.
                    int maxUserBitMapIndex = LicenseCache.getMaxUserBitMapIndex();

                    LicenseCache.IncrStepMaxUserBitMapIndex(last.size());
                    for (long userId : last) {
                        maxUserBitMapIndex++;
                        result.put(userId, maxUserBitMapIndex);
                        tempResult.put(userId, maxUserBitMapIndex);
                    }
                }

                // 新增用户索引引用表数据
                if (!tempResult.isEmpty()) {
                    List<DynamicObject> userBitmapIndexs = new ArrayList<>(tempResult.size());
                    int orm_maxobjects = LicenseUtil.getOrmMaxObjectsCount();
                    int count = 0;
                    for (Map.Entry<Long, Integer> entry : tempResult.entrySet()) {
                        // The counter is raised before the new object is added, so when it reaches
                        // the limit the pending objects are saved and a new list started. With a
                        // limit of 3 and five entries, the first two are saved at the third entry
                        // and the last three in the final save.
                        if (++count == orm_maxobjects) {
                            count = 0;
                            SaveServiceHelper.save(userBitmapIndexs.toArray(new DynamicObject[0]));
                            userBitmapIndexs = new ArrayList<>(orm_maxobjects);
                        }

                        DynamicObject userbitmapindex = BusinessDataServiceHelper
                            .newDynamicObject("lic_userbitmapindex");
                        Long userId = entry.getKey();
                        Integer bitmapIndex = entry.getValue();
                        userbitmapindex.set("id", userId);
                        userbitmapindex.set("bitmapindex", bitmapIndex);
                        userbitmapindex
                            .set("ciphertext", Encrypters.encode(userId + "_" + bitmapIndex));
                        userBitmapIndexs.add(userbitmapindex);
                    }
                    SaveServiceHelper.save(userBitmapIndexs.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception e) {
            // Any failure rolls back the whole new transaction, including deletions and saved
            // mappings, and is rethrown; the handle is closed in all cases.
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }

        return result;
    }

    /**
     * Reads every index used in the current data center, so matches from other centers cannot
     * collide with an index already assigned here.
     */
    private static Set<Integer> getAllBitMapIndex() {
        return DB.query(DBRoute.base, "select fbitmapindex from t_lic_userbitmapindex", rs -> {
            Set<Integer> result = new HashSet<>(10240);
            while (rs.next()) {
                result.add(rs.getInt("fbitmapindex"));
            }
            return result;
        });
    }
}
