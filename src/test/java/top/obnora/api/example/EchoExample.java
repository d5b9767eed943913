package top.obnora.api.example;

import feign.Headers;
import feign.Param;
import feign.RequestLine;
import feign.RequestTemplate;
import feign.Response;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.obnora.api.core.EnableFeignClients;
import top.obnora.api.core.FeignClient;
import top.obnora.api.interceptor.ObnoraFeignRequestInterceptor;
import top.obnora.api.interceptor.ObnoraFeignResponseInterceptor;

/**
 * 描述 ：示例，通过 @FeignClient 声明的客户端调用 echo.url 指向的接口（如 stubs/EchoServer.java）
 */
@FeignClient(url = "${echo.url}",
        requestInterceptors = EchoExample.TraceHeader.class,
        responseInterceptors = EchoExample.ReceivedStatus.class)
interface EchoApi {
    @RequestLine("GET /users/{id}?verbose=true")
    Map<String, Object> user(@Param("id") String id);

    @RequestLine("POST /users")
    @Headers("Content-Type: application/json")
    Map<String, Object> create(Map<String, Object> user);
}

@Configuration
@EnableFeignClients
public class EchoExample {

    /** 给每个请求加上追踪头 */
    public static class TraceHeader implements ObnoraFeignRequestInterceptor {
        @Override
        public void apply(RequestTemplate template) {
            template.header("X-Trace-Id", "example-1");
        }
    }

    /** 在解码后的结果中记下响应状态码 */
    public static class ReceivedStatus implements ObnoraFeignResponseInterceptor {
        @Override
        @SuppressWarnings("unchecked")
        public Object afterResponse(Response response, Object decodeResult) {
            ((Map<String, Object>) decodeResult).put("receivedStatus", response.status());
            return decodeResult;
        }
    }

    @Bean
    Encoder encoder() {
        return new GsonEncoder();
    }

    @Bean
    Decoder decoder() {
        return new GsonDecoder();
    }

    public static void main(String[] args) {
        try (var context = new AnnotationConfigApplicationContext(EchoExample.class)) {
            EchoApi api = context.getBean(EchoApi.class);
            System.out.println("GET  -> " + api.user("42"));
            System.out.println("POST -> " + api.create(Map.of("name", "neo", "age", 30)));
        }
    }
}
