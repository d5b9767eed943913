/*
 * Turns every class carrying @FeignClient under the packages named by @EnableFeignClients into a
 * FeignClientFactoryBean definition at import time. Spring first injects the resource loader and
 * environment, then calls registerBeanDefinitions. That method derives the package set, scans it
 * with a filter-only scanner, and for each match reads the annotation to build a bean name,
 * resolve the URL placeholder and instantiate the interceptors. The resulting definition carries
 * these as property values, so the proxy itself is created later by the factory bean.
 */
package top.obnora.api.core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

import top.obnora.api.interceptor.ObnoraFeignRequestInterceptor;
import top.obnora.api.interceptor.ObnoraFeignResponseInterceptor;

/**
 * 描述 ：这个类实现了ImportBeanDefinitionRegistrar接口。实现这个接口的类可以让你动态注册更多的bean。
 * registerBeanDefinitions() 方法会扫描指定的包路径，找到所有用 @FeignClient 注解的类。对于每一个找到的 Feign 客户端，
 * 它都会创建一个对应的 FeignClientFactoryBean 定义，并将其注册为 Spring 中的一个 bean。
 * 通过扫描配置的包路径，该类可以动态地注册多个 Feign 客户端。
 */
public class FeignClientsRegistrar
        implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, EnvironmentAware {
    // ResourceLoader 变量用于加载资源文件，如类文件或配置文件。它类似于 ClassLoader，但更为通用和灵活。
    private ResourceLoader resourceLoader;
    // Environment 变量表示应用程序的运行时环境，包括配置的属性和激活的配置文件。
    // 它允许开发者获取各种属性值。
    private Environment environment;

    /**
     * 在依赖注入使用 ResourceLoader 时实现了此接口
     *
     * @param resourceLoader 资源加载器
     */
    @Override
    public void setResourceLoader(@NotNull ResourceLoader resourceLoader) {
        // This must be set before registerBeanDefinitions runs, because the scanner is given this
        // loader to read class files.
        this.resourceLoader = resourceLoader;
    }

    /**
     * 允许实现的类获取到它运行所在的环境的回调方法。
     * 完成了将当前的spring容器环境绑定到场景注册器中的环境变量
     *
     * @param environment 运行环境
     */
    @Override
    public void setEnvironment(@NotNull Environment environment) {
        // resolveUrl depends on this being set before registration, since it resolves placeholders
        // against it.
        this.environment = environment;
    }

    /**
     * 此方法包含主要的实现逻辑
     *
     * @param importingClassMetadata     the metadata of the importing class
     * @param registry                   current bean definition registry
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata,
                                        @NotNull BeanDefinitionRegistry registry) {
        // 获取到注解中配置的信息（通过拿到注解EnableFeignClients中完整属性值），注解存在时才会进入到下面方法，因此不用判空
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(EnableFeignClients.class.getName()));
        // 待扫描的包，这里定义了集合是因为可能会配置了包的值也可能配置了类的值
        assert attributes != null;
        Set<String> basePackages = getBasePackages(attributes, importingClassMetadata);
        // 这里定义了一个扫描器，实现见createScanner()方法
        ClassPathScanningCandidateComponentProvider scanner = createScanner();
        scanner.setResourceLoader(resourceLoader);
        // 过滤扫描到的类，仅仅扫描标注有@FeignClient注解的类
        scanner.addIncludeFilter(new AnnotationTypeFilter(FeignClient.class));
        // 上面过滤条件确定的前置下，开启真正的扫描
        for (String basePackage : basePackages) {
            // findCandidateComponents reads class metadata without loading the classes, and it
            // applies both the include filter and the overridden isCandidateComponent.
            Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);
            for (BeanDefinition candidateComponent : candidateComponents) {
                if (candidateComponent instanceof AnnotatedBeanDefinition beanDefinition) {
                    AnnotationMetadata annotationMetadata = beanDefinition.getMetadata();
                    // 该方法负责把扫描到的指定类注册为spring中的一个bean
                    registerFeignClient(registry, annotationMetadata);
                }
            }
        }
    }

    /**
     * 实际注册方法，将加了注解的类注册为spring中的一个bean
     *
     * @param registry           bean 定义注册表
     * @param annotationMetadata 注解元数据，指定类身上的注解元数据
     */
    private void registerFeignClient(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata) {
        // 从注解元数据中获取注解属性（这里要拿到标注在类上的注解元数据，而不是启动类注解里的一些属性）
        AnnotationAttributes attributes =
                AnnotationAttributes.fromMap(annotationMetadata.getAnnotationAttributes(FeignClient.class.getName()));
        if (attributes == null) {
            return;
        }
        String className = annotationMetadata.getClassName();
        String beanName = generateBeanName(attributes, className);

        // 创建 BeanDefinitionBuilder
        BeanDefinitionBuilder definitionBuilder =
                BeanDefinitionBuilder.genericBeanDefinition(FeignClientFactoryBean.class);
        // The class name is passed as a String; Spring converts it to a Class when setting type on
        // the factory bean, which getObjectType then reports.
        definitionBuilder.addPropertyValue("type", className);
        // Only the name attribute is copied into this property; the fallback to value applies to
        // the bean name alone.
        definitionBuilder.addPropertyValue("name", attributes.getString("name"));
        definitionBuilder.addPropertyValue("url", resolveUrl(attributes));
        definitionBuilder.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
        try {
            // Interceptor instances are created now, during registration, so a class without an
            // accessible no-argument constructor stops startup with the wrapped exception below.
            addInterceptors(definitionBuilder, attributes);
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException
                | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        // 注册 Bean 定义
        BeanDefinitionHolder holder = new BeanDefinitionHolder(definitionBuilder.getBeanDefinition(), beanName);
        // Registers the definition under beanName, so two clients that resolve to the same name
        // clash in the registry.
        BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
    }

    /**
     * Picks the bean name from name, then from value, then from the class's short name with a
     * lowercased first letter. For example, com.demo.api.UserApi with neither attribute set
     * becomes userApi, and a nested class com.demo.Outer$Inner becomes outer.Inner.
     */
    private String generateBeanName(AnnotationAttributes attributes, String className) {
        String name = attributes.getString("name");
        if (!StringUtils.hasText(name)) {
            name = attributes.getString("value");
        }

        if (!StringUtils.hasText(name)) {
            // 如果没有指定名称，使用类名的首字母小写作为 beanName
            name = ClassUtils.getShortName(className);
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /**
     * 为什么要处理url？
     * 因为url可能存在配置文件的占位符，这里需要解析相应配置文件后，将url中的占位符替换为具体的配置值。
     * 比如：${api.url}，那么这里就需要解析配置文件中的api.url配置项，以便后续使用。
     *
     * @param attributes 注解信息
     * @return 解析后的url，未配置时为空字符串
     */
    private String resolveUrl(AnnotationAttributes attributes) {
        String url = attributes.getString("url");
        // A blank url returns an empty string. Otherwise placeholders are replaced from the
        // environment: ${api.url} with api.url set to a base address yields that address, while an
        // unresolvable placeholder is left as written because resolvePlaceholders is non-strict.
        if (StringUtils.hasText(url)) {
            return environment.resolvePlaceholders(url);
        }
        return "";
    }

    private void addInterceptors(BeanDefinitionBuilder builder, AnnotationAttributes attributes)
            throws InvocationTargetException, InstantiationException, IllegalAccessException,
            NoSuchMethodException {
        // Instances are built reflectively in annotation order rather than fetched from the
        // context, so they receive no dependency injection. A listed class that does not implement
        // the interceptor interface fails the cast with ClassCastException, which is not among the
        // caught exceptions.
        Class<?>[] requestInterceptorClasses = attributes.getClassArray("requestInterceptors");
        List<ObnoraFeignRequestInterceptor> requestInterceptors = new ArrayList<>();
        for (Class<?> interceptor : requestInterceptorClasses) {
            requestInterceptors.add(
                    (ObnoraFeignRequestInterceptor) interceptor.getDeclaredConstructor().newInstance());
        }
        // The list becomes a property value, so the proxy built from this definition gets these
        // same instances.
        builder.addPropertyValue("requestInterceptors", requestInterceptors);

        Class<?>[] responseInterceptorClasses = attributes.getClassArray("responseInterceptors");
        List<ObnoraFeignResponseInterceptor> responseInterceptors = new ArrayList<>();
        for (Class<?> interceptor : responseInterceptorClasses) {
            responseInterceptors.add(
                    (ObnoraFeignResponseInterceptor) interceptor.getDeclaredConstructor().newInstance());
        }
        builder.addPropertyValue("responseInterceptors", responseInterceptors);
    }

    /**
     * 扫描包获取注解中的配置信息，因为扫描包里面的信息可能是类也可能是包，统一用包去匹配。
     *
     * @param attributes 注解信息
     * @param importingClassMetadata 元数据，标注了注解类的元数据信息
     * @return 返回的是可以确定的全路径包名
     */
    private Set<String> getBasePackages(AnnotationAttributes attributes, AnnotationMetadata importingClassMetadata) {
        // A HashSet merges duplicates between the two attributes and leaves the order in which
        // packages are scanned unspecified.
        Set<String> basePackages = new HashSet<>();
        //基本包 @EnableFeignClients(basePackages = {"xx.xx.xx"})
        String[] basePackagesArray = attributes.getStringArray("basePackages");
        Collections.addAll(basePackages, basePackagesArray);
        //基本包类 @EnableFeignClients(basePackageClasses={xx.class,aa.class})
        Class<?>[] basePackageClasses = attributes.getClassArray("basePackageClasses");
        // 获取这些类所在的包
        for (Class<?> clazz : basePackageClasses) {
            // For example, basePackageClasses = {com.demo.api.UserApi.class} contributes
            // com.demo.api.
            basePackages.add(ClassUtils.getPackageName(clazz));
        }
        // 没有配置上面两个属性，默认去EnableFeignClients注解标注的类同级且包含其下所有子包
        if (basePackages.isEmpty()) {
            // This is the fallback when both attributes are empty: an importing class com.demo.App
            // yields com.demo, and the scan then covers all its subpackages.
            basePackages.add(ClassUtils.getPackageName(importingClassMetadata.getClassName()));
        }
        return basePackages;
    }

    /**
     * 通过匿名类去确定候选者只需是独立的类（顶层类或静态内部类）
     *
     * @return 扫描器
     */
    private ClassPathScanningCandidateComponentProvider createScanner() {
        // 入参false是因为不需要使用容器默认的过滤器
        return new ClassPathScanningCandidateComponentProvider(false) {
            // Replacing the default check drops its requirement of a concrete class, which lets
            // interfaces such as Feign clients pass. isIndependent still rejects non-static inner
            // classes and local classes.
            @Override
            protected boolean isCandidateComponent(@NotNull AnnotatedBeanDefinition beanDefinition) {
                // 指定的类必须是独立的类
                return beanDefinition.getMetadata().isIndependent();
            }
        };
    }
}
