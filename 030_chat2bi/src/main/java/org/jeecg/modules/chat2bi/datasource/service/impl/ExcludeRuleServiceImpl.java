/*
 * Reads and writes each datasource's excluded-table rules, stored as one joined string per
 * datasource row and converted to and from a list by TableRules. Reads treat a
 * BadSqlGrammarException from the DAO as "no rules" and return empty results, while a save turns
 * it into QuickScopeException with code 500 and TABLE_MISSING_MSG. In both cases, the shared
 * static warned flag lets the missing-table warning be logged at most once while the class stays
 * loaded. Saving looks up the existing row and then inserts or updates it, inside a synchronized
 * method.
 */
package org.jeecg.modules.chat2bi.datasource.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biIdWorker;
import org.jeecg.modules.chat2bi.datasource.guard.TableRules;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biDsSettingDao;
import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDsSetting;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDsSettingService;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService.QuickScopeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Service;

/**
 * 数据源排除表规则 service（{@code chat2bi_ds_setting.exclude_rules}）。
 * <p>
 * 设置表缺失或结构不对时，读取按"无排除规则"处理，保存时报带操作指引的错误。
 */
@Slf4j
@Service("chat2biDsSettingServiceImpl")
public class ExcludeRuleServiceImpl implements IChat2biDsSettingService {

    /** 排除表规则所需表/字段不存在时的统一操作指引（告警与保存报错共用）。 */
    static final String TABLE_MISSING_MSG = "排除表规则需要的 chat2bi_ds_setting 表不存在或结构不对，"
            + "请先执行 Chat2BI 的数据库升级脚本（V20261122_1__chat2bi_ds_setting.sql）";

    /** 告警只打一次，避免刷屏。 */
    private static final AtomicBoolean warned = new AtomicBoolean();

    @Autowired
    private Chat2biDsSettingDao dao;

    @Override
    public List<String> getExcludeRules(String datasourceId) {
        // A null or blank id returns a fresh empty list without touching the DAO.
        if (datasourceId == null || datasourceId.trim().isEmpty()){
            return new ArrayList<>();
        }
        Chat2biDsSetting s;
        try {
            // The id is trimmed before lookup, so " ds1 " finds the row stored for "ds1".
            s = dao.getByDatasource(datasourceId.trim());
        } catch (BadSqlGrammarException e) {
            warnSetupTableMissing(e);
            return new ArrayList<>();
        }
        // A missing row and a stored string that yields no rules both give an empty list.
        return s == null ? new ArrayList<>() : TableRules.parseRulesLenient(s.getExcludeRules());
    }

    @Override
    public Map<String, List<String>> allExcludeRules() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<Chat2biDsSetting> all;
        try {
            all = dao.listAll();
        } catch (BadSqlGrammarException e) {
            warnSetupTableMissing(e);
            return out;
        }
        if (all != null){
            for (Chat2biDsSetting s : all){
                List<String> rules = TableRules.parseRulesLenient(s.getExcludeRules());
                // Rows without a datasource id, or whose rules parse to an empty list, are left
                // out. A later row with the same id replaces an earlier one in the map.
                if (s.getDatasourceId() != null && !rules.isEmpty()){
                    out.put(s.getDatasourceId(), rules);
                }
            }
        }
        return out;
    }

    @Override
    public synchronized Chat2biDsSetting saveExcludeRules(String datasourceId, List<String> excludeRules,
                                                          String username, Integer tenantId) {
        // The synchronized lookup-then-write keeps two concurrent saves on this service instance
        // from both seeing no row and both inserting.
        Date now = new Date();
        Chat2biDsSetting s = new Chat2biDsSetting();
        s.setDatasourceId(datasourceId);
        s.setExcludeRules(TableRules.joinRules(excludeRules));
        s.setUpdateBy(username);
        s.setUpdateTime(now);
        Chat2biDsSetting exist;
        try {
            exist = dao.getByDatasource(datasourceId);
        } catch (BadSqlGrammarException e) {
            // 设置表不可用：以 500 抛出带操作指引的错误
            warnSetupTableMissing(e);
            // The warning is logged, at most once, before the exception reaches the caller.
            throw new QuickScopeException(500, TABLE_MISSING_MSG);
        }
        if (exist == null){
            // A new id, the creator, the create time and the tenant id are set only when
            // inserting; an update leaves them as stored.
            s.setId(Chat2biIdWorker.nextIdStr());
            s.setCreateBy(username);
            s.setCreateTime(now);
            s.setTenantId(tenantId);
            dao.insert(s);
        } else {
            // s carries no id when updateRules runs; the existing row's id is copied onto it
            // afterwards, so the returned object matches the stored row.
            dao.updateRules(s);
            s.setId(exist.getId());
        }
        return s;
    }

    /**
     * 设置表缺失/结构不对时的告警（只打一次），附底层异常信息。
     */
    private static void warnSetupTableMissing(BadSqlGrammarException e) {
        // compareAndSet lets exactly one caller, even under concurrent calls, flip the flag and
        // write the warning.
        if (warned.compareAndSet(false, true)) {
            log.warn("[chat2bi] {}；排除表规则暂按未配置处理（{}）", TABLE_MISSING_MSG, e.getMostSpecificCause().getMessage());
        }
    }
}
