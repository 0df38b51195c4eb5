/*
 * Serves caption records over REST, and most of the work is in the paged search. The search builds
 * one MyBatis-Plus query from the entity fields, the raw request parameters and the plaintiff and
 * defendant subject records. It then loads the linked subjects, videos and grouped captions for
 * the page in batch queries and attaches them to each record. Titles are HTML-escaped and the
 * search terms are wrapped in red font tags. The screenshot endpoint writes the first base64 image
 * from editor text into a dated folder under the thumbnail root and stores that path, and the
 * other endpoints delegate to the service or the base controller.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.ImageUtil;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.entity.CbaSubjectCaption;
import org.jeecg.modules.lehuo.search.CaptionMatch;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaSubjectCaptionService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
import org.springframework.web.util.HtmlUtils;

/**
 * @Description: 字幕表
 */
@Api(tags = "字幕表")
@RestController
@RequestMapping("/lehuo/cba/fileCaption")
public class CbaFileCaptionController extends JeecgController<CbaFileCaption, ICbaFileCaptionService> {
    private static final Logger log = LoggerFactory.getLogger(CbaFileCaptionController.class);

    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;
    @Autowired
    private ICbaSubjectCaptionService cbaSubjectCaptionService;
    @Autowired
    private ICbaSubjectService subjectService;
    @Autowired
    private ICbaFileService cbaFileService;
    /**
     * Root folder for screenshots. It is stripped from stored screenshot paths to give the client
     * a relative path, and screenshot writes are checked against it.
     */
    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;
    /**
     * Prefix removed from each video's stored path to produce its relative sonPath in list
     * results.
     */
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;


    /**
     * Builds the query in stages, and every apply or match condition added below is ANDed, so
     * plaintiff, defendant and keyword filters must all hold at once. The method then pages the
     * captions and enriches only the returned page, so extra queries run once per page rather than
     * once per record.
     */
    @AutoLog(value = "字幕表-分页列表查询")
    @ApiOperation(value = "字幕表-分页列表查询", notes = "字幕表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(CbaFileCaption cbaFileCaption,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // flag为0时不按flag筛选
        if (cbaFileCaption.getFlag()!= null && cbaFileCaption.getFlag() == 0) {
            // Cleared before initQueryWrapper reads the entity, so that the generator adds no flag
            // = 0 condition.
            cbaFileCaption.setFlag(null);
        }
        // Conditions derived from the entity fields and the parameter map come first. The
        // parameters read below add filters that the generator does not handle.
        QueryWrapper<CbaFileCaption> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileCaption, req.getParameterMap());
        String plaintiffId = req.getParameter("plaintiffId");
        String defendantId = req.getParameter("defendantId");
        String keywords = req.getParameter("keywords");
        String flag = req.getParameter("flag");
        String allNotScreenshot = req.getParameter("allNotScreenshot");
        String containCommentFlag = req.getParameter("containCommentFlag");

        // Collects the terms to highlight. The keywords are split on single spaces, and empty
        // pieces from repeated spaces and duplicates are dropped, so "a  b a" gives [a, b];
        // subject names are appended later without deduplication.
        List<String> listRedStr = new ArrayList<>();
        if (StringUtils.isNotEmpty(keywords)) {
            String[] arrKeywords = keywords.split(" ");
            if (ObjectUtil.isNotEmpty(arrKeywords) && arrKeywords.length > 0) {
                for (String keyword : arrKeywords) {
                    if (!keyword.isEmpty() && !listRedStr.contains(keyword)) {
                        listRedStr.add(keyword);
                    }
                }
            }
        }
        // Results come in chronological order only when some search filter is present.
        if (StringUtils.isNotEmpty(plaintiffId) || StringUtils.isNotEmpty(defendantId) || StringUtils.isNotEmpty(keywords)) {
            queryWrapper.orderByAsc("happen_time");
            queryWrapper.orderByAsc("start_time");
        }
        if (StringUtils.isNotEmpty(allNotScreenshot) && "1".equals(allNotScreenshot)) {
            queryWrapper.isNull("screenshot");
        }
        String whereMatchStr = "";
        // Only the literal "0" excludes comment captions. The raw boolean-mode MATCH is used when
        // CaptionMatch.fullText() is true, otherwise the CaptionMatch.noWord helper is applied to
        // the title column.
        if ("0".equals(containCommentFlag)) {
            // 排除评论类字幕
            if (CaptionMatch.fullText()) {
                queryWrapper.apply("NOT MATCH(title) AGAINST('评论]' IN BOOLEAN MODE)");
            } else {
                CaptionMatch.noWord(queryWrapper, "title", "评论");
            }
        }
        if ("1".equals(flag)) {
            queryWrapper.eq("flag", 1);
        }


