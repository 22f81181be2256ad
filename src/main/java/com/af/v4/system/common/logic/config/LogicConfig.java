package com.af.v4.system.common.logic.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Logic配置，两个Bean都在上下文关闭时关闭
 */
@Configuration
public class LogicConfig {
    /**
     * Logic异步线程池
     */
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Without a queue a busy pool starts another thread, so a logic on the pool can wait for
        // another logic on it.
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(256);
        executor.setQueueCapacity(0);
        executor.setThreadNamePrefix("logic-async-");
        return executor;
    }

    /**
     * Redisson客户端
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${redis.host:localhost}") String host, @Value("${redis.port:6379}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return Redisson.create(config);
    }
}
