package org.jeecg.modules.online.low.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.mapper.LowAppMenuMapper;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.jeecg.modules.online.low.vo.LowAppMenuVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The menu of a low-code app: groups (type "group") holding form, dashboard and other menus,
 * each ordered by orderNum (1, 2, ...) within its group. A deleted menu stays in the recycle bin
 * (del_flag 1) until it is restored or removed for good.
 */
@Service
public class LowAppMenuServiceImpl extends ServiceImpl<LowAppMenuMapper, LowAppMenu> implements ILowAppMenuService {

    private static final String GROUP = "group";

    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

    /** The app's menus as a tree: the top menus in order, each group with its children in order. */
    @Override
    public List<LowAppMenuVo> listAndChildren(String appId) {
        List<LowAppMenu> menus = list(new LambdaQueryWrapper<LowAppMenu>().eq(LowAppMenu::getAppId, appId).orderByAsc(LowAppMenu::getOrderNum));
        Map<String, LowAppMenuVo> byId = new HashMap<>();
        menus.forEach(menu -> byId.put(menu.getId(), new LowAppMenuVo(menu)));
        List<LowAppMenuVo> top = new ArrayList<>();
        for (LowAppMenu menu : menus) {
            LowAppMenuVo vo = byId.get(menu.getId());
            LowAppMenuVo parent = oConvertUtils.isEmpty(menu.getParentId()) ? null : byId.get(menu.getParentId());
            if (parent == null) {
                top.add(vo);
            } else {
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(vo);
            }
        }
        return top;
    }

    private LambdaQueryWrapper<LowAppMenu> inGroup(String appId, String groupId) {
        LambdaQueryWrapper<LowAppMenu> query = new LambdaQueryWrapper<LowAppMenu>().eq(LowAppMenu::getAppId, appId);
        if (oConvertUtils.isEmpty(groupId)) {
            query.and(q -> q.isNull(LowAppMenu::getParentId).or().eq(LowAppMenu::getParentId, ""));
        } else {
            query.eq(LowAppMenu::getParentId, groupId);
        }
        return query;
    }

    /** One past the highest order of the group's menus (1 for an empty group). */
    @Override
    public int calcOrderNum(String appId, String groupId) {
        int max = 0;
        for (LowAppMenu menu : list(inGroup(appId, groupId))) {
            if (menu.getOrderNum() != null && menu.getOrderNum() > max) {
                max = menu.getOrderNum();
            }
        }
        return max + 1;
    }

    /** A new menu goes last into its group. */
    @Override
    public boolean saveMenu(LowAppMenu model) {
        model.setOrderNum(calcOrderNum(model.getAppId(), model.getParentId()));
        return save(model);
    }

    /** The menu goes last into the group it names; the menus after it in its old group move up. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean moveToGroup(LowAppMenu lowMenu) {
        LowAppMenu stored = getById(lowMenu.getId());
        if (stored == null) {
            return false;
        }
        baseMapper.otherOrderNumMinus(stored.getAppId(), stored.getParentId(), orderOf(stored));
        stored.setParentId(lowMenu.getParentId());
        stored.setOrderNum(calcOrderNum(stored.getAppId(), lowMenu.getParentId()));
        return updateById(stored);
    }

    private static int orderOf(LowAppMenu menu) {
        return menu.getOrderNum() == null ? 0 : menu.getOrderNum();
    }

    @Override
    public boolean orderToUp(LowAppMenu lowMenu) {
        return swapWith(lowMenu, orderOf(lowMenu) - 1);
    }

    @Override
    public boolean orderToDown(LowAppMenu lowMenu) {
        return swapWith(lowMenu, orderOf(lowMenu) + 1);
    }

    /** Swaps the menu with the one of its group at the given order; false if there is none. */
    private boolean swapWith(LowAppMenu menu, int order) {
        LowAppMenu other = getOne(inGroup(menu.getAppId(), menu.getParentId()).eq(LowAppMenu::getOrderNum, order), false);
        if (other == null) {
            return false;
        }
        other.setOrderNum(menu.getOrderNum());
        menu.setOrderNum(order);
        return updateById(other) && updateById(menu);
    }

    /** The app's menu of a form, by the form's id or code (any app when lowAppId is empty). */
    @Override
    public LowAppMenu queryMenuByDesformIdOrCode(String lowAppId, String designFormId, String designFormCode) {
        LambdaQueryWrapper<LowAppMenu> query = new LambdaQueryWrapper<LowAppMenu>()
                .eq(oConvertUtils.isNotEmpty(lowAppId), LowAppMenu::getAppId, lowAppId)
                .and(q -> q.eq(oConvertUtils.isNotEmpty(designFormId), LowAppMenu::getMenuUrl, designFormId)
                        .or().eq(oConvertUtils.isNotEmpty(designFormCode), LowAppMenu::getMenuUrl, designFormCode)
                        .or().eq(oConvertUtils.isNotEmpty(designFormCode), LowAppMenu::getDesformCode, designFormCode));
        return getOne(query.last("limit 1"), false);
    }

    @Override
    public List<LowAppMenu> queryLogicDeleted(String lowAppId) {
        return queryLogicDeleted(new LambdaQueryWrapper<LowAppMenu>().eq(LowAppMenu::getAppId, lowAppId));
    }

    @Override
    public List<LowAppMenu> queryLogicDeleted(LambdaQueryWrapper<LowAppMenu> wrapper) {
        return baseMapper.selectLogicDeleted(wrapper);
    }

