package top.obnora.api.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import top.obnora.api.interceptor.ObnoraFeignRequestInterceptor;
import top.obnora.api.interceptor.ObnoraFeignResponseInterceptor;

/**
 * 描述 ：标注在接口上，声明一个 Feign 客户端。被 @EnableFeignClients 扫描到后，
 * 会通过 FeignClientFactoryBean 创建代理并注册为 spring 中的 bean。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface FeignClient {

    /**
     * bean 名称，优先于 value；都未配置时使用类名的首字母小写
     */
    String name() default "";

    /**
     * bean 名称，name 未配置时使用
     */
    String value() default "";

    /**
     * 请求的基础地址，可以使用配置文件的占位符，如 ${api.url}
     */
    String url() default "";

    /**
     * 请求拦截器，按顺序在发送请求之前执行
     */
    Class<? extends ObnoraFeignRequestInterceptor>[] requestInterceptors() default {};

    /**
     * 响应拦截器，按顺序执行，前一个的处理结果会传给下一个
     */
    Class<? extends ObnoraFeignResponseInterceptor>[] responseInterceptors() default {};
}
