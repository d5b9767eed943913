package top.obnora.api.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

import top.obnora.api.core.EnableFeignClients;
import top.obnora.api.core.FeignClient;

@FeignClient(name = "named", value = "ignored", url = "http://localhost")
interface NamedApi {
}

@FeignClient(value = "valued", url = "http://localhost")
interface ValuedApi {
}

@FeignClient(url = "http://localhost")
interface UserApi {
}

class RegistrationTest {

    @Configuration
    @EnableFeignClients
    static class DefaultPackage {
    }

    @Configuration
    @EnableFeignClients(basePackages = "top.obnora.api.outside", basePackageClasses = NamedApi.class)
    static class GivenPackages {
    }

    @Test
    void defaultScansOwnPackageAndNamesBeans() {
        try (var context = new AnnotationConfigApplicationContext(DefaultPackage.class)) {
            assertTrue(context.containsBean("named"));
            assertFalse(context.containsBean("ignored"));
            assertTrue(context.containsBean("valued"));
            assertTrue(context.containsBean("userApi"));
            assertFalse(context.containsBean("outsideApi"));
        }
    }

    @Test
    void basePackagesAndBasePackageClassesAreBothScanned() {
        try (var context = new AnnotationConfigApplicationContext(GivenPackages.class)) {
            assertTrue(context.containsBean("outsideApi"));
            assertTrue(context.containsBean("named"));
        }
    }
}
