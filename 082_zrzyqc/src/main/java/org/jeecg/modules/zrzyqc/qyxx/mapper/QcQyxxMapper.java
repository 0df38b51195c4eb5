/*
 * MyBatis-Plus mapper for QcQyxx, where BaseMapper supplies the generic CRUD. None of the extra
 * methods carries a SQL annotation, so each must match a mapped statement with the same id.
 * Twenty-three of them return a single String and six return rows as lists of maps. getPWDlog
 * returns an Integer, and upSfsb and updatePid return nothing.
 */
package org.jeecg.modules.zrzyqc.qyxx.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;

/**
 * @Description: 企业信息表
 */
public interface QcQyxxMapper extends BaseMapper<QcQyxx> {
    public String selectqyxx();

    public String yxdls();

    public String sbdksAdmin();

    public String sbdks(String name);

    public String tgsh(String name);

    public String wsh(String name);

    public String btgsh(String name);

    public String dqsbs(String username);

    public String cwth(String username);

    public String wshsl(String username);

    public String tgshAdmin();

    public String wshAdmin();

    public String btgshAdmin();

    public String wshslAdmin();

    public String shzsl(String username);

    public String shzslAdmin();

    public void upSfsb(String id);

    void updatePid(@Param("PARENT_ID") String PARENT_ID, @Param("ORG_CODE") String ORG_CODE);

    /**
     * The return type is a boxed Integer, so a query that finds no row comes back as null rather
     * than failing here.
     */
    Integer getPWDlog(String name);

	 public String selectdwxx();

    public String sydwyxdls();

    public String sydwsbdksAdmin();

    public String sydwtgshAdmin();

    public String sydwwshAdmin();

    public String sydwbtgshAdmin();

    public String sydwshzslAdmin();

    List<HashMap<String, Object>> sjyttjsz();

    List<HashMap<String, Object>> sjyttjss();

    List<HashMap<String, Object>> dtdktj(String orgCode);

    List<HashMap<String, Object>> ssdkmj();

    List<HashMap<String, Object>> szdkmj();

    List<HashMap<String, Object>> yjdwhz();
}
