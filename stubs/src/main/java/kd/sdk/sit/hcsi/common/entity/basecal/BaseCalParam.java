// Stand-in for the SDK's parameters of one insurance base calculation run, shared by its threads.
package kd.sdk.sit.hcsi.common.entity.basecal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseCalParam {
    private Date bsed;
    private Long recordId;
    private String caltype;
    private DynamicObject rule;
    private Long sinsurstdId;
    private List<Long> sinsurtypeIds;
    private Date stdBsed;
    private Boolean fileEdit;
    private Long welfarepayerId;
    /** Insurance item id -> name. */
    private Map<String, String> itemNameMap;
    /** Fetch item id -> name. */
    private Map<String, String> fetchItemNameMap;
    /** Formula boid -> formula. */
    private Map<Long, BaseCalFormulaEntity> formulaMap;

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getCaltype() {
        return caltype;
    }

    public void setCaltype(String caltype) {
        this.caltype = caltype;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }

    public Long getSinsurstdId() {
        return sinsurstdId;
    }

    public void setSinsurstdId(Long sinsurstdId) {
        this.sinsurstdId = sinsurstdId;
    }

    public List<Long> getSinsurtypeIds() {
        return sinsurtypeIds;
    }

    public void setSinsurtypeIds(List<Long> sinsurtypeIds) {
        this.sinsurtypeIds = sinsurtypeIds;
    }

    public void setStdBsed(Date stdBsed) {
        this.stdBsed = stdBsed;
    }

    public Boolean getFileEdit() {
        return fileEdit;
    }

    public void setFileEdit(Boolean fileEdit) {
        this.fileEdit = fileEdit;
    }

    public void setWelfarepayerId(Long welfarepayerId) {
        this.welfarepayerId = welfarepayerId;
    }

    public Map<String, String> getItemNameMap() {
        return itemNameMap;
    }

    public void setItemNameMap(Map<String, String> itemNameMap) {
        this.itemNameMap = itemNameMap;
    }

    public Map<String, String> getFetchItemNameMap() {
        return fetchItemNameMap;
    }

    public void setFetchItemNameMap(Map<String, String> fetchItemNameMap) {
        this.fetchItemNameMap = fetchItemNameMap;
    }

    public Map<Long, BaseCalFormulaEntity> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<Long, BaseCalFormulaEntity> formulaMap) {
        this.formulaMap = formulaMap;
    }
}
