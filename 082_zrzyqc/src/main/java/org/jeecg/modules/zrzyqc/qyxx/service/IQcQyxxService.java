/*
 * Service contract over QcQyxx that mirrors QcQyxxMapper one for one. IService supplies the
 * generic CRUD, and every custom method has a mapper method with the same name and parameter
 * types. updatePid drops the @Param annotations because they only matter at the mapper layer.
 * Adding a statement therefore means changing the mapper, this interface and QcQyxxServiceImpl
 * together.
 */
package org.jeecg.modules.zrzyqc.qyxx.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.HashMap;
import java.util.List;

import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;

/**
 * @Description: 企业信息表
 */

public interface IQcQyxxService extends IService<QcQyxx> {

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

    /**
     * Both arguments are Strings, so swapping PARENT_ID and ORG_CODE still compiles but binds each
     * value to the wrong placeholder.
     */
    void updatePid(String PARENT_ID, String ORG_CODE);

    Integer getPWDlog(String name);

public String selectdwxx();

    public String sydwyxdls();

    public String sydwsbdksAdmin();

    public String sydwtgshAdmin();

    public String sydwwshAdmin();

    public String sydwbtgshAdmin();

    public String sydwshzslAdmin();

    List<HashMap<String, Object>> sjyttjsz();

    List<HashMap<String, Object>> dtdktj(String orgCode);

    List<HashMap<String, Object>> sjyttjss();

    List<HashMap<String, Object>> ssdkmj();

    List<HashMap<String, Object>> szdkmj();

    List<HashMap<String, Object>> yjdwhz();
}
