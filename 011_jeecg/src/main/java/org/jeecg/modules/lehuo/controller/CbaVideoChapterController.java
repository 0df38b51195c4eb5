/*
 * Serves video chapter records over REST. It offers tag counting and search, a grouped listing and
 * a flat listing, a classic paged list, plain create/read/update/delete, team rename and clearing,
 * and Excel import and export through the base controller. The listings build MyBatis-Plus
 * wrappers that filter on deleted = 0 and load the chapters. They then batch-load the linked
 * CbaFile rows by videoId, stripping path prefixes into sonPath and sonCover, and the listings
 * other than /list batch-load CbaFileImages by fileId. Each chapter's start and end times are
 * turned into milliseconds by parseTimeToMilliseconds and matched to the nearest frame by
 * findNearestImage. All handlers share only the injected services and the two configured path
 * prefixes.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.entity.CbaVideoChapter;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.jeecg.modules.lehuo.service.ICbaVideoChapterService;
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

 /**
 * Description: 视频章节
 */
@Api(tags="视频章节")
@RestController
@RequestMapping("/lehuo/video/chapter")
public class CbaVideoChapterController extends JeecgController<CbaVideoChapter, ICbaVideoChapterService> {

	 private static final Logger log = LoggerFactory.getLogger(CbaVideoChapterController.class);
	 @Autowired
	 private ICbaVideoChapterService cbaVideoChapterService;

	 @Autowired
	 private ICbaSubjectService cbaSubjectService;

	 @Autowired
	 private ICbaFileService cbaFileService;

	 @Autowired
	 private ICbaFileImagesService cbaFileImagesService;

	 /**
	  * Prefix removed from every CbaFile path to form sonPath, in the grouped, flat and classic
	  * listings alike.
	  */
	 @Value("${jeecg.path.scanFiles}")
	 private String fileStoragePath;
	 /**
	  * Cover prefix removed only in queryPageList; the grouped and flat listings strip the literal
	  * "/thumb/" instead of this value.
	  */
	 @Value("${jeecg.path.videoThumbPath}")
	 private String videoThumbPath;;

	/**
	 * 获取Tag列表统计（按数量倒序排列）
	 *
	 * @return Tag列表及数量
	 */
	@GetMapping(value = "/tags")
	@ApiOperation(value="获取Tag列表统计", notes="获取Tag列表并统计数量，按数量倒序排序")
	public Result<?> getTagList() {
		//查询所有未删除的视频章节
		LambdaQueryWrapper<CbaVideoChapter> queryWrapper = new LambdaQueryWrapper<>();
		// Rows without tags are excluded in SQL, but the loop below still guards against null or
		// blank entries inside the loaded tag list.
		queryWrapper.eq(CbaVideoChapter::getDeleted, 0)
				.isNotNull(CbaVideoChapter::getTags)
				.ne(CbaVideoChapter::getTags, "");

		// Loads every matching row with no paging, so the work grows with the whole table.
		List<CbaVideoChapter> chapters = cbaVideoChapterService.list(queryWrapper);

		// An empty list is returned here, which has the same shape as the normal result.
		if (CollectionUtils.isEmpty(chapters)) {
			return Result.OK(new ArrayList<>());
		}

		//统计每个Tag的数量
		Map<String, Integer> tagCountMap = new HashMap<>();

		for (CbaVideoChapter chapter : chapters) {
			List<String> tags = chapter.getTags();
			if (tags != null && !tags.isEmpty()) {
				for (String tag : tags) {
					// Tags are trimmed before counting, so " a" and "a" share one count. For
					// example, chapters tagged ["a","b"] and ["a"] give a:2 and b:1, and a chapter
					// listing a tag twice adds 2.
					if (tag != null && !tag.trim().isEmpty()) {
						String trimmedTag = tag.trim();
						tagCountMap.put(trimmedTag, tagCountMap.getOrDefault(trimmedTag, 0) + 1);
					}
				}
			}
		}

		//转换为列表并按数量倒序排序
		List<Map<String, Object>> tagList = tagCountMap.entrySet().stream()
				.map(entry -> {
					Map<String, Object> tagInfo = new HashMap<>();
					tagInfo.put("name", entry.getKey());
					tagInfo.put("count", entry.getValue());
					return tagInfo;
				})
				.sorted((a, b) -> {
					// Orders by count, highest first; tags with equal counts keep HashMap
					// iteration order, which is unspecified.
					Integer countA = (Integer) a.get("count");
					Integer countB = (Integer) b.get("count");
					return countB.compareTo(countA); // 倒序
				})
				.collect(Collectors.toList());

		// Unlike searchTags, this result is not capped in length.
		return Result.OK(tagList);
	}

