/*
 * Loads report rows from a registered MongoDB or Redis data source. findList looks up the source
 * by key and passes the query to the Redis or Mongo reader by the source's type; each reader turns
 * a JSON array of objects into a list of maps. For MongoDB, a shell-style find string is parsed
 * with regular expressions into a find command document, run on the database, and every cursor
 * batch is merged before the result is parsed back. Mongo clients are cached per URL, user and
 * password in a shared map and closed when the bean is destroyed.
 */
package org.jeecg.modules.jmreport.dyndb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.springframework.stereotype.Component;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

@Component("JmreporNoSqlDbUtil")
@Slf4j
public class JmreportNoSqlUtil {
    @Resource
    private IJmReportDbSourceService jmReportDbSourceService;

    /**
     * Keyed by "url|user|password"; a ConcurrentHashMap so concurrent requests for the same source
     * share one client rather than each opening its own.
     */
    private final Map<String, MongoClient> mongoClients = new ConcurrentHashMap<>();

    /**
     * Runs at container shutdown; clearing after closing keeps closed clients from being handed
     * out by getMogodb.
     */
    @PreDestroy
    private void closeMongoClients() {
        for (MongoClient client : mongoClients.values()) {
            client.close();
        }
        mongoClients.clear();
    }

    /**
     * Returns null when the source type is neither MONGODB nor REDIS or a reader throws; the
     * readers themselves return an empty or partial list on failure.
     */
    public List<Map<String, Object>> findList(String key, String dbSource) {
        JmreportDynamicDataSourceVo one = jmReportDbSourceService.getByDbKey(dbSource);
        List<Map<String, Object>> list = null;
        try {
            if (JmConst.MONGODB.equals(one.getDbType())) {
                list = this.getListByMongodb(key, one);
            }
            if (JmConst.REDIS.equals(one.getDbType())) {
                list = this.getListByRedis(key, one);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        return list;
    }

    /**
     * A new connection is opened and closed per call; the value stored at key must be a JSON array
     * of objects, each cast to a map.
     */
    public List<Map<String, Object>> getListByRedis(String key, JmreportDynamicDataSourceVo one) {
        List<Map<String, Object>> list = new ArrayList<>();
        String host = one.getDbUrl();
        String password = one.getDbPassword();
        Jedis jedis = null;
        if (host.indexOf(":") != -1) {
            jedis = new Jedis(HostAndPort.parseString(host));
        } else {
            jedis = new Jedis(host);
        }
        try {
            if (StringUtils.isNotBlank(password)) {
                jedis.auth(password);
            }
            log.info("redis 连接成功......");
            // Any failure while reading or parsing lands in the catch below, so whatever rows were
            // added so far, possibly none, are returned.
            JSONArray array = JSONArray.parseArray(jedis.get(key));
            for (int i = 0; i < array.size(); i++) {
                list.add((Map) array.get(i));
            }

        } catch (Exception e) {
            log.info(e.getMessage());
            e.printStackTrace();
        } finally {
            jedis.close();
        }
        return list;
    }

    /**
     * The command result has the shape {cursor:{firstBatch:[...]}}; readRemainingBatches has
     * already appended later batches, so firstBatch holds every matched document.
     */
    public List<Map<String, Object>> getListByMongodb(String key, JmreportDynamicDataSourceVo one) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            MongoDatabase mongodb = getMogodb(one);
            String doc = mongodbCommandFind(mongodb, key);
            JSONObject object = JSONObject.parseObject(doc);
            JSONArray array = object.getJSONObject("cursor").getJSONArray("firstBatch");
            for (int i = 0; i < array.size(); i++) {
                list.add((Map) array.get(i));
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any parse or connection-setup error yields null, so the later runCommand fails and
     * getListByMongodb returns an empty list.
     */
    private MongoDatabase getMogodb(JmreportDynamicDataSourceVo one) {
        try {
            String mongoUsername = one.getDbUsername();
            String mongoPwd = one.getDbPassword();
            Map<String, String> dbInfo = getDbUrlInfo(one.getDbUrl());
            List<ServerAddress> adds = new ArrayList<>();
            ServerAddress serverAddress = new ServerAddress(dbInfo.get("host"), Integer.parseInt(dbInfo.get("port")));
            adds.add(serverAddress);
            List<MongoCredential> credentials = new ArrayList<MongoCredential>();
            MongoCredential mongoCredential = MongoCredential.createScramSha1Credential(mongoUsername, dbInfo.get("dbName"), mongoPwd.toCharArray());
            credentials.add(mongoCredential);
            //通过连接认证获取MongoDB连接
            String clientKey = one.getDbUrl() + "|" + mongoUsername + "|" + mongoPwd;
            // computeIfAbsent builds the client only once per key; later calls with the same URL
            // and credentials reuse it.
            MongoClient mongoClient = mongoClients.computeIfAbsent(clientKey,
                    k -> new MongoClient(adds, credentials.get(0), MongoClientOptions.builder().build()));
            //连接到数据库
            return mongoClient.getDatabase(dbInfo.get("dbName"));
        } catch (Exception e) {
            log.info("数据源信息异常");
            return null;
        }

    }

    /**
     * The URL has no scheme, in the form host:port/dbName.
     */
    private Map<String, String> getDbUrlInfo(String dbUrl) throws Exception {
        Map<String, String> hashMap = new HashMap<>();
        String host = "";
        String port = "";
        String dbName = "";
        int r = dbUrl.lastIndexOf(':');
        int z = dbUrl.lastIndexOf('/');
        //无论uri后面是否有参数 截取出端口号
        host = r != -1 ? dbUrl.substring(0, r) : dbUrl;
        port = r != -1 ? dbUrl.substring(r + 1, z) : "";
        dbName = z != -1 ? dbUrl.substring(z + 1) : "";
        hashMap.put("host", host);
        hashMap.put("port", port);
        hashMap.put("dbName", dbName);

        return hashMap;
    }

    /**
     * Accepts shell text such as
     * db.getCollection('orders').find({'status':'A'},{'name':1}).sort({'age':-1}).limit(10).
     */
    public static String mongodbCommandFind(MongoDatabase database, String command) throws Exception {
        // Rejects anything without a .find({...}) call, so a query must always carry a filter
        // object.
        String checkCommand = ".*\\.find\\(\\{(.*)\\}\\).*";
        if (!Pattern.matches(checkCommand, command))
            throw new Exception("此接口仅执行查询语句，且需要制定查询条件");
        String collectionRegExp = "getCollection\\('(\\w+?)'\\)";
        String findRegExp = "\\.find\\((.*?)\\)";
        String sortRegExp = "\\.sort\\((.*?)\\)";
        String limitRegExp = "\\.limit\\((.*?)\\)";
        String projectionRegExp = "'(\\w+?)':1";

        // Each pattern keeps the first match's group; a command without getCollection('name')
        // makes get(0) throw, which the caller catches.
        String collection = GetWithRegExps(command, collectionRegExp).get(0);
        // The non-greedy match stops at the first ')', so for the example find is
        // "{'status':'A'},{'name':1}".
        String find = GetWithRegExps(command, findRegExp).get(0);
        String sort = GetWithRegExps(command, sortRegExp).size() > 0 ? GetWithRegExps(command, sortRegExp).get(0) : null;
        String limit = GetWithRegExps(command, limitRegExp).size() > 0 ? GetWithRegExps(command, limitRegExp).get(0) : null;

        int filterEnd = getFilterEnd(find);
        // getFilterEnd returns 13 for the example, so filter is "{'status':'A'}" and show is
        // ",{'name':1}"; when braces never balance, the text is split at the first "}," instead.
        String filter = filterEnd != -1 ? find.substring(0, filterEnd + 1) : find.split("\\},")[0] + "}";
        String show = filterEnd != -1 ? find.substring(filterEnd + 1) : (find.split("\\},").length > 1 ? find.split("\\},")[1] : "");

        Document myDoc = new Document();
        myDoc.append("find", collection);
        if (!"".equals(show.trim())) {
            // Only fields written as 'field':1 are picked up, so the example projection becomes
            // {name:1}.
            List<String> projectionList = GetWithRegExps(show, projectionRegExp);
            Document projection = new Document();
            for (int i = 0; i < projectionList.size(); i++) {
                projection.put(projectionList.get(i), 1);
            }
            myDoc.append("projection", projection);
        }
        myDoc.append("filter", Document.parse(filter));
        if (sort != null && !sort.equals("")) {
            myDoc.append("sort", Document.parse(sort));
        }
        if (limit != null && !limit.equals("")) {
            myDoc.append("limit", Integer.valueOf(limit));
        }

        Document document = database.runCommand(myDoc);
        // Must run before toJson, since it appends later batches into the same firstBatch list
        // that is serialized.
        readRemainingBatches(database, collection, document);

        return document.toJson();
    }

    /** Adds every further batch of a find result's cursor to its firstBatch. */
    static void readRemainingBatches(MongoDatabase database, String collection, Document result) {
        Document cursor = (Document) result.get("cursor");
        if (cursor != null && cursor.get("firstBatch") != null) {
            List<Object> batch = (List<Object>) cursor.get("firstBatch");
            Number cursorId = (Number) cursor.get("id");
            // A cursor id of 0 means the server has no more results; each getMore returns the next
            // id, so the loop ends when the cursor is exhausted.
            while (cursorId != null && cursorId.longValue() != 0) {
                Document more = database.runCommand(new Document("getMore", cursorId.longValue()).append("collection", collection));
                Document nextCursor = (Document) more.get("cursor");
                batch.addAll((List<Object>) nextCursor.get("nextBatch"));
                cursorId = (Number) nextCursor.get("id");
            }
        }
    }

    /** The index of the brace that closes the filter object at the start of a find, or -1. */
    static int getFilterEnd(String find) {
        // Depth rises on '{' and falls on '}'; for "{a:{b:1}},{c:1}" depth returns to 0 at index
        // 8, the end of the first object.
        int depth = 0;
        for (int i = 0; i < find.length(); i++) {
            char c = find.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns group 1 of every match in order, or an empty list when nothing matches.
     */
    private static List<String> GetWithRegExps(String who, String regexps) {
        List<String> regExpTextArray = new ArrayList<>();
        // 收集每次匹配的第一个分组
        Matcher matcher = Pattern.compile(regexps).matcher(who);
        while (matcher.find()) {
            regExpTextArray.add(matcher.group(1));
        }
        return regExpTextArray;
    }

    public String getDbType(String dbSource) {
        JmreportDynamicDataSourceVo one = jmReportDbSourceService.getByDbKey(dbSource);
        return one.getDbType();
    }

    public boolean isNoSql(String dbSource) {
        String dbType = getDbType(dbSource);
        // The type from the stored data source is checked against the JmConst.NO_SQL list via
        // ExcelUtil.isHave.
        return ExcelUtil.isHave(JmConst.NO_SQL, dbType);
    }

    public static void main(String[] args) throws Exception {
        URL url=new URL("http://127.0.0.1:9040/test");
        String path=url.getPath();
        int port=url.getPort();
        String host=url.getHost();

        System.out.println(path);
        System.out.println(port);
        System.out.println(host);

        String url2="127.0.0.1:9040/test";
        String host2 = url2;
        String port2 = "";
        String path2 = "";
        int r = url2.lastIndexOf(':');
        int z = url2.lastIndexOf('/');
        //无论uri后面是否有参数 截取出端口号
        host2 = r != -1 ? url2.substring(0, r) : url2;
        port2 = r != -1 ? url2.substring(r + 1, z) : "";
        path2 = z != -1 ? url2.substring(z + 1) : "";
        System.out.println(host2);
        System.out.println(port2);
        System.out.println(path2);

        URI uri=getIP(new URI("http://10.10.14.199:8080/demo_app/"));
        System.out.println(uri);
        URI uri2=getIP(new URI("http://127.0.0.1:9040/system/verList?loginName=1&password=PASSWORD_PLACEHOLDER"));
        System.out.println(uri2);

        URI uri3=getIP(new URI("http://127.0.0.1:9040/test"));
        System.out.println(uri3);

    }

    /**
     * Builds a URI from the given URI's port alone, dropping scheme, host, path and query; if the
     * constructor throws, null is returned.
     */
    private static URI getIP(URI uri){
        URI effectiveURI = null;
        try {
            effectiveURI = new URI(null, null, null, uri.getPort(),
                    null, null, null);
        } catch (Throwable e) {
            effectiveURI = null;
        }
        return effectiveURI;
    }
}
