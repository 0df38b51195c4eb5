/*
 * Runs SQL against a MongoDB database through Calcite's Mongo adapter and returns a map of column
 * labels, alias names and text rows. runQueryWithZones trims the SQL, checks it with
 * SqlQueryGuard, rewrites it with SqlRewriter under the row cap, checks it again, and wraps the
 * database with MongoQueryGuard. It then registers a MongoSchema on a fresh Calcite connection and
 * executes the query. readResultSet, readCell, formatDateText and formatValue turn every cell into
 * text, showing time values in the display zone. Any failure is mapped by toQueryException to a
 * NosqlException whose code depends on the exceptions found in the cause chain.
 */
package org.jeecg.modules.chat2bi.mongo;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoSocketReadTimeoutException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.calcite.adapter.mongodb.MongoSchema;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.jdbc.Driver;
import org.apache.calcite.prepare.Prepare;
import org.apache.calcite.util.TryThreadLocal;
import org.bson.json.JsonParseException;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.jeecg.modules.chat2bi.meta.dict.SqlAliasParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MongoDB 外部数据源的 Calcite 执行器：校验并改写 SQL，经 Calcite 的 Mongo 适配执行，
 * 再把结果集与异常翻译成统一形态。
 */
public final class MongoCalciteExecutor {

  private static final Logger LOG = LoggerFactory.getLogger(MongoCalciteExecutor.class);

  /** 执行超时（毫秒）。 */
  public static final long MAX_EXEC_MS = 55_000L;

  /** 结果中时间值的展示格式。 */
  private static final DateTimeFormatter DISPLAY_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
  /** 解析驱动返回的时间文本。 */
  private static final DateTimeFormatter PARSE_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

  /** 反射取得的 {@link MongoSchema} 单参构造器缓存。 */
  private static volatile Constructor<MongoSchema> schemaConstructor;

  /**
   * Holds only static helpers, so instances are never created.
   */
  private MongoCalciteExecutor() {}

  /** 开一条 calcite 连接（{@code jdbc:calcite:}）。 */
  public static Connection openCalciteConnection() throws SQLException {
    // 标识符不区分大小写，按 Java 词法。
    java.util.Properties p = new java.util.Properties();
    p.setProperty("caseSensitive", "false");
    p.setProperty("lex", "JAVA");
    // MySQL 5 兼容方言。
    p.setProperty("conformance", "MYSQL_5");
    // Names Calcite's default SQL parser implementation explicitly, so the connection does not
    // depend on a default.
    p.setProperty("parserFactory", "org.apache.calcite.sql.parser.impl.SqlParserImpl#FACTORY");
    p.setProperty("remarks", "true");
    // NULL 视为最小值。
    p.setProperty("defaultNullCollation", "LOW");
    // Under the JDBC contract, connect returns null when the driver does not accept the URL; that
    // case is turned into an SQLException instead of a null connection.
    Connection conn = new Driver().connect("jdbc:calcite:", p);
    if (conn == null) {
      throw new SQLException("calcite driver refused url");
    }
    return conn;
  }

  /** 取 {@link MongoSchema} 的构造器，首次反射后缓存。 */
  private static Constructor<MongoSchema> getSchemaConstructor() throws NoSuchMethodException {
    // Reads the volatile field once into a local. Two threads may both reflect on first use, and
    // each then stores an equivalent constructor.
    Constructor<MongoSchema> ctor = schemaConstructor;
    if (ctor == null) {
      ctor = MongoSchema.class.getDeclaredConstructor(MongoDatabase.class);
      // getDeclaredConstructor finds the constructor whatever its visibility; setAccessible lets
      // newInstance call it even if it is not public.
      ctor.setAccessible(true);
      schemaConstructor = ctor;
    }
    return ctor;
  }

  /**
   * 以 {@link SqlRewriter#SHANGHAI_ZONE} 为展示时区、JVM 默认时区执行查询，
   * 见 {@link #runQueryWithZones}。
   */
  public static Map<String, Object> runQuery(MongoDatabase real, String pgSql,
      int rowCap, Map<String, List<FieldSchema>> scope, String originalSql) {
    // Times read from the driver are converted to the display zone; the JVM default zone is passed
    // for parameter localization.
    return runQueryWithZones(real, pgSql, rowCap, scope, originalSql,
        SqlRewriter.SHANGHAI_ZONE, ZoneId.systemDefault());
  }

