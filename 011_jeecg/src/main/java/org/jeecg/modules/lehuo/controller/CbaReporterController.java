/*
 * Serves REST endpoints under /lehuo/cba/reporter for CbaReporter rows. Create, edit, delete,
 * lookup, Excel export and Excel import go straight to the service or to JeecgController. The list
 * endpoint does the most work: it pages the rows, then fills each row on the page with related
 * data fetched in bulk (subjects keyed by id, the video file and its captions), so the client gets
 * everything in one response. The attached objects are set only on the returned entities and are
 * never written back.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaReporter;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaReporterService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.jeecg.modules.lehuo.vo.CbaReporterVo;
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
 * @Description: cba举报表
 */
@Slf4j
@Api(tags = "cba举报表")
@RestController
@RequestMapping("/lehuo/cba/reporter")
public class CbaReporterController extends JeecgController<CbaReporter, ICbaReporterService> {

    /**
     * Reporter table service, used for paging and for every write and lookup in this controller.
     */
    @Autowired
    private ICbaReporterService cbaReporterService;

    /**
     * Supplies the subjects whose ids sit in a row's reporter, listener, action and messenger
     * fields.
     */
    @Autowired
    private ICbaSubjectService cbaSubjectService;

    /**
     * Loads the files referenced by each row's videoId.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Loads the captions named in each row's caption id list.
     */
    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;

    /**
     * 分页列表查询
     *
     * @param cbaReporter
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "cba举报表-分页列表查询")
    @ApiOperation(value = "cba举报表-分页列表查询", notes = "cba举报表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(CbaReporter cbaReporter,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // QueryGenerator turns the bound entity and the raw request parameters into query
        // conditions.
        QueryWrapper<CbaReporter> queryWrapper = QueryGenerator.initQueryWrapper(cbaReporter, req.getParameterMap());
        Page<CbaReporter> page = new Page<>(pageNo, pageSize);
        // Turns off MyBatis-Plus rewriting of the total-count query, so the count runs on the SQL
        // as built.
        page.setOptimizeCountSql(false);
        IPage<CbaReporter> pageList = cbaReporterService.page(page, queryWrapper);
        List<CbaReporter> records = pageList.getRecords();
        // Enrichment runs only when the page holds rows; an empty page is returned as queried.
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            // Every subject is loaded unfiltered, because each row can point at up to four of
            // them; the cost grows with the whole subject table.
            List<CbaSubject> listSubjects = cbaSubjectService.list();
            for (CbaSubject subject : listSubjects) {
                // Requiring indexOf > 0 leaves a separator at position 0 untouched. For example,
                // in "Team - Player" the separator is at index 4, and skipping its 3 characters
                // leaves "Player". The change stays on these fetched objects only.
                if (subject.getTitle().indexOf(" - ") > 0) {
                    //去掉title中" - "之前的部分
                    subject.setTitle(subject.getTitle().substring(subject.getTitle().indexOf(" - ") + 3));
                }
            }
            // toMap throws IllegalStateException if two subjects share an id; later lookups for
            // unknown ids yield null.
            Map<String, CbaSubject> mapSubject = listSubjects.stream().collect(Collectors.toMap(CbaSubject::getId, subject -> subject));

            // Video ids repeated across rows are harmless in the IN list.
            List<String> videoIds = records.stream().map(CbaReporter::getVideoId).collect(Collectors.toList());
            LambdaQueryWrapper<CbaFile> wrapperVideo = new LambdaQueryWrapper<>();
            wrapperVideo.in(CbaFile::getId, videoIds);
            List<CbaFile> listVideo = cbaFileService.list(wrapperVideo);
            // Starts as an empty map so that later get calls return null rather than failing when
            // no file matched.
            Map<String, CbaFile> mapVideo = new HashMap<>();
            if (ObjectUtil.isNotEmpty(listVideo) && listVideo.size() > 0) {
                mapVideo = listVideo.stream().collect(Collectors.toMap(CbaFile::getId, file -> file));
            }
            // The caption ids of all rows are merged so that one query fetches every caption on
            // the page.
            List<String> captionIds = new ArrayList<>();
            for (CbaReporter record : records) {
                captionIds.addAll(record.getCaptionIds());
            }
            List<CbaFileCaption> listAllCaption = new ArrayList<>();
            // The caption query is skipped when no row lists a caption id, which leaves an empty
            // list to filter.
            if (!captionIds.isEmpty()) {
                LambdaQueryWrapper<CbaFileCaption> wrapperFileCaption = new LambdaQueryWrapper<>();
                wrapperFileCaption.in(CbaFileCaption::getId, captionIds);
                listAllCaption = cbaFileCaptionService.list(wrapperFileCaption);
            }

            for (CbaReporter record : records) {
                // Each of the four subject links resolves on its own; a missing subject leaves its
                // info field null.
                record.setReporterInfo(mapSubject.get(record.getReporter()));
                record.setListenerInfo(mapSubject.get(record.getListener()));
                record.setActionInfo(mapSubject.get(record.getAction()));
                record.setMessengerInfo(mapSubject.get(record.getMessenger()));
                record.setVideo(mapVideo.get(record.getVideoId()));

                // Each row scans the full caption list, so work grows with rows times captions.
                // The result keeps the order the database returned, not the order of the row's
                // captionIds.
                List<CbaFileCaption> reporterCaptions = listAllCaption.stream().filter(s -> record.getCaptionIds().contains(s.getId())).collect(Collectors.toList());
                //此时间之前创建的记录，第一条字幕的标题取自captionText
                Date aTime = DateUtil.parseDateTime("2025-02-27 12:00:99");
                // For rows created before the fixed cutoff, the first matching caption's title is
                // replaced with the row's captionText. This happens only when at least one caption
                // matched; newer rows keep the stored titles.
                if (record.getCreateTime().before(aTime) && ObjectUtil.isNotEmpty(reporterCaptions) && reporterCaptions.size() > 0) {
                    reporterCaptions.get(0).setTitle(record.getCaptionText());
                }
                record.setCaptions(reporterCaptions);
            }
        }
        // The page object holds the records changed above, so the attached data reaches the
        // response.
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param cbaReporter
     * @return
     */
    @AutoLog(value = "cba举报表-添加")
    @ApiOperation(value = "cba举报表-添加", notes = "cba举报表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody CbaReporter cbaReporter) {
        // The boolean returned by save is not checked, so the reply is the success text unless an
        // exception is thrown.
        cbaReporterService.save(cbaReporter);
        return Result.OK("添加成功！");
    }