        // timeMillis2 is set only in the plaintiff branch, so it stays 0 when plaintiffId is
        // absent.
        long timeMillis1 = 0, timeMillis2 = 0;
        if (StringUtils.isNotEmpty(plaintiffId)) {
            timeMillis1 = System.currentTimeMillis();
            System.out.println("开始查询：" + timeMillis1);
            List<CbaFile> plaintiffVideos = cbaFileService.listByAuthor(plaintiffId);
            timeMillis2 = System.currentTimeMillis();
            System.out.println("依据作者id获取所有视频用时：" + (timeMillis2 - timeMillis1));
            System.out.println("依据作者id获取视频数量：" + (plaintiffVideos == null ? 0 : plaintiffVideos.size()));
            // Null when the author has no videos, which steers the branch below to a text-only
            // condition.
            List<String> videoIds = ObjectUtil.isNotEmpty(plaintiffVideos) ? plaintiffVideos.stream().map(CbaFile::getId).collect(Collectors.toList()) : null;
            // 获取原告姓名
            CbaSubject plaintiff = subjectService.getById(plaintiffId);
            // An unknown plaintiff id returns an empty page at once rather than dropping the
            // filter.
            if (!ObjectUtil.isNotEmpty(plaintiff)) {
                return Result.OK(new Page<CbaFileCaption>());
            }
            // Keeps only the text after the first " - ", so "Team - Name" becomes "Name". indexOf
            // > 0 leaves a title that begins with " - " unchanged.
            if (plaintiff.getTitle().indexOf(" - ") > 0) plaintiff.setTitle(plaintiff.getTitle().substring(plaintiff.getTitle().indexOf(" - ") + 3));
            // The name and each related alias are joined with spaces into one search string, and
            // each is also added for highlighting.
            String plaintiffKeywords = plaintiff.getTitle();
            listRedStr.add(plaintiff.getTitle());
            if (ObjectUtil.isNotEmpty(plaintiff.getRelated())) {
                for (String s : plaintiff.getRelated()) {
                    listRedStr.add(s);
                    plaintiffKeywords += " " + s;
                }
            }

            // 设置以下筛选条件，原告id或姓名之一必满足
            String finalPlaintiffKeywords = plaintiffKeywords;
            // With known videos, the nested group matches captions of those videos OR captions
            // whose text matches the names; without videos only the text condition applies.
            if (ObjectUtil.isNotEmpty(videoIds) && videoIds.size() > 0) {
                queryWrapper.and(wrapper -> {
                    wrapper.or().in("video_id", videoIds);
                    if (CaptionMatch.fullText()) {
                        wrapper.or().apply("MATCH(title, tags, title_group) AGAINST({0} IN BOOLEAN MODE)", finalPlaintiffKeywords);
                    } else {
                        CaptionMatch.anyWord(wrapper.or(), "title, tags, title_group", finalPlaintiffKeywords);
                    }
                });
            } else if (CaptionMatch.fullText()) {
                queryWrapper.apply("MATCH(title, tags, title_group) AGAINST({0} IN BOOLEAN MODE)", finalPlaintiffKeywords);
            } else {
                CaptionMatch.anyWord(queryWrapper, "title, tags, title_group", finalPlaintiffKeywords);
            }

        }

        // The defendant's search string is the name plus the titles of all descendant subjects
        // plus related aliases that are not already among those titles.
        if (StringUtils.isNotEmpty(defendantId)) {
            // 获取被告姓名
            CbaSubject defendant = subjectService.getById(defendantId);
            if (!ObjectUtil.isNotEmpty(defendant)) {
                return Result.OK(new Page<CbaFileCaption>());
            }
            if (defendant.getTitle().indexOf(" - ") > 0) defendant.setTitle(defendant.getTitle().substring(defendant.getTitle().indexOf(" - ") + 3));
            String defendantName = defendant.getTitle();
            listRedStr.add(defendantName);
            List<CbaSubject> listChildren = subjectService.queryListAllChildren(defendantId);
            // A null or empty result is replaced so that the stream below always has a list.
            if (ObjectUtil.isEmpty(listChildren)) listChildren = new ArrayList<>();
            List<String> childrenStr = listChildren.stream().map(CbaSubject::getTitle).collect(Collectors.toList());
            if (ObjectUtil.isNotEmpty(defendant.getRelated())) {
                for (String s : defendant.getRelated()) {
                    if (!childrenStr.contains(s)) childrenStr.add(s);
                }
            }
            // Aliases childrenStr, so the prefix stripping below affects only the local key and
            // not the list.
            List<String> listKeywords = childrenStr;
            String defendantKeywords = defendantName;
            for (String key : listKeywords) {
                if (key.indexOf(" - ") > 0) key = key.substring(key.indexOf(" - ") + 3);
                listRedStr.add(key);
                defendantKeywords += " " + key;
            }
            // With no children or aliases this leaves just the defendant name.
            defendantKeywords = defendantKeywords.trim();
            if (CaptionMatch.fullText()) {
                queryWrapper.apply("MATCH(title, tags, title_group) AGAINST({0} IN BOOLEAN MODE)", defendantKeywords);
            } else {
                CaptionMatch.anyWord(queryWrapper, "title, tags, title_group", defendantKeywords);
            }
        }

