/*
 * Starts the Stub server, registers the account StreamSmoke uses by requesting an e-mail code and
 * redeeming it with codeFor, then runs StreamSmoke.main and requires both its success line and its
 * cleanup line in the captured output.
 */
package im.rstg.lc.desktop.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.net.ChatApi;

import org.junit.jupiter.api.Test;

class StreamSmokeTest {

    @Test
    void streamSmokeRunsAgainstTheStandIn() throws Exception {
        Stub.start(16, 2);
        // StreamSmoke's account, registered with the placeholder password it carries.
        ChatApi.sendCode("email", "register", "smoke@example.com", "smoke-user");
        ChatApi.register("smoke-user", "YOUR_PASSWORD", Stub.server.codeFor("smoke@example.com"), "", "smoke@example.com", null);
        String out = ToolSmokeTest.captureOut(() -> StreamSmoke.main(new String[0]));
        assertTrue(out.contains("STREAM SMOKE OK") && out.contains("已清理测试对话"), out);
    }
}
