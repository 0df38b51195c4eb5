package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.system.entity.Datatb;

public interface IDatatbService extends IService<Datatb> {

    /** Records a sync run; a later run under the same id replaces it. */
    void saveData(Datatb datatb);
}
