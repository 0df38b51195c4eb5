/*
 * Keeps file records (CbaFile rows) in step with the files on disk, through REST endpoints for
 * statistics, lookups of incomplete, orphaned, duplicate and similar records, recycle-bin moves
 * and restores, permanent deletion and empty-folder cleanup. Rows with deleted = 0 are live and
 * rows with deleted = 1 sit in the recycle bin. Stored paths are relative, and fileConfig turns
 * them into absolute paths and back. Two long jobs, metadata fill-in and screenshot generation,
 * each run on their own single-thread executor and write progress into a status object that the
 * status endpoints poll. Moves into the recycle folder register their source and target paths with
 * fileEventHandler as skip paths, and a background thread clears those paths two seconds later.
 */
package org.jeecg.modules.lehuo.files.directory;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;
import org.jeecg.modules.lehuo.entity.CbaVideoChapter;
import org.jeecg.modules.lehuo.files.FileEventHandler;
import org.jeecg.modules.lehuo.files.processor.FileProcessor;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.processor.VideoFileProcessor;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaRecentBrowsingService;
import org.jeecg.modules.lehuo.service.ICbaVideoChapterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件数据管理Controller
 * 功能：
 * 1. 元数据补充功能（视频、图片）
 * 2. 视频截图生成功能
 * 3. 查询条目功能（含文件夹）
 */
@RestController
@RequestMapping("/lehuo/file/data")
@Api(tags = "文件数据管理")
public class FileDataManageController extends JeecgController<CbaFile, ICbaFileService> {

	private static final Logger log = LoggerFactory.getLogger(FileDataManageController.class);


	@Autowired
	private ICbaFileService cbaFileService;
	@Autowired
	private ICbaVideoChapterService cbaVideoChapterService;

	@Autowired
	private FileProcessorFactory processorFactory;
	@Autowired
	private ICbaRecentBrowsingService cbaRecentBrowsingService;
	/**
	 * Used only for raw SQL on the cba_file_images table: deleting screenshot rows and counting
	 * them after generation.
	 */
	@Autowired
	private JdbcTemplate jdbcTemplate;  // 注入JDBC模板
	/**
	 * Receives the relative paths that recycle moves are about to touch, and later their removal,
	 * through addSkipPaths and removeSkipPaths.
	 */
	@Autowired
	private FileEventHandler fileEventHandler;
	/**
	 * Resolves stored relative paths to absolute ones (getFileFullPath) and back (getFileSonPath),
	 * resolves thumbnail paths, and supplies the recycle folder name and the root directory.
	 */
	@Autowired
	FileConfig fileConfig;

	@Value("${jeecg.path.scanFiles}")
	private String fileStoragePath;  // 文件存储根目录

	/**
	 * 任务状态类 - 元数据处理
	 */
	private static class MetadataTaskStatus {
		/**
		 * Every field is volatile, so request threads that poll the status see the latest write
		 * from the worker. The counters use plain ++, and only the one worker thread of
		 * metadataTaskExecutor calls the increment methods.
		 */
		private volatile boolean running = false;
		private volatile int totalFiles = 0;
		private volatile int processedFiles = 0;
		private volatile int successFiles = 0;
		private volatile int failedFiles = 0;
		private volatile Date startTime = null;
		private volatile Date endTime = null;
		private volatile String errorMessage = null;
		private volatile String taskId = null;

		public boolean isRunning() { return running; }
		public void setRunning(boolean running) { this.running = running; }
		public int getTotalFiles() { return totalFiles; }
		public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
		public int getProcessedFiles() { return processedFiles; }
		public void incrementProcessed() { this.processedFiles++; }
		public int getSuccessFiles() { return successFiles; }
		public void incrementSuccess() { this.successFiles++; }
		public int getFailedFiles() { return failedFiles; }
		public void incrementFailed() { this.failedFiles++; }
		public Date getStartTime() { return startTime; }
		public void setStartTime(Date startTime) { this.startTime = startTime; }
		public Date getEndTime() { return endTime; }
		public void setEndTime(Date endTime) { this.endTime = endTime; }
		public String getErrorMessage() { return errorMessage; }
		public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
		public String getTaskId() { return taskId; }
		public void setTaskId(String taskId) { this.taskId = taskId; }

		/**
		 * Clears every field, the task ID included. That is why doProcessAllMissingMetadata saves
		 * the ID before calling this and sets it again afterwards.
		 */
		public void reset() {
			this.running = false;
			this.totalFiles = 0;
			this.processedFiles = 0;
			this.successFiles = 0;
			this.failedFiles = 0;
			this.startTime = null;
			this.endTime = null;
			this.errorMessage = null;
			this.taskId = null;
		}