	/**
	 * 搜索Tag
	 * @param keyword 搜索关键字（可选）
	 * @return 匹配的Tag列表及数量
	 */
	@GetMapping(value = "/search")
	@ApiOperation(value="搜索Tag", notes="按关键字搜索Tag")
	public Result<?> searchTags(@RequestParam(name = "keyword", required = false) String keyword) {
		//查询所有未删除的视频章节
		LambdaQueryWrapper<CbaVideoChapter> queryWrapper = new LambdaQueryWrapper<>();
		// Same row filter as getTagList; keyword filtering happens in memory, not in SQL.
		queryWrapper.eq(CbaVideoChapter::getDeleted, 0)
				.isNotNull(CbaVideoChapter::getTags)
				.ne(CbaVideoChapter::getTags, "");

		List<CbaVideoChapter> chapters = cbaVideoChapterService.list(queryWrapper);

		if (CollectionUtils.isEmpty(chapters)) {
			return Result.OK(new ArrayList<>());
		}

		//统计每个Tag的数量
		Map<String, Integer> tagCountMap = new HashMap<>();

		for (CbaVideoChapter chapter : chapters) {
			List<String> tags = chapter.getTags();
			if (tags != null && !tags.isEmpty()) {
				for (String tag : tags) {
					if (tag != null && !tag.trim().isEmpty()) {
						String trimmedTag = tag.trim();
						//如果有关键字，进行过滤
						if (StringUtils.isEmpty(keyword) || trimmedTag.contains(keyword)) {
							// A tag counts when the keyword is missing or empty, or when the
							// trimmed tag contains the keyword as a case-sensitive substring. The
							// keyword itself is not trimmed.
							tagCountMap.put(trimmedTag, tagCountMap.getOrDefault(trimmedTag, 0) + 1);
						}
					}
				}
			}
		}

		//转换为列表并按数量倒序排序
		List<Map<String, Object>> tagList = tagCountMap.entrySet().stream()
				.map(entry -> {
					Map<String, Object> tagInfo = new HashMap<>();
					tagInfo.put("name", entry.getKey());
					tagInfo.put("count", entry.getValue());
					return tagInfo;
				})
				.sorted((a, b) -> {
					// After the descending sort, the 100 most frequent matching tags are kept.
					Integer countA = (Integer) a.get("count");
					Integer countB = (Integer) b.get("count");
					return countB.compareTo(countA); // 倒序
				})
				.limit(100) //最多返回100个
				.collect(Collectors.toList());

		return Result.OK(tagList);
	}