        // The raw keyword string goes to the match unchanged, while highlighting uses the split
        // tokens collected earlier.
        if (StringUtils.isNotEmpty(keywords)) {
            if (CaptionMatch.fullText()) {
                queryWrapper.apply("MATCH(title, tags, title_group) AGAINST({0} IN BOOLEAN MODE)", keywords);
            } else {
                CaptionMatch.anyWord(queryWrapper, "title, tags, title_group", keywords);
            }
        }


        long timeMillis3 = System.currentTimeMillis();
        System.out.println("构建sql用时：" + (timeMillis3 - timeMillis2));

        Page<CbaFileCaption> page = new Page<CbaFileCaption>(pageNo, pageSize);

        // 关闭count SQL优化
        page.setOptimizeCountSql(false);


        // Runs the count query and the page query. Everything after this only decorates the
        // returned records.
        IPage<CbaFileCaption> pageList = cbaFileCaptionService.page(page, queryWrapper);
        long timeMillis4 = System.currentTimeMillis();
        System.out.println("sql查询用时：" + (timeMillis4 - timeMillis3));
        // 关联获取主体与字幕的关联
        List<CbaFileCaption> records = pageList.getRecords();
        List<CbaSubjectCaption> listSubjectCaption = new ArrayList<>();
        // All enrichment is skipped for an empty page, so no IN query ever gets an empty list.
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            List<String> captionIds = records.stream().map(CbaFileCaption::getId).collect(Collectors.toList());
            LambdaQueryWrapper<CbaSubjectCaption> wrapperSubjectCaption = new LambdaQueryWrapper<>();
            // Loads every subject-caption link whose caption ids match any caption on this page.
            wrapperSubjectCaption.in(CbaSubjectCaption::getCaptionIds, captionIds);
            listSubjectCaption = cbaSubjectCaptionService.list(wrapperSubjectCaption);
            if (ObjectUtil.isNotEmpty(listSubjectCaption) && listSubjectCaption.size() > 0) {
                List<String> subjectIds = listSubjectCaption.stream().map(CbaSubjectCaption::getSubjectId).collect(Collectors.toList());
                LambdaQueryWrapper<CbaSubject> wrapperSubject = new LambdaQueryWrapper<>();
                wrapperSubject.in(CbaSubject::getId, subjectIds);
                List<CbaSubject> listSubject = subjectService.list(wrapperSubject);
                // Subject ids come from an IN query on the primary key, so the keys are unique.
                // Links whose subject is missing get a null subject.
                Map<String, CbaSubject> mapSubject = listSubject.stream().collect(Collectors.toMap(CbaSubject::getId, item -> item));
                for (CbaSubjectCaption subjectCaption : listSubjectCaption) {
                    subjectCaption.setSubject(mapSubject.get(subjectCaption.getSubjectId()));
                }
            }
            // 查询视频，填充相对路径
            List<String> videoIds = records.stream().map(CbaFileCaption::getVideoId).collect(Collectors.toList());
            LambdaQueryWrapper<CbaFile> wrapperVideo = new LambdaQueryWrapper<>();
            wrapperVideo.in(CbaFile::getId, videoIds);
            List<CbaFile> videos = cbaFileService.list(wrapperVideo);
            for (CbaFile video : videos) {
                // Removing the storage root turns an absolute path into a relative one. Clearing
                // captions keeps a video's caption list out of the response.
                String sonPath = video.getPath().replace(fileStoragePath, "");
                video.setSonPath(sonPath);
                video.setCaptions(null);
            }
            Map<String, CbaFile> mapVideo = videos.stream().collect(Collectors.toMap(CbaFile::getId, item -> item));

