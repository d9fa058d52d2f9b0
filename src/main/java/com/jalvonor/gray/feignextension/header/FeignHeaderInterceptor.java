/*
 * Copies chosen headers from the inbound servlet request onto every outgoing Feign request. apply
 * takes the request that Spring's RequestContextHolder has bound to the current thread and hands
 * it to passHeader. passHeader walks the configured header names and copies each non-empty value
 * onto the request template.
 */
package com.jalvonor.gray.feignextension.header;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 1、拦截feign请求...前置处理，往请求中写header头
 */
@Component
public class FeignHeaderInterceptor implements RequestInterceptor {

    private static final Logger logger = LogManager.getLogger(FeignHeaderInterceptor.class);

    /**
     * The header.names property is split on commas, so "targetVersion,traceId" yields two names;
     * String.split does not trim, so a space after a comma becomes part of the next name.
     */
    @Value("#{'${header.names}'.split(',')}")
    private List<String> headerNameList;

    /**
     * 实现apply方法，传递请求上下文中配置的header
     */
    @Override
    public void apply(RequestTemplate template) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request bound to this thread, the call goes out without any forwarded headers.
        if (requestAttributes == null) {
            logger.error("[feign extension] header pass failed: RequestContextHolder.getRequestAttributes() is null");
            return;
        }

        HttpServletRequest oldRequest = ((ServletRequestAttributes)requestAttributes).getRequest();
        passHeader(oldRequest, template);
    }

    // 将配置的请求头，都加到新的请求上
    private void passHeader(HttpServletRequest oldRequest, RequestTemplate template) {
        for (String headerName : headerNameList) {
            String headerValue = oldRequest.getHeader(headerName);
            // A header that is missing or empty is skipped, so the downstream call gets no header
            // rather than an empty one.
            if (StringUtils.isEmpty(headerValue)) {
                logger.debug(String.format("[feign extension] header ignore: target header value is empty, headerName = %s", headerName));
                continue;
            }

            logger.debug(String.format("[feign extension] header pass: headerName = %s", headerName));
            template.header(headerName, headerValue);
        }
    }
}
