/*
 * Serves REST endpoints under /lehuo/cba/subjectCaption for rows that tie one subject to a list of
 * caption ids. Simple writes and lookups go to the service or to JeecgController, while batch add
 * and delete-by-captions pass a VO to dedicated service methods. The list endpoint pages the rows,
 * then attaches each row's subject and caption objects. Subjects and captions each come from a
 * single IN query over the ids found on that page.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaSubjectCaptionService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.jeecg.modules.lehuo.vo.CbaSubjectCaptionVo;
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
 * @Description: 主题相关联的字幕
 */
@Slf4j
@Api(tags = "主题相关联的字幕")
@RestController
@RequestMapping("/lehuo/cba/subjectCaption")
public class CbaSubjectCaptionController extends JeecgController<CbaSubjectCaption, ICbaSubjectCaptionService> {

    /**
     * Paging, writes and lookups for the subject-caption rows.
     */
    @Autowired
    private ICbaSubjectCaptionService cbaSubjectCaptionService;

    /**
     * Loads caption objects by the ids that the rows list.
     */
    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;

    /**
     * Loads the subjects referenced by rows on the current page.
     */
    @Autowired
    private ICbaSubjectService cbaSubjectService;

    /**
     * 分页列表查询
     *
     * @param cbaSubjectCaption
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-分页列表查询")
    @ApiOperation(value = "主题相关联的字幕-分页列表查询", notes = "主题相关联的字幕-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(CbaSubjectCaption cbaSubjectCaption,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // The wrapper is built from the bound entity and the request parameters before any
        // ordering is appended below.
        QueryWrapper<CbaSubjectCaption> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubjectCaption, req.getParameterMap());
        Page<CbaSubjectCaption> page = new Page<>(pageNo, pageSize);
        // Read straight from the request and used here only to decide the ordering.
        String subjectId = req.getParameter("subjectId");
        if (StringUtils.isNotEmpty(subjectId)) {
            //按主题查询时，按照file_id,idx排序
            queryWrapper.orderByAsc("file_id");
            // file_id groups the captions by file and idx orders them within each file; without a
            // subjectId, no ordering is added here.
            queryWrapper.orderByAsc("idx");
        }

        // MyBatis-Plus leaves the count query unoptimized.
        page.setOptimizeCountSql(false);
        IPage<CbaSubjectCaption> pageList = cbaSubjectCaptionService.page(page, queryWrapper);
        List<CbaSubjectCaption> records = pageList.getRecords();
        // Nothing is attached on an empty page.
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            // Only subjects referenced on this page are fetched; ids repeated across rows are
            // harmless in the IN list.
            List<String> subjectIds = records.stream().map(CbaSubjectCaption::getSubjectId).collect(Collectors.toList());
            LambdaQueryWrapper<CbaSubject> wrapperSubject = new LambdaQueryWrapper<>();
            wrapperSubject.in(CbaSubject::getId, subjectIds);
            List<CbaSubject> listSubject = cbaSubjectService.list(wrapperSubject);
            // Caption loading sits inside this branch, so if none of the subjects exist, rows are
            // returned without either a subject or captions.
            if (ObjectUtil.isNotEmpty(listSubject) && listSubject.size() > 0) {
                // toMap throws IllegalStateException if two subjects share an id.
                Map<String, CbaSubject> mapSubject = listSubject.stream().collect(Collectors.toMap(CbaSubject::getId, subject -> subject));

                // Caption ids from all rows are merged so that a single query covers the page.
                List<String> captionIds = new ArrayList<>();
                for (CbaSubjectCaption record : records) {
                    captionIds.addAll(record.getCaptionIds());
                }
                LambdaQueryWrapper<CbaFileCaption> wrapperCaption = new LambdaQueryWrapper<>();
                // Fetches every caption any row on the page refers to, using one IN condition over
                // the merged ids.
                wrapperCaption.in(CbaFileCaption::getId, captionIds);
                List<CbaFileCaption> listAllCaption = cbaFileCaptionService.list(wrapperCaption);
                for (CbaSubjectCaption record : records) {
                    // A subjectId with no matching subject leaves the subject field null.
                    record.setSubject(mapSubject.get(record.getSubjectId()));
                    // Each row keeps the captions whose id appears in its own list, in the order
                    // the query returned them; work grows with rows times captions.
                    record.setCaptions(listAllCaption.stream().filter(s -> record.getCaptionIds().contains(s.getId())).collect(Collectors.toList()));
                }
            }
        }
        // The returned page holds the records with their attached subject and captions.
        return Result.OK(pageList);
    }


    /**
     * 添加
     *
     * @param cbaSubjectCaption
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-添加")
    @ApiOperation(value = "主题相关联的字幕-添加", notes = "主题相关联的字幕-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody CbaSubjectCaption cbaSubjectCaption) {
        // The result of save is not checked; only a thrown exception changes the reply.
        cbaSubjectCaptionService.save(cbaSubjectCaption);
        return Result.OK("添加成功！");
    }

    /**
     * 添加multiple captions
     *
     * @param obj
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-添加")
    @ApiOperation(value = "主题相关联的字幕-添加", notes = "主题相关联的字幕-添加")
    @PostMapping(value = "/addBatch")
    public Result<?> addBatch(@RequestBody CbaSubjectCaptionVo obj) {
        // Inserting several captions from the VO is handled entirely by the service.
        cbaSubjectCaptionService.addBatch(obj);
        return Result.OK("添加成功！");
    }

    /**
     * 按字幕删除
     *
     * @param obj
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-添加")
    @ApiOperation(value = "主题相关联的字幕-添加", notes = "主题相关联的字幕-添加")
    @PostMapping(value = "/deleteByCaptions")
    public Result<?> deleteByCaptions(@RequestBody CbaSubjectCaptionVo obj) {
        // Deletion keyed by the captions in the VO is delegated to the service; only a thrown
        // exception changes the reply.
        cbaSubjectCaptionService.deleteByCaptions(obj);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param cbaSubjectCaption
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-编辑")
    @ApiOperation(value = "主题相关联的字幕-编辑", notes = "主题相关联的字幕-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody CbaSubjectCaption cbaSubjectCaption) {
        // Updates the row whose id is in the body; under MyBatis-Plus's default strategy, null
        // fields are left unchanged.
        cbaSubjectCaptionService.updateById(cbaSubjectCaption);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-通过id删除")
    @ApiOperation(value = "主题相关联的字幕-通过id删除", notes = "主题相关联的字幕-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // An unknown id still produces the success message.
        cbaSubjectCaptionService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-批量删除")
    @ApiOperation(value = "主题相关联的字幕-批量删除", notes = "主题相关联的字幕-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits on commas, so "a,b" removes two rows; "a,,b" passes an empty id, while trailing
        // commas add none.
        this.cbaSubjectCaptionService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "主题相关联的字幕-通过id查询")
    @ApiOperation(value = "主题相关联的字幕-通过id查询", notes = "主题相关联的字幕-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing row returns an error result instead of OK with null.
        CbaSubjectCaption cbaSubjectCaption = cbaSubjectCaptionService.getById(id);
        if (cbaSubjectCaption == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(cbaSubjectCaption);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param cbaSubjectCaption
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaSubjectCaption cbaSubjectCaption) {
        // Export uses the bound entity as the filter and passes the given title to
        // JeecgController.
        return super.exportXls(request, cbaSubjectCaption, CbaSubjectCaption.class, "主题相关联的字幕");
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
        // Import is delegated to JeecgController with CbaSubjectCaption as the class that rows map
        // into.
        return super.importExcel(request, response, CbaSubjectCaption.class);
    }
}
