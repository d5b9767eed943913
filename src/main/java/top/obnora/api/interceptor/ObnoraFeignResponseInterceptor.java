package top.obnora.api.interceptor;

import feign.Response;

/**
 * 描述 ：用于对feign请求后的请求结果进行处理。多个响应拦截器按顺序执行，前一个的处理结果会传给下一个。
 */
public interface ObnoraFeignResponseInterceptor {

    /**
     * 处理响应结果
     *
     * @param response 响应结果
     * @param decodeResult  解码后的结果，或上一个响应拦截器处理后的结果
     * @return 处理后的结果
     */
    Object afterResponse(Response response, Object decodeResult);
}
