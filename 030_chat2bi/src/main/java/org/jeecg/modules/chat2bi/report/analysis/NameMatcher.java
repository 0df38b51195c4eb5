/*
 * Scores how strongly a free-text question refers to each candidate table and returns the
 * best-scoring candidates. findMatches lowercases and truncates the text, builds a copy with all
 * whitespace removed, and passes both copies to scoreCandidate once for each distinct candidate
 * name. A table-name hit, bounded by non-identifier characters in the lowercased text, scores 10.
 * Without one, a derived name found as a substring of the whitespace-free text scores 8. Derived
 * names are the builtin name, the hardcoded aliases, the cleaned comment and the comment minus a
 * table suffix. candidateNames only keeps derived names that pass isMeaningfulName, so short or
 * generic words never match.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 命名匹配计分
 *
 * <p>给"表名 + 多处名称（表名 / 注释 / 业务别名）"对文本打分：
 * 表名边界子串命中记 10 分，名称（注释清洗后 / 内置名称 / 业务别名）命中记 8 分，
 * 只接受 ≥8 的候选并按分降序截取。文本先转小写再做边界匹配。</p>
 *
 * <p>本类为纯算法，不依赖任何 Bean / Mapper。</p>
 */
public final class NameMatcher {
    private NameMatcher() {
    }

    /** 入参文本长度上限：超出部分截断 */
    public static final int MAX_TEXT_LENGTH = 2000;

    /** 表名边界命中计分 */
    public static final int TABLE_NAME_SCORE = 10;
    /** 名称命中计分（注释 / 内置名称 / 别名共用同一刻度） */
    public static final int NAME_SCORE = 8;
    /** 只返回分数 ≥ 此值的候选 */
    public static final int MIN_SCORE = 8;
    /** 表名短于此长度时跳过表名计分 */
    public static final int MIN_TABLE_NAME_LENGTH = 5;

    /** 命中候选返回条数上限（供调用方使用） */
    public static final int MAX_RESULTS = 5;

    /** 候选表：表名 + 注释 + 内置名称 */
    public static final class Candidate {
        /**
         * Original-case table name. It is lowercased for matching and deduplication but copied
         * unchanged into Hit.name.
         */
        public final String name;
        /**
         * Raw comment; candidateNames removes bracketed parts and whitespace before using it.
         */
        public final String comment;
        /**
         * May be null; when present it is lowercased and squashed, and it must pass
         * isMeaningfulName to count.
         */
        public final String builtinName;

        public Candidate(String name, String comment, String builtinName) {
            this.name = name;
            this.comment = comment;
            this.builtinName = builtinName;
        }
    }

    /** 命中候选：表名 + 分数 + 命中原因（带"表名「xxx」" / "名称「xxx」"前缀） */
    public static final class Hit {
        public final String name;
        /**
         * Always either TABLE_NAME_SCORE (10) or NAME_SCORE (8), since scoreCandidate produces no
         * other value.
         */
        public final int score;
        /**
         * Holds either the table name in its original case or the derived name after lowercasing
         * and squashing.
         */
        public final String reason;

        Hit(String name, int score, String reason) {
            this.name = name;
            this.score = score;
            this.reason = reason;
        }
    }

    /**
     * 把入参文本转为小写，并截断到 {@link #MAX_TEXT_LENGTH}。null 视为空串。
     */
    public static String normalize(String text) {
        // Locale.ROOT keeps matching independent of the JVM default locale; a 2500-char text keeps
        // only its first 2000 chars.
        String raw = text == null ? "" : text.toLowerCase(Locale.ROOT);
        return raw.length() > MAX_TEXT_LENGTH
                ? raw.substring(0, MAX_TEXT_LENGTH)
                : raw;
    }

    /**
     * 去掉所有空白字符（含全角空格）。
     */
    public static String squash(String lowerText) {
        // Also applied to comments and derived names, so text and names are compared in the same
        // space-free form, e.g. "订单 明细" becomes "订单明细". The input must not be null.
        return WHITESPACE_PATTERN.matcher(lowerText).replaceAll("");
    }

