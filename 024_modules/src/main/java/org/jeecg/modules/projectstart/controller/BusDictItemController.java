/*
 * Serves REST endpoints under /bus/dictItem for dictionary items, delegating persistence to
 * IBusDictItemService and wrapping each reply in Result. The listing returns a page filtered from
 * request parameters and sorted by the xh column. Add, edit and delete stamp audit fields or check
 * that the row exists, then clear every entry of the sys:cache:dict and sys:cache:dictEnable
 * caches. Two read endpoints use the same service lookup by dict id: one returns the entities, and
 * the other reshapes them into title/value option pairs. The methods share no state beyond the
 * injected beans.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusDictItem;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 字典项 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/bus/dictItem")
public class BusDictItemController {
    private static final Logger log = LoggerFactory.getLogger(BusDictItemController.class);
    @Autowired
    public RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private IBusDictItemService busDictItemService;

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<IPage<BusDictItem>> queryPageList(BusDictItem busDictItem, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                    @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                    HttpServletRequest req) {
        Result<IPage<BusDictItem>> result = new Result<>();
        // QueryGenerator builds conditions from the bound entity and the raw request parameter
        // map. The paging parameters therefore arrive alongside the filter fields; pageNo and
        // pageSize default to 1 and 10.
        QueryWrapper<BusDictItem> queryWrapper = QueryGenerator.initQueryWrapper(busDictItem, req.getParameterMap());
        Page<BusDictItem> page = new Page<>(pageNo, pageSize);
        // Ascending order on xh is added after the generated conditions, so every page is cut from
        // the same sequence. For example, pageNo 2 with pageSize 10 yields items 11 to 20 in xh
        // order.
        queryWrapper.orderByAsc("xh");
        IPage<BusDictItem> pageList = busDictItemService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * With allEntries = true, both dictionary caches are emptied entirely, not just one key, once
     * the method returns normally. Failures here produce a result rather than an exception, so
     * eviction also happens when nothing was deleted.
     */
    @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @CacheEvict(value = {"sys:cache:dict", "sys:cache:dictEnable"}, allEntries = true)
    public Result<BusDictItem> delete(@RequestParam(name = "id", required = true) String id) {
        Result<BusDictItem> result = new Result<>();
        // The lookup before removal turns an unknown id into an explicit error result. When
        // removeById returns false, the result is returned as constructed, with no message set.
        BusDictItem joinSystem = busDictItemService.getById(id);
        if (joinSystem == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = busDictItemService.removeById(id);
            if (ok) {
                result.success("删除成功!");
            }
        }
        return result;
    }

    /**
     * 添加
     *
     * @param busDictItem
     * @return
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @CacheEvict(value = {"sys:cache:dict", "sys:cache:dictEnable"}, allEntries = true)
    public Result<BusDictItem> add(@RequestBody BusDictItem busDictItem) {
        Result<BusDictItem> result = new Result<>();
        try {
            // Audit fields are set on the incoming body before saving, so any createTime, delFlag
            // or createUser sent by the client is overwritten, and delFlag starts at 0. Any
            // exception from these steps or from the save is logged and reported as 操作失败 rather
            // than propagated.
            busDictItem.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busDictItem.setDelFlag(0);
            busDictItem.setCreateUser(LoginUtil.getLoginUserId());
            busDictItemService.save(busDictItem);
            result.success("保存成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    @RequestMapping(value = "/edit", method = RequestMethod.PUT)
    @CacheEvict(value = {"sys:cache:dict", "sys:cache:dictEnable"}, allEntries = true)
    public Result<BusDictItem> edit(@RequestBody BusDictItem busDictItem) {
        Result<BusDictItem> result = new Result<>();
        try {
            // Existence is checked first, so an unknown id produces an error instead of an update
            // that matches no row. Only the update fields are stamped; the creation fields are
            // left as sent in the body.
            BusDictItem sysdict = busDictItemService.getById(busDictItem.getId());
            if (sysdict == null) {
                result.error500("未找到对应实体");
            } else {
                busDictItem.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
                busDictItem.setUpdateUser(LoginUtil.getLoginUserId());
                boolean ok = busDictItemService.updateById(busDictItem);
                if (ok) {
                    result.success("编辑成功!");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    @RequestMapping(value = "/queryBusDictItemByDictId", method = RequestMethod.GET)
    public Result<List<BusDictItem>> queryBusDictItemByDictId(BusDictItem busDictItem) {
        Result<List<BusDictItem>> result = new Result<>();
        try {
            // A null or empty list is reported as an error, so an unknown dict id never comes back
            // as an empty success.
            List<BusDictItem> list = busDictItemService.queryBusDictItemByDictId(busDictItem);
            if (list != null && list.size() > 0) {
                result.setResult(list);
                result.setSuccess(true);
            } else {
                result.error500("未找到字典信息");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    @RequestMapping(value = "/queryBusDictItemMapByDictId", method = RequestMethod.GET)
    public Result<List<Map<String, String>>> queryBusDictItemMapByDictId(BusDictItem busDictItem) {
        Result<List<Map<String, String>>> result = new Result<>();
        try {
            List<Map<String, String>> list = new ArrayList<>();
            // Each item becomes a new map with title taken from dictName and value from dictCode,
            // kept in list order. For example, an item with dictName A and dictCode 1 becomes
            // {title: A, value: 1}.
            List<BusDictItem> listV = busDictItemService.queryBusDictItemByDictId(busDictItem);
            if (listV != null && listV.size() > 0) {
                Map<String, String> option = null;
                for (int k = 0; k < listV.size(); k++) {
                    option = new HashMap<>();
                    option.put("title", listV.get(k).getDictName());
                    option.put("value", listV.get(k).getDictCode());
                    list.add(option);
                }
            } else {
                result.error500("未找到字典信息");
            }
            result.setResult(list);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

}