	 /**
	  * 分组分页列表查询（按videoId和team分组）
	  */
	 @AutoLog(value = "视频章节-分组分页列表查询")
	 @ApiOperation(value="视频章节-分组分页列表查询", notes="视频章节-分组分页列表查询")
	 @GetMapping(value = "/groupList")
	 public Result<?> queryGroupPageList(CbaVideoChapter cbaVideoChapter,
										 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
										 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
										 HttpServletRequest req) {

		 // The filters are read straight from the request parameters; searchKey drives a text
		 // search, and videoId, team and id are exact matches.
		 String searchKey = req.getParameter("searchKey");
		 String paramVideoId = req.getParameter("videoId");
		 String paramTeam = req.getParameter("team");
		 String paramId = req.getParameter("id");

		 //构建查询条件
		 QueryWrapper<CbaVideoChapter> queryWrapper = new QueryWrapper<>();
		 // Soft-deleted chapters never appear in any group.
		 queryWrapper.eq("deleted", 0);

		 //按具体字段查询
		 if (StringUtils.isNotEmpty(paramVideoId)) {
			 // Each exact filter is added only when its parameter is present and non-empty.
			 queryWrapper.eq("video_id", paramVideoId);
		 }
		 if (StringUtils.isNotEmpty(paramTeam)) {
			 queryWrapper.eq("team", paramTeam);
		 }
		 if (StringUtils.isNotEmpty(paramId)) {
			 queryWrapper.eq("id", paramId);
		 }

		 //如果有搜索关键字，通过文件表关联查询视频文件
		 if (StringUtils.isNotEmpty(searchKey)) {
			 //先查询包含搜索关键字的视频文件ID
			 LambdaQueryWrapper<CbaFile> fileWrapper = new LambdaQueryWrapper<>();
			 // Finds VIDEO files whose path, alias or tags contain the key. The nested and() keeps
			 // the three ORs together so the type condition applies to all of them.
			 fileWrapper.eq(CbaFile::getType, "VIDEO")
					 .and(wrapper -> wrapper.like(CbaFile::getPath, searchKey)
							 .or()
							 .like(CbaFile::getAliasName, searchKey)
							 .or()
							 .like(CbaFile::getTags, searchKey));

			 List<CbaFile> videoFiles = cbaFileService.list(fileWrapper);
			 // These ids feed an OR branch of the chapter condition. When the list is empty, the
			 // false condition flag drops the in clause, so only the title and tags matches
			 // remain.
			 List<String> videoIds = videoFiles.stream()
					 .map(CbaFile::getId)
					 .collect(Collectors.toList());

			 //在视频章节的title和tags中搜索，或者匹配videoId
			 queryWrapper.and(wrapper -> wrapper.like("title", searchKey)
						 .or()
						 .like("tags", searchKey)
						 .or()
						 .in(!CollectionUtils.isEmpty(videoIds), "video_id", videoIds)
				 );
		 }

		 //先查询所有符合条件的记录（不分页），用于分组
		 List<CbaVideoChapter> allChapters = cbaVideoChapterService.list(queryWrapper);

		 // On no match, an empty page is returned. Otherwise, all matching rows are grouped in
		 // memory by the key videoId_team, with the text "null" for a missing part, so one video
		 // splits into one group per team.
		 if (CollectionUtils.isEmpty(allChapters)) {
			 Map<String, Object> result = new HashMap<>();
			 result.put("records", new ArrayList<>());
			 result.put("total", 0);
			 result.put("size", pageSize);
			 result.put("current", pageNo);
			 result.put("pages", 0);
			 return Result.OK(result);
		 }

		 //按videoId和team分组
		 Map<String, List<CbaVideoChapter>> groupMap = allChapters.stream()
				 .collect(Collectors.groupingBy(chapter ->
						 (chapter.getVideoId() != null ? chapter.getVideoId() : "null") +
						 "_" +
						 (chapter.getTeam() != null ? chapter.getTeam() : "null")));


		 //一次性查询所有需要的视频文件，避免重复查询
		 Set<String> allVideoIds = allChapters.stream()
				 .map(CbaVideoChapter::getVideoId)
				 .filter(Objects::nonNull)
				 .collect(Collectors.toSet());

		 System.out.println("需要查询的videoIds: " + allVideoIds);

		 Map<String, CbaFile> videoMap = new HashMap<>();
		 // A single batch query fetches every video referenced by any group, instead of one query
		 // per group.
		 if (!CollectionUtils.isEmpty(allVideoIds)) {
			 LambdaQueryWrapper<CbaFile> videoWrapper = new LambdaQueryWrapper<>();
			 videoWrapper.in(CbaFile::getId, allVideoIds);
			 List<CbaFile> videos = cbaFileService.list(videoWrapper);

			 //处理视频文件路径
			 for (CbaFile videoFile : videos) {
				 if (StringUtils.isNotEmpty(videoFile.getPath())) {
					 // String.replace removes every occurrence of the prefix. With prefix
					 // "/data/files/", the path "/data/files/a/b.mp4" becomes "a/b.mp4".
					 String sonPath = videoFile.getPath().replace(fileStoragePath, "");
					 videoFile.setSonPath(sonPath);
				 } else {
					 videoFile.setSonPath("");
				 }
			 }

			 System.out.println("查询到的视频数量: " + (videos != null ? videos.size() : 0));

			 //构建视频ID到视频的映射
			 String videoThumbPath = "/thumb/";
			 // The local videoThumbPath set just above hides the configured field, so here the
			 // cover prefix removed is literally "/thumb/".
			 for (CbaFile v : videos) {
				 if (StringUtils.isNotEmpty(v.getCover())) {
					 String sonCover = v.getCover().replace(videoThumbPath, "");
					 v.setSonCover(sonCover);
				 } else {
					 v.setSonCover("");
				 }
				 // Files without an id are left out of the map, so no group can resolve to them.
				 if (v.getId() != null) {
					 videoMap.put(v.getId(), v);
					 System.out.println("添加到videoMap - ID: " + v.getId() + ", 名称: " + v.getName());
				 }
			 }
		 }

		 System.out.println("videoMap大小: " + videoMap.size());
		 System.out.println("videoMap中的keys: " + videoMap.keySet());

		 //构建分组信息列表，并获取每个分组的最新创建时间
		 List<GroupInfo> groupInfos = new ArrayList<>();
		 for (Map.Entry<String, List<CbaVideoChapter>> entry : groupMap.entrySet()) {
			 // The group's newest chapter createTime is computed next; it stays null when no
			 // chapter has one, and it decides the group's place in the ordering.
			 List<CbaVideoChapter> chapters = entry.getValue();

			 //获取该组最新的章节创建时间
			 Date latestCreateTime = chapters.stream()
					 .map(CbaVideoChapter::getCreateTime)
					 .filter(Objects::nonNull)
					 .max(Date::compareTo)
					 .orElse(null);

			 //解析组的key
			 String[] keyParts = entry.getKey().split("_", 2);
			 // The split limit of 2 keeps any later underscores in the team part: key "v1_A_B"
			 // gives videoId "v1" and team "A_B". A stored videoId or team that is literally
			 // "null" also comes back as null here.
			 String videoId = "null".equals(keyParts[0]) ? null : keyParts[0];
			 String team = "null".equals(keyParts[1]) ? null : keyParts[1];

			 //获取视频信息
			 CbaFile videoInfo = null;
			 if (videoId != null && !"null".equals(videoId)) {
				 //尝试获取视频信息（使用多种方式确保能获取到）
				 videoInfo = videoMap.get(videoId);
				 System.out.println("分组 videoId: " + videoId + ", 找到视频: " + (videoInfo != null ? videoInfo.getName() : "null"));

				 // Falls back to a trimmed id only when trimming actually changes it; otherwise
				 // the group keeps a null video.
				 if (videoInfo == null) {
					 //尝试去除空格后再查找
					 String trimmedVideoId = videoId.trim();
					 if (!trimmedVideoId.equals(videoId)) {
						 videoInfo = videoMap.get(trimmedVideoId);
						 if (videoInfo != null) {
							 System.out.println("通过trim找到视频: " + videoInfo.getName());
						 }
					 }
				 }
			 } else {
				 System.out.println("分组 videoId为null，不查询视频");
			 }

			 //将视频信息设置到每个chapter中
			 for (CbaVideoChapter chapter : chapters) {
				 // Every chapter in the group holds the same CbaFile instance, so later changes to
				 // that object show in all of them.
				 chapter.setVideo(videoInfo);
			 }

			 GroupInfo groupInfo = new GroupInfo();
			 groupInfo.setVideoId(videoId);
			 groupInfo.setTeam(team);
			 groupInfo.setChapters(chapters);
			 groupInfo.setLatestCreateTime(latestCreateTime);
			 groupInfo.setVideo(videoInfo);
			 groupInfos.add(groupInfo);
		 }

		 //按最新创建时间倒序排列
		 groupInfos.sort((g1, g2) -> {
			 // Groups are ordered newest first, and groups with no createTime go last.
			 Date t1 = g1.getLatestCreateTime();
			 Date t2 = g2.getLatestCreateTime();
			 if (t1 == null && t2 == null) return 0;
			 if (t1 == null) return 1;
			 if (t2 == null) return -1;
			 return t2.compareTo(t1);
		 });

		 //对分组后的结果进行分页
		 int start = (pageNo - 1) * pageSize;
		 // Paging is applied to groups, not chapters. For example, pageNo 2, pageSize 10 and 15
		 // groups give start 10 and end 15.
		 int end = Math.min(start + pageSize, groupInfos.size());

		 // A page past the end returns empty records but the real total and page count; 15 groups
		 // at pageSize 10 report 2 pages.
		 if (start >= groupInfos.size()) {
			 //如果起始位置超出范围，返回空列表
			 Map<String, Object> result = new HashMap<>();
			 result.put("records", new ArrayList<>());
			 result.put("total", groupInfos.size());
			 result.put("size", pageSize);
			 result.put("current", pageNo);
			 result.put("pages", (int) Math.ceil((double) groupInfos.size() / pageSize));
			 return Result.OK(result);
		 }

		 // subList is a view over groupInfos, so only the groups on this page get the sorting and
		 // image matching below.
		 List<GroupInfo> pagedGroupInfos = groupInfos.subList(start, end);

		 //收集分页后所有章节，用于批量查询首尾图
		 List<CbaVideoChapter> allChaptersForImages = new ArrayList<>();
		 // Chapters are sorted by the startTime string, with nulls last. This string order matches
		 // time order only when all values share the zero-padded HH:mm:ss layout, so "00:01:05"
		 // sorts before "00:10:00".
		 for (GroupInfo groupInfo : pagedGroupInfos) {
			 //每组内按startTime升序排列，空值排在最后
			 groupInfo.getChapters().sort((c1, c2) -> {
				 String t1 = c1.getStartTime();
				 String t2 = c2.getStartTime();
				 if (t1 == null && t2 == null) return 0;
				 if (t1 == null) return 1;
				 if (t2 == null) return -1;
				 return t1.compareTo(t2);
			 });
			 allChaptersForImages.addAll(groupInfo.getChapters());
		 }

		 //批量查询首尾图（优化：一次性查询所有文件的图片）
		 if (!CollectionUtils.isEmpty(allChaptersForImages)) {
			 //收集所有需要查询的videoId（去重）
			 Set<String> imageVideoIds = allChaptersForImages.stream()
					 .map(CbaVideoChapter::getVideoId)
					 .filter(Objects::nonNull)
					 .collect(Collectors.toSet());

			 // Images are fetched only for the videos that appear on the current page.
			 if (!CollectionUtils.isEmpty(imageVideoIds)) {
				 //查询所有相关文件的图片列表
				 LambdaQueryWrapper<CbaFileImages> imageWrapper = new LambdaQueryWrapper<>();
				 // The SQL orders by videoTime, and groupingBy keeps that order within each file's
				 // list, which findNearestImage relies on to break ties.
				 imageWrapper.in(CbaFileImages::getFileId, imageVideoIds)
						 .eq(CbaFileImages::getDeleted, 0)
						 .orderByAsc(CbaFileImages::getVideoTime);

				 List<CbaFileImages> allImages = cbaFileImagesService.list(imageWrapper);

				 //按fileId分组
				 Map<String, List<CbaFileImages>> imagesByFileId = allImages.stream()
						 .collect(Collectors.groupingBy(CbaFileImages::getFileId));

				 //为每个章节匹配开始和结束图
				 for (CbaVideoChapter chapter : allChaptersForImages) {
					 if (chapter.getVideoId() != null && imagesByFileId.containsKey(chapter.getVideoId())) {
						 List<CbaFileImages> fileImages = imagesByFileId.get(chapter.getVideoId());

						 //匹配开始图
						 Integer startVideoTime = parseTimeToMilliseconds(chapter.getStartTime());
						 if (startVideoTime != null) {
							 // A frame is accepted only if it lies within 20000 ms (20 s) of the
							 // chapter start; otherwise startImage stays unset.
							 CbaFileImages startImage = findNearestImage(fileImages, startVideoTime, 20000);
							 if (startImage != null) {
								 // Removes the thumbnail prefix; the trimmed path is written to
								 // both the image object and the chapter.
								 String videoThumbPath = "/vijap-video-thumb/";
								 String sonPath = startImage.getPath().replace(videoThumbPath, "");
								 startImage.setSonPath(sonPath);
								 chapter.setStartImage(sonPath);
							 }
						 }

						 //匹配结束图
						 Integer endVideoTime = parseTimeToMilliseconds(chapter.getEndTime());
						 if (endVideoTime != null) {
							 // The end frame uses the same 20 s window and prefix stripping as the
							 // start frame.
							 CbaFileImages endImage = findNearestImage(fileImages, endVideoTime, 20000);
							 if (endImage != null) {
								 String videoThumbPath = "/vijap-video-thumb/";
								 String sonPath = endImage.getPath().replace(videoThumbPath, "");
								 endImage.setSonPath(sonPath);
								 chapter.setEndImage(sonPath);
							 }
						 }
					 }
				 }
			 }
		 }

		 //构建返回结果，确保每个分组都包含video对象
		 List<Map<String, Object>> resultGroups = new ArrayList<>();
		 // Each group becomes a plain map whose chapters list already carries the video and the
		 // start and end images.
		 for (GroupInfo groupInfo : pagedGroupInfos) {
			 Map<String, Object> groupMap_result = new HashMap<>();
			 groupMap_result.put("videoId", groupInfo.getVideoId());
			 groupMap_result.put("team", groupInfo.getTeam());
			 groupMap_result.put("chapters", groupInfo.getChapters());
			 groupMap_result.put("latestCreateTime", groupInfo.getLatestCreateTime());

			 //确保video对象正确返回，从分组信息获取
			 CbaFile video = groupInfo.getVideo();
			 if (video != null) {
				 groupMap_result.put("video", video);
				 System.out.println("返回分组视频 - ID: " + video.getId() + ", 名称: " + video.getName());
			 } else {
				 System.out.println("返回分组视频为null - videoId: " + groupInfo.getVideoId());
				 //再次尝试从videoMap获取
				 if (groupInfo.getVideoId() != null && videoMap.containsKey(groupInfo.getVideoId())) {
					 CbaFile retryVideo = videoMap.get(groupInfo.getVideoId());
					 groupMap_result.put("video", retryVideo);
					 //更新分组信息
					 groupInfo.setVideo(retryVideo);
					 System.out.println("重试获取成功 - ID: " + retryVideo.getId() + ", 名称: " + retryVideo.getName());
				 } else {
					 groupMap_result.put("video", null);
				 }
			 }
			 resultGroups.add(groupMap_result);
		 }

		 Map<String, Object> result = new HashMap<>();
		 result.put("records", resultGroups);
		 // total counts groups, not chapters.
		 result.put("total", groupInfos.size());
		 result.put("size", pageSize);
		 result.put("current", pageNo);
		 // The page count is rounded up: 23 groups at pageSize 10 give 3 pages.
		 result.put("pages", (int) Math.ceil((double) groupInfos.size() / pageSize));

		 return Result.OK(result);
	 }

