/*
 * Finds likely join columns between different tables. findJoinCandidates pairs text or int columns
 * from different tables when their normalized names match or both look like identifiers, places
 * same-name pairs first, cuts the list to maxCandidates and hands each pair to evaluatePair.
 * evaluatePair gets both columns' statistics from the injected ColumnProfiler, needs one side with
 * distinct/count of at least 0.95, and grades the overlap of the sampled value sets as high or mid
 * or drops the pair. The results are sorted high first, then by falling overlap, and only the
 * first one for each pair of table indexes is returned.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 数值对 / Join 候选识别。
 *
 * <p>按列名启发枚举两两候选列,再依据各列的采样统计(覆盖率 + distinct 值集合)
 * 判定是否成 Join 候选,给出置信度(high/mid)与重叠率。采样由注入的 {@link ColumnProfiler} 提供。
 */
public final class ColumnPairing {

    private ColumnPairing() {}

    /** 一列的最小描述。 */
    public static final class ColumnInfo {
        /** 所在表的序号：同一张表的两列不配对 */
        public int tableIndex;
        public String tableId;
        public String tableLabel;
        /** 列编号，如 c1 */
        public String col;
        /** 列注释 */
        public String comment;
        /** 列名(归一化前),例 orderNo / id */
        public String name;
        /** 列类型,如 text / int */
        public String type;
    }

    /** 一列的已采样统计(distinct 值集合 + 抽样覆盖)。 */
    public static final class ColumnStats {
        /** distinct 值集合 */
        public Set<String> samples = new HashSet<>();
        /** 非空行数 */
        public long count;
        /** 不同取值数 */
        public long distinct;
        /** 覆盖率 = distinct / count(0~1) */
        public double coverage() {
            // A count of zero or less gives 0 rather than dividing by zero.
            return count <= 0 ? 0d : (double) distinct / count;
        }
    }

    /** 候选评估结果。 */
    public static final class JoinCandidate {
        public ColumnInfo left;         // 多侧
        /**
         * The side whose coverage is at least 0.95; when both sides qualify, a is taken if its
         * tableIndex is lower or equal.
         */
        public ColumnInfo right;        // 1侧
        public String confidence;       // high / mid
        public double overlap;          // 值集合重叠率
        public boolean sameName;        // 归一化后同名
    }

