// Stand-in for the suite's system field filling.
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/** Fills the system fields (creator, createtime, modifier, modifytime) of a row about to be saved. */
public final class SitBaseUtil {

    private SitBaseUtil() {
    }

    /** Modifier and time always; creator and create time when not yet set. */
    public static void initSystemProp(DynamicObject row) {
        fill(row, row.getLong("creator") == 0L || row.get("createtime") == null);
    }

    /** All four, for a row being created. */
    public static void initSystemProp4Create(DynamicObject row) {
        fill(row, true);
    }

    private static void fill(DynamicObject row, boolean create) {
        RequestContext context = RequestContext.get();
        long userId = context == null ? 0L : context.getCurrUserId();
        Date now = new Date();
        if (create) {
            row.set("creator", userId);
            row.set("createtime", now);
        }
        row.set("modifier", userId);
        row.set("modifytime", now);
    }
}
