package com.selbelor.modules.control.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.control.entity.ElsControlCabinHead;

import java.util.List;

/** 驾驶舱 */
public interface ElsControlCabinHeadService extends IService<ElsControlCabinHead> {

    void add(ElsControlCabinHead elsControlCabinHead);

    /** Updates the cabin, or adds it when no row has its id. */
    void edit(ElsControlCabinHead elsControlCabinHead);

    void delete(String id);

    void deleteBatch(List<String> ids);
}
