package top.obnora.api.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 描述 ：开启 Feign 客户端扫描，标注在配置类上。通过 @Import 引入 FeignClientsRegistrar，
 * 由它扫描指定包下所有标注了 @FeignClient 的接口并注册为 spring 中的 bean。
 * 两个属性都未配置时，默认扫描被标注类所在的包及其子包。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(FeignClientsRegistrar.class)
public @interface EnableFeignClients {

    /**
     * 待扫描的基本包，如 @EnableFeignClients(basePackages = {"xx.xx.xx"})
     */
    String[] basePackages() default {};

    /**
     * 待扫描的基本包类，扫描这些类所在的包
     */
    Class<?>[] basePackageClasses() default {};
}
