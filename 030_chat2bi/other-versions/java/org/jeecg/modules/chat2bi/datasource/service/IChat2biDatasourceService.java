package org.jeecg.modules.chat2bi.datasource.service;

import java.sql.Connection;
import java.util.List;

import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;

/**
 * 数据源管理 — 读写积木 JimuDataSource。
 * 密码通过内置 {@link org.jeecg.modules.chat2bi.common.JimuPwdCrypto} 加解密。
 */
public interface IChat2biDatasourceService {

    /** 列出全部数据源 */
    List<Chat2biDatasource> listAll();

    /** 按租户模式、租户与创建人列出数据源 */
    List<Chat2biDatasource> listBySaas(String saasMode, Integer tenantId, String createBy);

    /** 打开数据源的 JDBC 连接（仅 JDBC 类型） */
    Connection openConnection(String datasourceId) throws Exception;

    /** 测试数据源连通性：null=成功，否则为错误信息 */
    String testConnection(String datasourceId);

    /** 测试尚未保存的数据源参数 */
    String testParams(Chat2biDatasource ds, String password);

    /** 新增数据源，返回数据源 id */
    String save(Chat2biDatasource ds, String rawPassword, String operator, String tenantId);

    /** 修改数据源；数据源类型（JDBC/MongoDB）不能修改 */
    void update(Chat2biDatasource ds, String rawPassword, String operator);

    /** 删除数据源（仅 type='chat2bi'）；若被数据域引用则拒绝 */
    void delete(String id);

    /**
     * 幂等确保"应用自身库（宿主 spring.datasource）"作为积木数据源可被「登记为积木数据源」转入获取。
     * 优先复用宿主已登记的数据源；没有才把宿主默认数据库本身作为积木数据源登记，返回数据源 id。
     */
    String ensureDefaultMirror(String operator, String tenantId);
}