    /** 列名归一化:转小写并去掉空白、下划线、横线、括号、冒号等分隔符。 */
    public static String normalize(String s) {
        // Locale.ROOT keeps lower-casing independent of the server locale. Example: "User-ID
        // (main)" becomes "useridmain", and null becomes an empty string.
        return s == null ? "" : SEPARATOR_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    static boolean isTextual(ColumnInfo c) {
        return "text".equals(c.type) || "int".equals(c.type);
    }

    /** 标识性列名(用于非同名候选的保守启发)。 */
    static boolean looksLikeId(String name) {
        // Matches anywhere in the raw name and ignores case. "user_id", "userId" and "order_no"
        // qualify. "orderNo" does not, because a letter comes before "No" and the name does not
        // end in id.
        return name != null && ID_PATTERN.matcher(name).find();
    }

    private static final Pattern ID_PATTERN = Pattern.compile(
            // 中文标识词 + 常见英文标识缩写
            "(编号|编码|代码|工号|学号|单号|账号|卡号|(^|[^a-z])(id|no|code|key|sn|uuid)([^a-z]|$)|_id$|id$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * 从给定列中枚举两两候选列,返回已评估的候选(排序:high 优先,再按重叠率降序)。
     *
     * @param cols 参与配对的列
     * @param profiler 对单列做采样统计的实现
     * @param maxCandidates 参与评估的候选对上限
     */
    public static List<JoinCandidate> findJoinCandidates(
            List<ColumnInfo> cols, ColumnProfiler profiler, int maxCandidates) {
        List<ColumnInfo[]> cands = new ArrayList<>();
        List<ColumnInfo[]> weak = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            ColumnInfo a = cols.get(i);
            if (!isTextual(a)) continue;
            for (int j = i + 1; j < cols.size(); j++) {
                ColumnInfo b = cols.get(j);
                if (!isTextual(b) || a.tableIndex == b.tableIndex) continue;
                // The emptiness check stops two columns whose names are null or only separators
                // from pairing just because both normalize to an empty string.
                if (!normalize(a.name).isEmpty() && normalize(a.name).equals(normalize(b.name))) {
                    cands.add(new ColumnInfo[]{a, b}); // 同名强候选
                } else if (looksLikeId(a.name) && looksLikeId(b.name)) {
                    weak.add(new ColumnInfo[]{a, b}); // 非同名仅标识性列名保守保留(降杂音)
                }
            }
        }
        // Weak pairs go after every same-name pair, so the cut below drops them first.
        cands.addAll(weak);
        if (cands.size() > maxCandidates) cands = new ArrayList<>(cands.subList(0, maxCandidates));

        List<JoinCandidate> all = new ArrayList<>();
        for (ColumnInfo[] p : cands) {
            JoinCandidate r = evaluatePair(p[0], p[1], profiler);
            if (r != null) all.add(r);
        }
        // High sorts before mid whatever the overlap, and the negated overlap orders each group
        // descending. So high 0.85 comes before mid 0.99, which comes before mid 0.40.
        all.sort(Comparator.comparing((JoinCandidate r) -> "high".equals(r.confidence) ? 0 : 1)
                .thenComparing(r -> -r.overlap));
        // 按列 index 对去重,只保留排序靠前的一条
        List<JoinCandidate> out = new ArrayList<>();
        java.util.Set<String> pairs = new java.util.HashSet<>();
        for (JoinCandidate r : all) {
            // The key is the two table indexes with the lower first, so tables 5 and 2 give "2:5"
            // in either order. Only the best-sorted candidate for two tables is kept, even when
            // other column pairs link them.
            int lo = Math.min(r.left.tableIndex, r.right.tableIndex);
            int hi = Math.max(r.left.tableIndex, r.right.tableIndex);
            if (pairs.add(lo + ":" + hi)) out.add(r);
        }
        return out;
    }

    /**
     * 候选配对评估与置信度判定。
     * 规则:两列至少一侧覆盖率 ≥95% 才评估;同名列重叠率 ≥80% 为 high(通用描述性列名降为 mid)、
     * ≥30% 为 mid;非同名列重叠率 ≥80% 为 mid。覆盖率 ≥95% 的一侧作 1 侧,两侧都满足时取 index 小者。
     * 返回 null = 不成候选(丢弃)。
     */
    static JoinCandidate evaluatePair(ColumnInfo a, ColumnInfo b, ColumnProfiler profiler) {
        ColumnStats sa = profiler.profile(a), sb = profiler.profile(b);
        // Both columns are profiled on every call, so a column that appears in several pairs is
        // profiled once per pair.
        if (sa == null || sb == null || sa.count <= 0 || sb.count <= 0) return null;
        if (sa.samples.isEmpty() || sb.samples.isEmpty()) return null;
        // Example: 960 distinct values in 1000 non-empty rows gives 0.96 and qualifies; 940 gives
        // 0.94 and does not.
        boolean uq1 = sa.coverage() >= 0.95, uq2 = sb.coverage() >= 0.95;
        if (!uq1 && !uq2) return null;
        // 重叠率 = 较小集合在较大集合中的命中数 / 较小集合大小
        java.util.Set<String> smaller = sa.samples.size() <= sb.samples.size() ? sa.samples : sb.samples;
        java.util.Set<String> larger = smaller == sa.samples ? sb.samples : sa.samples;
        int inter = 0;
        for (String v : smaller) if (larger.contains(v)) inter++;
        // The emptiness check above keeps the divisor above zero. Example: a smaller set {a,b,c,d}
        // with a, b and c in the larger set gives 3/4 = 0.75. When both sets are the same size,
        // sa's set counts as the smaller one.
        double overlap = (double) inter / smaller.size();
        boolean sameName = normalize(a.name).equals(normalize(b.name));
        String conf;
        if (sameName) {
            // For the same name, an overlap of 0.8 or more is high, 0.3 up to 0.8 is mid, and
            // anything lower drops the pair. A high result whose normalized name is a generic word
            // such as "name" or "status" is then lowered to mid.
            if (overlap >= 0.8) conf = "high";        // 同名 + 交集≥80%
            else if (overlap >= 0.3) conf = "mid";    // 同名但交集不高
            else return null;
            // 同名但为通用描述性列名(如 名称 / 状态 / type)降到中置信
            if (conf.equals("high") && NAME_PATTERN.matcher(normalize(a.name)).matches()) conf = "mid";
        } else {
            if (overlap >= 0.8) conf = "mid";         // 非同名需交集≥80%
            else return null;
        }
        JoinCandidate r = new JoinCandidate();
        // The earlier return ensures at least one side qualifies. Example: if only b qualifies, b
        // is the one side. If both qualify with a in table 1 and b in table 3, a is the one side.
        boolean aIsOne = uq1 && (!uq2 || a.tableIndex <= b.tableIndex);      // 覆盖高的侧 = 1 侧;平局取 index 小
        r.right = aIsOne ? a : b;
        r.left = aIsOne ? b : a;
        r.confidence = conf;
        r.overlap = overlap;
        r.sameName = sameName;
        return r;
    }

    /** 通用描述性列名:同名也只给中置信 */
    private static final Pattern NAME_PATTERN = Pattern.compile(
            "^(名称|名字|备注|说明|描述|状态|类型|类别|分类|等级|级别|标题|地址|name|remark|status|type|title|desc|description)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * 对单列做采样统计(覆盖率 + distinct 值集合)。
     */
    public interface ColumnProfiler {
        /** 对指定列做采样统计,返回 distinct 集合 + 覆盖。 */
        ColumnStats profile(ColumnInfo col);
    }

    /**
     * It is declared after the methods that use it, but static initialization finishes before any
     * of them can run. The trailing + removes whole runs, so "order__no" and "order - no" both
     * become "orderno".
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\s_\\-—·()（）\\[\\]【】:：]+");
}
