/*
 * Runs named logic scripts: it looks up a resource by name, picks a data source, and can serve
 * results from a Redis cache under a lock before evaluating the script source through Expression
 * with a prepared parameter map. action runs the script on the calling thread for the "master"
 * data source and on the task executor otherwise. Either way it sets the thread's data source and
 * module name and restores them afterwards. logicMonitor wraps each local and remote run, turns
 * failures into LogicException and logs elapsed time at a level chosen by duration. Text input is
 * parsed into a JSONObject by buildLogicParams, and remoteRun forwards calls to another service
 * through a Feign client.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务逻辑服务
 *
 */
@Transactional(rollbackFor = Exception.class)
@Service
public class LogicService {
    /**
     * The slf4j logger carries this service's own messages, while the log4j logger below is handed
     * to every script as its "log" variable.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    /**
     * Holds the module name only while a logic runs; doBusiness sets it on the thread that runs
     * the expression and logicMonitor restores the thread's earlier value in its finally step.
     */
    private static final ThreadLocal<String> MODULE_NAME_THREAD_LOCAL = new ThreadLocal<>();
    private final LogicNewTranService logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper logicMapper;
    /**
     * Shared by runAsync and by action for every non-master data source, so logic on other data
     * sources competes with async calls for the same pool.
     */
    private final ThreadPoolTaskExecutor taskExecutor;
    private final RedisService redisService;
    private final ApplicationUtils applicationUtils;

