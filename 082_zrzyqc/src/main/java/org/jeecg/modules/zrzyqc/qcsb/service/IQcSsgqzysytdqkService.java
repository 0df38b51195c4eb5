/*
 * Service contract for application-form records. Beyond the inherited IService CRUD, it passes id
 * updates, enterprise lookup and parcel insertion through to the mapper. It also adds sumList for
 * building statistics over a list of records.
 */
package org.jeecg.modules.zrzyqc.qcsb.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;

/**
 * @Description: 全程核查申请单模块
 */
public interface IQcSsgqzysytdqkService extends IService<QcSsgqzysytdqk> {

    public void upSfsb(String id);

    public void upSfsh(String id);

    public void upShjg(String id);

    QcQyxx selectQyxx(String username, String orgCode);

    void insertDkxx(HashMap<String,Object> map);

    /**
     * In the implementation, returns five maps in fixed order: the record count by usage mode,
     * area by region, count by land-use nature, area by usage mode, and count by file type.
     */
    List<Map<String, Double>> sumList(List<QcSsgqzysytdqk> list);
}
