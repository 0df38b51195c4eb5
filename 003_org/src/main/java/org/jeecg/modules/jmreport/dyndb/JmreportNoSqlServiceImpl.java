/*
 * Runs report queries and connection checks against Redis and MongoDB data sources, and passes
 * Calcite-backed sources such as "es" on to JmCalciteHandler. findList looks up the data source by
 * key and picks a path from its type. For Redis, the query text is a key whose stored JSON array
 * becomes the rows. For MongoDB, a shell-style find expression is turned into a find command
 * document, run, and the rows are read from cursor.firstBatch in its JSON result. Each query or
 * test opens its own Redis or Mongo client and closes it in a finally block, so no connection is
 * kept between calls.
 */
package org.jeecg.modules.jmreport.dyndb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.jeecg.modules.jmreport.calcite.JmCalciteHandler;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Component("jmreportNoSqlServiceImpl")
public class JmreportNoSqlServiceImpl implements IJmreportNoSqlService {

    private static final Logger log = LoggerFactory.getLogger(JmreportNoSqlServiceImpl.class);

    /**
     * Separator that tells a Redis URL of the form host:port, parsed through HostAndPort, from a
     * bare host that uses the client's default port.
     */
    public final static String COLON = ":";

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JmCalciteHandler jmCalciteHandler;


    @Override
    public List<Map<String, Object>> findList(String sql, String dbKey) {
        // The two type checks are separate if statements, not else-if. A type matching neither
        // returns the null list. Any failure, including one already wrapped by the helpers, is
        // logged and rethrown as JimuReportException with the same message.
        JmreportDynamicDataSourceVo dataSource = jmReportDbSourceService.getByDbKey(dbKey);
        List<Map<String, Object>> list = null;
        try {
            if (JmConst.MONGODB.equals(dataSource.getDbType())) {
                list = this.getListByMongodb(sql, dataSource);
            } if (JmConst.REDIS.equals(dataSource.getDbType())) {
                list = this.getListByRedis(sql, dataSource);
            }
            return list;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        }
    }

    /**
     * @description: redis数据库
     * @param sql
     */
    private List<Map<String, Object>> getListByRedis(String sql, JmreportDynamicDataSourceVo dataSource) {
        // Here the sql argument is used directly as the Redis key, and its string value must be a
        // JSON array of objects.
        List<Map<String, Object>> list = new ArrayList<>();
        String dbUrl = dataSource.getDbUrl();
        String dbPassword = dataSource.getDbPassword();
        Jedis jedis = null;
        //排除密码为NUll redis密码可以为空
        if (dbUrl.indexOf(COLON) != -1) {
            jedis = new Jedis(HostAndPort.parseString(dbUrl));
        } else {
            jedis = new Jedis(dbUrl);
        }
        try {
            if (!(dbPassword == null || "".equals(dbPassword))) {
                jedis.auth(dbPassword);
            }
            log.debug("redis 连接成功......");
            // A missing key returns null from get. This leads to a NullPointerException at
            // rows.size(), which the catch below turns into the parse-failure message.
            String json = jedis.get(sql);
            JSONArray rows = JSONArray.parseArray(json);
            for (int i = 0; i < rows.size(); i++) {
                // Each array element is cast unchecked to a Map. This holds for JSON objects
                // parsed by fastjson, but a non-object element would fail here.
                list.add((Map<String, Object>) rows.get(i));
            }
            return list;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof JedisConnectionException) {
                throw new JimuReportException("连接超时，请检查redis配置是否正确");
            } else if (e instanceof NullPointerException) {
                throw new JimuReportException("解析失败，请查看数据key和返回格式是否正确");
            }
            // Exceptions other than connection and null-pointer failures are not rethrown. Control
            // falls through to return whatever rows were added before the failure.
            e.printStackTrace();
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
        return list;
    }

