/*
 * Exposes two AI-callable tools that turn a JSON config from the model into a report or
 * data-dictionary change by running a bundled Python script as a child process. Each tool first
 * passes the config through repairJson, which may add or drop a few mismatched brackets, and
 * returns a corrective message when that fails. The report tool also checks whether the report
 * already exists and fills the config with values from SkillContext. runScript checks the token,
 * base URL and Python command, writes the config to a temp file, starts the script and collects
 * its merged output under a timeout. The tools then scan that output for marker lines and store
 * results back into SkillContext.
 */
package org.jeecg.modules.jmreport.ai.skill.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.ai.skill.context.SkillContext;
import org.jeecg.modules.jmreport.ai.skill.resource.ScriptExtractor;
import org.jeecg.modules.jmreport.common.util.DateStringUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component("jimuReportScriptTools")
public class JimuReportScriptTools {

    /**
     * Script file names are resolved against the directory from ScriptExtractor, which runScript
     * also uses as the child's working directory.
     */
    private static final String CREATOR = "jimureport_creator.py";
    private static final String DICT = "jimureport_dict.py";

    /**
     * parseReportId keeps the last match, so output containing "report_id: a1" and later
     * "report_id: b2" yields "b2".
     */
    private static final Pattern REPORT_ID = Pattern.compile("report_id:\\s+(\\S+)");
    /**
     * The dot does not cross line breaks, so each match captures the rest of one dict_ok line.
     */
    private static final Pattern DICT_OK = Pattern.compile("dict_ok:\\s+(.+)");
    /**
     * DOTALL lets the block span lines. The lazy group grows until a closing brace is followed,
     * after optional whitespace, by the end marker, so nested braces inside the summary are kept.
     */
    private static final Pattern APPLY_SUMMARY =
            Pattern.compile("===JM_APPLY_SUMMARY_BEGIN===\\s*(\\{.*?\\})\\s*===JM_APPLY_SUMMARY_END===",
                    Pattern.DOTALL);
    // 日志脱敏：抹掉 dbPassword，避免明文进日志
    private static final Pattern SENSITIVE_FIELD =
            Pattern.compile("(\"dbPassword\"\\s*:\\s*)\"[^\"]*\"");

    /** 配置不是合法 JSON 时的提示开头。 */
    public static final String INVALID_JSON = "配置不是合法 JSON，请检查后重试。";
    /** 最多自动修补的括号处数，超过则不修。 */
    private static final int MAX_JSON_FIXES = 2;
    /** fastjson 错误信息里的定位点，形如 "offset 2091" */
    private static final Pattern JSON_ERROR_OFFSET = Pattern.compile("offset (\\d+)");
    /**
     * Caps both the script output kept by readOutput (its last 8000 characters) and the config
     * prefix written to the log on failure.
     */
    private static final int MAX_OUTPUT = 8000;
    /**
     * Bounds the whole script run in runScript; on expiry the process is force-killed.
     */
    private static final int SCRIPT_TIMEOUT_SECONDS = 120;

    /** Python 缺失时的统一提示。 */
    public static final String PYTHON_MISSING_MSG =
            "AI 生成报表需要服务器具备 Python 3 运行环境，但未检测到可用的 python / python3 命令。"
                    + "请在部署积木报表的服务器上安装 Python 3"
                    + "（下载：https://www.python.org/downloads/），"
                    + "并确保 python 或 python3 已加入系统 PATH，安装后无需重启即可重试。";

    /** 脚本要求的最低 Python 版本。 */
    private static final int MIN_PY_MAJOR = 3;
    /**
     * Compared in checkPythonEnv: 3.9 fails because minor 9 is below 10, while 4.0 passes because
     * its major exceeds 3.
     */
    private static final int MIN_PY_MINOR = 10;

    /** 版本不达标时的提示，%s 填检测到的版本（如 3.7）。 */
    public static final String PYTHON_VERSION_TOO_LOW_MSG =
            "AI 生成报表需要使用 Python 3.10 或更高版本的环境，当前服务器检测到的是 Python %s。"
                    + "请在部署积木报表的服务器上升级 Python（下载：https://www.python.org/downloads/），"
                    + "并确保 python / python3 指向 3.10+ 后重试。";

