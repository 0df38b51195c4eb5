/*
 * Serves the drag component library stored through OnlDragCompDao as a tree of groups and
 * components linked by parentId, with "0" as the root parent. It offers paging, insert, an update
 * with a name-duplicate check, and a delete that refuses rows with children. It also builds a full
 * nested tree with hutool's TreeUtil, lists one level at a time with each node's leaf state, and
 * searches by keyword. The private hasChild and duplicate checks each issue their own DAO count
 * before a write.
 */
package org.jeecg.modules.drag.service.a;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;
import cn.hutool.core.lang.tree.TreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragCompDao;
import org.jeecg.modules.drag.e.j;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragCompServiceImpl")
public class OnlDragCompServiceImpl implements IOnlDragCompService {

    @Autowired
    private OnlDragCompDao onlDragCompDao;

    @Override
    public DragPage<OnlDragComp> pageList(OnlDragComp onlDragComp, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragComp> onlDragComps =  onlDragCompDao.getPageList(onlDragComp, pageNo, pageSize);
        return new DragPage<>(onlDragComps);
    }

    @Override
    public void addOnlComp(OnlDragComp onlDragComp) {
        onlDragCompDao.insert(onlDragComp);
    }

    @Override
    public Result deleteOnlComp(String id) {
        // A row with any child is never deleted; the error Result is returned before any delete is
        // issued.
        if(this.hasChild(id)){
            return Result.error("删除失败,该分组包含子组件");
        }
        int effectedRows = onlDragCompDao.deleteById(id);
        // Zero affected rows, for example an id that no longer exists, yields an error Result
        // instead of success.
        return effectedRows > 0 ? Result.OK("删除成功") : Result.error("删除失败");
    }

    @Override
    public Result updateOnlComp(OnlDragComp onlDragComp) {
        // The name check runs with isUpdate true; on a duplicate the row is left unchanged.
        if(this.isCompNameDuplicate(onlDragComp,true)){
            return Result.error("组件名称已存在");
        }
        int effectedRows = onlDragCompDao.update(onlDragComp);
        return effectedRows > 0 ? Result.OK("修改成功") : Result.error("更新失败");
    }

    @Override
    public List<Tree<String>> treeList(String excludeComp) {
        String[] excludeComp1 = new String[0];
        // A null or empty excludeComp leaves the exclusion array empty; otherwise it is split on
        // commas, so "a,b" gives two entries.
        if(ObjectUtils.isNotEmpty(excludeComp)){
            excludeComp1 = excludeComp.split(",");
        }
        List<OnlDragComp> onlDragComps = onlDragCompDao.getTreeList(excludeComp1,"1");
        // TreeUtil nests each item under the item whose id equals its parentId, starting from
        // items whose parentId is "0"; compType, compConfig and icon ride along as extra node
        // keys.
        return TreeUtil.build(onlDragComps, "0", new TreeNodeConfig(), (item, tree) -> {
            tree.setId(item.getId());
            tree.setParentId(item.getParentId());
            tree.setName(item.getCompName());
            tree.put("compType", item.getCompType());
            tree.put("compConfig", item.getCompConfig());
            tree.put("icon", item.getIcon());
        });
    }


    @Override
    public List<OnlDragCompTreeVo> queryTreeListByPid(String parentId, String ids) {
        List<OnlDragComp> onlDragComps = null;
        // When j.d accepts ids, those comma-separated ids are loaded directly and parentId is
        // ignored; otherwise the children of parentId are listed, or those of "0" when j.c holds
        // for parentId.
        if(j.d(ids)) {
            String[] codeArr = ids.split(",");
            onlDragComps = onlDragCompDao.getByIds(codeArr);
        }else{
            if (j.c(parentId)){
                onlDragComps = onlDragCompDao.getChildList("0");
            }else{
                onlDragComps = onlDragCompDao.getChildList(parentId);
            }
        }
        List<OnlDragCompTreeVo> treeVos = new ArrayList<>();
        for (int i = 0; i < onlDragComps.size(); i++) {
            OnlDragComp onlDragComp  = onlDragComps.get(i);
            OnlDragCompTreeVo onlDragCompTreeVo = new OnlDragCompTreeVo(onlDragComp);
            onlDragCompTreeVo.setKey(onlDragCompTreeVo.getKey());
            // Each returned node costs one extra hasChild count; one or more children sets leaf to
            // false, none sets it to true.
            Integer count = onlDragCompDao.hasChild(onlDragComp.getId());
            if (count> 0){
                onlDragCompTreeVo.setLeaf(false);
            }else{
                onlDragCompTreeVo.setLeaf(true);
            }
            treeVos.add(onlDragCompTreeVo);
        }
        return treeVos;
    }

    @Override
    public List<OnlDragCompTreeVo> searchByKeyWord(String keyWord) {
        List<OnlDragCompTreeVo> onlDragCompTreeVos =new ArrayList<OnlDragCompTreeVo>();
        List<OnlDragComp> onlDragCompVos = null;
        // The keyword is wrapped in % on both sides, so "bar" is passed as "%bar%".
        String table = "%" + keyWord + "%";
        onlDragCompVos = onlDragCompDao.getByKeyWord(table);
        if(onlDragCompVos.size()>0) {
            for(OnlDragComp onlDragComp : onlDragCompVos) {
                OnlDragCompTreeVo onlDragCompTreeVo = new OnlDragCompTreeVo(onlDragComp);
                onlDragCompTreeVo.setChildren(null);
                onlDragCompTreeVos.add(onlDragCompTreeVo);
            }
            return onlDragCompTreeVos;
        }
        // No match returns null, not an empty list, so callers must check for null.
        return null;
    }

    private boolean isCompTypeDuplicate(OnlDragComp comp, Boolean isUpdate){
        if(StringUtils.isNotEmpty(comp.getCompType())){
            // A blank compType skips the query and counts as not duplicate; the last two flags are
            // the reverse of the name check's.
            int count = onlDragCompDao.count(comp, isUpdate, false, true);
            return count > 0 ;
        }
        return false;
    }

    private boolean isCompNameDuplicate(OnlDragComp comp, Boolean isUpdate){
        int count = onlDragCompDao.count(comp, isUpdate, true, false);
        return count > 0;
    }

    private boolean hasChild(String id){
        return onlDragCompDao.hasChild(id) > 0;
    }

    @Override
    public List<OnlDragComp> getAll(OnlDragComp onlDragComp) {
        return onlDragCompDao.getAll(onlDragComp);
    }

    @Override
    public void deleteBatch(List<String> ids) {
        // Each id is deleted by its own DAO call, without the child check that deleteOnlComp
        // makes.
        for(int i=0;i<ids.size();i++){
            onlDragCompDao.deleteById(ids.get(i));
        }
    }
}
