/*
 * Spring bean that implements IQcQyxxService by passing each custom method straight to
 * QcQyxxMapper with the same arguments and returning its result untouched. Inherited ServiceImpl
 * methods cover the generic CRUD. No validation, caching or transaction boundary sits here. Null
 * handling, parameter checks and the shape of an empty result are left to the mapped SQL and the
 * callers: null for a single value, an empty list for the map queries.
 */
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
     * Injected by field. ServiceImpl also holds its own baseMapper of the same type, which the
     * inherited CRUD methods use, while the custom methods below go through this field.
     */
    @Autowired
    private QcQyxxMapper qcQyxxMapper;

    @Override
    public String selectqyxx() {
        return qcQyxxMapper.selectqyxx();
    }

    @Override
    public String yxdls() {
        return qcQyxxMapper.yxdls();
    }

    @Override
    public String sbdksAdmin() {
        return qcQyxxMapper.sbdksAdmin();
    }

    @Override
    public String sbdks(String name) {
        // The name is passed as-is, so a null or empty name reaches the SQL unchanged and the
        // statement decides what it matches.
        return qcQyxxMapper.sbdks(name);
    }

    @Override
    public String tgsh(String name) {
        return qcQyxxMapper.tgsh(name);
    }

    @Override
    public String wsh(String name) {
        return qcQyxxMapper.wsh(name);
    }

    @Override
    public String btgsh(String name) {
        return qcQyxxMapper.btgsh(name);
    }

    @Override
    public String dqsbs(String username) {
        return qcQyxxMapper.dqsbs(username);
    }
    @Override
    public String cwth(String username) {
        return qcQyxxMapper.cwth(username);
    }

    @Override
    public String wshsl(String username) {
        return qcQyxxMapper.wshsl(username);
    }

    @Override
    public String tgshAdmin() {
        return qcQyxxMapper.tgshAdmin();
    }

    @Override
    public String wshAdmin() {
        return qcQyxxMapper.wshAdmin();
    }

    @Override
    public String btgshAdmin() {
        return qcQyxxMapper.btgshAdmin();
    }

    @Override
    public String wshslAdmin() {
        return qcQyxxMapper.wshslAdmin();
    }

    @Override
    public String shzsl(String username) {
        return qcQyxxMapper.shzsl(username);
    }

    @Override
    public String shzslAdmin() {
        return qcQyxxMapper.shzslAdmin();
    }
    @Override
    public void upSfsb(String id) {
        // Nothing comes back, not even an affected-row count, so a caller cannot tell from here
        // whether any record had this id.
        qcQyxxMapper.upSfsb(id);
    }

    @Override
    public void updatePid(String PARENT_ID, String ORG_CODE) {
        // The arguments are forwarded in the order the mapper declares them, PARENT_ID first and
        // then ORG_CODE.
        qcQyxxMapper.updatePid(PARENT_ID,ORG_CODE);
    }

    @Override
    public Integer getPWDlog(String name) {
        // This may be null when the query yields no row, and auto-unboxing the result into an int
        // at a call site would then throw NullPointerException.
        return qcQyxxMapper.getPWDlog(name);
    }

    @Override
    public String selectdwxx() {
        return qcQyxxMapper.selectdwxx();
    }

    @Override
    public String sydwyxdls() {
        return qcQyxxMapper.sydwyxdls();
    }

    @Override
    public String sydwsbdksAdmin() {
        return qcQyxxMapper.sydwsbdksAdmin();
    }

    @Override
    public String sydwtgshAdmin() {
        return qcQyxxMapper.sydwtgshAdmin();
    }

    @Override
    public String sydwwshAdmin() {
        return qcQyxxMapper.sydwwshAdmin();
    }

    @Override
    public String sydwbtgshAdmin() {
        return qcQyxxMapper.sydwbtgshAdmin();
    }

    @Override
    public String sydwshzslAdmin() {
        return qcQyxxMapper.sydwshzslAdmin();
    }


    @Override
    public List<HashMap<String, Object>> sjyttjsz() {
        return qcQyxxMapper.sjyttjsz();
    }

    @Override
    public List<HashMap<String, Object>> sjyttjss() {
        return qcQyxxMapper.sjyttjss();
    }

    @Override
    public List<HashMap<String, Object>> dtdktj(String orgCode) {
        // dtdktj is the only list query that takes an argument. orgCode is forwarded unchanged, so
        // a null orgCode reaches the SQL as null.
        return qcQyxxMapper.dtdktj( orgCode );
    }

    @Override
    public List<HashMap<String, Object>> ssdkmj() {
        return qcQyxxMapper.ssdkmj();
    }

    @Override
    public List<HashMap<String, Object>> szdkmj() {
        return qcQyxxMapper.szdkmj();
    }

    @Override
    public List<HashMap<String, Object>> yjdwhz() {
        return qcQyxxMapper.yjdwhz();
    }
}