    @Autowired
    private ScriptExtractor scriptExtractor;

    @Autowired
    private IJimuReportService jmReportService;

    /**
     * Holds the first command that passed probe. It is volatile so a value written on one request
     * thread is seen by others, and it is shared by every call on this bean.
     */
    private volatile String resolvedPython;

    @Tool(description =
            "创建或修改积木报表（排版坐标由脚本确定性计算，图表放在表格下方不会重叠）。"
                    + "config 的 action=create 时新建一张完整报表（含 datasets/table/chart，格式见 SKILL.md 配置 A–F）；"
                    + "action=edit 时在已有报表上打最小补丁修改（用 modifications，reportId 由系统注入），不会冲掉原布局。"
                    + "成功返回报表预览链接。建/改报表都请用本工具，不要直接输出 designer JSON。")
    public String createReportFromConfig(
            @ToolParam(description = "creator JSON 配置，含 datasets/table/chart 等，格式见 SKILL.md")
            String configJson) {
        // 先自动修补括号，修不好再返回可操作的提示
        String fixedJson = repairJson(configJson);
        // repairJson returns null both for blank input and for unrepairable structure. The message
        // is built from the original text so the reported offset points into what the model sent.
        if (fixedJson == null) {
            return invalidJsonMessage(configJson);
        }
        // From here on configJson is known to parse as a JSON object, because repairJson only
        // returns text that passed isValidJson.
        configJson = fixedJson;
        // 后端二次校验：已有报表时禁止走 create 新建，强制模型改走 edit 打补丁
        String ctxReportId = SkillContext.getReportId();
        // Stays false when the context has no id or the lookup throws, so in those cases any
        // action is let through.
        boolean editingExisting = false;
        if (StringUtils.hasText(ctxReportId)) {
            // 查询失败时按全新报表处理
            try {
                editingExisting = jmReportService.getById(ctxReportId) != null;
            } catch (Exception e) {
                log.warn("[Script] 校验报表是否已存库失败 reportId={}: {}", ctxReportId, e.getMessage());
            }
        }
        if (editingExisting) {
            // 已存库的报表只允许 edit 或 rebuild，其余 action 会新建整张报表冲掉原布局
            String action = JSON.parseObject(configJson).getString("action");
            // Only "edit" and "rebuild" pass, after trimming. A missing action is rejected here
            // too, although normalizeConfig would otherwise default it to create.
            if (action == null || !("edit".equals(action.trim()) || "rebuild".equals(action.trim()))) {
                log.warn("[Script] 拒绝在已有报表(reportId={})上新建报表，action={}，要求模型改用 edit 或 rebuild",
                        ctxReportId, action);
                // The refusal is returned as the tool's reply so the model can retry with an edit
                // config; the script is never started.
                return "当前处于「向已有报表追加组件」模式（reportId=" + ctxReportId
                        + "），禁止新建整张报表。请改用 action:\"edit\" + modifications 重新产出："
                        + "加图表用 charts.add；做表格/列表默认在【当前 Sheet】铺（datasets.add 建数据集 + rows 写标题/表头/数据），"
                        + "仅当用户明确要「新增 Sheet」才用 sheets.add（SQL 先调 getTableColumns 查真实列名）；其余追加/修改用对应 modifications；"
                        + "布局大方向变更（横向↔纵向/列表↔交叉表）请用 action:\"rebuild\" + rebuildAs。"
                        + "绝不要输出 action=create/group/horizontal_group/custom_group/loopblock/mastersub/multilevel/multisource/zoned/fillform/template_print。";
            }
        }
        // Only the report config is normalized; the dictionary tool sends its config to the script
        // unchanged.
        ScriptOutcome outcome = runScript(CREATOR, normalizeConfig(configJson));
        if (outcome.error != null) {
            return outcome.error;
        }
        String output = outcome.output;
        // Success is judged only by the report_id marker; the process exit code is not consulted.
        String reportId = parseReportId(output);
        if (!StringUtils.hasText(reportId)) {
            // 截断并脱敏后再落日志——config 里可能带 dbPassword 等敏感字段
            String cfgRaw = configJson.length() > MAX_OUTPUT ? configJson.substring(0, MAX_OUTPUT) : configJson;
            // The replacement keeps group 1 (key and colon) and swaps the quoted value, so
            // "dbPassword": "abc" becomes "dbPassword": "***".
            String cfgLog = SENSITIVE_FIELD.matcher(cfgRaw).replaceAll("$1\"***\"");
            log.warn("[Script] 报表创建失败 config={} 脚本输出尾部={}", cfgLog, tail(output));
            // The reply carries at most the last 1000 characters of an output that readOutput has
            // already cut to its last 8000.
            return "报表创建失败：" + tail(output);
        }
        // Both links reuse the API base and token from the same run, so they point at the server
        // the script wrote to.
        String preview = previewUrl(outcome.apiBase, reportId, outcome.token);
        String design = designUrl(outcome.apiBase, reportId, outcome.token);
        JSONObject created = new JSONObject();
        created.put("reportId", reportId);
        created.put("previewUrl", preview);
        created.put("designUrl", design);
        // 解析脚本输出中的应用结果摘要，有则随结果携带
        JSONObject applySummary = parseApplySummary(output);
        if (applySummary != null) {
            created.put("applySummary", applySummary);
            log.info("[Script] 应用结果摘要 hits={} misses={} fails={}",
                    applySummary.get("hits"), applySummary.get("misses"), applySummary.get("fails"));
        }
        // The full result, including the design link, goes only into SkillContext; the model's
        // reply below carries just the preview link.
        SkillContext.setCreatedResult(created);
        log.info("[Script] 已创建报表 reportId={}", reportId);
        return "已创建报表，预览：" + preview;
    }

