package top.obnora.api.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * 描述 ：feign请求拦截器，在发送请求之前对请求进行处理，如添加认证信息或修改请求参数
 */
public interface ObnoraFeignRequestInterceptor extends RequestInterceptor {

    /**
     * 在发送请求之前对 RequestTemplate 进行处理
     *
     * @param template 请求模板
     */
    @Override
    void apply(RequestTemplate template);
}
