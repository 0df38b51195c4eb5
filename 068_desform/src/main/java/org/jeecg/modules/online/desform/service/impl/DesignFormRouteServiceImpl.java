/*
 * Reads, saves and deletes design_form_route rows through MyBatis-Plus, keyed by form code for
 * lookup and bulk delete and by id for save.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Collection;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignFormRoute;
import org.jeecg.modules.online.desform.mapper.DesignFormRouteMapper;
import org.jeecg.modules.online.desform.service.IDesignFormRouteService;
import org.springframework.stereotype.Service;

/** The forms' routes: the last saved route of a form is its effective one. */
@Service("designFormRouteServiceImpl")
public class DesignFormRouteServiceImpl extends ServiceImpl<DesignFormRouteMapper, DesignFormRoute> implements IDesignFormRouteService {

    @Override
    public DesignFormRoute getEffectiveRoute(String desformCode) {
        LambdaQueryWrapper<DesignFormRoute> query = new LambdaQueryWrapper<>();
        query.eq(DesignFormRoute::getDesformCode, desformCode);
        // Rows are ranked by update time, then creation time, both newest first.
        query.orderByDesc(DesignFormRoute::getUpdateTime).orderByDesc(DesignFormRoute::getCreateTime);
        query.last("LIMIT 1");
        // With false, several matches raise no error: the one row LIMIT 1 leaves is returned, or
        // null if the code has none.
        return super.getOne(query, false);
    }

    @Override
    public boolean editById(DesignFormRoute designFormRoute) {
        // A blank id, or an id with no stored row, turns the edit into an insert; only an existing
        // row is updated.
        if (oConvertUtils.isEmpty(designFormRoute.getId()) || super.getById(designFormRoute.getId()) == null) {
            return super.save(designFormRoute);
        }
        return super.updateById(designFormRoute);
    }

    @Override
    public boolean removeByDesformCodes(Collection<String> codes) {
        // Nothing to delete counts as success and no delete statement is issued.
        if (codes == null || codes.isEmpty()) {
            return true;
        }
        return super.remove(new LambdaQueryWrapper<DesignFormRoute>().in(DesignFormRoute::getDesformCode, codes));
    }
}
