package org.jeecg.modules.online.desform.datafactory.inter.dao;

import java.util.List;

import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;

/**
 * Read-only access to the buttons configured for one form, looked up by form code.
 */
public interface IDesformButtonDao {

    /**
     * 查询按钮列表
     * @param formCode 表单code
     * @return 按钮列表
     */
    List<ButtonInfo> selectList(String formCode);
}
