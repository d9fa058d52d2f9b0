/*
 * Narrows the servers offered for a call to the instances whose discovery metadata "version"
 * equals the current servlet request's "targetVersion" header. The header is read from the request
 * bound to the thread through RequestContextHolder. With no header, no bound request or no
 * matching instance, the full list is returned unchanged.
 */
package com.jalvonor.gray.feignextension.ribbon;

import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 自定义本类：配置一个自定义的ServerListFilter
 *
 * 这个类的作用，定位到：一个节点，查到多个已注册服务后，通过自定义的这个类判断将哪个服务返回
 */
public class GrayFilter implements ServerListFilter<DiscoveryEnabledServer> {

    private static final Logger logger = LogManager.getLogger(GrayFilter.class);

    @Override
    public List<DiscoveryEnabledServer> getFilteredListOfServers(List<DiscoveryEnabledServer> servers){
        String targetVersion = getTargetVersion();

        // An absent or empty header both count as no target, so routing stays unaffected.
        if (StringUtils.isEmpty(targetVersion)) {
            logger.debug("[feign extension] gray server filter: return all servers, because targetVersion is empty");
            return servers;
        }

        // Example: header "v2" and instances tagged v1, v2 and untagged leave only the v2
        // instance.
        List<DiscoveryEnabledServer> targetVersionServers = new ArrayList<>();
        for (DiscoveryEnabledServer server: servers) {
            String version = server.getInstanceInfo().getMetadata().get("version");
            if (StringUtils.isEmpty(version)) {
                logger.debug("[feign extension] gray server filter: server({}) ignore, because server version is empty", server.getInstanceInfo().getAppName());
                continue;
            }

            // Matching is exact, case-sensitive string equality.
            if (version.equals(targetVersion)) {
                targetVersionServers.add(server);
            }
        }

        // Falling back to every server keeps an unmatched target version from emptying the list.
        if (CollectionUtils.isEmpty(targetVersionServers)) {
            logger.debug("[feign extension] gray server filter: return normal server");
            return servers;
        }

        logger.debug("[feign extension] gray server filter: return gray server");
        return targetVersionServers;
    }

    private String getTargetVersion() {
        // Null when the Feign call runs on a thread without a bound request, such as a separate
        // executor thread.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            logger.error("[feign extension] gray server filter failed: RequestContextHolder.getRequestAttributes() is null");
            return null;
        }

        // The cast assumes servlet-backed attributes; any other RequestAttributes type would throw
        // ClassCastException.
        HttpServletRequest oldRequest = ((ServletRequestAttributes)requestAttributes).getRequest();
        return oldRequest.getHeader("targetVersion");
    }
}
