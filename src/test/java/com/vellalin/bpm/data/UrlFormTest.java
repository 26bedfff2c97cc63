/*
 * Runs a URL-form definition against a loopback HTTP server started before each test. The server
 * stores the last posted body in posted. On /save it answers success with a bizId and variables;
 * on any other path it answers failure code E1. The form's urlHandler points at /save or /fail.
 * Each test also installs a mock servlet request with headers and a cookie, plus a formHost system
 * property, so the token, cookie, header and property placeholders resolve. After each test the
 * request is cleared and the server stopped.
 */
package com.vellalin.bpm.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.vellalin.base.api.vo.ApiResponse;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.api.enums.FormClient;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.service.BpmFormDataService;
import com.vellalin.bpm.engine.model.repostory.BpmForm;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A URL form whose handler posts the action's data to an endpoint on loopback, and whose URL uses every kind of variable.
 */
class UrlFormTest extends DataTestBase {
    @Autowired
    BpmBusDataService busDataService;
    @Autowired
    BpmFormDataService formDataService;
    @Autowired
    RuntimeService runtimeService;

    /**
     * Bound to port 0 so the system picks a free port; URLs read it back through getAddress.
     */
    HttpServer server;
    /**
     * Body of the last request the handler received.
     */
    String posted;

    @BeforeEach
    void endpointAndRequest() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only /save succeeds, and both answers use HTTP 200, so a failure must be read from
            // the ApiResponse content.
            Object response = exchange.getRequestURI().getPath().equals("/save")
                    ? ApiResponse.success(Map.of("bizId", "u-1", "variables", Map.of("approved", "yes"))) : ApiResponse.fail("E1", "拒绝");
            byte[] body = JsonUtils.toJSONString(response).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is sent with the headers before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Authorization fills {token} and X-App fills {requestHeader.X-App}.
        request.addHeader("Authorization", "tk");
        request.addHeader("X-App", "app1");
        // The URL asks for requestCookie.sid while the cookie is named SID, and the expected c=c1
        // shows the match ignores case.
        request.setCookies(new Cookie("SID", "c1"));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // Fills {bpmProperty.formHost}; the system property stays set after the test.
        System.setProperty("ab.property.formHost", "h1");
    }

    @AfterEach
    void stop() {
        // Clears the mock request so it does not leak into later tests on this thread.
        RequestContextHolder.resetRequestAttributes();
        server.stop(0);
    }

    private String deployUrlForm(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Overwrites DataTestBase's key, so start(key, ...) and getDefFormData(key, ...) use this
        // URL definition; defId is left untouched.
        key = uniqueKey("url");
        login("2");
        // Each placeholder comes from a different source: the bizId, the definition, the instance,
        // properties, the token, a cookie and a header. bpmInstance.nothing names no field and is
        // filled with an empty value.
        return deploy("leave", key, "{\"defaultForm\":{\"type\":\"url\",\"pcUrl\":\"" + url + "/f/{bizId}?k={bpmDefinition.key}&s={bpmInstance.status}"
                + "&p={bpmProperty.formHost}&t={token}&c={requestCookie.sid}&h={requestHeader.X-App}&x={bpmInstance.nothing}\","
                + "\"urlHandler\":\"@urlFormRpc.saveUrlForm('" + url + path + "')\"}}");
    }

    @Test
    void handlerPostsTheDataAndItsBizIdAndVariablesReachTheEngine() {
        deployUrlForm("/save");
        BpmInstance instance = start(key, Map.of("leave", Map.of("days", 2)), users("userTask1", "3"));

        // The posted JSON carries the action's data under bizData, keyed by object code, together
        // with the actionName.
        assertThat(JsonUtils.toJSONNode(posted).path("bizData").path("leave").path("days").asInt()).isEqualTo(2);
        assertThat(JsonUtils.toJSONNode(posted).path("actionName").asText()).isEqualTo("start");
        // The bizId in the answer becomes the instance's bizId and the Activiti business key, and
        // its variables become process variables.
        assertThat(instance.getBizId()).isEqualTo("u-1");
        assertThat(runtimeService.createProcessInstanceQuery().processInstanceId(instance.getActInstId()).singleResult().getBusinessKey()).isEqualTo("u-1");
        assertThat(runtimeService.getVariable(instance.getActInstId(), "approved")).isEqualTo("yes");
    }

    @Test
    void urlVariablesComeFromInstanceDefinitionPropertiesAndRequest() {
        deployUrlForm("/save");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/f/";
        // With no instance, {bizId} and {bpmInstance.status} are empty, giving /f/?k=... and s=.
        assertThat(((BpmForm) formDataService.getDefFormData(key, false, null).getBpmForm()).getPcUrl())
                .isEqualTo(base + "?k=" + key + "&s=&p=h1&t=tk&c=c1&h=app1&x=");
        BpmInstance instance = start(key, Map.of(), users("userTask1", "3"));
        // After start, bizId is u-1 from the handler's answer and the status is running.
        assertThat(((BpmForm) busDataService.loadBusData(instance.getId(), FormClient.PC, null).getBpmForm()).getPcUrl())
                .isEqualTo(base + "u-1?k=" + key + "&s=running&p=h1&t=tk&c=c1&h=app1&x=");
    }

    @Test
    void aFailedAnswerStopsTheAction() {
        deployUrlForm("/fail");
        // The endpoint's code E1 is thrown as the BusinessException code, so the start does not go
        // through.
        assertThat(code(() -> start(key, Map.of(), users("userTask1", "3")))).isEqualTo("E1");
    }
}