	 /**
	  * 扁平化列表查询（按创建时间倒序）
	  */
	 @AutoLog(value = "视频章节-扁平化列表查询")
	 @ApiOperation(value="视频章节-扁平化列表查询", notes="视频章节-扁平化列表查询，按创建时间倒序")
	 @GetMapping(value = "/flatList")
	 public Result<?> queryFlatList(
			 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			 @RequestParam(name="pageSize", defaultValue="20") Integer pageSize,
			 HttpServletRequest req) {

		 // Same request-parameter filters as the grouped list, except that there is no id filter.
		 String searchKey = req.getParameter("searchKey");
		 String paramVideoId = req.getParameter("videoId");
		 String paramTeam = req.getParameter("team");

		 //构建查询条件
		 QueryWrapper<CbaVideoChapter> queryWrapper = new QueryWrapper<>();
		 queryWrapper.eq("deleted", 0);

		 //按具体字段查询
		 if (StringUtils.isNotEmpty(paramVideoId)) {
			 queryWrapper.eq("video_id", paramVideoId);
		 }
		 if (StringUtils.isNotEmpty(paramTeam)) {
			 queryWrapper.eq("team", paramTeam);
		 }

		 //如果有搜索关键字，通过文件表关联查询视频文件
		 if (StringUtils.isNotEmpty(searchKey)) {
			 //先查询包含搜索关键字的视频文件ID
			 LambdaQueryWrapper<CbaFile> fileWrapper = new LambdaQueryWrapper<>();
			 // Same file-name search as the grouped list; matching videos widen the chapter match
			 // through an OR on video_id.
			 fileWrapper.eq(CbaFile::getType, "VIDEO")
					 .and(wrapper -> wrapper.like(CbaFile::getPath, searchKey)
							 .or()
							 .like(CbaFile::getAliasName, searchKey)
							 .or()
							 .like(CbaFile::getTags, searchKey));

			 List<CbaFile> videoFiles = cbaFileService.list(fileWrapper);
			 List<String> videoIds = videoFiles.stream()
					 .map(CbaFile::getId)
					 .collect(Collectors.toList());

			 //在视频章节的title和tags中搜索，或者匹配videoId
			 queryWrapper.and(wrapper -> wrapper.like("title", searchKey)
						 .or()
						 .like("tags", searchKey)
						 .or()
						 .in(!CollectionUtils.isEmpty(videoIds), "video_id", videoIds)
				 );
		 }

		 //按创建时间倒序
		 queryWrapper.orderByDesc("create_time");

		 //分页查询
		 Page<CbaVideoChapter> page = new Page<>(pageNo, pageSize);
		 // Paging is done in the database here, newest createTime first; total and pages come from
		 // the page result.
		 IPage<CbaVideoChapter> pageList = cbaVideoChapterService.page(page, queryWrapper);

		 List<CbaVideoChapter> records = pageList.getRecords();
		 // An empty page yields zeroed totals rather than the database counts.
		 if (CollectionUtils.isEmpty(records)) {
			 Map<String, Object> result = new HashMap<>();
			 result.put("records", new ArrayList<>());
			 result.put("total", 0);
			 result.put("size", pageSize);
			 result.put("current", pageNo);
			 result.put("pages", 0);
			 return Result.OK(result);
		 }

		 //查询视频信息
		 Set<String> videoIds = records.stream()
				 .map(CbaVideoChapter::getVideoId)
				 .filter(Objects::nonNull)
				 .collect(Collectors.toSet());

		 // A single batch lookup covers every video on this page.
		 Map<String, CbaFile> videoMap = new HashMap<>();
		 if (!CollectionUtils.isEmpty(videoIds)) {
			 LambdaQueryWrapper<CbaFile> videoWrapper = new LambdaQueryWrapper<>();
			 videoWrapper.in(CbaFile::getId, videoIds);
			 List<CbaFile> videos = cbaFileService.list(videoWrapper);

			 //处理视频文件路径
			 for (CbaFile videoFile : videos) {
				 if (StringUtils.isNotEmpty(videoFile.getPath())) {
					 String sonPath = videoFile.getPath().replace(fileStoragePath, "");
					 videoFile.setSonPath(sonPath);
				 } else {
					 videoFile.setSonPath("");
				 }
				 if (StringUtils.isNotEmpty(videoFile.getCover())) {
					 // The cover prefix removed here is the literal "/thumb/", not the configured
					 // videoThumbPath.
					 String sonCover = videoFile.getCover().replace("/thumb/", "");
					 videoFile.setSonCover(sonCover);
				 } else {
					 videoFile.setSonCover("");
				 }
				 if (videoFile.getId() != null) {
					 videoMap.put(videoFile.getId(), videoFile);
				 }
			 }
		 }

		 //一次性查询所有相关的图片，用于匹配开始图
		 Set<String> imageVideoIds = records.stream()
				 .map(CbaVideoChapter::getVideoId)
				 .filter(Objects::nonNull)
				 .collect(Collectors.toSet());

		 // Stays an empty map when no record has a videoId, so the containsKey check below simply
		 // fails.
		 Map<String, List<CbaFileImages>> imagesByFileId = new HashMap<>();
		 if (!CollectionUtils.isEmpty(imageVideoIds)) {
			 LambdaQueryWrapper<CbaFileImages> imageWrapper = new LambdaQueryWrapper<>();
			 imageWrapper.in(CbaFileImages::getFileId, imageVideoIds)
					 .eq(CbaFileImages::getDeleted, 0)
					 .orderByAsc(CbaFileImages::getVideoTime);

			 List<CbaFileImages> allImages = cbaFileImagesService.list(imageWrapper);
			 imagesByFileId = allImages.stream()
					 .collect(Collectors.groupingBy(CbaFileImages::getFileId));
		 }

		 //构建返回结果，优化返回字段
		 List<Map<String, Object>> resultList = new ArrayList<>();
		 // Each result is a map of selected fields, not the entity itself.
		 for (CbaVideoChapter chapter : records) {
			 Map<String, Object> item = new HashMap<>();
			 item.put("id", chapter.getId());
			 item.put("title", chapter.getTitle());
			 item.put("startTime", chapter.getStartTime());
			 item.put("endTime", chapter.getEndTime());
			 item.put("createTime", chapter.getCreateTime());
			 item.put("tags", chapter.getTags());
			 item.put("description", chapter.getDescription());
			 item.put("videoId", chapter.getVideoId());
			 item.put("team", chapter.getTeam());

			 //获取视频信息
			 CbaFile video = videoMap.get(chapter.getVideoId());
			 // Stays null when the chapter has no videoId or its file was not found.
			 item.put("video", video);

			 //查找开始图作为封面
			 String startImage = null;
			 if (chapter.getVideoId() != null && imagesByFileId.containsKey(chapter.getVideoId())) {
				 List<CbaFileImages> fileImages = imagesByFileId.get(chapter.getVideoId());
				 Integer startVideoTime = parseTimeToMilliseconds(chapter.getStartTime());
				 if (startVideoTime != null) {
					 // Only the start frame is matched, within the same 20 s window; the one value
					 // fills both coverImage and startImage.
					 CbaFileImages startImg = findNearestImage(fileImages, startVideoTime, 20000);
					 if (startImg != null && StringUtils.isNotEmpty(startImg.getPath())) {
						 startImage = startImg.getPath().replace("/vijap-video-thumb/", "");
					 }
				 }
			 }
			 item.put("coverImage", startImage);
			 item.put("startImage", startImage);

			 resultList.add(item);
		 }

		 Map<String, Object> result = new HashMap<>();
		 result.put("records", resultList);
		 // total and pages count individual chapters, since no grouping takes place here.
		 result.put("total", pageList.getTotal());
		 result.put("size", pageSize);
		 result.put("current", pageNo);
		 result.put("pages", pageList.getPages());

		 return Result.OK(result);
	 }

