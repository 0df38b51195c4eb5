package org.jeecg.modules.chat2bi.datasource.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDsSetting;

/**
 * 数据源安全设置业务接口。
 */
public interface IChat2biDsSettingService {

    /** 取某数据源的屏蔽清单 */
    List<String> getExcludeRules(String datasourceId);

    /** 取全部数据源的屏蔽清单（按数据源 id 分组） */
    Map<String, List<String>> allExcludeRules();

    /** 新增或更新某数据源的屏蔽清单 */
    Chat2biDsSetting saveExcludeRules(String datasourceId, List<String> rules, String userId, Integer tenantId);
}
