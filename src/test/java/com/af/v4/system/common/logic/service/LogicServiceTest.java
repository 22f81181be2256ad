/*
 * Runs LogicService end to end against one Spring context over com.af.v4.system, shared by every
 * test through static fields. Building it also creates the Redisson client, so a Redis server at
 * redis.host and redis.port must be reachable. The logics run here, such as echo, cached and
 * other, return objects whose fields ds, module, thread, n and env the assertions read.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.stubs.RemoteLogicStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class LogicServiceTest {
    static AnnotationConfigApplicationContext context;
    static LogicService logic;

    @BeforeAll
    static void start() {
        // Set before the context is built so the environment holds it; runGivesScriptItsVariables
        // expects it back as env.
        System.setProperty("logic.test", "env-value");
        context = new AnnotationConfigApplicationContext("com.af.v4.system");
        logic = context.getBean(LogicService.class);
    }

    @AfterAll
    static void stop() {
        // Closing the context shuts down the Redisson client and the logic thread pool.
        context.close();
    }

    static JSONObject params(String json) {
        // Each UID becomes a fresh UUID, so a result cached by an earlier run cannot match.
        return new JSONObject(json.replace("UID", UUID.randomUUID().toString()));
    }

    @Test
    void hasAndResource() {
        assertTrue(logic.has("echo"));
        assertFalse(logic.has("nope"));
        assertEquals(60, logic.getLogicResource("cachedById").getTime());
        assertEquals("id", logic.getLogicResource("cachedById").getCacheKey());
        // An unknown alias is a ServiceException with code 400, not a null resource.
        ServiceException e = assertThrows(ServiceException.class, () -> logic.getLogicResource("nope"));
        assertEquals(400, e.getCode());
        assertEquals("Logic[nope]未找到", e.getMessage());
        assertThrows(ServiceException.class, () -> logic.run("nope", new JSONObject()));
    }

    @Test
    void runGivesScriptItsVariables() {
        JSONObject result = (JSONObject) logic.run("echo", params("{a: 1}"));
        assertEquals(1, result.getInt("a"));
        // echo maps no data source, so it sees the thread's default, master.
        assertEquals("master", result.getString("ds"));
        assertEquals("test", result.getString("module"));
        assertEquals(Thread.currentThread().getName(), result.getString("thread"));
        assertEquals("env-value", result.getString("env"));
        // Outside a running logic the module name is null.
        assertNull(LogicService.thisModuleName());
        // a is 1 and b.length() is 2, so the script returns 3.
        assertEquals(3, logic.runExpression("return a + b.length();", Map.of("a", 1, "b", "xy")));
    }

    @Test
    void textForms() {
        // Whitespace around the JSON text is ignored.
        assertEquals(1, ((JSONObject) logic.run("echo", " {a: 1} ")).getInt("a"));
        // The members of data become the parameters, so a is 2, and the test expects the original
        // text's other member inside standardData.
        JSONObject standard = (JSONObject) logic.run("echo", "{data: {a: 2}, other: 3}");
        assertEquals(2, standard.getInt("a"));
        assertEquals(3, new JSONObject(standard.getString("standardData")).getInt("other"));
        // An array text arrives as arr, and XML text as the string xml.
        assertEquals(2, ((JSONObject) logic.run("echo", "[1, 2]")).getJSONArray("arr").length());
        assertEquals("<a>1</a>", ((JSONObject) logic.run("echo", "<a>1</a>")).getString("xml"));
    }

    @Test
    void cache() {
        JSONObject first = (JSONObject) logic.run("cached", params("{a: 'UID', b: 2}"));
        // Same members in another order must still hit the cache, so n repeats.
        Object again = logic.run("cached", params("{b: 2, a: '" + first.getString("a") + "'}"));
        assertInstanceOf(JSONObject.class, again);
        assertEquals(first.getInt("n"), ((JSONObject) again).getInt("n"));

        JSONObject byId = (JSONObject) logic.run("cachedById", params("{id: 'UID', x: 1}"));
        // With cacheKey id only id counts: x 2 still returns the cached result, whose x is 1.
        JSONObject sameId = (JSONObject) logic.run("cachedById", params("{id: '" + byId.getString("id") + "', x: 2}"));
        assertEquals(byId.getInt("n"), sameId.getInt("n"));
        assertEquals(1, sameId.getInt("x"));

        // cacheTime 0 in the parameters means no caching, so the rerun gets a new n.
        JSONObject uncached = (JSONObject) logic.run("cached", params("{a: 'UID', cacheTime: 0}"));
        Object rerun = logic.run("cached", params("{a: '" + uncached.getString("a") + "', cacheTime: 0}"));
        assertNotEquals(uncached.getInt("n"), ((JSONObject) rerun).getInt("n"));
    }

    @Test
    void dataSource() {
        // other maps a data source of its own, so it runs on a logic-async- pool thread with that
        // source while keeping the module name.
        JSONObject mapped = (JSONObject) logic.run("other", new JSONObject());
        assertEquals("other", mapped.getString("ds"));
        assertTrue(mapped.getString("thread").startsWith("logic-async-"));
        assertEquals("test", mapped.getString("module"));
        // An explicit third argument overrides the mapped data source.
        assertEquals("explicit", ((JSONObject) logic.run("other", new JSONObject(), "explicit")).getString("ds"));
        // a nested logic on master runs on the outer logic's thread, which keeps its own data source afterwards
        JSONObject restored = (JSONObject) logic.run("restore", new JSONObject());
        assertEquals("master", restored.getString("inner"));
        assertEquals("other", restored.getString("ds"));
        // The thread's own data source is used when a logic maps none; finally restores master
        // because the thread-local outlives this test.
        DynamicDataSource.setDataSource("thread");
        try {
            assertEquals("thread", ((JSONObject) logic.run("echo", new JSONObject())).getString("ds"));
        } finally {
            DynamicDataSource.setDataSource("master");
        }
    }

    @Test
    void errors() {
        // A ServiceException raised inside the script becomes a LogicException that keeps its code
        // and message and records the parameters as compact JSON.
        LogicException failed = assertThrows(LogicException.class, () -> logic.run("fail", params("{a: 1}")));
        assertEquals(409, failed.getCode());
        assertEquals("坏了", failed.getMessage());
        assertEquals("fail", failed.getLogicName());
        assertEquals("logics/fail.logic", failed.getLogicPath());
        assertEquals("{\"a\":1}", failed.getLogicParams());

        // on a data source other than master, nested logics run on the pool while their caller waits there
        LogicException nested = assertThrows(LogicException.class, () -> logic.run("nested", new JSONObject(), "other"));
        assertEquals("nested", nested.getLogicName());
        assertEquals(409, nested.getCode());
        // The inner exception names the nested logic that failed first.
        assertEquals("fail", nested.getInnerException().getLogicName());

        // A failure that is not a ServiceException gets code 500.
        LogicException broken = assertThrows(LogicException.class, () -> logic.run("broken", new JSONObject()));
        assertEquals(500, broken.getCode());
        ServiceException lost = assertThrows(ServiceException.class, () -> logic.run("lost", new JSONObject()));
        // A missing script file surfaces through ResourceIndexer's message.
        assertTrue(lost.getMessage().contains("LOGIC[lost]"));
    }

    @Test
    void runAsync() throws Exception {
        assertEquals("other", ((JSONObject) logic.runAsync("other", "{}").get()).getString("ds"));
        // A failing asynchronous logic completes with null instead of an exception.
        assertNull(logic.runAsync("fail", new JSONObject()).get());
    }

    @Test
    void remoteRun() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = RemoteLogicStandIn.start(0, logic);
        try {
            String service = "localhost:" + server.getAddress().getPort();
            assertEquals(1, logic.remoteRun(service, "echo", "{a: 1}").getInt("a"));
            assertEquals("other", logic.remoteRun(service, "other", new JSONObject().put("a", 2)).getString("ds"));
            LogicException unknown = assertThrows(LogicException.class, () -> logic.remoteRun(service, "nope", "{}"));
            // A non-200 code in the remote answer comes back as a LogicException with the remote
            // message.
            assertEquals("Logic[nope]未找到", unknown.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
