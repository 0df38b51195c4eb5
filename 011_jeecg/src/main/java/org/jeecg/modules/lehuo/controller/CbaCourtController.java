/*
 * Serves REST endpoints under /lehuo/cba/court for court records: a paged list, add, edit, delete
 * by id or by a comma-separated id list, lookup by id, and Excel export and import passed to the
 * inherited JeecgController methods. Only the list has extra logic. A plaintiff or defendant name
 * in the request is first matched against CbaSubject rows through the subject service, and the ids
 * of the matching subjects then narrow the court query. Both services are injected by Spring, and
 * no state is kept between calls.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaCourt;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.service.ICbaCourtService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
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
 * @Description: 法庭
 */
@Api(tags = "法庭")
@RestController
@RequestMapping("/lehuo/cba/court")
public class CbaCourtController extends JeecgController<CbaCourt, ICbaCourtService> {
    private static final Logger log = LoggerFactory.getLogger(CbaCourtController.class);
    /**
     * Service for court rows; every endpoint here reads or writes through it.
     */
    @Autowired
    private ICbaCourtService cbaCourtService;
    /**
     * Used only by the list, to turn a plaintiff or defendant name into the ids of matching
     * subject rows.
     */
    @Autowired
    private ICbaSubjectService cbaSubjectService;


    /**
     * 分页列表查询
     *
     * @param cbaCourt
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "法庭-分页列表查询")
    @ApiOperation(value = "法庭-分页列表查询", notes = "法庭-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(CbaCourt cbaCourt,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Starts from conditions generated from the bound CbaCourt fields and the raw request
        // parameters. The name filters below add to this same wrapper, so they combine with AND.
        QueryWrapper<CbaCourt> queryWrapper = QueryGenerator.initQueryWrapper(cbaCourt, req.getParameterMap());
        // The plaintiff filter runs only when a non-empty name was sent.
        if(StringUtils.isNotEmpty(cbaCourt.getPlaintiffName())){
            LambdaQueryWrapper<CbaSubject> wrapper = new LambdaQueryWrapper<>();
            // The title and related LIKE tests are nested in one group so the OR stays inside its
            // parentheses. Without the group, the flag condition below would bind only to the
            // related branch, and a subject matched by title would pass with any flag value.
            wrapper.and(wrapper1 -> {
                wrapper1.like(CbaSubject::getTitle, cbaCourt.getPlaintiffName());
                wrapper1.or().like(CbaSubject::getRelated, cbaCourt.getPlaintiffName());
            });
            // Keeps only subjects flagged as plaintiffs, so a name that matches only defendant
            // subjects yields no plaintiff ids.
            wrapper.eq(CbaSubject::getPlaintiffFlag, 1);
            List<CbaSubject> subjects = cbaSubjectService.list(wrapper);
            // No subject matched, so no court can match either. Returning an empty page here skips
            // the defendant lookup and the court query. For example, plaintiffName "abc" with no
            // subject title or related text containing "abc" gives an empty result.
            if(!ObjectUtil.isNotEmpty(subjects) || subjects.size() <= 0){
                return Result.OK(new Page<>());
            }
            List<String>  plaintiffIds = subjects.stream().map(CbaSubject::getId).collect(Collectors.toList());
            // Restricts courts to those whose plaintiff_id is among the matched ids; subjects s1
            // and s2 give plaintiff_id IN (s1, s2).
            queryWrapper.in("plaintiff_id", plaintiffIds);
        }
        // Same lookup for the defendant side, using the defendant flag and the defendant_id
        // column. When both names are sent, a court must satisfy both filters.
        if(StringUtils.isNotEmpty(cbaCourt.getDefendantName())){
            LambdaQueryWrapper<CbaSubject> wrapper = new LambdaQueryWrapper<>();
            wrapper.and(wrapper1 -> {
                wrapper1.like(CbaSubject::getTitle, cbaCourt.getDefendantName());
                wrapper1.or().like(CbaSubject::getRelated, cbaCourt.getDefendantName());
            });
            wrapper.eq(CbaSubject::getDefendantFlag, 1);
            List<CbaSubject> subjects = cbaSubjectService.list(wrapper);
            if(!ObjectUtil.isNotEmpty(subjects) || subjects.size() <= 0){
                return Result.OK(new Page<>());
            }
            List<String>  defendantIds = subjects.stream().map(CbaSubject::getId).collect(Collectors.toList());
            queryWrapper.in("defendant_id", defendantIds);
        }
        Page<CbaCourt> page = new Page<CbaCourt>(pageNo, pageSize);
        // Turns off MyBatis-Plus count-SQL optimization, so the total is counted from the full
        // generated query.
        page.setOptimizeCountSql(false);
        // pageNo and pageSize default to 1 and 10; the returned page holds the records and the
        // total.
        IPage<CbaCourt> pageList = cbaCourtService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param cbaCourt
     * @return
     */
    @AutoLog(value = "法庭-添加")
    @ApiOperation(value = "法庭-添加", notes = "法庭-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody CbaCourt cbaCourt) {
        // Inserts the posted record as sent.
        cbaCourtService.save(cbaCourt);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param cbaCourt
     * @return
     */
    @AutoLog(value = "法庭-编辑")
    @ApiOperation(value = "法庭-编辑", notes = "法庭-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody CbaCourt cbaCourt) {
        // Updates the row whose id is carried in the body.
        cbaCourtService.updateById(cbaCourt);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "法庭-通过id删除")
    @ApiOperation(value = "法庭-通过id删除", notes = "法庭-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        cbaCourtService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "法庭-批量删除")
    @ApiOperation(value = "法庭-批量删除", notes = "法庭-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas, so "a,b,c" becomes three ids removed in one call.
        this.cbaCourtService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "法庭-通过id查询")
    @ApiOperation(value = "法庭-通过id查询", notes = "法庭-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        CbaCourt cbaCourt = cbaCourtService.getById(id);
        // A missing row yields an error result instead of an OK result carrying null.
        if (cbaCourt == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(cbaCourt);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param cbaCourt
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaCourt cbaCourt) {
        // The inherited base method does the export, given the bound cbaCourt, the entity class
        // and "法庭" as the title.
        return super.exportXls(request, cbaCourt, CbaCourt.class, "法庭");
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
        return super.importExcel(request, response, CbaCourt.class);
    }

}
