/*
 * Service for LehuoFinanceItem on MyBatis-Plus IService with its own add, edit and delete calls;
 * deleting takes only the item id, not the entity.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoFinanceItem;

/**
 * @Description: lehuo_finance_item
 *
 */
public interface ILehuoFinanceItemService extends IService<LehuoFinanceItem> {
    void addItem(LehuoFinanceItem item);
    void editItem(LehuoFinanceItem item);

    void deleteItem(String itemId);
}