    /**
     * 单候选打分。lowerText 已经 {@link #normalize}；
     * lowerTextSquashed 已经 {@link #squash}。
     */
    public static Hit scoreCandidate(String lowerText, String lowerTextSquashed, Candidate candidate) {
        // A null candidate, a null or empty name, or empty text gives no hit; lowerTextSquashed is
        // used without a null check.
        if (candidate == null || candidate.name == null || candidate.name.isEmpty()
                || lowerText.isEmpty()) {
            return null;
        }
        String tableName = candidate.name.toLowerCase(Locale.ROOT);
        int score = 0;
        String reason = null;
        // 表名边界命中 +10，仅当表名长度 ≥ MIN_TABLE_NAME_LENGTH 时参与打分
        if (tableName.length() >= MIN_TABLE_NAME_LENGTH
                && containsToken(lowerText, tableName)) {
            // Example: for table sys_user_role, the text "count sys_user_role rows" scores 10
            // here, while a 4-char name such as user never reaches this line.
            score = TABLE_NAME_SCORE;
            reason = "表名「" + candidate.name + "」";
        }
        // 注释 / 派生名称 +8（任意派生名出现即止，不再累加）
        if (score < NAME_SCORE) {
            // This block is skipped after a table-name hit, so scores never add up; the first
            // derived name, in set order, that occurs wins and supplies the reason.
            for (String derived : candidateNames(tableName, candidate.comment, candidate.builtinName)) {
                // Plain substring test without word boundaries, so a Chinese name matches inside a
                // sentence, e.g. "在线表单" in "查询在线表单数量".
                if (lowerTextSquashed.contains(derived)) {
                    score = NAME_SCORE;
                    reason = "名称「" + derived + "」";
                    break;
                }
            }
        }
        // Because MIN_SCORE equals NAME_SCORE, every hit qualifies and only a zero score is
        // dropped.
        if (score < MIN_SCORE) {
            return null;
        }
        return new Hit(candidate.name, score, reason);
    }

    /**
     * 给文本在候选集合里打分，返回按分降序截取后的命中列表。
     *
     * @param text 待匹配文本
     * @param candidates 候选集（同名按小写只计一次）
     * @param limit 最多返回条数
     * @return 命中列表（分降序、同分按 name 字典序），最多 limit 个
     */
    public static List<Hit> findMatches(String text, List<Candidate> candidates, int limit) {
        String lowerText = normalize(text);
        // Blank text, null or empty candidates, or a non-positive limit all return an immutable
        // empty list.
        if (lowerText.trim().isEmpty() || candidates == null || candidates.isEmpty() || limit <= 0) {
            return Collections.emptyList();
        }
        String squashed = squash(lowerText);
        List<Hit> hits = new ArrayList<>();
        // Holds lowercased names already scored; the first candidate with a given name wins, so
        // input order decides which comment and builtin name are used for sys_user versus
        // SYS_USER.
        Set<String> seen = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.name == null) {
                continue;
            }
            // 同名（忽略大小写）只计一次
            if (!seen.add(candidate.name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            Hit hit = scoreCandidate(lowerText, squashed, candidate);
            if (hit != null) {
                hits.add(hit);
            }
        }
        // Higher score first; ties are ordered by lowercased name, e.g. two 8-point hits orders
        // and airag_app come out as airag_app, then orders.
        hits.sort((a, b) -> a.score != b.score
                ? Integer.compare(b.score, a.score)
                : a.name.toLowerCase(Locale.ROOT).compareTo(b.name.toLowerCase(Locale.ROOT)));
        // The sublist is copied into a new list before returning; when there are no more than
        // limit hits, the sorted list itself is returned.
        if (hits.size() > limit) {
            return new ArrayList<>(hits.subList(0, limit));
        }
        return hits;
    }

    // ---- 边界 + 派生名补全 ----

    /** 边界命中：词前后不能是 [a-z0-9_] 任意一个，避免长标识符里误命中 */
    static boolean containsToken(String lowerText, String lowerName) {
        // 表名用 Pattern.quote 按字面匹配
        Matcher matcher = Pattern.compile(
                "(?<![a-z0-9_])" + Pattern.quote(lowerName) + "(?![a-z0-9_])")
                .matcher(lowerText);
        // Only ASCII letters, digits and underscore block a match, so a CJK neighbour counts as a
        // boundary: "查sys_user表" matches sys_user, but "sys_user_role" does not. A new Pattern is
        // compiled on every call.
        return matcher.find();
    }

    /**
     * 构造候选表派生出的名称集合：内置名称 + 硬编码别名 + 清洗后的注释，
     * 注释以表后缀结尾时再加入去掉后缀的形式。
     *
     * <p>注释清洗：小写、去掉括号（全角 / 半角）及其中内容、去空白。</p>
     */
    static Set<String> candidateNames(String lowerName, String comment, String builtinName) {
        // Insertion order sets the match priority in scoreCandidate: builtin name, then aliases,
        // then comment forms; a duplicate is kept once.
        Set<String> names = new LinkedHashSet<>();
        addCandidateName(names, builtinName);
        // Aliases are keyed by the lowercased table name, so ONL_CGFORM_HEAD still finds its
        // entry.
        List<String> aliases = ALIASES.get(lowerName);
        if (aliases != null) {
            for (String alias : aliases) {
                addCandidateName(names, alias);
            }
        }
        if (comment != null && !comment.trim().isEmpty()) {
            // 去掉括号及其内容，再去空白
            String cleaned = squash(BRACKETED_PATTERN.matcher(comment.toLowerCase(Locale.ROOT)).replaceAll(""));
            // Example: the comment "用户信息表(系统)" becomes "用户信息表" and is added; its suffix-free form
            // "用户" has 2 chars and is rejected by addCandidateName.
            addCandidateName(names, cleaned);
            // 注释以表后缀结尾时，去掉后缀再加一次
            for (String suffix : TABLE_SUFFIXES) {
                if (cleaned.endsWith(suffix)) {
                    // Example: "采购订单主表" also adds "采购订单", which passes isMeaningfulName.
                    addCandidateName(names, cleaned.substring(0, cleaned.length() - suffix.length()));
                }
            }
        }
        return names;
    }

