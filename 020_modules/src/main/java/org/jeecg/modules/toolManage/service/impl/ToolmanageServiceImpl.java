/*
 * Keeps Toolmanage rows as a parent/child tree. Each row stores its parent id, with "0" marking
 * top-level rows, and a hasChild flag that records whether any row points to it. Adding, moving
 * and deleting nodes keep that flag in step: the parent of a new or moved node is flagged, and
 * updateOldParentNode clears the flag when the departing node was the last child. Deletion first
 * expands the id into its whole subtree through queryTreeChildIds and getTreeChildIds. Reads
 * either walk upward with getTreeRoot to collect root rows or hand a one-level child lookup to the
 * mapper.
 */
package org.jeecg.modules.toolManage.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.toolManage.entity.Toolmanage;
import org.jeecg.modules.toolManage.mapper.ToolmanageMapper;
import org.jeecg.modules.toolManage.service.IToolmanageService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ToolmanageServiceImpl extends ServiceImpl<ToolmanageMapper, Toolmanage> implements IToolmanageService {

    /**
     * Inserts the node as a leaf. An empty pid makes it a top-level node. Otherwise the parent
     * row, if found, is flagged as having children before the insert. A pid that names no row
     * still inserts the node with that pid unchanged.
     */
    @Override
    public void addToolmanage(Toolmanage toolmanage) {
        //新增时设置hasChild为0
        toolmanage.setHasChild(IToolmanageService.NOCHILD);
        if (oConvertUtils.isEmpty(toolmanage.getPid())) {
            toolmanage.setPid(IToolmanageService.ROOT_PID_VALUE);
        } else {
            //如果当前节点父ID不为空 则设置父节点的hasChildren 为1
            Toolmanage parent = baseMapper.selectById(toolmanage.getPid());
            // Skips the write when the parent is already flagged.
            if (parent != null && !"1".equals(parent.getHasChild())) {
                parent.setHasChild("1");
                baseMapper.updateById(parent);
            }
        }
        baseMapper.insert(toolmanage);
    }

    /**
     * 修改节点
     *
     * @param toolmanage
     */
    @Override
    public void updateToolmanage(Toolmanage toolmanage) {
        // Loads the stored row so the old parent can be compared with the incoming one. An unknown
        // id throws before anything is written.
        Toolmanage entity = this.getById(toolmanage.getId());
        if (entity == null) {
            throw new JeecgBootException("\u672a\u627e\u5230\u5bf9\u5e94\u5b9e\u4f53");
        }
        String old_pid = entity.getPid();
        String new_pid = toolmanage.getPid();
        // Only a change of parent touches hasChild flags. The old parent is checked while this
        // node still points to it, so a count of one there means it was the only child. Example:
        // moving B out from under A, where B is A's sole child, counts one row with pid A and
        // clears A's flag.
        if (!old_pid.equals(new_pid)) {
            updateOldParentNode(old_pid);
            if (oConvertUtils.isEmpty(new_pid)) {
                toolmanage.setPid(IToolmanageService.ROOT_PID_VALUE);
            }
            // A new non-root parent is flagged through the custom status statement rather than
            // being loaded and saved.
            if (!IToolmanageService.ROOT_PID_VALUE.equals(toolmanage.getPid())) {
                baseMapper.updateTreeNodeStatus(toolmanage.getPid(), IToolmanageService.HASCHILD);
            }
        }
        // The incoming object is written, so a pid replaced with the root value above is what gets
        // stored.
        baseMapper.updateById(toolmanage);
    }

    /**
     * 删除节点数据
     *
     * @param id
     * @throws JeecgBootException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteToolmanage(String id) throws JeecgBootException {
        //查询选中节点下所有子节点一并删除
        id = this.queryTreeChildIds(id);
        // queryTreeChildIds returns the given id followed by all its descendant ids, joined by
        // commas, so a comma past index zero means there is more than one row to delete.
        if (id.indexOf(",") > 0) {
            StringBuffer sb = new StringBuffer();
            String[] idArr = id.split(",");
            for (String idVal : idArr) {
                if (idVal != null) {
                    Toolmanage toolmanage = this.getById(idVal);
                    String pidVal = toolmanage.getPid();
                    //查询同级节点的数量
                    List<Toolmanage> dataList = baseMapper.selectList(new QueryWrapper<Toolmanage>().eq("pid", pidVal).notIn("id", Arrays.asList(idArr)));
                    // Records a parent whose children all fall inside the delete set, if that
                    // parent is not itself being deleted and is not yet recorded. Example:
                    // deleting X with children Y and Z gives [X, Y, Z]. X's parent P, with no
                    // other child, is recorded. X, the parent of Y and Z, is skipped because it
                    // goes too.
                    if((dataList == null || dataList.size() == 0) && !Arrays.asList(idArr).contains(pidVal) && !sb.toString().contains(pidVal)) {
                        sb.append(pidVal).append(",");
                    }
                }
            }
            // Rows are removed in one batch before the recorded parents are checked, so those
            // parents count zero children and lose their flag.
            baseMapper.deleteBatchIds(Arrays.asList(idArr));
            String[] pidArr = sb.toString().split(",");
            for (String pid : pidArr) {
                this.updateOldParentNode(pid);
            }
        } else {
            // Single-row path: the parent is checked before the delete, while this row still
            // counts as its child, which is why one remaining child is enough to clear the flag.
            Toolmanage toolmanage = this.getById(id);
            if(toolmanage==null) {
                throw new JeecgBootException("\u672a\u627e\u5230\u5bf9\u5e94\u5b9e\u4f53");
            }
            updateOldParentNode(toolmanage.getPid());
            baseMapper.deleteById(id);
        }
    }

    /**
     * Runs the caller's query and returns the top-level ancestor of each match. A match whose pid
     * is null or "0" is returned as is. Duplicates are dropped through List.contains, that is,
     * through the entity's equals.
     */
    @Override
    public List<Toolmanage> queryTreeListNoPage(QueryWrapper<Toolmanage> queryWrapper) {
        List<Toolmanage> dataList = baseMapper.selectList(queryWrapper);
        List<Toolmanage> mapList = new ArrayList<>();
        for (Toolmanage data : dataList) {
            String pidVal = data.getPid();
            //递归查询出数据的根节点
            if (pidVal != null && !"0".equals(pidVal)) {
                // A chain that reaches a missing row yields null, and such a match adds nothing.
                Toolmanage rootVal = getTreeRoot(pidVal);
                if (rootVal != null && !mapList.contains(rootVal)) {
                    mapList.add(rootVal);
                }
            } else {
                if (!mapList.contains(data)) {
                    mapList.add(data);
                }
            }
        }
        return mapList;
    }

    /**
     * Resolves parentCode to a parent id and returns that parent's direct children as tree
     * options. An empty code returns the top level.
     */
    @Override
    public List<SelectTreeModel> queryListByCode(String parentCode) {
        String pid = ROOT_PID_VALUE;
        if (oConvertUtils.isNotEmpty(parentCode)) {
            LambdaQueryWrapper<Toolmanage> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(Toolmanage::getId, parentCode);
            List<Toolmanage> list = baseMapper.selectList(queryWrapper);
            // The table keeps no code apart from the id, so the code names at most one row, whose
            // id becomes the parent to load. No match throws.
            if(list==null || list.size() ==0) {
                throw new JeecgBootException("\u8be5\u7f16\u7801\u3010"+parentCode+"\u3011\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u5b9e!");
            }
            if(list.size()>1) {
                throw new JeecgBootException("\u8be5\u7f16\u7801\u3010"+parentCode+"\u3011\u5b58\u5728\u591a\u4e2a\uff0c\u8bf7\u6838\u5b9e!");
            }
            pid = list.get(0).getId();
        }
        // The filter map is passed as null, so no extra conditions apply.
        return baseMapper.queryListByPid(pid,null);
    }

    /**
     * Same one-level lookup without the existence check: an empty pid falls back to the root
     * value, and any other pid goes straight to the mapper.
     */
    @Override
    public List<SelectTreeModel> queryListByPid(String pid) {
        if(oConvertUtils.isEmpty(pid)) {
            pid = ROOT_PID_VALUE;
        }
        return baseMapper.queryListByPid(pid,null);
    }

    @Override
    public List<Toolmanage> queryByUser(String username) {
        return baseMapper.queryByUser(username);
    }

    /**
     * 根据所传pid查询旧的父级节点的子节点并修改相应状态值
     * @param pid
     */
    private void updateOldParentNode(String pid) {
        // The root value is not a stored row, so it is never given a flag.
        if(!IToolmanageService.ROOT_PID_VALUE.equals(pid)) {
            Long count = baseMapper.selectCount(new QueryWrapper<Toolmanage>().eq("pid", pid));
            // Callers run this either while the departing node is still counted or after its rows
            // are deleted, so at most one remaining child means the parent becomes a leaf. A null
            // count is treated the same way.
            if(count==null || count<=1) {
                baseMapper.updateTreeNodeStatus(pid, IToolmanageService.NOCHILD);
            }
        }
    }

    /**
     * 根据id查询所有子节点id
     * @param ids
     * @return
     */
    private String queryTreeChildIds(String ids) {
        //获取id数组
        String[] idArr = ids.split(",");
        // Builds a comma-joined list of each given id followed by its descendants. An id is
        // skipped when the buffer text already contains it.
        StringBuffer sb = new StringBuffer();
        for (String pidVal : idArr) {
            if(pidVal != null && !sb.toString().contains(pidVal)) {
                if(sb.toString().length()>0) {
                    sb.append(",");
                }
                sb.append(pidVal);
                getTreeChildIds(pidVal,sb);
            }
        }
        return sb.toString();
    }

    /**
     * 递归收集子节点id
     * @param pidVal
     * @param sb
     * @return
     */
    private StringBuffer getTreeChildIds(String pidVal,StringBuffer sb) {
        // Appends each row whose pid equals pidVal and then recurses into it, so ids come out
        // depth-first. Example: for A with children B and C, and D under B, the buffer becomes
        // A,B,D,C.
        List<Toolmanage> dataList = baseMapper.selectList(new QueryWrapper<Toolmanage>().eq("pid", pidVal));
        if(dataList !=null && dataList.size()>0) {
            for (Toolmanage tree : dataList) {
                if(!sb.toString().contains(tree.getId())) {
                    sb.append(",").append(tree.getId());
                }
                getTreeChildIds(tree.getId(),sb);
            }
        }
        return sb;
    }

    /**
     * 根据id递归查询，获取树的根节点部分
     *
     * @param pidVal
     * @return
     */
    private Toolmanage getTreeRoot(String pidVal) {
        // Follows pid links upward, one select per level, until it reaches a row whose pid is "0"
        // or a missing row. It returns that row, or null.
        Toolmanage data = baseMapper.selectById(pidVal);
        if (data != null && !"0".equals(data.getPid())) {
            return getTreeRoot(data.getPid());
        } else {
            return data;
        }
    }
}
