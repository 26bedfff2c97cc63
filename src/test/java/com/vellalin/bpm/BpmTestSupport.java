/*
 * Base class for integration tests that share one Spring Boot context with MockMvc. A test logs in
 * a sample user, deploys a BPMN resource under a fresh key, starts it through the start action,
 * then inspects tasks and instances through the managers. Thread-bound context is cleared after
 * every test, so one test's state does not reach the next.
 */
package com.vellalin.bpm;

import cn.hutool.core.io.resource.ResourceUtil;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.ContextCleanUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.core.controller.BpmDefinitionController;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.vo.BpmDefinitionVO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionHandlerRegistry;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.org.api.UserApi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Shared ground of the tests: one Spring context with an in-memory database, definitions deployed
 * through the definition controller under keys unique to each call, actions run through the registry.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class BpmTestSupport {
    /**
     * The counter is static, so keys stay unique across every test class that reuses the same
     * context in this JVM.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    protected BpmDefinitionController definitionController;
    @Autowired
    protected UserApi userApi;
    @Autowired
    protected BpmInstanceManager bpmInstanceManager;
    @Autowired
    protected BpmTaskManager bpmTaskManager;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected MockMvc mockMvc;

    @AfterEach
    void cleanThread() {
        // Runs the registered cleanup hooks after each test, so thread-bound state set during the
        // test, such as the logged-in user, does not carry over on a reused thread.
        ContextCleanUtils.executeAll();
    }

    /** Sets the current user (sample users of stub-schema.sql: 1 admin, 2 zhangsan, 3 lisi, 4 wangwu). */
    protected void login(String userId) {
        UserContextUtils.setUser(userApi.getByUserId(userId));
    }

    protected static String uniqueKey(String name) {
        // For example, uniqueKey("leave") gives leave1 and then leave2, so repeated deployments
        // never clash.
        return name + SEQ.incrementAndGet();
    }

    /**
     * Deploys bpmn/{name}.bpmn20.xml with the given settings under {@code key}; further pairs of
     * strings are replaced in the BPMN (e.g. a called element). Returns the definition id.
     */
    protected String deploy(String name, String key, String settings, String... replacements) {
        // Only the process id and the diagram reference equal to the file name are renamed, so the
        // file name must match the process id inside the file.
        String xml = ResourceUtil.readUtf8Str("bpmn/" + name + ".bpmn20.xml").replace("id=\"" + name + "\"", "id=\"" + key + "\"")
                .replace("bpmnElement=\"" + name + "\"", "bpmnElement=\"" + key + "\"");
        // Replacements are applied in order, in pairs of search and replacement; an odd count
        // throws on the last search string.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        BpmDefinitionVO vo = new BpmDefinitionVO();
        vo.setKey(key);
        vo.setName(name);
        vo.setBpmnXml(xml);
        vo.setDefSetting(settings);
        try {
            // The result data carries the new definition id under defId. Checked failures are
            // rethrown unchecked, so tests need no throws clause.
            return (String) definitionController.saveDesign(vo).getData().get("defId");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends ActionModel> ActionCmd<T> cmd(String actionName) {
        ActionCmd<T> cmd = new ActionCmd<>();
        cmd.setActionName(actionName);
        return cmd;
    }

    protected <T extends ActionModel> void execute(ActionCmd<T> cmd) {
        // The handler is looked up by action name, and after execution the command carries the
        // resulting action model.
        ActionHandlerRegistry.<T>getActionHandler(cmd.getActionName()).execute(cmd);
    }

    /** Starts the main version of {@code key} with business data; returns the stored instance. */
    protected BpmInstance start(String key, Map<String, Object> data, Map<String, List<SysIdentity>> identityMap) {
        ActionCmd<ActionModel> cmd = cmd("start");
        cmd.setDefKey(key);
        cmd.setData(data);
        cmd.setIdentityMap(identityMap);
        execute(cmd);
        // Reloads the instance from storage instead of returning the in-memory model, so tests see
        // the persisted fields.
        return bpmInstanceManager.getById(cmd.getActionModel().getBpmInstance().getId());
    }

    protected static Map<String, List<SysIdentity>> users(String nodeKey, String... userIds) {
        List<SysIdentity> identities = new java.util.ArrayList<>();
        for (String userId : userIds) {
            // Names are left empty; only the id and the user type are given.
            identities.add(new SysIdentity(userId, "", IdentityType.USER.getKey()));
        }
        // Returns an immutable single-entry map that assigns users to one node only.
        return Collections.singletonMap(nodeKey, identities);
    }

    protected List<BpmTask> tasks(String instanceId) {
        return bpmTaskManager.getByInstId(instanceId);
    }
}
