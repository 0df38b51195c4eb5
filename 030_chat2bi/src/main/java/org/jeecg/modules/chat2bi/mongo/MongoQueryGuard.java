/*
 * Wraps a MongoDB database in dynamic proxies so that callers reach only the collections named in
 * a scope map and can run only bounded aggregation pipelines. guardDatabase builds the database
 * proxy, whose getCollection hands out collection proxies from guardCollection. A no-argument find
 * answers from a single sample document built from the column list, and aggregate reaches the real
 * collection only after requireBounded has walked every stage. Iterable and cursor proxies serve
 * fixed in-memory lists, and any method not matched by name is rejected with a REJECTED
 * NosqlException.
 */
package org.jeecg.modules.chat2bi.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * 防逸出的 MongoDB 门面：以代理包装数据库、集合、可迭代对象与游标，
 * 只放行白名单方法，其余一律拒绝（失败关闭）。
 */
public final class MongoQueryGuard {

    /** 查询管道允许的阶段。 */
    public static final Set<String> ALLOWED_STAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "$match", "$project", "$group", "$sort", "$skip", "$limit",
            "$facet", "$replaceRoot")));

    /** 管道中任意层级一律禁止的运算符。 */
    public static final Set<String> BLOCKED_OPERATORS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "$function", "$where", "$accumulator", "$lookup", "$unionWith",
            "$graphLookup", "$out", "$merge")));

    /**
     * Only static members are used, so no instance is ever created.
     */
    private MongoQueryGuard() {
    }

    /** 以 REJECTED 码构造拒绝异常。 */
    private static NosqlException reject(String msg) {
        // Every refusal in this class goes through here, so all of them share the REJECTED code.
        return new NosqlException(NosqlException.ErrorCode.REJECTED, msg);
    }

    /**
     * 包装真实 db：集合名列表只列出作用域内的集合，仅作用域内的集合可取回（并再包装为集合代理）；
     * 作用域为空时直接拒绝。
     */
    public static MongoDatabase guardDatabase(final MongoDatabase real,
                                              final Map<String, List<FieldSchema>> scope,
                                              final long maxTimeMs) {
        // A null or empty scope fails at once, before any proxy exists.
        if (scope == null || scope.isEmpty()) {
            throw reject("没有可查询的数据表");
        }
        // Shallow copy: later changes to the caller's map do not change which collections are
        // reachable, but the column lists are still shared.
        final Map<String, List<FieldSchema>> scopeCopy = new LinkedHashMap<>(scope);
        return (MongoDatabase) Proxy.newProxyInstance(MongoDatabase.class.getClassLoader(), new Class[]{MongoDatabase.class},
                (self, m, args) -> {
                    switch (m.getName()) {
                        case "listCollectionNames":
                            // Names come in the copied map's key order, and each call returns a
                            // fresh iterable over a new list.
                            return iterableOf(m.getReturnType(), new ArrayList<>(scopeCopy.keySet()));
                        case "getCollection": {
                            String name = (String) args[0];
                            if (!scopeCopy.containsKey(name)) {
                                // The scope check comes before the real getCollection, so an
                                // out-of-scope name never touches the driver.
                                throw reject("数据表不在当前数据域范围内");
                            }
                            return guardCollection(real.getCollection(name), scopeCopy.get(name), maxTimeMs);
                        }
                        case "getName":
                            return real.getName();
                        default: {
                            // The helper runs for every unmatched method, but its result is
                            // returned only for the Object methods; all other methods fall through
                            // to the rejection.
                            Object o = handleObjectMethod(self, m, args, "c2b-guarded-db");
                            if (m.getDeclaringClass() == Object.class) {
                                return o;
                            }
                            throw reject("不允许的数据库操作");
                        }
                    }
                });
    }

    /**
     * 集合代理只放行无参 find（返回按列构造的样文档）与 aggregate（结构校验 + 统一超时
     * + allowDiskUse）；其余方法拒绝。
     */
    @SuppressWarnings("unchecked")
    private static MongoCollection<Document> guardCollection(final MongoCollection<Document> real,
                                                             final List<FieldSchema> columns,
                                                             final long maxTimeMs) {
        return (MongoCollection<Document>) Proxy.newProxyInstance(MongoCollection.class.getClassLoader(),
                new Class[]{MongoCollection.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "find":
                            // Any argument, such as a filter or a result class, is refused. Only
                            // the bare call is served, and it never queries the real collection.
                            if (args != null && args.length > 0) {
                                throw reject("不允许的数据库操作");
                            }
                            // The caller sees one document whose fields and value types follow the
                            // columns, so it gets the collection's shape without reading its data.
                            return iterableOf(m.getReturnType(),
                                    Collections.singletonList(sampleDocument(columns)));
                        case "aggregate":
                            // Only the single-argument list overload passes; overloads that take a
                            // session or a result class have a different argument count and are
                            // refused.
                            if (args == null || args.length != 1 || !(args[0] instanceof List)) {
                                throw reject("不允许的数据库操作");
                            }
                            List<? extends Bson> stages = (List<? extends Bson>) args[0];
                            // Validation must finish before real.aggregate is called, so a
                            // rejected pipeline is never sent to the server.
                            requireBounded(stages);
                            // Every permitted aggregation gets the same server-side time limit and
                            // may spill to disk.
                            return real.aggregate(stages)
                                    .maxTime(maxTimeMs, TimeUnit.MILLISECONDS)
                                    .allowDiskUse(Boolean.TRUE);
                        default: {
                            Object o = handleObjectMethod(self, m, args, "c2b-guarded-collection");
                            if (m.getDeclaringClass() == Object.class) {
                                return o;
                            }
                            throw reject("不允许的数据库操作");
                        }
                    }
                });
    }

    /** 为已启用且有名的列构造一条示例文档，每列取其类型的示例值；无示例值的类型跳过。 */
    public static Document sampleDocument(List<FieldSchema> columns) {
        Document d = new Document();
        for (FieldSchema column : columns) {
            // Disabled and unnamed columns are left out. A later column with the same name
            // overwrites the earlier value.
            if (!column.isEnabled() || column.getName() == null) {
                continue;
            }
            Object v = sampleValue(column.getDataType());
            if (v == null) {
                continue;
            }
            d.put(column.getName(), v);
        }
        return d;
    }

    /** 数据类型 → 示例值；未知类型返回 null。 */
    private static Object sampleValue(String dataType) {
        if (dataType == null) {
            return null;
        }
        // Matching is exact and case-sensitive. For example, "INT64" gives 1L, while "int64" falls
        // to default and the column is skipped.
        switch (dataType) {
            case "INTEGER":
            case "INT64":
                return 1L;
            case "DOUBLE":
                return 1.0;
            case "DECIMAL128":
                return Decimal128.POSITIVE_ZERO;
            case "VARCHAR":
                return "x";
            case "BOOLEAN":
                return Boolean.TRUE;
            case "TIMESTAMP":
                return new Date(0);
            case "OBJECTID":
                return new ObjectId("000000000000000000000000");
            default:
                return null;
        }
    }

    /** 有界判定（失败关闭）：逐阶段校验，且管道须含 $limit 或 $group，否则抛错。 */
    public static void requireBounded(List<? extends Bson> stages) {
        // A null or empty pipeline counts as unbounded.
        if (stages == null || stages.isEmpty()) {
            throw reject("查询没有限制返回范围");
        }
        boolean bounded = false;
        for (Bson stage : stages) {
            BsonDocument d = toBsonDocument(stage);
            String key = validateStage(d);
            // Only top-level stage keys count here, and position does not matter. For example,
            // [$match, $sort] is rejected, while [$match, $group] or [$limit, $project] passes. A
            // $limit nested inside a $facet does not mark the pipeline as bounded.
            if ("$limit".equals(key) || "$group".equals(key)) {
                bounded = true;
            }
        }
        if (!bounded) {
            throw reject("该查询无法在 MongoDB 端完成（如 DISTINCT 与其它聚合混用、不支持的运算），"
                    + "会拉取整个集合，已拒绝；请拆开查询或简化写法");
        }
    }

    private static BsonDocument toBsonDocument(Bson stage) {
        try {
            // Conversion uses the driver's default codec registry. Any runtime failure becomes the
            // same generic rejection, and the cause is not carried over.
            return stage.toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
        } catch (RuntimeException e) {
            throw reject("查询管道不合法");
        }
    }

    /**
     * 校验单阶段：仅允许白名单键且恰一个, 其值递归校验(禁止运算符), $facet 子管道递归。
     * 返回该阶段键, 供 requireBounded 判 $limit/$group。
     */
    private static String validateStage(BsonDocument d) {
        // A stage document must have exactly one key, so a stage such as {$match:..., $limit:...}
        // is refused.
        if (d.size() != 1) {
            throw reject("查询管道不合法");
        }
        String key = d.keySet().iterator().next();
        if (!ALLOWED_STAGES.contains(key)) {
            // 拒绝消息只回显形如运算符的键名
            throw reject("不允许的查询阶段 " + sanitizeOperator(key));
        }
        // Blocked operators are searched for at any depth inside the stage value, including the
        // facet sub-pipelines that are checked again below.
        validateValue(d.get(key));
        // $facet 子管道亦须逐阶段校验
        if ("$facet".equals(key) && d.get(key).isDocument()) {
            // Each facet must be an array of stage documents. Each sub-stage is also held to the
            // allowed-stage set, and nested $facet stages recurse.
            for (BsonValue sub : d.get(key).asDocument().values()) {
                if (!sub.isArray()) {
                    throw reject("查询管道不合法");
                }
                for (BsonValue st : sub.asArray()) {
                    if (!st.isDocument()) {
                        throw reject("查询管道不合法");
                    }
                    validateStage(st.asDocument());
                }
            }
        }
        return key;
    }

    /** 递归校验：任意嵌套层出现禁止运算符即拒绝（覆盖嵌在表达式深处的 $function 等）。 */
    private static void validateValue(BsonValue v) {
        if (v == null) {
            return;
        }
        // Only document keys are compared with the blocked set. Arrays are walked element by
        // element, and scalar values end the recursion.
        if (v.isDocument()) {
            for (Map.Entry<String, BsonValue> e : v.asDocument().entrySet()) {
                if (BLOCKED_OPERATORS.contains(e.getKey())) {
                    throw reject("不允许的运算 " + sanitizeOperator(e.getKey()));
                }
                validateValue(e.getValue());
            }
        } else if (v.isArray()) {
            for (BsonValue x : v.asArray()) {
                validateValue(x);
            }
        }
    }

    /** 拒绝消息用：仅回显符合运算符式样的键名，其余替为空串。 */
    private static String sanitizeOperator(String key) {
        // The pattern is a dollar sign followed by 1 to 30 ASCII letters. For example, "$lookup"
        // is echoed, while "$a.b" or a key without the dollar sign is not.
        return (key != null && key.matches("^\\$[A-Za-z]{1,30}$")) ? key : "";
    }

    /** 代理上 Object 方法的处理：toString 返回名称，hashCode/equals 按身份，其余返回 null。 */
    private static Object handleObjectMethod(Object self, Method m, Object[] args, String name) {
        switch (m.getName()) {
            case "toString":
                return name;
            case "hashCode":
                // Identity-based hashing and equality keep each proxy equal only to itself.
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                return null;
        }
    }

    /** 固定列表的可迭代代理：iterator/cursor 返回游标代理，first/into 直接取自列表。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object iterableOf(Class<?> iface, final List<?> items) {
        // iface is the declared return type of the proxied call, so the proxy implements whichever
        // iterable interface the caller expects.
        InvocationHandler h = (self, m, args) -> {
            switch (m.getName()) {
                case "iterator":
                case "cursor":
                    // Each iterator or cursor call starts a new cursor at the beginning of the
                    // list.
                    return cursorOf(items);
                case "first":
                    return items.isEmpty() ? null : items.get(0);
                case "into":
                    ((Collection) args[0]).addAll(items);
                    return args[0];
                default:
                    if (m.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(self, m, args, "c2b-iterable");
                    }
                    // 返回类型可容纳代理自身的链式方法（如 sort、limit）返回代理本身
                    if (m.getReturnType().isInstance(self)) {
                        return self;
                    }
                    throw reject("不允许的数据库操作");
            }
        };
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, h);
    }

    /** 光标代理：hasNext/next 转发快照迭代。 */
    private static MongoCursor<Object> cursorOf(final List<?> items) {
        // The iterator is created once per cursor and shared by hasNext, next and tryNext, so they
        // advance together.
        final Iterator<?> it = items.iterator();
        return (MongoCursor<Object>) Proxy.newProxyInstance(MongoCursor.class.getClassLoader(),
                new Class[]{MongoCursor.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "hasNext":
                            return it.hasNext();
                        case "next":
                            if (!it.hasNext()) {
                                throw new NoSuchElementException();
                            }
                            return it.next();
                        case "tryNext":
                            // At the end this returns null instead of throwing, unlike next.
                            return it.hasNext() ? it.next() : null;
                        case "available":
                            // Always reports zero, whatever is left in the iterator.
                            return 0;
                        case "close":
                            // Closing is a no-op, because the cursor holds no server resource.
                            return null;
                        default:
                            if (m.getDeclaringClass() == Object.class) {
                                return handleObjectMethod(self, m, args, "c2b-cursor");
                            }
                            throw reject("不允许的数据库操作");
                    }
                });
    }
}
