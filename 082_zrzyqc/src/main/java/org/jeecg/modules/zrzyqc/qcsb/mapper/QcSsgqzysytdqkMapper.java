/*
 * MyBatis-Plus mapper for application-form records: BaseMapper supplies the CRUD, and the extra
 * methods are bound to SQL statements by method name. Three of them take a record id and return
 * nothing. selectQyxx binds its two arguments as the named parameters username and orgCode.
 */
package org.jeecg.modules.zrzyqc.qcsb.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.HashMap;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;

/**
 * @Description: 全程核查申请单
 */
public interface QcSsgqzysytdqkMapper extends BaseMapper<QcSsgqzysytdqk> {

    public void upSfsb(String id);

    public void upSfsh(String id);

    public void upShjg(String id);

    /**
     * 根据用户名和机构编码查询企业信息
     * @param username 用户名
     * @param orgCode 机构编码
     * @return 企业信息
     */
    QcQyxx selectQyxx(@Param(value = "username") String username,@Param(value = "orgCode") String orgCode);

    /**
     * 将地块信息插入证明地块信息
     * @param map 地块信息
     */
    void insertDkxx(HashMap<String,Object> map);
}
