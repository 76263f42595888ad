/*
 * Upgrade hook for license data around the SQL step. Before the scripts run, it reads every
 * license with its detail groups and app or module entries and builds one snapshot tree. It stores
 * that tree encrypted as the type-2 row of T_LIC_Snapshot and passes the same encrypted text to
 * the cache reload. After the scripts run, it rebuilds each license group's user bitmap from
 * synced user-group rows, admitting users only while the group still has seats. Both methods log
 * failures and report them on the result instead of throwing.
 */
package kd.bos.license.service;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class LicenseBitMapUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(LicenseBitMapUpgradeService.class);

    /**
     * 设置初始快照
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String licenseTable = "t_lic_license";
        String licenseDetailTable = "t_lic_licensedetail";
        String licenseGroupAppsTable = "t_lic_licensegroupapps";
        // The distributed lock is keyed by the current account id, so two runs for the same
        // account do not rebuild the snapshot at once. Try-with-resources releases it on both
        // success and failure.
        try (DLock dlock = DLock.create("LicenseSnapShot_" + RequestContext.get().getAccountId())) {
            dlock.lock();

            StringBuilder sql = new StringBuilder();
            // The LEFT JOINs give one row per license, detail entry and app entry. A license with
            // several details repeats its columns on many rows, and a license with no details
            // still yields one row with a null entry id.
            sql.append("SELECT tll.ftid,tll.fid fid,tll.ftype ftype,tll.fprodinstcode fprodinstcode,tll.fproductid fproductid,")
                    .append("tll.fproductno fproductno,tll.fsoftwarecode fsoftwarecode,tll.findustry findustry,")
                    .append("tll.fproductversion fproductversion,tll.factivedate factivedate,tll.fexpdate fexpdate,")
                    .append("tll.fsoftwarename fsoftwarename,tll.fprodid fprodid,tll.fname fname,")
                    .append("tll.fscenetype fscenetype,")
                    .append("tlld.fentryid fentryid,tlld.fgroupid fgroupid,tlld.ftotalcount ftotalcount,")
                    .append("tlld.fassignedcount fassignedcount,tlld.fremaincount fremaincount,")
                    .append("tlld.fbegindate fbegindate,tlld.fenddate fenddate,tllga.fbizappid fbizappid,").
                            append("tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber")
                    .append(" from ").append(licenseTable).append(" tll ")
                    .append("LEFT JOIN ").append(licenseDetailTable).append(" tlld on tll.fid = tlld.fid ")
                    .append("LEFT JOIN ").append(licenseGroupAppsTable).append(" tllga ON tllga.fentryid = tlld.fentryid ").append(" LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid");

            List<LicenseSnapshot> licenseGeneralSnapshotList = DB.query(DBRoute.base, sql.toString(),rs -> {
                List<LicenseSnapshot> licenseSnapshotList = new ArrayList<>(4);

                // Snapshots are keyed by license id and by detail entry id, so repeated join rows
                // reuse the object made on the first row. The list keeps the order in which
                // licenses first appear.
                Map<Long, LicenseSnapshot> licenseSnapshotMap = new HashMap<>(4);
                Map<Long, LicenseDetailSnapshot> licenseDetailSnapshotMap = new HashMap<>(16);
                // Seeded with null, "0", "" and " " so those values never count as new and never
                // produce an app snapshot. The set is shared by all licenses and details in the
                // result.
                Set<String> appSet = new HashSet<String>(16);
                appSet.add(null);
                appSet.add("0");
                appSet.add("");
                appSet.add(" ");

                while (rs.next()) {
                    long id = rs.getLong("fid");
                    LicenseSnapshot licenseSnapshot = licenseSnapshotMap.get(id);
                    if (licenseSnapshot == null) {
                        String type = rs.getString("ftype");
                        String prodInstCode = rs.getString("fprodinstcode");
                        String productId = rs.getString("fproductid");
                        String productNo = rs.getString("fproductno");
                        String softwareCode = rs.getString("fsoftwarecode");
                        String industry = rs.getString("findustry");
                        String productVersion = rs.getString("fproductversion");
                        Date activeDate = rs.getDate("factivedate");
                        Date expDate = rs.getDate("fexpdate");
                        String softwareName = rs.getString("fsoftwarename");
                        String prodId = rs.getString("fprodid");
                        String name = rs.getString("fname");
                        String tid = rs.getString("ftid");

                        licenseSnapshot = new LicenseSnapshot(id, type, prodInstCode, productId, productNo, softwareCode, industry, productVersion, activeDate, expDate, softwareName, prodId, name, tid);

                        licenseSnapshot.setSceneType(rs.getString("fscenetype"));

                        licenseSnapshotMap.put(id, licenseSnapshot);
                        licenseSnapshotList.add(licenseSnapshot);
                    }

                    String entryIdStr = rs.getString("fentryid");
                    // A license without detail rows keeps its snapshot with an empty detail list,
                    // and the rest of the row is skipped.
                    if (StringUtils.isEmpty(entryIdStr)) {
                        continue;
                    }
                    long entryId = Long.parseLong(entryIdStr);
                    LicenseDetailSnapshot licenseDetailSnapshot = licenseDetailSnapshotMap.get(entryId);
                    if (licenseDetailSnapshot == null) {
                        long groupId = rs.getLong("fgroupid");
                        int totalCount = rs.getInt("ftotalcount");
                        int assignCount = rs.getInt("fassignedcount");
                        int remainCount = rs.getInt("fremaincount");
                        Date beginDate = rs.getDate("fbegindate");
                        Date endDate = rs.getDate("fenddate");

                        licenseDetailSnapshot = new LicenseDetailSnapshot(groupId, totalCount, assignCount, remainCount, beginDate, endDate);

                        licenseDetailSnapshotMap.put(entryId, licenseDetailSnapshot);
                        licenseSnapshot.getDetailSnapshotList().add(licenseDetailSnapshot);
                    }

                    String appId = rs.getString("fbizappid");
                    String moduleNum = rs.getString("fmodulenumber");
                    // add returns true only for a value not yet in the set. With the short-circuit
                    // OR, the module number is tested and recorded only when the app id was
                    // already present. Example: a row with app A and module M adds an entry and
                    // records only A. A later row with A and M finds A present, records M and adds
                    // another entry.
                    if (appSet.add(appId) || appSet.add(moduleNum)) {
                        Date moduleBeginDate = rs.getDate("fmodulebegindate");
                        // Module dates fall back to the enclosing detail entry's begin and end
                        // dates when the app entry leaves them null.
                        if (moduleBeginDate == null) {
                            moduleBeginDate = rs.getDate("fbegindate");
                        }
                        Date moduleEndDate = rs.getDate("fmoduleenddate");
                        if (moduleEndDate == null) {
                            moduleEndDate = rs.getDate("fenddate");
                        }
                        licenseDetailSnapshot.getAppSnapshotList().add(new LicenseGroupAppSnapshot(appId, moduleNum, moduleBeginDate, moduleEndDate));
                    }
                }
                return licenseSnapshotList;
            });

            LicenseGeneralSnapshot snapshot = new LicenseGeneralSnapshot();
            snapshot.setLicenseSnapshots(licenseGeneralSnapshotList);
            // 临时授权判断
            Map<String, String> cache = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicense());
            // The temporary-license flag is true only for the cached value "1". The watermark
            // stays on unless the value is exactly "0", so a missing key turns it on.
            snapshot.setTempLic("1".equals(cache.get("isTemLic")));
            snapshot.setShowWaterMark(!"0".equals(cache.get("isShowWaterMark")));
            snapshot.setSceneType(cache.get("sceneType"));

            // 删除之前已有的快照
            DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?", new Object[]{"2"});
            // The JSON of the whole snapshot is encrypted once, and the same ciphertext is both
            // stored and passed to the cache reload.
            String data = AESUtil.encrypt(SerializationUtils.toJsonString(snapshot));
            // The row is written with FISTRIAL "0" and type "2", the type the preceding delete
            // removed, so each run leaves one type-2 snapshot.
            DB.execute(DBRoute.base, "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)", new Object[]{DB.genLongId("T_LIC_Snapshot"), data, new java.util.Date(), "0", "2"});

            LicGroupRuntimeUtil.reloadRedisCache(data);
        } catch (Exception ex) {
            logger.error("LicenseBitMapUpgradeService before.",ex);
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 置换已有组位图
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // Only rows with sync status '1' in groups of type '1' count. They are ordered by the
            // user-group row id, so the oldest assignments claim seats first.
            String sql = "select a.fgroupid, a.fuserid from t_lic_userlicensegroup a inner join t_lic_group b on a.fgroupid = b.fid where a.fsyncstatus = '1' and b.ftype = '1' order by a.fid";
            DB.query(DBRoute.base, sql, rs -> {
                Set<Long> userIds = new HashSet<>(1024);
                Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
                Map<Long, Integer> remainCountMap = LicenseCache.getGroupTotal();
                // Without group totals, no bits are reset. The query's return value is not read,
                // so the result is left as created.
                if (null == remainCountMap || remainCountMap.isEmpty()) {
                    return false;
                }

                while (rs.next()) {
                    long userId = rs.getLong("fuserid");
                    long groupId = rs.getLong("fgroupid");

                    Integer remainCount = remainCountMap.get(groupId);
                    // Each admitted user takes one seat from the group's remaining count. Groups
                    // missing from the totals or already at zero admit no one. Example: a total of
                    // 2 with three synced rows admits only the first two users.
                    if (null != remainCount && remainCount > 0) {
                        remainCountMap.put(groupId, remainCount - 1);

                        userIds.add(userId);
                        groupUserMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                    }
                }

                // Users are collected across all groups so their bitmap indexes are looked up in
                // one call.
                Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);
                Map<Long, List<Integer>> licUserRelMap = new HashMap<>(groupUserMap.size());
                for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
                    Long groupId = entry.getKey();
                    for (Long userId : entry.getValue()) {
                        Integer index = userBitMapIndex.get(userId);
                        // Users without a bitmap index are left out of every group's list.
                        if (null == index) {
                            continue;
                        }
                        licUserRelMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userBitMapIndex.get(userId));
                    }
                }

                // The per-group index lists for all groups are applied to the current account's
                // relation bits in a single call, with the flag set to true.
                LicenseUserRelEngine.resetCurrAccountLicUserRelBit(licUserRelMap, true);

                return true;
            });
        }
        catch (Exception ex) {
            logger.error("LicenseBitMapUpgradeService after.",ex);
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
