/*
 * Reads the equipment rows of sys_zbgl through MyBatis-Plus and builds a department tree with
 * access-control terminals as leaves. sbglDetail finds a device by name, then loads the
 * comma-separated sub-device ids it stores through queryBySubDevicesIds. queryZnmjzk loads
 * departments from the department service by org-code prefix, puts their nodes in an
 * insertion-ordered map, hangs each terminal under a department in that map, and finally links
 * each department to its parent.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.entity.SysZbgl;
import org.jeecg.modules.system.mapper.SysZbglMapper;
import org.jeecg.modules.system.model.SysDepartTreeModel;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysZbglService;
import org.jeecg.modules.system.vo.SysZbglVO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysZbglServiceImpl extends ServiceImpl<SysZbglMapper, SysZbgl> implements ISysZbglService {

    @Autowired
    private ISysDepartService sysDepartService;

    @Override
    public IPage<SysZbgl> sbglPage(SysZbglVO query) {
        // The page number and size come from the query itself, 1 and 10 unless set, and the whole
        // query reaches the mapper as parameter q.
        return baseMapper.sbglPage(new Page<>(query.getPageNo(), query.getPageSize()), query);
    }

    @Override
    public SysZbgl sbglDetail(String sbmc) {
        // With false, getOne does not throw when several devices share the name; it returns the
        // first row, or null when none matches.
        SysZbgl sbgl = getOne(Wrappers.lambdaQuery(SysZbgl.class).eq(SysZbgl::getSbmc, sbmc), false);
        if (sbgl != null && StringUtils.isNotBlank(sbgl.getSubDevices())) {
            // The stored string is split on commas, so "a,b" loads the devices with primary keys a
            // and b; a blank string leaves the list unset.
            sbgl.setSubDevicesList(queryBySubDevicesIds(Arrays.asList(sbgl.getSubDevices().split(","))));
        }
        return sbgl;
    }

    @Override
    public List<SysZbgl> queryByDepartId(String departId, String sblb) {
        // The category condition is added only for a non-blank sblb, so a null or blank sblb lists
        // every device of the department.
        return list(Wrappers.lambdaQuery(SysZbgl.class).eq(SysZbgl::getDepartId, departId).eq(StringUtils.isNotBlank(sblb), SysZbgl::getSblb, sblb));
    }

    @Override
    public SysZbgl queryByIp(String ip) {
        // As in sbglDetail, a shared address yields the first matching device rather than an
        // error.
        return getOne(Wrappers.lambdaQuery(SysZbgl.class).eq(SysZbgl::getIp, ip), false);
    }

    @Override
    public List<SysZbgl> queryBySubDevicesIds(List<String> subDevicesIds) {
        // An empty id list returns a new empty list without any query.
        return subDevicesIds.isEmpty() ? new ArrayList<>() : listByIds(subDevicesIds);
    }

    @Override
    public List<SysDepartTreeModel> queryZnmjzk(String departCode) {
        // A likeRight match on departCode returns the department of that code and every department
        // whose code extends it. Ascending order keeps siblings and roots in code order, e.g. A01
        // before A01A01 before A02.
        List<SysDepart> departs = sysDepartService.list(new LambdaQueryWrapper<SysDepart>()
                .likeRight(SysDepart::getOrgCode, departCode).orderByAsc(SysDepart::getOrgCode));
        Map<String, SysDepartTreeModel> nodes = new LinkedHashMap<>();
        for (SysDepart depart : departs) {
            nodes.put(depart.getId(), node(depart.getId(), depart.getDepartName(), depart.getParentId(), depart.getOrgCode(), false));
        }
        // With no departments the device query is skipped, so no IN over an empty key set is
        // issued, and the result is an empty list.
        if (!nodes.isEmpty()) {
            // the access-control terminals carry a display type; each hangs under its department, else its site
            for (SysZbgl sbgl : list(Wrappers.lambdaQuery(SysZbgl.class).in(SysZbgl::getDepartId, nodes.keySet())
                    .isNotNull(SysZbgl::getMjZslx).ne(SysZbgl::getMjZslx, ""))) {
                // The fallback departId is always a key of nodes, because the query only returned
                // devices whose departId is in nodes.keySet(), so nodes.get never returns null
                // here.
                String parentId = nodes.containsKey(sbgl.getParentDepId()) ? sbgl.getParentDepId() : sbgl.getDepartId();
                // Terminals are added before departments are linked below, so in each department
                // the device leaves come before its sub-departments.
                nodes.get(parentId).getChildren().add(node(sbgl.getSId(), sbgl.getSbmc(), parentId, null, true));
            }
        }
        List<SysDepartTreeModel> roots = new ArrayList<>();
        for (SysDepartTreeModel node : nodes.values()) {
            SysDepartTreeModel parent = nodes.get(node.getParentId());
            // A department whose parent was not loaded becomes a root: the site of departCode, and
            // any other department whose parent lies outside the prefix.
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return roots;
    }

    /**
     * The id also fills key and value, so all three always match.
     */
    private static SysDepartTreeModel node(String id, String title, String parentId, String orgCode, boolean leaf) {
        SysDepartTreeModel node = new SysDepartTreeModel();
        node.setId(id);
        node.setKey(id);
        node.setValue(id);
        node.setTitle(title);
        node.setParentId(parentId);
        node.setOrgCode(orgCode);
        node.setLeaf(leaf);
        return node;
    }
}
