package com.quanenix.oaid;

/**
 * 获取OAID主体
 */
public interface IGetter {

    /**
     * @param id 返回的oaid
     */
    void onOAIDGetComplete(String id);

    /**
     * @param error 异常
     */
    void onOAIDGetError(Exception error);
}
