/*
 * Serves REST endpoints over a tree of resource catalog rows, where each row points to its parent
 * through pid, root rows have pid "0", and hasChild "1" marks a group node. Two endpoints turn the
 * tree into nested JSON layer lists: one filtered per user with per-topic overrides, one
 * unfiltered. Both recurse with one database query per group node. Other endpoints give paged and
 * unpaged admin lists, lazy or full select-tree loading, CRUD that first calls the service's
 * sublayer id routines, and Excel import and export through the base controller. queryTreeList
 * instead loads every row once and builds the TreeModel tree in memory.
 */
package org.jeecg.modules.resManager.catalog.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.model.TreeModel;
import org.jeecg.modules.resManager.catalog.entity.Rescatalog;
import org.jeecg.modules.resManager.catalog.service.IRescatalogService;
import org.jeecg.modules.topicManage.entity.TopicsConfig;
import org.jeecg.modules.topicManage.service.ITopicsConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: rescatalog
 */
@Api(tags = "rescatalog")
@RestController
@RequestMapping("/resManager.catalog/rescatalog")
public class RescatalogController extends JeecgController<Rescatalog, IRescatalogService> {

    /**
     * Used for the timing message of the per-user tree and for errors caught in batch child
     * loading and queryTreeList.
     */
    private static final Logger log = LoggerFactory.getLogger(RescatalogController.class);
    /**
     * Every catalog query and write in this controller goes through this service, including the
     * tree recursion helpers.
     */
    @Autowired
    private IRescatalogService rescatalogService;

    /**
     * Used only by getResListByUser, to read a topic's displayers and analysistypes override
     * strings.
     */
    @Autowired
    private ITopicsConfigService topicsConfigService;
    @AutoLog(value = "资源目录-用户资源目录查询")
    @ApiOperation(value = "资源目录-用户资源目录查询", notes = "资源目录-用户资源目录查询")
    @GetMapping(value = "/resListByUser")
    public Result<?> getResListByUserName(@RequestParam(name = "username") String username
            ,@RequestParam(name = "topicId") String topicId) {
        // Times the whole recursive build, so the logged figure covers every per-node count query
        // and child query.
        long start = System.currentTimeMillis();
        List<JSONObject> resList = new ArrayList<>();
        // Starts the recursion at the root parent id "0"; the topic id is passed down unchanged to
        // every level.
        resList = this.getResListByUser("0", username,topicId);
        log.info("======用户资源目录查询成功=====" + "耗时:" + (System.currentTimeMillis() - start) + "毫秒");
        return Result.OK(resList);
    }

