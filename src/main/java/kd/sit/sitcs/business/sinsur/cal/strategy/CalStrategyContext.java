/*
 * Runs strategies for a single social detail, one configuration item per call, and keeps the value
 * map and item-property bimap that every strategy it runs shares. Later items can therefore read
 * the results of earlier ones. operate wires the shared state and ids into the strategy, then
 * calls beforeInsuranceCal, insuranceCal and afterInsuranceCal in that order. Each successful
 * result is collected with this context's currency applied.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 公式计算策略-上下文。
 */
public class CalStrategyContext {

    private static final Log log = LogFactory.getLog(CalStrategyContext.class);
    private Long insuranceId;
    private Long currencyId;
    private SocialDetailDTO detailDTO;
    private List<SocialDetailResultDTO> itemIdResultList;
    private Map<Long, BigDecimal> itemIdValueMap;
    private BiMap<Long, Long> itemIdProBiMap;

    public CalStrategyContext(Long insuranceId, Long currencyId, SocialDetailDTO detailDTO) {
        this.insuranceId = insuranceId;
        this.currencyId = currencyId;
        this.detailDTO = detailDTO;
        this.itemIdResultList = new ArrayList<>(10);
        this.itemIdValueMap = new HashMap<>(16);
        this.itemIdProBiMap = HashBiMap.create(16);
    }

    /**
     * The hooks run in a fixed order, and afterInsuranceCal runs only after a non-null result. A
     * failed item therefore never publishes its value into the shared maps.
     */
    public boolean operate(BaseCalStrategy calStrategy, InsuredParamConfigResultDTO configResult) {
        log.info("configResult :" + configResult);
        calStrategy.setItemIdValueMap(this.itemIdValueMap);
        calStrategy.setItemIdProBiMap(this.itemIdProBiMap);
        calStrategy.setInsuranceItemId(configResult.getInsuredItemId());
        calStrategy.setInsuranceProId(configResult.getInsuranceProId());
        calStrategy.beforeInsuranceCal();
        SocialDetailResultDTO resultDTO = calStrategy.insuranceCal(configResult, detailDTO);
        if (resultDTO == null) {
            // One failing item discards every result collected so far for this detail. The shared
            // value map and bimap are not cleared.
            itemIdResultList.clear();
            return false;
        }
        this.addItemIdResultToList(resultDTO);
        calStrategy.afterInsuranceCal();
        return true;
    }

    /**
     * 获取缴费项参数结果列表。
     * @return 缴费项参数结果列表
     */
    public List<SocialDetailResultDTO> getItemIdResultList() {
        return itemIdResultList;
    }

    /**
     * 设置币种并加入缴费项参数结果列表。
     * @param detailResult 某一个缴费项参数结果
     */
    private void addItemIdResultToList(SocialDetailResultDTO detailResult) {
        // The currency is stamped here, so strategies leave it unset on their results.
        detailResult.setCurrencyId(currencyId);
        itemIdResultList.add(detailResult);
    }

}