    /** Takes the menus out of the recycle bin with the given values (such as their app). */
    @Override
    public boolean revertLogicDeleted(List<String> ids, LowAppMenu lowAppMenu) {
        lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        return baseMapper.revertLogicDeleted(lowAppMenu, new LambdaQueryWrapper<LowAppMenu>().in(LowAppMenu::getId, ids)) > 0;
    }

    @Override
    public boolean removeLogicDeleted(List<String> ids) {
        return baseMapper.deleteLogicDeleted(new LambdaQueryWrapper<LowAppMenu>().in(LowAppMenu::getId, ids)) > 0;
    }

    /** Deletes the recycled menus the wrapper finds for good. */
    @Override
    public boolean forceRemove(LambdaQueryWrapper<LowAppMenu> queryWrapper) {
        return baseMapper.deleteLogicDeleted(queryWrapper) > 0;
    }

    @Override
    public boolean forceRemoveByDesformId(List<String> designFormIdList) {
        return baseMapper.deleteLogicDeletedByDesformId(designFormIdList) > 0;
    }

    /** The app's first group: every menu of the app without a group goes into it, in its order. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createFirstGroup(LowAppMenu lowAppMenu) {
        List<LowAppMenu> loose = list(inGroup(lowAppMenu.getAppId(), null).orderByAsc(LowAppMenu::getOrderNum));
        lowAppMenu.setType(GROUP);
        lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        lowAppMenu.setParentId(null);
        lowAppMenu.setOrderNum(1);
        save(lowAppMenu);
        for (LowAppMenu menu : loose) {
            menu.setParentId(lowAppMenu.getId());
            updateById(menu);
        }
    }

    /** Moves the group's menus last into the target group, then deletes the group. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteGroup(String groupId, String targetGroupId) {
        LowAppMenu group = getById(groupId);
        if (group == null) {
            return;
        }
        int order = calcOrderNum(group.getAppId(), targetGroupId);
        for (LowAppMenu menu : list(inGroup(group.getAppId(), groupId).orderByAsc(LowAppMenu::getOrderNum))) {
            menu.setParentId(targetGroupId);
            menu.setOrderNum(order++);
            updateById(menu);
        }
        baseMapper.otherOrderNumMinus(group.getAppId(), group.getParentId(), orderOf(group));
        baseMapper.deleteAppMenuById(groupId);
    }

    /** model: id, parentId (the group it goes to) and orderNum (its place there). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeOrder(JSONObject model) {
        LowAppMenu menu = getById(model.getString("id"));
        if (menu == null) {
            return;
        }
        baseMapper.otherOrderNumMinus(menu.getAppId(), menu.getParentId(), orderOf(menu));
        String parentId = model.getString("parentId");
        int orderNum = model.getIntValue("orderNum");
        for (LowAppMenu other : list(inGroup(menu.getAppId(), parentId).ge(LowAppMenu::getOrderNum, orderNum).ne(LowAppMenu::getId, menu.getId()))) {
            other.setOrderNum(orderOf(other) + 1);
            updateById(other);
        }
        menu.setParentId(parentId);
        menu.setOrderNum(orderNum);
        updateById(menu);
    }

    /** Puts the menu into the recycle bin; the menus after it in its group move up. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMenu(String id) {
        LowAppMenu menu = getById(id);
        if (menu == null) {
            return;
        }
        removeById(id);
        baseMapper.otherOrderNumMinus(menu.getAppId(), menu.getParentId(), orderOf(menu));
    }

    /** Changes the menu; a form or dashboard menu's new name goes to its form or page too. */
    @Override
    public void updateMenu(LowAppMenu model) {
        updateById(model);
        LowAppMenu menu = getById(model.getId());
        if (menu != null && oConvertUtils.isNotEmpty(model.getMenuName())) {
            if ("desform".equals(menu.getType()) || "form".equals(menu.getType())) {
                baseMapper.updateDesignFormName(menu, "form".equals(menu.getType()));
            } else if ("drag".equals(menu.getType())) {
                baseMapper.updateDragName(menu);
            }
        }
    }

    /** Copies each form menu with its form (through the form designer), last into the same group. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void copyMenu(String ids) {
        for (String id : ids.split(",")) {
            LowAppMenu menu = getById(id);
            if (menu == null) {
                continue;
            }
            boolean idForm = "form".equals(menu.getType());
            LowAppCopyMenu copy = new LowAppCopyMenu(menu.getMenuUrl(), "app");
            copy.setAppId(menu.getAppId());
            copy.setIdForm(idForm);
            LowAppCopyMenu copied = desformBaseApi.copyDesignForm(copy);
            menu.clearDefaultField();
            menu.setMenuUrl(idForm ? copied.getNewFormId() : copied.getNewFormCode());
            if (idForm) {
                menu.setDesformCode(copied.getNewFormCode());
            }
            saveMenu(menu);
        }
    }

    /** Moves the menu with its form or page last into the group (parentId) of another app (appId). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void moveMenu2App(LowAppMenu lowAppMenu) {
        lowAppMenu.setOrderNum(calcOrderNum(lowAppMenu.getAppId(), lowAppMenu.getParentId()));
        baseMapper.moveMenu2App(lowAppMenu);
        if ("drag".equals(lowAppMenu.getType())) {
            baseMapper.updateDragAppId(lowAppMenu);
        } else if (oConvertUtils.isNotEmpty(lowAppMenu.getDesformCode()) || "desform".equals(lowAppMenu.getType())) {
            String code = oConvertUtils.isNotEmpty(lowAppMenu.getDesformCode()) ? lowAppMenu.getDesformCode() : lowAppMenu.getMenuUrl();
            baseMapper.updateDesignFormAppId(lowAppMenu.getAppId(), code);
        }
    }
}
