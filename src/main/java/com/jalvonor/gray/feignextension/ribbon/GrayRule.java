package com.jalvonor.gray.feignextension.ribbon;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import java.util.List;

/**
 * Ribbon rule that runs GrayFilter on each call, on the caller's thread, so only that call's
 * targetVersion routes it; the load balancer's shared server list stays whole.
 */
public class GrayRule extends ZoneAvoidanceRule {

    private final GrayFilter grayFilter = new GrayFilter();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Server choose(Object key) {
        List<Server> servers = (List) grayFilter.getFilteredListOfServers((List) getLoadBalancer().getAllServers());
        return getPredicate().chooseRoundRobinAfterFiltering(servers, key).orNull();
    }
}
