package org.jeecg.modules.online.desform.datafactory.inter.dao;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;

/**
 * Form data storage. The caller's assignment target decides T, so a target type that does not
 * match the backend's condition type fails only at runtime.
 */
public interface IDesformDataDao {
    /**
     * 表单数据入库
     * @param dataTable 数据表名称
     * @param designFormData 表单数据
     * @return 是否成功
     */
    boolean insert(String dataTable, DesignFormData designFormData);

    /**
     * 获取查询条件，主要由列表视图和高级查询条件生成
     * @param designForm
     * @param superQuery 高级查询条件解析后数据
     * @param listView 列表视图配置
     * @param param 查询参数，用于权限控制、子表数组数据查询等
     * @param <T> SQL数据库和MongoDB查询条件的类型不同，这里做泛型处理
     * @return 查询条件，可以是Where查询条件或SQL语句
     */
    <T> T generateConditions(DesignForm designForm, DesformSuperQueryGroup superQuery,
                                    ListViewModel listView, DesformExtentdParam param);
}
