package top.obnora.api.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import feign.Headers;
import feign.RequestLine;
import feign.RequestTemplate;
import feign.Response;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import top.obnora.api.core.EnableFeignClients;
import top.obnora.api.core.FeignClient;
import top.obnora.api.interceptor.ObnoraFeignRequestInterceptor;
import top.obnora.api.interceptor.ObnoraFeignResponseInterceptor;

class ClientCallTest {
    static final List<String> RESPONSE_INTERCEPTOR_CALLS = new ArrayList<>();

    @FeignClient(url = "${server.url}",
            requestInterceptors = {FirstHeader.class, SecondHeader.class},
            responseInterceptors = {FirstSuffix.class, SecondSuffix.class})
    interface GreetingApi {
        @RequestLine("POST /greetings")
        @Headers("Content-Type: application/json")
        String greet(Map<String, Object> body);
    }

    public static class FirstHeader implements ObnoraFeignRequestInterceptor {
        @Override
        public void apply(RequestTemplate template) {
            template.header("X-Order", "first");
        }
    }

    public static class SecondHeader implements ObnoraFeignRequestInterceptor {
        @Override
        public void apply(RequestTemplate template) {
            template.header("X-Order", "second");
        }
    }

    public static class FirstSuffix implements ObnoraFeignResponseInterceptor {
        @Override
        public Object afterResponse(Response response, Object decodeResult) {
            RESPONSE_INTERCEPTOR_CALLS.add("first");
            return decodeResult + "-first";
        }
    }

    public static class SecondSuffix implements ObnoraFeignResponseInterceptor {
        private final String suffix;

        public SecondSuffix(String suffix) {
            this.suffix = suffix;
        }

        public SecondSuffix() {
            this("-second");
        }

        @Override
        public Object afterResponse(Response response, Object decodeResult) {
            RESPONSE_INTERCEPTOR_CALLS.add("second");
            return decodeResult + suffix;
        }
    }

    @Configuration
    @EnableFeignClients
    static class Clients {
        @Bean
        Encoder encoder() {
            return new GsonEncoder();
        }
    }

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void startServer() throws IOException {
        server.start();
        RESPONSE_INTERCEPTOR_CALLS.clear();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    private AnnotationConfigApplicationContext start(Decoder decoder) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("server.url", "http://" + server.getHostName() + ":" + server.getPort())));
        context.register(Clients.class);
        context.registerBean(Decoder.class, () -> decoder);
        context.refresh();
        return context;
    }

    @Test
    void callSendsEncodedBodyThroughInterceptorsAndReturnsInterceptedResult() throws Exception {
        server.enqueue(new MockResponse().setBody("\"hello\""));
        try (var context = start(new GsonDecoder())) {
            String result = context.getBean(GreetingApi.class).greet(Map.of("name", "neo"));

            assertEquals("hello-first-second", result);
            RecordedRequest request = server.takeRequest();
            assertEquals("/greetings", request.getPath());
            assertEquals("{\n  \"name\": \"neo\"\n}", request.getBody().readUtf8());
            assertEquals(List.of("first", "second"), request.getHeaders().values("X-Order"));
        }
    }

    @Test
    void decoderIOExceptionReachesCallerAndSkipsResponseInterceptors() {
        server.enqueue(new MockResponse().setBody("\"hello\""));
        IOException broken = new IOException("broken");
        try (var context = start((response, type) -> {
            throw broken;
        })) {
            GreetingApi api = context.getBean(GreetingApi.class);
            RuntimeException thrown = assertThrows(RuntimeException.class, () -> api.greet(Map.of()));

            Throwable cause = thrown;
            while (cause != null && cause != broken) {
                cause = cause.getCause();
            }
            assertTrue(cause == broken);
            assertTrue(RESPONSE_INTERCEPTOR_CALLS.isEmpty());
        }
    }
}
