/*
 * Validates and normalizes the request of the tax file matching interface. The constructor
 * registers a required, persisted "props" parameter. standardValidate runs the base validation,
 * stores props on the context as a Set, checks the "data" list, keys each item into business data
 * by its srcDataKey and turns each item's taxFiles into a Set. A malformed request fails the whole
 * context, while a malformed item fails only its own key.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.ApiParam;
import kd.sit.sitbp.common.model.DefaultBizMessage;
import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.model.TaxFileMatchCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 匹配个税档案数据接口参数
 */
public class TaxFileMatchCalParamConfig extends TaxDataGetParamConfig {
    private static final TaxFileMatchCalParamConfig INSTANCE = new TaxFileMatchCalParamConfig();

    private static final long serialVersionUID = 2784661819970587965L;

    /**
     * 构造方法与参数验证方法同步
     */
    private TaxFileMatchCalParamConfig() {
        // The child list is created on first use with capacity 16; props is the only child added
        // here.
        List<ParamConfig<?>> paramConfigs = this.computeChildrenIfAbsent(16);

        ParamConfig<?> props = new ParamConfig<>();
        paramConfigs.add(props);

        props.setName("props");
        props.setRequired(true);
        props.setPersist(true);
    }

    @Override
    protected void standardValidate(TaxDataGetContext taxDataGetContext) {
        super.standardValidate((ApiParam) taxDataGetContext);
        TaxFileMatchCalContext taxFileMatchCalContext = (TaxFileMatchCalContext) taxDataGetContext;
        // 3、参数格式验证
        Object props = taxFileMatchCalContext.removeFixParam("props");
        if (!(props instanceof Collection || props.getClass().isArray())) {
            // requestFail does not end the method, so data validation still runs after a bad props
            // value.
            taxFileMatchCalContext.requestFail(ResManager.loadKDString("参数props格式不正确", "TaxFileMatchCalParamConfig_100", "sit-sitcs-business", new Object[0]));
        } else if (props instanceof Set) {
            taxFileMatchCalContext.setProps((Set<?>) props);
        } else if (props instanceof Collection) {
            taxFileMatchCalContext.setProps(Sets.newHashSet((Collection<?>) props));
        } else {
            taxFileMatchCalContext.setProps(Sets.newHashSet((Object[]) props));
        }
        Object data = taxFileMatchCalContext.getTempParam("data");
        String message = ResManager.loadKDString("参数data格式不正确", "TaxFileMatchCalParamConfig_101", "sit-sitcs-business", new Object[0]);
        // A data value that is not a Collection fails the request and ends validation.
        if (!(data instanceof Collection)) {
            taxFileMatchCalContext.requestFail(message);
            return;
        }
        Collection dataList = (Collection) data;
        Map<String, Map<String, Object>> bizData = taxDataGetContext.computeBizDataIfAbsent(dataList.size());
        DefaultBizMessage paramNotFormat = new DefaultBizMessage(ResultStatusEnum.ERROR.getCode(),
                ResManager.loadKDString("参数taxFiles格式不正确", "TaxFileMatchCalParamConfig_102", "sit-sitcs-business", new Object[0]));
        for (Object item : dataList) {
            // 每笔记录非Map结构格式不正确
            if (!(item instanceof Map)) {
                // A non-Map item fails the whole request and stops the loop; items before it are
                // already in bizData.
                taxFileMatchCalContext.requestFail(message);
                return;
            }
            @SuppressWarnings("unchecked") Map<String, Object> dataItem = (Map<String, Object>) item;
            String srcDataKey = BaseDataConverter.toString(dataItem.get("srcDataKey"));
            Object salaryFile = dataItem.get("salaryFile");
            // Items are keyed by srcDataKey, so a repeated key keeps only the later item. Each
            // item is stored before it is checked, so a failing item still has an entry.
            bizData.put(srcDataKey, dataItem);
            // 1、通过srcDataKey定位到每一笔记录
            // 2、验证srcDataKey，salaryfile的必填性  taxFiles一旦不为空则要确定类型
            Object taxFiles = dataItem.get("taxFiles");
            // A missing key, an empty salaryFile or an absent taxFiles fails only this key, with
            // no specific message.
            if (StringUtils.isEmpty(srcDataKey) || ObjectUtils.isEmpty(salaryFile) || taxFiles == null) {
                taxFileMatchCalContext.doBizFailByDataKey(null, srcDataKey);
                continue;
            }
            // taxFiles becomes a Set of the given values; any other type fails the key with the
            // taxFiles format message.
            if (taxFiles instanceof Set) {
                dataItem.put("taxFiles", taxFiles);
            } else if (taxFiles instanceof Collection) {
                dataItem.put("taxFiles", Sets.newHashSet((Collection<?>) taxFiles));
            } else if (taxFiles.getClass().isArray()) {
                dataItem.put("taxFiles", Sets.newHashSet((Object[]) taxFiles));
            } else {
                taxFileMatchCalContext.doBizFailByDataKey(paramNotFormat, srcDataKey);
            }
        }
    }

    public static TaxFileMatchCalParamConfig getInstance() {
        return INSTANCE;
    }
}