		/**
		 * Each field is read separately, so counters in one snapshot can be from slightly
		 * different moments. Progress is an integer percentage, for example 37 processed of 120
		 * gives 3700 / 120 = 30. A zero total reports 0, which avoids dividing by zero.
		 */
		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("running", running);
			map.put("totalFiles", totalFiles);
			map.put("processedFiles", processedFiles);
			map.put("successFiles", successFiles);
			map.put("failedFiles", failedFiles);
			map.put("startTime", startTime);
			map.put("endTime", endTime);
			map.put("errorMessage", errorMessage);
			map.put("taskId", taskId);
			map.put("progress", totalFiles > 0 ? processedFiles * 100 / totalFiles : 0);
			return map;
		}
	}

	/**
	 * One instance for the whole controller, so it only ever describes the latest metadata run.
	 * Earlier runs are overwritten.
	 */
	private final MetadataTaskStatus metadataTaskStatus = new MetadataTaskStatus();
	/**
	 * A single worker thread means submitted runs queue up and execute one after another, never in
	 * parallel.
	 */
	private final ExecutorService metadataTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * 任务状态类 - 截图生成
	 */
	private static class ScreenshotTaskStatus {
		/**
		 * Same layout as MetadataTaskStatus, plus a running total of screenshots produced across
		 * all videos of the run.
		 */
		private volatile boolean running = false;
		private volatile int totalFiles = 0;
		private volatile int processedFiles = 0;
		private volatile int successFiles = 0;
		private volatile int failedFiles = 0;
		private volatile int totalScreenshots = 0;
		private volatile Date startTime = null;
		private volatile Date endTime = null;
		private volatile String errorMessage = null;
		private volatile String taskId = null;

		public boolean isRunning() { return running; }
		public void setRunning(boolean running) { this.running = running; }
		public int getTotalFiles() { return totalFiles; }
		public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
		public int getProcessedFiles() { return processedFiles; }
		public void incrementProcessed() { this.processedFiles++; }
		public int getSuccessFiles() { return successFiles; }
		public void incrementSuccess() { this.successFiles++; }
		public int getFailedFiles() { return failedFiles; }
		public void incrementFailed() { this.failedFiles++; }
		public int getTotalScreenshots() { return totalScreenshots; }
		/**
		 * Adds the per-video count returned by the processor. For example, runs of 12, 0 and 8
		 * shots sum to 20, because a video with 0 shots is counted as failed and adds nothing.
		 */
		public void addScreenshots(int count) { this.totalScreenshots += count; }
		public Date getStartTime() { return startTime; }
		public void setStartTime(Date startTime) { this.startTime = startTime; }
		public Date getEndTime() { return endTime; }
		public void setEndTime(Date endTime) { this.endTime = endTime; }
		public String getErrorMessage() { return errorMessage; }
		public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
		public String getTaskId() { return taskId; }
		public void setTaskId(String taskId) { this.taskId = taskId; }

		public void reset() {
			this.running = false;
			this.totalFiles = 0;
			this.processedFiles = 0;
			this.successFiles = 0;
			this.failedFiles = 0;
			this.totalScreenshots = 0;
			this.startTime = null;
			this.endTime = null;
			this.errorMessage = null;
			this.taskId = null;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("running", running);
			map.put("totalFiles", totalFiles);
			map.put("processedFiles", processedFiles);
			map.put("successFiles", successFiles);
			map.put("failedFiles", failedFiles);
			map.put("totalScreenshots", totalScreenshots);
			map.put("startTime", startTime);
			map.put("endTime", endTime);
			map.put("errorMessage", errorMessage);
			map.put("taskId", taskId);
			// Same integer percentage as the metadata task, for example 5 of 8 videos gives 500 /
			// 8 = 62.
			map.put("progress", totalFiles > 0 ? processedFiles * 100 / totalFiles : 0);
			return map;
		}
	}

	/**
	 * Latest screenshot-run status, shared between the worker thread and the polling endpoints.
	 */
	private final ScreenshotTaskStatus screenshotTaskStatus = new ScreenshotTaskStatus();
	/**
	 * A separate single-thread executor, so a screenshot run and a metadata run can execute at the
	 * same time, but never two runs of the same kind.
	 */
	private final ExecutorService screenshotTaskExecutor = Executors.newSingleThreadExecutor();


	// ==================== 首页统计接口 ====================

	/**
	 * 获取首页统计数据
	 */
	@GetMapping("/indexStats")
	@ApiOperation("获取首页统计数据")
	public Result<Map<String, Object>> getIndexStats() {
		// The Shiro principal is needed only for the per-user viewed count below, where its ID is
		// read.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		Map<String, Object> stats = new HashMap<>();

		// Each figure is its own COUNT query over live rows (deleted = 0), so the figures are not
		// taken from one consistent snapshot.
		long totalFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.count();
		stats.put("totalFiles", totalFiles);

		long videoFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.eq(CbaFile::getType, "VIDEO")
			.count();
		stats.put("videoFiles", videoFiles);

		// 获取已观看的视频数量
		List<String> browsedFileIds = cbaRecentBrowsingService.lambdaQuery()
			.eq(CbaRecentBrowsing::getUserId, loginUser.getId())
			.list()
			.stream()
			.map(CbaRecentBrowsing::getObjectId)
			.collect(Collectors.toList());

		// Counts videos the current user has browsed. Browsing entries that point to images,
		// deleted rows or unknown IDs drop out through the type and deleted filters. The empty
		// check avoids issuing an IN clause with no values.
		long viewedVideos = 0;
		if (!browsedFileIds.isEmpty()) {
			viewedVideos = cbaFileService.lambdaQuery()
				.eq(CbaFile::getDeleted, 0)
				.eq(CbaFile::getType, "VIDEO")
				.in(CbaFile::getId, browsedFileIds)
				.count();
		}
		stats.put("viewedVideos", viewedVideos);
		// The OR is nested inside and(...), giving deleted = 0 AND type = VIDEO AND (width >= 1920
		// OR height >= 1920). A portrait 1080x1920 video therefore counts as HD too.
		long hdVideoFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.eq(CbaFile::getType, "VIDEO")
			.and(wrapper -> wrapper
				.ge(CbaFile::getWidth, 1920).or()
				.ge(CbaFile::getHeight, 1920))
			.count();
		stats.put("hdVideoFiles", hdVideoFiles);

		// 收藏数
		long loveFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.eq(CbaFile::getLoveFlag, CommonConstant.YES)
			.count();
		stats.put("loveFiles", loveFiles);
		// Favourites restricted to videos. loveFiles above counts favourites of every type.
		long loveVideoFiles =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.eq(CbaFile::getType, "VIDEO")
			.eq(CbaFile::getLoveFlag, CommonConstant.YES)
			.count();
		stats.put("loveVideoFiles", loveVideoFiles);
		long imageFiles =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.eq(CbaFile::getType, "IMAGE")
			.count();
		stats.put("imageFiles", imageFiles);

		// 好片数（章节数）
		long goodChapters = cbaVideoChapterService.lambdaQuery()
			.eq(CbaVideoChapter::getDeleted, 0)
			.count();
		// Counts all non-deleted chapter rows across every video, not the number of distinct
		// videos that have chapters.
		stats.put("goodChapters", goodChapters);

		return Result.OK(stats);
	}
	/**
	 * 获取文件管理统计数据
	 */
	@GetMapping("/stats")
	@ApiOperation("获取文件管理统计数据")
	public Result<Map<String, Object>> getStats() {
		// Unlike getIndexStats, this needs no login user. Every figure is computed over live rows
		// only.
		Map<String, Object> stats = new HashMap<>();
		// 总文件数
		long totalFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.count();
		stats.put("totalFiles", totalFiles);
		// 缺少元信息的视频数
		long missingVideoMetadata = countMissingVideoMetadata();
		stats.put("missingVideoMetadata", missingVideoMetadata);
		// 缺少元信息的图片数
		long missingImageMetadata = countMissingImageMetadata();
		stats.put("missingImageMetadata", missingImageMetadata);
		// 缺少截图的视频数
		long missingScreenshots = cbaFileService.lambdaQuery()
			.eq(CbaFile::getType, "VIDEO")
			.eq(CbaFile::getDeleted, 0)
			.apply("NOT EXISTS (SELECT 1 FROM cba_file_images WHERE file_id = cba_file.id)")
			.count();
		// The raw NOT EXISTS fragment refers to cba_file.id, so it relies on the main query
		// selecting from cba_file without an alias. A video counts as soon as it has no row at all
		// in cba_file_images.
		stats.put("missingScreenshots", missingScreenshots);
		// 孤儿文件数（在数据库中有但在磁盘上不存在）
		long orphanFiles = 0;
		// Loads every live row except those under one fixed path prefix, then checks each file on
		// disk. The cost grows with the table, and every call of this endpoint walks the whole
		// table again.
		List<CbaFile> allFiles =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.notLike(CbaFile::getPath, "/sample.example-demo-LSINGDFDEGOK/%")
			.list();
		for (CbaFile file : allFiles) {
			String absolutePath =  fileConfig.getFileFullPath(file.getPath());
			File diskFile = new File(absolutePath);
			// A row counts as orphaned when its resolved absolute path does not exist on disk. The
			// row itself is left unchanged.
			if (!diskFile.exists()) {
				orphanFiles++;
			}
		}
		stats.put("orphanFiles", orphanFiles);
		return Result.OK(stats);
	}
	/**
	 * A video counts as missing metadata if any one of duration, width or height is null or 0, or
	 * the cover is null or empty. The or-chain sits inside and(...) so it stays in parentheses
	 * after the type and deleted filters.
	 */
	private long countMissingVideoMetadata() {

		return cbaFileService.lambdaQuery()
			.eq(CbaFile::getType, "VIDEO")
			.eq(CbaFile::getDeleted, 0)
			.and(w -> w
				.isNull(CbaFile::getDuration).or().eq(CbaFile::getDuration, 0).or()
				.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0).or()
				.isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0).or()
				.isNull(CbaFile::getCover).or().eq(CbaFile::getCover, ""))
			.count();
	}

	/**
	 * An image needs only width and height. Duration and cover are not checked for images.
	 */
	private long countMissingImageMetadata() {
		return cbaFileService.lambdaQuery()
			.eq(CbaFile::getType, "IMAGE")
			.eq(CbaFile::getDeleted, 0)
			.and(w -> w
				.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0)
				.or()
				.isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0))
			.count();
	}
	// ==================== 功能1: 元数据补充功能 ====================
	/**
	 * 分页查询缺少元数据的文件
	 */
	@GetMapping("/missing-metadata")
	@ApiOperation("分页查询缺少元数据的文件")
	public Result<IPage<CbaFile>> queryMissingMetadata(
		@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
		@RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize,
		@RequestParam(name = "type", required = false) String type) {
		// MyBatis-Plus page numbers are 1-based, matching the pageNo default of 1.
		Page<CbaFile> page = new Page<>(pageNo, pageSize);
		// The type filter is optional. Without it, every live type is matched against the combined
		// condition built in buildMissingMetadataWrapper.
		LambdaQueryWrapper<CbaFile> wrapper = buildMissingMetadataWrapper(type);
		// Turns off MyBatis-Plus rewriting of the generated COUNT statement, so the count runs
		// with the nested conditions exactly as the page query does.
		page.setOptimizeCountSql(false);
		IPage<CbaFile> pageList = cbaFileService.page(page, wrapper);
		// Fallback for when the page returns rows but a total of 0. A separate count with the same
		// wrapper fills the total in, for example 20 rows on page 1 and a recounted total of 153.
		if (pageList.getTotal() == 0 && !pageList.getRecords().isEmpty()) {
			// 如果有记录但总数为0，手动查询
			Long total = cbaFileService.count(wrapper);
			pageList.setTotal(total);
		}
		return Result.OK(pageList);
	}
	/**
	 * 分页查询缺少截图的视频
	 */
	@GetMapping("/missing-screenshots")
	@ApiOperation("分页查询缺少截图的视频")
	public Result<IPage<CbaFile>> queryMissingScreenshots(
		@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
		@RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize) {
		// Same condition as the missingScreenshots statistic, so the list and the number shown on
		// the dashboard agree.
		LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<CbaFile>()
			.eq(CbaFile::getType, "VIDEO")
			.eq(CbaFile::getDeleted, 0)
			.apply("NOT EXISTS (SELECT 1 FROM cba_file_images WHERE file_id = cba_file.id)");

		Page<CbaFile> page = new Page<>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<CbaFile> pageList = cbaFileService.page(page, wrapper);

		// Same recount fallback as queryMissingMetadata: it only triggers when rows exist but the
		// reported total is 0.
		if (pageList.getTotal() == 0 && !pageList.getRecords().isEmpty()) {
			Long total = cbaFileService.count(wrapper);
			pageList.setTotal(total);
		}
		return Result.OK(pageList);
	}
	/**
	 * 分页查询孤儿文件
	 */
	@GetMapping("/orphan-files")
	@ApiOperation("分页查询孤儿文件")
	public Result<IPage<CbaFile>> queryOrphanFiles(
		@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
		@RequestParam(name = "pageSize", defaultValue = "20") Integer pageSize) {
		// Orphans can only be found by checking the disk, so all candidates are loaded and the
		// paging is done in memory instead of in SQL.
		Page<CbaFile> page = new Page<>(pageNo, pageSize);
		// 先查询所有未删除的文件
		List<CbaFile> allFiles =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.notLike(CbaFile::getPath, "/sample.example-demo-LSINGDFDEGOK/%")
			.list();
		List<CbaFile> orphanList = new ArrayList<>();
		for (CbaFile file : allFiles) {
			String absolutePath =  fileConfig.getFileFullPath(file.getPath());
			File diskFile = new File(absolutePath);
			if (!diskFile.exists()) {
				orphanList.add(file);
			}
		}
		// 手动分页
		int start = (pageNo - 1) * pageSize;
		// Worked example: pageNo 3, pageSize 20, 45 orphans gives start 40 and end 45, so 5
		// records. pageNo 4 gives start 60, which is past the 45 orphans, so the list is empty.
		int end = Math.min(start + pageSize, orphanList.size());
		// subList returns a view backed by orphanList, which lives only for this request.
		List<CbaFile> pageRecords = start < orphanList.size() ? orphanList.subList(start, end) : new ArrayList<>();
		page.setRecords(pageRecords);
		page.setTotal(orphanList.size());
		return Result.OK(page);
	}
	/**
	 * 查询重复文件（按MD5分组）
	 */
	@GetMapping("/duplicate-by-md5")
	@ApiOperation("查询MD5重复的文件")
	public Result<List<Map<String, Object>>> queryDuplicateByMd5() {
		// 查询所有MD5不为空的文件
		List<CbaFile> allFiles =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.isNotNull(CbaFile::getFileMd5)
			.ne(CbaFile::getFileMd5, "")
			.list();
		// 按MD5分组
		Map<String, List<CbaFile>> md5Groups = allFiles.stream()
			.collect(Collectors.groupingBy(CbaFile::getFileMd5));

		// Groups come from a HashMap, so their order in the response is not defined.
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map.Entry<String, List<CbaFile>> entry : md5Groups.entrySet()) {
			// An MD5 shared by a single file is not a duplicate and is left out.
			if (entry.getValue().size() > 1) {
				Map<String, Object> group = new HashMap<>();
				group.put("md5", entry.getKey());
				group.put("count", entry.getValue().size());
				// A null size counts as 0. For example, sizes 100, null and 250 give a totalSize
				// of 350.
				long totalSize = entry.getValue().stream()
					.mapToLong(f -> f.getSize() != null ? f.getSize() : 0L)
					.sum();
				group.put("totalSize", totalSize);
				group.put("files", entry.getValue());
				result.add(group);
			}
		}
		return Result.OK(result);
	}
	/**
	 * 查询相似视频（基于大小和时长）
	 */
	@GetMapping("/similar-videos")
	@ApiOperation("查询相似视频")
	public Result<List<Map<String, Object>>> querySimilarVideos() {
		// Only videos with a known, nonzero duration take part. Size may still be null and then
		// groups as 0.
		List<CbaFile> videos =cbaFileService.lambdaQuery()
			.eq(CbaFile::getType, "VIDEO")
			.eq(CbaFile::getDeleted, 0)
			.isNotNull(CbaFile::getDuration)
			.ne(CbaFile::getDuration, 0)
			.list();
		Map<String, List<CbaFile>> groups = new HashMap<>();
		for (CbaFile video : videos) {
			Long size = video.getSize() != null ? video.getSize() : 0L;
			Long duration = video.getDuration() != null ? video.getDuration() : 0L;
			// Two videos are similar only when byte size and duration are exactly equal. For
			// example, a size of 1048576 and a duration of 120 give the key 1048576_120.
			String key = size + "_" + duration;
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(video);
		}
		// The key names must be in the same order as the parts joined into the key above, because
		// buildSimilarGroupsResult maps them by position.
		List<Map<String, Object>> result = buildSimilarGroupsResult(groups, new String[]{"size", "duration"});
		return Result.OK(result);
	}
	/**
	 * 查询相似图片（基于大小和尺寸）
	 */
	@GetMapping("/similar-images")
	@ApiOperation("查询相似图片")
	public Result<List<Map<String, Object>>> querySimilarImages() {
		// Only images with known, nonzero width and height are grouped.
		List<CbaFile> images =cbaFileService.lambdaQuery()
			.eq(CbaFile::getType, "IMAGE")
			.eq(CbaFile::getDeleted, 0)
			.isNotNull(CbaFile::getWidth)
			.ne(CbaFile::getWidth, 0)
			.isNotNull(CbaFile::getHeight)
			.ne(CbaFile::getHeight, 0)
			.list();
		Map<String, List<CbaFile>> groups = new HashMap<>();
		for (CbaFile image : images) {
			Long size = image.getSize() != null ? image.getSize() : 0L;
			Integer width = image.getWidth() != null ? image.getWidth() : 0;
			Integer height = image.getHeight() != null ? image.getHeight() : 0;
			// The key is size_width_height, for example 2048_1920_1080. All three must match
			// exactly.
			String key = size + "_" + width + "_" + height;
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(image);
		}
		List<Map<String, Object>> result = buildSimilarGroupsResult(groups, new String[]{"size", "width", "height"});
		return Result.OK(result);
	}
	/**
	 * 处理单个文件元数据
	 */
	@PostMapping("/process-file/{fileId}")
	@ApiOperation("补充单个文件的元数据")
	public Result<?> processFile(@PathVariable("fileId") String fileId) {
		// Runs in the request thread. The processor is chosen by the row's type string, and any
		// exception from it propagates out of the endpoint.
		CbaFile fileInfo =cbaFileService.getById(fileId);
		if (fileInfo == null) {
			return Result.error("文件不存在");
		}
		FileProcessor processor = processorFactory.getProcessor(fileInfo.getType());
		if (processor == null) {
			return Result.error("找不到对应的处理器");
		}
		// 直接同步处理
		processor.processFileById(fileId);
		// The OK result only means processFileById returned normally. This method does not inspect
		// what was written.
		return Result.OK("处理成功");
	}
	/**
	 * 批量处理文件元数据
	 */
	@PostMapping("/process-files")
	@ApiOperation("批量补充元数据")
	public Result<?> processFiles(@RequestBody List<String> fileIds) {
		if (fileIds == null || fileIds.isEmpty()) {
			return Result.error("请选择要处理的文件");
		}
		// 按类型分组处理
		Map<String, List<String>> typeGroups = groupFileIdsByType(fileIds);
		// Counts IDs handed to a processor, not IDs processed successfully. For example, 5 IDs
		// split as 3 VIDEO, 1 IMAGE and 1 with no processor report 4.
		int success = 0;
		for (Map.Entry<String, List<String>> entry : typeGroups.entrySet()) {
			FileProcessor processor = processorFactory.getProcessor(entry.getKey());
			if (processor != null) {
				// 直接调用批量处理
				processor.processFilesByIds(entry.getValue());
				success += entry.getValue().size();
			}
		}
		return Result.OK("成功提交 " + success + " 个文件处理任务");
	}
	/**一键补充所有缺少元数据的文件*/
	@PostMapping("/process-all-missing")
	@ApiOperation("一键补充所有缺少元数据的文件")
	public Result<?> processAllMissingMetadata() {

		// Rejects a new start while the worker's running flag is set, and reports the current
		// processed/total as part of the error.
		if (metadataTaskStatus.isRunning()) {
			return Result.error("已有元数据处理任务正在运行，当前进度：" +
				metadataTaskStatus.getProcessedFiles() + "/" + metadataTaskStatus.getTotalFiles());
		}
		// 生成任务ID
		String taskId = UUID.randomUUID().toString();
		// The ID is stored before submission so that the ID returned to the caller is the one the
		// worker keeps across its reset.
		metadataTaskStatus.setTaskId(taskId);
		// 提交异步任务
		metadataTaskExecutor.submit(this::doProcessAllMissingMetadata);

		return Result.OK(taskId, "元数据处理任务已启动");
	}
	/**
	 * 获取元数据处理任务状态（最新任务）
	 */
	@GetMapping("/metadata-task-status")
	@ApiOperation("获取元数据处理任务状态")
	public Result<Map<String, Object>> getMetadataTaskStatus() {
		return Result.OK(metadataTaskStatus.toMap());
	}
	/**
	 * 根据任务ID获取任务状态
	 */
	@GetMapping("/metadata-task-status/{taskId}")
	@ApiOperation("根据任务ID获取任务状态")
	public Result<Map<String, Object>> getMetadataTaskStatusById(@PathVariable("taskId") String taskId) {
		// 目前简单实现，只返回最新任务
		if (taskId.equals(metadataTaskStatus.getTaskId())) {
			return Result.OK(metadataTaskStatus.toMap());
		}

		// Any other ID, including the ID of an earlier run overwritten by a newer one, gets a stub
		// that says running is false.
		Map<String, Object> result = new HashMap<>();
		result.put("running", false);
		result.put("taskId", taskId);
		result.put("message", "任务不存在或已过期");
		return Result.OK(result);
	}
	/**
	 * 实际执行元数据处理任务
	 */
	private void doProcessAllMissingMetadata() {
		// 重置状态时保留已分配的任务ID
		String currentTaskId = metadataTaskStatus.getTaskId();
		// Order matters here: reset clears the task ID, so it is put back right after. Only then
		// is running raised and the start time set.
		metadataTaskStatus.reset();
		metadataTaskStatus.setTaskId(currentTaskId);
		metadataTaskStatus.setRunning(true);
		metadataTaskStatus.setStartTime(new Date());
		try {
			log.info("开始执行一键补充元数据任务");
			// 查询所有需要处理的文件
			List<CbaFile> allMissingFiles = new ArrayList<>();
			// 视频
			List<CbaFile> missingVideos =cbaFileService.lambdaQuery()
				.eq(CbaFile::getType, "VIDEO")
				.eq(CbaFile::getDeleted, 0)
				.and(this::buildVideoMissingMetadataCondition)
				.list();
			// Only VIDEO and IMAGE rows are collected, using the same conditions as
			// countMissingVideoMetadata and countMissingImageMetadata.
			allMissingFiles.addAll(missingVideos);
			// 图片
			List<CbaFile> missingImages =cbaFileService.lambdaQuery()
				.eq(CbaFile::getType, "IMAGE")
				.eq(CbaFile::getDeleted, 0)
				.and(this::buildImageMissingMetadataCondition)
				.list();
			allMissingFiles.addAll(missingImages);
			// The total is fixed once, before processing starts. Rows that change during the run
			// do not alter it.
			metadataTaskStatus.setTotalFiles(allMissingFiles.size());
			log.info("找到 {} 个缺少元数据的文件", allMissingFiles.size());
			// With nothing to do, the run ends at once with an end time and zero counters. The
			// outer finally clears running again.
			if (allMissingFiles.isEmpty()) {
				metadataTaskStatus.setEndTime(new Date());
				metadataTaskStatus.setRunning(false);
				return;
			}
			// 按类型分组处理
			Map<String, List<CbaFile>> typeGroups = allMissingFiles.stream()
				.collect(Collectors.groupingBy(CbaFile::getType));
			for (Map.Entry<String, List<CbaFile>> entry : typeGroups.entrySet()) {
				String type = entry.getKey();
				List<CbaFile> files = entry.getValue();
				FileProcessor processor = processorFactory.getProcessor(type);
				// With no processor for a type, each of its files is counted as processed and
				// failed, so progress can still reach 100.
				if (processor == null) {
					log.warn("找不到类型为 {} 的处理器", type);
					for (CbaFile file : files) {
						metadataTaskStatus.incrementProcessed();
						metadataTaskStatus.incrementFailed();
					}
					continue;
				}

				// 逐个处理（简单直接）
				for (CbaFile file : files) {
					// Each file has its own try, so one failure does not stop the run. processed
					// is raised in finally after success or failed, so a poll can briefly see
					// processed one behind.
					try {
						processor.processFileById(file.getId());
						metadataTaskStatus.incrementSuccess();
						log.debug("处理成功: {}", file.getPath());
					} catch (Exception e) {
						log.error("处理失败: {}", file.getPath(), e);
						metadataTaskStatus.incrementFailed();
					} finally {
						metadataTaskStatus.incrementProcessed();
					}
				}
			}
			// The end time is set only on this normal path. If the run aborts in the outer catch,
			// endTime stays null and errorMessage holds the exception message.
			metadataTaskStatus.setEndTime(new Date());
			log.info("一键补充元数据任务完成，成功: {}, 失败: {}",
				metadataTaskStatus.getSuccessFiles(), metadataTaskStatus.getFailedFiles());
		} catch (Exception e) {
			log.error("一键补充元数据任务失败", e);
			metadataTaskStatus.setErrorMessage(e.getMessage());
		} finally {
			// Runs on every exit path, so a crash in the worker never leaves running stuck at
			// true.
			metadataTaskStatus.setRunning(false);
		}
	}
	// ==================== 功能2: 视频截图生成功能 ====================
	/**
	 * 生成视频截图
	 */
	@PostMapping("/generate-screenshots/{fileId}")
	@ApiOperation("生成视频截图")
	public Result<?> generateScreenshots(@PathVariable("fileId") String fileId) {
		// Synchronous. The result is the number of screenshots the processor reports for this
		// file.
		VideoFileProcessor processor = processorFactory.getVideoProcessor();
		if (processor == null) {
			return Result.error("找不到视频处理器");
		}
		int count = processor.generateScreenshots(fileId);
		return Result.OK(count);
	}
	/**
	 * 批量生成视频截图
	 */
	@PostMapping("/generate-screenshots-batch")
	@ApiOperation("批量生成视频截图")
	public Result<?> generateScreenshotsBatch(@RequestBody List<String> fileIds) {
		VideoFileProcessor processor = processorFactory.getVideoProcessor();
		if (processor == null) {
			return Result.error("找不到视频处理器");
		}
		// Runs synchronously in the request thread. The result is the processor's total for all
		// given IDs.
		int total = processor.generateScreenshotsBatch(fileIds);
		return Result.OK(total);
	}
	// ==================== 功能4: 文件删除功能 ====================

	/**
	 * 获取回收站路径
	 */
	private String getRecyclePath(String originalPath) {
		// Places the recycle folder beside the file. For example, /data/media/a/clip.mp4 with the
		// recycle name R maps to /data/media/a/R/clip.mp4.
		File originalFile = new File(originalPath);
		String parentDir = originalFile.getParent();
		String fileName = originalFile.getName();

		// 在原始文件同级目录下创建回收站文件夹
		String recycleDir = parentDir + File.separator + fileConfig.getRecycleName();
		return recycleDir + File.separator + fileName;
	}

	/**
	 * 确保回收站目录存在
	 */
	private void ensureRecycleDirExists(String recyclePath) {
		// Takes the target file path, not the folder, and creates its parent with any missing
		// ancestors. The return value of mkdirs is not checked.
		File recycleDir = new File(recyclePath).getParentFile();
		if (!recycleDir.exists()) {
			recycleDir.mkdirs();
		}
	}

	/**
	 * 移动文件到回收站
	 */
	private boolean moveFileToRecycle(CbaFile file) {
		// Returns false without touching disk or row when the path is empty, the file is missing,
		// or a move throws. On success it changes only the in-memory path, and the caller must
		// persist the row.
		try {
			// 1. 获取原始文件路径
			String originalPath = file.getPath();
			if (StringUtils.isEmpty(originalPath)) {
				return false;
			}

			// 2. 构建完整路径
			String fullPath = fileConfig.getFileFullPath(originalPath);
			File physicalFile = new File(fullPath);

			if (!physicalFile.exists()) {
				log.warn("物理文件不存在，无法移动到回收站: {}", fullPath);
				return false;
			}

			// 3. 构建回收站路径
			String recycleFullPath = getRecyclePath(fullPath);

			// 4. 确保回收站目录存在
			ensureRecycleDirExists(recycleFullPath);

			// 5. 如果目标文件已存在，添加时间戳
			File recycleFile = new File(recycleFullPath);
			// On a name clash a timestamp is inserted before the extension: clip.mp4 becomes
			// clip_yyyyMMdd_HHmmss.mp4. A name with no dot, or only a leading dot such as .hidden,
			// gets the suffix appended at the end.
			if (recycleFile.exists()) {
				String timestamp = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new java.util.Date());
				String nameWithoutExt = physicalFile.getName();
				String ext = "";
				int dotIndex = nameWithoutExt.lastIndexOf(".");
				if (dotIndex > 0) {
					ext = nameWithoutExt.substring(dotIndex);
					nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
				}
				String newRecycleName = nameWithoutExt + timestamp + ext;
				recycleFullPath = new File(recycleFile.getParent(), newRecycleName).getAbsolutePath();
				recycleFile = new File(recycleFullPath);
			}

			// 6. 移动文件
			boolean moved = physicalFile.renameTo(recycleFile);
			if (!moved) {
				// 如果renameTo失败，尝试使用Files.move
				Files.move(physicalFile.toPath(), recycleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				moved = true;
			}

			if (moved) {
				// 7. 更新数据库中的路径
				String recycleRelativePath = fileConfig.getFileSonPath(recycleFile.getAbsolutePath());
				file.setPath(recycleRelativePath);
				log.info("文件已移动到回收站: {} -> {}", originalPath, recycleRelativePath);
				return true;
			}

			return false;

		} catch (Exception e) {
			log.error("移动文件到回收站失败", e);
			return false;
		}
	}

	/**
	 * 删除单个文件 - 移动到回收站
	 */
	@PostMapping("/delete-single/{fileId}")
	@ApiOperation("删除单个文件 - 移动到回收站")
	public Result<?> deleteSingleFile(@PathVariable("fileId") String fileId) {
		// 记录源路径和目标路径，用于延迟清理
		String sourceRelativePath = null;
		// Both paths are declared outside the try so that the finally block can schedule cleanup
		// for whichever of them was set before an early return or an exception.
		String targetRelativePath = null;

		try {
			CbaFile fileInfo =cbaFileService.getById(fileId);
			if (fileInfo == null) {
				return Result.error("文件不存在");
			}

			// 检查是否已经在回收站中
			if (fileInfo.getDeleted() == 1) {
				return Result.error("文件已在回收站中");
			}

			String originalPath = fileInfo.getPath();
			sourceRelativePath = originalPath; // 记录源路径

			if (StringUtils.isNotEmpty(originalPath)) {
				String fullPath = fileConfig.getFileFullPath(originalPath);
				File physicalFile = new File(fullPath);

				if (physicalFile.exists()) {
					// 构建回收站路径
					String recycleFullPath = getRecyclePath(fullPath);
					ensureRecycleDirExists(recycleFullPath);

					File recycleFile = new File(recycleFullPath);
					// The target path is worked out before the move and registered together with
					// the source, so file watching skips both events the rename produces.
					targetRelativePath = fileConfig.getFileSonPath(recycleFile.getAbsolutePath());

					// 预先标记这个路径，避免被监控触发
					fileEventHandler.addSkipPaths(sourceRelativePath, targetRelativePath);

					// 如果回收站中已存在同名文件，添加时间戳
					if (recycleFile.exists()) {
						// Same timestamp renaming as in moveFileToRecycle. The new target is
						// registered as a skip path as well.
						String timestamp = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new java.util.Date());
						String nameWithoutExt = physicalFile.getName();
						String ext = "";
						int dotIndex = nameWithoutExt.lastIndexOf(".");
						if (dotIndex > 0) {
							ext = nameWithoutExt.substring(dotIndex);
							nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
						}
						String newRecycleName = nameWithoutExt + timestamp + ext;
						recycleFullPath = new File(recycleFile.getParent(), newRecycleName).getAbsolutePath();
						recycleFile = new File(recycleFullPath);
						targetRelativePath = fileConfig.getFileSonPath(recycleFile.getAbsolutePath());
						// 更新目标路径记录
						fileEventHandler.addSkipPaths(targetRelativePath);
					}

					// 移动文件到回收站
					boolean moved = physicalFile.renameTo(recycleFile);
					// When renameTo fails, Files.move is tried. If that throws too, the error is
					// logged and moved stays false.
					if (!moved) {
						try {
							Files.move(physicalFile.toPath(), recycleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
							moved = true;
						} catch (Exception e) {
							log.error("移动文件到回收站失败", e);
						}
					}

					// The row's path follows the file only if it really moved. Otherwise the row
					// keeps its original path.
					if (moved) {
						fileInfo.setPath(targetRelativePath);
						log.info("文件已移动到回收站: {} -> {}", originalPath, targetRelativePath);
					} else {
						log.warn("物理文件移动失败，仅标记删除: {}", fullPath);
					}
				} else {
					log.warn("物理文件不存在，仅标记删除: {}", fullPath);
				}
			}

			// 标记为已删除（逻辑删除）
			fileInfo.setDeleted(1);
			// The row is marked deleted whether or not a physical file existed or moved, so it
			// leaves every live-file query either way.
			fileInfo.setUpdateTime(new Date());
			cbaFileService.updateById(fileInfo);
			return Result.OK("文件已移动到回收站");
		} catch (Exception e) {
			log.error("删除文件失败", e);
			return Result.error("删除失败: " + e.getMessage());
		} finally {
			// 延迟清理（文件系统操作完成后）
			final String finalSourcePath = sourceRelativePath;
			// Copied into final locals so the lambda below can capture them.
			final String finalTargetPath = targetRelativePath;

			// Runs on every exit, early returns included. With null paths it removes nothing. A
			// new raw thread is started per request and waits two seconds before clearing the skip
			// paths.
			new Thread(() -> {
				try {
					Thread.sleep(2000); // 等待2秒，确保文件操作完成
					if (finalSourcePath != null) {
						fileEventHandler.removeSkipPaths(finalSourcePath);
					}
					if (finalTargetPath != null) {
						fileEventHandler.removeSkipPaths(finalTargetPath);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}).start();
		}
	}
	/**
	 * 批量删除文件
	 */
	@AutoLog("CBA素材文件-批量删除")
	@ApiOperation(value = "CBA素材文件-批量删除", notes = "批量将文件移动到回收站")
	@PostMapping("/delete-batch")
	public Result<?> deleteBatch(@RequestBody List<String> fileIds) {
		// 收集所有路径用于批量跳过
		List<String> allSourcePaths = new ArrayList<>();
		// Collected across all files so that the finally block can clear every registered path in
		// one go.
		List<String> allTargetPaths = new ArrayList<>();

		try {
			// 查询所有要删除的文件
			List<CbaFile> files =cbaFileService.listByIds(fileIds);
			if (files.isEmpty()) {
				return Result.error("未找到要删除的文件");
			}

			// 获取回收站路径并移动文件
			List<CbaFile> updateList = new ArrayList<>();
			// successCount counts files moved plus files already missing from disk. failCount
			// counts failed moves and exceptions.
			int successCount = 0;
			int failCount = 0;

			for (CbaFile file : files) {
				try {
					// 获取原始文件路径
					String originalPath = file.getPath();
					String sourceRelativePath = null;
					String targetRelativePath = null;

					// Rows with an empty path skip all disk work and are marked deleted, but are
					// added to neither counter.
					if (StringUtils.isNotEmpty(originalPath)) {
						sourceRelativePath = originalPath;
						allSourcePaths.add(sourceRelativePath); // 收集源路径

						String fullPath = fileConfig.getFileFullPath(originalPath);
						File physicalFile = new File(fullPath);

						if (physicalFile.exists()) {
							// 构建回收站路径
							String recycleFullPath = getRecyclePath(fullPath);
							ensureRecycleDirExists(recycleFullPath);

							File recycleFile = new File(recycleFullPath);
							targetRelativePath = fileConfig.getFileSonPath(recycleFile.getAbsolutePath());
							// Both the first target and any timestamped replacement are collected,
							// so the delayed cleanup removes both of them.
							allTargetPaths.add(targetRelativePath); // 收集目标路径

							// 如果回收站中已存在同名文件，添加时间戳
							if (recycleFile.exists()) {
								String timestamp = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new java.util.Date());
								String nameWithoutExt = physicalFile.getName();
								String ext = "";
								int dotIndex = nameWithoutExt.lastIndexOf(".");
								if (dotIndex > 0) {
									ext = nameWithoutExt.substring(dotIndex);
									nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
								}
								String newRecycleName = nameWithoutExt + timestamp + ext;
								recycleFullPath = new File(recycleFile.getParent(), newRecycleName).getAbsolutePath();
								recycleFile = new File(recycleFullPath);
								targetRelativePath = fileConfig.getFileSonPath(recycleFile.getAbsolutePath());
								allTargetPaths.add(targetRelativePath); // 更新目标路径
							}
							// Each file's source and final target are registered just before its
							// own move.
							fileEventHandler.addSkipPaths(sourceRelativePath, targetRelativePath);

							// 移动文件到回收站
							boolean moved = physicalFile.renameTo(recycleFile);
							if (!moved) {
								try {
									Files.move(physicalFile.toPath(), recycleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
									moved = true;
								} catch (Exception e) {
									log.error("移动文件到回收站失败", e);
								}
							}

							if (moved) {
								file.setPath(targetRelativePath);
								successCount++;
								log.info("文件已移动到回收站: {} -> {}", originalPath, targetRelativePath);
							} else {
								failCount++;
								log.warn("物理文件移动失败，仅标记删除: {}", fullPath);
							}
						} else {
							// 物理文件不存在，但标记为删除（同步删除标记）
							successCount++;
							log.warn("物理文件不存在，仅标记删除: {}", fullPath);
						}
					}

					// 标记为已删除（逻辑删除）
					file.setDeleted(1);
					file.setUpdateTime(new Date());
					updateList.add(file);
				} catch (Exception e) {
					log.error("处理文件删除失败，文件ID: {}", file.getId(), e);
					failCount++;
					// 即使移动失败，也标记为删除（同步删除标记）
					file.setDeleted(1);
					file.setUpdateTime(new Date());
					updateList.add(file);
				}
			}
			// 批量标记所有路径，避免被监控触发
			if (!allSourcePaths.isEmpty()) {
				// After the loop every collected path is registered again in bulk.
				fileEventHandler.addSkipPaths(allSourcePaths);
			}
			if (!allTargetPaths.isEmpty()) {
				fileEventHandler.addSkipPaths(allTargetPaths);
			}
			// 批量更新数据库
			if (!updateList.isEmpty()) {
				// A single batch update writes the new paths and deleted flags for all processed
				// rows.
				cbaFileService.updateBatchById(updateList);
			}
			String message = String.format("已将 %d 个文件移动到回收站", successCount);
			if (failCount > 0) {
				// Failed moves are reported separately. Those rows were still marked deleted.
				message += String.format("，%d 个文件移动失败（已标记删除）", failCount);
			}
			return Result.OK(message);
		} catch (Exception e) {
			log.error("批量删除失败", e);
			return Result.error("批量删除失败: " + e.getMessage());
		} finally {
			// 批量清理（延迟执行，确保文件操作完成）
			final List<String> finalSourcePaths = new ArrayList<>(allSourcePaths);
			// Copies are taken so the cleanup thread works on lists that nothing else changes.
			final List<String> finalTargetPaths = new ArrayList<>(allTargetPaths);

			new Thread(() -> {
				try {
					Thread.sleep(2000); // 等待2秒，确保文件操作完成
					if (!finalSourcePaths.isEmpty()) {
						fileEventHandler.removeSkipPaths(finalSourcePaths);
					}
					if (!finalTargetPaths.isEmpty()) {
						fileEventHandler.removeSkipPaths(finalTargetPaths);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}).start();
		}
	}
	/**
	 * 删除重复文件（保留指定文件，删除其他的）- 移动到回收站
	 */
	@PostMapping("/delete-duplicates")
	@ApiOperation("删除重复文件 - 移动到回收站")
	public Result<Integer> deleteDuplicates(@RequestParam("keepId") String keepId,
											@RequestBody List<String> deleteIds) {
		// keepId is skipped even when it appears in deleteIds. Missing or already deleted rows are
		// skipped and not counted. The result of moveFileToRecycle is not checked, so a row is
		// marked deleted even when its file did not move.
		int count = 0;
		for (String id : deleteIds) {
			if (!id.equals(keepId)) {
				try {
					CbaFile file =cbaFileService.getById(id);
					if (file != null && file.getDeleted() != 1) {
						// 获取回收站路径并移动文件
						moveFileToRecycle(file);

						// 标记为已删除
						file.setDeleted(1);
						file.setUpdateTime(new Date());
						cbaFileService.updateById(file);
						count++;
					}
				} catch (Exception e) {
					log.error("删除重复文件失败，fileId: {}", id, e);
				}
			}
		}
		return Result.OK(count);
	}
	/**
	 * 查询回收站文件
	 */
	@GetMapping("/recycle-bin")
	@ApiOperation("查询回收站文件")
	public Result<Map<String, Object>> queryRecycleBin() {
		// Every recycled row, most recently updated first, split by type. total is the size of all
		// three lists together.
		Map<String, Object> result = new HashMap<>();

		List<CbaFile> deletedFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 1)
			.orderByDesc(CbaFile::getUpdateTime)
			.list();

		List<CbaFile> images = new ArrayList<>();
		List<CbaFile> videos = new ArrayList<>();
		List<CbaFile> others = new ArrayList<>();

		for (CbaFile file : deletedFiles) {
			if ("IMAGE".equals(file.getType())) {
				images.add(file);
			} else if ("VIDEO".equals(file.getType())) {
				videos.add(file);
			} else {
				others.add(file);
			}
		}

		result.put("images", images);
		result.put("videos", videos);
		result.put("others", others);
		result.put("total", deletedFiles.size());

		return Result.OK(result);
	}

	/**
	 * 永久删除单个文件
	 */
	@PostMapping("/permanent-delete/{fileId}")
	@ApiOperation("永久删除单个文件")
	public Result<?> permanentDelete(@PathVariable("fileId") String fileId) {
		// Order of steps: screenshot files and rows, then the cover thumbnail, then the original
		// file, then the row itself. The deleted flag is not checked, so a live row can be removed
		// this way too.
		CbaFile fileInfo =cbaFileService.getById(fileId);
		if (fileInfo == null) {
			return Result.error("文件不存在");
		}

		try {
			// 1. 删除数据库中的关联数据
			deleteFileImages(fileId);

			// 2. 删除封面文件
			if (fileInfo.getCover() != null && !fileInfo.getCover().isEmpty()) {
				String coverPath = fileConfig.getThumbFullPath(fileInfo.getCover());
				// The boolean returned by File.delete is ignored, so a file that is already gone
				// does not stop the removal of the row.
				new File(coverPath).delete();
			}

			// 3. 删除原文件
			String filePath = fileConfig.getFileFullPath(fileInfo.getPath());
			// The file is resolved from the row's current path, which for a recycled row points
			// into the recycle folder.
			new File(filePath).delete();

			// 4. 删除数据库记录
			cbaFileService.removeById(fileId);

			return Result.OK("文件已永久删除");
		} catch (Exception e) {
			log.error("永久删除文件失败", e);
			return Result.error("删除失败：" + e.getMessage());
		}
	}

	/**
	 * 批量永久删除
	 */
	@PostMapping("/permanent-delete-batch")
	@ApiOperation("批量永久删除文件")
	public Result<Integer> permanentDeleteBatch(@RequestBody List<String> fileIds) {
		// IDs with no row are skipped and not counted. A failure on one ID is logged and the loop
		// continues with the next.
		int success = 0;
		for (String fileId : fileIds) {
			try {
				CbaFile fileInfo =cbaFileService.getById(fileId);
				if (fileInfo != null) {
					// 删除关联数据
					deleteFileImages(fileId);
					if (fileInfo.getCover() != null && !fileInfo.getCover().isEmpty()) {
						String coverPath = fileConfig.getThumbFullPath(fileInfo.getCover());
						new File(coverPath).delete();
					}
					String filePath =  fileConfig.getFileFullPath(fileInfo.getPath());
					new File(filePath).delete();
					cbaFileService.removeById(fileId);
					success++;
				}
			} catch (Exception e) {
				log.error("批量永久删除文件失败，fileId: {}", fileId, e);
			}
		}
		return Result.OK(success);
	}

	/**
	 * 清空指定类型的回收站
	 */
	@PostMapping("/clear-recycle-bin")
	@ApiOperation("清空指定类型的回收站")
	public Result<Integer> clearRecycleBin(@RequestParam("type") String type) {
		List<CbaFile> filesToDelete;

		// The literal all clears every recycled row. Any other value must equal a stored type such
		// as VIDEO or IMAGE exactly.
		if ("all".equals(type)) {
			// 清空全部
			filesToDelete = cbaFileService.lambdaQuery()
				.eq(CbaFile::getDeleted, 1)
				.list();
		} else {
			// 按类型清空
			filesToDelete = cbaFileService.lambdaQuery()
				.eq(CbaFile::getDeleted, 1)
				.eq(CbaFile::getType, type)
				.list();
		}

		int success = 0;

		for (CbaFile file : filesToDelete) {
			try {
				// 删除关联数据
				deleteFileImages(file.getId());

				// 删除封面
				if (file.getCover() != null && !file.getCover().isEmpty()) {
					String coverPath = fileConfig.getThumbFullPath(file.getCover());
					new File(coverPath).delete();
				}

				// 删除原文件 - 使用getFileFullPath
				String filePath =  fileConfig.getFileFullPath(file.getPath());
				File diskFile = new File(filePath);
				// The file is only deleted if it exists, and the row is removed either way.
				if (diskFile.exists()) {
					diskFile.delete();
					log.info("永久删除文件: {}", filePath);
				}

				// 删除数据库记录
				cbaFileService.removeById(file.getId());
				success++;
			} catch (Exception e) {
				log.error("清空回收站失败，fileId: {}", file.getId(), e);
			}
		}
		return Result.OK(success);
	}

	/**
	 * 还原单个文件 - 从回收站恢复到原位置
	 */
	@PostMapping("/restore/{fileId}")
	@ApiOperation("还原单个文件 - 从回收站恢复到原位置")
	public Result<?> restoreFile(@PathVariable("fileId") String fileId) {
		try {
			CbaFile fileInfo =cbaFileService.getById(fileId);
			if (fileInfo == null) {
				return Result.error("文件不存在");
			}

			// Only recycled rows (deleted = 1) can be restored.
			if (fileInfo.getDeleted() != 1) {
				return Result.error("文件不在回收站中");
			}

			// 1. 获取回收站中的路径
			String recyclePath = fileInfo.getPath();
			if (StringUtils.isEmpty(recyclePath)) {
				return Result.error("文件路径为空");
			}

			// 2. 构建完整回收站路径
			String fullRecyclePath = fileConfig.getFileFullPath(recyclePath);
			File recycleFile = new File(fullRecyclePath);

			// 3. 检查回收站文件是否存在
			if (!recycleFile.exists()) {
				// Restore needs the physical copy. A row whose recycled file is gone is refused
				// and stays in the bin.
				return Result.error("回收站中的文件已不存在，无法还原");
			}

			// 4. 从回收站路径推导出原始路径
			// 回收站路径格式: parent/{回收站目录}/filename.ext
			// 原始路径: parent/filename.ext
			String recycleFolderPattern = "/" + fileConfig.getRecycleName() + "/";
			// Worked example with the recycle name R: the stored path /a/b/R/clip.mp4 finds /R/ at
			// index 4, which gives the parent /a/b and the original /a/b/clip.mp4. This relies on
			// the stored path using forward slashes.
			int recycleIndex = recyclePath.lastIndexOf(recycleFolderPattern);
			if (recycleIndex == -1) {
				return Result.error("无法解析原文件路径");
			}
			String parentPath = recyclePath.substring(0, recycleIndex);
			// A file renamed with a timestamp when it was recycled comes back under that
			// timestamped name, not its earlier one.
			String fileName = recyclePath.substring(recyclePath.lastIndexOf("/") + 1);
			String originalPath = parentPath + "/" + fileName;

			String fullOriginalPath =  fileConfig.getFileFullPath(originalPath);
			File originalFile = new File(fullOriginalPath);

			// 5. 确保原位置目录存在
			File parentDir = originalFile.getParentFile();
			// Recreates the original folder when it was removed in the meantime, for example by
			// the empty-folder cleanup.
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			// 6. 若原位置已存在同名文件，添加时间戳避免冲突
			if (originalFile.exists()) {
				// An existing file at the original location is never overwritten: the restored
				// file gets the same _yyyyMMdd_HHmmss suffix before its extension.
				String timestamp = new java.text.SimpleDateFormat("_yyyyMMdd_HHmmss")
					.format(new java.util.Date());
				String nameWithoutExt = originalFile.getName();
				String ext = "";
				int dotIndex = nameWithoutExt.lastIndexOf(".");
				if (dotIndex > 0) {
					ext = nameWithoutExt.substring(dotIndex);
					nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
				}
				String newName = nameWithoutExt + timestamp + ext;
				fullOriginalPath = new File(parentDir, newName).getAbsolutePath();
				originalFile = new File(fullOriginalPath);

				// 更新原始路径
				originalPath = parentPath + "/" + newName;
			}

			// 7. 移动文件回原位置
			boolean restored = recycleFile.renameTo(originalFile);
			// When renameTo fails, Files.move is tried. If that throws, the method returns an
			// error and the row stays in the recycle bin unchanged.
			if (!restored) {
				try {
					Files.move(recycleFile.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					restored = true;
				} catch (Exception e) {
					log.error("移动文件失败", e);
					return Result.error("还原文件失败: " + e.getMessage());
				}
			}

			if (restored) {
				// 8. 更新数据库记录
				fileInfo.setPath(originalPath);
				// Clearing the flag together with the new path puts the row back into the live
				// queries.
				fileInfo.setDeleted(0); // 取消删除标记
				fileInfo.setUpdateTime(new Date());
				cbaFileService.updateById(fileInfo);

				log.info("文件还原成功: {} -> {}", recyclePath, originalPath);
				return Result.OK("文件已还原");
			} else {
				return Result.error("还原文件失败");
			}

		} catch (Exception e) {
			log.error("还原文件失败", e);
			return Result.error("还原文件失败: " + e.getMessage());
		}
	}

	/**
	 * 批量还原文件 - 从回收站恢复到原位置
	 */
	@PostMapping("/restore-batch")
	@ApiOperation("批量还原文件 - 从回收站恢复到原位置")
	public Result<Integer> restoreBatch(@RequestBody List<String> fileIds) {
		// Same steps as restoreFile applied to each ID. Every refusal or exception adds an id:
		// reason entry and moves on to the next ID. The response carries only the success count.
		int success = 0;
		int fail = 0;
		List<String> failedIds = new ArrayList<>();

		for (String fileId : fileIds) {
			try {
				CbaFile fileInfo =cbaFileService.getById(fileId);
				if (fileInfo == null) {
					fail++;
					failedIds.add(fileId + ": 文件不存在");
					continue;
				}

				if (fileInfo.getDeleted() != 1) {
					fail++;
					failedIds.add(fileId + ": 文件不在回收站中");
					continue;
				}

				// 1. 获取回收站中的路径
				String recyclePath = fileInfo.getPath();
				if (StringUtils.isEmpty(recyclePath)) {
					fail++;
					failedIds.add(fileId + ": 文件路径为空");
					continue;
				}

				// 2. 构建完整回收站路径
				String fullRecyclePath = fileConfig.getFileFullPath(recyclePath);
				File recycleFile = new File(fullRecyclePath);

				// 3. 检查回收站文件是否存在
				if (!recycleFile.exists()) {
					fail++;
					failedIds.add(fileId + ": 磁盘文件不存在");
					continue;
				}

				// 4. 从回收站路径推导出原始路径
				String recycleFolderPattern = "/" + fileConfig.getRecycleName() + "/";
				int recycleIndex = recyclePath.lastIndexOf(recycleFolderPattern);
				if (recycleIndex == -1) {
					fail++;
					failedIds.add(fileId + ": 无法解析原文件路径");
					continue;
				}
				String parentPath = recyclePath.substring(0, recycleIndex);
				String fileName = recyclePath.substring(recyclePath.lastIndexOf("/") + 1);
				String originalPath = parentPath + "/" + fileName;

				String fullOriginalPath = fileConfig.getFileFullPath(originalPath);
				File originalFile = new File(fullOriginalPath);

				// 5. 确保原位置目录存在
				File parentDir = originalFile.getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}

				// 6. 若原位置已存在同名文件，添加时间戳避免冲突
				if (originalFile.exists()) {
					String timestamp = new java.text.SimpleDateFormat("_yyyyMMdd_HHmmss")
						.format(new java.util.Date());
					String nameWithoutExt = originalFile.getName();
					String ext = "";
					int dotIndex = nameWithoutExt.lastIndexOf(".");
					if (dotIndex > 0) {
						ext = nameWithoutExt.substring(dotIndex);
						nameWithoutExt = nameWithoutExt.substring(0, dotIndex);
					}
					String newName = nameWithoutExt + timestamp + ext;
					fullOriginalPath = new File(parentDir, newName).getAbsolutePath();
					originalFile = new File(fullOriginalPath);
					originalPath = parentPath + "/" + newName;
				}

				// 7. 移动文件回原位置
				boolean restored = recycleFile.renameTo(originalFile);
				if (!restored) {
					try {
						Files.move(recycleFile.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						restored = true;
					} catch (Exception e) {
						log.error("移动文件失败, fileId: {}", fileId, e);
						fail++;
						failedIds.add(fileId + ": " + e.getMessage());
						continue;
					}
				}

				if (restored) {
					// 8. 更新数据库记录
					fileInfo.setPath(originalPath);
					fileInfo.setDeleted(0); // 取消删除标记
					fileInfo.setUpdateTime(new Date());
					cbaFileService.updateById(fileInfo);

					success++;
					log.info("文件还原成功: {} -> {}", recyclePath, originalPath);
				} else {
					fail++;
					failedIds.add(fileId + ": 移动文件失败");
				}

			} catch (Exception e) {
				log.error("批量还原文件失败, fileId: {}", fileId, e);
				failedIds.add(fileId + ": " + e.getMessage());
				fail++;
			}
		}

		String message = String.format("成功还原 %d 个文件", success);
		if (fail > 0) {
			message += String.format("，失败 %d 个文件", fail);
			// The reasons for failed IDs appear only in this log line.
			log.warn("还原失败的文件: {}", failedIds);
		}

		return Result.OK(success);
	}




	@GetMapping("/search-by-extension")
	@ApiOperation("根据后缀搜索文件")
	public Result<List<CbaFile>> searchByExtension(
		@RequestParam("extension") String extension,
		@RequestParam(value = "deleted", defaultValue = "0") Integer deleted) {
		// likeRight is a prefix match (ext LIKE 'value%'), so mp matches both mp4 and mp3. deleted
		// selects live rows (0) or recycled rows (1).
		List<CbaFile> files = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, deleted)
			.likeRight(CbaFile::getExt, extension)
			.list();
		return Result.OK(files);
	}
	@GetMapping("/search-by-name")
	@ApiOperation("根据文件名搜索文件")
	public Result<List<CbaFile>> searchByName(
		@RequestParam("keyword") String keyword,
		@RequestParam(value = "deleted", defaultValue = "0") Integer deleted) {
		// like is a contains match on the name, anywhere in the string, within the chosen deleted
		// state.
		List<CbaFile> files =cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, deleted)
			.like(CbaFile::getName, keyword)
			.list();
		return Result.OK(files);
	}










	// ==================== 功能3: 查询条目功能（含文件夹） ====================
	/**
	 * 扫描空文件夹
	 */
	@GetMapping("/scan-empty-folders")
	@ApiOperation("扫描空文件夹")
	public Result<List<Map<String, Object>>> scanEmptyFolders() {
		String rootPath =fileConfig.getRootDir();
		File rootDir = new File(rootPath);
		List<Map<String, Object>> emptyFolders = new ArrayList<>();
		// The walk starts at the configured root and includes the root itself in the result if it
		// holds no regular files.
		scanAllFolders(rootDir, emptyFolders, rootPath);// 需要扫描所有文件夹，检查文件夹本身及其所有子文件夹
		log.info("扫描到 {} 个空文件夹", emptyFolders.size());
		return Result.OK(emptyFolders);
	}







	/**
	 * 一键删除空文件夹
	 */
	@PostMapping("/delete-empty-folders")
	@ApiOperation("一键删除空文件夹")
	public Result<Integer> deleteEmptyFolders() {
		// Nothing is deleted while findEmptyFolders walks the tree, so only folders that are
		// already completely empty are collected. A folder whose only content is an empty folder
		// is found on a later call, once that child is gone. An empty root is collected as well.
		String rootPath =fileConfig. getRootDir();
		File rootDir = new File(rootPath);
		List<File> emptyFolders = new ArrayList<>();
		findEmptyFolders(rootDir, emptyFolders);
		int deleted = 0;
		for (File folder : emptyFolders) {
			// File.delete does not remove a directory that has contents, so only folders still
			// empty at this point are deleted.
			if (folder.delete()) {
				deleted++;
				log.info("删除空文件夹: {}", folder.getAbsolutePath());
			}
		}
		return Result.OK(deleted);
	}
	/**
	 * 删除单个空文件夹
	 */
	@PostMapping("/delete-empty-folder")
	@ApiOperation("删除单个空文件夹")
	public Result<?> deleteEmptyFolder(@RequestParam("path") String path) {
		// 使用fileConfig的getFileFullPath方法获取完整路径
		String fullPath = fileConfig.getFileFullPath(path);
		// Unlike scanEmptyFolders, which treats a folder without regular files as empty, this
		// deletes only when the directory has no entries at all, because File.delete refuses
		// non-empty directories.
		File folder = new File(fullPath);

		// Paths whose canonical form, after resolving .. segments and symbolic links, lies outside
		// the root are refused before anything is deleted.
		if (!isInsideRootDir(folder)) {
			return Result.error("路径不合法");
		}

		if (folder.exists() && folder.isDirectory()) {
			if (folder.delete()) {
				log.info("删除空文件夹: {}", fullPath);
				return Result.OK("删除成功");
			} else {
				return Result.error("删除失败");
			}
		} else {
			return Result.error("文件夹不存在");
		}
	}
	/**
	 * 批量删除选中的空文件夹
	 */
	@PostMapping("/delete-empty-folders-batch")
	@ApiOperation("批量删除选中的空文件夹")
	public Result<Integer> deleteEmptyFoldersBatch(@RequestBody List<String> paths) {
		int deleted = 0;
		// Each path is checked on its own. Paths outside the root are skipped with a warning, and
		// only successful deletions are counted.
		for (String path : paths) {
			String fullPath =  fileConfig.getFileFullPath(path);
			File folder = new File(fullPath);
			if (!isInsideRootDir(folder)) {
				log.warn("路径不在根目录内，跳过: {}", path);
				continue;
			}
			if (folder.exists() && folder.isDirectory() && folder.delete()) {
				deleted++;
				log.info("删除空文件夹: {}", fullPath);
			}
		}
		return Result.OK(deleted);
	}

	// ==================== 辅助方法 ====================
	private boolean isInsideRootDir(File target) {
		// Path.startsWith compares whole name elements, so /data/root2 is not treated as inside
		// /data/root. An IOException while resolving counts as outside.
		try {
			Path root = new File(fileConfig.getRootDir()).getCanonicalFile().toPath();
			Path resolved = target.getCanonicalFile().toPath();
			return resolved.startsWith(root);
		} catch (IOException e) {
			log.warn("无法解析路径: {}", target, e);
			return false;
		}
	}

	/**
	 * Builds deleted = 0 [AND type = ?] AND ((md5 null or empty) OR type condition). Without a
	 * type, or with a type other than VIDEO and IMAGE, the video-style check on duration, width,
	 * height and cover applies, so an image with a null duration matches too.
	 */
	private LambdaQueryWrapper<CbaFile> buildMissingMetadataWrapper(String type) {
		LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(CbaFile::getDeleted, 0);
		if (type != null && !type.isEmpty()) {
			wrapper.eq(CbaFile::getType, type);
		}

		wrapper.and(w -> {

			// The md5 test is nested in its own and(...) so that its OR stays grouped before the
			// type condition is ORed on.
			w.and(md5Wrapper -> {
				md5Wrapper.isNull(CbaFile::getFileMd5)
					.or()
					.eq(CbaFile::getFileMd5, "");
			});

			if ("VIDEO".equals(type)) {
				w.or(this::buildVideoMissingMetadataCondition);
			} else if ("IMAGE".equals(type)) {
				w.or(this::buildImageMissingMetadataCondition);
			} else {
				w.or(v -> v
					.isNull(CbaFile::getDuration).or().eq(CbaFile::getDuration, 0).or()
					.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0).or()
					.isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0).or()
					.isNull(CbaFile::getCover).or().eq(CbaFile::getCover, ""));
			}
		});
		return wrapper;
	}

	/**
	 * A flat or-chain. Callers always wrap it in and(...) or or(...) so that it ends up in
	 * parentheses.
	 */
	private void buildVideoMissingMetadataCondition(LambdaQueryWrapper<CbaFile> w) {
		w.isNull(CbaFile::getDuration).or().eq(CbaFile::getDuration, 0).or()
			.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0).or()
			.isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0).or()
			.isNull(CbaFile::getCover).or().eq(CbaFile::getCover, "");
	}

	/**
	 * Width or height null or 0. Used for IMAGE rows only.
	 */
	private void buildImageMissingMetadataCondition(LambdaQueryWrapper<CbaFile> w) {
		w.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0)
			.or()
			.isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0);
	}

	/**
	 * Issues one lookup per ID. IDs with no row are dropped, so the grouped lists can be shorter
	 * than the input.
	 */
	private Map<String, List<String>> groupFileIdsByType(List<String> fileIds) {
		Map<String, List<String>> typeGroups = new HashMap<>();
		for (String fileId : fileIds) {
			CbaFile fileInfo =cbaFileService.getById(fileId);
			if (fileInfo != null) {
				typeGroups.computeIfAbsent(fileInfo.getType(), k -> new ArrayList<>()).add(fileId);
			}
		}
		return typeGroups;
	}

	/**
	 * Splits each key on underscores and maps the parts to the key names by position. Names
	 * containing size or duration are parsed as long, the rest as int. For example, 2048_1920_1080
	 * with size, width, height gives 2048L, 1920 and 1080. Single-file groups are dropped.
	 */
	private List<Map<String, Object>> buildSimilarGroupsResult(Map<String, List<CbaFile>> groups, String[] keys) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map.Entry<String, List<CbaFile>> entry : groups.entrySet()) {
			if (entry.getValue().size() > 1) {
				Map<String, Object> group = new HashMap<>();
				String[] parts = entry.getKey().split("_");
				for (int i = 0; i < keys.length; i++) {
					if (i < parts.length) {
						if (keys[i].contains("size") || keys[i].contains("duration")) {
							group.put(keys[i], Long.parseLong(parts[i]));
						} else {
							group.put(keys[i], Integer.parseInt(parts[i]));
						}
					}
				}
				group.put("count", entry.getValue().size());
				group.put("files", entry.getValue());
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * The paths are read before the rows are deleted, because after the DELETE they could not be
	 * looked up. Each path is resolved as a thumbnail, and failed file deletions are ignored.
	 */
	private void deleteFileImages(String fileId) {
		String sql = "SELECT path FROM cba_file_images WHERE file_id = ?";
		List<Map<String, Object>> images = jdbcTemplate.queryForList(sql, fileId);
		for (Map<String, Object> image : images) {
			String imagePath = (String) image.get("path");
			if (imagePath != null) {
				String fullPath = fileConfig.getThumbFullPath(imagePath);
				new File(fullPath).delete();
			}
		}
		jdbcTemplate.update("DELETE FROM cba_file_images WHERE file_id = ?", fileId);
	}

	/**
	 * 扫描所有文件夹（包括非空文件夹），找出不含文件的文件夹
	 */
	private void scanAllFolders(File dir, List<Map<String, Object>> result, String rootPath) {
		// Here a folder is empty when it holds no regular files directly. A folder holding only
		// subfolders therefore counts, and every subfolder is still visited.
		if (dir == null || !dir.isDirectory()) {
			return;
		}

		// listFiles returns null when the directory cannot be read, and such a folder is skipped
		// together with everything under it.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		// 检查当前文件夹是否为空
		boolean isEmpty = true;
		for (File file : files) {
			if (file.isFile()) {
				isEmpty = false;
				break;
			}
		}

		if (isEmpty) {
			// 当前文件夹为空，添加到结果列表（包括根目录）
			String relativePath = getSimpleRelativePath(dir, rootPath);
			Map<String, Object> folder = new HashMap<>();
			folder.put("path", relativePath);
			folder.put("fullPath", dir.getAbsolutePath());
			folder.put("name", dir.getName());
			folder.put("lastModified", dir.lastModified());
			result.add(folder);
			log.debug("找到空文件夹: {}", relativePath);
		}

		// 递归扫描所有子文件夹
		for (File file : files) {
			if (file.isDirectory()) {
				scanAllFolders(file, result, rootPath);
			}
		}
	}

	/**
	 * 递归查找空文件夹（用于删除，可以处理三层及以上）
	 */
	private void findEmptyFolders(File dir, List<File> emptyFolders) {
		// Children are handled before the parent, so nested entries come before their parents in
		// the list.
		if (dir == null || !dir.isDirectory()) {
			return;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		// 先递归处理所有子文件夹
		for (File file : files) {
			if (file.isDirectory()) {
				findEmptyFolders(file, emptyFolders);
			}
		}

		// 重新检查当前文件夹是否为空
		files = dir.listFiles();
		if (files != null && files.length == 0) {
			emptyFolders.add(dir);
		}
	}

	/**
	 * 获取简单的相对路径（从根目录开始）
	 */
	private String getSimpleRelativePath(File file, String rootPath) {
		// Cuts the root prefix off by length, so the file's absolute path must start with rootPath
		// exactly. For example, root /data/media and folder /data/media/a/b give /a/b, then a/b.
		// The root itself gives an empty string.
		String absolutePath = file.getAbsolutePath();
		String relativePath = absolutePath.substring(rootPath.length());
		if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
			relativePath = relativePath.substring(1);
		}
		return relativePath;
	}

	/**
	 * 获取相对路径
	 */
	private String getRelativePath(File file, String rootPath) {
		// String.replace removes every occurrence of rootPath, not only the leading one.
		String relativePath = file.getAbsolutePath().replace(rootPath, "");
		if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
			relativePath = relativePath.substring(1);
		}
		return relativePath.isEmpty() ? "" : relativePath;
	}


	/**
	 * 一键生成进度条预览图
	 */
	@PostMapping("/generate-all-screenshots")
	@ApiOperation("一键生成所有缺少截图的视频的进度条预览图")
	public Result<?> generateAllScreenshots() {
		// Same guard and start pattern as processAllMissingMetadata, but with its own status
		// object and executor.
		if (screenshotTaskStatus.isRunning()) {
			return Result.error("已有截图生成任务正在运行，当前进度：" +
				screenshotTaskStatus.getProcessedFiles() + "/" + screenshotTaskStatus.getTotalFiles());
		}
		// 生成任务ID
		String taskId = UUID.randomUUID().toString();
		// As with the metadata task, the ID is stored before submission so that the worker can
		// keep it across its reset.
		screenshotTaskStatus.setTaskId(taskId);
		// 提交异步任务
		screenshotTaskExecutor.submit(this::doGenerateAllScreenshots);
		return Result.OK(taskId, "截图生成任务已启动");
	}
	/**
	 * 获取截图任务状态（最新任务）
	 */
	@GetMapping("/screenshot-task-status")
	@ApiOperation("获取截图任务状态")
	public Result<Map<String, Object>> getScreenshotTaskStatus() {
		return Result.OK(screenshotTaskStatus.toMap());
	}
	/**
	 * 根据任务ID获取截图任务状态
	 */
	@GetMapping("/screenshot-task-status/{taskId}")
	@ApiOperation("根据任务ID获取截图任务状态")
	public Result<Map<String, Object>> getScreenshotTaskStatusById(@PathVariable("taskId") String taskId) {
		// Only the latest run is tracked. Other IDs get a stub with running false.
		if (taskId.equals(screenshotTaskStatus.getTaskId())) {
			return Result.OK(screenshotTaskStatus.toMap());
		}

		Map<String, Object> result = new HashMap<>();
		result.put("running", false);
		result.put("taskId", taskId);
		result.put("message", "任务不存在或已过期");
		return Result.OK(result);
	}

	/**
	 * 实际执行截图生成任务
	 */
	private void doGenerateAllScreenshots() {
		// 重置状态时保留已分配的任务ID
		String currentTaskId = screenshotTaskStatus.getTaskId();
		// Same reset-then-restore order as the metadata task, so the ID returned to the caller
		// survives the reset.
		screenshotTaskStatus.reset();
		screenshotTaskStatus.setTaskId(currentTaskId);
		screenshotTaskStatus.setRunning(true);
		screenshotTaskStatus.setStartTime(new Date());
		try {
			log.info("开始执行一键生成所有视频截图任务");
			// 查询所有缺少截图的视频
			List<CbaFile> missingScreenshotsVideos = cbaFileService.lambdaQuery()
				.eq(CbaFile::getType, "VIDEO")
				.eq(CbaFile::getDeleted, 0)
				.apply("NOT EXISTS (SELECT 1 FROM cba_file_images WHERE file_id = cba_file.id)")
				.list();
			screenshotTaskStatus.setTotalFiles(missingScreenshotsVideos.size());
			log.info("找到 {} 个缺少截图的视频", missingScreenshotsVideos.size());
			// If no live video lacks screenshots, the run ends right away with an end time and
			// zero counters.
			if (missingScreenshotsVideos.isEmpty()) {
				log.info("没有找到缺少截图的视频");
				screenshotTaskStatus.setEndTime(new Date());
				screenshotTaskStatus.setRunning(false);
				return;
			}
			// 获取视频处理器
			VideoFileProcessor processor = processorFactory.getVideoProcessor();
			// If no video processor is available, the run stops with an error message and no end
			// time.
			if (processor == null) {
				log.error("找不到视频处理器");
				screenshotTaskStatus.setErrorMessage("找不到视频处理器");
				screenshotTaskStatus.setRunning(false);
				return;
			}
			// 逐个处理（简单直接）
			for (CbaFile video : missingScreenshotsVideos) {
				try {
					log.info("开始处理视频: {}, ID: {}, 路径: {}",
						video.getName(), video.getId(), video.getPath());

					// 检查视频文件是否存在
					String absolutePath =fileConfig.getFileFullPath(video.getPath());
					File videoFile = new File(absolutePath);
					// Videos whose file is missing on disk are counted as failed without the
					// processor being called.
					if (!videoFile.exists()) {
						log.error("视频文件不存在: {}", absolutePath);
						screenshotTaskStatus.incrementFailed();
						screenshotTaskStatus.incrementProcessed();
						continue;
					}
					log.info("视频文件存在: {}, 大小: {} bytes", absolutePath, videoFile.length());


					// 直接调用生成截图方法
					int count = processor.generateScreenshots(video.getId());
					log.info("生成截图完成: {}, 生成 {} 张", video.getPath(), count);
					// A video counts as a success only if at least one screenshot was produced.
					// The database count is read for the log alone and does not affect the
					// counters.
					if (count > 0) {
						// 验证截图是否已保存到数据库
						String sql = "SELECT COUNT(*) FROM cba_file_images WHERE file_id = ?";
						Integer dbCount = jdbcTemplate.queryForObject(sql, Integer.class, video.getId());
						log.info("数据库截图记录数: {}", dbCount);
						screenshotTaskStatus.incrementSuccess();
						screenshotTaskStatus.addScreenshots(count);
					} else {
						log.warn("生成截图返回0张: {}", video.getPath());
						screenshotTaskStatus.incrementFailed();
					}
				} catch (Exception e) {
					log.error("生成截图失败: {}", video.getPath(), e);
					screenshotTaskStatus.incrementFailed();
				} finally {
					screenshotTaskStatus.incrementProcessed();
				}
			}
			screenshotTaskStatus.setEndTime(new Date());
			log.info("一键生成截图任务完成，成功: {}, 失败: {}, 总截图数: {}",
				screenshotTaskStatus.getSuccessFiles(),
				screenshotTaskStatus.getFailedFiles(),
				screenshotTaskStatus.getTotalScreenshots());
		} catch (Exception e) {
			log.error("一键生成截图任务失败", e);
			screenshotTaskStatus.setErrorMessage(e.getMessage());
		} finally {
			// Always clears running, including after the early return when no processor was found.
			screenshotTaskStatus.setRunning(false);
		}
	}

	@PostMapping("/mark-orphans-batch")
	@ApiOperation("批量标记孤儿文件为删除")
	public Result<Integer> markOrphansBatch(@RequestBody List<String> fileIds) {
		// Marks each given row deleted without checking the disk or moving any file. IDs with no
		// row are skipped and not counted.
		int count = 0;
		for (String fileId : fileIds) {
			CbaFile fileInfo = cbaFileService.getById(fileId);
			if (fileInfo != null) {
				fileInfo.setDeleted(1);
				fileInfo.setUpdateTime(new Date());
				cbaFileService.updateById(fileInfo);
				count++;
			}
		}
		return Result.OK(count);
	}
	@PostMapping("/mark-all-orphans")
	@ApiOperation("一键删除所有失效记录")
	public Result<Integer> deleteAllOrphans() {
		// Finds orphans the same way as getStats, excluding the same path prefix, and marks only
		// the rows deleted. No disk action happens, and each row is loaded again by ID right
		// before it is marked.
		List<CbaFile> allFiles = cbaFileService.lambdaQuery()
			.eq(CbaFile::getDeleted, 0)
			.notLike(CbaFile::getPath, "/sample.example-demo-LSINGDFDEGOK/%")
			.list();
		List<String> orphanIds = new ArrayList<>();
		for (CbaFile file : allFiles) {
			String absolutePath = fileConfig.getFileFullPath(file.getPath());
			File diskFile = new File(absolutePath);
			if (!diskFile.exists()) {
				orphanIds.add(file.getId());
			}
		}
		if (orphanIds.isEmpty()) {
			// When no orphans are found, 0 is returned without any update.
			return Result.OK(0);
		}
		int count = 0;
		for (String id : orphanIds) {
			CbaFile fileInfo = cbaFileService.getById(id);
			if (fileInfo != null) {
				fileInfo.setDeleted(1);
				fileInfo.setUpdateTime(new Date());
				cbaFileService.updateById(fileInfo);
				count++;
			}
		}
		return Result.OK(count);
	}


}
