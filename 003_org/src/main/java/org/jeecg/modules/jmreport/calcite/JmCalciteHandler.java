/*
 * Runs report SQL through Apache Calcite against a data source looked up by key. Each query takes
 * a connection from the shared Calcite data source and has JmSchemaFactory register that source's
 * schema on the connection's root schema. It then runs the SQL with Spring's JdbcTemplate, or with
 * NamedParameterJdbcTemplate when parameters are given, over the same Calcite data source. The
 * result rows are rewritten in place: hyphens in column names become underscores, and an optional
 * mapping then renames columns. findOne and testConnection reuse these steps.
 */
package org.jeecg.modules.jmreport.calcite;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.schema.SchemaPlus;
import org.jeecg.modules.jmreport.calcite.connection.JmCalciteDataSource;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JmCalciteHandler {
    private static final Logger log = LoggerFactory.getLogger(JmCalciteHandler.class);

    public JmCalciteHandler(JmCalciteDataSource CalciteDataSource, JmSchemaFactory schemaFactory) {
        this.calciteDataSource = CalciteDataSource;
        this.schemaFactory = schemaFactory;
    }

    JmCalciteDataSource calciteDataSource;

    JmSchemaFactory schemaFactory;

    /**
     * Registers the source's schema on a new Calcite connection under a random UUID name and
     * returns true once create returns. It returns false only when a JimuReportException reaches
     * this catch, such as a failed connection, and exceptions of other types propagate.
     */
    public boolean testConnection(final JmreportDynamicDataSourceVo dbSource) {
        log.info("calcite test connection dbUrl:{}, dbType:{}", dbSource.getDbUrl(), dbSource.getDbType());
        try {
            CalciteConnection connection;
            try {
                // The cast requires the data source to hand out CalciteConnection instances; any
                // other connection type fails here with a ClassCastException.
                connection = (CalciteConnection) calciteDataSource.getConnection();
            } catch (SQLException e) {
                throw new JimuReportException("获取连接失败。", e);

            }
            SchemaPlus rootSchema = connection.getRootSchema();
            schemaFactory.create(rootSchema, String.valueOf(UUID.randomUUID()), dbSource);
            return true;
        } catch (JimuReportException e) {
            return false;
        }
    }

    public List<Map<String, Object>> findList(final String dbKey, String sql, Map<String, Object> param) {
        return findList(dbKey, sql, param, null);
    }

    @SuppressWarnings("resource")
    public List<Map<String, Object>> findList(final String dbKey, String sql, Map<String, Object> param, Map<String, String> fieldMapping) {
        long st=System.currentTimeMillis();
        log.info("calcite findList 执行sql:{}, dbKey:{}, param:{}", sql, dbKey, param);
        // The SQL is passed to SqlInjectionUtil before the data source is looked up or a
        // connection is opened.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        JmreportDynamicDataSourceVo dbSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        CalciteConnection connection;
        try {
            connection = (CalciteConnection) calciteDataSource.getConnection();
        } catch (SQLException e) {
            throw new JimuReportException("获取连接失败。", e);

        }
        SchemaPlus rootSchema = connection.getRootSchema();
        // The cached source's id is passed as the schema name, and its dbType selects the kind of
        // schema that JmSchemaFactory builds.
        schemaFactory.create(rootSchema, dbSourceVo.getId(), dbSourceVo);
        List<Map<String, Object>> respData;
        // With a null or empty param map the SQL runs unbound; otherwise named placeholders such
        // as :id are bound from the map entries.
        if (OkConvertUtils.isEmpty(param)) {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(calciteDataSource);
            respData = jdbcTemplate.queryForList(sql);
        } else {
            NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(calciteDataSource);
            respData = jdbcTemplate.queryForList(sql, param);

        }
        // The hyphen fix runs before the mapping, so mapping keys must use the underscore form,
        // for example "order_no" rather than "order-no".
        FixIllegalFiled(respData);
        if (OkConvertUtils.isNotEmpty(fieldMapping)) {
            replaceDataField(respData, fieldMapping);
        }
        return respData;
    }

    /**
     * 针对部分特殊类型的数据库SQL字段映射名称（如es，影响前端识别
     *
     * @param respData     响应数据
     * @param fieldMapping 字段映射设置
     */
    private void replaceDataField(List<Map<String, Object>> respData, Map<String, String> fieldMapping) {
        // Only the keys of the first row decide which columns are renamed. For example, with
        // mapping {cnt -> count}, a row {cnt=3} becomes {count=3}. A mapped key that a later row
        // lacks gets the new name with a null value, and an empty target name leaves the key
        // unchanged.
        if (OkConvertUtils.isNotEmpty(respData)) {
            Map<String, Object> firstData = respData.get(0);
            List<String> hasMappingFields = firstData.keySet().stream()
                    .filter(fieldMapping::containsKey)
                    .collect(Collectors.toList());
            if (OkConvertUtils.isNotEmpty(hasMappingFields)) {
                respData.forEach(data -> {
                    for (String field : hasMappingFields) {
                        String newField = fieldMapping.get(field);
                        if (OkConvertUtils.isNotEmpty(newField)) {
                            data.put(newField, data.get(field));
                            data.remove(field);
                        }
                    }
                });
            }

        }
    }

    /**
     * 针对有些数据库列存在特殊符号，如减号时，calcite ${xx}识别会出现问题
     *
     * @param respData 响应数据
     */
    private static void FixIllegalFiled(List<Map<String, Object>> respData) {
        // Each hyphen in a column name is replaced, so "a-b-c" becomes "a_b_c". As in the mapping
        // step, the column names come from the first row only, and a key that already has the new
        // name is overwritten.
        if (OkConvertUtils.isNotEmpty(respData)) {
            Map<String, Object> firstData = respData.get(0);
            List<String> hasBarreField = firstData.keySet().stream()
                    .filter(field -> field.contains("-"))
                    .collect(Collectors.toList());
            if (OkConvertUtils.isNotEmpty(hasBarreField)) {
                respData.forEach(data -> {
                    for (String field : hasBarreField) {
                        String newField = field.replace("-", "_");
                        data.put(newField, data.get(field));
                        data.remove(field);
                    }
                });
            }

        }
    }

    public Object findOne(String dbKey, String sql, Map<String, Object> param) {
        return findOne(dbKey, sql, param, null);
    }

    /**
     * The SQL is filtered here and again inside findList. An empty result gives null, and several
     * rows only log an error before the first row is returned.
     */
    public Object findOne(String dbKey, String sql, Map<String, Object> param, Map<String, String> fieldMapping) {
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        List<Map<String, Object>> list = findList(dbKey, sql, param, fieldMapping);
        if (OkConvertUtils.isEmpty(list)) {
            log.error("Except one, but not find actually");
            return null;
        }
        if (list.size() > 1) {
            log.error("Except one, but more than one actually");
        }
        return list.get(0);
    }
}
