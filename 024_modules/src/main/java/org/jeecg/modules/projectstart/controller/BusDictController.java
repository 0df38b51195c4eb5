/*
 * Serves paged listing, create, edit and delete of BusDict dictionary rows under /bus/dict,
 * calling IBusDictService directly without the generic base controller. Add and edit stamp audit
 * fields before writing: the current time as a yyyy-MM-dd HH:mm:ss string and the logged-in user
 * id. Delete also clears two Spring caches. The write handlers report failures through error500
 * with a message.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusDict;
import org.jeecg.modules.projectstart.service.IBusDictService;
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

@RestController
@RequestMapping("/bus/dict")
public class BusDictController {

  private static final Logger log = LoggerFactory.getLogger(BusDictController.class);

  /**
   * redis template
   */
  @Autowired
  public RedisTemplate<String, Object> redisTemplate;
  @Autowired
  private IBusDictService busDictService;

  /**
   * 字典列表
   *
   * @param sysDict  字典信息
   * @param pageNo   页数
   * @param pageSize 每页数量
   * @param req      请求
   * @return 字典列表
   */
  @RequestMapping(value = "/list", method = RequestMethod.GET)
  public Result<IPage<BusDict>> queryPageList(BusDict sysDict,
      @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
      @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
      HttpServletRequest req) {
    Result<IPage<BusDict>> result = new Result<IPage<BusDict>>();
    // Filters come from the bound dictionary fields plus the raw request parameters; paging
    // defaults to page 1 with 10 rows.
    QueryWrapper<BusDict> queryWrapper = QueryGenerator
        .initQueryWrapper(sysDict, req.getParameterMap());
    Page<BusDict> page = new Page<BusDict>(pageNo, pageSize);
    IPage<BusDict> pageList = busDictService.page(page, queryWrapper);
    // These four debug lines record the current page, page size, rows returned and total, for
    // tracing only; they do not change the reply.
    log.debug("查询当前页：" + pageList.getCurrent());
    log.debug("查询当前页数量：" + pageList.getSize());
    log.debug("查询结果数量：" + pageList.getRecords().size());
    log.debug("数据总数：" + pageList.getTotal());
    result.setSuccess(true);
    result.setResult(pageList);
    return result;
  }


  /**
   * 字典删除
   *
   * @param id 字典id
   * @return 字典
   */
  @RequestMapping(value = "/delete", method = RequestMethod.DELETE)
  @CacheEvict(value = {"sys:cache:dict", "sys:cache:dictEnable"}, allEntries = true)
  public Result<BusDict> delete(@RequestParam(name = "id", required = true) String id) {
    // Because @CacheEvict uses allEntries, both dictionary caches are emptied whenever the method
    // returns normally, including when removeById reports false; an exception skips the eviction.
    Result<BusDict> result = new Result<BusDict>();
    boolean ok = busDictService.removeById(id);
    if (ok) {
      result.success("删除成功!");
    } else {
      result.error500("删除失败!");
    }
    return result;
  }

  /**
   * 字典新增
   */
  @RequestMapping(value = "/add", method = RequestMethod.POST)
  public Result<BusDict> add(@RequestBody BusDict busDict) {
    Result<BusDict> result = new Result<BusDict>();
    try {
      // Creation time, creator and the delete flag are set here before save, overriding any values
      // the client sent; the delete flag is CommonConstant.DEL_FLAG_0.
      busDict.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
      busDict.setCreateUser(LoginUtil.getLoginUserId());
      busDict.setDelFlag(CommonConstant.DEL_FLAG_0);
      busDictService.save(busDict);
      result.success("保存成功！");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      result.error500("操作失败");
    }
    return result;
  }

  /**
   * 字典编辑
   */
  @RequestMapping(value = "/edit", method = RequestMethod.PUT)
  public Result<BusDict> edit(@RequestBody BusDict busDict) {
    Result<BusDict> result = new Result<BusDict>();
    try {
      // The stored row is loaded only to confirm the id exists; the update writes the request body
      // as sent and does not merge it with this loaded row.
      BusDict sysdict = busDictService.getById(busDict.getId());
      if (sysdict == null) {
        result.error500("未找到对应实体");
      } else {
        busDict.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
        busDict.setUpdateUser(LoginUtil.getLoginUserId());
        // If updateById returns false, neither a success nor an error message is set, so the reply
        // keeps the state the Result constructor gave it.
        boolean ok = busDictService.updateById(busDict);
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
}
