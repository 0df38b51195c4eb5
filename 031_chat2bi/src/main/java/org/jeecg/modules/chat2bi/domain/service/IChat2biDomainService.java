package org.jeecg.modules.chat2bi.domain.service;

import java.util.List;

import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

/**
 * 指标体系领域 Service
 */
public interface IChat2biDomainService {

    /** 分页查询 */
    MiniDaoPage<Chat2biDomain> pageList(Chat2biDomain query, int page, int rows,
                                        String saasMode, Integer tenantId, String createBy);

    /** 全量列表 */
    List<Chat2biDomain> listAll(String saasMode, Integer tenantId, String createBy);

    /** 可用列表 */
    List<Chat2biDomain> listEnabled(String saasMode, Integer tenantId, String createBy);

    /** 根据 ID 查询 */
    Chat2biDomain getById(String id);

    /** 新增 */
    Chat2biDomain save(Chat2biDomain domain);

    /** 编辑 */
    int edit(Chat2biDomain domain);

    /** 启用/停用 */
    int changeStatus(String id, String status);

    /**
     * 记录数据域来源（quick / upload / manual），描述不变。
     * 数据域不存在或更新失败时不报错、返回 false。
     */
    boolean markSource(String id, String source);

    /** 保存领域可见性 perm_json，返回影响行数。 */
    int savePerm(String id, String permJson);

    /** 删除领域，并级联删除其助手、数据表、主题和术语 */
    int removeById(String id);
}
