package com.so.network;

/**
 * On success err is null. An empty reply gives an error and "". A network failure gives an error
 * and null json.
 */
public interface JSonResponse{

    /**
     *
     * @param err：错误信息
     * @param json：服务器返回的json字符串
     */
    void response(String err, String json);
}
