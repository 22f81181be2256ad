/*
 * Stand-in for another service of this kind, for tests and the example: it answers
 * POST /logic/{logicName} by running the logic, with the request body as its text, through this
 * library's own LogicService, and replies with R's JSON. It is not part of the library.
 */
package com.af.v4.system.stubs;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RemoteLogicStandIn {
    /**
     * 在本机端口上启动替身服务，端口为0时任选空闲端口
     */
    public static HttpServer start(int port, LogicService logicService) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/logic/", exchange -> {
            String logicName = exchange.getRequestURI().getPath().substring("/logic/".length());
            String params = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject();
            try {
                answer.put("code", 200).put("data", logicService.run(logicName, params));
            } catch (ServiceException e) {
                answer.put("code", e.getCode()).put("msg", e.getMessage());
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system");
        start(Integer.parseInt(args[0]), context.getBean(LogicService.class));
        System.out.println("替身服务已启动: localhost:" + args[0]);
    }
}
