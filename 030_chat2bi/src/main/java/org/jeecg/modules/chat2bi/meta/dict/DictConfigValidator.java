/*
 * Parses a field's dictionary setting into one of three shapes, tried in order. An enum: prefix
 * (any case) gives value-to-text items, any comma gives a three-part table dictionary, and
 * anything else is a system dictionary code. parse fills the matching fields of a new instance,
 * validate and toConfigString build on it, and fromEnumItems writes a map back in enum form.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 字段字典配置的解析与校验。三种写法：
 * <ul>
 *   <li>系统字典编码：{@code sex}</li>
 *   <li>表字典：{@code 表名,文本列,编码列}，如 {@code sys_user,realname,username}</li>
 *   <li>枚举：{@code enum:值=文本,值=文本}，如 {@code enum:0=禁用,1=启用}</li>
 * </ul>
 * 表名、列名拼进 SQL，只允许标识符字符。
 */
public final class DictConfigValidator {

    public enum SpecType { SYSTEM, TABLE, ENUM }

    public static final String ENUM_PREFIX = "enum:";

    /**
     * A letter or underscore followed by up to 63 letters, digits or underscores. Table and column
     * names must match before they can reach SQL.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_\\-.]{1,100}");

    private SpecType type;
    private String code;
    private String table;
    private String textCol;
    private String codeCol;
    private Map<String, String> items;

    private DictConfigValidator() {
    }

    /** 解析字典配置；空白返回 null，写法不对抛 IllegalArgumentException */
    public static DictConfigValidator parse(String dict) {
        String s = dict == null ? "" : dict.trim();
        if (s.isEmpty()) {
            return null;
        }
        DictConfigValidator spec = new DictConfigValidator();
        // The prefix test ignores case, so "ENUM:0=off" is an enum too.
        if (s.regionMatches(true, 0, ENUM_PREFIX, 0, ENUM_PREFIX.length())) {
            spec.type = SpecType.ENUM;
            spec.items = new LinkedHashMap<>();
            for (String pair : s.substring(ENUM_PREFIX.length()).split(",")) {
                int eq = pair.indexOf('=');
                // eq <= 0 rejects pairs with no '=' or starting with one, and blank keys are
                // rejected. Empty text such as "1=" is kept.
                if (eq <= 0 || pair.substring(0, eq).trim().isEmpty()) {
                    throw new IllegalArgumentException("枚举项应写成 值=文本：" + pair.trim());
                }
                // A repeated key keeps its first position but takes the later text.
                spec.items.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            return spec;
        }
        if (s.contains(",")) {
            // Limit -1 counts trailing empty parts, so "t,a," yields three parts and its empty
            // last part fails the identifier check.
            String[] parts = s.split(",", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("表字典应写成 表名,文本列,编码列");
            }
            for (String p : parts) {
                if (!IDENT.matcher(p.trim()).matches()) {
                    throw new IllegalArgumentException("表名或列名不合法：" + p.trim());
                }
            }
            spec.type = SpecType.TABLE;
            spec.table = parts[0].trim();
            spec.textCol = parts[1].trim();
            spec.codeCol = parts[2].trim();
            return spec;
        }
        if (!CODE.matcher(s).matches()) {
            throw new IllegalArgumentException("字典编码不合法：" + s);
        }
        spec.type = SpecType.SYSTEM;
        spec.code = s;
        return spec;
    }

    /** 校验字典配置，不合法抛 IllegalArgumentException */
    public static void validate(String dict) {
        // Unlike parse, blank input is an error here.
        if (parse(dict) == null) {
            throw new IllegalArgumentException("字典配置为空");
        }
    }

    /** 由注释里识别出的枚举（值→文本）生成配置；值或文本含分隔符时无法表达，返回 null */
    public static String fromEnumItems(Map<String, String> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(ENUM_PREFIX);
        for (Map.Entry<String, String> e : items.entrySet()) {
            String k = e.getKey() == null ? "" : e.getKey().trim();
            String v = e.getValue() == null ? "" : e.getValue().trim();
            // Text may contain '=' because parse splits only at the first '='. A comma on either
            // side would split the item, and an empty key cannot be written back.
            if (k.isEmpty() || k.contains(",") || k.contains("=") || v.contains(",")) {
                return null;
            }
            // The separator is skipped only while nothing has followed the prefix yet.
            sb.append(sb.length() == ENUM_PREFIX.length() ? "" : ",").append(k).append('=').append(v);
        }
        return sb.toString();
    }

    /** 规范化后的配置串 */
    public String toConfigString() {
        // Every instance comes from parse, which always sets type, so the switch never sees null.
        switch (type) {
            case TABLE:
                return table + "," + textCol + "," + codeCol;
            case ENUM:
                return fromEnumItems(items);
            default:
                return code;
        }
    }

    public SpecType getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getTable() {
        return table;
    }

    public String getTextCol() {
        return textCol;
    }

    public String getCodeCol() {
        return codeCol;
    }

    public Map<String, String> getItems() {
        return items;
    }
}