  /**
   * 校验、改写并执行 SQL，返回 columns / columnNames / rows；任何失败都翻译为
   * {@link NosqlException}。
   */
  public static Map<String, Object> runQueryWithZones(MongoDatabase real, String pgSql,
      int rowCap, Map<String, List<FieldSchema>> scope, String originalSql,
      ZoneId displayZone, ZoneId jvmZone) {
    try {
      // 1. 去掉末尾分号；没有可查询的表直接拒绝。
      String sql = pgSql == null ? "" : pgSql.trim();
      // Loops so that several trailing semicolons, with spaces between them, are all removed.
      while (sql.endsWith(";")) {
        sql = sql.substring(0, sql.length() - 1).trim();
      }
      // A NosqlException thrown here is caught below, and toQueryException returns it unchanged
      // because it finds it in the cause chain.
      if (scope == null || scope.isEmpty()) {
        throw new NosqlException(NosqlException.ErrorCode.REJECTED, "没有可查询的数据表");
      }
      // 2. 静态校验，再按行数上限改写。
      SqlQueryGuard.validate(sql, scope, 0);
      SqlRewriter.RewrittenSql rewritten = SqlRewriter.rewrite(sql, scope, rowCap);
      // 3. 二次校验改写后的 SQL。
      SqlQueryGuard.validate(rewritten.getSql(), scope, rewritten.getParams().size());
      // 4. 按时区换算绑定参数，数据库加执行超时。
      List<String> boundParams = rewritten.localizeParams(displayZone, jvmZone);
      // The guarded database, not the real one, is what the schema is built on, so every
      // collection access goes through the MongoQueryGuard wrapper with the execution time limit.
      MongoDatabase guarded = MongoQueryGuard.guardDatabase(real, scope, MAX_EXEC_MS);
      // Row limit for the statement, as a second cap besides the rewrite. For example, a rowCap of
      // 0 gives 1000, 200 stays 200, and 80000 is clamped to 50000.
      int maxRows = rowCap <= 0 ? 1000 : Math.min(rowCap, 50000);
      // 5. 注册 mongo schema 并执行。
      try (Connection conn = openCalciteConnection()) {
        CalciteConnection cc = conn.unwrap(CalciteConnection.class);
        MongoSchema schema = getSchemaConstructor().newInstance(guarded);
        // Registered under "mongo" and made the default schema, so unqualified table names in the
        // rewritten SQL resolve against the Mongo collections.
        cc.getRootSchema().add("mongo", schema);
        cc.setSchema("mongo");
        // 临时放大 IN 子查询阈值，避免大 IN 列表被改写成 join。
        try (TryThreadLocal.Memo ignored = Prepare.THREAD_INSUBQUERY_THRESHOLD.push(Integer.MAX_VALUE);
             PreparedStatement ps = conn.prepareStatement(rewritten.getSql())) {
          for (int i = 0; i < boundParams.size(); i++) {
            // Parameters are bound as strings in rewriter order; JDBC indexes start at 1.
            ps.setString(i + 1, boundParams.get(i));
          }
          ps.setMaxRows(maxRows);
          try (ResultSet rs = ps.executeQuery()) {
            // 列别名优先从调用方给的原始 SQL 解析。
            String opSql = originalSql != null && !originalSql.trim().isEmpty() ? originalSql : sql;
            return readResultSet(rs, opSql, displayZone);
          }
        }
      }
    } catch (VirtualMachineError vme) {
      throw vme;
    } catch (Throwable e) {
      throw toQueryException(e);
    }
  }