            // 查询聚类字幕
            List<CbaFileCaption> allGroupCaptions = new ArrayList<>();
            // Grouped caption ids from all records are pooled so that they can be fetched in a
            // single query.
            List<String> titleGroupCaptionAllIds = new ArrayList<>();
            for (CbaFileCaption record : records) {
                if (ObjectUtil.isNotEmpty(record.getGroupCaptionIds()) && record.getGroupCaptionIds().size() > 0) {
                    titleGroupCaptionAllIds.addAll(record.getGroupCaptionIds());
                }
            }
            if (titleGroupCaptionAllIds.size() > 0) {
                LambdaQueryWrapper<CbaFileCaption> wrapperGroupCaption = new LambdaQueryWrapper<>();
                wrapperGroupCaption.in(CbaFileCaption::getId, titleGroupCaptionAllIds);
                allGroupCaptions = cbaFileCaptionService.list(wrapperGroupCaption);
            }
            // Escaping runs before highlighting so the inserted font tags are the only markup
            // left. Each term is escaped too so that it matches escaped text, for example "A&B"
            // becomes "A&amp;B" on both sides.
            for (CbaFileCaption caption : allGroupCaptions) {
                caption.setTitle(escapeHtml(caption.getTitle()));
                caption.setTitleGroup(escapeHtml(caption.getTitleGroup()));
                for (String s : listRedStr) {
                    String escapedTerm = escapeHtml(s);
                    caption.setTitle(caption.getTitle().replace(escapedTerm, "<font style='color:red;'>" + escapedTerm + "</font>"));
                    if (StringUtils.isNotEmpty(caption.getTitleGroup())) caption.setTitleGroup(caption.getTitleGroup().replace(escapedTerm, "<font style='color:red;'>" + escapedTerm + "</font>"));
                }
            }
            // The merge function keeps the first caption if an id repeats, so a duplicate key
            // cannot throw.
            Map<String, CbaFileCaption> mapAllGroupCaptions = allGroupCaptions.stream().collect(Collectors.toMap(
                    CbaFileCaption::getId, Function.identity(),
                    (existing, replacement) -> existing   // 重复时保留已有的值
            ));

            for (CbaFileCaption record : records) {
                if (ObjectUtil.isNotEmpty(listSubjectCaption) && listSubjectCaption.size() > 0) {
                    // Attaches to each record the links whose caption id list contains its id.
                    // This scans every link for every record.
                    record.setSubjectCaptions(listSubjectCaption.stream().filter(s -> s.getCaptionIds().contains(record.getId())).collect(Collectors.toList()));
                }
                // 填充聚类字幕
                if (ObjectUtil.isNotEmpty(record.getGroupCaptionIds()) && allGroupCaptions.size() > 0) {
                    List<String> targetIds = record.getGroupCaptionIds();
                    // Follows the record's own id order and silently drops ids whose caption was
                    // not loaded.
                    List<CbaFileCaption> filteredList = targetIds.stream()
                            .map(mapAllGroupCaptions::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    record.setGroupCaptions(filteredList);
                }
                // Null when the video row no longer exists.
                record.setVideo(mapVideo.get(record.getVideoId()));
                if (StringUtils.isNotEmpty(record.getScreenshot())) {
                    String sonScreenshotPath = record.getScreenshot().replace(videoThumbPath, "");
                    record.setScreenshotSonPath(sonScreenshotPath);
                }

                // The same escape-then-highlight pass applied to the grouped captions above, run
                // here on the page records themselves.
                record.setTitle(escapeHtml(record.getTitle()));
                record.setTitleGroup(escapeHtml(record.getTitleGroup()));
                if (ObjectUtil.isNotEmpty(listRedStr)) {
                    for (String s : listRedStr) {
                        String escapedTerm = escapeHtml(s);
                        record.setTitle(record.getTitle().replace(escapedTerm, "<font style='color:red;'>" + escapedTerm + "</font>"));
                        if (StringUtils.isNotEmpty(record.getTitleGroup())) record.setTitleGroup(record.getTitleGroup().replace(escapedTerm, "<font style='color:red;'>" + escapedTerm + "</font>"));
                    }
                }
            }
        }