	/**
	 * 分组信息内部类
	 */
	private static class GroupInfo {
		/**
		 * Holds one videoId and team group between grouping and paging; videoId or team is null
		 * when that part of the key was the text "null".
		 */
		private String videoId;
		private CbaFile video;
		private String team;
		/**
		 * This is the same list object held in groupMap, so sorting it during paging reorders it
		 * in place.
		 */
		private List<CbaVideoChapter> chapters;
		private Date latestCreateTime; //组内最新创建时间

		public String getVideoId() {
			return videoId;
		}

		public void setVideoId(String videoId) {
			this.videoId = videoId;
		}

		public CbaFile getVideo() {
			return video;
		}

		public void setVideo(CbaFile video) {
			this.video = video;
		}

		public String getTeam() {
			return team;
		}

		public void setTeam(String team) {
			this.team = team;
		}

		public List<CbaVideoChapter> getChapters() {
			return chapters;
		}

		public void setChapters(List<CbaVideoChapter> chapters) {
			this.chapters = chapters;
		}

		public Date getLatestCreateTime() {
			return latestCreateTime;
		}

		public void setLatestCreateTime(Date latestCreateTime) {
			this.latestCreateTime = latestCreateTime;
		}
	}

	 /**
	  * 将时间字符串(HH:mm:ss,SSS)转换为毫秒数
	  */
	 private Integer parseTimeToMilliseconds(String timeStr) {
		 // A null or empty input yields null, so the chapter gets no image.
		 if (StringUtils.isEmpty(timeStr)) {
			 return null;
		 }
		 try {
			 //格式：HH:mm:ss,SSS 或 HH:mm:ss
			 int milliseconds = 0;
			 // Only the part after the comma is parsed as a plain integer, so ",5" adds 5 ms, not
			 // 500.
			 if (timeStr.contains(",")) {
				 String[] parts = timeStr.split(",");
				 milliseconds = Integer.parseInt(parts[1]);
				 timeStr = parts[0];
			 }
			 // Exactly three colon-separated parts are required; "02:03" returns null.
			 String[] timeParts = timeStr.split(":");
			 if (timeParts.length != 3) {
				 return null;
			 }
			 int hours = Integer.parseInt(timeParts[0]);
			 int minutes = Integer.parseInt(timeParts[1]);
			 int seconds = Integer.parseInt(timeParts[2]);
			 // For example, "01:02:03,450" gives (3600 + 120 + 3) * 1000 + 450 = 3723450.
			 return (hours * 3600 + minutes * 60 + seconds) * 1000 + milliseconds;
		 } catch (Exception e) {
			 e.printStackTrace();
			 return null;
		 }
	 }

