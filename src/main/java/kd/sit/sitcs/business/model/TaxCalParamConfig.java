/*
 * Describes the expected shape of a tax calculation request as a tree of ParamConfig entries,
 * built once in the private constructor of an eagerly created singleton. The top level holds
 * run-wide settings and a required "data" list whose elements are maps describing one source row
 * each. Each row may hold a nested "items" list of maps with one tax item per element.
 * standardValidate only delegates to the parent.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class TaxCalParamConfig extends CountryAndSrcTypeConfig<TaxCalUnit, TaxCalContext> {
    private static final long serialVersionUID = 1878129267633367490L;

    /**
     * Created at class load; the constructor fills the parameter tree once and getInstance always
     * returns this object.
     */
    private static final TaxCalParamConfig INSTANCE = new TaxCalParamConfig();

    public static TaxCalParamConfig getInstance() {
        return INSTANCE;
    }

    private TaxCalParamConfig() {
        super(true);

        // The capacities passed to computeChildrenIfAbsent here and below are size hints only.
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);

        // validate is the only top-level boolean and is marked not required, unlike currency and
        // payDate.
        ParamConfig<?> validate = new ParamConfig<>();
        paramConfigs.add(validate);

        validate.setDataType(DataTypeEnum.BOOLEAN.name());

        validate.setName("validate");
        validate.setRequired(false);
        validate.setPersist(true);

        // currency gets no data type, only the name and the persist and required flags.
        ParamConfig<?> currency = new ParamConfig<>();
        paramConfigs.add(currency);

        currency.setName("currency");
        currency.setPersist(true);
        currency.setRequired(true);


        ParamConfig<?> payDate = new ParamConfig<>();
        paramConfigs.add(payDate);

        payDate.setDataType(DataTypeEnum.DATE.name());
        payDate.setName("payDate");
        payDate.setRequired(true);
        payDate.setPersist(true);

        ParamConfig<?> calTaskNumber = new ParamConfig<>();
        paramConfigs.add(calTaskNumber);

        calTaskNumber.setDataType(DataTypeEnum.STRING.name());
        calTaskNumber.setName("calTaskNumber");
        calTaskNumber.setRequired(true);
        calTaskNumber.setPersist(true);

        // calTaskName sets no required flag, unlike calTaskNumber.
        ParamConfig<?> calTaskName = new ParamConfig<>();
        paramConfigs.add(calTaskName);

        calTaskName.setDataType(DataTypeEnum.STRING.name());
        calTaskName.setName("calTaskName");
        calTaskName.setPersist(true);

        ParamConfig<?> data = new ParamConfig<>();
        paramConfigs.add(data);

        // data uses the literal type strings "list" and "map" rather than DataTypeEnum names, and
        // it sets no persist flag, unlike the row fields beneath it.
        data.setDataType("list");
        data.setName("data");
        data.setRequired(true);
        List<ParamConfig<?>> dataParent = data.computeChildrenIfAbsent(2);

        // The unnamed map entry describes every element of the data list; its children are the
        // fields of one row.
        ParamConfig<?> dataMap = new ParamConfig<>();
        dataParent.add(dataMap);
        dataMap.setDataType("map");
        dataMap.setRequired(true);
        List<ParamConfig<?>> dataChildren = dataMap.computeChildrenIfAbsent(16);

        ParamConfig<?> srcDataKey = new ParamConfig<>();
        dataChildren.add(srcDataKey);
        srcDataKey.setDataType(DataTypeEnum.STRING.name());
        srcDataKey.setName("srcDataKey");
        srcDataKey.setPersist(true);
        srcDataKey.setRequired(true);

        // taxFile and taxUnit get no data type; the salary param adapter converts them into Long
        // taxFileId and taxUnitId.
        ParamConfig<?> taxFile = new ParamConfig<>();
        dataChildren.add(taxFile);

        taxFile.setName("taxFile");
        taxFile.setPersist(true);
        taxFile.setRequired(true);

        ParamConfig<?> taxUnit = new ParamConfig<>();
        dataChildren.add(taxUnit);

        taxUnit.setName("taxUnit");
        taxUnit.setPersist(true);
        taxUnit.setRequired(true);

        // items sets no required flag; the handler accepts an empty item list only in validate
        // mode.
        ParamConfig<?> items = new ParamConfig<>();
        dataChildren.add(items);

        items.setDataType("list");
        items.setName("items");
        items.setPersist(true);
        List<ParamConfig<?>> itemParent = items.computeChildrenIfAbsent(2);

        ParamConfig<?> itemMap = new ParamConfig<>();
        itemParent.add(itemMap);
        itemMap.setDataType("map");
        itemMap.setRequired(true);
        List<ParamConfig<?>> itemChildren = itemMap.computeChildrenIfAbsent(16);

        ParamConfig<?> taxItem = new ParamConfig<>();
        itemChildren.add(taxItem);

        taxItem.setName("taxItem");
        taxItem.setPersist(true);
        taxItem.setRequired(true);

        ParamConfig<?> taxCategory = new ParamConfig<>();
        itemChildren.add(taxCategory);

        taxCategory.setName("taxCategory");
        taxCategory.setPersist(true);
        taxCategory.setRequired(true);

        ParamConfig<?> dataDirect = new ParamConfig<>();
        itemChildren.add(dataDirect);

        dataDirect.setDataType(DataTypeEnum.STRING.name());
        dataDirect.setName("dataDirect");
        dataDirect.setPersist(true);
        dataDirect.setRequired(true);

        // itemValue and itemValueEnc are both optional; the adapter decrypts itemValueEnc into
        // itemValue when no plain value is given.
        ParamConfig<?> itemValue = new ParamConfig<>();
        itemChildren.add(itemValue);

        itemValue.setDataType(DataTypeEnum.STRING.name());
        itemValue.setName("itemValue");
        itemValue.setPersist(true);

        ParamConfig<?> itemValueEnc = new ParamConfig<>();
        itemChildren.add(itemValueEnc);

        itemValueEnc.setDataType(DataTypeEnum.STRING.name());
        itemValueEnc.setName("itemValueEnc");
        itemValueEnc.setPersist(true);

    }

    /**
     * Adds no checks of its own beyond the parent validation.
     */
    @Override
    protected void standardValidate(TaxCalContext apiParam) {
        super.standardValidate(apiParam);
    }
}
