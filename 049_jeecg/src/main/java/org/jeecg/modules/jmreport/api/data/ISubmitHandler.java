package org.jeecg.modules.jmreport.api.data;

import java.util.List;

import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * 描述：多方表单保存-api
 *
 */
public interface ISubmitHandler {

    /**
     * 提交表单数据
     * @param dataList  数据集合
     * @return 保存后的记录id
     */
    Result<List<String>> doSubmit(SubmitData dataList);

    /**
     * 根据id查询已提交的数据
     * @param ids  记录id
     * @return 表单数据
     */
    Result<SubmitData> queryByIds(List<String> ids);

    /**
     * 验证唯一性
     * @param field  字段名
     * @param value  字段值
     * @param dataId  记录id
     * @return  true/false
     */
    default boolean repeatCheck(String field, String value, String dataId){
        // Without an override this returns true for every field, value and record id, so no value
        // is ever reported as a duplicate.
        return true;
    }
}
