/*
 * Runs the library inside a real server on a random port and checks header forwarding and version
 * routing. Header forwarding is checked end to end through Feign and directly on the interceptor.
 * Routing is checked through Ribbon client "gray" and directly on GrayFilter. Each test supplies
 * incoming headers by binding a mock request to the current thread.
 */
package com.jalvonor.gray.feignextension;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvonor.gray.feignextension.header.FeignHeaderInterceptor;
import com.jalvonor.gray.feignextension.ribbon.GrayFilter;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.loadbalancer.*;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;
import feign.RequestTemplate;
import java.util.*;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.ribbon.*;
import org.springframework.cloud.openfeign.*;
import org.springframework.context.annotation.Bean;
import org.springframework.http.*;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.context.request.*;

/** Both jobs through a test application that scans the library, as a host application does. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "header.names=X-Trace,X-Empty", "eureka.client.enabled=false", "echo.ribbon.listOfServers=localhost:${local.server.port}"})
class FeignExtensionTest {

    // Host names come from String.valueOf, so NONE gets "null" and carries no version metadata.
    static final DiscoveryEnabledServer V1 = server("v1"), V2 = server("v2"), NONE = server(null);
    // Order matters: filter results are compared with this list as a whole.
    static final List<DiscoveryEnabledServer> ALL = Arrays.asList(V1, V2, NONE);

    @Autowired TestRestTemplate rest;
    @Autowired FeignHeaderInterceptor interceptor;
    @Autowired SpringClientFactory clientFactory;

    @AfterEach
    void unbind() {
        // Request attributes are thread-bound, so leftover headers would leak into the next test.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void feignCallCarriesListedHeadersOnly() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Trace", "t1");
        headers.set("X-Other", "o1");
        // The call goes /call, then Feign client "echo" (listOfServers points back at this
        // server), then /echo. X-Other is not in header.names, hence "t1,null".
        assertEquals("t1,null", rest.exchange("/call", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }

    @Test
    void interceptorAddsNothingForEmptyHeaderOrWithoutRequest() {
        // X-Empty is listed but empty, so the first apply adds nothing; after unbinding there is
        // no request, so the second adds nothing either.
        bind("X-Empty", "");
        RequestTemplate template = new RequestTemplate();
        interceptor.apply(template);
        unbind();
        interceptor.apply(template);
        assertTrue(template.headers().isEmpty());
    }

    @Test
    void grayClientRoutesEachCallByItsOwnTargetVersion() {
        bind("targetVersion", "v2");
        ILoadBalancer balancer = clientFactory.getLoadBalancer("gray");
        // Two picks both return V2, so round robin runs over the one-element filtered list.
        assertEquals(V2, balancer.chooseServer(null));
        assertEquals(V2, balancer.chooseServer(null));
        unbind();
        Set<Server> chosen = new HashSet<>();
        // With no target, three round-robin picks over the three servers hit each once.
        for (int i = 0; i < ALL.size(); i++) {
            chosen.add(balancer.chooseServer(null));
        }
        assertEquals(new HashSet<>(ALL), chosen);
    }

    @Test
    void grayFilterReturnsEveryInstanceWithoutTargetOrMatch() {
        GrayFilter filter = new GrayFilter();
        assertEquals(ALL, filter.getFilteredListOfServers(ALL));
        bind("X-Trace", "t1");
        // A request without targetVersion leaves the list whole.
        assertEquals(ALL, filter.getFilteredListOfServers(ALL));
        // This request replaces the previous one. No server has v3, so every instance is still
        // returned.
        bind("targetVersion", "v3");
        assertEquals(ALL, filter.getFilteredListOfServers(ALL));
    }

    static void bind(String header, String value) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // An empty value is still added as a header.
        request.addHeader(header, value);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    static DiscoveryEnabledServer server(String version) {
        InstanceInfo.Builder info = InstanceInfo.Builder.newBuilder().setAppName("gray").setHostName(String.valueOf(version));
        return new DiscoveryEnabledServer(version == null ? info.build() : info.add("version", version).build(), false);
    }

    // Only Echo becomes a Feign client; client "gray" takes its servers from GrayServers.
    @SpringBootApplication
    @EnableFeignClients(clients = Echo.class)
    @RibbonClient(name = "gray", configuration = GrayServers.class)
    @RestController
    static class App {
        @Autowired Echo echo;

        @GetMapping("/call")
        String call() {
            return echo.echo();
        }

        @GetMapping("/echo")
        String echo(@RequestHeader(name = "X-Trace", required = false) String trace, @RequestHeader(name = "X-Other", required = false) String other) {
            return trace + "," + other;
        }
    }

    @FeignClient("echo")
    interface Echo {
        @GetMapping("/echo")
        String echo();
    }

    // Referenced only from @RibbonClient, so its fixed list V1, V2, NONE serves client "gray"
    // alone.
    static class GrayServers {
        @Bean
        ServerList<Server> ribbonServerList() {
            return new StaticServerList<>(V1, V2, NONE);
        }
    }
}