        return Result.OK(pageList);
    }

    /**
     * Accepts an edited caption whose editor text may embed an image. When an image is found and
     * written, the file path is stored on the record. The record is always returned with its
     * relative screenshot path.
     */
    @AutoLog(value = "手动截屏")
    @ApiOperation(value = "手动截屏", notes = "手动截屏")
    @PutMapping(value = "/screenshot")
    public Result<?> screenshot(@RequestBody CbaFileCaption cbaFileCaption) {
        // 1、获取base64格式图片
        if (StringUtils.isNotEmpty(cbaFileCaption.getEditorText())) {
            String imgBase64 = ImageUtil.extractFirstBase64Image(cbaFileCaption.getEditorText());
            if (StringUtils.isNotEmpty(imgBase64)) {
                // 2、保存到本地
                String folder = DateUtil.format(DateUtil.date(), "yyyyMMdd");
                // The file name uses the screenshot video time, or the start time if that is
                // empty, with ':' and ',' turned into '-'. So "00:01:02,500" gives
                // videoThumbPath/yyyyMMdd/{id}-name00-01-02-500.jpg.
                String fileName = StringUtils.isNotEmpty(cbaFileCaption.getScreenshotVideoTime()) ? cbaFileCaption.getScreenshotVideoTime() : cbaFileCaption.getStartTime();
                fileName = fileName.replace(":", "-").replace(",", "-");
                String outputPath = videoThumbPath + "/" + folder + "/" + cbaFileCaption.getId() + "-name" + fileName + ".jpg";
                try {
                    // Rejects the request when the resolved output file is not under today's
                    // folder, for example when the id or a time contains "../".
                    if (!isInsideFolder(new File(videoThumbPath, folder), new File(outputPath))) {
                        return Result.error("文件名不合法");
                    }
                    ImageUtil.saveBase64Image(imgBase64, outputPath);
                    File file = new File(outputPath);
                    // The record is updated only if the file exists after writing. An IOException
                    // is printed and the response still returns OK with the unchanged record.
                    if (file.exists()) {
                        // 3、保存到数据库
                        cbaFileCaption.setScreenshot(outputPath);
                        cbaFileCaptionService.updateById(cbaFileCaption);
                    }
                    System.out.println("图片保存成功！");
                } catch (IOException e) {
                    System.err.println("保存图片失败: " + e.getMessage());
                }
            }
        }
        // Runs whether or not a new image was saved, so an existing screenshot also gets its
        // relative path.
        if (StringUtils.isNotEmpty(cbaFileCaption.getScreenshot())) {
            String sonScreenshotPath = cbaFileCaption.getScreenshot().replace(videoThumbPath, "");
            cbaFileCaption.setScreenshotSonPath(sonScreenshotPath);
        }
        return Result.OK(cbaFileCaption);
    }

    /**
     * Passes null through unchanged. HtmlUtils.htmlEscape turns characters such as <, >, & and
     * quotes into entities.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : HtmlUtils.htmlEscape(s, "UTF-8");
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
     * elements, so /a/bc does not count as inside /a/b.
     */
    private static boolean isInsideFolder(File baseDir, File target) throws IOException {
        return target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }


    /**
     * 添加
     *
     * @param cbaFileCaption
     * @return
     */
    @AutoLog(value = "字幕表-添加")
    @ApiOperation(value = "字幕表-添加", notes = "字幕表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody CbaFileCaption cbaFileCaption) {
        // Copies the video's build time into happenTime when the video exists and has one;
        // otherwise happenTime stays as the client sent it.
        CbaFile file = cbaFileService.getById(cbaFileCaption.getVideoId());
        if (ObjectUtil.isNotEmpty(file) && ObjectUtil.isNotEmpty(file.getBuildTime())) {
            Date date = file.getBuildTime();
            cbaFileCaption.setHappenTime(date);
        }
        cbaFileCaptionService.save(cbaFileCaption);
        return Result.OK(cbaFileCaption);
    }

    /**
     * 编辑
     *
     * @param cbaFileCaption
     * @return
     */
    @AutoLog(value = "字幕表-编辑")
    @ApiOperation(value = "字幕表-编辑", notes = "字幕表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody CbaFileCaption cbaFileCaption) {
        cbaFileCaptionService.updateById(cbaFileCaption);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "字幕表-通过id删除")
    @ApiOperation(value = "字幕表-通过id删除", notes = "字幕表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        cbaFileCaptionService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "字幕表-批量删除")
    @ApiOperation(value = "字幕表-批量删除", notes = "字幕表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Splits the ids on commas and removes them all in one service call.
        this.cbaFileCaptionService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "字幕表-通过id查询")
    @ApiOperation(value = "字幕表-通过id查询", notes = "字幕表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing id gives an error result instead of an OK result with null data.
        CbaFileCaption cbaFileCaption = cbaFileCaptionService.getById(id);
        if (cbaFileCaption == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(cbaFileCaption);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param cbaFileCaption
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaFileCaption cbaFileCaption) {
        // Export goes to the base controller, which uses the bound entity as the filter.
        return super.exportXls(request, cbaFileCaption, CbaFileCaption.class, "字幕表");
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
        // Import goes to the base controller, which maps rows onto CbaFileCaption.
        return super.importExcel(request, response, CbaFileCaption.class);
    }

}
