/*
 * Stores, edits and lists saved advanced queries for a form code, scoped to the logged-in user,
 * and leaves persistence to IDesformSuperQueryDao. The user is the Shiro subject's principal, cast
 * to LoginUser. Saving a new query, or marking one as selected, first calls clearSelected for that
 * code and user, so the dao can reset the user's earlier selection before the new state is
 * written. Update, rename and copy start from the stored record found by id and do nothing when
 * that id is not found.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListSuperQueryService;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("designFormListSuperQueryService")
public class DesignFormListSuperQueryServiceImpl implements IDesignFormListSuperQueryService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormListSuperQueryServiceImpl.class);

    @Autowired
    IDesformSuperQueryDao superQueryDao;

    @Override
    public String save(SuperQuery superQuery) {
        //判断用户信息是否为空
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Without a logged-in principal nothing is saved, and the caller gets null instead of an
        // id.
        if(user == null){
            logger.error("表单设计器操作高级查询数据，获取用户信息为空!");
            return null;
        }
        String username = user.getUsername();
        //清除已有的选中状态
        clearSelected(superQuery.getCode(),username);
        // The creator is always the session user, overriding any createBy sent with the request.
        superQuery.setCreateBy(username);
        return superQueryDao.save(superQuery);
    }

    @Override
    public void update(@NotNull SuperQuery superQuery) {
        SuperQuery superQueryDb = superQueryDao.findById(superQuery.getId());
        if (superQueryDb != null) {
            //逐个属性设置值
            superQueryDb.setTitle(superQuery.getTitle());
            // Only title, conditions, conditionsGroup and conditionType are copied over; selected,
            // createBy and other stored fields keep their database values.
            superQueryDb.setConditions(superQuery.getConditions());
            superQueryDb.setConditionsGroup(superQuery.getConditionsGroup());
            superQueryDb.setConditionType(superQuery.getConditionType());

            superQueryDao.update(superQueryDb);
        }
    }

    @Override
    public void remove(String superQueryId) {
        superQueryDao.removeById(superQueryId);
    }

    @Override
    public String copy(String superQueryId, String title) {
        SuperQuery superQueryDb = superQueryDao.findById(superQueryId);
        if (superQueryDb != null) {
            //判断用户信息是否为空
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if(user == null){
                logger.error("表单设计器操作高级查询数据，获取用户信息为空!");
                return null;
            }
            superQueryDb.setCreateBy(user.getUsername());
            //设置新名称
            superQueryDb.setTitle(title);
            // A fresh id makes save create a separate record instead of overwriting the source,
            // and the copy starts unselected so the current selection stays as it is.
            superQueryDb.setId(UUIDGenerator.generate());
            superQueryDb.setSelected(false);

            superQueryDao.save(superQueryDb);
            return superQueryDb.getId();
        }
        // Null also means the source id was not found.
        return null;
    }

    @Override
    public void rename(String superQueryId, String title) {
        SuperQuery superQueryDb = superQueryDao.findById(superQueryId);
        if (superQueryDb != null) {
            superQueryDb.setTitle(title);
            superQueryDao.update(superQueryDb);
        }
    }

    @Override
    public void updateSelected(SuperQuery superQuery) {
        String id = superQuery.getId();
        SuperQuery superQueryDb = superQueryDao.findById(id);
        if (superQueryDb != null) {
            // Selecting clears the others first; unselecting only changes this record.
            boolean select = superQuery.isSelected();
            if(select){
                //将该表单的其他高级查询的选中状态置为否
                LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                // The code comes from the incoming object, not from the stored record, and the
                // principal is not null-checked here.
                clearSelected(superQuery.getCode(),user.getUsername());
            }
            superQueryDb.setSelected(select);
            superQueryDao.update(superQueryDb);
        }

    }

    @Override
    public List<SuperQuery> queryList(String code) {
        //获取用户名
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Results are limited to queries created by the current user for this code.
        String username = user.getUsername();

        return superQueryDao.selectList(code, username);
    }

    @Override
    public void clearSelected(String code,String createBy) {
        superQueryDao.clearSelected(code,createBy);
    }
}