    /** 名称归一化（小写、去空白）后，长度 ≥3 且 {@link #isMeaningfulName} 才加进派生集合。 */
    private static void addCandidateName(Set<String> names, String raw) {
        if (raw == null) {
            return;
        }
        String name = squash(raw.toLowerCase(Locale.ROOT));
        // Names under 3 chars are rejected here, before the stricter checks in isMeaningfulName
        // run.
        if (name.length() < 3 || !isMeaningfulName(name)) {
            return;
        }
        names.add(name);
    }

    /**
     * 判断名称是否足够具体：长度至少 4（全中文时至少 3），且去掉通用业务词和"表"字后
     * 还剩至少 2 个字符。
     */
    static boolean isMeaningfulName(String name) {
        boolean allCjk = true;
        for (int i = 0; i < name.length(); i++) {
            if (!isCjkChar(name.charAt(i))) {
                allCjk = false;
                break;
            }
        }
        // Rejects names of 1 to 3 chars, except exactly 3 CJK chars: "abc" fails, while "仪表盘"
        // passes this check.
        if (name.length() < 4 && !(name.length() == 3 && allCjk)) {
            return false;
        }
        // Each generic word is removed everywhere it occurs, in array order.
        String withoutGeneric = name;
        for (String generic : GENERIC_WORDS) {
            withoutGeneric = withoutGeneric.replace(generic, "");
        }
        withoutGeneric = withoutGeneric.replace("表", "");
        // Example: "用户信息表" loses 信息 and 表, leaving 用户 (2 chars), so it passes; "数据表" leaves
        // nothing and fails; "onl表单" leaves onl and passes.
        return withoutGeneric.length() >= 2;
    }

    /** 常用汉字判定（U+4E00..U+9FA5） */
    private static boolean isCjkChar(char ch) {
        // Covers only the basic CJK block; extension characters and full-width punctuation count
        // as non-CJK.
        return ch >= '\u4e00' && ch <= '\u9fa5';
    }

    // ---- 内置表硬编码别名 ----
    //
    // 内置表的常用中文叫法，命中时与注释命中同样计 NAME_SCORE。
    static final Map<String, List<String>> ALIASES = new LinkedHashMap<>();
    static {
        // Keys must be lowercase table names for candidateNames to find them, and each alias still
        // has to pass addCandidateName. This block runs before GENERIC_WORDS, TABLE_SUFFIXES and
        // the patterns below are assigned, so it must not call squash or candidateNames.
        ALIASES.put("onl_cgform_head", Arrays.asList("online表单", "在线表单", "onl表单"));
        ALIASES.put("onl_cgreport_head", Arrays.asList("online报表", "在线报表", "onl报表"));
        ALIASES.put("onl_graphreport_head", Arrays.asList("online图表", "在线图表", "onl图表"));
        ALIASES.put("onl_drag_page", Arrays.asList(
                "仪表盘数量", "仪表盘数据", "仪表盘列表", "仪表盘表", "积木仪表盘", "jimu仪表盘"));
        ALIASES.put("jimu_report", Arrays.asList("积木报表", "jimu报表", "jimureport"));

        ALIASES.put("airag_app", Arrays.asList("ai应用", "airag应用", "ai智能体"));
        ALIASES.put("airag_knowledge", Arrays.asList("ai知识库", "airag知识库"));
        ALIASES.put("airag_flow", Arrays.asList("ai流程", "ai编排", "ai流程编排"));
    }

    // ---- 通用业务词 / 表后缀 ----

    /** 通用业务词：判断名称是否足够具体时去掉。 */
    private static final String[] GENERIC_WORDS = {
            "数据", "信息", "记录", "明细", "统计", "情况", "列表",
            "管理", "系统", "基础", "基本", "业务", "配置", "日志",
            "详情", "汇总", "分析", "报表", "表单", "主表", "子表",
            "扩展", "附加", "通用", "公共", "临时"
    };

    /**
     * 表后缀：注释以这些后缀结尾时，去掉后缀的部分也作为候选名称（见 {@code candidateNames}）。
     */
    private static final String[] TABLE_SUFFIXES = {
            "配置表", "信息表", "主表", "管理表", "数据表", "明细表", "记录表", "台账表"
    };

    /** 全角 / 半角括号及其中内容 */
    private static final Pattern BRACKETED_PATTERN =
            Pattern.compile("[（(][^）)]*[）)]");
    /** 空白字符（含全角空格） */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s\\u3000]+");
}
