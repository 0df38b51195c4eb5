/*
 * Provides REST endpoints under /busContractZscq for BusContractZscq records: paged filtered
 * listing, create, update, single and batch delete, lookup by id, spreadsheet export and import,
 * and a list lookup by project id. Each handler passes the request straight to the injected
 * IBusContractZscqService, with no validation or field derivation of its own. Export and import
 * reuse the inherited JeecgController helpers with this entity class. Write handlers reply with
 * fixed messages and do not check what the service returns.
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
import org.jeecg.modules.projectstart.entity.BusContractZscq;
import org.jeecg.modules.projectstart.service.IBusContractZscqService;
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
 * @Description: 成果与知识产权策划
 */
@Api(tags = "成果与知识产权策划")
@RestController
@RequestMapping("/busContractZscq")
public class BusContractZscqController extends
        JeecgController<BusContractZscq, IBusContractZscqService> {
    private static final Logger log = LoggerFactory.getLogger(
            BusContractZscqController.class);
    /**
     * Injected service that every handler calls directly; it is also the service type the base
     * class is parameterised with.
     */
    @Autowired
    private IBusContractZscqService busContractZscqService;

    /**
     * 分页列表查询
     *
     * @param busContractZscq
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-分页列表查询")
    @ApiOperation(value = "成果与知识产权策划-分页列表查询", notes = "成果与知识产权策划-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(BusContractZscq busContractZscq,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // QueryGenerator builds the conditions from the fields bound onto the entity plus the raw
        // parameter map; the page is then taken with pageNo and pageSize, which default to 1 and
        // 10.
        QueryWrapper<BusContractZscq> queryWrapper = QueryGenerator.initQueryWrapper(busContractZscq,
                req.getParameterMap());
        Page<BusContractZscq> page = new Page<BusContractZscq>(pageNo, pageSize);
        IPage<BusContractZscq> pageList = busContractZscqService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param busContractZscq
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-添加")
    @ApiOperation(value = "成果与知识产权策划-添加", notes = "成果与知识产权策划-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody BusContractZscq busContractZscq) {
        // The body is saved exactly as received; unlike the contract detail controller, this
        // handler sets nothing on the entity before save.
        busContractZscqService.save(busContractZscq);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param busContractZscq
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-编辑")
    @ApiOperation(value = "成果与知识产权策划-编辑", notes = "成果与知识产权策划-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody BusContractZscq busContractZscq) {
        // The boolean returned by updateById is ignored, so the success message is returned even
        // when no row matched the id.
        busContractZscqService.updateById(busContractZscq);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-通过id删除")
    @ApiOperation(value = "成果与知识产权策划-通过id删除", notes = "成果与知识产权策划-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The result of removeById is ignored here as well; the handler fails only if the service
        // throws.
        busContractZscqService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-批量删除")
    @ApiOperation(value = "成果与知识产权策划-批量删除", notes = "成果与知识产权策划-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Comma-separated ids are split into a list, e.g. "3,5" deletes two rows; String.split
        // drops the trailing empty piece a final comma would leave.
        this.busContractZscqService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "成果与知识产权策划-通过id查询")
    @ApiOperation(value = "成果与知识产权策划-通过id查询", notes = "成果与知识产权策划-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        BusContractZscq busContractZscq = busContractZscqService.getById(id);
        // A null from getById becomes an error result with the not-found message, instead of OK
        // with an empty payload.
        if (busContractZscq == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(busContractZscq);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param busContractZscq
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusContractZscq busContractZscq) {
        // The literal is the export title, passed to the base helper together with this entity
        // class.
        return super.exportXls(request, busContractZscq, BusContractZscq.class, "成果与知识产权策划");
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
        // Parsing and saving of the uploaded sheet are left to the base helper, which is given
        // this entity class.
        return super.importExcel(request, response, BusContractZscq.class);
    }

    /**
     * Returns whatever list the service finds for the project id, wrapped in Result.OK, so an
     * empty list still counts as success. projectId is required, so Spring rejects a request
     * without it before the handler runs.
     */
    @AutoLog(value = "通过项目id 查询  合同验收策划")
    @ApiOperation(value = "通过项目id 查询  合同验收策划", notes = "通过项目id 查询  合同验收策划")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(
            @RequestParam(name = "projectId", required = true) String projectId) {
        List<BusContractZscq> list = busContractZscqService.getByProjectId(projectId);

        return Result.OK(list);
    }
}
