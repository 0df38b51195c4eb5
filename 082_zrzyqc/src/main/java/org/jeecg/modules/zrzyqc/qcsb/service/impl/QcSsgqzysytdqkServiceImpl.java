/*
 * Implements the application-form service. Most methods pass straight through to the custom
 * mapper. sumList turns a list of records into five statistics maps, using the "xq" dictionary to
 * replace each record's region code with its display name before grouping.
 */
package org.jeecg.modules.zrzyqc.qcsb.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;
import org.jeecg.modules.zrzyqc.qcsb.mapper.QcSsgqzysytdqkMapper;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqkService;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 全程核查申请单模块
 */
@Service
public class QcSsgqzysytdqkServiceImpl extends ServiceImpl<QcSsgqzysytdqkMapper, QcSsgqzysytdqk> implements IQcSsgqzysytdqkService {

    /**
     * The custom mapper methods, such as upSfsb, selectQyxx and insertDkxx, are called through
     * this field.
     */
    @Autowired
    private QcSsgqzysytdqkMapper qcSsgqzysytdqkMapper;

    /**
     * Used only by sumList to read the "xq" dictionary.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void upSfsb(String id) {
        qcSsgqzysytdqkMapper.upSfsb(id);

    }

    @Override
    public void upSfsh(String id){

    }

    @Override
    public void upShjg(String id){

    }

    @Override
    public QcQyxx selectQyxx(String username, String orgCode) {
        return qcSsgqzysytdqkMapper.selectQyxx(username,orgCode);
    }

    @Override
    public void insertDkxx(HashMap<String, Object> map) {
        qcSsgqzysytdqkMapper.insertDkxx(map);
    }

    @Override
    public List<Map<String, Double>> sumList(List<QcSsgqzysytdqk> list) {
        // Dictionary values are compared with the first four characters of each record's xzqh
        // below.
        List<DictModel> xzqh = sysBaseAPI.getDictItems("xq");

        Double a = 0.00;
        List<Map<String,Double>> result = new ArrayList<>();
        Map<String, Double> map = new HashMap<String, Double>();
        Map<String, Double> xzqhMap = new HashMap<String, Double>();
        Map<String, Double> syxzMap = new HashMap<String, Double>();
        Map<String, Double> wjbhMap = new HashMap<String, Double>();
        //按独用、共用分组
        Map<String, List<QcSsgqzysytdqk>> collect = list.stream().collect(Collectors.groupingBy(QcSsgqzysytdqk::getSyqsyfs));
        for (String key : collect.keySet()) { //获取到每个key，然后通过map.get(key)获取values
            // Counts are stored as Double to fit the result type, e.g. three "独用" records → 3.0.
            map.put(key, Double.valueOf(collect.get(key).size()));
        }
        result.add(map);

        //按行政区划分组
        for (QcSsgqzysytdqk qcSsgqzysytdqk : list) {
            // This rewrites xzqh on the caller's own records to the dictionary text. A code
            // shorter than four characters throws StringIndexOutOfBoundsException. A code with no
            // match keeps its full original value, so passing the same list in again would group
            // by names, not codes.
            String qh = qcSsgqzysytdqk.getXzqh().substring(0,4);
            for (DictModel dictModel : xzqh) {
                if (qh.equals(dictModel.getValue())){
                    qcSsgqzysytdqk.setXzqh(dictModel.getText());
                }
            }
        }
        // Sums sjzytdmjM per region name, counting a null area as 0, e.g. rows of 1.5 and null in
        // one region give 1.5.
        Map<String, Double> xzqhByAreaCollect = list.stream()
                .collect(Collectors.groupingBy(QcSsgqzysytdqk::getXzqh, Collectors.summingDouble(row -> Optional.ofNullable(row.getSjzytdmjM()).orElse(0.00))));
        result.add(xzqhByAreaCollect);


        //按土地使用性质分组
        Map<String, List<QcSsgqzysytdqk>> syxzCollect = list.stream().collect(Collectors.groupingBy(QcSsgqzysytdqk::getTdsyxz));
        for (String key : syxzCollect.keySet()) { //获取到每个key，然后通过map.get(key)获取values
            syxzMap.put(key, Double.valueOf(syxzCollect.get(key).size()));
        }
        result.add(syxzMap);

        //按独用、共用统计面积
        Map<String, Double> syxzByAreaCollect = list.stream().collect(Collectors.groupingBy(QcSsgqzysytdqk::getSyqsyfs, Collectors.summingDouble(row -> Optional.ofNullable(row.getSjzytdmjM()).orElse(0.00))));
        result.add(syxzByAreaCollect);

        //按文件类型统计数量
        Map<String, Long> wjlxCollect = list.stream().collect(Collectors.groupingBy(QcSsgqzysytdqk::getWjlx, Collectors.counting()));
        for (String key : wjlxCollect.keySet()) { //获取到每个key，然后通过map.get(key)获取values
            wjbhMap.put(key, Double.valueOf(wjlxCollect.get(key)));
        }
        result.add(wjbhMap);

        // An empty input list still fetches the dictionary and returns five empty maps.
        return result;
    }


}
