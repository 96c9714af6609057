// Stand-in for the suite's formula item builder of tax items ("TI").
package kd.sit.sitbp.business.formula.builder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Code = tax item id. Loading gives each unit its file's stored data of the task's year-month (not in
 * status E): the tax data basic (its categories follow), the task's raw data basics and the prepare
 * data rows (&lt;app&gt;_taxpreparedata, by taxcategory). A value is the item's calvalue in the unit's
 * tax data (the category calculated first, else any); a missing decimal value is 0.
 */
class TaxItemNodeItemBuilder extends BaseFormulaNodeItemBuilder {

    @Override
    protected String group() {
        return "TI";
    }

    @Override
    public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> units, Set<String> fields) {
        Map<Long, List<TaxCalUnit>> byFile = units.values().stream().collect(Collectors.groupingBy(TaxCalUnit::getTaxFileId));
        if (byFile.isEmpty()) {
            return;
        }
        String app = ctx.getAppId();
        QFilter period = new QFilter("yearmonth", "=", task.yearMonth());
        QFilter files = new QFilter("taxfile.boid", "in", byFile.keySet());
        QFilter valid = new QFilter("status", "!=", "E");
        for (DynamicObject basic : EntityStore.load(app + "_taxdatabasic", new QFilter[]{period, files, valid}, "id")) {
            for (TaxCalUnit unit : byFile.getOrDefault(basic.getLong("taxfile.boid"), List.of())) {
                if (unit.getTaxData() == null || unit.getTaxData().getBasicData() == null) {
                    unit.setTaxDataBasic(basic);
                }
            }
        }
        QFilter ofTask = new QFilter("taxtask", "=", task.getId());
        for (DynamicObject raw : EntityStore.load(app + "_taxrawdatabasic", new QFilter[]{period, files, valid, ofTask}, "createtime,id")) {
            for (TaxCalUnit unit : byFile.getOrDefault(raw.getLong("taxfile.boid"), List.of())) {
                if (unit.getTaxRawDataBasic(raw.getString("rawdatakey")) == null) {
                    unit.addTaxRawDataBasic(raw);
                }
            }
        }
        for (DynamicObject prepare : EntityStore.load(app + "_taxpreparedata", new QFilter[]{period, files, valid}, "id")) {
            for (TaxCalUnit unit : byFile.getOrDefault(prepare.getLong("taxfile.boid"), List.of())) {
                unit.addPrepareData(prepare.getLong("taxcategory"), prepare);
            }
        }
    }

    @Override
    public void genCalItemVO(DynamicObject formulaDy, Set<String> itemCodes, Map<String, CalItemVO> map, TaxCalContext ctx) {
        Map<Long, TaxItemEntity> taxItems = ctx.getItemEntityMap();
        for (String code : itemCodes) {
            Long id = longOf(code);
            TaxItemEntity taxItem = taxItems == null || id == null ? null : taxItems.get(id);
            CalItemVO item = item(code, taxItem == null ? null : LocaleString.fromMap(taxItem.getName()).getLocaleValue());
            if (taxItem != null) {
                SitDataTypeEnum type = SitDataTypeEnum.getEnumById(taxItem.getDatatypeId());
                item.setDataType(type == SitDataTypeEnum.NUMBER ? DataTypeEnum.NUM : DataTypeEnum.getDataType(type.name()));
                item.setScale(taxItem.getDataPrecisionScale());
                item.setRoundingMode(RoundingMode.valueOf(DataRoundEnum.roundById(taxItem.getDataRoundId())));
            }
            map.put(item.getUniqueCode(), item);
        }
    }

    @Override
    public void resolveParams(CalAllParamVO paramVO, Set<String> itemCodes, TaxCalContext ctx, TaxTaskEntity task,
                              Long categoryId, String srcDataKey, TaxCalUnit unit) {
        Map<String, Object> params = params(paramVO, srcDataKey);
        Map<Long, TaxItemEntity> taxItems = ctx.getItemEntityMap();
        TaxDataWrapper data = unit.getTaxData();
        for (String code : itemCodes) {
            Long id = longOf(code);
            if (id == null) {
                continue;
            }
            DynamicObject row = data == null ? null : data.getItem(id, categoryId);
            if (row == null && data != null) {
                for (Long catId : data.getCategoryData().keySet()) {
                    row = row == null ? data.getItem(id, catId) : row;
                }
            }
            Object value = row == null ? null : row.get("calvalue");
            TaxItemEntity taxItem = taxItems == null ? null : taxItems.get(id);
            if (taxItem != null && SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                BigDecimal number = BaseDataConverter.convert(value, BigDecimal.class);
                value = number == null ? BigDecimal.ZERO : number;
            }
            params.put(uniCode(code), value);
        }
    }
}
