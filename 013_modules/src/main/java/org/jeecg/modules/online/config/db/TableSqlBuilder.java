/*
 * Builds SQL for creating and altering tables from form definitions, and for index handling and
 * column lookup. Both constructors store the handler from DbTableHandleFactory.getTableHandle in a
 * static field, so each new builder replaces the handler that static methods and every other
 * instance see. Every other method calls ReflectiveInvoker.invokeEncrypted with the declared
 * return class, an empty argument array and a receiver that is this for instance methods and null
 * for static ones, then casts the result. The static serviceRegistryCache is a ConcurrentHashMap
 * keyed by String and shared by all threads and instances.
 */
package org.jeecg.modules.online.config.db;

import com.baomidou.mybatisplus.annotation.DbType;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.service.ServiceRegistry;
import org.jeecg.modules.online.cgform.entity.OnlCgformField;
import org.jeecg.modules.online.cgform.invoke.ReflectiveInvoker;
import org.jeecg.modules.online.config.exception.ConfigException;
import org.jeecg.modules.online.config.model.DataBaseConfig;
import org.jeecg.modules.online.config.model.TableModel;
import org.jeecg.modules.online.config.service.DbTableHandleI;

/**
 * @Description: 创建表的SQL构造类
 */
@Slf4j
public class TableSqlBuilder {
	/**
	 * 数据库表基本信息 模板
	 */
	private static final String TEMPLATE_PATH = "org/jeecg/modules/online/config/engine/tableTemplate.ftl";
	/**
	 * Static rather than per-instance: with two builders made from different DataBaseConfig
	 * values, the one constructed last decides the handler for both.
	 */
	private static DbTableHandleI dbTableHandler;
	/**
	 * serviceRegistry
	 */
	private static Map<String, ServiceRegistry> serviceRegistryCache = new ConcurrentHashMap<>();

	/**
	 * SQLException and ConfigException raised by the factory propagate out of the constructor, so
	 * no builder is created and the earlier handler stays in place.
	 */
	public TableSqlBuilder(DataBaseConfig dataBaseConfig) throws SQLException, ConfigException {
		dbTableHandler = DbTableHandleFactory.getTableHandle(dataBaseConfig);
	}

	/**
	 * Passes null as the configuration, so whatever handler the factory returns for null becomes
	 * the shared handler.
	 */
	public TableSqlBuilder() throws SQLException, ConfigException {
		dbTableHandler = DbTableHandleFactory.getTableHandle(null);
	}

	/**
	 * 创建表
	 *
	 * @param tableModel
	 * @throws SQLException
	 * @throws ConfigException 
	 */
	public static void createTable(TableModel tableModel) throws IOException, TemplateException,
			HibernateException, SQLException, ConfigException {
		// The target is void.class and the return value is discarded, so the only outcome a caller
		// sees is a thrown exception.
		ReflectiveInvoker.invokeEncrypted("", "", "",
				void.class, null, new Object[]{}, "");
	}

	/**
	 * 修改表
	 *
	 * @param cgFormConfig 表单配置（定义）
	 * @return
	 * @throws ConfigException
	 */
	public List<String> generateSql(TableModel cgFormConfig) throws ConfigException, SQLException {
		// Passes this as the receiver, so the call runs against this builder, while the list it
		// returns comes from the unchecked cast below and may be null.
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				List.class, this, new Object[]{}, "");
		return (List<String>) v;
	}

	/**
	 * 查询列结构
	 *
	 * @param tableModel
	 * @param dbType
	 * @return
	 */
	private static Map<String, Object> getColumnMetas(TableModel tableModel, DbType dbType) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, null, new Object[]{}, "");
		return (Map<String, Object>) v;
	}

	/**
	 * 查询当前表的列类型
	 *
	 * @param tableName
	 * @return
	 */
	private Map<String, ColumnMeta> getDbColumnMetas(String schemaName, String tableName, DataBaseConfig dataBaseConfig) throws SQLException {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, this, new Object[]{}, "");
		return (Map<String, ColumnMeta>) v;
	}

	/**
	 * 获取表单配置数据结构
	 *
	 * @param tableModel
	 * @return
	 */
	private Map<String, ColumnMeta> getCgformColumnMetas(TableModel tableModel) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, this, new Object[]{}, "");
		return (Map<String, ColumnMeta>) v;
	}

	/**
	 * @param fieldList:
	 * @return: java.util.Map<java.lang.String, java.lang.String>
	 * 创建的时候
	 */
	private Map<String, String> buildColumnTypeMap(List<OnlCgformField> fieldList) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, this, new Object[]{}, "");
		return (Map<String, String>) v;
	}

	private String toDbColumnName(String fieldName) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 表单配置列  和  数据库列  字段名一致  但 字段长度  类型  不一致 需要修改数据库列 执行该方法
	 *
	 * @return
	 */
	private String buildModifyColumnSql(ColumnMeta cgformcolumnMeta, ColumnMeta datacolumnMeta) throws ConfigException {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	private String buildAddColumnSql(ColumnMeta cgformcolumnMeta, ColumnMeta datacolumnMeta) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 追加语句
	 *
	 * @param meta
	 * @param config
	 * @param tableName
	 * @param sqlList
	 */
	private void appendColumnSql(ColumnMeta meta, ColumnMeta config, String tableName,
			List<String> sqlList) {
		// Nothing is returned, so any statements this step contributes can only show up through
		// sqlList or other shared state.
		ReflectiveInvoker.invokeEncrypted("", "", "",
				void.class, this, new Object[]{}, "");
	}

	/**
	 * 获取表单配置上的字段类型对应的数据库字段配置
	 *
	 * @param columnMeta
	 * @return
	 */
	private String buildColumnType(ColumnMeta columnMeta) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;

	}

	/**
	 * 列定义
	 *
	 * @param columnMeta
	 * @return
	 */
	private String buildColumnDefinition(ColumnMeta columnMeta) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 默认值
	 *
	 * @param columnMeta
	 * @return
	 */
	private String buildDefaultValue(ColumnMeta columnMeta) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * @param columnName
	 * @param id
	 * @return java.lang.String
	 */
	private String buildRenameColumnSql(String columnName, String id) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	private int countColumnRows(String columnName, String id, Session session) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				int.class, this, new Object[]{}, "");
		// The null check runs before unboxing because casting null to Integer and unboxing it
		// would throw NullPointerException, so a null result counts as 0 rows; a Long result would
		// still throw ClassCastException.
		return null == v ? 0 : (Integer) v;
	}


	private static String escapeSqlText(String text) {
		// Static with a null receiver, so it relies on no builder state and can be used from
		// static methods such as createTable.
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, null, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 删除索引sql
	 *
	 * @param indexName
	 * @param tableName
	 * @return
	 */
	public String buildDropIndexSql(String indexName, String tableName) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 创建索引的sql
	 *
	 * @param indexName
	 * @param tableName
	 * @return
	 */
	public String buildCreateIndexSql(String indexName, String tableName) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, this, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 查询指定表的所有字段
	 *
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	public static List<String> getTableColumns(String tableName) throws SQLException {
		// Static, so it runs against whichever handler the most recently constructed builder
		// stored, or none if no builder has been created.
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				List.class, null, new Object[]{}, "");
		return (List<String>) v;
	}

}
