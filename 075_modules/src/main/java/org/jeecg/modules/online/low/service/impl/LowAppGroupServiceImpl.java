package org.jeecg.modules.online.low.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppGroup;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.mapper.LowAppGroupMapper;
import org.jeecg.modules.online.low.mapper.LowAppGroupRelationMapper;
import org.jeecg.modules.online.low.mapper.LowAppMapper;
import org.jeecg.modules.online.low.service.ILowAppGroupService;
import org.jeecg.modules.online.low.vo.AppTenant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Groups of low-code apps on the home page and the apps they hold, each with its order.
 */
@Service
public class LowAppGroupServiceImpl extends ServiceImpl<LowAppGroupMapper, LowAppGroup> implements ILowAppGroupService {

    @Autowired
    private LowAppGroupRelationMapper relationMapper;

    @Autowired
    private LowAppMapper lowAppMapper;

    /** A new group goes last. */
    @Override
    public void addGroup(LowAppGroup model) {
        model.setOrderNum((int) count() + 1);
        save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteGroup(String groupId) {
        relationMapper.delete(new LambdaQueryWrapper<LowAppGroupRelation>().eq(LowAppGroupRelation::getGroupId, groupId));
        removeById(groupId);
    }

    /** The groups in their order, each with its apps in theirs ("groups"), and the apps of no group ("apps"). */
    @Override
    public Map<String, Object> queryAppList(Integer type) {
        List<LowAppGroup> groups = list(new LambdaQueryWrapper<LowAppGroup>().orderByAsc(LowAppGroup::getOrderNum));
        List<LowApp> apps = lowAppMapper.selectList(new LambdaQueryWrapper<LowApp>().eq(LowApp::getDelFlag, CommonConstant.DEL_FLAG_0));
        Map<String, LowApp> appById = new HashMap<>();
        apps.forEach(app -> appById.put(app.getId(), app));
        JSONArray groupList = new JSONArray();
        for (LowAppGroup group : groups) {
            List<LowApp> groupApps = new ArrayList<>();
            for (LowAppGroupRelation relation : relations(group.getId())) {
                LowApp app = appById.remove(relation.getAppId());
                if (app != null) {
                    groupApps.add(app);
                }
            }
            JSONObject item = (JSONObject) JSONObject.toJSON(group);
            item.put("appList", groupApps);
            groupList.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("groups", groupList);
        result.put("apps", new ArrayList<>(appById.values()));
        return result;
    }

    private List<LowAppGroupRelation> relations(String groupId) {
        return relationMapper.selectList(new LambdaQueryWrapper<LowAppGroupRelation>().eq(LowAppGroupRelation::getGroupId, groupId)
                .orderByAsc(LowAppGroupRelation::getOrderNum));
    }

    /** Puts the app last into the group; an app already in the group stays where it is. */
    @Override
    public void addRelation(LowAppGroupRelation model) {
        List<LowAppGroupRelation> relations = relations(model.getGroupId());
        if (relations.stream().anyMatch(r -> r.getAppId().equals(model.getAppId()))) {
            return;
        }
        model.setOrderNum(relations.size() + 1);
        relationMapper.insert(model);
    }

    @Override
    public void removeRelation(LowAppGroupRelation model) {
        relationMapper.delete(new LambdaQueryWrapper<LowAppGroupRelation>().eq(LowAppGroupRelation::getGroupId, model.getGroupId())
                .eq(LowAppGroupRelation::getAppId, model.getAppId()));
    }

    /** Takes the app out of every group. */
    @Override
    public void deleteAppGroup(String appId) {
        relationMapper.delete(new LambdaQueryWrapper<LowAppGroupRelation>().eq(LowAppGroupRelation::getAppId, appId));
    }

    /** The starred apps, in their star order. */
    @Override
    public List<LowApp> queryStarAppList(String lowAppId) {
        return lowAppMapper.selectList(new LambdaQueryWrapper<LowApp>().eq(LowApp::getStarStatus, 1).eq(LowApp::getDelFlag, CommonConstant.DEL_FLAG_0)
                .orderByAsc(LowApp::getStarOrderNum));
    }

    /** param: appId and groupIds, the groups the app is to be in from now on. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetAppGroup(JSONObject param) {
        String appId = param.getString("appId");
        deleteAppGroup(appId);
        JSONArray groupIds = param.getJSONArray("groupIds");
        if (groupIds != null) {
            for (int i = 0; i < groupIds.size(); i++) {
                addRelation(new LowAppGroupRelation().setGroupId(groupIds.getString(i)).setAppId(appId));
            }
        }
    }

    /** The tenant's apps, for the way back to the home page. */
    @Override
    public List<AppTenant> queryBack2IndexData(Integer tenantId) {
        AppTenant tenant = new AppTenant();
        tenant.setId(tenantId);
        tenant.setAppList(lowAppMapper.selectList(new LambdaQueryWrapper<LowApp>().eq(LowApp::getTenantId, tenantId)
                .eq(LowApp::getDelFlag, CommonConstant.DEL_FLAG_0).orderByAsc(LowApp::getOrderNum)));
        List<AppTenant> list = new ArrayList<>();
        list.add(tenant);
        return list;
    }

    /** Stars the app, or takes the star away; a starred app goes last among the starred ones. */
    @Override
    public void updateAppStar(Integer tenantId, String appId) {
        LowApp app = lowAppMapper.selectById(appId);
        if (app == null) {
            return;
        }
        if (Integer.valueOf(1).equals(app.getStarStatus())) {
            lowAppMapper.updateAppStar(0, appId);
        } else {
            lowAppMapper.updateAppStar(1, appId);
            lowAppMapper.updateStarOrderNum(queryStarAppList(null).size(), appId);
        }
    }

    /** param: ids, the groups in their new order. */
    @Override
    public void resetGroupOrderNum(JSONObject param) {
        JSONArray ids = param.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            updateById(new LowAppGroup().setId(ids.getString(i)).setOrderNum(i + 1));
        }
    }

    /** params: groupId and appIds, the group's apps in their new order. */
    @Override
    public void resetGroupAppOrderNum(JSONObject params, String lowAppId) {
        String groupId = params.getString("groupId");
        JSONArray appIds = params.getJSONArray("appIds");
        for (int i = 0; i < appIds.size(); i++) {
            lowAppMapper.resetGroupAppOrderNum(groupId, appIds.getString(i), i + 1);
        }
    }
}
