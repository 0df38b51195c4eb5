/*
 * Stores, edits, copies and lists saved advanced-query definitions for the current user. Each
 * record is keyed by a form code and a creator username. That username is always read from the
 * Shiro subject's principal. Saving, and selecting a record, first call clearSelected for the same
 * form code and user, and only then write the record. queryList hands the DAO the same code and
 * username pair.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 表单设计器列表管理高级查询接口实现类
 */
@Slf4j
@Service("designFormListSuperQueryService")
public class DesignFormListSuperQueryServiceImpl implements IDesignFormListSuperQueryService {

    @Autowired
    IDesformSuperQueryDao superQueryDao;

    @Override
    public String  save(SuperQuery superQuery) {
        // No logged-in principal means nothing is saved and the caller gets null instead of an id.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser == null) {
            log.error("表单设计器操作高级查询数据，获取用户信息为空!");
            return null;
        }
        String username = sysUser.getUsername();
        // 根据用户名及表单配置，清除选择状态
        clearSelected(superQuery.getCode(), username);
        // createBy is the same username passed to clearSelected and later to queryList, so the
        // record belongs to this user's list for the form code.
        superQuery.setCreateBy(username);
        superQuery.setCreateTime(new Date());
        // The returned id is whatever the DAO's save produces.
        return superQueryDao.save(superQuery);
    }

    @Override
    public void update(@NotNull SuperQuery superQuery) {
        // 按id查询
        SuperQuery data = superQueryDao.findById(superQuery.getId());
        // An unknown id is silently ignored. Only the title and the three condition fields are
        // taken from the input, so the stored creator, form code and selected flag stay unchanged.
        if (data != null) {
            data.setTitle(superQuery.getTitle());
            data.setConditions(superQuery.getConditions());
            data.setConditionsGroup(superQuery.getConditionsGroup());
            data.setConditionType(superQuery.getConditionType());
            superQueryDao.update(data);
        }
    }

    @Override
    public void remove(String id) {
        superQueryDao.removeById(id);
    }

    @Override
    public String copy(String id, String title) {
        // An unknown id returns null. Otherwise the loaded record itself is modified and saved
        // again as a copy.
        SuperQuery data = superQueryDao.findById(id);
        if (data != null) {
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (sysUser == null) {
                log.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return null;
            }
            String username = sysUser.getUsername();
            data.setCreateBy(username);
            data.setTitle(title);
            // Nulling the id lets the DAO store the copy as a new record instead of overwriting
            // the source. The returned id is whatever data holds after save.
            data.setId(null);
            // 复制时selected默认为false
            data.setSelected(false);
            superQueryDao.save(data);
            return data.getId();
        }
        return null;
    }

    @Override
    public void rename(String id, String title) {
        SuperQuery data = superQueryDao.findById(id);
        if (data != null) {
            data.setTitle(title);
            superQueryDao.update(data);
        }
    }


    @Override
    public void updateSelected(SuperQuery superQuery) {
        String id = superQuery.getId();
        SuperQuery data = superQueryDao.findById(id);
        if (data != null) {
            // Both the flag and the form code come from the request object, not the stored record.
            // When the flag is true, the user's other selections for that code are cleared before
            // this one is set.
            boolean selected = superQuery.isSelected();
            if (selected) {
                // 获取表单编码
                String code = superQuery.getCode();
                // 获取用户
                LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                String username = sysUser.getUsername();
                // 根据用户名及表单配置，清除选择状态
                clearSelected(code, username);
            }
            // When the flag is false, only this record is unset and nothing else is cleared.
            data.setSelected(selected);
            superQueryDao.update(data);
        }
    }

    @Override
    public void clearSelected(String code, String createBy) {
        superQueryDao.clearSelected(code, createBy);
    }

    @Override
    public List<SuperQuery> queryList(String code) {
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String username = sysUser.getUsername();
        // The list is limited to the current user's username for the given form code.
        return superQueryDao.selectList(code, username);
    }
}
