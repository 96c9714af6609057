// Stand-in for the suite's older raw data batch: currencies, fix params and task failures of one batch.
package kd.sit.sitbp.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxRawDataBatch extends ApiParam<Object> {
    private final CurrencyEntity currency;
    private final CurrencyEntity rawCurrency;
    private final Map<Long, BizMessage> taskFails = new LinkedHashMap<>(4);

    public TaxRawDataBatch(CurrencyEntity currency, CurrencyEntity rawCurrency) {
        this.currency = currency;
        this.rawCurrency = rawCurrency;
    }

    public CurrencyEntity getCurrency() {
        return currency;
    }

    public CurrencyEntity getRawCurrency() {
        return rawCurrency;
    }

    /** Fails a task; the message's {0} is filled with the task's tax units. */
    public void taskFail(TaxTaskEntity task, String message, int failCode) {
        taskFails.put(task.getId(), new DefaultBizMessage(failCode, message.replace("{0}", String.valueOf(task.taxUnitIds()))));
    }

    @Override
    protected Object resultData() {
        return new LinkedHashMap<>(taskFails);
    }
}
