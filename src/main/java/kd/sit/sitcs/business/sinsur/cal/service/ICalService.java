/*
 * The three steps of a calculation stage, which BaseCalService.handleData calls in declared order.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

public interface ICalService {
    /**
     * 准备计算本次计算所需的数据
     */
    public void prepareData();

    /**
     * 处理数据
     */
    public void dealData();

    /**
     * 对下游服务的调用
     */
    public void returnData();
}
