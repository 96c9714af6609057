/*
 * Tax calculation service that wraps each request in the same pipeline: pick a parameter adapter
 * for the request map, adapt it into a context, then let the matching handler's dealData do the
 * work, and turn the context into a result map. Calculation, cancellation and tax-file matching
 * also count in-flight requests per method in the "sitcs" app cache under a distributed lock.
 * Calculation and cancellation share a termination flag in that cache: a non-validating cancel
 * writes it, and calculate reads it before starting, while its own finally block rolls back
 * through cancelCalculate when the context reports termination. The data queries pick their query
 * media by name through the "queryMedia" entry put into the request map. releaseOpResource frees
 * calculation locks and the cached operation context.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.cal.exception.MethodNotSupportException;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ParamAdapterFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxCalCancelParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxCalParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxDataGetParamAdapter;
import kd.sit.sitcs.business.api.adapter.TaxFileMatchCalParamAdapter;
import kd.sit.sitcs.business.api.biz.TaxCalService;
import kd.sit.sitcs.business.model.TaxCalCancelHandler;
import kd.sit.sitcs.business.model.TaxCalCancelParamConfig;
import kd.sit.sitcs.business.model.TaxCalHandler;
import kd.sit.sitcs.business.model.TaxCalParamConfig;
import kd.sit.sitcs.business.model.TaxDataGetHandler;
import kd.sit.sitcs.business.model.TaxDataGetParamConfig;
import kd.sit.sitcs.business.model.TaxDataStatusUpdateHandler;
import kd.sit.sitcs.business.model.TaxDataStatusUptParamConfig;
import kd.sit.sitcs.business.model.TaxFileMatchCalHandler;
import kd.sit.sitcs.business.model.TaxFileMatchCalParamConfig;

import org.apache.commons.collections.MapUtils;

public class TaxCalServiceImpl implements TaxCalService {
    private static final Log LOGGER = LogFactory.getLog(TaxCalServiceImpl.class);

    /**
     * Read-modify-write of the per-method counter, done under a DLock on the same key so
     * concurrent requests on different nodes do not lose increments; a missing entry starts at 1.
     * Example: two calculate calls in flight leave "requestCount.TaxCalServiceImpl.calculate" at
     * 2.
     */
    private static void requestCountIncrease(String methodName) {
        String key = "requestCount." + "TaxCalServiceImpl" + "." + methodName;
        DLock dLock = DLock.create(key);
        // primary records the body's failure so an error from close() is attached to it as
        // suppressed instead of replacing it, mirroring try-with-resources.
        Throwable primary = null;

        try {
            dLock.lock();
            IAppCache appCache = AppCache.get("sitcs");
            Integer count = appCache.get(key, Integer.class);
            if (count == null) {
                count = 1;
            } else {
                count = count + 1;
            }

            appCache.put(key, count);
            LOGGER.info(key + ": " + count);
        } catch (Throwable e) {
            primary = e;
            throw e;
        } finally {
            if (dLock != null) {
                if (primary != null) {
                    try {
                        dLock.close();
                    } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    dLock.close();
                }
            }

        }
    }

    /**
     * Counterpart of requestCountIncrease under the same lock; a missing entry stays missing and
     * is logged as null, and there is no floor at zero, so a decrease without a matching increase
     * goes to -1.
     */
    private static void requestCountDecrease(String methodName) {
        String key = "requestCount." + "TaxCalServiceImpl" + "." + methodName;
        DLock dLock = DLock.create(key);
        Throwable primary = null;

        try {
            dLock.lock();
            IAppCache appCache = AppCache.get("sitcs");
            Integer count = appCache.get(key, Integer.class);
            if (count != null) {
                count = count - 1;
                appCache.put(key, count);
            }

            LOGGER.info(key + ": " + count);
        } catch (Throwable e) {
            primary = e;
            throw e;
        } finally {
            if (dLock != null) {
                if (primary != null) {
                    try {
                        dLock.close();
                    } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    dLock.close();
                }
            }

        }
    }

    /**
     * The counter is increased inside try, so the finally decrement also runs on the early
     * adapter-failure returns and on exceptions.
     */
    public Map<String, Object> matchCalTaxFiles(Map<String, Object> params) {
        try {
            requestCountIncrease("matchCalTaxFiles");
            LOGGER.info("By Robin start matchCalTaxFiles");
            BaseResult<TaxFileMatchCalParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxFileMatchCalParamAdapter.class, params);
            if (!adapterRes.isSuccess()) {
                LOGGER.info("By Robin end matchCalTaxFiles for adapter fail");
                // Adapter lookup failure is returned as an unsuccessful map; no handler work has
                // run yet.
                return adapterRes.toMap(false);
            } else {
                TaxFileMatchCalHandler handler = TaxFileMatchCalHandler.getInstance();
                TaxDataGetContext context = adapterRes.getData().adapt(TaxFileMatchCalParamConfig.getInstance(), params, handler);
                if (!context.isSuccess()) {
                    LOGGER.info("By Robin end matchCalTaxFiles for adapter.adapt fail" + context.getMessage());
                    return context.toMap(false);
                } else {
                    // The handler only runs after adapt reports success.
                    handler.dealData(context);
                    context.returnList();
                    LOGGER.info("By Robin end matchCalTaxFiles");
                    return context.toMap(true);
                }
            }
        } catch (Exception e) {
            LOGGER.error("By Robin error", e);
            // Any exception becomes an unsuccessful result map instead of propagating to the
            // caller.
            return BaseResult.fromException(e).toMap(false);
        } finally {
            requestCountDecrease("matchCalTaxFiles");
        }
    }

    public Map<String, Object> calculate(Map<String, Object> params) {
        String operateKey = MapUtils.getString(params, "operateKey");
        // Must equal the key cancelCalculate writes: a cancel sent with operateKey "op1cancelcal"
        // stores "1" under "op1cancelcal" + "Terminate", which is "op1cancelcalTerminate", the key
        // a calculate with operateKey "op1" polls here.
        String terminateCacheKey = operateKey + "cancelcalTerminate";
        IAppCache appCache = AppCache.get("sitcs");
        String terminated = appCache.get(terminateCacheKey, String.class);
        LOGGER.info("By Robin judge terminated key {}:{}", terminateCacheKey, terminated);
        // The finally block overwrites fields in this same map; because "return result" passes the
        // reference, the caller of the successful path sees the terminated result even though the
        // return value was evaluated first.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // Any non-empty flag means a cancel already ran for this operation, so the calculation is
        // refused up front.
        if (StringUtils.isEmpty(terminated)) {
            TaxCalContext taxCalContext = null;

            try {
                requestCountIncrease("calculate");
                // The converter's FALSE default keeps a missing "validate" from failing on
                // unboxing.
                Boolean validate = BaseDataConverter.convert(params.get("validate"), Boolean.class, Boolean.FALSE);
                if (validate) {
                    // A validation run is given its own operateKey, for example "op1" becomes
                    // "op1_V", while terminateCacheKey still uses the original "op1".
                    params.put("operateKey", operateKey + "_V");
                }

                LOGGER.info("By Robin start calculate");
                BaseResult<TaxCalParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxCalParamAdapter.class, params);
                if (!adapterRes.isSuccess()) {
                    LOGGER.info("By Robin end calculate for adapter fail");
                    return adapterRes.toMap(false);
                }

                TaxCalHandler handler = TaxCalHandler.getInstance();
                // The context is kept in the outer variable so the finally block can inspect it
                // after any return or exception.
                taxCalContext = adapterRes.getData().adapt(TaxCalParamConfig.getInstance(), params, handler);
                if (!taxCalContext.isSuccess()) {
                    LOGGER.info("By Robin end calculate for adapter.adapt fail" + taxCalContext.getMessage());
                    return taxCalContext.toMap(false);
                }

                handler.dealData(taxCalContext);
                LOGGER.info("By Robin end calculate");
                result = taxCalContext.toMap(true);
                return result;
            } catch (Exception e) {
                LOGGER.error("By Robin error", e);
                return BaseResult.fromException(e).toMap(false);
            } finally {
                // The flag is re-read for logging only; the rollback below is driven by the
                // context's own terminated state.
                terminated = appCache.get(terminateCacheKey, String.class);
                LOGGER.info("By Robin finally judge terminated key {}:{}", terminateCacheKey, terminated);
                // 计算过程中被终止时回滚已计算数据，并将返回结果标记为已终止
                if (taxCalContext != null && taxCalContext.isSuccess() && taxCalContext.isTerminated()) {
                    // Setting operateKey to the original plus "cancelcal" makes the cancel write
                    // its flag to exactly terminateCacheKey, so later calculate calls for this
                    // operation are refused.
                    params.put("operateKey", operateKey + "cancelcal");
                    // The cancel's own result map is discarded; only the fixed terminated response
                    // below reaches the caller.
                    this.cancelCalculate(params);
                    result.put("success", Boolean.FALSE);
                    result.put("status", ResultStatusEnum.ERROR.getCode());
                    result.put("data", Lists.newArrayList());
                    result.put("message", ResManager.loadKDString("计算已终止", "TaxCalServiceImpl_12", "sit-sitcs-business", new Object[0]));
                }

                // Decreased after the rollback, so the nested cancel's own increase and decrease
                // complete inside this count.
                requestCountDecrease("calculate");
            }
        } else {
            // Refused requests return without touching the request counter or any adapter.
            result.put("success", Boolean.FALSE);
            result.put("status", ResultStatusEnum.ERROR.getCode());
            result.put("data", Lists.newArrayList());
            result.put("message", ResManager.loadKDString("计算已终止", "TaxCalServiceImpl_12", "sit-sitcs-business", new Object[0]));
            return result;
        }
    }

    /**
     * Same adapter, adapt and handler pipeline as calculate, using the cancel adapter, config and
     * handler.
     */
    public Map<String, Object> cancelCalculate(Map<String, Object> params) {
        try {
            requestCountIncrease("cancelCalculate");
            boolean validate = BaseDataConverter.convert(params.get("validate"), Boolean.class, Boolean.FALSE);
            // A validating cancel only marks its operateKey with "_V" and leaves the termination
            // flag unset, so it cannot stop a running calculation.
            if (validate) {
                params.put("operateKey", params.get("operateKey") + "_V");
            } else {
                IAppCache appCache = AppCache.get("sitcs");
                String terminateCacheKey = MapUtils.getString(params, "operateKey") + "Terminate";
                LOGGER.info("By Robin put terminated key {}", terminateCacheKey);
                // Written before the adapter runs, so a calculation that polls this key sees the
                // termination even if the cancel itself later fails.
                appCache.put(terminateCacheKey, "1");
                // Read back immediately only to log what the cache now holds.
                String terminated = appCache.get(terminateCacheKey, String.class);
                LOGGER.info("By Robin get terminated key after put {}:{}", terminateCacheKey, terminated);
            }

            LOGGER.info("By Robin start cancelCalculate");
            BaseResult<TaxCalCancelParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxCalCancelParamAdapter.class, params);
            if (!adapterRes.isSuccess()) {
                LOGGER.info("By Robin end cancelCalculate for adapter fail");
                return adapterRes.toMap(false);
            } else {
                TaxCalCancelHandler handler = TaxCalCancelHandler.getInstance();
                TaxCalContext taxCalContext = adapterRes.getData().adapt(TaxCalCancelParamConfig.getInstance(), params, handler);
                if (!taxCalContext.isSuccess()) {
                    LOGGER.info("By Robin end cancelCalculate for adapter.adapt fail" + taxCalContext.getMessage());
                    return taxCalContext.toMap(false);
                } else {
                    handler.dealData(taxCalContext);
                    LOGGER.info("By Robin end cancelCalculate");
                    return taxCalContext.toMap(true);
                }
            }
        } catch (Exception e) {
            LOGGER.error("By Robin error", e);
            return BaseResult.fromException(e).toMap(false);
        } finally {
            requestCountDecrease("cancelCalculate");
        }
    }

    /**
     * Reports the business status of raw tax data per source key; unlike calculate and cancel it
     * does not touch the request counters and catches no exceptions.
     */
    public Map<String, Object> getDataStatus(Map<String, Object> cond) {
        LOGGER.info("By Robin start getDataStatus");
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Robin end getDataStatus for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // Set after adapter lookup but before adapt, so adapt can pick the media named
            // "taxRawStatusQueryMedia", which is the name TaxRawStatusQueryMedia returns and which
            // merges rows per raw data key.
            cond.put("queryMedia", "taxRawStatusQueryMedia");
            TaxDataGetHandler handler = TaxDataGetHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataGetParamConfig.getInstance(), cond, handler);
            // The query is registered on the context before its success is checked, and asks for
            // the rawdatakey the status media groups rows by.
            dataGetContext.query("taxrawdata", new String[]{"id", "bizstatus", "taxdatabasic.rawdatakey"});
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Robin end getDataStatus for adapter.adapt fail" + dataGetContext.getMessage());
                return dataGetContext.toMap(false);
            } else {
                handler.dealData(dataGetContext);
                LOGGER.info("By Robin end getDataStatus");
                return dataGetContext.toMap(true);
            }
        }
    }

    /**
     * Returns raw tax values per source key, with the basic sub-entity fields and the item entries
     * of each matching row.
     */
    public Map<String, Object> getDataValue(Map<String, Object> cond) {
        LOGGER.info("By Robin start getDataValue");
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Robin end getDataValue for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // Same mechanism as getDataStatus but selects the value query media.
            cond.put("queryMedia", "taxRawValueQueryMedia");
            TaxDataGetHandler handler = TaxDataGetHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataGetParamConfig.getInstance(), cond, handler);
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Robin end getDataValue for adapter.adapt fail" + dataGetContext.getMessage());
                return dataGetContext.toMap(false);
            } else {
                // Here the query is requested only after adapt succeeded. currency and rawdatakey
                // come from the taxdatabasic sub-entity, the item fields from the entryentity rows.
                PropertiesQueryInfo queryInfo = dataGetContext.query("taxrawdata", new String[]{"id", "taxcategory", "bizstatus", "yearmonth"});
                queryInfo.subProp("taxdatabasic", new String[]{"currency", "rawdatakey"});
                queryInfo.subProp("entryentity", new String[]{"taxitem", "itemvalue", "datadirect"});
                // Called before dealData, so the handler works with a context already set up for
                // list output.
                dataGetContext.returnList();
                handler.dealData(dataGetContext);
                LOGGER.info("By Robin end getDataValue");
                return dataGetContext.toMap(true);
            }
        }
    }

    /**
     * Updates the status of source raw data through TaxDataStatusUpdateHandler, querying the basic
     * raw data entity instead of the raw data entity.
     */
    public Map<String, Object> updateSrcDataStatus(Map<String, Object> cond) {
        LOGGER.info("By Robin start updateSrcDataStatus");
        BaseResult<TaxDataGetParamAdapter> adapterRes = ParamAdapterFactory.getBySrcType(TaxDataGetParamAdapter.class, cond);
        if (!adapterRes.isSuccess()) {
            LOGGER.info("By Robin end updateSrcDataStatus for adapter fail");
            return adapterRes.toMap(false);
        } else {
            // Selects the status-update media by name before adapt reads the map.
            cond.put("queryMedia", "taxRawStatusUptMedia");
            TaxDataStatusUpdateHandler handler = TaxDataStatusUpdateHandler.getInstance();
            TaxDataGetContext dataGetContext = adapterRes.getData().adapt(TaxDataStatusUptParamConfig.getInstance(), cond, handler);
            // Besides status and key, the task type and the calculation task get date are loaded
            // for the handler.
            dataGetContext.query("taxrawdatabasic", new String[]{"id", "yearmonth", "rawdatakey", "srcstatus", "taxtask.taxtasktype", "caltaskgetdate"});
            if (!dataGetContext.isSuccess()) {
                LOGGER.info("By Robin end updateSrcDataStatus for adapter.adapt fail" + dataGetContext.getMessage());
                return dataGetContext.toMap(false);
            } else {
                handler.dealData(dataGetContext);
                LOGGER.info("By Robin end updateSrcDataStatus");
                return dataGetContext.toMap(true);
            }
        }
    }

    /**
     * Name under which this service is exposed.
     */
    public String name() {
        return "TaxCalService";
    }

    /**
     * Not supported here: this method and the two below always throw MethodNotSupportException.
     */
    public Map<String, Object> calculatePreValidate(Map<String, Object> params) {
        throw new MethodNotSupportException();
    }

    public Map<String, Object> cancelCalculatePreValidate(Map<String, Object> params) {
        throw new MethodNotSupportException();
    }

    public Map<String, Object> deleteData(Map<String, Object> cond) {
        throw new MethodNotSupportException();
    }

    /**
     * Releases what an operation holds: the calculation locks (sitbs_taxcalmutex rows) of the tax files
     * whose raw data the dataKeys name, within taxTaskIds when given, and the context the param adapter
     * keeps under operateKey in the "sitcs" app cache. Data: the tax file ids released.
     */
    @Override
    public Map<String, Object> releaseOpResource(Map<String, Object> params) {
        try {
            // The country id is converted to Long before the lookup, so a numeric or string
            // country both reach queryAppInfoByCountryId.
            DynamicObject appInfo = ((SitBsService) BizServiceFactory.lookup("sitCsSitBsService"))
                    .queryAppInfoByCountryId(BaseDataConverter.convert(params.get("country"), Long.class));
            // Without a tax app for the country there is no entity to query, so the call fails
            // with a message naming the country.
            if (appInfo == null) {
                return BaseResult.fail(ResManager.loadKDString("国家{0}没有匹配的个税应用", "SalaryTaxCalCalParamAdapter_0",
                        "sit-sitbp-business", params.get("country"))).toMap(false);
            }
            // Removes the entry stored under operateKey itself; the separate "Terminate" flag
            // written by cancelCalculate is left in place.
            AppCache.get("sitcs").remove(MapUtils.getString(params, "operateKey"));
            QFilter filter = new QFilter("rawdatakey", "in", params.get("dataKeys"));
            // taxTaskIds is optional; without it every raw data row with a matching key is
            // included.
            if (params.get("taxTaskIds") != null) {
                filter.and("taxtask", "in", params.get("taxTaskIds"));
            }
            // The entity name is the app number plus "_taxrawdatabasic", for example an app
            // numbered "abc" reads "abc_taxrawdatabasic"; collecting into a Set removes duplicate
            // tax files shared by several raw data rows.
            Set<Long> taxFileIds = Arrays.stream(new HRBaseServiceHelper(appInfo.getString("app.number") + "_taxrawdatabasic")
                    .query("taxfile.boid", new QFilter[]{filter})).map(r -> r.getLong("taxfile.boid")).collect(Collectors.toSet());
            // Deletes the lock rows of all collected tax files at once.
            new HRBaseServiceHelper("sitbs_taxcalmutex").deleteByFilter(new QFilter[]{new QFilter("taxfile", "in", taxFileIds)});
            return BaseResult.success(Lists.newArrayList(taxFileIds)).toMap(true);
        } catch (Exception e) {
            LOGGER.error("By Robin error", e);
            // Failures return an unsuccessful map, including when the app lookup or the delete
            // throws.
            return BaseResult.fromException(e).toMap(false);
        }
    }
}
