/*
 * Builds the head of a tax data request. It moves source type, pay date, operate key and language
 * out of the fixed parameters and into the context. It then resolves the country's tax app and the
 * tax period that holds the pay date. Subclasses use adaptNotExistsAsSuccess to decide whether a
 * missing app or period fails the request or is let through.
 */
package kd.sit.sitcs.business.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.login.utils.DateUtils;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.TaxDataBaseContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * 接口处理服务，用于格式转换等
 *
 */
public abstract class BaseTaxDataHandler<R, S, T extends TaxDataBaseContext<R>> implements BizHandler<R, S, T> {

    @Override
    public void prepareHead(T context) {
        // 数据来源类型
        context.setSrcType((String) context.removeFixParam("srcType"));
        // 支付日期
        context.setPayDate((Date) context.removeFixParam("payDate"));
        // 操作KEY
        context.setOperateKey((String) context.removeFixParam("operateKey"));
        // 语言
        String langCode = (String) context.removeFixParam("langCode");
        // An empty or missing language code falls back to the current language from Lang.get().
        if (StringUtils.isEmpty(langCode)) {
            langCode = Lang.get().toString();
        }
        context.setLangCode(langCode);
        // 查询国家对应应用信息
        SitBsService sitBsService = BizServiceFactory.lookup("sitCsSitBsService");
        Long countryId = context.getCountry();
        DynamicObject appInfo = sitBsService.queryAppInfoByCountryId(countryId);
        // Without an app, the request fails and returns early unless the subclass treats absence
        // as success. In that case appId and currencyId stay unset and processing continues.
        if (appInfo == null) {
            if (!adaptNotExistsAsSuccess()) {
                context.requestFail(ResManager.loadKDString("国家{0}没有匹配的个税应用", "SalaryTaxCalCalParamAdapter_0",
                    "sit-sitbp-business", countryId));
                context.logInfo("country not found");
                return;
            }
        } else {
            String appId = appInfo.getString("app.number");
            context.setAppId(appId);
            context.addFixParam("currencyId", appInfo.getLong("currency.id"));
        }
        // No pay date means no period lookup. When absence counts as success, a null period is
        // stored and the request goes on.
        if (context.getPayDate() != null) {
            // 查询支付日期对应期间
            TaxPeriodEntity taxPeriod = sitBsService.queryTaxPeriod(context.getCountry(), context.getPayDate());
            if (taxPeriod == null && !adaptNotExistsAsSuccess()) {
                context.requestFail(
                    ResManager.loadKDString("支付日期【{0}】没有匹配到个税期间", "SalaryTaxCalCalParamAdapter_3", "sit-sitbp-common",
                        DateUtils.formatDate(context.getPayDate())));
                context.logInfo("taxPeriod not found");
                return;
            }
            context.setTaxPeriod(taxPeriod);
        }
    }

    /**
     * Defaults to false, so a missing app or period fails the request.
     */
    protected boolean adaptNotExistsAsSuccess() {
        return false;
    }
}