    /**
     * @description: mogodb数据库
     * @param sql
     */
    private List<Map<String, Object>> getListByMongodb(String sql, JmreportDynamicDataSourceVo dataSource) {
        // The order of steps is: fetch the raw command JSON, then return an empty list on an empty
        // string, then pull cursor.firstBatch, then reject an empty batch.
        List<Map<String, Object>> list = new ArrayList<>();
        String res = null;
        try {
            res = this.getMogodbResult(dataSource, sql);
            if (res == null || "".equals(res)) {
                return list;
            }
            JSONObject resultJson = JSONObject.parseObject(res);
            JSONArray jsonArray = resultJson.getJSONObject("cursor").getJSONArray("firstBatch");
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add((Map<String, Object>) jsonArray.get(i));
            }
            if (list == null || list.size() == 0) {
                // This exception is caught just below and rewrapped with the same message, so the
                // caller sees this text.
                throw new JimuReportException("解析失败，请查看sql是否正确或是否存在数据");
            }
            return list;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        }
    }

    /**
     * @description: 解析mogodb链接
     */
    private String getMogodbResult(JmreportDynamicDataSourceVo dataSource, String sql) {
        MongoClient client = null;
        try {
            String dbUsername = dataSource.getDbUsername();
            String dbPassword = dataSource.getDbPassword();
            String dbUrl = dataSource.getDbUrl();
            if (OkConvertUtils.isNotEmpty(sql)) {
                // Newlines are removed because the whole-string pattern in mongodbCommandFind uses
                // ".", which does not match line breaks, so a multi-line query would be rejected.
                sql = sql.replaceAll("\n", "");
            }
            // The parse runs for both URL forms, but only the host:port/dbName branch reads the
            // map.
            Map<String, String> dbInfoMap = this.getDbUrlInfo(dbUrl);
            MongoDatabase db = null;
            if (dbUrl.toLowerCase().contains("mongodb://")) {
                client = MongoClients.create(dbUrl);
                //判断连接是否成功
                client.listDatabaseNames().first();
                db = client.getDatabase(getMongoDbName(dbUrl));
            } else {
                //2.连接数据源
                List<ServerAddress> adds = new ArrayList<>();
                ServerAddress serverAddress = new ServerAddress(dbInfoMap.get("host"), Integer.parseInt(dbInfoMap.get("port")));
                adds.add(serverAddress);
                MongoCredential credential = MongoCredential.createCredential(dbUsername, dbInfoMap.get("dbName"), dbPassword.toCharArray());

                // The server selection timeout is 10 seconds, so an unreachable host surfaces as
                // MongoTimeoutException and gets the timeout message below.
                MongoClientSettings setting = MongoClientSettings.builder().credential(credential)
                        .applyToClusterSettings(builder ->
                                builder.hosts(adds).serverSelectionTimeout(10L, TimeUnit.SECONDS)
                                        .mode(ClusterConnectionMode.SINGLE)
                                        .requiredClusterType(ClusterType.STANDALONE)
                        )
                        .build();
                client = MongoClients.create(setting);
                db = client.getDatabase(dbInfoMap.get("dbName"));
            }
            //3.数据结果
            return mongodbCommandFind(db, sql);
        } catch (Exception e) {
            log.error("Mongodb数据源信息异常", e);
            // Security errors keep the driver's message. Every other failure, such as a regex
            // extraction that finds nothing, gets the generic "check the report SQL" message.
            if (e instanceof MongoSecurityException) {
                throw new JimuReportException(e.getMessage());
            } else if (e instanceof MongoTimeoutException) {
                throw new JimuReportException("连接超时，请检查mongodb配置是否正确");
            }
            throw new JimuReportException("解析失败，请查看报表SQL是否拼写正确");
        } finally {
            //4.关闭连接
            if (client != null) {
                // The client is closed only after mongodbCommandFind has turned the result into a
                // JSON string, so no open cursor is needed afterwards.
                client.close();
            }
        }
    }

    /**
     * Opens a client from a connection string, probes it with first(), and returns the database
     * named in the URL. The client created here is not closed in this method.
     */
    private MongoDatabase getMongoDataBase(String dbUrl) {
        MongoClient mongoClient = MongoClients.create(dbUrl);
        MongoIterable<String> databaseNames = mongoClient.listDatabaseNames();
        //判断连接是否成功
        databaseNames.first();
        return mongoClient.getDatabase(getMongoDbName(dbUrl));
    }

    private static String getMongoDbName(String dbUrl) {
        int dbIndex = dbUrl.lastIndexOf('/');
        int queryIndex = dbUrl.indexOf("?");
        String dbName = dbIndex != -1 ? (dbUrl.substring(dbIndex + 1, queryIndex != -1 ? queryIndex : dbUrl.length())) : "";
        if (dbName == null || "".equals(dbName)) {
            int authSource = dbUrl.lastIndexOf("authSource");
            dbName = authSource != -1 ? (dbUrl.substring(authSource)) : "";
            if (dbName.contains("&")) {
                dbName = dbName.substring(0, dbName.indexOf("&"));
            }
            dbName = dbName.replace("authSource=", "");
        }
        return dbName;
    }

    /**
     * @param dbUrl
     * @return: Map<String, String> map
     * @description: 解析mogodb链接
     */
    private Map<String, String> getDbUrlInfo(String dbUrl) throws Exception {
        Map<String, String> dbInfoMap = new HashMap<>(5);
        int index = dbUrl.lastIndexOf(':');
        int dbIndex = dbUrl.lastIndexOf('/');
        String host = index != -1 ? dbUrl.substring(0, index) : dbUrl;
        String port = index != -1 ? dbUrl.substring(index + 1, dbIndex > index ? dbIndex : dbUrl.length()) : "";
        String dbName = dbIndex != -1 ? dbUrl.substring(dbIndex + 1) : "";
        dbInfoMap.put("host", host);
        dbInfoMap.put("port", port);
        dbInfoMap.put("dbName", dbName);
        return dbInfoMap;
    }


    /**
     * @param mongoDatabase
     * @param queryGt
     * @return: String
     * @description: mongodb find查询
     */
    @SuppressWarnings("unchecked")
    private static String mongodbCommandFind(MongoDatabase mongoDatabase, String queryGt) throws Exception {
        // The pattern must match the whole string, so it requires a find call with a brace-wrapped
        // argument somewhere in the text. Otherwise a plain Exception is thrown, which the caller
        // reports as a parse failure.
        String queryReg = ".*\\.find\\(\\{(.*)\\}\\).*"; //只允许查询语句
        boolean isMatch = Pattern.matches(queryReg, queryGt);
        if (!isMatch) {
            throw new Exception("此接口仅执行查询语句，且需要制定查询条件");
        }
        //模糊匹配
        String tableRegExp = "getCollection\\('([\\w-_]+?)'\\)";
        // The find, sort and limit captures are non-greedy up to the first ')', so these arguments
        // cannot contain a closing parenthesis. Only the first sort and limit match is used.
        String queryRegExp = "\\.find\\((.*?)\\)";
        String querySortRegExp = "\\.sort\\((.*?)\\)";
        String queryLimitRegExp = "\\.limit\\((.*?)\\)";
        String columnNameRegExp = "'(\\w+?)':1";

        String table = JmreportNoSqlServiceImpl.getWithRegExps(queryGt, tableRegExp).get(0);
        String query = JmreportNoSqlServiceImpl.getWithRegExps(queryGt, queryRegExp).get(0);
        String querySort = JmreportNoSqlServiceImpl.getWithRegExps(queryGt, querySortRegExp).size() > 0 ?
                JmreportNoSqlServiceImpl.getWithRegExps(queryGt, querySortRegExp).get(0) : null;
        String queryLimit = JmreportNoSqlServiceImpl.getWithRegExps(queryGt, queryLimitRegExp).size() > 0 ?
                JmreportNoSqlServiceImpl.getWithRegExps(queryGt, queryLimitRegExp).get(0) : null;

        // The find argument is split into a filter part (search) and a projection part (show).
        // When JmreportNoSqlUtil.getFilterEnd returns -1, the fallback splits on "},". For
        // example, "{'status':'A'},{'name':1,'qty':1}" gives search "{'status':'A'}" and show
        // "{'name':1,'qty':1}".
        int filterEnd = JmreportNoSqlUtil.getFilterEnd(query);
        String search = filterEnd != -1 ? query.substring(0, filterEnd + 1) : query.split("\\},")[0] + "}";
        String show = filterEnd != -1 ? query.substring(filterEnd + 1) : (query.split("\\},").length > 1 ? query.split("\\},")[1] : "");

        Document doc = new Document();
        doc.append("find", table);
        if (!"".equals(show.trim())) {
            // Only fields written exactly as 'field':1, with no spaces, are picked up. In the
            // example above this gives the projection {name:1, qty:1}.
            List<String> columnNames = JmreportNoSqlServiceImpl.getWithRegExps(show, columnNameRegExp);
            Document projection = new Document();
            for (int i = 0; i < columnNames.size(); i++) {
                projection.put(columnNames.get(i), 1);
            }
            doc.append("projection", projection);
        }
        // The filter is always sent, and Document.parse accepts the single-quoted keys of the
        // shell syntax.
        Document filter = Document.parse(search);
        doc.append("filter", filter);

        if (querySort != null && !"".equals(querySort)) {
            Document sort = Document.parse(querySort);
            doc.append("sort", sort);
        }
        if (queryLimit != null && !"".equals(queryLimit)) {
            // The limit text must be a plain integer such as "10". Anything else throws
            // NumberFormatException.
            doc.append("limit", Integer.valueOf(queryLimit));
        }
        // runCommand sends a find command whose reply holds a cursor document. The reply and the
        // collection name are handed to JmreportNoSqlUtil.readRemainingBatches before serialising.
        // getListByMongodb then reads cursor.firstBatch from this JSON.
        Document result = mongoDatabase.runCommand(doc);
        JmreportNoSqlUtil.readRemainingBatches(mongoDatabase, table, result);
        return result.toJson();
    }


    /**
     * @param text
     * @param regExp
     * @return: java.util.List<java.lang.String>
     * @description: 正则匹配，返回每次匹配的第一个分组
     */
    private static List<String> getWithRegExps(String text, String regExp) {
        // Returns capture group 1 of each successive match in order, or an empty list when nothing
        // matches. A pattern without a group would throw here.
        List<String> matches = new ArrayList<>();
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            matches.add(matcher.group(1));
        }
        return matches;
    }


    private String getDbType(String dbKey) {
        JmreportDynamicDataSourceVo dataSourceVo = jmReportDbSourceService.getByDbKey(dbKey);
        return dataSourceVo.getDbType();
    }

    @Override
    public Boolean testConnection(JmreportDynamicDataSourceVo dbSource) {
        // connected starts as true, so a type other than redis, mongodb or "es" reports success
        // without any check.
        Boolean connected = true;
        try {
            String dbUrl = dbSource.getDbUrl();
            String dbPassword = dbSource.getDbPassword();
            if (JmConst.REDIS.equals(dbSource.getDbType())) {
                connected = getRedisIsOk(dbUrl, dbPassword);
            }
            if (JmConst.MONGODB.equals(dbSource.getDbType())) {
                connected = getMogodbIsOk(dbSource);
            }
            //使用calcite es链接测试
            if ("es".equals(dbSource.getDbType())) {
                connected = getCalciteDbIsOk(dbSource);
            }
            return connected;
        } catch (JimuReportException e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * calcite 测试连接
     * @param dbSource
     * @return
     */
    private Boolean getCalciteDbIsOk(JmreportDynamicDataSourceVo dbSource) {
        return jmCalciteHandler.testConnection(dbSource);
    }

    /**
     * @param dbUrl
     * @param dbPassword
     * @return: Boolean
     * @description: redis 缓存测试连接
     */
    private static Boolean getRedisIsOk(String dbUrl, String dbPassword) {
        //1.redis 密码可以为空
        //2.去redis ping
        Boolean result = true;
        Jedis jedis = null;
        try {
            // The host parsing and the auth condition match getListByRedis, so a source that
            // passes this test connects the same way when queried.
            if (dbUrl.indexOf(COLON) != -1) {
                jedis = new Jedis(HostAndPort.parseString(dbUrl));
            } else {
                jedis = new Jedis(dbUrl);
            }
            if (!(dbPassword == null || "".equals(dbPassword))) {
                jedis.auth(dbPassword);
            }
            // A reply other than PONG only skips the debug log. The result stays true whenever
            // ping returns without throwing.
            String ping = jedis.ping();
            if ("PONG".equalsIgnoreCase(ping)) {
                log.debug("redis缓存有效！" + ping);
            }
        } catch (Exception e) {
            result = false;
            log.error("redis缓存连接失败！" + e.getMessage(), e);
            // A connection failure is thrown so the user sees the timeout hint. Other errors, such
            // as an authentication rejection, return false.
            if (e instanceof JedisConnectionException) {
                throw new JimuReportException("连接超时，请检查redis配置是否正确");
            } else {
                return result;
            }
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
        return result;
    }


    /**
     * @return: Boolean
     * @description: mogodb连接是否成功
     */
    private Boolean getMogodbIsOk(JmreportDynamicDataSourceVo dataSource) {
        boolean connected = true;
        MongoClient client = null;
        try {
            //1.获取链接信息
            String dbUrl = dataSource.getDbUrl();
            String dbUsername = dataSource.getDbUsername();
            String dbPassword = dataSource.getDbPassword();
            Map<String, String> dbInfoMap = this.getDbUrlInfo(dbUrl);
            if (dbUrl.toLowerCase().contains("mongodb://")) {
                client = MongoClients.create(dbUrl);
                //判断连接是否成功
                client.listDatabaseNames().first();
                client.getDatabase(getMongoDbName(dbUrl));
                connected = true;
            } else {
                //2.连接数据源
                List<ServerAddress> adds = new ArrayList<>();
                //ServerAddress()两个参数分别为 服务器地址 和 端口
                ServerAddress serverAddress = new ServerAddress(dbInfoMap.get("host"), Integer.parseInt(dbInfoMap.get("port")));
                adds.add(serverAddress);

                MongoCredential credential = MongoCredential.createCredential(dbUsername, dbInfoMap.get("dbName"), dbPassword.toCharArray());

                // Unlike the query path, this sets no server selection timeout, so an unreachable
                // host waits for the driver's default before MongoTimeoutException.
                MongoClientSettings setting = MongoClientSettings.builder().credential(credential)
                        .applyToClusterSettings(builder ->
                                builder.hosts(adds)
                                        .mode(ClusterConnectionMode.SINGLE)
                                        .requiredClusterType(ClusterType.STANDALONE)
                        )
                        .build();
                client = MongoClients.create(setting);
                MongoIterable<String> databaseNames = client.listDatabaseNames();
                //判断连接是否成功
                databaseNames.first();
            }
        } catch (Exception e) {
            // Security and timeout errors are rethrown so testConnection passes them to the
            // caller. Every other error is logged as a warning and turned into false.
            if (e instanceof MongoSecurityException) {
                throw new JimuReportException(e.getMessage());
            } else if (e instanceof MongoTimeoutException) {
                throw new JimuReportException("连接超时，请检查mongodb配置是否正确");
            }
            connected = false;
            log.warn("Mogodb连接异常" + e.getMessage());
        } finally {
            //3.关闭连接
            if (client != null) {
                client.close();
            }
        }
        return connected;
    }


    @Override
    public List<Map<String, Object>> findListByCalcite(final String dbKey, String sql, Map<String, Object> param) {
        // Calcite-backed queries are handled entirely by JmCalciteHandler. The overloads with
        // fieldMapping pass the map through unchanged.
        return jmCalciteHandler.findList(dbKey, sql, param);
    }

    @Override
    public Object findOneByCalcite(final String dbKey, String sql, Map<String, Object> param) {
        return jmCalciteHandler.findOne(dbKey, sql, param);
    }

    @Override
    public List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param, Map<String,String> fieldMapping) {
        return jmCalciteHandler.findList(dbKey, sql, param,fieldMapping);
    }

    @Override
    public Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param,Map<String,String> fieldMapping) {
        return jmCalciteHandler.findOne(dbKey, sql, param, fieldMapping);
    }
}
