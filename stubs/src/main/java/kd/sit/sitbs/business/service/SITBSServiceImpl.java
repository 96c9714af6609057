// Stand-in for the base-setting app's service (ISITBSService), over the entity store.
package kd.sit.sitbs.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SITBSServiceImpl {

    /** The country (id as text) the app serves: its enabled, audited sitbs_appcountryrel row; null when none. */
    public String getCountryIdByServiceAppId(String appId) {
        QFilter filter = new QFilter("app.number", "=", appId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObject[] rows = EntityStore.load("sitbs_appcountryrel", filter.toArray(), "id");
        return rows.length == 0 ? null : String.valueOf(rows[0].getLong("country.id"));
    }
}
