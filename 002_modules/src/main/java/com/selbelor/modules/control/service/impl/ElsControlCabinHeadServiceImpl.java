/*
 * Thin service over the cabin-head mapper: add inserts, delete and deleteBatch remove by id, and
 * edit behaves as an upsert.
 */
package com.selbelor.modules.control.service.impl;

import com.selbelor.common.system.base.service.impl.BaseServiceImpl;
import com.selbelor.modules.control.entity.ElsControlCabinHead;
import com.selbelor.modules.control.mapper.ElsControlCabinHeadMapper;
import com.selbelor.modules.control.service.ElsControlCabinHeadService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ElsControlCabinHeadServiceImpl extends BaseServiceImpl<ElsControlCabinHeadMapper, ElsControlCabinHead> implements ElsControlCabinHeadService {


    @Override
    public void add(ElsControlCabinHead elsControlCabinHead) {
        this.baseMapper.insert(elsControlCabinHead);
    }

    @Override
    public void edit(ElsControlCabinHead elsControlCabinHead) {
        // updateById reports the affected row count. A count of 0 means no record has this id, so
        // the entity is inserted instead, and edit can create a record that does not yet exist.
        int row = this.baseMapper.updateById(elsControlCabinHead);
        if (row == 0) {
            this.baseMapper.insert(elsControlCabinHead);
        }
    }

    @Override
    public void delete(String id) {
        this.baseMapper.deleteById(id);
    }

    @Override
    public void deleteBatch(List<String> ids) {
        this.baseMapper.deleteBatchIds(ids);
    }

}