  /** 把 ResultSet 读成 columns / columnNames / rows 三项的 map，单元格均为文本。 */
  private static Map<String, Object> readResultSet(ResultSet rs, String originalSql,
      ZoneId displayZone) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    List<String> columnLabels = new ArrayList<>(n);
    for (int i = 1; i <= n; i++) {
      String label = md.getColumnLabel(i);
      // An empty or null label falls back to the column name, so columns never holds null.
      columnLabels.add(label != null && !label.isEmpty() ? label : md.getColumnName(i));
    }
    // 从 SQL 解析列标签对应的名称，解析失败时 columnNames 全为空串。
    java.util.Map<String, String> aliases = null;
    try {
      // A parser failure is logged at debug level only, and aliases stays null.
      aliases = SqlAliasParser.parseAliases(originalSql);
    } catch (Throwable parseErr) {
      LOG.debug("parse alias map failed", parseErr);
    }
    List<String> columnNames = new ArrayList<>(n);
    for (String label : columnLabels) {
      // Looks up by the exact label string; a label with no alias gives an empty string, so
      // columnNames is always as long as columns.
      String alias = aliases == null ? null : aliases.get(label);
      columnNames.add(alias != null ? alias : "");
    }
    List<List<String>> rows = new ArrayList<>();
    while (rs.next()) {
      List<String> row = new ArrayList<>(n);
      for (int i = 1; i <= n; i++) {
        // Column types come from the metadata, so every cell in a column is formatted the same
        // way.
        row.add(readCell(rs, i, md.getColumnType(i), displayZone));
      }
      rows.add(row);
    }
    // LinkedHashMap keeps the key order columns, columnNames, rows in the output.
    Map<String, Object> out = new LinkedHashMap<>(4);
    out.put("columns", columnLabels);
    out.put("columnNames", columnNames);
    out.put("rows", rows);
    return out;
  }

  /**
   * 读一格单元格：TIMESTAMP / DATE 列按文本读取再经 {@link #formatDateText} 换算时区，
   * 其它列走 {@link #formatValue}。
   */
  private static String readCell(ResultSet rs, int i, int jdbcType, ZoneId displayZone)
      throws SQLException {
    // DATE and TIMESTAMP values are taken as driver text rather than objects, then treated as UTC
    // in formatDateText.
    if (jdbcType == Types.TIMESTAMP || jdbcType == Types.DATE) {
      String v = rs.getString(i);
      return v == null ? "" : formatDateText(v, displayZone);
    }
    return formatValue(rs.getObject(i), displayZone);
  }

  /**
   * 把按 UTC 解读的时间文本换算到 displayZone 并以 {@link #DISPLAY_FORMAT} 输出；
   * 10 位的纯日期原样返回，解析失败时返回去掉小数秒后的文本。
   */
  public static String formatDateText(String v, ZoneId displayZone) {
    // Removes only a fractional part made entirely of zeros, so ".0" and ".000" are dropped while
    // ".5" stays and is cut off below.
    String t = v.trim().replaceFirst("\\.0+$", "");
    try {
      // Ten characters means a bare yyyy-MM-dd date, which is returned without zone shifting.
      if (t.length() == 10) {
        // 只有日期，不做时区换算。
        return t;
      }
      // 取前 19 位按 yyyy-MM-dd HH:mm:ss 解析。
      LocalDateTime ldt = LocalDateTime.parse(
          t.length() > 19 ? t.substring(0, 19) : t, PARSE_FORMAT);
      // For example, 16:00:00 read as UTC becomes 00:00:00 on the next day in a display zone at
      // UTC+8, so the date part can change.
      return ldt.atZone(java.time.ZoneOffset.UTC)
          .withZoneSameInstant(displayZone)
          .toLocalDateTime().format(DISPLAY_FORMAT);
    } catch (RuntimeException e) {
      // Returns the trimmed text with its zero fraction already removed, not the original
      // argument.
      return t;
    }
  }

  /**
   * 单元格值转文本：null 为空串；浮点（非 NaN / 无穷）、{@link BigDecimal} 与
   * {@link Decimal128} 经 BigDecimal 去掉尾零；{@link ObjectId} 取十六进制；
   * {@link Date} 按 displayZone 以 {@link #DISPLAY_FORMAT} 输出。
   */
  public static String formatValue(Object o, ZoneId displayZone) {
    if (o == null) {
      return "";
    }
    // Float is widened to double first, and BigDecimal.valueOf goes through Double.toString. So
    // 1.50 prints as "1.5", but 0.1f prints as "0.10000000149011612".
    if (o instanceof Double || o instanceof Float) {
      double dbl = ((Number) o).doubleValue();
      // BigDecimal.valueOf would throw on these, so they print as "NaN", "Infinity" or
      // "-Infinity".
      if (Double.isNaN(dbl) || Double.isInfinite(dbl)) {
        return String.valueOf(dbl);
      }
      return formatDecimal(BigDecimal.valueOf(dbl));
    }
    if (o instanceof BigDecimal) {
      return formatDecimal((BigDecimal) o);
    }
    if (o instanceof Decimal128) {
      try {
        // Values with no BigDecimal form, such as NaN or infinity, throw ArithmeticException and
        // fall back to the Decimal128 text.
        return formatDecimal(((Decimal128) o).bigDecimalValue());
      } catch (ArithmeticException ex) {
        return o.toString();
      }
    }
    // Must come after the BigDecimal check, because BigDecimal is also a Number and would
    // otherwise keep its trailing zeros.
    if (o instanceof Number) {
      return o.toString();
    }
    if (o instanceof ObjectId) {
      return ((ObjectId) o).toHexString();
    }
    if (o instanceof Date) {
      // Uses the instant, so the shown wall-clock time depends only on displayZone, not on the JVM
      // zone.
      return LocalDateTime.ofInstant(((Date) o).toInstant(), displayZone).format(DISPLAY_FORMAT);
    }
    // 其它类型直接 String.valueOf。
    return String.valueOf(o);
  }

  private static String formatDecimal(BigDecimal value) {
    // A zero of any scale, such as 0.000, prints as "0".
    if (value.signum() == 0) {
      return "0";
    }
    // toPlainString avoids exponent notation: 12.500 gives "12.5", and 1E+3 gives "1000".
    return value.stripTrailingZeros().toPlainString();
  }

  /** 把任意异常链翻译为带码 {@link NosqlException}。 */
  public static NosqlException toQueryException(Throwable t) {
    // cause 链中已有 NosqlException 时原样返回。
    Throwable noise = t;
    // Keeps codes and messages already chosen by the guards or the empty-scope check. The nx !=
    // noise test stops at a throwable that is its own cause.
    while (noise != null) {
      if (noise instanceof NosqlException) {
        return (NosqlException) noise;
      }
      Throwable nx = noise.getCause();
      noise = nx != null && nx != noise ? nx : null;
    }
    LOG.warn("chat2bi nosql query failed: {}", String.valueOf(t));
    if (LOG.isDebugEnabled()) {
      LOG.debug("chat2bi nosql query failure detail", t);
    }
    Throwable security = null;
    Throwable execTimeout = null;
    Throwable readTimeout = null;
    Throwable selection = null;
    Throwable network = null;
    Throwable command = null;
    Throwable budget = null;
    Throwable cyc = t;
    int depth = 0;
    // Only the first 12 links are examined. Each link fills at most one slot, chosen by the first
    // matching test, and a deeper link of the same kind overwrites a shallower one.
    while (cyc != null && depth < 12) {
      if (cyc instanceof MongoSecurityException) {
        security = cyc;
      } else if (cyc instanceof MongoExecutionTimeoutException) {
        execTimeout = cyc;
      } else if (cyc instanceof MongoSocketReadTimeoutException) {
        readTimeout = cyc;
      } else if (cyc instanceof MongoTimeoutException) {
        selection = cyc;
      } else if (cyc instanceof MongoSocketException) {
        network = cyc;
      } else if (cyc instanceof MongoCommandException) {
        command = cyc;
      } else if (cyc instanceof java.util.concurrent.TimeoutException) {
        budget = cyc;
      }
      Throwable nx = cyc.getCause();
      cyc = nx != null && nx != cyc ? nx : null;
      depth++;
    }
    // Fixed priority: authentication, then specific command codes, timeouts, connection failures,
    // JSON constants, unsupported constructs, other Mongo errors, and finally the generic message.
    if (security != null) {
      return new NosqlException(NosqlException.ErrorCode.CONNECT,
          "MongoDB 认证失败，请检查账号、密码和认证库（authSource）", t);
    }
    // Command errors whose codes are not handled below fall through to the later checks and
    // usually end in the generic Mongo error.
    if (command != null) {
      int code = ((MongoCommandException) command).getErrorCode();
      if (code == 13 || code == 18) {
        return new NosqlException(NosqlException.ErrorCode.CONNECT,
            "MongoDB 账号没有访问该库或集合的权限，请联系管理员授予只读权限", t);
      }
      // 服务端除零错误。
      if (code == 2 && String.valueOf(((MongoCommandException) command).getErrorMessage())
          .toLowerCase(Locale.ROOT).contains("divide by zero")) {
        return new NosqlException(NosqlException.ErrorCode.UNSUPPORTED,
            "计算比值时除数为 0，请改用先汇总再计算，或在条件里排除除数为 0 的分组后重试", t);
      }
      // 错误码 50：服务端执行超时。
      if (code == 50) {
        return new NosqlException(NosqlException.ErrorCode.TIMEOUT, "查询超时被 MongoDB 终止，请缩小筛选范围或减少分组后重试", t);
      }
    }
    // Client-side execution or read timeouts, and a java.util.concurrent.TimeoutException in the
    // chain, share one timeout message.
    if (execTimeout != null || readTimeout != null || budget != null) {
      return new NosqlException(NosqlException.ErrorCode.TIMEOUT,
          "查询超时，请缩小筛选范围或减少分组后重试", t);
    }
    // Reached only when no timeout was found, so a chain holding both a timeout and a socket error
    // is reported as a timeout.
    if (selection != null || network != null) {
      return new NosqlException(NosqlException.ErrorCode.CONNECT,
          "无法连接到 MongoDB（连接超时或网络不通），请检查数据源地址与网络", t);
    }
    // 常量无法被下推为合法 JSON。
    if (hasJsonParseCause(t)) {
      return new NosqlException(NosqlException.ErrorCode.UNSUPPORTED,
          "该查询里的常量写法暂不被 MongoDB 数据源支持，请把小数、科学计数常量改成整数写法（如 *100、/10000），或去掉函数与复杂运算后重试", t);
    }
    if (hasUnsupportedCause(t)) {
      return new NosqlException(NosqlException.ErrorCode.UNSUPPORTED,
          "该查询写法暂不被 MongoDB 数据源支持，请只使用「字段 与 常量 比较」、SUM/COUNT/AVG/MIN/MAX 聚合、GROUP BY 字段、ORDER BY 和 LIMIT，去掉函数、字段之间的运算或比较、嵌套字段访问，并确认字段名在可用字段范围内", t);
    }
    // Checked after the more specific tests, so it catches the Mongo driver errors not mapped
    // above.
    if (hasMongoCause(t)) {
      return new NosqlException(NosqlException.ErrorCode.INTERNAL,
          "MongoDB 返回错误，请稍后重试或联系管理员", t);
    }
    return new NosqlException(NosqlException.ErrorCode.INTERNAL,
        "MongoDB 查询失败，请稍后重试或联系管理员", t);
  }

  /** cause 链前 12 环中有 {@link JsonParseException} 时返回 true。 */
  private static boolean hasJsonParseCause(Throwable t) {
    Throwable cyc = t;
    int depth = 0;
    while (cyc != null && depth < 12) {
      if (cyc instanceof JsonParseException) {
        return true;
      }
      Throwable nx = cyc.getCause();
      cyc = nx != null && nx != cyc ? nx : null;
      depth++;
    }
    return false;
  }

  /**
   * cause 链前 12 环中出现以下任一情形时返回 true：
   *
   * <ul>
   *   <li>{@link UnsupportedOperationException} 或 {@link AssertionError}；</li>
   *   <li>类名以 {@code org.apache.calcite.} 开头且含 CalciteContextException / CannotPlanException /
   *       SqlParseException / ValidationException / SqlValidatorException；</li>
   *   <li>message 含「Unable to implement」、「cannot translate」或「not found in any table」。</li>
   * </ul>
   */
  private static boolean hasUnsupportedCause(Throwable t) {
    Throwable cyc = t;
    int depth = 0;
    while (cyc != null && depth < 12) {
      if (cyc instanceof AssertionError || cyc instanceof UnsupportedOperationException) {
        return true;
      }
      // Matched by class name rather than instanceof, so the check needs no compile-time reference
      // to those Calcite classes.
      String className = cyc.getClass().getName();
      if (className.startsWith("org.apache.calcite.")
          && (className.contains("CalciteContextException")
              || className.contains("CannotPlanException")
              || className.contains("SqlParseException")
              || className.contains("ValidationException")
              || className.contains("SqlValidatorException"))) {
        return true;
      }
      // The message test is a case-sensitive substring match on each link's own message.
      String msg = cyc.getMessage();
      if (msg != null && (msg.contains("Unable to implement")
          || msg.contains("cannot translate")
          || msg.contains("not found in any table"))) {
        return true;
      }
      Throwable nx = cyc.getCause();
      cyc = nx != null && nx != cyc ? nx : null;
      depth++;
    }
    return false;
  }

  /** cause 链前 12 环中有 {@link MongoException} 时返回 true。 */
  private static boolean hasMongoCause(Throwable t) {
    Throwable cyc = t;
    int depth = 0;
    while (cyc != null && depth < 12) {
      if (cyc instanceof MongoException) {
        return true;
      }
      Throwable nx = cyc.getCause();
      cyc = nx != null && nx != cyc ? nx : null;
      depth++;
    }
    return false;
  }
}