    @Tool(description =
            "管理积木『数据字典』(JimuReportDict + 字典项)：新增字典 / 给已有字典加字典项 / 修改 / 删除。"
                    + "用每个字典的 `op` 字段控制操作（缺省 create）：op=create 字典不存在则新建+全部项、"
                    + "已存在则只追加缺失的字典项；op=update 改字典名/描述并 upsert 字典项"
                    + "（itemValue 存在改文本、不存在则加）；op=delete 给了 items 只删这些项、"
                    + "没给 items 删整个字典(逻辑删除可恢复)。config 形如 "
                    + "{\"dictionaries\":[{\"op\":\"create\",\"dictName\":\"性别\",\"dictCode\":\"sex\","
                    + "\"items\":[{\"itemValue\":\"1\",\"itemText\":\"男\"},{\"itemValue\":\"2\",\"itemText\":\"女\"}]}]}。"
                    + "加字典项时给一个新的、未占用的 itemValue。本工具只管数据字典、不产生报表；"
                    + "建报表用 createReportFromConfig。格式细节见参考文档 cfg-example-dict.md。")
    public String createDictionary(
            @ToolParam(description = "字典 JSON 配置，含 dictionaries 数组（每项可带 op：create/update/delete），格式见 cfg-example-dict.md")
            String configJson) {
        // 同 createReportFromConfig：先自动修补简单的多余/缺失括号
        String fixedJson = repairJson(configJson);
        if (fixedJson == null) {
            return invalidJsonMessage(configJson);
        }
        configJson = fixedJson;
        ScriptOutcome outcome = runScript(DICT, configJson);
        if (outcome.error != null) {
            return outcome.error;
        }
        List<String> handled = parseDictOk(outcome.output);
        // An empty list covers both a null output and output with no dict_ok lines.
        if (handled.isEmpty()) {
            log.warn("[Script] 数据字典操作失败 脚本输出尾部={}", tail(outcome.output));
            return "数据字典操作失败：" + tail(outcome.output);
        }
        // 全部项都"未修改"/"无变化"时记 dictNoChange
        boolean allNoChange = handled.stream().allMatch(
                s -> s.contains("未修改") || s.contains("无变化"));
        String msg = "数据字典已处理：" + String.join("；", handled)
                + "。可在设计器左侧『数据字典』面板查看/管理。";
        // The same message is both returned to the model and stored as tool info in SkillContext.
        SkillContext.setToolInfo(msg);
        if (allNoChange) {
            SkillContext.setDictNoChange(true);
        }
        log.info("[Script] 数据字典已处理 {}", handled);
        return msg;
    }

