package org.jeecg.modules.jmreport.api.data;

import java.util.List;

import org.jeecg.modules.jmreport.api.vo.JimuSubmitData;
import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * [必要功能]数据保存，借助json和js实现数据修改保存
 */
public interface ISubmitHandler {

    /**
     * 查询一条 or 多条唯一键对应数据
     * 用于保存时，带入最新的数据修改，保持乐观锁
     * @param dataId
     * @return
     */
    Result<JimuSubmitData> queryByIds(List<String> dataId);

    /**
     * 数据保存
     * @param data
     * @return
     */
    Result<List<String>> doSubmit(JimuSubmitData data);
    /**
     * 重复校验，目前仅对控件的 编辑&新增
     * 查询单据编号是否存在，存在则返回False
     * @param field 主键id
     * @param value 单据编号
     * @param dataId 当前数据id
     * @return 返回false表示重复
     */
    default boolean repeatCheck(String field, String value, String dataId) {
        return true;
    }


}
