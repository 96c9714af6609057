// Stand-in for the suite's tax data context base: request head fields, business data per srcDataKey and key-level failures and warnings.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;

public abstract class TaxDataBaseContext<R> extends ApiParam<R> {
    protected static final Log LOG = LogFactory.getLog(TaxDataBaseContext.class);

    private String appId;
    private Long country;
    private String operateKey;
    private Date payDate;
    private String srcType;
    private String langCode;
    private Long operator;
    private TaxPeriodEntity taxPeriod;
    // Business data and key messages belong to one request (transient); the message maps are
    // written by pool threads, so they are concurrent (and sorted, for a stable output).
    private transient Map<String, R> bizData;
    private transient Map<String, BizMessage> failMsg;
    private transient Map<String, BizMessage> warnMsg;

    public Map<String, R> bizData() {
        if (bizData == null) {
            bizData = new LinkedHashMap<>(16);
        }
        return bizData;
    }

    public Map<String, R> computeBizDataIfAbsent(int capacity) {
        if (bizData == null) {
            bizData = new LinkedHashMap<>(Math.max(capacity, 4) * 4 / 3 + 1);
        }
        return bizData;
    }

    public R computeBizDataIfAbsent(String key, Function<String, ? extends R> creator) {
        return bizData().computeIfAbsent(key, creator);
    }

    public void addBizData(String key, R value) {
        bizData().put(key, value);
    }

    public R bizDataOf(String key) {
        return bizData().get(key);
    }

    /** A new mutable map of the given keys that have data. */
    public Map<String, R> bizDataOf(Collection<String> keys) {
        Map<String, R> map = new LinkedHashMap<>(keys.size() * 4 / 3 + 1);
        for (String key : keys) {
            R value = bizData().get(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** The name a null key is kept under, in the business data and the messages alike. */
    protected static String k(String key) {
        return key == null ? "" : key;
    }

    public synchronized Map<String, BizMessage> bizFailMsg() {
        if (failMsg == null) {
            failMsg = new ConcurrentSkipListMap<>();
        }
        return failMsg;
    }

    public synchronized Map<String, BizMessage> bizWarnMsg() {
        if (warnMsg == null) {
            warnMsg = new ConcurrentSkipListMap<>();
        }
        return warnMsg;
    }

    public Map<String, BizMessage> computeBizMsgIfAbsent(int capacity) {
        bizWarnMsg();
        return bizFailMsg();
    }

    /** Warnings ("calculated, but ...") leave the key calculable. */
    protected static boolean isWarn(BizMessage message) {
        int status = message.getStatus();
        return status == CalFailTypeEnum.FILE_NOT_DECLARE.getCode()
                || status == CalFailTypeEnum.PREPARE_DATA_NOT_READY_WARN.getCode();
    }

    /**
     * Fails (or warns, by the message's level) one key; the first message of a key is kept. A null
     * message is a generic 400 failure.
     */
    public void doBizFailByDataKey(BizMessage message, String srcDataKey) {
        if (message == null) {
            message = new DefaultBizMessage(400, ResManager.loadKDString("数据校验不通过。", "TaxDataBaseContext_0", "sit-sitbp-common"));
        }
        (isWarn(message) ? bizWarnMsg() : bizFailMsg()).putIfAbsent(k(srcDataKey), message);
    }

    public boolean isBizFail(String srcDataKey) {
        return bizFailMsg().containsKey(k(srcDataKey));
    }

    /** The failure of the key, else its warning, else null. */
    public BizMessage bizMessage(String srcDataKey) {
        BizMessage message = bizFailMsg().get(k(srcDataKey));
        return message != null ? message : bizWarnMsg().get(k(srcDataKey));
    }

    public void logInfo(String message) {
        LOG.info("[" + operateKey + "] " + message);
    }

    /** The value reported for a key. */
    protected R valueOf(String key) {
        return bizData().get(key);
    }

    /** Data lists the results as a list, else as a map keyed by srcDataKey. */
    protected boolean asList() {
        return false;
    }

    @Override
    protected Object resultData() {
        Set<String> keys = new LinkedHashSet<>(bizData().keySet());
        keys.addAll(bizFailMsg().keySet());
        keys.addAll(bizWarnMsg().keySet());
        List<Object> list = new ArrayList<>(keys.size());
        Map<String, Object> map = new LinkedHashMap<>(keys.size() * 4 / 3 + 1);
        for (String key : keys) {
            Map<String, Object> result = resultOf(key, valueOf(key));
            list.add(result);
            map.put(key, result);
        }
        return asList() ? list : map;
    }

    /** One key's result: a copy of a map value with success, status and message set from the key's messages. */
    protected Map<String, Object> resultOf(String key, R value) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> result.put(String.valueOf(k), v));
        }
        result.putIfAbsent("srcDataKey", key);
        BizMessage message = bizMessage(key);
        if (message != null) {
            result.put("success", !isBizFail(key));
            result.put("status", message.getStatus());
            result.put("message", message.getMessage());
        } else {
            result.putIfAbsent("success", Boolean.TRUE);
            result.putIfAbsent("status", 200);
        }
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public TaxPeriodEntity getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(TaxPeriodEntity taxPeriod) {
        this.taxPeriod = taxPeriod;
    }
}