	 /**
	  * 找到时间最接近目标时间的图片
	  */
	 private CbaFileImages findNearestImage(List<CbaFileImages> images, Integer targetTime, int maxDiffMillis) {
		 // An empty list or a missing target yields null.
		 if (CollectionUtils.isEmpty(images) || targetTime == null) {
			 return null;
		 }

		 CbaFileImages nearest = null;
		 int minDiff = Integer.MAX_VALUE;

		 for (CbaFileImages image : images) {
			 // Frames without a videoTime are skipped entirely.
			 if (image.getVideoTime() == null) {
				 continue;
			 }

			 int diff = Math.abs(image.getVideoTime() - targetTime);
			 // Strict less-than keeps the first frame on a tie, which is the earlier frame because
			 // the lists are sorted by videoTime.
			 if (diff < minDiff) {
				 minDiff = diff;
				 nearest = image;
			 }
		 }

		 //只有当最小差值在阈值内才返回结果
		 if (nearest != null && minDiff <= maxDiffMillis) {
			 // The closest frame must still be within the window. For target 65000 with frames at
			 // 40000 and 90000, both differ by 25000; the first is kept but exceeds 20000, so the
			 // result is null.
			 return nearest;
		 }

		 return null;
	 }

	/**
	 * 分页列表查询
	 *
	 * @param cbaVideoChapter
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "视频章节-分页列表查询")
	@ApiOperation(value="视频章节-分页列表查询", notes="视频章节-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaVideoChapter cbaVideoChapter,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions are built from the bound entity and the request parameter map; results are
		// then ordered by video_id, team and start_time.
		QueryWrapper<CbaVideoChapter> queryWrapper = QueryGenerator.initQueryWrapper(cbaVideoChapter, req.getParameterMap());
		//排序
		queryWrapper.orderByAsc("video_id");
		queryWrapper.orderByAsc("team");
		queryWrapper.orderByAsc("start_time");

		//按subjects查询
		String subjectId = req.getParameter("subjectId");
		if(StringUtils.isNotEmpty(subjectId)) {
			// This is a substring LIKE match, so subjectId "12" also matches a stored "123".
			queryWrapper.like("subject_ids", subjectId);
		}
		Page<CbaVideoChapter> page = new Page<>(pageNo, pageSize);
		//关闭count语句优化
		page.setOptimizeCountSql(false);
		// Paging happens in the database; the records are enriched afterwards in place.
		IPage<CbaVideoChapter> pageList = cbaVideoChapterService.page(page, queryWrapper);

		List<CbaVideoChapter> records = pageList.getRecords();
		if(ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			//查询关联的文件对象信息
			List<String> videoIds = records.stream().map(CbaVideoChapter::getVideoId).collect(Collectors.toList());
			LambdaQueryWrapper<CbaFile> wrapperVideo = new LambdaQueryWrapper<>();
			wrapperVideo.in(CbaFile::getId, videoIds);
			List<CbaFile> videos = cbaFileService.list(wrapperVideo);
			for (CbaFile video : videos) {
				if (StringUtils.isNotEmpty(video.getCover())) {
					// The cover prefix removed here is the configured videoThumbPath, not the
					// literal "/thumb/".
					String sonCover = video.getCover().replace(videoThumbPath, "");
					video.setSonCover(sonCover);
				} else {
					video.setSonCover("");
				}
				if (StringUtils.isNotEmpty(video.getPath())) {
					String sonPath = video.getPath().replace(fileStoragePath, "");
					video.setSonPath(sonPath);
				} else {
					video.setSonPath("");
				}
			}
			// Videos are keyed by id so each record can find its file in constant time.
			Map<String, CbaFile> mapVideo = videos.stream().collect(Collectors.toMap(CbaFile::getId, m -> m));
			//查询关联的标签对象信息
			List<String> subjectIds = new ArrayList<>();
			for (CbaVideoChapter record : records) {
				// The video is null when the record's videoId matched no file.
				record.setVideo(mapVideo.get(record.getVideoId()));
				// Collects every record's subject ids for a single batch query.
				if(ObjectUtil.isNotEmpty(record.getSubjectIds()) && record.getSubjectIds().size() > 0) {
					subjectIds.addAll(record.getSubjectIds());
				}
			}
			if(ObjectUtil.isNotEmpty(subjectIds) && subjectIds.size() > 0) {
				LambdaQueryWrapper<CbaSubject> wrapperSubject = new LambdaQueryWrapper<>();
				wrapperSubject.in(CbaSubject::getId, subjectIds);
				List<CbaSubject> subjects = cbaSubjectService.list(wrapperSubject);
				for (CbaVideoChapter record : records) {
					if(ObjectUtil.isNotEmpty(record.getSubjectIds()) && record.getSubjectIds().size() > 0) {
						// Each record keeps only those loaded subjects whose id appears in its own
						// subjectIds.
						List<CbaSubject> recordSubjects = subjects.stream().filter(s -> record.getSubjectIds().contains(s.getId())).collect(Collectors.toList());
						record.setSubjects(recordSubjects);
					}
				}
			}
		}

		// Returns the page object itself, whose records now carry their video and subjects.
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param cbaVideoChapter
	 * @return
	 */
	@AutoLog(value = "视频章节-添加")
	@ApiOperation(value="视频章节-添加", notes="视频章节-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaVideoChapter cbaVideoChapter) {
		// The request body is saved as given; no fields are checked first.
		cbaVideoChapterService.save(cbaVideoChapter);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param cbaVideoChapter
	 * @return
	 */
	@AutoLog(value = "视频章节-编辑")
	@ApiOperation(value="视频章节-编辑", notes="视频章节-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaVideoChapter cbaVideoChapter) {
		// Updates the row whose id matches the one in the body.
		cbaVideoChapterService.updateById(cbaVideoChapter);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "视频章节-通过id删除")
	@ApiOperation(value="视频章节-通过id删除", notes="视频章节-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes the row by id through the service; this endpoint does not check whether the row
		// exists.
		cbaVideoChapterService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "视频章节-批量删除")
	@ApiOperation(value="视频章节-批量删除", notes="视频章节-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
	    // A comma-separated list is split as is: "a,b" removes ids "a" and "b".
	    this.cbaVideoChapterService.removeByIds(Arrays.asList(ids.split(",")));
	    return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "视频章节-通过id查询")
	@ApiOperation(value="视频章节-通过id查询", notes="视频章节-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaVideoChapter cbaVideoChapter = cbaVideoChapterService.getById(id);
		// A missing id produces an error result instead of a null payload.
		if(cbaVideoChapter==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaVideoChapter);
	}

  /**
	 * 重命名分组
	 *
	 * @param req
	 * @return
	 */
	@AutoLog(value = "视频章节-重命名分组")
	@ApiOperation(value="视频章节-重命名分组", notes="视频章节-重命名分组")
	@PutMapping(value = "/renameTeam")
	public Result<?> renameTeam(HttpServletRequest req) {
		// Both names are read from the request parameters rather than from a body.
		String oldTeam = req.getParameter("oldTeam");
		String newTeam = req.getParameter("newTeam");

		if(StringUtils.isEmpty(oldTeam) || StringUtils.isEmpty(newTeam)) {
			return Result.error("参数不完整");
		}

		// An identical old and new name returns success without touching the database.
		if(oldTeam.equals(newTeam)) {
			return Result.OK("无需修改");
		}

		//检查新名称是否已存在
		LambdaQueryWrapper<CbaVideoChapter> checkWrapper = new LambdaQueryWrapper<>();
		// Any non-deleted chapter of any video already using newTeam blocks the rename.
		checkWrapper.eq(CbaVideoChapter::getDeleted, 0)
				.eq(CbaVideoChapter::getTeam, newTeam);
		long count = cbaVideoChapterService.count(checkWrapper);
		if(count > 0) {
			return Result.error("新分组名称已存在");
		}

		//更新该组下所有章节的分组名
		UpdateWrapper<CbaVideoChapter> updateWrapper = new UpdateWrapper<>();
		// Renames oldTeam on every non-deleted chapter across all videos, not just one video's
		// chapters.
		updateWrapper.eq("team", oldTeam)
				.eq("deleted", 0)
				.set("team", newTeam);

		// The update count is not checked, so the same success message returns even when no
		// chapter had oldTeam.
		cbaVideoChapterService.update(updateWrapper);

		return Result.OK("重命名成功");
	}

	/**
	 * 删除分组
	 *
	 * @param team
	 * @return
	 */
	@AutoLog(value = "视频章节-删除分组")
	@ApiOperation(value="视频章节-删除分组", notes="视频章节-删除分组")
	@DeleteMapping(value = "/deleteTeam")
	public Result<?> deleteTeam(@RequestParam(name="team") String team) {
		// A blank name is rejected before any update runs.
		if(StringUtils.isEmpty(team)) {
			return Result.error("分组名称不能为空");
		}

		//更新该组下所有章节的team字段为null
		UpdateWrapper<CbaVideoChapter> updateWrapper = new UpdateWrapper<>();
		// Chapters are kept; only their team is cleared, so the grouped list then shows them under
		// a null team.
		updateWrapper.eq("team", team)
				.eq("deleted", 0)
				.set("team", null);

		cbaVideoChapterService.update(updateWrapper);

		return Result.OK("删除成功");
	}

    /**
    * 导出excel
    *
    * @param request
    * @param cbaVideoChapter
    */
    @RequestMapping("/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaVideoChapter cbaVideoChapter) {
        // Delegates to the base controller, which builds the export from the entity's query
        // conditions.
        return super.exportXls(request, cbaVideoChapter, CbaVideoChapter.class, "视频章节");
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
        // Delegates the file upload and parsing to the base controller's importExcel.
        return super.importExcel(request, response, CbaVideoChapter.class);
    }

}
