/*
 * Wraps a Redisson client: get and set keep values as JSON text under the given key with an
 * expiry, and lock runs a task while holding a Redis lock.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.stereotype.Component;

/**
 * Redis服务，值以JSON文本保存
 */
@Component
public class RedisService {
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 获取缓存，读回JSONObject、JSONArray、数字或字符串
     */
    public Object get(String key) {
        String text = redissonClient.<String>getBucket(key, StringCodec.INSTANCE).get();
        // A missing or expired key gives null; otherwise the JSON text is parsed back, so 12
        // returns a number and {"a":1} a JSONObject.
        return text == null ? null : new JSONTokener(text).nextValue();
    }

    /**
     * 设置缓存
     */
    public void set(String key, Object value, long seconds) {
        redissonClient.<String>getBucket(key, StringCodec.INSTANCE).set(JSONObject.valueToString(value), Duration.ofSeconds(seconds));
    }

    /**
     * 加锁运行，等待超时抛出ServiceException
     */
    public void lock(String key, long waitSeconds, long leaseSeconds, Runnable runnable) {
        // The lock has a key of its own, so it never touches the value stored under key.
        RLock lock = redissonClient.getLock(key + ":lock");
        boolean locked;
        try {
            // Waits up to waitSeconds; once held, the lock lapses after leaseSeconds even if the
            // task is still running.
            locked = lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption is reported as a failed lock.
            Thread.currentThread().interrupt();
            locked = false;
        }
        if (!locked) {
            throw new ServiceException("获取锁[" + key + "]失败", 500);
        }
        try {
            runnable.run();
        } finally {
            // Released whether or not the task throws.
            lock.unlock();
        }
    }
}
