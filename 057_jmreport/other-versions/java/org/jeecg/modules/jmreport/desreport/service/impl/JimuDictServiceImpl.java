/*
 * Manages report dictionaries and their items over two DAOs, with two read paths cached through
 * Spring's cache abstraction. Item lists by code, and one item's text by code and key, hit the
 * database only on a cache miss; the remaining methods delegate directly. A dictionary can be
 * removed logically by setting its delete flag, or physically, which removes the dictionary row
 * and then its items.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.List;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * @Description: 字典
 **/
@Service("jimuDictServiceImpl")
public class JimuDictServiceImpl implements IJimuReportDictService {

    private final static Logger logger = LoggerFactory.getLogger(JimuDictServiceImpl.class);

    @Autowired
    private JimuReportDictDao reportDictDao;

    @Autowired
    private JimuReportDictItemDao reportDictItemDao;

    /**
     * 根据字典编码查询字典项，结果为空时不缓存
     * @param code
     * @param username
     */
    @Override
    @Cacheable(value = {"jmreport:cache:dict"}, key = "#code", unless="#result == null || #result.size()==0")
    public List<JmDictModel> queryDictItemsByCode(String code, String username) {
        // The cache key is the code alone, so the username argument does not separate entries: two
        // users asking for the same code share one cached list. Null or empty lists are not
        // stored, so this log line and the query repeat on every call until the code has items.
        logger.info("无缓存dictCache的时候调用这里！");
        return reportDictDao.queryDictItemsByCode(code);
    }

    /**
     * 从 code, key 字典数据库读取 dict_txt
     * @param code
     * @param key
     */
    @Override
    @Cacheable(value = {"jmreport:cache:dictTxt"}, key = "#code+':'+#key", unless="#result == null")
    public String queryDictTextByKey(String code, String key){
        // Entries are keyed as code, colon, key; for example code sex with key 1 gives sex:1. A
        // null text is not cached, so a key with no text is queried again on every call.
        logger.info("无缓存dictText的时候调用这里！");
        return reportDictDao.queryDictTextByKey(code, key);
    }

    /**
     * 通过编码得到数量
     * @param dictCode
     */
    @Override
    public Integer getDictCount(String dictCode){
        return reportDictDao.getDictCount(dictCode);
    }

    /**
     * 通过编码得到数量
     * @param dictCode
     */
    @Override
    public Integer getEditDictCount(String dictCode,String id){
        return reportDictDao.getEditDictCount(dictCode,id);
    }

    @Override
    public List<JimuReportDict> queryDeleteList(String username) {
        return reportDictDao.queryDeleteList(username);
    }

    @Override
    public int updateDictDelFlag(Integer delFlag, String id) {
        return reportDictDao.updateDictDelFlag(delFlag,id);
    }

    @Override
    public void deleteOneDictPhysically(String id) {
        reportDictDao.deleteById(id);
        // Items are removed by their dictionary id after the dictionary row itself, as two
        // separate DAO calls.
        reportDictItemDao.deleteByDictId(id);
    }

    /**
     * @Description:  列表查询分页
     * @param reportDict
     * @param pageNo
     * @param pageSize
     */
    @Override
    public JmPage<JimuReportDict> queryPageList(JimuReportDict reportDict, Integer pageNo, Integer pageSize) {
        return (JmPage<JimuReportDict>) PageConverter.toJmPage(reportDictDao.getAll(reportDict,pageNo,pageSize));
    }

    /**
     * @Description:  保存
     * @param reportDict
     */
    @Override
    public void save(JimuReportDict reportDict) {
        //通过雪花算法生成主键ID
        reportDict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        // Any id the caller set has been replaced, so this method only inserts.
        this.reportDictDao.insert(reportDict);
    }

    /**
     * @Description:  根据id查询
     * @param id
     */
    @Override
    public JimuReportDict getById(String id) {
        return this.reportDictDao.get(id);
    }

    /**
     *  根据id更新
     * @param reportDict
     */
    @Override
    public Integer updateById(JimuReportDict reportDict) {
        return this.reportDictDao.update(reportDict);
    }

    @Override
    public void updateDelFlagByIds(String ids) {
        this.reportDictDao.updateDelFlagByIds(ids);
    }

}
