package kd.bos.license.gray;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

public class UpdateGrayFeature {

    /**
     * Tables keyed by the gray feature scheme id: the cloud, app and object entries, then the scheme.
     */
    private static final String[] SCHEME_TABLES = {"t_lic_grayfeatschecld", "t_lic_grayfeatscheapp",
            "t_lic_grayfeatscheobj", "t_lic_grayfeaturescheme"};

    /**
     * Deletes the gray feature schemes with these ids and their cloud, app and object rows.
     */
    public void deleteGrayFeatureByIds(List<Object> schemeIds) {
        if (CollectionUtils.isEmpty(schemeIds)) {
            return;
        }
        for (String table : SCHEME_TABLES) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("delete from " + table + " where", new Object[0]);
            sql.appendIn("fid", schemeIds);
            DB.execute(DBRoute.basedata, sql);
        }
    }
}