    /**
     * 添加
     *
     * @param reporterVo
     * @return
     */
    @AutoLog(value = "cba举报表-添加")
    @ApiOperation(value = "cba举报表-添加", notes = "cba举报表-添加")
    @PostMapping(value = "/put")
    public Result<?> put(@RequestBody CbaReporterVo reporterVo) {
        // Passes the VO to the service's own put method, which decides what is written.
        cbaReporterService.put(reporterVo);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param cbaReporter
     * @return
     */
    @AutoLog(value = "cba举报表-编辑")
    @ApiOperation(value = "cba举报表-编辑", notes = "cba举报表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody CbaReporter cbaReporter) {
        // Updates the row whose id is in the body; under MyBatis-Plus's default strategy, null
        // fields are left unchanged.
        cbaReporterService.updateById(cbaReporter);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "cba举报表-通过id删除")
    @ApiOperation(value = "cba举报表-通过id删除", notes = "cba举报表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // An unknown id still produces the success message.
        cbaReporterService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "cba举报表-批量删除")
    @ApiOperation(value = "cba举报表-批量删除", notes = "cba举报表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids string is split on commas, so "a,b" removes two rows. Trailing commas add no
        // empty ids, but "a,,b" passes an empty one.
        this.cbaReporterService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "cba举报表-通过id查询")
    @ApiOperation(value = "cba举报表-通过id查询", notes = "cba举报表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing row returns an error result instead of OK with null.
        CbaReporter cbaReporter = cbaReporterService.getById(id);
        if (cbaReporter == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(cbaReporter);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param cbaReporter
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaReporter cbaReporter) {
        // Export runs through JeecgController, which uses the bound entity as the filter and
        // receives the given title.
        return super.exportXls(request, cbaReporter, CbaReporter.class, "cba举报表");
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
        // Import is delegated to JeecgController with CbaReporter as the class that rows map into.
        return super.importExcel(request, response, CbaReporter.class);
    }
}
