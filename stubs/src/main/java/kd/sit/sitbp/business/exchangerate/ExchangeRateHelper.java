// Stand-in for the suite's exchange rate lookup: rates are bd_exrate rows in the entity store.
package kd.sit.sitbp.business.exchangerate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;

/**
 * A rate is a bd_exrate row: exratetable (rate table id), srccurrency, tgtcurrency, rate, quotetype
 * (true: amount / rate, false: amount * rate) and its validity effectdate..expirydate (empty expiry:
 * open). The latest row in effect on the date wins; a row for the opposite direction serves with the
 * quote type turned round.
 */
public final class ExchangeRateHelper {

    static final String ENTITY = "bd_exrate";

    private ExchangeRateHelper() {
    }

    /** The rate from the source to the target currency, or null when there is none. */
    public static ExchangeRateInfo getExchangeRateInfo(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId,
                                                       Date exRateDate) {
        if (srcCurrencyId == null || targetCurrencyId == null) {
            return null;
        }
        if (Objects.equals(srcCurrencyId, targetCurrencyId)) {
            return new ExchangeRateInfo(BigDecimal.ONE, Boolean.FALSE);
        }
        DynamicObject row = find(srcCurrencyId, targetCurrencyId, exRateTableId, exRateDate);
        if (row != null) {
            return new ExchangeRateInfo(row.getBigDecimal("rate"), isIndirect(row));
        }
        row = find(targetCurrencyId, srcCurrencyId, exRateTableId, exRateDate);
        return row == null ? null : new ExchangeRateInfo(row.getBigDecimal("rate"), !isIndirect(row));
    }

    private static boolean isIndirect(DynamicObject row) {
        Object q = row.get("quotetype");
        return Boolean.TRUE.equals(q) || "1".equals(String.valueOf(q)) || "true".equalsIgnoreCase(String.valueOf(q));
    }

    private static DynamicObject find(Long src, Long target, Long tableId, Date date) {
        Date day = date == null ? new Date() : date;
        QFilter filter = new QFilter("srccurrency", "=", src);
        filter.and("tgtcurrency", "=", target);
        filter.and("effectdate", "<=", day);
        if (tableId != null && tableId != 0L) {
            filter.and("exratetable", "=", tableId);
        }
        for (DynamicObject row : EntityStore.load(ENTITY, filter.toArray(), "effectdate desc")) {
            Date expiry = row.getDate("expirydate");
            BigDecimal rate = row.getBigDecimal("rate");
            if ((expiry == null || !expiry.before(day)) && rate != null && rate.signum() > 0) {
                return row;
            }
        }
        return null;
    }
}
