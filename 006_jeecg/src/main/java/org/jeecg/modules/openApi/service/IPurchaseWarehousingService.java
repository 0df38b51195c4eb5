/*
 * Defines the purchase-receipt service. Its entry points are savaOne, savaTwo and savaThree, each
 * taking a list of row maps and a user name, and three saveMaterialIssueDoc variants that also
 * take a doc string and return a String. getMaxId is declared as well, and generic
 * PurchaseWarehousing CRUD comes from IService.
 */
package org.jeecg.modules.openApi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.PurchaseWarehousing;

public interface IPurchaseWarehousingService extends IService<PurchaseWarehousing> {

    // 通过缸号收货入库
    void savaOne(List<Map<String, Object>> materialIssueDocs,String userName);

    // 通过委外订单收货入库
    void savaTwo(List<Map<String, Object>> materialIssueDocs,String userName);

    // 通过物料收货入库
    void savaThree(List<Map<String, Object>> materialIssueDocs,String userName);

    // 生成ID
    String getMaxId(String id,String tableName);

    //保存到rdRecord11表中和rdrecords11表中
    String saveMaterialIssueDocOne(List<Map<String, Object>> materialIssueDoc,String userName,String doc);

    //保存到rdRecord11表中和rdrecords11表中
    String saveMaterialIssueDocTwo(List<Map<String, Object>> materialIssueDoc,String userName,String doc);

    //保存到rdRecord11表中和rdrecords11表中
    String saveMaterialIssueDocThree(List<Map<String, Object>> materialIssueDoc,String userName,String doc);

}
