/*
 * Builds a Feign client proxy for one annotated interface as a Spring singleton. The registrar
 * supplies type, name, url and the interceptor lists through the Lombok setters, and Spring hands
 * over the application context. getObject then assembles an OkHttp-backed Feign client whose
 * encoder and decoder come from context beans. Request interceptors run on each outgoing request.
 * The wrapping decoder logs every decoded result and passes it through the response interceptors
 * in list order.
 */
package top.obnora.api.core;

import feign.Feign;
import feign.Response;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.okhttp.OkHttpClient;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import top.obnora.api.interceptor.ObnoraFeignRequestInterceptor;
import top.obnora.api.interceptor.ObnoraFeignResponseInterceptor;
import top.obnora.json.gson.Json;

@Slf4j
@Setter
public class FeignClientFactoryBean implements FactoryBean<Object>, ApplicationContextAware {
    private Class<?> type;
    private String name;
    private String url;
    private ApplicationContext applicationContext;
    /**
     * Both lists start empty, so the loops in createProxy and decode find nothing when the setters
     * are never called.
     */
    private List<ObnoraFeignRequestInterceptor> requestInterceptors = new ArrayList<>();
    private List<ObnoraFeignResponseInterceptor> responseInterceptors = new ArrayList<>();

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object getObject() {
        // Spring caches the result because isSingleton returns true, so the proxy is normally
        // built once per bean.
        return createProxy();
    }

    private Object createProxy() {
        // getBean by type needs exactly one Encoder bean and one Decoder bean in the context;
        // otherwise Spring throws and this client bean cannot be created.
        Feign.Builder builder = Feign.builder()
                .client(new OkHttpClient())
                .encoder(applicationContext.getBean(Encoder.class))
                .decoder(new ResponseInterceptorDecoder(applicationContext.getBean(Decoder.class)));
        for (ObnoraFeignRequestInterceptor requestInterceptor : requestInterceptors) {
            builder.requestInterceptor(requestInterceptor);
        }
        log.info("open feign create bean with: {}", url);
        return builder.target(type, url);
    }

    @Override
    public Class<?> getObjectType() {
        return type;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    private class ResponseInterceptorDecoder implements Decoder {
        private final Decoder delegate;

        ResponseInterceptorDecoder(Decoder delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object decode(Response response, Type type) {
            Object result;
            try {
                result = delegate.decode(response,type);
                log.info("open feign send {} request get response {}",response.request().url(), Json.BUILDER.create().toJson(result));
            } catch (IOException e) {
                // Only IOException is logged here; runtime exceptions thrown by the delegate
                // propagate without a log line.
                log.error("open feign send {} request get error:{}",response.request().url(), e.getMessage());
                throw new RuntimeException(e);
            }
            // Each interceptor receives the previous one's output: the decoded value A goes to the
            // first, which returns B, and the second then gets B. With an empty list the decoded
            // value is returned unchanged.
            for (ObnoraFeignResponseInterceptor responseInterceptor : responseInterceptors) {
                result = responseInterceptor.afterResponse(response,result);
            }
            return result;
        }
    }
}