    /**
     * Returns the children of pid that the user may see, each as a group object with nested
     * "layers" or as a leaf object with layer fields. For a leaf, the topic config can force
     * "visible" on and can replace the stored "analyzable" flag.
     */
    private List<JSONObject> getResListByUser(String pid, String username,String topicId) {
        //按父节点查询，按显示顺序排序
        List<JSONObject> resList = new ArrayList<>();
        LambdaQueryWrapper<Rescatalog> queryWrapper = new LambdaQueryWrapper<>();
        // Sibling order in the output follows displayorder ascending, because objects are appended
        // in query order.
        queryWrapper.eq(Rescatalog::getPid, pid).orderByAsc(Rescatalog::getDisplayorder);
        List<Rescatalog> resCatalogs = this.rescatalogService.list(queryWrapper);
        // With no children, the topic lookup is skipped and an empty list is returned, so a
        // group's "layers" can end up [].
        if (resCatalogs.size() > 0) {
            String displayers = "";
            String analysistypes = "";
            // Overrides apply only when the client sends a real topic id; the literal text "null"
            // and an empty string both leave displayers and analysistypes empty. The lookup is
            // repeated at every recursion level that has children.
            if (!"null".equals(topicId)&&!topicId.isEmpty()){
                LambdaQueryWrapper<TopicsConfig> topicsConfigLambdaQueryWrapper = new LambdaQueryWrapper<>();
                topicsConfigLambdaQueryWrapper.eq(TopicsConfig::getTopicid,topicId);
                // getOne with a wrapper expects at most one config row for this topic id. If none
                // is found, both override strings stay empty.
                TopicsConfig topicsConfig = this.topicsConfigService.getOne(topicsConfigLambdaQueryWrapper);
                if (topicsConfig != null) {
                    displayers = topicsConfig.getDisplayers() == null ? "" : topicsConfig.getDisplayers();
                    analysistypes = topicsConfig.getAnalysistypes() == null ? "" : topicsConfig.getAnalysistypes();
                }
            }

            for (int i = 0; i < resCatalogs.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                Rescatalog rescatalog = resCatalogs.get(i);
                String res_id = rescatalog.getId();
                // A zero count for this user and node drops the node, and because recursion
                // happens only for kept nodes, its whole subtree is dropped with it.
                int resCount = this.rescatalogService.queryCountByUsername(username, res_id);
                if (resCount == 0) {
                    continue;
                }
                String has_child = rescatalog.getHasChild();
                // Group nodes expose their alias under "name" and carry no layer fields. Leaves
                // expose the real name under "name" and the alias separately.
                if ("1".equals(has_child)) {
                    jsonObject.put("id", rescatalog.getId());
                    jsonObject.put("name", rescatalog.getAlias());
                    jsonObject.put("displayorder", rescatalog.getDisplayorder());
                    // Recurses with the same user and topic, so filtering and overrides apply at
                    // every depth.
                    jsonObject.put("layers", this.getResListByUser(rescatalog.getId(), username,topicId));
                } else {
                    jsonObject.put("id", rescatalog.getId());
                    jsonObject.put("name", rescatalog.getName());
                    jsonObject.put("alias", rescatalog.getAlias());
                    jsonObject.put("url", rescatalog.getUrl());
                    jsonObject.put("sublayerid", rescatalog.getSublayerid());
                    jsonObject.put("dataport", rescatalog.getDataport());
                    jsonObject.put("relfield", rescatalog.getRelfield());
                    jsonObject.put("legend", rescatalog.getLegend());

                    //专题配置中指定显示的图层强制可见
                    if (!displayers.isEmpty() && displayers.indexOf(rescatalog.getId())!=-1){
                        jsonObject.put("visible", true);
                    }else {
                        //正常提取字段
                        jsonObject.put("visible", Boolean.parseBoolean(rescatalog.getVisible()));
                    }

                    //正常提取字段
                    jsonObject.put("labelsvisible", Boolean.parseBoolean(rescatalog.getLabelsvisible()));
                    //未配置分析类型则使用正常提取字段，否则按是否包含在配置中返回
                    if (analysistypes.isEmpty()){
                        jsonObject.put("analyzable", Boolean.parseBoolean(rescatalog.getAnalyzable()));
                    }else {
                        // Once analysistypes is non-empty, it fully decides the flag. With "7,9",
                        // id "9" is analyzable and id "8" is not, even if its stored flag is
                        // "true".
                        if (analysistypes.indexOf(rescatalog.getId())!=-1) {
                            jsonObject.put("analyzable", true);
                        }else {
                            jsonObject.put("analyzable", false);
                        }
                    }

                    //正常提取字段
                    jsonObject.put("sourceName", rescatalog.getSourcename());
                    jsonObject.put("queryable", Boolean.parseBoolean(rescatalog.getQueryable()));
                    jsonObject.put("tablename", rescatalog.getTablename());
                    jsonObject.put("servicetype", rescatalog.getServicetype());
                    // The JSON key is "zIndex" in camel case, while the other keys mostly match
                    // field names in lower case; clients read this exact key.
                    jsonObject.put("zIndex", rescatalog.getZindex());
                    jsonObject.put("displayorder", rescatalog.getDisplayorder());
                }
                resList.add(jsonObject);
            }
        }
        return resList;
    }

    @AutoLog(value = "资源目录-资源目录查询")
    @ApiOperation(value = "资源目录-资源目录查询", notes = "资源目录-资源目录查询")
    @GetMapping(value = "/resList")
    public Result<?> getResList() {
        List<JSONObject> resList = new ArrayList<>();
        // Builds the whole tree from root "0" with no user filtering and no topic overrides.
        resList = this.getResListByPid("0");
        return Result.OK(resList);
    }

