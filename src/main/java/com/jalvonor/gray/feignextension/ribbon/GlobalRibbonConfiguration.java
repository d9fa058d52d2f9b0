package com.jalvonor.gray.feignextension.ribbon;

import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Configuration;

/**
 * 这个类作用就是启用Ribbon，并提供一个defaultConfiguration，默认提供的Ribbon配置
 *
 * 此处为 自定义的 ServerListFilter，控制后端获取gray服务器
 *
 * 本类注意，有一个 annotation，是需要 被 启动类扫描到，别让启动类排除了scan。
 */
@Configuration
@RibbonClients(defaultConfiguration = MyRibbonConfiguration.class)
public class GlobalRibbonConfiguration {

}
