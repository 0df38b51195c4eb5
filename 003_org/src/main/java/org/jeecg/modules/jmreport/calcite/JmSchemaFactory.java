/*
 * Builds Calcite schemas for file, MongoDB and Elasticsearch report sources and adds them to a
 * given root schema. create picks a builder by the source's dbType. The MongoDB and Elasticsearch
 * schemas are cached in a static map keyed by the source's full JSON form, so later calls with an
 * identical source reuse the schema and only re-add it to the root. File schemas are rebuilt on
 * every call and read from a directory resolved against the configured upload path.
 */
package org.jeecg.modules.jmreport.calcite;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AuthenticationMechanism;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.adapter.elasticsearch.ElasticsearchSchemaFactory;
import org.apache.calcite.adapter.mongodb.MongoSchemaFactory;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.jeecg.modules.jmreport.calcite.adapter.files.JmFilesSchema;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;

public class JmSchemaFactory {
    /**
     * The URL is written without a scheme. For example, "h:27017/test?authSource=admin" gives url
     * "h:27017", database "test" and authSource "admin". A query string matches only when it
     * contains authSource, so "h:27017/test?ssl=true" does not match.
     */
    private static final Pattern PATTERN_MONGODB_URL = Pattern.compile(
            "^(?<url>[^/]+)/" + "(?<database>[^?]+)" +
                    "(?:\\?(?:.*&)?authSource=(?<authSource>[^&]+))?$");

    private final JmReportUploadConfig jmReportUploadConfig;

    public JmSchemaFactory(JmReportUploadConfig jmReportUploadConfig) {
        this.jmReportUploadConfig = jmReportUploadConfig;
    }

    /**
     * The cache is static, so all factory instances share it. Any change to any field of a source
     * gives a new key.
     */
    private static final Map<String, Schema> SCHEMA_CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("resource")
    public void create(SchemaPlus rootSchema, String schemaName,
                       JmreportDynamicDataSourceVo config) {
        try {
            // Type names are matched case-sensitively. A null dbType throws from the switch, and
            // it, the unsupported-type error and any builder failure are all rethrown wrapped in
            // one RuntimeException.
            switch (config.getDbType()) {
                case "FILES":
                    createFileSchema(rootSchema, config);
                    break;
                case "mongodb":
                    createMongoSchema(rootSchema, config);
                    break;
                case "es":
                    createEsSchema(rootSchema, config);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported data source type: " + config.getDbType());
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to parse DataSourceConfig from operand: " + config.getDbName(), e);
        }
    }

    private void createEsSchema(SchemaPlus rootSchema, JmreportDynamicDataSourceVo dbSource) {
        Schema schema = getSchemaFromCache(dbSource);
        if (OkConvertUtils.isEmpty(schema)) {
            JSONArray hosts = new JSONArray();
            hosts.add(dbSource.getDbUrl());
            Map<String, Object> config = new HashMap<>();
            config.put("hosts", JSONObject.toJSONString(hosts));
            config.put("pathPrefix", "");
            config.put("username", dbSource.getDbUsername());
            config.put("password", dbSource.getDbPassword());
            schema = new ElasticsearchSchemaFactory().create(rootSchema, "esSchema", config);
            setSchemaCache(dbSource, schema);
        }
        if (OkConvertUtils.isEmpty(schema)) {
            throw new JimuReportException("Elasticsearch连接构造失败");
        }
        // The schema is added under the fixed name "es", so the schemaName passed to create does
        // not affect where it appears.
        rootSchema.add("es", schema);
    }

    private void createFileSchema(SchemaPlus rootSchema, JmreportDynamicDataSourceVo operand) {
        // 指定目录创建schema
        String directory = operand.getDbDriver();
        // The directory path is stored in the source's dbDriver field. A relative value such as
        // "reports" under an upload path of "/data/upload" resolves to "/data/upload/reports".
        File directoryFile = new File(directory);
        if (!directoryFile.isAbsolute()) {//配置相对路径
            File base = new File(jmReportUploadConfig.getPath().getUpload());
            directoryFile = new File(base, directory);
        }
        Schema csvSchema = new JmFilesSchema(directoryFile, operand);
        rootSchema.add("jmf", csvSchema);
    }

    public void createMongoSchema(SchemaPlus rootSchema, JmreportDynamicDataSourceVo dbSource) {
        Schema mongoSchema = getSchemaFromCache(dbSource);
        if (OkConvertUtils.isEmpty(mongoSchema)) {
            String mongoDbUrl = dbSource.getDbUrl();
            Matcher matcher = PATTERN_MONGODB_URL.matcher(mongoDbUrl);
            if (!matcher.find()) {
                throw new JimuReportException("mongoDB连接地址错误");
            }
            String url = "mongodb://" + matcher.group("url");
            String database = matcher.group("database");
            String authSource = matcher.group("authSource");
            Map<String, Object> config = new HashMap<>();
            config.put("host", url);
            config.put("database", database);
            // 采用SCRAM_SHA_256类型认证
            config.put("authMechanism", AuthenticationMechanism.SCRAM_SHA_256.getMechanismName());
            config.put("username", dbSource.getDbUsername());
            config.put("password", dbSource.getDbPassword());
            // 默认没有authDatabase参数认为admin
            config.put("authDatabase", OkConvertUtils.getString(authSource, "admin"));
            // 核心构造方式
            mongoSchema = new MongoSchemaFactory().create(rootSchema, "mongoSchema", config);
            // 加入缓存
            setSchemaCache(dbSource, mongoSchema);
        }
        if (OkConvertUtils.isEmpty(mongoSchema)) {
            throw new JimuReportException("mongoDB连接构造失败");
        }
        // The schema is added under the fixed name "mongo", whether it was just built or taken
        // from the cache.
        rootSchema.add("mongo", mongoSchema);
    }

    private Schema getSchemaFromCache(JmreportDynamicDataSourceVo dbSource) {
        if (OkConvertUtils.isEmpty(dbSource)) {
            return null;
        }
        // The key is the fastjson serialization of the whole source object, credentials included.
        // A null or empty source has no key and is neither looked up nor stored.
        String key = JSONObject.toJSONString(dbSource);
        return SCHEMA_CACHE.get(key);
    }

    private void setSchemaCache(JmreportDynamicDataSourceVo dbSource, Schema schema) {
        if (OkConvertUtils.isEmpty(dbSource)) {
            return;
        }
        String key = JSONObject.toJSONString(dbSource);
        SCHEMA_CACHE.put(key, schema);
    }
}
