package org.jeecg.modules.zrzyqc.qyxx.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.List;

import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;
import org.jeecg.modules.zrzyqc.qyxx.mapper.QcQyxxMapper;
import org.jeecg.modules.zrzyqc.qyxx.service.IQcQyxxService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 企业信息表
 */
@Service
public class QcQyxxServiceImpl extends ServiceImpl<QcQyxxMapper, QcQyxx> implements IQcQyxxService {

    /**
     * The methods below use this field rather than the inherited baseMapper.
     */
    @Autowired
    private QcQyxxMapper qcQyxxMapper;

    /**
     * Every method here forwards to the mapper method of the same name and returns its result
     * untouched. A null from a query that finds nothing therefore reaches the caller as null.
     */
    @Override
    public String selectqyxx() {
        String qy = qcQyxxMapper.selectqyxx();
        return qy;
    }

    @Override
    public String yxdls() {
        String qy = qcQyxxMapper.yxdls();
        return qy;
    }

    @Override
    public String sbdksAdmin() {
        String qy = qcQyxxMapper.sbdksAdmin();
        return qy;
    }

    @Override
    public String sbdks(String name) {
        String qy = qcQyxxMapper.sbdks(name);
        return qy;
    }

    @Override
    public String tgsh(String name) {
        String qy = qcQyxxMapper.tgsh(name);
        return qy;
    }

    @Override
    public String wsh(String name) {
        String qy = qcQyxxMapper.wsh(name);
        return qy;
    }

    @Override
    public String btgsh(String name) {
        String qy = qcQyxxMapper.btgsh(name);
        return qy;
    }

    @Override
    public String dqsbs(String username) {
        String qy = qcQyxxMapper.dqsbs(username);
        return qy;
    }
    @Override
    public String cwth(String username) {
        String qy = qcQyxxMapper.cwth(username);
        return qy;
    }

    @Override
    public String wshsl(String username) {
        String qy = qcQyxxMapper.wshsl(username);
        return qy;
    }

    @Override
    public String tgshAdmin() {
        String qy = qcQyxxMapper.tgshAdmin();
        return qy;
    }

    @Override
    public String wshAdmin() {
        String qy = qcQyxxMapper.wshAdmin();
        return qy;
    }

    @Override
    public String btgshAdmin() {
        String qy = qcQyxxMapper.btgshAdmin();
        return qy;
    }

    @Override
    public String wshslAdmin() {
        String qy = qcQyxxMapper.wshslAdmin();
        return qy;
    }

    @Override
    public String shzsl(String username) {
        String qy = qcQyxxMapper.shzsl(username);
        return qy;
    }

    @Override
    public String shzslAdmin() {
        String qy = qcQyxxMapper.shzslAdmin();
        return qy;
    }
    @Override
    public void upSfsb(String id) {
        // No existence check; the mapper runs for whatever id is given.
        qcQyxxMapper.upSfsb(id);
    }

    @Override
    public void updatePid(String PARENT_ID, String ORG_CODE) {
        // Argument order matters. Both are Strings, so a swapped call still compiles.
        qcQyxxMapper.updatePid(PARENT_ID,ORG_CODE);
    }

    @Override
    public Integer getPWDlog(String name) {
        // Null when the query finds nothing, so callers must check before unboxing.
        Integer PWD_log = qcQyxxMapper.getPWDlog(name);
        return PWD_log;
    }

    @Override
    public String selectdwxx() {
        String qy = qcQyxxMapper.selectdwxx();
        return qy;
    }

    @Override
    public String sydwyxdls() {
        String qy = qcQyxxMapper.sydwyxdls();
        return qy;
    }

    @Override
    public String sydwsbdksAdmin() {
        String qy = qcQyxxMapper.sydwsbdksAdmin();
        return qy;
    }

    @Override
    public String sydwtgshAdmin() {
        String qy = qcQyxxMapper.sydwtgshAdmin();
        return qy;
    }

    @Override
    public String sydwwshAdmin() {
        String qy = qcQyxxMapper.sydwwshAdmin();
        return qy;
    }

    @Override
    public String sydwbtgshAdmin() {
        String qy = qcQyxxMapper.sydwbtgshAdmin();
        return qy;
    }

    @Override
    public String sydwshzslAdmin() {
        String qy = qcQyxxMapper.sydwshzslAdmin();
        return qy;
    }


    @Override
    public List<HashMap<String, Object>> sjyttjsz() {
        // Rows are returned as the mapper built them; an empty list means no rows.
        List<HashMap<String, Object>> list = qcQyxxMapper.sjyttjsz();
        return list;
    }

    @Override
    public List<HashMap<String, Object>> sjyttjss() {
        List<HashMap<String, Object>> list = qcQyxxMapper.sjyttjss();
        return list;
    }

    @Override
    public List<HashMap<String, Object>> dtdktj(String orgCode) {
        // orgCode is passed through without validation.
        List<HashMap<String, Object>> list = qcQyxxMapper.dtdktj( orgCode );
        return list;
    }

    @Override
    public List<HashMap<String, Object>> ssdkmj() {
        List<HashMap<String, Object>> list = qcQyxxMapper.ssdkmj();
        return list;
    }

    @Override
    public List<HashMap<String, Object>> szdkmj() {
        List<HashMap<String, Object>> list = qcQyxxMapper.szdkmj();
        return list;
    }

    @Override
    public List<HashMap<String, Object>> yjdwhz() {
        List<HashMap<String, Object>> list = qcQyxxMapper.yjdwhz();
        return list;
    }
}
