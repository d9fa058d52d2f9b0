package com.jalvonor.gray.feignextension.ribbon;

import com.netflix.loadbalancer.IRule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyRibbonConfiguration {

    /**
     * Every Ribbon client's default rule, so all clients get gray routing on each call.
     */
    @Bean
    public IRule ribbonRule() {
        return new GrayRule();
    }

}
