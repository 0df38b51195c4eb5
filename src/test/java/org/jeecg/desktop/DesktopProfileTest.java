package org.jeecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The program as the launcher starts it, with the launcher's settings (Config.toJavaArgs: profile
 * desktop, an empty SQLite file in a new data folder, the memory cache), in a process of its own
 * (a second context in the tests' JVM would take over MyBatis-Plus' static table information):
 * the parts' tables come from their sql/*.sql, so a PKI user's calls of their routes answer there.
 */
class DesktopProfileTest {

    private final HttpClient http = HttpClient.newHttpClient();

    private String base;

    @Test
    void partsRoutesAnswerOnSqlite() throws Exception {
        Path dir = Files.createTempDirectory("desktop");
        String home = System.getProperty("user.home");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx1g"));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("user.home", dir.toString());
        String dataDir;
        try {
            Config config = Config.load(dir.resolve("install").toString());
            config.setPort(port);
            config.setVideoDir(dir.resolve("videos").toString());
            dataDir = config.getDataDirPath();
            command.addAll(Arrays.asList(config.toJavaArgs()));
        } finally {
            System.setProperty("user.home", home);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.jeecg.YouedenApplication"));
        Path log = dir.resolve("server.log");
        Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        base = "http://127.0.0.1:" + port;
        try {
            String token = login(server, log);
            String[] lists = {"/mahjong/desk/list", "/wms/wmsPallet/list", "/busPlanning/list", "/eoa/files/list",
                    "/pay/vipMembership/list", "/qcsb.qyxx/qcQyxx/list"};
            for (String list : lists) {
                JSONObject answer = call(token, HttpRequest.newBuilder(URI.create(base + list)));
                assertTrue(answer.getBooleanValue("success"), list + ": " + answer);
            }
            call(token, HttpRequest.newBuilder(URI.create(base + "/teams/teams/add")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"userId\":\"desk\",\"name\":\"研发\"}")));
            JSONObject teams = call(token, HttpRequest.newBuilder(URI.create(base + "/teams/teams/list?userId=desk")));
            assertEquals("研发", teams.getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("name"));
            // a project is numbered and found by its department through the mappers' concat() (SQLite 3.44 on)
            call(token, HttpRequest.newBuilder(URI.create(base + "/busProductService/add")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"isHistory\":0,\"name\":\"桌面项目\",\"taskBearingDepartment\":\"A01\"}")));
            JSONObject project = call(token, HttpRequest.newBuilder(URI.create(base + "/busProductService/queryByProjectStatus")))
                    .getJSONArray("result").getJSONObject(0);
            assertEquals("桌面项目", project.getString("name"));
            assertTrue(project.getString("itemNo").endsWith("C" + (LocalDate.now().getYear() - 2020) + "001"), project.toJSONString());
            // the launcher's log window reads these in the data folder's logs/, today's dated in the machine's zone
            Path logs = Path.of(dataDir, "logs");
            String today = LocalDate.now(ZoneId.of(System.getProperty("user.timezone"))).toString();
            for (String file : List.of("error.log", "youeden.log", "youeden." + today + ".log")) {
                assertTrue(Files.exists(logs.resolve(file)), file + " in " + Arrays.toString(logs.toFile().list()));
            }
            assertTrue(Files.readString(logs.resolve("youeden.log")).contains("Started YouedenApplication"));
        } finally {
            server.destroy();
            if (!server.waitFor(60, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    /** Waits for the server and logs a PKI user in (a first log-in makes the user); returns the token. */
    private String login(Process server, Path log) throws Exception {
        HttpRequest login = HttpRequest.newBuilder(URI.create(base + "/protal/login"))
                .header("RZZX-APPTOKEN", "youeden-pki-app").header("RZZX-USERTOKEN", "ID0001:desk01:Desk:A01").build();
        for (long until = System.currentTimeMillis() + 240_000; System.currentTimeMillis() < until; Thread.sleep(2000)) {
            if (!server.isAlive()) {
                fail("the server stopped: " + Files.readString(log));
            }
            try {
                String location = http.send(login, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
                return location.substring(location.indexOf("token=") + "token=".length());
            } catch (ConnectException notYet) {
                // still starting
            }
        }
        return fail("the server did not start: " + Files.readString(log));
    }

    private JSONObject call(String token, HttpRequest.Builder request) throws Exception {
        HttpResponse<String> answer = http.send(request.header("X-Access-Token", token).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.uri() + ": " + answer.body());
        return JSON.parseObject(answer.body());
    }
}
