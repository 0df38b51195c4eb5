/*
 * Contract for reading the dataset items of one main record by its id.
 */
package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.entity.OnlDragDatasetItem;

/**
 * 描述： IOnlDragDatasetItemService
 *
 */
public interface IOnlDragDatasetItemService {

    List<OnlDragDatasetItem> selectByMainId(String mainId);
}
