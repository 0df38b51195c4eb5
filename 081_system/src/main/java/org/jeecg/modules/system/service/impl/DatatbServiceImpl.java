/*
 * Stores sync-run records, inserting a new id and updating an id already stored.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.system.entity.Datatb;
import org.jeecg.modules.system.mapper.DatatbMapper;
import org.jeecg.modules.system.service.IDatatbService;
import org.springframework.stereotype.Service;

@Service
public class DatatbServiceImpl extends ServiceImpl<DatatbMapper, Datatb> implements IDatatbService {

    @Override
    public void saveData(Datatb datatb) {
        // saveOrUpdate updates the row with this id when it exists, otherwise inserts it.
        saveOrUpdate(datatb);
    }
}
