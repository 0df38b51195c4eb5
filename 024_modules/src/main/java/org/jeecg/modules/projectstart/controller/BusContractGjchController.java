/*
 * Exposes REST endpoints under /busContractGjch for BusContractGjch records: a paged, filtered
 * list, add, edit, single and batch delete, lookup by id and by project id, and Excel export and
 * import. Each endpoint is a thin pass-through that binds request data and makes one call, either
 * on the injected service or, for Excel, on the inherited JeecgController helpers. The outcome is
 * wrapped in a Result. No state is kept between requests apart from the injected service.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusContractGjch;
import org.jeecg.modules.projectstart.service.IBusContractGjchService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 关键技术策划
 */
@Api(tags = "关键技术策划")
@RestController
@RequestMapping("/busContractGjch")
public class BusContractGjchController extends JeecgController<BusContractGjch, IBusContractGjchService> {

    private static final Logger log = LoggerFactory.getLogger(BusContractGjchController.class);

    /**
     * Injected service behind every endpoint here except the Excel export and import, which go
     * through the inherited base-class methods.
     */
    @Autowired
    private IBusContractGjchService busContractGjchService;

    /**
     * 分页列表查询
     *
     * @param busContractGjch
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "关键技术策划-分页列表查询")
    @ApiOperation(value = "关键技术策划-分页列表查询", notes = "关键技术策划-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractGjch busContractGjch,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The query wrapper is built from both the bound entity fields and the raw request
        // parameter map, so filters can come from either source; pageNo and pageSize default to 1
        // and 10 when absent.
        QueryWrapper<BusContractGjch> queryWrapper = QueryGenerator.initQueryWrapper(busContractGjch, req.getParameterMap());
        Page<BusContractGjch> page = new Page<BusContractGjch>(pageNo, pageSize);
        // The service pages the filtered rows, and the returned IPage, with the page's records and
        // paging data, becomes the response payload.
        IPage<BusContractGjch> pageList = busContractGjchService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busContractGjch
     * @return
     */
    @AutoLog(value = "关键技术策划-添加")
    @ApiOperation(value = "关键技术策划-添加", notes = "关键技术策划-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractGjch busContractGjch) {
        // The boolean from save is not inspected, so the reply is the success message unless save
        // throws.
        busContractGjchService.save(busContractGjch);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractGjch
     * @return
     */
    @AutoLog(value = "关键技术策划-编辑")
    @ApiOperation(value = "关键技术策划-编辑", notes = "关键技术策划-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractGjch busContractGjch) {
        // updateById matches on the id carried inside the request body; its boolean result is
        // ignored, so the reply is success even when no row matched.
        busContractGjchService.updateById(busContractGjch);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "关键技术策划-通过id删除")
    @ApiOperation(value = "关键技术策划-通过id删除", notes = "关键技术策划-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        busContractGjchService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "关键技术策划-批量删除")
    @ApiOperation(value = "关键技术策划-批量删除", notes = "关键技术策划-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // ids is a comma-separated string, for example "a,b,c" becomes the list [a, b, c]; no
        // trimming is done, so "a, b" passes " b" with its leading space.
        this.busContractGjchService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "关键技术策划-通过id查询")
    @ApiOperation(value = "关键技术策划-通过id查询", notes = "关键技术策划-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractGjch busContractGjch = busContractGjchService.getById(id);
        // A missing record yields an error Result instead of an OK Result with a null payload.
        if (busContractGjch == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractGjch);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractGjch
     */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractGjch busContractGjch) {
        // Delegates to the inherited export, passing the bound entity as the filter, the entity
        // class and the title string.
        return super.exportXls(request, busContractGjch, BusContractGjch.class, "关键技术策划");
    }

    /**
     * 导入Excel
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Delegates to the inherited import, which receives the request, the response and the
        // entity class to map rows onto.
        return super.importExcel(request, response, BusContractGjch.class);
    }

    /**
     * 通过项目id  查询  合同验收策划
     * @param projectId
     * @return
     */
    @AutoLog(value = "通过项目id 查询  合同验收策划")
    @ApiOperation(value="通过项目id 查询  合同验收策划", notes="通过项目id 查询  合同验收策划")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
        // The service's list is returned unpaged and as-is inside an OK Result, with no
        // empty-result check.
        List<BusContractGjch> list = busContractGjchService.getByProjectId(projectId);
        return Result.OK(list);
    }

}
