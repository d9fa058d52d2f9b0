/*
 * Serves /hello, which reports this instance's configured version and incoming X-Trace header, and
 * /call, which forwards to /hello of service "example" through the Feign client, so the reply
 * shows which instance answered and what trace value reached it.
 */
package com.jalvonor.gray.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host: one instance of the service "example", which calls itself through Feign; the profile
 * "registry" also makes it the Eureka server.
 */
@SpringBootApplication(scanBasePackages = "com.jalvonor.gray")
@EnableFeignClients
@RestController
public class ExampleApplication {

    /**
     * No default is given, so startup fails if this property is missing.
     */
    @Value("${eureka.instance.metadata-map.version}")
    private String version;

    @Autowired
    private HelloClient helloClient;

    @GetMapping("/hello")
    public String hello(@RequestHeader(name = "X-Trace", required = false) String trace) {
        // An absent header yields null, printed as "X-Trace=null".
        return "version=" + version + ", X-Trace=" + trace;
    }

    @GetMapping("/call")
    public String call() {
        // The interface passes no headers itself, so any X-Trace arriving at /hello is added by
        // request interceptors in the context.
        return helloClient.hello();
    }

    @FeignClient("example")
    interface HelloClient {
        @GetMapping("/hello")
        String hello();
    }

    @Configuration
    @Profile("registry")
    @EnableEurekaServer
    static class Registry {
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
