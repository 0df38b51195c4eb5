package org.jeecg.modules.system.service;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;

public interface ISysDictService {

    /** The text of the dictionary item with that value, or null. */
    String queryDictTextByKey(String code, String key);

    /** The items of the dictionary. */
    List<DictModel> getDictItems(String code);
}
