/*
 * Declares form-setting calls keyed by a desform code. They list stored settings with or without
 * defaults, save one or a batch, and remove all settings for a code with a boolean result.
 */
package org.jeecg.modules.online.desform.mongo.service;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.DesformSetting;

/**
 * 表单设置
 *
 */
public interface IDesignFormSettingService {

    List<DesformSetting> listByDesformCode(String desformCode);

    List<DesformSetting> listWithDefault(String desformCode);

    DesformSetting saveOrUpdate(DesformSetting modal);

    List<DesformSetting> saveBatch(List<DesformSetting> list);

    boolean removeByDesformCode(String desformCode);

    /**
     *  查询权限名称和编码，并对应返回
     */
    List<String> queryAllowFuncByCode(String desformCode, String toolbar, String tableName, String tableType);
}
