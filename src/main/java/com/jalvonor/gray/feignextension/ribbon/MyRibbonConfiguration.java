package com.jalvonor.gray.feignextension.ribbon;

import com.netflix.loadbalancer.ServerListFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyRibbonConfiguration {

    /**
     * Every Ribbon client's default server list filter, so all clients get gray routing.
     */
    @Bean
    public ServerListFilter<?> serverListFilter() {
        return new GrayFilter();
    }

}
