package org.jeecg.modules.openApi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.PurchaseWarehousing;

/**
 * Each sava method takes the rows of one query segment, with one map per row keyed by column name.
 */
public interface IPurchaseWarehousingService extends IService<PurchaseWarehousing> {

    /**
     * 处理第一段SQL
     * @param resultOne
     */
    public void savaOne(List<Map<String, Object>> resultOne);
    /**
     * 处理第二段SQL
     * @param resultTwo
     */
    public void savaTwo(List<Map<String, Object>> resultTwo);
    /**
     * 处理第三段SQL
     * @param resultThree
     */
    public void savaThree(List<Map<String, Object>> resultThree);

    /**
     * 获取主表MAX_ID
     * @param maxPK
     * @param tableMain
     * @return
     */
    public String getMaxId(String maxPK, String tableMain);
}
