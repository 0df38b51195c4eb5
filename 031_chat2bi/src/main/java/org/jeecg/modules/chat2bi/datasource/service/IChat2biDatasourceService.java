package org.jeecg.modules.chat2bi.datasource.service;

import java.sql.Connection;
import java.util.List;

import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;

/**
 * 数据源服务：在 ChatBI 视角统一“列表 / 建连 / 录入”三类能力
 */
public interface IChat2biDatasourceService {

    List<Chat2biDatasource> listAll();

    /** 按 SaaS 模式、租户与用户名查询数据源 */
    List<Chat2biDatasource> listBySaas(String saasMode, Integer tenantId, String username);

    /** 取一个连接，调用方负责 close */
    Connection openConnection(String datasourceId) throws Exception;

    /** 轻量连通性测试，返回 null 表示成功 */
    String testConnection(String datasourceId);

    /** 按表单值在线测试，password 为空且传了 id 时回退用库中旧密码；返回 null 表示成功 */
    String testParams(Chat2biDatasource ds, String password);

    /** 新增 chat2bi 类型数据源，返回新主键 id */
    String save(Chat2biDatasource ds, String rawPassword, String operator, String tenantId);

    /** 更新 chat2bi 类型数据源；rawPassword 为空则保留原密码 */
    void update(Chat2biDatasource ds, String rawPassword, String operator);

    /** 删除 chat2bi 类型数据源；被数据域引用时抛 IllegalArgumentException 拒删 */
    void delete(String id);

    /**
     * 幂等确保"应用自身库（宿主 spring.datasource）"作为积木数据源可被「登记为积木数据源」转入获取。
     * 优先复用宿主已登记的数据源；没有才把宿主默认数据库本身作为积木数据源登记，返回数据源 id。
     */
    String ensureDefaultMirror(String operator, String tenantId);
}
