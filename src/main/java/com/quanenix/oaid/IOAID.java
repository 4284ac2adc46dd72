package com.quanenix.oaid;

/**
 * OAID获取接口
 */
public interface IOAID {
    /**
     * 设备是否支持
     * @return 支持情况
     */
    boolean supported();

    /**
     * 获取OAID
     * @param listener 获取监听
     */
    void doGet(IGetter listener);
}