    public LogicService(LogicNewTranService logicNewTranService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory, LogicMapper logicMapper, @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor, RedisService redisService, ApplicationUtils applicationUtils) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
        this.redisService = redisService;
        this.applicationUtils = applicationUtils;
    }

    /**
     * Gives the module name of the logic running on the current thread, or null when no logic is
     * running there and none was set before.
     */
    public static String thisModuleName() {
        return MODULE_NAME_THREAD_LOCAL.get();
    }

    /**
     * 获取数据源名
     *
     * @param dataSourceName 指定的数据源名
     * @param resource       logic资源
     * @return 最终使用的数据源
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource resource) {
        // Precedence is explicit name, then the resource's mapped data source, then the thread's
        // current one; e.g. null plus a mapping of "ds2" yields "ds2".
        String dataSource;
        if (dataSourceName == null) {
            String mappingDataSource = resource.getDataSource();
            if (mappingDataSource != null) {
                dataSource = mappingDataSource;
            } else {
                dataSource = DynamicDataSource.getDataSource();
            }
        } else {
            dataSource = dataSourceName;
        }
        return dataSource;
    }

    /**
     * 该logic是否存在
     *
     * @param logicName logic名
     * @return true-存在 false-不存在
     */
    public boolean has(String logicName) {
        // Only checks the mapper lookup for null and never throws, unlike getLogicResource.
        LogicMapper.LogicResource resource = logicMapper.getValue(logicName);
        return Optional.ofNullable(resource).isPresent();
    }

    public LogicMapper.LogicResource getLogicResource(String logicName) {
        LogicMapper.LogicResource resource = logicMapper.getValue(logicName);
        if (Optional.ofNullable(resource).isEmpty()) {
            // A missing logic is reported with code 400.
            throw new ServiceException("Logic[" + logicName + "]未找到", 400);
        }
        return resource;
    }

    /**
     * 运行Logic
     *
     * @param logicName      logic名
     * @param param          参数
     * @param dataSourceName 数据源名
     * @return 结果
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {

        LogicMapper.LogicResource resource = getLogicResource(logicName);
        String name = resource.getAlias();
        boolean cache = resource.isCache();
        String dataSource = getDataSourceName(dataSourceName, resource);

        LOGGER.info("开始执行Logic[" + name + "]，useCache: " + cache + "，params: " + param + "，dataSource：" + dataSource);

        if (cache) {
            // The TreeMap sorts keys, so the same parameters given in a different order build the
            // same cache key string.
            Map<String, Object> params = new TreeMap<>(param.toMap());

            String paramsStr;
            String resCacheKey = resource.getCacheKey();
            if (Optional.ofNullable(resCacheKey).isPresent()) {
                // With cacheKey "id" and params {id:5, x:1} the key part is "5". If "id" is
                // absent, the literal "id" is used, so all such calls share one entry.
                paramsStr = params.containsKey(resCacheKey) ? params.get(resCacheKey).toString() : resCacheKey;
            } else {
                // Without a configured key, the whole sorted map is used, e.g. "{a=1, b=2}".
                paramsStr = params.toString();
            }

            String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            Object result = redisService.get(cacheKey);

            if (result != null) {
                LOGGER.info("Logic[" + name + "]命中缓存");
                return result;
            }
            AtomicReference<Object> returnResult = new AtomicReference<>();

            redisService.lock(cacheKey, 60, 300, () -> {
                // The cache is read again inside the lock, so a caller that waited while another
                // one stored the value returns it instead of running the logic again.
                Object newResult = redisService.get(cacheKey);
                if (newResult == null) {
                    newResult = this.action(resource, param, dataSource);

                    long time;
                    if (newResult instanceof JSONObject resultObj) {
                        // A JSONObject result may set its own lifetime through "cacheTime",
                        // overriding the resource's time. A time of zero or less means the result
                        // is returned but not stored.
                        time = resultObj.optLong("cacheTime", resource.getTime());
                    } else {
                        time = resource.getTime();
                    }

                    if (time > 0) {
                        redisService.set(cacheKey, newResult, time);
                        LOGGER.info("Logic[" + name + "]缓存成功，存活时间：" + time + "秒");
                    }
                } else {
                    LOGGER.info("Logic[" + name + "]命中缓存");
                }
                returnResult.set(newResult);
            });

            return returnResult.get();
        } else {
            return this.action(resource, param, dataSource);
        }
    }

    public Object run(String name, JSONObject param) {
        return this.run(name, param, null);
    }

    public Object run(String name, String text) {
        // Text is turned into parameters by buildLogicParams, so XML, a JSON object or a JSON
        // array are all accepted.
        return this.run(name, buildLogicParams(text));
    }

    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // Failures are only logged and the future completes with null, so a caller cannot tell a
        // failure from a logic that returned null.
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor).exceptionally(throwable -> {
            LOGGER.error("异步请求发生异常.", throwable);
            return null;
        });
    }

    public CompletableFuture<Object> runAsync(String name, String text) {
        return this.runAsync(name, buildLogicParams(text));
    }

    /**
     * 远程运行Logic
     *
     * @param serviceName 服务名
     * @param logicName   logic名
     * @param params      参数
     * @return 结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);

        // The URL stands in as the path in error reports. No cleanup step is passed, because no
        // thread state is changed for remote calls.
        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, params, () -> {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 运行logic
     *
     * @param resource       logic资源
     * @param param          参数
     * @param dataSource     数据源
     * @return 运行结果
     */
    private Object action(LogicMapper.LogicResource resource, JSONObject param, String dataSource) {
        String name = resource.getAlias();
        String path = resource.getPath().toString();
        // The script text is loaded by alias and path. The alias is also the name used in logs and
        // errors.
        String source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);

        // The map starts as a copy of the plugin entries. The four entries put next replace any
        // plugin entry with the same name.
        Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationUtils.getValues());
        params.put("logic", this);

        // The data source and module name are set inside the supplier so they apply on whichever
        // thread runs it, and the thread's earlier values are restored when the logic ends.
        Supplier<Object> doBusiness = () -> {
            // The current values are captured on the executing thread, which differs from the
            // caller's thread for non-master data sources.
            String outerDataSource = DynamicDataSource.getDataSource();
            String outerModuleName = MODULE_NAME_THREAD_LOCAL.get();
            DynamicDataSource.setDataSource(dataSource);
            MODULE_NAME_THREAD_LOCAL.set(resource.getModuleName());
            return logicMonitor(name, path, param.toString(), () -> this.runExpression(source, params), () -> {
                DynamicDataSource.setDataSource(outerDataSource);
                MODULE_NAME_THREAD_LOCAL.set(outerModuleName);
            });
        };

        // Only "master" runs on the caller's thread. Any other data source is run on the executor
        // and this thread blocks on get until the logic finishes.
        if (dataSource.equals("master")) {
            return doBusiness.get();
        } else {
            try {
                return CompletableFuture.supplyAsync(doBusiness, taskExecutor).exceptionally(throwable -> {
                    // The logic's error arrives wrapped. Its cause is rethrown here, and the catch
                    // below unwraps the ExecutionException again, so callers see the
                    // ServiceException itself.
                    throw (ServiceException) throwable.getCause();
                }).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the interrupted wait with code 500.
                Thread.currentThread().interrupt();
                throw new ServiceException("Logic[" + name + "]等待被中断", 500);
            } catch (ExecutionException e) {
                throw (ServiceException) e.getCause();
            }
        }
    }

    public Object runExpression(String source, Map<String, Object> params) {
        // Scripts can reach this method through the "logic" entry as well, since that entry is
        // this service.
        return Expression.run(source, params);
    }

    /**
     * 构建ServiceException
     *
     * @param logicName   logic名
     * @param logicPath   logic路径
     * @param logicParams logic参数
     * @param ex          异常
     * @return ServiceException
     */
    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // Unwraps an InvocationTargetException so the exception thrown by the reflected call
        // decides which branch applies.
        Throwable cause = ex.getCause();
        if (cause instanceof InvocationTargetException targetException) {
            cause = targetException.getTargetException();
        }
        if (cause instanceof LogicException logicException) {
            // An inner LogicException keeps its message and code and is nested, so a failure in a
            // logic called from another logic keeps the inner logic's details.
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        } else if (cause instanceof ServiceException serviceException) {
            // A plain ServiceException keeps its message and code. Any other cause falls to the
            // generic LogicException below.
            return new LogicException(serviceException.getMessage(), serviceException.getCode(), ex, logicName, logicParams, logicPath);
        } else {
            return new LogicException(ex, logicName, logicParams, logicPath);
        }
    }

    /**
     * 根据文本构建logic参数
     *
     * @param text 参数文本
     * @return logic参数
     */
    private JSONObject buildLogicParams(String text) {
        JSONObject param = null;
        text = text.trim();
        // Text wrapped in angle brackets is treated as XML and passed whole under "xml".
        if (text.startsWith("<") && text.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", text);
        } else {
            Object json = new JSONTokener(text).nextValue();
            if (json instanceof JSONObject) {
                param = (JSONObject) json;
                // For an envelope such as {"data":{"a":1},"sign":"s"} the result is
                // {"a":1,"standardData":"<full original text>"}. A non-object "data" leaves the
                // whole object as the parameters.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject) {
                        param = (JSONObject) dataParam;
                        param.put("standardData", new JSONObject(text).toString());

                    }
                }
            } else if (json instanceof JSONArray) {
                // A top-level array is placed under "arr". Any other JSON value leaves param null.
                param = new JSONObject();
                param.put("arr", json);
            }
        }
        return param;
    }


    private Object logicMonitor(String name, String path, String params, Process process, Finally finallyFun) {
        long begin = System.currentTimeMillis();
        try {
            return process.apply();
        } catch (Exception e) {
            throw buildServiceException(name, path, params, e);
        } finally {
            // Cleanup runs on both success and failure, and before the timing log, so the thread's
            // data source and module name are restored even when the logic throws.
            if (finallyFun != null) {
                finallyFun.apply();
            }
            long time = System.currentTimeMillis() - begin;
            String engMessage = "Logic[" + name + "]处理耗时:" + time;
            // Runs taking 8000 ms or more are logged as errors, those from 4000 ms as warnings,
            // and the rest as info.
            if (time >= 8000) {
                LOGGER.error(engMessage);
            } else if (time >= 4000) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.info(engMessage);
            }
        }
    }

    /**
     * Used where no thread state needs restoring, as with remote calls.
     */
    private Object logicMonitor(String name, String path, String params, Process process) {
        return logicMonitor(name, path, params, process, null);
    }

    @FunctionalInterface
    interface Process {
        /**
         * apply declares no checked exceptions, so wrapped lambdas may only throw unchecked ones,
         * which logicMonitor converts.
         */
        Object apply();
    }

    @FunctionalInterface
    interface Finally {
        /**
         * Runs in logicMonitor's finally block after the process, whether or not the process
         * threw.
         */
        void apply();
    }
}