    /**
     * Same shape as getResListByUser, with every child kept and every flag taken straight from the
     * stored field.
     */
    private List<JSONObject> getResListByPid(String pid) {
        //按父节点查询，按显示顺序排序
        List<JSONObject> resList = new ArrayList<>();
        LambdaQueryWrapper<Rescatalog> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Rescatalog::getPid, pid).orderByAsc(Rescatalog::getDisplayorder);
        List<Rescatalog> resCatalogs = this.rescatalogService.list(queryWrapper);
        if (resCatalogs.size() > 0) {
            for (int i = 0; i < resCatalogs.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                Rescatalog rescatalog = resCatalogs.get(i);
                String has_child = rescatalog.getHasChild();
                if ("1".equals(has_child)) {
                    jsonObject.put("id", rescatalog.getId());
                    jsonObject.put("name", rescatalog.getAlias());
                    jsonObject.put("displayorder", rescatalog.getDisplayorder());
                    // One list query per group node; deep or wide trees cost one query per group.
                    jsonObject.put("layers", this.getResListByPid(rescatalog.getId()));
                } else {
                    jsonObject.put("id", rescatalog.getId());
                    jsonObject.put("name", rescatalog.getName());
                    jsonObject.put("alias", rescatalog.getAlias());
                    jsonObject.put("url", rescatalog.getUrl());
                    jsonObject.put("sublayerid", rescatalog.getSublayerid());
                    jsonObject.put("dataport", rescatalog.getDataport());
                    jsonObject.put("relfield", rescatalog.getRelfield());
                    jsonObject.put("legend", rescatalog.getLegend());
                    jsonObject.put("visible", Boolean.parseBoolean(rescatalog.getVisible()));
                    jsonObject.put("labelsvisible", Boolean.parseBoolean(rescatalog.getLabelsvisible()));
                    jsonObject.put("analyzable", Boolean.parseBoolean(rescatalog.getAnalyzable()));
                    jsonObject.put("sourceName", rescatalog.getSourcename());
                    jsonObject.put("queryable", Boolean.parseBoolean(rescatalog.getQueryable()));
                    jsonObject.put("tablename", rescatalog.getTablename());
                    jsonObject.put("servicetype", rescatalog.getServicetype());
                    jsonObject.put("zIndex", rescatalog.getZindex());
                    jsonObject.put("displayorder", rescatalog.getDisplayorder());
                }
                resList.add(jsonObject);
            }
        }
        return resList;
    }

    /**
     * 分页列表查询
     *
     * @param rescatalog
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "rescatalog-分页列表查询")
    @ApiOperation(value = "rescatalog-分页列表查询", notes = "rescatalog-分页列表查询")
    @GetMapping(value = "/rootList")
    public Result<IPage<Rescatalog>> queryPageList(Rescatalog rescatalog,
                                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                   HttpServletRequest req) {
        // "hasQuery=true" switches to an unpaged search. Any other value, or none, lists one
        // parent's children a page at a time.
        String hasQuery = req.getParameter("hasQuery");
        if (hasQuery != null && "true".equals(hasQuery)) {
            QueryWrapper<Rescatalog> queryWrapper = QueryGenerator.initQueryWrapper(rescatalog, req.getParameterMap());
            // All matches are returned at once. The page object is fixed at page 1 of size 10,
            // with total set to the real match count.
            List<Rescatalog> list = rescatalogService.queryTreeListNoPage(queryWrapper);
            IPage<Rescatalog> pageList = new Page<>(1, 10, list.size());
            pageList.setRecords(list);
            return Result.OK(pageList);
        } else {
            String parentId = rescatalog.getPid();
            // An empty pid defaults to the root level, so a bare request pages through the
            // top-level rows.
            if (oConvertUtils.isEmpty(parentId)) {
                parentId = "0";
            }
            // Clearing pid on the entity keeps QueryGenerator from adding its own pid condition,
            // leaving the explicit eq below as the only parent filter.
            rescatalog.setPid(null);
            QueryWrapper<Rescatalog> queryWrapper = QueryGenerator.initQueryWrapper(rescatalog, req.getParameterMap());
            // The column name "pid" is written as text here, unlike the lambda wrappers above.
            queryWrapper.eq("pid", parentId);
            Page<Rescatalog> page = new Page<Rescatalog>(pageNo, pageSize);
            IPage<Rescatalog> pageList = rescatalogService.page(page, queryWrapper);
            return Result.OK(pageList);
        }
    }

    /**
     * 获取子数据
     *
     * @param pid
     * @return
     */
    @RequestMapping(value = "/loadTreeChildren", method = RequestMethod.GET)
    public Result<List<SelectTreeModel>> loadTreeChildren(@RequestParam(name = "pid") String pid) {
        Result<List<SelectTreeModel>> result = new Result<>();
        try {
            // Any exception becomes success=false with its message, instead of reaching the caller
            // as an error.
            List<SelectTreeModel> ls = rescatalogService.queryListByPid(pid);
            result.setResult(ls);
            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 获取全部数据
     *
     * @param async
     * @param pcode
     * @return
     */
    @RequestMapping(value = "/loadTreeRoot", method = RequestMethod.GET)
    public Result<List<SelectTreeModel>> loadTreeRoot(@RequestParam(name = "async") Boolean async, @RequestParam(name = "pcode") String pcode) {
        Result<List<SelectTreeModel>> result = new Result<>();
        try {
            List<SelectTreeModel> ls = rescatalogService.queryListByCode(pcode);
            // async=false loads every descendant up front; async=true returns only the nodes for
            // pcode and leaves children to loadTreeChildren.
            if (!async) {
                loadAllChildren(ls);
            }
            result.setResult(ls);
            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 递归获取全部节点
     *
     * @param ls
     */
    private void loadAllChildren(List<SelectTreeModel> ls) {
        for (SelectTreeModel tsm : ls) {
            // Each node's key is used as the parent id for the next query, so this costs one query
            // per node in the subtree. Leaves keep their children unset.
            List<SelectTreeModel> children = rescatalogService.queryListByPid(tsm.getKey());
            if (children != null && children.size() > 0) {
                tsm.setChildren(children);
                loadAllChildren(children);
            }
        }
    }

    /**
     * 获取子数据
     *
     * @param rescatalog
     * @param req
     * @return
     */
    @ApiOperation(value = "rescatalog-获取子数据", notes = "rescatalog-获取子数据")
    @GetMapping(value = "/childList")
    public Result<IPage<Rescatalog>> queryPageList(Rescatalog rescatalog, HttpServletRequest req) {
        // Every row matching the generated conditions is returned with no paging, wrapped in a
        // page 1 / size 10 object whose total is the list size.
        QueryWrapper<Rescatalog> queryWrapper = QueryGenerator.initQueryWrapper(rescatalog, req.getParameterMap());
        List<Rescatalog> list = this.rescatalogService.list(queryWrapper);
        IPage<Rescatalog> pageList = new Page<Rescatalog>(1, 10, list.size());
        pageList.setRecords(list);
        return Result.OK(pageList);
    }

    /**
     * 批量获取子节点数据
     *
     * @param parentIds 父节点ID，多个用逗号分隔
     * @return
     */
    @ApiOperation(value = "rescatalog-批量获取子数据", notes = "rescatalog-批量获取子数据")
    @GetMapping(value = "/getChildListBatch")
    public Result getChildListBatch(@RequestParam("parentIds") String parentIds) {
        try {
            QueryWrapper<Rescatalog> queryWrapper = new QueryWrapper<>();
            // For example, "a,b" gives ["a","b"] and matches rows whose pid is either value.
            // Spaces are not trimmed, so "a, b" looks for " b".
            List<String> parentIdList = Arrays.asList(parentIds.split(","));
            queryWrapper.in("pid", parentIdList);
            List<Rescatalog> list = this.rescatalogService.list(queryWrapper);
            // As in childList, the page numbers are fixed and the total is the real count.
            IPage<Rescatalog> pageList = new Page<Rescatalog>(1, 10, list.size());
            pageList.setRecords(list);
            return Result.OK(pageList);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Result.error("批量查询子节点失败：" + e.getMessage());
        }
    }

    /**
     * 添加
     *
     * @param rescatalog
     * @return
     */
    @AutoLog(value = "rescatalog-添加")
    @ApiOperation(value = "rescatalog-添加", notes = "rescatalog-添加")
    @PostMapping(value = "/add")
    public Result<String> add(@RequestBody Rescatalog rescatalog) {
        // Only a non-null sublayerid of 0 or more triggers the check; null or -1 inserts the row
        // directly.
        if (rescatalog.getSublayerid() != null) {
            int subLayerId = rescatalog.getSublayerid();
            if (subLayerId > -1) {
                LambdaQueryWrapper<Rescatalog> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(Rescatalog::getSublayerid, subLayerId);
                List<Rescatalog> resCatalogList = this.rescatalogService.list(queryWrapper);
                // For example, if sublayerid 3 is already used by some row, subLayerIdAdditive(3)
                // runs before the insert. If 3 is unused, the service is not called.
                if (resCatalogList.size() > 0) {
                    this.rescatalogService.subLayerIdAdditive(subLayerId);
                }
            }
        }
        // The insert goes through addRescatalog rather than the plain save, so any parent
        // bookkeeping lives in the service.
        this.rescatalogService.addRescatalog(rescatalog);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param rescatalog
     * @return
     */
    @AutoLog(value = "rescatalog-编辑")
    @ApiOperation(value = "rescatalog-编辑", notes = "rescatalog-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<String> edit(@RequestBody Rescatalog rescatalog) {
        // Changes to sublayerid on edit do not trigger the additive or decrement calls used by add
        // and delete.
        this.rescatalogService.updateRescatalog(rescatalog);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "rescatalog-通过id删除")
    @ApiOperation(value = "rescatalog-通过id删除", notes = "rescatalog-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
        // The row is read before deletion, because its sublayerid is needed and will be gone
        // afterwards.
        Rescatalog rescatalog = this.rescatalogService.getById(id);
        if (rescatalog != null && rescatalog.getSublayerid() != null) {
            int subLayerId = rescatalog.getSublayerid();
            if (subLayerId > -1) {
                // Runs for any sublayerid of 0 or more, before the row is deleted.
                this.rescatalogService.subLayerIdDecrement(subLayerId);
            }
        }

        // Reports success even when no row had this id.
        this.rescatalogService.deleteRescatalog(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "rescatalog-批量删除")
    @ApiOperation(value = "rescatalog-批量删除", notes = "rescatalog-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids are handled left to right; a repeated id such as "5,5" is deleted once, since the
        // second lookup finds nothing.
        for (String id : ids.split(",")) {
            // An id already taken with an earlier id's subtree is skipped.
            if (this.rescatalogService.getById(id) != null) {
                // This is a direct call on this object, not through the Spring proxy, so the body
                // runs for each id, including its sublayer decrement.
                this.delete(id);
            }
        }
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "rescatalog-通过id查询", notes = "rescatalog-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<Rescatalog> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing id gives an error result rather than a success result with null data.
        Rescatalog rescatalog = this.rescatalogService.getById(id);
        if (rescatalog == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(rescatalog);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param rescatalog
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, Rescatalog rescatalog) {
        // The export goes through the base controller, which filters by the request and the
        // entity's fields and uses "rescatalog" as the title.
        return super.exportXls(request, rescatalog, Rescatalog.class, "rescatalog");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The import also goes through the base controller, which maps uploaded sheets onto
        // Rescatalog rows.
        return super.importExcel(request, response, Rescatalog.class);
    }

    /**
     * Returns every row as a nested TreeModel tree plus the flat list of all ids. If an exception
     * is thrown, it is logged and the result is returned without a result body or a success flag.
     */
    @RequestMapping(value = "/queryTreeList", method = RequestMethod.GET)
    public Result<Map<String, Object>> queryTreeList(HttpServletRequest request) {
        Result<Map<String, Object>> result = new Result<>();
        List<String> ids = new ArrayList<>();
        try {
            LambdaQueryWrapper<Rescatalog> query = new LambdaQueryWrapper<>();
            // The sort order decides sibling order in the tree, since nodes are appended in list
            // order.
            query.orderByAsc(Rescatalog::getDisplayorder);
            List<Rescatalog> list = rescatalogService.list(query);
            for (Rescatalog rescatalog : list) {
                ids.add(rescatalog.getId());
            }
            List<TreeModel> treeList = new ArrayList<>();
            // A null parent means the scan picks root rows, those with pid "0".
            getTreeModelList(treeList, list, null);

            Map<String, Object> resMap = new HashMap<>();
            resMap.put("treeList", treeList);    // 全部树节点数据
            resMap.put("ids", ids);// 全部树ids

            result.setResult(resMap);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 查询树节点的函数
     *
     * @param treeList       要查询的树节点
     * @param rescatalogList List数据集合
     * @param temp           临时节点
     */
    private void getTreeModelList(List<TreeModel> treeList, List<Rescatalog> rescatalogList, TreeModel temp) {
        // 遍历所有的节点
        for (Rescatalog rescatalog : rescatalogList) {
            String tempPid = rescatalog.getPid();
            // Every node gets rule flag 0.
            Integer ruleFlag = 0;
            // A node is a leaf only when hasChild is exactly "0"; any other value makes it a
            // branch that gets scanned for children.
            Boolean isLeaf = rescatalog.getHasChild().equals("0");
            TreeModel tree = new TreeModel(rescatalog.getId(), tempPid, rescatalog.getAlias(), ruleFlag, isLeaf);

            // On the top-level call, only root rows are taken. Rows whose parent is missing from
            // the list never appear in treeList.
            if (temp == null && "0".equals(tempPid)) {
                treeList.add(tree);
                if (!tree.getIsLeaf()) {//不是叶子节点继续存储下一级节点
                    getTreeModelList(treeList, rescatalogList, tree);
                }

            } else if (temp != null && tempPid != null && tempPid.equals(temp.getKey())) {
                temp.getChildren().add(tree);
                if (!tree.getIsLeaf()) {//不是叶子节点继续调用存储下一级节点
                    getTreeModelList(treeList, rescatalogList, tree);
                }
            }
        }
    }

}
