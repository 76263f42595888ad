/*
 * Stand-in for the host platform's upgrade hook type (stubs/: not the real host).
 */
package kd.bos.service.upgrade;

/** Hooks the host calls around the SQL of an upgrade; both succeed by default. */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