    /** 一次脚本执行的结果：成功带输出与连接信息，失败带可直接返回给模型的 error 文案。 */
    private static final class ScriptOutcome {
        final String output;
        final String apiBase;
        final String token;
        final String error;

        private ScriptOutcome(String output, String apiBase, String token, String error) {
            this.output = output;
            this.apiBase = apiBase;
            this.token = token;
            this.error = error;
        }

        static ScriptOutcome ok(String output, String apiBase, String token) {
            return new ScriptOutcome(output, apiBase, token, null);
        }

        static ScriptOutcome fail(String error) {
            return new ScriptOutcome(null, null, null, error);
        }
    }

    // -------------------- 各工具入口的前置校验（token/python）+ 临时配置文件 + 子进程编排 --------------------

    /**
     * 「脚本执行」公共骨架：前置校验 token/python → 解析 apiBase → 落临时配置 → 构建命令 → 子进程跑脚本 → 收输出。
     * 临时配置文件在结束后删除。
     */
    private ScriptOutcome runScript(String scriptFile, String preparedConfig) {
        // Token and base URL come from SkillContext, so this must run on a thread whose context
        // was filled for the current request.
        String token = SkillContext.getToken();
        String baseUrl = SkillContext.getBaseUrl();
        if (!StringUtils.hasText(token) || !StringUtils.hasText(baseUrl)) {
            return ScriptOutcome.fail("缺少 token 或服务地址，无法执行脚本。");
        }
        // On the first call, or after a failed lookup, this may start probe processes before the
        // script runs.
        String python = resolvePythonOrNull();
        if (python == null) {
            log.warn("[Script] 未检测到 Python 环境，无法运行脚本 {}", scriptFile);
            return ScriptOutcome.fail(PYTHON_MISSING_MSG);
        }
        String apiBase = apiBase(baseUrl);
        Path tmp = null;
        try {
            Path scriptsDir = scriptExtractor.resolveScriptsDir();
            Path script = scriptsDir.resolve(scriptFile);

            // The temp file is deleted in the finally block, including after a timeout or an
            // IOException.
            tmp = Files.createTempFile("jm-ai-cfg-", ".json");
            Files.write(tmp, preparedConfig.getBytes(StandardCharsets.UTF_8));

            // Each value is its own argv entry and ProcessBuilder starts the program without a
            // shell, so spaces in paths or the token need no quoting.
            List<String> cmd = buildCommand(python, script.toString(), apiBase, token, tmp.toString());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Running from the scripts directory lets the script reach files next to it by
            // relative path.
            pb.directory(scriptsDir.toFile());
            // 传入报表签名密钥
            pb.environment().put("JIMU_SIGN_SECRET",
                    org.jeecg.modules.jmreport.common.util.DateStringUtils.getSignatureSecret());
            // 多租户：有租户 ID 时透传给脚本
            String tenantId = SkillContext.getTenantId();
            if (StringUtils.hasText(tenantId)) {
                pb.environment().put("JIMU_TENANT_ID", tenantId);
            }
            // 建表原点：只透传大于 0 的配置值
            Integer displayRow = org.jeecg.modules.jmreport.common.util.DateStringUtils.getDisplayRow();
            // Null, zero or negative values leave JIMU_REPORT_ROW unset; the column check below
            // follows the same rule.
            if (displayRow != null && displayRow > 0) {
                pb.environment().put("JIMU_REPORT_ROW", String.valueOf(displayRow));
            }
            Integer displayCol = org.jeecg.modules.jmreport.common.util.DateStringUtils.getDisplayCol();
            if (displayCol != null && displayCol > 0) {
                pb.environment().put("JIMU_REPORT_COL", String.valueOf(displayCol));
            }
            // 强制 Python 输出用 UTF-8，与下方按 UTF-8 读取输出一致
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            // Merging stderr into stdout lets one reader drain both streams, and anything the
            // script prints on stderr appears in the failure tails.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Output is read on its own thread while waiting, so the child cannot stall on a full
            // pipe and the timeout bounds the whole run.
            java.util.concurrent.FutureTask<String> reader =
                    new java.util.concurrent.FutureTask<>(() -> readOutput(p.getInputStream()));
            Thread readerThread = new Thread(reader, "jm-ai-script-output");
            // A daemon thread cannot keep the JVM alive if the output pipe never closes.
            readerThread.setDaemon(true);
            readerThread.start();
            boolean done = p.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!done) {
                // The reader thread is not awaited on this path; the timeout message is returned
                // at once.
                p.destroyForcibly();
                return ScriptOutcome.fail("脚本执行超时（" + SCRIPT_TIMEOUT_SECONDS + "s）。");
            }
            String output;
            try {
                // After the process exits, get blocks until the reader reaches end of stream.
                output = reader.get();
            } catch (java.util.concurrent.ExecutionException executionException) {
                Throwable cause = executionException.getCause();
                // The reader's failure is unwrapped so I/O errors take the same IOException branch
                // as failures from file writes or process start.
                throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
            }
            return ScriptOutcome.ok(output, apiBase, token);
        } catch (IOException ioException) {
            log.error("[Script] 执行失败", ioException);
            return ScriptOutcome.fail("脚本执行失败：" + ioException.getMessage());
        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return ScriptOutcome.fail("脚本执行被中断。");
        } finally {
            if (tmp != null) {
                try {
                    // A failed delete is ignored so it cannot replace the outcome already being
                    // returned.
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
    }


    /** 解析字典脚本输出的各 {@code dict_ok:} 行。 */
    public static java.util.List<String> parseDictOk(String output) {
        // Never returns null; callers treat an empty list as failure.
        java.util.List<String> list = new java.util.ArrayList<>();
        if (output == null) {
            return list;
        }
        Matcher m = DICT_OK.matcher(output);
        while (m.find()) {
            list.add(m.group(1).trim());
        }
        return list;
    }

    /** 判断是否为合法 JSON 对象；用于在提交给脚本前快速拦截损坏配置。 */
    public static boolean isValidJson(String s) {
        // Blank input counts as invalid, which lets repairJson handle it separately.
        if (!StringUtils.hasText(s)) {
            return false;
        }
        try {
            // Any exception thrown while parsing counts as invalid rather than propagating.
            return JSON.parseObject(s) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 修补两类简单错误：①多挂了几个 {@code }}/{@code ]}；②缺收尾括号。
     *
     * <p>用栈逐字符跟踪结构（字符串内容不计入），按需补/删括号。修正处数超过 {@link #MAX_JSON_FIXES}
     * 或修后仍不合法时返回 null。</p>
     *
     * @return 修好的合法 JSON；原串本就合法原样返回；修不好（结构错乱/字符串未闭合）返回 null
     */
    public static String repairJson(String json) {
        // Valid input is returned exactly as given, surrounding whitespace included.
        if (isValidJson(json)) {
            return json;
        }
        if (!StringUtils.hasText(json)) {
            return null; // 空配置无法修
        }
        // Only the invalid path trims, so a repaired result loses outer whitespace.
        String s = json.trim();
        StringBuilder out = new StringBuilder(s.length() + 2);
        // The stack holds expected closers; after reading "{[" it holds ']' on top of '}'.
        Deque<Character> open = new ArrayDeque<>(); // 当前未闭合的括号；入栈存应有的收尾字符
        int fixes = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters inside strings are copied verbatim and never touch the stack, so brackets
            // in values such as "a}b" are ignored.
            if (inString) {
                out.append(c);
                // A backslash makes the next character literal, so an escaped quote does not end
                // the string.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                out.append(c);
            } else if (c == '{' || c == '[') {
                open.push(c == '{' ? '}' : ']');
                out.append(c);
            } else if (c == '}' || c == ']') {
                // 栈里没有对应的开括号，或最外层结构在其后仍有内容时提前闭合：丢弃该收括号，计一次修正
                boolean closesRootEarly = open.size() == 1 && Objects.equals(open.peek(), c)
                        && hasContentAfter(s, i + 1);
                // The whole stack is searched, so a closer matching a deeper level first closes
                // the levels above it. For example, {"a":[1,2} gets ']' appended (one fix) and
                // then the '}' is consumed.
                if (open.contains(c) && !closesRootEarly) {
                    // 错配时先补齐栈顶未闭合的层，再消费这个收括号
                    while (!Objects.equals(open.peek(), c)) {
                        out.append(open.pop());
                        fixes++;
                    }
                    out.append(open.pop());
                } else {
                    // Covers a stray closer with no matching opener, e.g. the second '}' in
                    // {"a":1}}, which is dropped for one fix.
                    fixes++;
                }
            } else {
                out.append(c);
            }
        }
        // An unclosed string means the rest of the text was copied as string content, so bracket
        // counts cannot be trusted.
        if (inString) {
            return null; // 字符串未闭合，无法安全修补
        }
        // Missing closers are appended innermost first: {"a":{"b":1 gets "}}" and counts two
        // fixes.
        while (!open.isEmpty()) { // 补齐缺失的收括号
            out.append(open.pop());
            fixes++;
        }
        String fixed = out.toString();
        // Zero fixes means the brackets were balanced and the fault lies elsewhere, so null is
        // returned. More than two also fails, e.g. {"a":{"b":[1 needs three closers.
        if (fixes > 0 && fixes <= MAX_JSON_FIXES && isValidJson(fixed)) {
            log.warn("[Script] 配置 JSON 括号不配对，已自动修正 {} 处", fixes);
            return fixed;
        }
        return null;
    }

    /** 下标 {@code from} 之后、是否还有非空白、非收尾括号的字符（即跟着的是别的内容而非正常结束）。 */
    private static boolean hasContentAfter(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            // Whitespace and closers are skipped so trailing extra closers, like those after the
            // root in {"a":1}}, do not count as content.
            if (!Character.isWhitespace(c) && c != '}' && c != ']') {
                return true;
            }
        }
        return false;
    }

    /**
     * 配置不是合法 JSON 时给模型的可操作指令。带上解析报错的位置及附近原文，让模型定位到具体哪一段坏了。
     */
    static String invalidJsonMessage(String json) {
        String reason;
        try {
            // Parsing is repeated only to capture fastjson's error text; if it does not throw, the
            // reason reads as empty content.
            com.alibaba.fastjson.JSON.parseObject(json);
            reason = "内容为空";
        } catch (Exception e) {
            reason = StringUtils.hasText(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
        }
        // 去掉后面那串通用版本号，只留前面的定位描述
        int cut = reason.indexOf(", fastjson-version");
        // A marker at index 0 is left in place, since that would leave no location text.
        if (cut > 0) {
            reason = reason.substring(0, cut);
        }
        StringBuilder msg = new StringBuilder("配置不是合法 JSON，请检查后重试。")
                .append("出错位置：").append(reason);
        // 抽出"offset N"附近原文，让模型不用整串数也能定位
        Matcher m = JSON_ERROR_OFFSET.matcher(reason);
        if (json != null && m.find()) {
            // The offset is clamped to the text length, and the excerpt spans up to 40 characters
            // on each side. For example, offset 2091 in a 2100-character config shows characters
            // 2051 to 2100.
            int at = Math.min(Integer.parseInt(m.group(1)), json.length());
            msg.append("，附近内容：")
                    .append(json, Math.max(0, at - 40), Math.min(json.length(), at + 40));
        }
        return msg.append("。每个 { 要有对应的 }、每个 [ 要有对应的 ]，改好后再提交，不要原样重发。").toString();
    }

    /**
     * 规范化 creator config：缺省 action 为 create，并注入上下文中的 reportId 等字段。
     *
     * <p>action=edit 时额外携带画布选区（selectedCell）；其余 action 缺 reportName 时补"AI报表_时间戳"。</p>
     * @return 注入上下文并规范化的 config JSON
     */
    public static String normalizeConfig(String configJson) {
        // Callers pass already repaired text; a parse failure here would propagate out of the
        // tool.
        JSONObject cfg = JSON.parseObject(configJson);
        String action = cfg.getString("action");
        if (!StringUtils.hasText(action)) {
            action = "create";
            cfg.put("action", action);
        }
        // In edit mode no default reportName is set; reportId is added only when the context holds
        // one.
        if ("edit".equals(action)) {
            String ctxReportId = SkillContext.getReportId();
            if (StringUtils.hasText(ctxReportId)) {
                cfg.put("reportId", ctxReportId);
            }
            JSONObject selectedCell = SkillContext.getSelectedCell();
            if (selectedCell != null) {
                // 有选中格时随配置下发
                cfg.put("selectedCell", selectedCell);
            }
        } else {
            // Every other action also carries the context reportId when present, and a blank name
            // gets a millisecond-timestamp default.
            String ctxReportId = SkillContext.getReportId();
            if (StringUtils.hasText(ctxReportId)) {
                cfg.put("reportId", ctxReportId);
            }
            if (!StringUtils.hasText(cfg.getString("reportName"))) {
                cfg.put("reportName", "AI报表_" + System.currentTimeMillis());
            }
        }
        // 当前画布选中的 sheetId；"default"/空不下发
        String selectedSheetId = SkillContext.getSelectedSheetId();
        // "default" is matched case-insensitively, so "DEFAULT" is not sent either.
        if (StringUtils.hasText(selectedSheetId) && !"default".equalsIgnoreCase(selectedSheetId)) {
            cfg.put("sheetId", selectedSheetId);
        }
        // 原始用户消息透传给脚本
        String userReq = SkillContext.getUserRequirements();
        if (StringUtils.hasText(userReq)) {
            cfg.put("_userMessage", userReq);
        }
        // 本轮上传的附件（JSON 字符串 → 解析为数组）透传给脚本
        String uploadedFiles = SkillContext.getUploadedFiles();
        if (StringUtils.hasText(uploadedFiles)) {
            // The context value must be JSON array text; otherwise parseArray throws and the
            // exception leaves the tool.
            cfg.put("_uploadedFiles", JSON.parseArray(uploadedFiles));
        }
        // 启用国际化且当前语言非中文时，透传语言标签
        if (JimuI18nUtils.isEnabled() && LocaleContextHolder.getLocaleContext() != null) {
            Locale locale = LocaleContextHolder.getLocale();
            // The match is on language only: en-US is sent as "en-US", while zh-TW is not sent.
            if (locale != null && !"zh".equalsIgnoreCase(locale.getLanguage())) {
                cfg.put("_lang", locale.toLanguageTag());
            }
        }
        return cfg.toJSONString();
    }

    /**
     * 拼接积木报表后端 API 基址。
     *
     * @return API 基址
     */
    public static String apiBase(String baseUrl) {
        // Only one trailing slash is stripped, so "host/app/" becomes "host/app/jmreport".
        String b = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return b + "/jmreport";
    }

    /**
     * 组装脚本命令行参数。
     *
     * @return 命令行参数列表
     */
    public static List<String> buildCommand(String python, String script, String apiBase,
                                            String token, String config) {
        // The python command comes first and the script path second, followed by flag and value
        // pairs in a fixed order.
        List<String> c = new ArrayList<>();
        c.add(python);
        c.add(script);
        c.add("--api-base");
        c.add(apiBase);
        c.add("--token");
        c.add(token);
        c.add("--config");
        c.add(config);
        return c;
    }

    /** 解析脚本 stdout 中最后一段应用结果摘要，不存在或解析失败返回 null。 */
    public static JSONObject parseApplySummary(String output) {
        if (output == null) {
            return null;
        }
        Matcher m = APPLY_SUMMARY.matcher(output);
        String last = null;
        // When several blocks are present, the last one wins.
        while (m.find()) {
            last = m.group(1);
        }
        if (last == null) {
            return null;
        }
        try {
            // A matched block that is not valid JSON is logged at warn level and treated as
            // absent.
            return JSON.parseObject(last);
        } catch (Exception e) {
            log.warn("[Script] 解析 apply summary 失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 解析创建脚本输出中的 report_id；多行时取最后一行。
     *
     * @return reportId；未找到则返回 null
     */
    public static String parseReportId(String output) {
        if (output == null) {
            return null;
        }
        Matcher m = REPORT_ID.matcher(output);
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    /**
     * 拼接报表预览链接。
     *
     * @return 预览链接
     */
    public static String previewUrl(String apiBase, String reportId, String token) {
        return apiBase + "/view/" + reportId + "?token=" + token;
    }

    /**
     * 拼接报表设计器链接。
     *
     * @return 设计器链接
     */
    public static String designUrl(String apiBase, String reportId, String token) {
        return apiBase + "/index/" + reportId + "?token=" + token;
    }

    /**
     * 探测可用的 Python 命令（依次尝试 python、python3）。
     *
     * @return 可用的 Python 命令名；都不可用则返回 python
     */
    public static String detectPython(Predicate<String> probe) {
        // Unlike resolvePythonOrNull, this falls back to "python" even when both probes fail, and
        // the probe itself is supplied by the caller.
        for (String c : new String[]{"python", "python3"}) {
            if (probe.test(c)) {
                return c;
            }
        }
        return "python";
    }

    /** 服务器 Python 是否可用。 */
    public boolean isPythonAvailable() {
        // This may start probe processes when no command is cached yet.
        return resolvePythonOrNull() != null;
    }

    /**
     * 返回 null 表示通过；否则返回给用户展示的缺失/版本过低提示。
     */
    public String checkPythonEnv() {
        String python = resolvePythonOrNull();
        if (python == null) {
            return PYTHON_MISSING_MSG;
        }
        // A version that cannot be read returns null and passes the check.
        int[] ver = detectPythonVersion(python);
        if (ver != null && (ver[0] < MIN_PY_MAJOR || (ver[0] == MIN_PY_MAJOR && ver[1] < MIN_PY_MINOR))) {
            return String.format(PYTHON_VERSION_TOO_LOW_MSG, ver[0] + "." + ver[1]);
        }
        return null;
    }

    /** 返回 {major, minor}；探测不到返回 null（保守放行）。 */
    private static int[] detectPythonVersion(String python) {
        try {
            Process p = new ProcessBuilder(python, "-c",
                    "import sys;sys.stdout.write('%d.%d'%(sys.version_info[0],sys.version_info[1]))")
                    .redirectErrorStream(true).start();
            // The output is read to end of stream before waitFor, so the 5-second wait only starts
            // once the output has closed.
            String out = new String(p.getInputStream().readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8);
            p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            // The first "digits.digits" in the output is taken, so leading text printed on stderr
            // is tolerated.
            Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(out);
            if (!m.find()) {
                return null;
            }
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 解析可用的 Python 命令。优先级：系统属性 {@code jimu.python} →
     * 环境变量 {@code JIMU_PYTHON} → 依次探测 python、python3。
     * 首次成功后缓存，避免每次调用都起子进程探测。
     */
    private String resolvePythonOrNull() {
        // Reading the volatile field once into a local keeps the check and the return consistent.
        String cached = this.resolvedPython;
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        // The system property takes precedence over the environment variable. A configured command
        // that fails its probe falls through to the defaults rather than failing.
        String configured = System.getProperty("jimu.python");
        if (configured == null || configured.isEmpty()) {
            configured = System.getenv("JIMU_PYTHON");
        }
        if (configured != null && !configured.isEmpty() && probe(configured)) {
            this.resolvedPython = configured;
            return configured;
        }
        for (String c : new String[]{"python", "python3"}) {
            if (probe(c)) {
                this.resolvedPython = c;
                return c;
            }
        }
        // Failures are not cached, so a later call probes again and picks up a newly installed
        // interpreter.
        return null;
    }

    /** 候选命令执行 --version 能否在 5 秒内正常退出（退出码 0）。 */
    private static boolean probe(String cmd) {
        try {
            Process p = new ProcessBuilder(cmd, "--version")
                    .redirectErrorStream(true).start();
            boolean done = p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            // exitValue is read only after waitFor reports the process has ended, so it cannot
            // throw for a running process.
            return done && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String readOutput(InputStream in) throws IOException {
        // All output is held in memory before truncation.
        byte[] bytes = in.readAllBytes();
        String s = new String(bytes, StandardCharsets.UTF_8);
        // Keeps the last 8000 characters, so marker lines printed before that window are lost to
        // the parsers.
        return s.length() > MAX_OUTPUT ? s.substring(s.length() - MAX_OUTPUT) : s;
    }

    /**
     * 截取字符串末尾 1000 字符，用于日志与错误回传。
     *
     * @return 尾部片段
     */
    private static String tail(String s) {
        if (s == null) {
            return "";
        }
        // Trimming first means trailing blank lines do not use up the 1000-character window.
        s = s.trim();
        return s.length() > 1000 ? s.substring(s.length() - 1000) : s;
    }

}
