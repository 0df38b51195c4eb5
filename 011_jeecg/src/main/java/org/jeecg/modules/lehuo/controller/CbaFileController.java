/*
 * Serves the REST endpoints of a media library whose CbaFile rows mirror files under the
 * configured scan root, with `deleted` used as a soft-delete flag shared by every endpoint. Tag
 * endpoints build tags from folder names, merge category, subject and per-file tags, and attach
 * tags or subjects to selected files. Cleanup endpoints soft-delete rows whose disk file is
 * missing or too small. The paged list filters rows, runs a folder compensation scan first, then
 * decorates and prunes the page and queues async deletion and metadata work. Other endpoints
 * rename a file on disk and in the table, set covers, record views and run video faststart checks
 * that store a numeric optimize_flag, which the statistics and list endpoints count and page.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaFileCategory;
import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.entity.CbaRecentBrowsing;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.metadata.MetadataCompensationService;
import org.jeecg.modules.lehuo.files.metadata.TikaMetadataParser;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.files.scanner.QuickFolderScanner;
import org.jeecg.modules.lehuo.files.similarity.FileSimilarityService;
import org.jeecg.modules.lehuo.files.similarity.VideoSimilarityService;
import org.jeecg.modules.lehuo.files.util.ColorFeatureUtil;
import org.jeecg.modules.lehuo.files.util.PHashUtil;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.files.util.VideoUtil;
import org.jeecg.modules.lehuo.files.version.FileVersionService;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileCategoryService;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.service.ICbaRecentBrowsingService;
import org.jeecg.modules.lehuo.service.ICbaSubjectCaptionService;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.jeecg.modules.lehuo.vo.BatchTagDTO;
import org.jeecg.modules.lehuo.vo.FileTreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: CBA素材文件
 */
@Api(tags="CBA素材文件")
@RestController
@RequestMapping("/lehuo/cba/file")
public class CbaFileController extends JeecgController<CbaFile, ICbaFileService> {

	private static final Logger log = LoggerFactory.getLogger(CbaFileController.class);

	@Autowired
	private ICbaFileService cbaFileService;
	@Autowired
	private ICbaFileCaptionService cbaFileCaptionService;
	@Autowired
	private ICbaFileCategoryService cbaFileCategoryService;
	@Autowired
	private ICbaSubjectCaptionService cbaSubjectCaptionService;
	@Autowired
	private ICbaSubjectService subjectService;
    @Autowired
	private ICbaRecentBrowsingService cbaRecentBrowsingService;
    @Autowired
	private FileScannerService fileScannerService;
    @Autowired
	private FileVersionService fileVersionService;
    @Autowired
	private TikaMetadataParser tikaMetadataParser;
    @Autowired
	SimHashUtil simHashUtil;
    @Autowired
	QuickFolderScanner quickFolderScanner;

    @Autowired
	private VideoSimilarityService videoSimilarityService;
    
    @Autowired
	private ColorFeatureUtil colorFeatureUtil;

    @Autowired
	private FileSimilarityService fileSimilarityService;

    @Autowired
	private PHashUtil pHashUtil;

    @Autowired
	private ICbaFileImagesService fileImagesService;

    @Autowired
	private VideoUtil videoUtil;

    /**
     * Root folder scanned by aiAddTag; it is also stripped from stored paths to build the
     * `sonPath` values returned to clients.
     */
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    /**
     * Thumbnail folder prefix, stripped from cover and screenshot paths to build their son paths
     * and used as the required prefix in normalizeCoverPath.
     */
    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 综合相似度计算权重配置 */
	private static final double WEIGHT_PHASH = 0.25;   // 文件级 pHash 权重
	private static final double WEIGHT_DHASH = 0.35;   // 帧级 dHash 权重
	private static final double WEIGHT_SIMHASH = 0.15; // 文件级 SimHash 权重
	private static final double COMPREHENSIVE_THRESHOLD = 0.38; // 综合相似度阈值

	@Autowired
	FileConfig fileConfig;

	@Autowired
	FileDatabaseService fileDatabaseService;
	
	@Autowired
	private MetadataCompensationService metadataCompensationService;
	
	/**
	 *   查询全部标签（文件分类、人物库、文件标签合并）
	 *
	 * @return
	 */
	@AutoLog("tags")
	@ApiOperation(value="tags", notes="tags")
	@GetMapping(value = "/listTags")
	public Result<?> listTags(HttpServletRequest req) {
		// Any exception in the three lookups or the merge becomes an error Result that carries the
		// exception message, not an HTTP failure.
		try {
			// 1. 查询文件分类标签
			LambdaQueryWrapper<CbaFileCategory> wrapperFileCategory = new LambdaQueryWrapper<>();
			wrapperFileCategory.orderByAsc(CbaFileCategory::getIdx);
			List<CbaFileCategory> categories = cbaFileCategoryService.list(wrapperFileCategory);

			// 2. 查询人物库标签
			LambdaQueryWrapper<CbaSubject> wrapperSubject = new LambdaQueryWrapper<>();
			// Only id and title are loaded, and those are the only subject fields
			// convertSubjectsToCategories reads.
			wrapperSubject.select(CbaSubject::getId, CbaSubject::getTitle); // 只查询需要的字段
			wrapperSubject.orderByAsc(CbaSubject::getTitle); // 按标题排序
			List<CbaSubject> subjects = subjectService.list(wrapperSubject);

			// 3. 查询文件表中的标签
			List<String> fileTags = getAllFileTags();

			// 4. 将人物库标签转换为CbaFileCategory格式
			List<CbaFileCategory> subjectCategories = convertSubjectsToCategories(subjects);

			// 5. 将文件标签转换为CbaFileCategory格式
			List<CbaFileCategory> fileTagCategories = convertFileTagsToCategories(fileTags);

			// 6. 合并三个标签源（去重合并）
			List<CbaFileCategory> allTags = mergeTags(categories, subjectCategories, fileTagCategories);

			// 7. 构建返回结果
			Map<String, Object> result = new HashMap<>();
			// `total` counts entries left after the case-insensitive merge, while the three counts
			// below are taken before merging, so they need not add up: 5 categories, 3 subjects
			// and 4 file tags with 2 shared titles give total 10.
			result.put("records", allTags);
			result.put("total", allTags.size());
			result.put("categoryCount", categories.size());
			// Counts every subject loaded, including any with a blank title that the conversion
			// dropped.
			result.put("subjectCount", subjects.size());
			result.put("fileTagCount", fileTags.size());

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取标签列表失败", e);
			return Result.error("获取标签列表失败：" + e.getMessage());
		}
	}

	/**
	 * 将人物库标签转换为CbaFileCategory格式
	 */
	private List<CbaFileCategory> convertSubjectsToCategories(List<CbaSubject> subjects) {
		List<CbaFileCategory> categories = new ArrayList<>();

		// Null or empty input yields an empty, modifiable list rather than null, so mergeTags can
		// iterate without a check.
		if (subjects == null || subjects.isEmpty()) {
			return categories;
		}

		for (CbaSubject subject : subjects) {
			// Blank titles are skipped here; mergeTags would also drop them because it keys on the
			// trimmed title.
			if (subject.getTitle() == null || subject.getTitle().trim().isEmpty()) {
				continue;
			}

			CbaFileCategory category = new CbaFileCategory();
			// 使用标签ID格式：subject_ID
			category.setId("subject_" + subject.getId());
			category.setTitle(subject.getTitle().trim());
			category.setDescription("从人物库生成的标签：" + subject.getTitle());
			category.setHasChild("0");
			// Fixed idx values mark each tag's source: subjects use 9999997, file tags 9999998 and
			// folder-generated categories 9999999.
			category.setIdx(9999997); // 特殊排序值
			category.setCreateTime(new Date());
			category.setCreateBy("system");
			category.setUpdateTime(new Date());
			category.setUpdateBy("system");

			categories.add(category);
		}

		return categories;
	}

	/**
	 * 获取文件表中所有不为空的标签
	 */
	private List<String> getAllFileTags() {
		QueryWrapper<CbaFile> queryWrapper = new QueryWrapper<>();
		queryWrapper.isNotNull("tags");
		queryWrapper.ne("tags", ""); // 不为空字符串
		// DISTINCT lets the database collapse rows whose whole tag value is identical; single tags
		// are still deduplicated below, because different rows can share individual tags.
		queryWrapper.select("DISTINCT tags"); // 去重

		List<CbaFile> files = cbaFileService.list(queryWrapper);

		// 拆分各文件的标签并去重
		Set<String> allTags = new HashSet<>();

		for (CbaFile file : files) {
			// `tags` is read as a list on the entity, so each row may contribute several tags.
			if (ObjectUtil.isNotEmpty(file.getTags()) && file.getTags().size() > 0) {
				for (String tag : file.getTags()) {
					// 过滤空字符串和无效标签
					String trimmedTag = tag.trim();
					// Tags are trimmed before the emptiness check, so " a " and "a" become one
					// entry and whitespace-only tags are dropped.
					if (StringUtils.isNotEmpty(trimmedTag)) {
						allTags.add(trimmedTag);
					}
				}
			}
		}

		// HashSet order is unspecified; the final order comes from the title sort in mergeTags.
		return new ArrayList<>(allTags);
	}

	/**
	 * 将文件标签转换为CbaFileCategory格式
	 */
	private List<CbaFileCategory> convertFileTagsToCategories(List<String> fileTags) {
		List<CbaFileCategory> categories = new ArrayList<>();

		// Each distinct tag string becomes one pseudo-category; an empty list gives an empty
		// result.
		for (String tag : fileTags) {
			CbaFileCategory category = new CbaFileCategory();
			// 使用标签的MD5作为ID
			String tagId = generateTagId(tag);
			// The id is derived from the tag text only, so the same tag gets the same id on every
			// call.
			category.setId(tagId);
			category.setTitle(tag);
			category.setDescription("从文件标签生成的分类：" + tag);
			category.setHasChild("0");
			category.setIdx(9999998); // 特殊排序值
			category.setCreateTime(new Date());
			category.setCreateBy("system");
			category.setUpdateTime(new Date());
			category.setUpdateBy("system");

			categories.add(category);
		}

		return categories;
	}

	/**
	 * 生成标签ID（使用MD5简化）
	 */
	private String generateTagId(String tag) {
		// Returns the first 24 hex characters of the tag's MD5 digest; if MD5 or UTF-8 is not
		// available, it falls back to "file-tag-" plus the absolute hashCode, which only looks
		// like the MD5 form in that it is also derived from the text.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 gives 16 bytes, which become 32 hex characters below.
			byte[] digest = md.digest(tag.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so a byte of 0x0a becomes "0a" and every byte adds
				// exactly two characters.
				sb.append(String.format("%02x", b));
			}
			// 24 characters are the first 12 of the 16 digest bytes.
			return sb.toString().substring(0, 24); // 取前24位
		} catch (Exception e) {
			// 如果MD5失败，直接使用标签的hashcode
			return "file-tag-" + Math.abs(tag.hashCode());
		}
	}

	/**
	 * 合并三个标签源（去重合并）
	 */
	private List<CbaFileCategory> mergeTags(List<CbaFileCategory> categoryTags,
			List<CbaFileCategory> subjectCategories,
			List<CbaFileCategory> fileTagCategories) {
		// 使用LinkedHashMap保持插入顺序，并去重
		Map<String, CbaFileCategory> mergedMap = new LinkedHashMap<>();

		// 1. 先添加文件分类标签（优先级最高）
		if (categoryTags != null) {
			// Categories are added with plain put, so two categories whose titles differ only in
			// case or surrounding spaces leave the later object, in the position where the first
			// one was inserted.
			for (CbaFileCategory category : categoryTags) {
				if (category.getTitle() != null && !category.getTitle().trim().isEmpty()) {
					// The key is the lower-cased, trimmed title, so "NBA" and " nba" collide; the
					// stored object keeps its original title.
					mergedMap.put(category.getTitle().toLowerCase().trim(), category);
				}
			}
		}

		// 2. 再添加人物库标签（中等优先级）
		if (subjectCategories != null) {
			for (CbaFileCategory subject : subjectCategories) {
				if (subject.getTitle() != null && !subject.getTitle().trim().isEmpty()) {
					// Subjects never replace a category with the same key; a category named
					// "Rookie" hides a subject named "rookie".
					String key = subject.getTitle().toLowerCase().trim();
					// 如果已经存在，保留原有的，不覆盖
					if (!mergedMap.containsKey(key)) {
						mergedMap.put(key, subject);
					}
				}
			}
		}

		// 3. 最后添加文件标签（优先级最低）
		if (fileTagCategories != null) {
			for (CbaFileCategory fileTag : fileTagCategories) {
				if (fileTag.getTitle() != null && !fileTag.getTitle().trim().isEmpty()) {
					// File tags come last and are added only when neither a category nor a subject
					// already uses the same key.
					String key = fileTag.getTitle().toLowerCase().trim();
					// 如果已经存在，保留原有的，不覆盖
					if (!mergedMap.containsKey(key)) {
						mergedMap.put(key, fileTag);
					}
				}
			}
		}

		// 转换为列表返回
		List<CbaFileCategory> result = new ArrayList<>(mergedMap.values());

		// 按标题排序
		result.sort(Comparator.comparing(CbaFileCategory::getTitle, Comparator.nullsLast(String::compareTo)));

		// The list is ordered by the case-sensitive String order of the titles, so "Zoo" sorts
		// before "apple"; insertion order only decides which duplicate survives.
		return result;
	}

	/**
	 * 方法：智能生成标签
	 *
	 * @return 包含统计信息的响应结果
	 */
	@AutoLog("文件-智能生成标签")
	@ApiOperation(value = "文件-智能生成标签", notes = "基于目录结构智能生成标签")
	@PostMapping(value = "/aiAddTag")
	public Result<?> aiAddTag() {
		try {
			log.info("开始智能生成标签，文件根目录：{}", fileStoragePath);

			// 1. 检查文件根目录是否存在
			File rootDir = new File(fileStoragePath);
			// Stops before reading the table when the configured root is missing or is a plain
			// file.
			if (!rootDir.exists() || !rootDir.isDirectory()) {
				return Result.error("文件根目录不存在或不是目录：" + fileStoragePath);
			}

			// 2. 查询数据库中现有的所有标签
			List<CbaFileCategory> existingTags = cbaFileCategoryService.list();

			// 3. 创建Map用于快速查找现有标签（按标题）
			Map<String, CbaFileCategory> tagMap = new HashMap<>();
			// Existing tags are looked up by exact title, which is case-sensitive, unlike the
			// lower-cased merge in listTags; a folder "nba" still gets a new tag when a tag "NBA"
			// exists.
			for (CbaFileCategory tag : existingTags) {
				tagMap.put(tag.getTitle(), tag);
			}

			// 4. 递归扫描所有子目录（不包括文件）
			List<FileTreeNode> directories = scanAllDirectories(rootDir);
			// The count includes the root folder itself, because scanning adds the starting folder
			// as the first node.
			log.info("扫描到 {} 个子目录", directories.size());

			// 5. 对于每个目录，如果数据库中没有对应的标签，则创建
			List<CbaFileCategory> newTags = new ArrayList<>();
			int createdCount = 0;

			for (FileTreeNode dirNode : directories) {
				// Folders whose names start with "." and names FileConfig reports as system
				// folders get no tag; the root's own name goes through the same checks.
				String dirName = dirNode.getName();

				// 跳过隐藏目录
				if (dirName.startsWith(".")) {
					continue;
				}

				// 跳过系统目录
				if (fileConfig.isSystemDirectory(dirName)) {
					continue;
				}

				// 检查是否已存在相同名称的标签
				if (!tagMap.containsKey(dirName)) {
					// 不存在，创建新标签
					CbaFileCategory newTag = createCategoryFromDirectoryNode(dirNode);
					newTags.add(newTag);
					// The new tag is put into tagMap right away, so two folders with the same name
					// in different places create only one tag.
					createdCount++;

					// 添加到tagMap中，避免重复创建
					tagMap.put(dirName, newTag);
				}
			}

			// 6. 批量保存新标签
			if (!newTags.isEmpty()) {
				// All new tags are written in one batch after the scan; if scanning throws,
				// nothing is saved.
				cbaFileCategoryService.saveBatch(newTags);
				log.info("成功创建 {} 个新标签", createdCount);
			}

			// 7. 构建响应结果
			Map<String, Object> result = new HashMap<>();
			result.put("totalDirectories", directories.size());
			result.put("newTagsCreated", createdCount);
			result.put("existingTags", existingTags.size());
			// This is computed from counts, not re-read from the table.
			result.put("totalTags", existingTags.size() + createdCount);

			return Result.OK("智能标签生成完成", result);

		} catch (Exception e) {
			log.error("智能生成标签失败", e);
			return Result.error("智能生成标签失败：" + e.getMessage());
		}
	}

	/**
	 * 递归扫描所有子目录（不包括文件）
	 */
	private List<FileTreeNode> scanAllDirectories(File rootDir) {
		// The list is filled in pre-order: each folder appears before its subfolders.
		List<FileTreeNode> allDirectories = new ArrayList<>();

		// 递归扫描
		scanAndCollectDirectories(rootDir, true, allDirectories);

		return allDirectories;
	}

	/**
	 * 递归扫描并收集目录节点
	 */
	private void scanAndCollectDirectories(File directory, boolean recursive, List<FileTreeNode> collected) {
		// 首先检查当前目录是否是回收站
		if (fileConfig.isRecycle(directory.getAbsolutePath())) {
			// Checked on entry so a recycle root adds no node and is not walked.
			log.debug("跳过回收站目录: {}", directory.getAbsolutePath());
			return;
		}

		// 创建当前目录的节点（但不扫描子文件）
		FileTreeNode currentNode = createDirectoryNode(directory);
		// The node is added before its children are visited, which gives the pre-order noted
		// above.
		collected.add(currentNode);

		if (recursive) {
			// 递归扫描子目录
			File[] files = directory.listFiles();
			// listFiles returns null when the folder cannot be listed; such a folder keeps its
			// node but adds no children.
			if (files != null) {
				for (File file : files) {
					// 跳过回收站及其子目录
					if (file.isDirectory() && !fileConfig.isRecycle(file.getAbsolutePath())) {
						// Recursion depth equals folder depth, and only the recycle check stops
						// descent; shouldExclude is consulted only when createDirectoryNode sets
						// hasChildren.
						scanAndCollectDirectories(file, true, collected);
					}
				}
			}
		}
	}

	/**
	 * 创建目录节点（简化版，不扫描子文件）
	 */
	private FileTreeNode createDirectoryNode(File directory) {
		// 如果是回收站目录，创建节点但不扫描内容
		if (fileConfig.isRecycle(directory.getAbsolutePath())) {
			// Recycle folders get a node without lastModified and with hasChildren false, and
			// their contents are never listed.
			FileTreeNode node = new FileTreeNode();
			node.setId(directory.getAbsolutePath());
			node.setName(directory.getName());
			node.setPath(getRelativePath(directory));
			node.setIsDirectory(true);
			node.setHasChildren(false); // 回收站不显示子目录
			return node;
		}

		FileTreeNode node = new FileTreeNode();
		node.setId(directory.getAbsolutePath());
		node.setName(directory.getName());
		node.setPath(getRelativePath(directory));
		node.setIsDirectory(true);
		// The folder's modification time from the file system, in milliseconds since the epoch,
		// wrapped in a Date.
		node.setLastModified(new Date(directory.lastModified()));

		// 检查是否有子目录（只检查目录，不检查文件）
		File[] files = directory.listFiles();
		boolean hasSubDirectories = false;
		if (files != null) {
			for (File file : files) {
				// A child counts only if it is a folder that is neither a recycle folder nor
				// excluded; plain files never set hasChildren.
				if (file.isDirectory() && !fileConfig.isRecycle(file.getAbsolutePath()) && ! fileConfig.shouldExclude(file.getAbsolutePath())) {
					hasSubDirectories = true;
					// Stops at the first matching subfolder, since only a yes or no is needed.
					break;
				}
			}
		}
		node.setHasChildren(hasSubDirectories);

		return node;
	}

	/**
	 * 获取相对路径（相对于文件根目录）
	 */
	private String getRelativePath(File file) {
		String absolutePath = file.getAbsolutePath();
		String rootPath = fileStoragePath;

		if (!rootPath.endsWith(File.separator)) {
			rootPath = rootPath + File.separator;
		}

		// The relative path comes entirely from FileConfig.getFileSonPath applied to the absolute
		// path.
		return fileConfig.getFileSonPath(absolutePath);
	}

	/**
	 * 根据目录节点创建分类对象
	 */
	private CbaFileCategory createCategoryFromDirectoryNode(FileTreeNode dirNode) {
		CbaFileCategory category = new CbaFileCategory();
		// A random UUID without dashes gives a 32-character hex id.
		category.setId(UUID.randomUUID().toString().replace("-", ""));
		category.setCreateTime(new Date());
		category.setCreateBy("system");
		category.setUpdateTime(new Date());
		category.setUpdateBy("system");
		category.setTitle(dirNode.getName());
		category.setDescription("自动从目录生成的标签：" + dirNode.getName());
		category.setIdx(9999999);
		category.setPid(null);
		// The category's hasChild is "1" or "0", copied from the node's subfolder check.
		category.setHasChild(dirNode.getHasChildren() ? "1" : "0");

		return category;
	}

	/**
	 *   方法：清理数据库中无效的文件记录（文件不存在则标记删除）
	 *
	 * @return 包含统计信息的响应结果
	 */
	@AutoLog("文件-删除无效文件")
	@ApiOperation(value = "文件-删除无效文件", notes = "检查文件是否存在，如果不存在则标记删除")
	@PostMapping(value = "/aiDeleteFile")
	public Result<?> aiDeleteFile() {
		try {
			log.info("开始检查并删除无效文件");

			// 1. 查询所有未删除的文件记录
			QueryWrapper<CbaFile> queryWrapper = new QueryWrapper<>();
			// Only rows still marked 0 are checked; a row already at 1 is never revisited here.
			queryWrapper.eq("deleted", 0); // 只检查状态为正常的文件（未删除）
			queryWrapper.isNotNull("path");
			queryWrapper.ne("path", "");

			List<CbaFile> allFiles = cbaFileService.list(queryWrapper);
			log.info("共查询到 {} 个未删除的文件", allFiles.size());

			// 2. 遍历所有文件，检查对应的物理文件是否存在
			List<CbaFile> invalidFiles = new ArrayList<>();
			int validCount = 0;

			for (CbaFile file : allFiles) {
				try {
					if (StringUtils.isNotEmpty(file.getPath())) {
						// Stored paths are relative to the library and are turned into disk paths
						// by FileConfig before the existence test.
						File physicalFile = new File(fileConfig.getFileFullPath(file.getPath()));
						if (physicalFile.exists()) {
							// 文件存在，保留记录
							validCount++;
						} else {
							// 文件不存在，标记为需要删除
							file.setDeleted(1); // 标记为已删除
							file.setUpdateTime(new Date());
							file.setUpdateBy("system");
							invalidFiles.add(file);

							log.debug("文件不存在：{}", file.getPath());
						}
					} else {
						// path字段为空，也视为无效文件
						file.setDeleted(1); // 标记为已删除
						file.setUpdateTime(new Date());
						file.setUpdateBy("system");
						invalidFiles.add(file);

						log.debug("文件路径为空，文件ID：{}", file.getId());
					}
				} catch (Exception e) {
					// A row whose check throws is also soft-deleted rather than skipped, so one
					// bad path cannot stop the sweep.
					log.warn("检查文件时发生异常，文件ID：{}，路径：{}", file.getId(), file.getPath(), e);
					// 发生异常也视为无效文件
					file.setDeleted(1);
					file.setUpdateTime(new Date());
					file.setUpdateBy("system");
					invalidFiles.add(file);
				}
			}

			// 3. 批量更新无效文件为已删除状态
			int updatedCount = 0;
			if (!invalidFiles.isEmpty()) {
				updatedCount = invalidFiles.size();
				// All changed rows are written in one batch after the loop; when nothing is
				// missing, no update is issued.
				cbaFileService.updateBatchById(invalidFiles);
				log.info("成功标记 {} 个无效文件为已删除", updatedCount);
			}

			// 4. 构建响应结果
			Map<String, Object> result = new HashMap<>();
			result.put("totalFiles", allFiles.size());
			result.put("validFiles", validCount);
			result.put("invalidFiles", updatedCount);
			// The same number as invalidFiles, returned under a second key.
			result.put("deletedFiles", updatedCount); // 实际标记为删除的数量

			String message;
			if (updatedCount > 0) {
				message = String.format("清理完成，共检查 %d 个文件，发现 %d 个无效文件并已标记删除", allFiles.size(), updatedCount);
			} else {
				message = String.format("检查完成，共检查 %d 个文件，未发现无效文件", allFiles.size());
			}

			return Result.OK(message, result);

		} catch (Exception e) {
			log.error("删除无效文件失败", e);
			return Result.error("删除无效文件失败：" + e.getMessage());
		}
	}

	/**
	 * 方法：清理指定类型或目录下的无效文件记录
	 *
	 * @param params 请求参数，可包含 fileType（文件类型）和 directory（目录）
	 * @return 包含统计信息的响应结果
	 */
	@AutoLog("文件-删除指定类型的无效文件")
	@ApiOperation(value = "文件-删除指定类型的无效文件", notes = "检查指定类型文件是否存在，如果不存在则标记删除")
	@PostMapping(value = "/aiDeleteFileByType")
	public Result<?> aiDeleteFileByType(@RequestBody Map<String, Object> params) {
		try {
			// The casts throw ClassCastException for non-string values, which the outer catch
			// turns into an error Result.
			String fileType = (String) params.get("fileType"); // 如：VIDEO
			String directory = (String) params.get("directory");

			log.info("开始检查并删除无效文件，类型：{}，目录：{}", fileType, directory);

			// 1. 构建查询条件
			QueryWrapper<CbaFile> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("deleted", 0); // 只检查状态为正常的文件（未删除）
			queryWrapper.isNotNull("path");
			queryWrapper.ne("path", "");

			if (StringUtils.isNotEmpty(fileType)) {
				// Optional filters: leaving fileType or directory empty drops that condition, and
				// leaving both empty checks every live row like aiDeleteFile.
				queryWrapper.eq("type", fileType);
			}

			if (StringUtils.isNotEmpty(directory)) {
				// like matches anywhere in the path: directory "a" selects "/b/a/x.mp4" and also
				// "/bar.mp4".
				queryWrapper.like("path", directory);
			}

			List<CbaFile> files = cbaFileService.list(queryWrapper);
			log.info("共查询到 {} 个符合条件的文件", files.size());

			// 2. 检查文件是否存在
			List<CbaFile> invalidFiles = new ArrayList<>();
			int validCount = 0;

			for (CbaFile file : files) {
				try {
					if (StringUtils.isNotEmpty(file.getPath())) {
						File physicalFile = new File(fileConfig.getFileFullPath(file.getPath()));
						if (physicalFile.exists()) {
							validCount++;
						} else {
							// 文件不存在，标记为需要删除
							file.setDeleted(1); // 标记为已删除
							file.setUpdateTime(new Date());
							file.setUpdateBy("system");
							invalidFiles.add(file);
						}
					} else {
						// path字段为空，也视为无效文件
						file.setDeleted(1); // 标记为已删除
						file.setUpdateTime(new Date());
						file.setUpdateBy("system");
						invalidFiles.add(file);
					}
				} catch (Exception e) {
					log.warn("检查文件时发生异常，文件ID：{}", file.getId(), e);
					// 发生异常也视为无效文件
					file.setDeleted(1);
					file.setUpdateTime(new Date());
					file.setUpdateBy("system");
					invalidFiles.add(file);
				}
			}

			// 3. 批量更新无效文件为已删除状态
			int updatedCount = 0;
			if (!invalidFiles.isEmpty()) {
				updatedCount = invalidFiles.size();
				// Rows are saved only when at least one is invalid; validFiles plus invalidFiles
				// always equals totalFiles.
				cbaFileService.updateBatchById(invalidFiles);
			}

			// 4. 构建响应结果
			Map<String, Object> result = new HashMap<>();
			result.put("totalFiles", files.size());
			result.put("validFiles", validCount);
			result.put("invalidFiles", updatedCount);
			result.put("fileType", fileType);
			result.put("directory", directory);
			return Result.OK("清理完成", result);

		} catch (Exception e) {
			log.error("删除指定类型无效文件失败", e);
			return Result.error("删除指定类型无效文件失败：" + e.getMessage());
		}
	}

	/**
	 * 方法：清理文件大小小于指定值的无效文件记录
	 *
	 * @param params 请求参数，可包含 minSize（最小文件大小，单位：字节）
	 * @return 包含统计信息的响应结果
	 */
	@AutoLog("文件-删除无效和过小文件")
	@ApiOperation(value = "文件-删除无效和过小文件", notes = "检查文件是否存在且大小是否合理")
	@PostMapping(value = "/aiDeleteInvalidAndSmallFiles")
	public Result<?> aiDeleteInvalidAndSmallFiles(@RequestBody Map<String, Object> params) {
		// minSize defaults to 1024 bytes; any value is read through toString and parsed as a long,
		// so "2048" or 2048 both work, while "2k" throws NumberFormatException and ends in the
		// error Result.
		try {
			// 最小文件大小（默认1KB）
			Long minSize = params.containsKey("minSize") ?
					Long.parseLong(params.get("minSize").toString()) : 1024L;

			log.info("开始检查无效和过小文件，最小文件大小：{} 字节", minSize);

			// 1. 查询所有未删除的文件
			QueryWrapper<CbaFile> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("deleted", 0); // 只检查未标记删除的文件
			queryWrapper.isNotNull("path");
			queryWrapper.ne("path", "");

			List<CbaFile> allFiles = cbaFileService.list(queryWrapper);

			// 2. 遍历所有文件进行检查
			List<CbaFile> toDeleteFiles = new ArrayList<>();
			int validCount = 0;
			int fileNotFoundCount = 0;
			int fileTooSmallCount = 0;

			for (CbaFile file : allFiles) {
				boolean shouldDelete = false;
				String reason = "";

				try {
					if (StringUtils.isNotEmpty(file.getPath())) {
						File physicalFile = new File(fileConfig.getFileFullPath(file.getPath()));

						if (physicalFile.exists()) {
							// 检查文件大小
							long fileSize = physicalFile.length();
							// Strictly below the limit: with the default, a 1024-byte file is kept
							// and a 1023-byte or empty file is soft-deleted.
							if (fileSize < minSize) {
								shouldDelete = true;
								reason = "文件过小";
								fileTooSmallCount++;
							} else {
								validCount++;
							}
						} else {
							shouldDelete = true;
							reason = "文件不存在";
							fileNotFoundCount++;
						}
					} else {
						// Empty paths and check exceptions are soft-deleted but counted in neither
						// fileNotFound nor fileTooSmall, so deletedFiles can exceed those two
						// counts combined.
						shouldDelete = true;
						reason = "文件路径为空";
					}
				} catch (Exception e) {
					shouldDelete = true;
					reason = "检查文件时发生异常";
					log.warn("检查文件时发生异常，文件ID：{}", file.getId(), e);
				}

				// The reason is only logged; every flagged row gets the same soft-delete fields.
				if (shouldDelete) {
					file.setDeleted(1); // 标记为已删除
					file.setUpdateTime(new Date());
					file.setUpdateBy("system");
					toDeleteFiles.add(file);

					log.debug("标记删除文件：{}，原因：{}", file.getPath(), reason);
				}
			}

			// 3. 批量更新
			int deletedCount = 0;
			if (!toDeleteFiles.isEmpty()) {
				deletedCount = toDeleteFiles.size();
				cbaFileService.updateBatchById(toDeleteFiles);
			}

			// 4. 构建响应结果
			Map<String, Object> result = new HashMap<>();
			result.put("totalFiles", allFiles.size());
			result.put("validFiles", validCount);
			// validFiles plus deletedFiles equals totalFiles.
			result.put("deletedFiles", deletedCount);
			result.put("fileNotFound", fileNotFoundCount);
			result.put("fileTooSmall", fileTooSmallCount);
			result.put("minSizeThreshold", minSize);

			return Result.OK("清理完成", result);

		} catch (Exception e) {
			log.error("删除无效和过小文件失败", e);
			return Result.error("删除无效和过小文件失败：" + e.getMessage());
		}
	}

	/**
	 *   分页列表查询
	 *
	 * @param cbaFile
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog("CBA素材文件-分页列表查询")
	@ApiOperation(value="CBA素材文件-分页列表查询", notes="CBA素材文件-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaFile cbaFile,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Timings through this method go to standard output, apart from the SLF4J log.
		System.out.println( "开始查询页码" + pageNo);

		long timeMillis1 = System.currentTimeMillis();

		// A loveFlag of 0 is cleared so initQueryWrapper adds no love_flag condition for it; only
		// non-zero values filter.
		if(cbaFile.getLoveFlag()!= null && cbaFile.getLoveFlag() == 0){
			cbaFile.setLoveFlag(null);
		}

		String channel = "";
		// channel is removed from the entity before the wrapper is built, so it never becomes an
		// automatic equality condition.
		if(StringUtils.isNotEmpty(cbaFile.getChannel())){
			channel = cbaFile.getChannel();
			cbaFile.setChannel(null);
		}

		// Conditions come from the entity's fields and the request parameters; the select list
		// that follows limits the columns read, so fields outside it, such as metadata or modify
		// time, stay null on the returned rows.
		QueryWrapper<CbaFile> queryWrapper = QueryGenerator.initQueryWrapper(cbaFile, req.getParameterMap());
		// 指定查询字段
		queryWrapper.select(
				"id", "create_time", "update_time", "todo_status",
				"name", "path", "cover", "type", "ext", "size", "build_time",
				"alias_name", "duration", "tags", "channel", "deleted", "related",
				"width", "height", "love_flag", "category_ids", "person_ids",
				"star", "content", "build_time_flag"
		);
		if(StringUtils.isNotEmpty(channel)){
		}

		// 支持多个标签过滤（OR关系：包含任一标签即可）
		String tagStr = req.getParameter("tagStr");
		if (StringUtils.isNotEmpty(tagStr)) {
			// Example: tagStr "a,b" adds one group of path, alias_name or tags containing "a" or
			// "b"; blank pieces such as in "a,,b" are skipped.
			String[] tags = tagStr.split(",");
			if (tags.length > 0) {
				// 使用OR关系，包含任一标签即可
				queryWrapper.and(wrapper -> {
					for (String tag : tags) {
						if (StringUtils.isNotEmpty(tag.trim())) {
							wrapper.or().like("path", tag.trim());
							wrapper.or().like("alias_name", tag.trim());
							wrapper.or().like("tags", tag.trim());
						}
					}
				});
			}
		}


        // 支持分类标签过滤
        String categoryId = req.getParameter("categoryId");
        if (StringUtils.isNotEmpty(categoryId)) {
            // A substring match on the stored id list, so an id that is contained in a longer id
            // also matches.
            queryWrapper.like("category_ids", categoryId);
        }

        // 添加目录条件
        String directory = req.getParameter("directory");

        // The recycle and history checks are made once for the requested folder and reused for
        // every record below.
        Boolean isRecycle = fileConfig.isRecycle(directory);
        Boolean isHistory = fileConfig.isHistory(directory);


        log.info("【列表查询参数】directory={}, isRecycle={}, isHistory={}", directory, isRecycle, isHistory);

        // An empty directory and "/" both count as the home view.
        if (StringUtils.isNotEmpty(directory) && !directory.equals("/")) {
            log.info("【列表查询】目录不为空，directory={}", directory);

            // ========== 补偿缺失文件 ==========
            QuickFolderScanner.ScanResult result = quickFolderScanner.scanAndCompensate(
                    fileConfig.getFileFullPath(directory)
            );
            // The compensation scan runs before the page query, so any rows it adds are visible to
            // that query.
            log.info("【列表查询-补偿结果】文件数={}, 缺失数={}, 补偿数={}",
                    result.getFiles() != null ? result.getFiles().size() : 0,
                    result.getMissingCount(),
                    result.getCompensatedCount());
            // =================================

            String likePath = directory + "/";
            log.info("【列表查询-路径条件】likeRight: {}", likePath);
            // The trailing slash limits matches to paths inside the folder: "/movies" gives "path
            // LIKE '/movies/%'", which covers "/movies/x/b.mp4" at any depth but not
            // "/movies2/c.mp4".
            queryWrapper.likeRight("path", likePath);
            
            // 只在非历史和非回收站目录时才过滤 parent_id
            if (!isHistory && !isRecycle) {
                log.info("【列表查询】非历史/回收站，添加 parent_id 条件");
                // Only rows whose parent_id is the empty string match; in SQL a NULL parent_id
                // does not equal "".
                queryWrapper.eq("parent_id", "");
            }
            
            // 只在非回收站目录时才过滤 deleted
            if (!isRecycle) {
                log.info("【列表查询】非回收站，添加 deleted=0 条件");
                // Recycle views skip this condition so soft-deleted rows can be listed there.
                queryWrapper.eq("deleted", 0);
            }
            // 历史和回收站目录：按 path 前缀查询，不过滤 parent_id
        } else {
            // 首页查询：限制 parent_id
            log.info("【列表查询】目录为空或为根目录");
            // The home view applies both the parent_id and the deleted conditions.
            queryWrapper.eq("parent_id", "");
            queryWrapper.eq("deleted", 0);
        }
		
		// This log is written before the search, subject, size, caption and type conditions are
		// added, so the SQL it shows is partial.
		log.info("【列表查询-SQL】queryWrapper: {}", queryWrapper.getTargetSql());

        // 添加搜索关键字
        String searchKey = req.getParameter("searchKey");
        if (StringUtils.isNotEmpty(searchKey)) {
            // Nested inside and(...), so the three OR terms cannot loosen the conditions already
            // set.
            queryWrapper.and(wrapper -> {
                wrapper.like("path", searchKey);
                wrapper.or().like("alias_name", searchKey);
                wrapper.or().like("tags", searchKey);
            });
        }
        
        // 支持人物/主题筛选（按 subjectId 过滤）
        String subjectId = req.getParameter("subjectId");
        if (StringUtils.isNotEmpty(subjectId)) {
            // 使用 like 查询来匹配包含该 ID 的记录
            queryWrapper.and(wrapper -> {
                // Matches the id as a substring of either person_ids or related.
                wrapper.like("person_ids", subjectId);
                // 也兼容 related 字段
                wrapper.or().like("related", subjectId);
            });
        }

        // 高清标识，也就是超清
        String highFlag = req.getParameter("highFlag");
        // Only "1" turns the filter on; any other value is ignored. The condition is width at
        // least 1920.
        if (StringUtils.isNotEmpty(highFlag) && highFlag.equals("1")) {
            // 宽度不小于1920
            queryWrapper.ge("width", 1920);
        }

        // 未关联作者
        String  noAuthorFlag = req.getParameter("noAuthorFlag");
        if (StringUtils.isNotEmpty(noAuthorFlag) && noAuthorFlag.equals("1")) {
            // Only rows whose person_ids column is SQL NULL match.
            queryWrapper.isNull("person_ids");
        }


        List<CbaRecentBrowsing> listRecent = new ArrayList<>();
        // 最近浏览
        String recentFlag = req.getParameter("recentFlag");

        // 最近浏览：按 last_view_time 过滤并倒序排序
        if (StringUtils.isNotEmpty(recentFlag) && recentFlag.equals("1")) {
            // Rows never viewed are excluded and the rest are ordered newest view first.
            queryWrapper.isNotNull("last_view_time");
            queryWrapper.orderByDesc("last_view_time");
        }


        // 字幕筛选
        String hasCaption = req.getParameter("hasCaption");
        if (StringUtils.isNotEmpty(hasCaption)) {
            // "-1" filters on caption_flag = 1, "0" on captions IS NULL and "1" on captions IS NOT
            // NULL; any other value adds no condition.
            if ("-1".equals(hasCaption)) {
                // caption_flag=1
                queryWrapper.eq("caption_flag", 1);
            } else if ("0".equals(hasCaption)) {
                // 无字幕：captions 字段为空
                queryWrapper.isNull("captions");
            } else if ("1".equals(hasCaption)) {
                // 有字幕：captions 字段不为空
                queryWrapper.isNotNull("captions");
            }
        }

        // 文件类型过滤（type）
        String fileType = req.getParameter("fileType");
        if (StringUtils.isNotEmpty(fileType)) {
            // 支持多选，用逗号分隔
            String[] typeArray = fileType.split(",");
            // Comma-separated types become an IN list, e.g. "VIDEO,IMAGE" gives type IN
            // ('VIDEO','IMAGE'); pieces are not trimmed.
            queryWrapper.in("type", typeArray);
        }


        // pageNo is 1-based, with defaults of page 1 and 10 rows.
        Page<CbaFile> page = new Page<CbaFile>(pageNo, pageSize);


        long timeMillis2 = System.currentTimeMillis();
        System.out.println("页码" + pageNo + "构建sql用时：" + (timeMillis2 - timeMillis1));

        // 关闭COUNT语句优化
        page.setOptimizeCountSql(false);
        
        // Count optimization is turned off just before this call, so MyBatis-Plus counts with the
        // full query including every condition.
        IPage<CbaFile> pageList = cbaFileService.page(page, queryWrapper);


        long timeMillis3 = System.currentTimeMillis();
        System.out.println("页码" + pageNo + "查询用时：" + (timeMillis3-timeMillis2));

        List<CbaFile> records = pageList.getRecords();
        
        // 调试：打印查询到的文件
        log.info("【列表查询-结果】查询到 {} 条记录", records != null ? records.size() : 0);
        if (records != null && !records.isEmpty()) {
            for (CbaFile f : records) {
                log.info("  - 记录: id={}, name={}, path={}, deleted={}", f.getId(), f.getName(), f.getPath(), f.getDeleted());
            }
        }

        if (StringUtils.isNotEmpty(recentFlag) && recentFlag.equals("1")) {
            // 创建一个映射来跟踪我们想要的顺序
            Map<String, Integer> orderMap = new HashMap<>();
            for (int i = 0; i < listRecent.size(); i++) {
                orderMap.put(listRecent.get(i).getObjectId(), i);
            }

            // 根据 listRecent 的顺序进行排序
            records = records.stream()
                    .sorted(Comparator.comparingInt(video -> orderMap.getOrDefault(video.getId(), Integer.MAX_VALUE)))
                    .collect(Collectors.toList());
        }



        List<String> personIds = new ArrayList<>();
        // Person ids from all rows on the page are gathered first so the subjects are loaded with
        // one listByIds call instead of one per row.
        for (CbaFile record : records) {
            if (ObjectUtil.isNotEmpty(record.getPersonIds())) {
                personIds.addAll(record.getPersonIds());
            }
        }
        List<CbaSubject> persons = new ArrayList<>();
        if(ObjectUtil.isNotEmpty(personIds)&& personIds.size() > 0){
            // Duplicates in personIds are harmless, since the lookup is an id IN query.
            persons = subjectService.listByIds(personIds);
        }

        //判断数据库中的文件是否还在, 查询完成不存在的数据id,异步提交给线程处理删除
        List<String> toDeleteFileIds = new ArrayList<>();
        // 实际返回的文件列表
        List<CbaFile> realRecords = new ArrayList<>();

        // Each row is checked and decorated in turn; rows skipped with continue are left out of
        // the response but still go to metadata compensation at the end.
        for (CbaFile record : records) {
            // 查询文件版本数量
	        int versionCount = fileVersionService.getVersionCount(record.getId());
	        // One version-count query per row on the page.
	        record.setVersionCount(versionCount);

	        // 回收站中的文件
            if (fileConfig.isRecycle(record.getPath())) {
                // 纠正 deleted 状态
                if (record.getDeleted() != 1) {
                    log.warn("检测到回收站文件 deleted 状态异常，自动修正: {}, deleted: {} -> 1", record.getPath(), record.getDeleted());
                    // A row stored under a recycle path is forced to deleted = 1 in memory and
                    // written to the table at once, not batched.
                    record.setDeleted(1);
                    // 更新数据库
                    cbaFileService.lambdaUpdate()
                            .eq(CbaFile::getId, record.getId())
                            .set(CbaFile::getDeleted, 1)
                            .update();
                }
                // 非回收站查询时跳过显示
                if (isRecycle == false) {
                    // Recycle rows are shown only when the requested folder is itself a recycle
                    // folder.
                    continue;
                }
            }

            // 非历史目录查询时跳过历史文件
            if(fileConfig.isHistory(record.getPath()) && !isHistory){
                // History rows appear only when a history folder is requested.
                continue;
			}

            // 只检查未删除的文件
            if(record.getDeleted() == null ||  record.getDeleted() == 0){
                // Only live rows are checked on disk; rows marked deleted are returned without an
                // existence check.
                String fullPath = fileConfig.getFileFullPath(record.getPath());
                
                // 【调试】打印文件检测信息
                log.debug("【列表查询-文件检测】fileId={}, path={}, fullPath={}", record.getId(), record.getPath(), fullPath);
                
                File diskFile = new File(fullPath);
                if (!diskFile.exists()) {
                	log.warn("【列表查询-文件不存在】磁盘文件不存在，准备标记删除: {}", record.getPath());
                    // Missing files are dropped from this response and their ids are collected for
                    // the async soft delete below.
                    toDeleteFileIds.add(record.getId());
                    continue;
                }
            }

            // 计算子路径相对路径配置文件目录
            if(StringUtils.isNotEmpty(record.getPath())){
                // replace removes every occurrence of the root, e.g. root "/data/files" turns
                // "/data/files/a.mp4" into "/a.mp4"; a path without the root is kept unchanged.
                String sonPath = record.getPath().replace(fileStoragePath, "");
                record.setSonPath(sonPath);
            }else{
                record.setSonPath("");
            }
            if(StringUtils.isNotEmpty(record.getCover())){
                String sonCover = record.getCover().replace(videoThumbPath, "");
                record.setSonCover(sonCover);
            }else{
                record.setSonCover("");
            }

            if(ObjectUtil.isNotEmpty(record.getPersonIds()) && ObjectUtil.isNotEmpty(persons) && persons.size() > 0 && record.getPersonIds().size() > 0 ){
                // Each row gets only the loaded subjects whose ids it lists, found with a linear
                // filter over the page's subjects.
                record.setPersons(persons.stream().filter(s -> record.getPersonIds().contains(s.getId())).collect(Collectors.toList()));
            }

            if (record.getSize() != null) {
                long size = record.getSize();
                // Binary thresholds: 1536 bytes gives "1.5KB", 5,242,880 gives "5.0MB"; values
                // below 1024 are shown as whole bytes.
                if (size < 1024) {
                    record.setSizeText(size + "B");
                } else if (size < 1024 * 1024) {
                    double kb = size / 1024.0;
                    record.setSizeText(String.format("%.1f", kb) + "KB");
                } else if (size < 1024 * 1024 * 1024) {
                    double mb = size / 1024.0 / 1024.0;
                    record.setSizeText(String.format("%.1f", mb) + "MB");
                } else {
                    double gb = size / 1024.0 / 1024.0 / 1024.0;
                    record.setSizeText(String.format("%.1f", gb) + "GB");
                }
            }

            // Duration is stored in milliseconds: 3,725,000 becomes 3725 s, shown as "01:02:05";
            // 125,000 becomes "02:05", since the hour part is shown only when it is non-zero.
            if(record.getDuration() != null){
                // 转换为秒（向下取整）
                long totalSeconds = record.getDuration() / 1000;

                // 计算小时、分钟和秒
                long hours = totalSeconds / 3600;  // 3600 = 60 * 60
                long minutes = (totalSeconds % 3600) / 60;
                long seconds = totalSeconds % 60;

                // 格式化输出：hh:mm:ss
                String durationText;
                if (hours > 0) {
                    // 如果有小时，显示 hh:mm:ss
                    durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    // 如果没有小时，显示 mm:ss
                    durationText = String.format("%02d:%02d", minutes, seconds);
                }

                record.setDurationText(durationText);
            }

			// 生成智能摘要（基于字幕内容）
			String smartSummary = cbaFileService.generateSummary(record.getContent());
			// The summary is built from the full content before that content is removed from the
			// row.
			record.setSmartSummary(smartSummary);

			// 文件列表不需要传输字幕全文，减少数据量
			record.setContent(null);

            // Only rows that pass every check above are returned.
            realRecords.add(record);
        }

        // 有不存在的数据
        if(!toDeleteFileIds.isEmpty()){
            // Marking is queued on FileDatabaseService so this request does not wait for the
            // update.
            log.info("【列表查询】异步标记删除 {} 个缺失文件", toDeleteFileIds.size());
            // 使用异步标记删除，不阻塞用户
            fileDatabaseService.asyncMarkFilesAsDeleted(toDeleteFileIds);
        }

        // Only the records are replaced; the total still comes from the count query, so a page can
        // hold fewer rows than pageSize when rows were skipped.
        pageList.setRecords(realRecords);

        log.info("【列表查询-最终返回】返回 {} 条记录", realRecords != null ? realRecords.size() : 0);

		// Uses the unfiltered records list, so hidden and missing rows are also sent for full
		// async compensation.
		if(records != null && !records.isEmpty()) {
			// 对所有查询到的文件进行元数据和封面检查
			List<String> allFileIds = records.stream().map(CbaFile::getId).collect(Collectors.toList());

			// 使用异步补偿服务
			metadataCompensationService.checkAndCompensateAsync(
					allFileIds,
					MetadataCompensationService.CompensationMode.FULL
			);
		}

        return Result.OK(pageList);
    }

	/**
	 *   根据字幕截取视频画面
	 *
	 * @param params 包含 captionId
	 * @return
	 */
	@AutoLog("CBA素材文件-添加")
	@ApiOperation(value="CBA素材文件-添加", notes="CBA素材文件-添加")
	@PostMapping(value = "/videoScreenshotByCaption")
	public Result<?> videoScreenshotByCaption(@RequestBody Map<String, Object> params) {
		// The caption is loaded by id and passed to the service to take the frame.
		String captionId = (String) params.get("captionId");
		CbaFileCaption caption = cbaFileCaptionService.getById(captionId);
		cbaFileService.videoScreenshot(caption);

        // The screenshot path is read from the same caption object after the service call and
        // turned into a path relative to videoThumbPath.
        if(StringUtils.isNotEmpty(caption.getScreenshot())){
            String sonScreenshotPath = caption.getScreenshot().replace(videoThumbPath, "");
            caption.setScreenshotSonPath(sonScreenshotPath);
        }

        return Result.OK(caption);
	}

	/**
	 *   批量截屏
	 *
	 * @param caption
	 * @return
	 */
	@AutoLog("批量截屏")
	@ApiOperation(value="批量截屏", notes="批量截屏")
	@PostMapping(value = "/videoScreenshotBatch")
	public Result<?> videoScreenshotBatch(@RequestBody CbaFileCaption caption) {
		// 判空处理
		if (ObjectUtil.isEmpty(caption) ||
				ObjectUtil.isEmpty(caption.getGroupCaptions()) ||
				caption.getGroupCaptions().size() == 0) {
			// A null body or an empty group list returns success with null data and does nothing.
			return Result.OK(null);
		}

		// Screenshots are taken one after another in the request thread; an exception stops the
		// rest and is not caught here.
		for (CbaFileCaption screenshotCaption : caption.getGroupCaptions()) {
			cbaFileService.videoScreenshot(screenshotCaption);
		}
		// The request body is returned, holding whatever the service set on each group caption.
		return Result.OK(caption);
	}

	/**
	 *   添加
	 *
	 * @param cbaFile
	 * @return
	 */
	@AutoLog("CBA素材文件-添加")
	@ApiOperation(value="CBA素材文件-添加", notes="CBA素材文件-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaFile cbaFile) {
		// 根据 path 判断文件所在目录，设置状态
		boolean isInRecycleBin = fileConfig.isRecycle(cbaFile.getPath());
		// The deleted flag is always derived from the path, overriding any value the client sent:
		// a recycle path gives 1, any other path gives 0.
		if(isInRecycleBin){
			cbaFile.setDeleted(1);  // 在回收站，标记为已删除
		} else {
			cbaFile.setDeleted(0);  // 在正常目录，标记为未删除
		}
		cbaFileService.save(cbaFile);
		return Result.OK(cbaFile);
	}

	/**
	 *  编辑
	 *
	 * @param cbaFile
	 * @return
	 */
	@AutoLog("CBA素材文件-编辑")
	@ApiOperation(value="CBA素材文件-编辑", notes="CBA素材文件-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaFile cbaFile) {
		// 根据 path 判断文件所在目录，重新计算状态
		boolean isInRecycleBin = fileConfig.isRecycle(cbaFile.getPath());
		// Same path rule as add, so editing a row under a recycle path keeps it soft-deleted and
		// moving it out revives it.
		if(isInRecycleBin){
			cbaFile.setDeleted(1);  // 在回收站，标记为已删除
		} else {
			cbaFile.setDeleted(0);  // 在正常目录，标记为未删除
		}
		// The update itself is done by the service's edit method.
		cbaFileService.edit(cbaFile);
		return Result.OK("编辑成功!");
	}

	/**
	 *   重命名
	 *
	 * @param params 包含 id（文件ID）和 newName（新文件名）
	 * @return
	 */
	@AutoLog("CBA素材文件-重命名")
	@ApiOperation(value="CBA素材文件-重命名", notes="重命名文件，同时修改数据库记录和磁盘上的物理文件")
	@PostMapping(value = "/rename")
	public Result<?> renameFile(@RequestBody Map<String, String> params) {
		try {
			String fileId = params.get("id");
			String newName = params.get("newName");

			// 1. 参数验证
			if (StringUtils.isEmpty(fileId)) {
				return Result.error("文件ID不能为空");
			}
			if (StringUtils.isEmpty(newName)) {
				return Result.error("新文件名不能为空");
			}
			// Names with a slash or backslash, or equal to "." or "..", are refused, so the file
			// cannot leave its folder; "a.mp4" is accepted while "x/a.mp4" is not.
			if (newName.contains("/") || newName.contains("\\") || newName.contains(File.separator)
					|| ".".equals(newName) || "..".equals(newName)) {
				return Result.error("新文件名不合法");
			}

			// 2. 查询文件记录
			CbaFile file = cbaFileService.getById(fileId);
			if (file == null) {
				return Result.error("未找到该文件");
			}

			String oldPath = file.getPath();
			if (StringUtils.isEmpty(oldPath)) {
				return Result.error("文件路径为空");
			}

			// 3. 构建新路径（保持相同目录，只改文件名）
			String parentPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
			String newPath = parentPath + "/" + newName;

			// 4. 检查新文件名是否已存在（在数据库中）
			CbaFile existingFile = cbaFileService.getByPath(newPath);
			// The row's own path does not count as a clash, so renaming to the current name passes
			// this check.
			if (existingFile != null && !existingFile.getId().equals(fileId)) {
				return Result.error("目标位置已存在同名文件");
			}

			// 5. 转换为完整的硬盘路径
			String oldFullPath = fileConfig.getHostFullPath(oldPath);
			String newFullPath = fileConfig.getHostFullPath(newPath);

			// Both paths are turned into disk paths with getHostFullPath before the checks below.
			File oldFile = new File(oldFullPath);
			File newFile = new File(newFullPath);

			// 6. 检查源文件是否存在
			if (!oldFile.exists()) {
				return Result.error("源文件不存在: " + oldFullPath);
			}

			// 7. 检查目标文件是否已存在（在硬盘上）
			if (newFile.exists()) {
				return Result.error("目标文件已存在: " + newFullPath);
			}

			// 8. 执行重命名（物理文件）
			boolean renamed = oldFile.renameTo(newFile);
			// renameTo can fail, for example across file systems, so Files.move is tried before
			// giving up.
			if (!renamed) {
				// 如果 renameTo 失败，尝试使用 Files.move
				try {
					Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					renamed = true;
				} catch (Exception e) {
					log.error("移动文件失败", e);
					return Result.error("物理文件重命名失败: " + e.getMessage());
				}
			}

			if (renamed) {
				// 9. 更新数据库记录
				String oldName = file.getName();
				file.setName(newName);
				file.setAliasName(newName);  // 同时更新别名
				file.setPath(newPath);
				file.setUpdateTime(new Date());

				// 更新扩展名（如果新文件名包含扩展名）
				int lastDot = newName.lastIndexOf(".");
				// A dot after the first character updates ext in lower case: "clip.MP4" gives
				// "mp4", while ".hidden" or a name with no dot leaves ext unchanged.
				if (lastDot > 0) {
					file.setExt(newName.substring(lastDot + 1).toLowerCase());
				}

				// The row is changed only after the disk rename has succeeded.
				boolean updateResult = cbaFileService.updateById(file);
				if (updateResult) {
					log.info("文件重命名成功: {} -> {}, 文件ID: {}", oldName, newName, fileId);

					// 构建响应数据
					Map<String, Object> result = new HashMap<>();
					result.put("id", file.getId());
					result.put("name", file.getName());
					result.put("path", file.getPath());
					result.put("ext", file.getExt());

					return Result.OK("重命名成功", result);
				} else {
					// 数据库更新失败，尝试回滚物理文件
					log.error("数据库更新失败，但物理文件已重命名，需要人工处理");
					// If the row update fails, the disk file is moved back so the disk matches the
					// row, which still holds the old path.
					newFile.renameTo(oldFile);
					return Result.error("数据库更新失败");
				}
			} else {
				return Result.error("物理文件重命名失败");
			}

		} catch (Exception e) {
			log.error("重命名文件失败", e);
			return Result.error("重命名失败: " + e.getMessage());
		}
	}

	/**
	 * 设置封面 - 从雪碧图指定时间点生成封面
	 *
	 * @param params 包含 id 和 videoTime（秒）
	 * @return
	 */
	@AutoLog("CBA素材文件-设置封面")
	@ApiOperation(value="CBA素材文件-设置封面", notes="从雪碧图时间点生成封面图片")
	@PostMapping(value = "/setCoverFromSprite")
	public Result<?> setCoverFromSprite(@RequestBody Map<String, Object> params) {
		try {
			String fileId = (String) params.get("id");
			Object videoTimeObj = params.get("videoTime");

			if (fileId == null || fileId.isEmpty()) {
				return Result.error("文件ID不能为空");
			}
			if (videoTimeObj == null) {
				return Result.error("视频时间点不能为空");
			}

			Integer videoTime;
			// videoTime is given in seconds and may arrive as an Integer, a String or another
			// type: 12 and "12" both work, while a Double 12.0 becomes "12.0" and throws
			// NumberFormatException, reported as a failure.
			if (videoTimeObj instanceof Integer) {
				videoTime = (Integer) videoTimeObj;
			} else if (videoTimeObj instanceof String) {
				videoTime = Integer.parseInt((String) videoTimeObj);
			} else {
				videoTime = Integer.parseInt(videoTimeObj.toString());
			}

			log.info("【设置封面】文件ID: {}, 时间点: {}秒", fileId, videoTime);

			// 查询视频文件
			CbaFile video = cbaFileService.getById(fileId);
			if (video == null) {
				return Result.error("视频不存在");
			}

			if (video.getPath() == null || video.getPath().isEmpty()) {
				return Result.error("视频路径为空");
			}
			// The thumbnail service takes milliseconds, so 12 s is passed as 12000.
			Integer videoTimeMs = videoTime * 1000;
			// 复用 generateThumbnail 方法生成截图
			String thumbnailPath = cbaFileService.generateThumbnail(video.getPath(), videoTimeMs);
			// A null or empty path from the service means no frame was saved, and the cover is
			// left unchanged.
			if (thumbnailPath == null || thumbnailPath.isEmpty()) {
				return Result.error("生成封面截图失败");
			}

			log.info("【设置封面】截图生成成功: {}", thumbnailPath);

			// 更新数据库的封面记录
			video.setCover(thumbnailPath);
			video.setUpdateTime(new Date());
			// The cover is saved through the service's edit method, like the edit endpoint.
			cbaFileService.edit(video);

			log.info("【设置封面】成功！文件ID: {}, 封面路径: {}", fileId, thumbnailPath);

			return Result.OK("封面设置成功！");

		} catch (Exception e) {
			log.error("【设置封面】失败", e);
			return Result.error("设置封面失败: " + e.getMessage());
		}
	}

	/**
	 * 标准化封面路径，确保格式统一
	 *
	 * @param cover 原始封面路径
	 * @return 统一格式的封面路径
	 */
	private String normalizeCoverPath(String cover) {
		// Null and blank input are returned as given; any other result starts with "/".
		if (cover == null || cover.trim().isEmpty()) {
			return cover;
		}

		cover = cover.trim();

		// 1. 如果是完整的URL，提取相对路径
		if (cover.startsWith("http")) {
			// 尝试提取/cover之后的部分
			int coverIndex = cover.indexOf("/cover");
			if (coverIndex != -1) {
				cover = cover.substring(coverIndex + 6); // "/cover" 长度为6
			} else {
				// 如果找不到/cover，提取主机名之后的路径
				int afterHost = cover.indexOf("/", 8);
				if (afterHost != -1) {
					cover = cover.substring(afterHost);
				}
			}
		}

		// 2. 统一使用正斜杠
		cover = cover.replace("\\", "/");

		// 3. 确保以videoThumbPath开头
		if (!cover.startsWith(videoThumbPath)) {
			// 去掉/cover/及之前的部分
			int coverIndex = cover.indexOf("/cover/");
			// The "/cover/" prefix is removed first, so a relative "/cover/a.jpg" becomes "a.jpg".
			if (coverIndex != -1) {
				cover = cover.substring(coverIndex + 7); // "/cover/" 长度为7
			}

			// 在前面拼接videoThumbPath
			StringBuilder fullPath = new StringBuilder();

			// 确保videoThumbPath以/开头
			if (!videoThumbPath.startsWith("/")) {
				// The prefix is built with exactly one leading and one trailing slash around
				// videoThumbPath.
				fullPath.append("/");
			}
			fullPath.append(videoThumbPath);

			// 确保videoThumbPath以/结尾
			if (!videoThumbPath.endsWith("/")) {
				fullPath.append("/");
			}

			// 处理cover路径，去掉开头的/
			if (cover.startsWith("/")) {
				cover = cover.substring(1);
			}
			fullPath.append(cover);

			cover = fullPath.toString();
		} else {
			// 确保以/开头
			if (!cover.startsWith("/")) {
				// A path that already starts with videoThumbPath only gets a leading slash if it
				// lacks one.
				cover = "/" + cover;
			}
		}

		// 4. 最终检查：确保以/开头
		if (!cover.startsWith("/")) {
			cover = "/" + cover;
		}

		return cover;
	}

	/**
	 *   批量添加标签
	 *
	 * @param batchTagDTO
	 * @return
	 */
	@AutoLog("CBA素材文件-批量添加标签")
	@ApiOperation(value="CBA素材文件-批量添加标签", notes="CBA素材文件-批量添加标签")
	@PostMapping(value = "/batchAddTag")
	public Result<?> batchAddTag(@RequestBody BatchTagDTO batchTagDTO) {
		// Requests without ids or without tags are rejected before any database read.
		try {
			// 1. 参数验证
			if (batchTagDTO == null || batchTagDTO.getIds() == null || batchTagDTO.getIds().isEmpty()) {
				return Result.error("请选择要操作的文件！");
			}
			if (batchTagDTO.getTags() == null || batchTagDTO.getTags().isEmpty()) {
				return Result.error("请至少输入一个标签！");
			}

			// 2. 查询要修改的文件
			List<CbaFile> files = cbaFileService.listByIds(batchTagDTO.getIds());
			// Ids that match no row are ignored; the call fails only when none match.
			if (files.isEmpty()) {
				return Result.error("未找到对应的文件！");
			}

			// 3. 批量更新标签
			List<CbaFile> updateList = new ArrayList<>();

			for (CbaFile file : files) {
				// 获取原有标签列表
				List<String> tagList = new ArrayList<>();
				// Existing tags are trimmed and blank ones dropped, so saving can also clean up
				// stored tags.
				if (ObjectUtil.isNotEmpty(file.getTags())) {
					for (String tag : file.getTags()) {
						String trimmedTag = tag.trim();
						if (StringUtils.isNotEmpty(trimmedTag)) {
							tagList.add(trimmedTag);
						}
					}
				}

				// 添加新标签，去重
				for (String newTag : batchTagDTO.getTags()) {
					String trimmedTag = newTag.trim();
					// Duplicates are found by exact, case-sensitive text after trimming: adding
					// "News" to ["news"] keeps both.
					if (StringUtils.isNotEmpty(trimmedTag) && !tagList.contains(trimmedTag)) {
						tagList.add(trimmedTag);
					}
				}

				// 更新标签字段
				if (!tagList.isEmpty()) {
					// A row is saved only when its final list is non-empty; since at least one tag
					// was given, this is skipped only when every given tag is blank.
					file.setTags(tagList);
					updateList.add(file);
				}
			}

			// 4. 批量保存
			if (!updateList.isEmpty()) {
				// All changed rows are saved in one batch call.
				boolean updateResult = cbaFileService.updateBatchById(updateList);
				if (updateResult) {
					return Result.OK("批量添加标签成功！");
				} else {
					return Result.error("批量添加标签失败！");
				}
			} else {
				return Result.error("没有需要更新的标签！");
			}

		} catch (Exception e) {
			log.error("批量添加标签失败", e);
			return Result.error("批量添加标签失败：" + e.getMessage());
		}
	}

	/**
	 *   关联人物
	 *
	 * @param request
	 * @return
	 */
	@AutoLog("CBA素材文件-编辑")
	@ApiOperation(value="CBA素材文件-编辑", notes="CBA素材文件-编辑")
	@PostMapping(value = "/bindPerson")
	public Result<?> bindPerson(@RequestBody Map<String, Object> request) {
		String subjectId = (String) request.get("subjectId");
		// fileIds is taken from the JSON body without checking its type; a null subjectId is still
		// added to the lists.
		List<String> fileIds = (List<String>) request.get("fileIds");

		List<CbaFile> files = cbaFileService.listByIds(fileIds);
		if(ObjectUtil.isNotEmpty(files) && files.size() > 0){
			for(CbaFile file:files){
				// An empty or null person list is replaced by a new list before the id is added.
				if(ObjectUtil.isEmpty(file.getPersonIds())){
					file.setPersonIds(new ArrayList<>());
				}

				// Each subject id is stored once per row, so binding the same subject twice
				// changes nothing.
				if(!file.getPersonIds().contains(subjectId)){
					file.getPersonIds().add(subjectId);
				}
			}
			// The whole loaded list is saved, including rows that already had the subject.
			cbaFileService.updateBatchById(files);
		}
		return Result.OK("关联成功!");
	}

	/**
	 *   通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog("CBA素材文件-通过id查询")
	@ApiOperation(value="CBA素材文件-通过id查询", notes="CBA素材文件-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaFile cbaFile = cbaFileService.getById(id);
		if(cbaFile==null) {
			return Result.error("未找到对应数据");
		}

		// The stored path is read without a null check, and its son path is built by removing
		// fileStoragePath.
		String sonPath = cbaFile.getPath().replace(fileStoragePath, "");
		cbaFile.setSonPath(sonPath);

		if(ObjectUtil.isNotEmpty(cbaFile.getCategoryIds()) && cbaFile.getCategoryIds().size() > 0){
			LambdaQueryWrapper<CbaFileCategory> wrapperCategory = new LambdaQueryWrapper<>();
			// Categories are loaded by id only when the row lists some.
			wrapperCategory.in(CbaFileCategory::getId ,cbaFile.getCategoryIds());
			List<CbaFileCategory> categories = cbaFileCategoryService.list(wrapperCategory);
			cbaFile.setCategories(categories);
		}

		if(ObjectUtil.isNotEmpty(cbaFile.getPersonIds())){
			List<CbaSubject> persons = subjectService.listByIds(cbaFile.getPersonIds());
			if(ObjectUtil.isNotEmpty(persons)){
				for(CbaSubject person: persons){
					// Text after the first " - " is kept: "NBA - Name" becomes "Name"; a title
					// starting with " - " is left as is, since the index must be above 0.
					if(person.getTitle().indexOf(" - ") > 0){
						person.setTitle(person.getTitle().substring(person.getTitle().indexOf(" - ") + 3));
					}
				}
			}
			cbaFile.setPersons(persons);
		}

		// Views are recorded only for VIDEO rows, through the service's setViewed.
		if("VIDEO".equals(cbaFile.getType())){
			// 浏览一次记录次数
			cbaRecentBrowsingService.setViewed(cbaFile.getId());
		}

		return Result.OK(cbaFile);
	}

	/**
	 * 获取随机一条视频文件记录
	 *
	 * @return 随机的视频文件，如果没有视频文件则返回null
	 */
	@GetMapping(value = "/queryByRandom")
	public Result<?> getByRandom() {
		try {
			// 1. 查询出所有满足条件的记录的总数
			QueryWrapper<CbaFile> countWrapper = new QueryWrapper<>();
			countWrapper.eq("type", "VIDEO")       // 只查询视频类型
					.eq("deleted", 0);             // 只查询未删除的

			// The count uses the same type and deleted conditions as the row lookup below, so the
			// offset stays within that set.
			Long count = cbaFileService.count(countWrapper);

			if (count == 0L) {
				return null; // 没有视频文件，返回null
			}

			// 2. 随机生成一个在 [0, count-1] 之间的随机数
			Random random = new Random();
			// nextInt(n) returns 0 to n-1, e.g. with 3 videos the offset is 0, 1 or 2.
			int randomIndex = random.nextInt(Convert.toInt(count).intValue());

			// 3. 跳过前 randomIndex 条，取 1 条记录
			QueryWrapper<CbaFile> queryWrapper = new QueryWrapper<>();
			// The offset is added as raw SQL with last, in MySQL "LIMIT offset, 1" form.
			queryWrapper.eq("type", "VIDEO")
					.eq("deleted", 0)
					.last("LIMIT " + randomIndex + ", 1"); // MySQL 的 LIMIT offset, size 语法

			CbaFile cbaFile = cbaFileService.getOne(queryWrapper);

			// 填充关联数据
			String sonPath = cbaFile.getPath().replace(fileStoragePath, "");
			cbaFile.setSonPath(sonPath);

			if (ObjectUtil.isNotEmpty(cbaFile.getCategoryIds()) && cbaFile.getCategoryIds().size() > 0) {
				LambdaQueryWrapper<CbaFileCategory> wrapperCategory = new LambdaQueryWrapper<>();
				wrapperCategory.in(CbaFileCategory::getId, cbaFile.getCategoryIds());
				List<CbaFileCategory> categories = cbaFileCategoryService.list(wrapperCategory);
				cbaFile.setCategories(categories);
			}

			if (ObjectUtil.isNotEmpty(cbaFile.getPersonIds())) {
				List<CbaSubject> persons = subjectService.listByIds(cbaFile.getPersonIds());
				if (ObjectUtil.isNotEmpty(persons)) {
					for (CbaSubject person : persons) {
						if (person.getTitle().indexOf(" - ") > 0) {
							person.setTitle(person.getTitle().substring(person.getTitle().indexOf(" - ") + 3));
						}
					}
				}
				cbaFile.setPersons(persons);
			}

			// The current user is taken from the Shiro subject.
			LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

			LambdaQueryWrapper<CbaRecentBrowsing> wrapper = new LambdaQueryWrapper<>();
			wrapper.eq(CbaRecentBrowsing::getUserId, loginUser.getId());
			wrapper.eq(CbaRecentBrowsing::getObjectId, cbaFile.getId());
			wrapper.eq(CbaRecentBrowsing::getType, "file");
			wrapper.orderByDesc(CbaRecentBrowsing::getBrowsingTime);
			List<CbaRecentBrowsing> listOld = cbaRecentBrowsingService.list(wrapper);
			// The newest browsing row for this user and file gets the current time; if there is
			// none, a new row with type "file" is inserted.
			if(ObjectUtil.isNotEmpty(listOld) && listOld.size() > 0){
				CbaRecentBrowsing old = listOld.get(0);
				old.setBrowsingTime(DateUtil.date());
				cbaRecentBrowsingService.updateById(old);
			}else{
				CbaRecentBrowsing recentBrowsing = new CbaRecentBrowsing();
				recentBrowsing.setBrowsingTime(DateUtil.date());
				recentBrowsing.setUserId(loginUser.getId());
				recentBrowsing.setObjectId(cbaFile.getId());
				recentBrowsing.setType("file");
				cbaRecentBrowsingService.save(recentBrowsing);
			}


			return Result.OK(cbaFile);

		} catch (Exception e) {
			log.error("获取随机视频失败", e);
			return Result.error("获取随机视频失败");
		}
	}

	/**
	 *   通过路径查询
	 *
	 * @param path
	 * @return
	 */
	@AutoLog("CBA素材文件-通过id查询")
	@ApiOperation(value="CBA素材文件-通过id查询", notes="CBA素材文件-通过id查询")
	@GetMapping(value = "/queryByPath")
	public Result<?> queryByPath(@RequestParam(name="path",required=true) String path) {
		// Same decoration and view recording as getByRandom, but the row is found by its stored
		// path.
		CbaFile cbaFile = cbaFileService.getByPath(path);
		if(cbaFile==null) {
			return Result.error("未找到对应数据");
		}

		String sonPath = cbaFile.getPath().replace(fileStoragePath, "");
		cbaFile.setSonPath(sonPath);

		if(ObjectUtil.isNotEmpty(cbaFile.getCategoryIds()) && cbaFile.getCategoryIds().size() > 0){
			LambdaQueryWrapper<CbaFileCategory> wrapperCategory = new LambdaQueryWrapper<>();
			wrapperCategory.in(CbaFileCategory::getId ,cbaFile.getCategoryIds());
			List<CbaFileCategory> categories = cbaFileCategoryService.list(wrapperCategory);
			cbaFile.setCategories(categories);
		}

		if(ObjectUtil.isNotEmpty(cbaFile.getPersonIds())){
			List<CbaSubject> persons = subjectService.listByIds(cbaFile.getPersonIds());
			if(ObjectUtil.isNotEmpty(persons)){
				for(CbaSubject person: persons){
					if(person.getTitle().indexOf(" - ") > 0){
						person.setTitle(person.getTitle().substring(person.getTitle().indexOf(" - ") + 3));
					}
				}
			}
			cbaFile.setPersons(persons);
		}


		// The view is recorded for any file type here, unlike queryById.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		LambdaQueryWrapper<CbaRecentBrowsing> wrapper = new LambdaQueryWrapper<>();
		wrapper.eq(CbaRecentBrowsing::getUserId, loginUser.getId());
		wrapper.eq(CbaRecentBrowsing::getObjectId, cbaFile.getId());
		wrapper.eq(CbaRecentBrowsing::getType, "file");
		wrapper.orderByDesc(CbaRecentBrowsing::getBrowsingTime);
		List<CbaRecentBrowsing> listOld = cbaRecentBrowsingService.list(wrapper);
		if(ObjectUtil.isNotEmpty(listOld) && listOld.size() > 0){
			CbaRecentBrowsing old = listOld.get(0);
			old.setBrowsingTime(DateUtil.date());
			cbaRecentBrowsingService.updateById(old);
		}else{
			CbaRecentBrowsing recentBrowsing = new CbaRecentBrowsing();
			recentBrowsing.setBrowsingTime(DateUtil.date());
			recentBrowsing.setUserId(loginUser.getId());
			recentBrowsing.setObjectId(cbaFile.getId());
			recentBrowsing.setType("file");
			cbaRecentBrowsingService.save(recentBrowsing);
		}



		return Result.OK(cbaFile);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param cbaFile
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaFile cbaFile) {
        // Excel export is handled by the JeecgController base class for CbaFile.
        return super.exportXls(request, cbaFile, CbaFile.class, "CBA素材文件");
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
        // Import is handled by the same base class.
        return super.importExcel(request, response, CbaFile.class);
    }

    /**
	 * 方法：获取与指定文件相似的文件列表
	 *
	 * @param fileId  源文件ID
	 * @param limit   返回数量，默认20
	 * @return 相似文件列表
	 */
	@GetMapping(value = "/similar")
	public Result<?> getSimilarFiles(
			@RequestParam(name = "fileId", required = true) String fileId,
			@RequestParam(name = "limit", defaultValue = "20") Integer limit) {
		try {
			// 1. 查询源文件
			CbaFile sourceFile = cbaFileService.getById(fileId);
			if (sourceFile == null) {
				return Result.error("文件不存在");
			}

			// 2. 使用相似度检测服务获取相似文件
			FileSimilarityService.SimilarityResult similarityResult =
					fileSimilarityService.getSimilarFiles(sourceFile, limit);

		// 3. 构建返回结果
		Map<String, Object> result = new LinkedHashMap<>();
		// A LinkedHashMap keeps these three keys in this order in the JSON.
		result.put("sourceFile", similarityResult.getSourceFile());
		result.put("similarFiles", similarityResult.getSimilarFiles());
		result.put("total", similarityResult.getTotal());

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取相似文件失败", e);
			return Result.error("获取相似文件失败：" + e.getMessage());
		}
	}

	/**
	 * 方法：获取源文件的详细元数据信息
	 *
	 * @param fileId 文件ID
	 * @return 文件的详细元数据
	 */
	@AutoLog("文件-获取元数据")
	@ApiOperation(value = "文件-获取元数据", notes = "获取文件的详细元数据信息")
	@GetMapping(value = "/metadata/{fileId}")
	public Result<?> getFileMetadata(@PathVariable String fileId) {
		try {
			CbaFile file = cbaFileService.getById(fileId);
			if (file == null) {
				return Result.error("文件不存在");
			}

			// Insertion order of this LinkedHashMap is the display order returned to the client.
			Map<String, Object> metadata = new LinkedHashMap<>();

			// 基础文件信息
			metadata.put("文件名", file.getName());
			// The raw type code is turned into a display name by FileConfig.
			metadata.put("文件类型", fileConfig.getFileTypeDisplayName(file.getType()));
			metadata.put("文件大小", file.getSizeText());
			metadata.put("扩展名", file.getExt() != null ? file.getExt().toUpperCase() : "-");

			// 时间信息
			if (file.getCreateTime() != null) {
				metadata.put("收录时间", DateUtil.formatDateTime(file.getCreateTime()));
			}
			if (file.getUpdateTime() != null) {
				metadata.put("更新时间", DateUtil.formatDateTime(file.getUpdateTime()));
			}
			if (file.getModifyTime() != null) {
				metadata.put("文件修改时间", DateUtil.formatDateTime(file.getModifyTime()));
			}

			// 媒体信息
			if (file.getWidth() != null && file.getHeight() != null) {
				metadata.put("分辨率", file.getWidth() + " × " + file.getHeight());
			}
			if (file.getDuration() != null && file.getDuration() > 0) {
				metadata.put("时长", file.getDurationText());
			}

			// 标签信息
			if (ObjectUtil.isNotEmpty(file.getTags())) {
				// Tags are joined with the Chinese enumeration comma, e.g. ["a","b"] gives "a、b".
				metadata.put("标签", String.join("、", file.getTags()));
			}

			// Tika元数据（解析JSON字符串）
			if (StringUtils.isNotEmpty(file.getMetadata())) {
				try {
					// The stored metadata JSON text is read into a map, then reduced to display
					// entries by TikaMetadataParser for this file type.
					Map<String, Object> tikaMetadata = JSON.parseObject(file.getMetadata(),
							new TypeReference<Map<String, Object>>() {});
					// 解析Tika metadata
					Map<String, Object> parsedMetadata = tikaMetadataParser.parseMetadata(tikaMetadata, file.getType());
					for (Map.Entry<String, Object> entry : parsedMetadata.entrySet()) {
						// putIfAbsent keeps the basic fields above if the parser returns the same
						// keys.
						metadata.putIfAbsent(entry.getKey(), entry.getValue());
					}
				} catch (Exception e) {
					// A bad metadata string is only logged; the rest of the map is still returned.
					log.warn("解析 Tika metadata 失败: {}", e.getMessage());
				}
			}

			// AI生成的内容
			if (StringUtils.isNotEmpty(file.getAiTags())) {
				metadata.put("AI标签", file.getAiTags());
			}
			if (StringUtils.isNotEmpty(file.getAiSummary())) {
				metadata.put("AI摘要", file.getAiSummary());
			}
			if (StringUtils.isNotEmpty(file.getAiCategory())) {
				metadata.put("AI分类", file.getAiCategory());
			}

			// 作者信息
			if (StringUtils.isNotEmpty(file.getAuthor())) {
				metadata.put("作者", file.getAuthor());
			}

			// 版本信息
			if (StringUtils.isNotEmpty(file.getVersionNumber())) {
				metadata.put("版本号", file.getVersionNumber());
			}
			if (StringUtils.isNotEmpty(file.getVersionNote())) {
				metadata.put("版本说明", file.getVersionNote());
			}

			// 文件路径
			if (StringUtils.isNotEmpty(file.getPath())) {
				// The raw stored path is shown, not the son path.
				metadata.put("存储路径", file.getPath());
			}

			return Result.OK(metadata);

		} catch (Exception e) {
			log.error("获取文件元数据失败", e);
			return Result.error("获取文件元数据失败：" + e.getMessage());
		}
	}

	/**
	 * 计算两个 64 位二进制数的汉明距离
	 *
	 * @param hash1 第一个哈希值
	 * @param hash2 第二个哈希值
	 * @return 汉明距离 (0-64, 0表示完全相同)
	 */
	private int hammingDistance(Long hash1, Long hash2) {
		// A missing hash counts as the largest possible distance, 64.
		if (hash1 == null || hash2 == null) {
			return 64; // 最大距离
		}
		// Set bits in the XOR mark differing bits: 0b1011 and 0b0001 give 0b1010, a distance of 2.
		long xor = hash1 ^ hash2;
		return Long.bitCount(xor);
	}

	/**
	 * 格式化文件大小
	 */
	private void formatFileSize(CbaFile file) {
		if (file.getSize() == null) {
			return;
		}
		long size = file.getSize();
		// Same binary thresholds as the list view: 1536 bytes gives "1.5KB", 1,073,741,824 gives
		// "1.0GB".
		if (size < 1024) {
			file.setSizeText(size + "B");
		} else if (size < 1048576) { // 1024*1024
			file.setSizeText(String.format("%.1fKB", size / 1024.0));
		} else if (size < 1073741824) { // 1024*1024*1024
			file.setSizeText(String.format("%.1fMB", size / 1048576.0));
		} else {
			file.setSizeText(String.format("%.1fGB", size / 1073741824.0));
		}
	}

	/**
	 * 获取视频雪碧图预览元数据
	 * 用于进度条鼠标悬停预览
	 *
	 * @param fileId 视频文件ID
	 * @return VTT和雪碧图信息
	 */
	@AutoLog("获取视频预览元数据")
	@ApiOperation(value = "获取视频预览元数据", notes = "返回雪碧图和VTT信息，用于进度条预览")
	@GetMapping(value = "/sprite-metadata/{fileId}")
	public Result<?> getSpriteMetadata(@PathVariable String fileId) {
		try {
			// 查询该文件的VTT和雪碧图记录
			LambdaQueryWrapper<CbaFileImages> wrapper = new LambdaQueryWrapper<>();
			// Sorting by image type puts "sprite" before "vtt" in text order, then sprites by
			// spriteIndex.
			wrapper.eq(CbaFileImages::getFileId, fileId)
					.eq(CbaFileImages::getDeleted, 0)
					.in(CbaFileImages::getImageType, "vtt", "sprite")
					.orderByAsc(CbaFileImages::getImageType)
					.orderByAsc(CbaFileImages::getSpriteIndex);

			List<CbaFileImages> images = fileImagesService.list(wrapper);

			if (images.isEmpty()) {
				// A file with no sprite or VTT rows returns success with null data.
				return Result.OK(null);
			}

			// 分离VTT和雪碧图
			CbaFileImages vttRecord = images.stream()
					.filter(i -> "vtt".equals(i.getImageType()))
					.findFirst()
					.orElse(null);

			// The first VTT row supplies the interval and thumb size; sprite rows keep the
			// spriteIndex order from the query.
			List<CbaFileImages> spriteRecords = images.stream()
					.filter(i -> "sprite".equals(i.getImageType()))
					.collect(Collectors.toList());

			// 构建返回结果
			Map<String, Object> result = new HashMap<>();
			result.put("fileId", fileId);

			if (vttRecord != null) {
				result.put("vttPath", vttRecord.getPath());
				// These keys are added only when a VTT row exists; sprites are returned even
				// without one.
				result.put("intervalSeconds", vttRecord.getIntervalSeconds());
				result.put("thumbWidth", vttRecord.getWidth());
				result.put("thumbHeight", vttRecord.getHeight());
			}

			// 雪碧图列表
			List<Map<String, Object>> sprites = new ArrayList<>();
			// Each sprite entry carries its grid size and index so the client can find a frame's
			// tile.
			for (CbaFileImages sprite : spriteRecords) {
				Map<String, Object> spriteInfo = new HashMap<>();
				spriteInfo.put("path", sprite.getPath());
				spriteInfo.put("cols", sprite.getCols());
				spriteInfo.put("rows", sprite.getRows());
				spriteInfo.put("spriteIndex", sprite.getSpriteIndex());
				spriteInfo.put("width", sprite.getWidth());
				spriteInfo.put("height", sprite.getHeight());
				sprites.add(spriteInfo);
			}
			result.put("sprites", sprites);

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取视频预览元数据失败: {}", fileId, e);
			return Result.error("获取预览数据失败");
		}
	}

	/**
	 * 方法：获取视频的所有图片（截图/雪碧图/VTT等）
	 *
	 * @param fileId 视频文件ID
	 * @param pageNo 页码（从1开始）
	 * @param pageSize 每页数量
	 * @return 图片列表
	 */
	@AutoLog("获取视频图片列表")
	@ApiOperation(value = "获取视频图片列表", notes = "获取视频的所有截图/雪碧图")
	@GetMapping(value = "/images/{fileId}")
	public Result<?> getVideoImages(
			@PathVariable String fileId,
			@RequestParam(defaultValue = "1") Integer pageNo,
			@RequestParam(defaultValue = "100") Integer pageSize) {
		try {
			LambdaQueryWrapper<CbaFileImages> wrapper = new LambdaQueryWrapper<>();
			wrapper.eq(CbaFileImages::getFileId, fileId)
					.eq(CbaFileImages::getDeleted, 0)
					.orderByAsc(CbaFileImages::getVideoTime);

			Page<CbaFileImages> page = new Page<>(pageNo, pageSize);
			IPage<CbaFileImages> pageResult = fileImagesService.page(page, wrapper);

			List<CbaFileImages> records = pageResult.getRecords();
			// Rows come ordered by video time, 100 per page by default; sonPath and url are both
			// set to the stored path.
			for (CbaFileImages image : records) {
				if (image.getPath() != null) {
					// 设置 sonPath 和 url 供前端显示
					image.setSonPath(image.getPath());
					image.setUrl(image.getPath());
				}
			}

			Map<String, Object> result = new HashMap<>();
			result.put("records", records);
			result.put("total", pageResult.getTotal());
			result.put("current", pageResult.getCurrent());
			result.put("pages", pageResult.getPages());

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取视频图片列表失败: {}", fileId, e);
			return Result.error("获取图片列表失败");
		}
	}

	/**
	 * 检查视频 faststart 状态
	 *
	 * @param id 视频文件ID
	 * @return faststart 状态信息
	 */
	@AutoLog("检查视频faststart状态")
	@ApiOperation(value = "检查视频faststart状态", notes = "检查视频moov是否在头部")
	@GetMapping(value = "/checkFaststart")
	public Result<?> checkFaststart(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			// 使用绝对路径
			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// VideoUtil reads the file at the disk path built from the stored path.
			VideoUtil.MoovStatus status = videoUtil.checkMoovStatus(videoFile);

			Map<String, Object> result = new HashMap<>();
			result.put("status", status.name());
			// The status name is returned with a fixed Chinese message.
			result.put("message", getMoovStatusMessage(status));

			return Result.OK(result);

		} catch (Exception e) {
			log.error("检查 faststart 状态失败", e);
			return Result.error("检查失败: " + e.getMessage());
		}
	}

	/**
	 * 执行 fast-start 优化
	 *
	 * @param params 包含文件ID
	 * @return 优化结果
	 */
	@AutoLog("执行faststart优化")
	@ApiOperation(value = "执行faststart优化", notes = "将moov移到文件头部")
	@PostMapping(value = "/optimizeFaststart")
	public Result<?> optimizeFaststart(@RequestBody Map<String, String> params) {
		try {
			String fileId = params.get("id");
			if (StringUtils.isEmpty(fileId)) {
				return Result.error("文件ID不能为空");
			}

			CbaFile file = cbaFileService.getById(fileId);
			if (file == null) {
				return Result.error("文件不存在");
			}

			// 使用绝对路径
			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// Only a successful result changes the row.
			VideoUtil.FaststartResult faststartResult = videoUtil.optimizeFastStart(videoFile);

			if (faststartResult.isSuccess()) {
				// 更新优化标记
				file.setOptimizeFlag(1);
				// Success stores optimize_flag 1, while checkOptimization stores 2 for a file
				// already in order; neither value is counted by getOptimizationStats.
				file.setUpdateTime(new Date());
				cbaFileService.updateById(file);

				return Result.OK(faststartResult.getMessage());
			} else {
				return Result.error(faststartResult.getMessage());
			}

		} catch (Exception e) {
			log.error("执行 faststart 优化失败", e);
			return Result.error("优化失败: " + e.getMessage());
		}
	}

	/**
	 * 获取 moov 状态的中文描述
	 */
	private String getMoovStatusMessage(VideoUtil.MoovStatus status) {
		// Statuses without a case here fall to the default message.
		switch (status) {
			case MOOV_AT_START:
				return "视频已优化，加载速度快";
			case MOOV_NOT_AT_START:
				return "视频未优化，建议优化以提高加载速度";
			case NOT_SUPPORTED:
				return "该视频格式不支持 faststart 优化";
			case FILE_NOT_FOUND:
				return "视频文件不存在";
			default:
				return "检查失败";
		}
	}

	/**
	 * 检查视频 moov 信息（简化版）
	 *
	 * @param id 视频文件ID
	 * @return moov 详细信息
	 */
	@AutoLog("检查视频moov信息")
	@ApiOperation(value = "检查视频moov信息", notes = "获取视频moov位置等详细信息")
	@GetMapping(value = "/checkMoovInfo")
	public Result<?> checkMoovInfo(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// VideoUtil fills the map; the keys logged below are read with get, so a missing key
			// logs null.
			Map<String, Object> moovInfo = videoUtil.checkMoovInfo(videoFile);

			// 日志输出
			log.info("========== 视频 moov 诊断信息 ==========");
			log.info("文件: {}", moovInfo.get("fileName"));
			log.info("大小: {}", moovInfo.get("fileSizeMB"));
			log.info("moov位置: {} ({} MB)", moovInfo.get("moovPosition"), moovInfo.get("moovPositionMB"));
			log.info("moov在前4KB: {}", moovInfo.get("moovInFirst4KB"));
			log.info("布局: {}", moovInfo.get("layout"));
			log.info("编码: {}", moovInfo.get("videoCodec"));
			log.info("分辨率: {}x{}", moovInfo.get("videoWidth"), moovInfo.get("videoHeight"));
			log.info("码率: {} kbps", moovInfo.get("bitRateKbps"));
			log.info("=========================================");

			return Result.OK(moovInfo);

		} catch (Exception e) {
			log.error("检查 moov 信息失败", e);
			return Result.error("检查失败: " + e.getMessage());
		}
	}

	/**
	 * 获取关键帧详细信息
	 *
	 * @param id 视频文件ID
	 * @return 关键帧详细信息
	 */
	@GetMapping(value = "/checkKeyframeDetail")
	public Result<?> checkKeyframeDetail(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// The map is logged and returned as VideoUtil built it.
			Map<String, Object> keyframeDetail = videoUtil.getKeyframeDetailInfo(videoFile);

			// 日志输出
			log.info("========== 关键帧详细信息 ==========");
			log.info("文件: {}", videoFile.getName());
			log.info("第一个关键帧大小: {}", keyframeDetail.get("firstKeyframeSizeKB"));
			log.info("第一个关键帧位置: {}", keyframeDetail.get("firstKeyframePosition"));
			log.info("平均关键帧大小: {}", keyframeDetail.get("avgKeyframeSizeKB"));
			log.info("前30个关键帧: {}", keyframeDetail.get("firstKeyframes"));
			log.info("音频轨道: {}", keyframeDetail.get("audioStreams"));
			log.info("=====================================");

			return Result.OK(keyframeDetail);

		} catch (Exception e) {
			log.error("获取关键帧详细信息失败", e);
			return Result.error("获取失败: " + e.getMessage());
		}
	}

	/**
	 * 完整的视频诊断信息
	 *
	 * @param id 视频文件ID
	 * @return 包含 moov、关键帧、编码的完整信息
	 */
	@GetMapping(value = "/checkVideoDiagnostic")
	public Result<?> checkVideoDiagnostic(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// 获取 moov 信息
			Map<String, Object> moovInfo = videoUtil.checkMoovInfo(videoFile);

			// 获取关键帧信息
			Map<String, Object> keyframeInfo = videoUtil.getKeyframeInfo(videoFile);

			// 获取编码信息
			Map<String, Object> codecInfo = videoUtil.getCodecInfo(videoFile);

			// 合并结果
			Map<String, Object> result = new HashMap<>();
			// Three separate VideoUtil probes on the same file are combined under moovInfo,
			// keyframeInfo and codecInfo.
			result.put("moovInfo", moovInfo);
			result.put("keyframeInfo", keyframeInfo);
			result.put("codecInfo", codecInfo);

			// 格式化输出
			log.info("========== 视频诊断信息 ==========");
			log.info("文件: {}", moovInfo.get("fileName"));
			log.info("大小: {}", moovInfo.get("fileSizeMB"));
			log.info("moov在前4KB: {}", moovInfo.get("moovInFirst4KB"));
			log.info("编码: {}", codecInfo.get("codec"));
			log.info("Profile: {}", codecInfo.get("profile"));
			log.info("Level: {}", codecInfo.get("level"));
			log.info("像素格式: {}", codecInfo.get("pixelFormat"));
			log.info("平均帧率: {}", codecInfo.get("avgFrameRate"));
			log.info("GOP大小: {}", codecInfo.get("gopSize"));
			log.info("B帧数量: {}", codecInfo.get("hasBFrames"));
			log.info("第一个关键帧时间: {}", keyframeInfo.get("firstKeyframeTime"));
			log.info("关键帧数量: {}", keyframeInfo.get("keyframeCount"));
			log.info("平均关键帧间隔: {}", keyframeInfo.get("avgKeyframeInterval"));
			log.info("最大关键帧间隔: {}", keyframeInfo.get("maxKeyframeInterval"));
			log.info("前10个关键帧: {}", keyframeInfo.get("firstKeyframes"));
			log.info("=================================");

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取视频诊断信息失败", e);
			return Result.error("诊断失败: " + e.getMessage());
		}
	}

	/**
	 * 获取 MP4 文件的 atom 详细信息
	 *
	 * @param id 视频文件ID
	 * @return atom 详细信息
	 */
	@GetMapping(value = "/checkMp4AtomDetail")
	public Result<?> checkMp4AtomDetail(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			Map<String, Object> atomDetail = videoUtil.getMp4AtomDetailInfo(videoFile);

			// 日志输出
			log.info("========== MP4 Atom 详细信息 ==========");
			log.info("文件: {}", atomDetail.get("fileName"));
			log.info("文件大小: {}", atomDetail.get("fileSizeMB"));
			// topLevelAtoms is cast to a list; if VideoUtil leaves it out, the
			// NullPointerException ends in the error Result.
			log.info("顶层 Atom 数量: {}", ((java.util.List<?>) atomDetail.get("topLevelAtoms")).size());

			// 输出顶层 atom 信息
			java.util.List<Map<String, Object>> topLevelAtoms = (java.util.List<Map<String, Object>>) atomDetail.get("topLevelAtoms");
			for (Map<String, Object> atom : topLevelAtoms) {
				log.info("  Atom: type={}, size={}, position={}",
					atom.get("type"), atom.get("sizeKB"), atom.get("position"));

				// Details of the moov atom are logged only for the atom whose type is "moov".
				if ("moov".equals(atom.get("type"))) {
					log.info("    moov 完整: {}", atom.get("moovComplete"));
					log.info("    moov 子Atom数量: {}", atom.get("subAtomCount"));
					log.info("    hasTrak: {}", atom.get("hasTrak"));
					log.info("    hasMvhd: {}", atom.get("hasMvhd"));
					log.info("    hasMvex: {}", atom.get("hasMvex"));
				}
			}
			log.info("=======================================");

			return Result.OK(atomDetail);

		} catch (Exception e) {
			log.error("获取 MP4 atom 详细信息失败", e);
			return Result.error("获取失败: " + e.getMessage());
		}
	}

	/**
	 * 检查视频是否需要优化
	 *
	 * @param id 视频文件ID
	 * @return 优化状态和建议
	 */
	@GetMapping(value = "/checkOptimization")
	public Result<?> checkOptimization(@RequestParam(name = "id", required = true) String id) {
		try {
			CbaFile file = cbaFileService.getById(id);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// 使用 checkOptimizationStatus 获取综合判断
			VideoUtil.OptimizationStatus status = videoUtil.checkOptimizationStatus(videoFile);

			// The status is mapped both to a message and, below, to the stored optimize_flag.
			Map<String, Object> result = new HashMap<>();
			result.put("status", status.name());
			result.put("message", getOptimizationStatusMessage(status));

			// 同时更新数据库的 optimize_flag
			int optimizeFlag = getOptimizeFlagFromStatus(status);
			// A null stored flag counts as 0, and the row is written only on change: MOOV_AT_END
			// gives -3 and updates a null row, while an unknown status gives 0 and leaves a null
			// row unwritten.
			if (optimizeFlag != (file.getOptimizeFlag() != null ? file.getOptimizeFlag() : 0)) {
				file.setOptimizeFlag(optimizeFlag);
				file.setUpdateTime(new Date());
				cbaFileService.updateById(file);
			}

			return Result.OK(result);

		} catch (Exception e) {
			log.error("检查优化状态失败", e);
			return Result.error("检查失败: " + e.getMessage());
		}
	}

	/**
	 * 智能优化视频（自动判断是否需要优化）
	 *
	 * @param params 包含文件ID
	 * @return 优化结果
	 */
	@PostMapping(value = "/smartOptimize")
	public Result<?> smartOptimize(@RequestBody Map<String, String> params) {
		try {
			String fileId = params.get("id");
			// VideoUtil.smartOptimize picks and runs the optimization; this method only loads the
			// row and records the outcome.
			CbaFile file = cbaFileService.getById(fileId);
			if (file == null) {
				return Result.error("文件不存在");
			}

			String fullPath = fileConfig.getFileFullPath(file.getPath());
			File videoFile = new File(fullPath);

			// 智能优化：自动检测并执行最合适的优化
			VideoUtil.OptimizationResult result = videoUtil.smartOptimize(videoFile);

			// Success sets optimize_flag 1, the same value as optimizeFaststart.
			if (result.isSuccess()) {
				// 更新优化标记
				file.setOptimizeFlag(1);
				file.setUpdateTime(new Date());
				cbaFileService.updateById(file);

				return Result.OK(result.getMessage());
			} else {
				return Result.error(result.getMessage());
			}

		} catch (Exception e) {
			log.error("智能优化失败", e);
			return Result.error("优化失败: " + e.getMessage());
		}
	}

	/**
	 * 从优化状态获取 optimize_flag 值
	 */
	private int getOptimizeFlagFromStatus(VideoUtil.OptimizationStatus status) {
		// Flags read by getOptimizationStats and getOptimizationList: -2 and -3 need optimizing,
		// -9 suggests transcoding, -1 cannot be optimized, 0 is unknown; FILE_NOT_FOUND and other
		// statuses also fall to 0.
		switch (status) {
			case ALREADY_OPTIMIZED:
				return 2;   // 已优化
			case MOOV_AT_END:
				return -3;  // moov 在文件尾部，需要优化
			case FRAGMENTED_MP4:
				return -2;  // Fragmented MP4，需要优化
			case SUGGEST_TRANSCODE:
				return -9;  // 建议转码为 MP4，需要转码
			case NOT_SUPPORTED:
				return -1;  // 不支持
			default:
				return 0;   // 未知
		}
	}

	/**
	 * 获取优化状态的中文描述
	 */
	private String getOptimizationStatusMessage(VideoUtil.OptimizationStatus status) {
		// Message text for each status; the default covers statuses not listed.
		switch (status) {
			case ALREADY_OPTIMIZED:
				return "视频已优化，加载速度快";
			case MOOV_AT_END:
				return "moov 在文件尾部，建议优化";
			case FRAGMENTED_MP4:
				return "Fragmented MP4 格式，建议转换为标准 MP4";
			case SUGGEST_TRANSCODE:
				return "建议转码为 MP4 格式，以获得更好的播放体验";
			case NOT_SUPPORTED:
				return "该格式无法优化";
			case FILE_NOT_FOUND:
				return "文件不存在";
			default:
				return "检查失败";
		}
	}

	/**
	 * 获取优化状态统计
	 *
	 * @return 各状态的数量统计
	 */
	@GetMapping(value = "/optimizationStats")
	public Result<?> getOptimizationStats() {
		try {
			Map<String, Object> result = new HashMap<>();

			// 基础条件：视频类型 + 未删除
			LambdaQueryWrapper<CbaFile> baseWrapper = new LambdaQueryWrapper<>();
			// Each count below builds its own wrapper with the VIDEO type and deleted = 0
			// conditions written out again.
			baseWrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0);

			// 1. 待检测：optimize_flag 为 0 或 NULL 的视频数量
			LambdaQueryWrapper<CbaFile> pendingWrapper = new LambdaQueryWrapper<>();
			pendingWrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0)
					.and(w -> w.isNull(CbaFile::getOptimizeFlag)
							.or()
							.eq(CbaFile::getOptimizeFlag, 0));
			// Rows whose flag is NULL or 0 count as waiting to be checked.
			long pendingCount = cbaFileService.count(pendingWrapper);
			result.put("pendingCount", pendingCount);

			// 2. 待优化：optimize_flag 为 -2 (Fragmented MP4) 或 -3 (moov在尾部) 的视频数量
			LambdaQueryWrapper<CbaFile> optimizeWrapper = new LambdaQueryWrapper<>();
			optimizeWrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0)
					.in(CbaFile::getOptimizeFlag, Arrays.asList(-2, -3));
			// Flags 1 and 2 fall into none of the four counts, so the counts need not add up to
			// all live videos.
			long needOptimizeCount = cbaFileService.count(optimizeWrapper);
			result.put("needOptimizeCount", needOptimizeCount);

			// 3. 不支持：optimize_flag 为 -1 的视频数量
			LambdaQueryWrapper<CbaFile> unsupportedWrapper = new LambdaQueryWrapper<>();
			unsupportedWrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0)
					.eq(CbaFile::getOptimizeFlag, -1);
			long unsupportedCount = cbaFileService.count(unsupportedWrapper);
			result.put("unsupportedCount", unsupportedCount);

			// 4. 建议转码：optimize_flag 为 -9 的视频数量
			LambdaQueryWrapper<CbaFile> transcodeWrapper = new LambdaQueryWrapper<>();
			transcodeWrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0)
					.eq(CbaFile::getOptimizeFlag, -9);
			long suggestTranscodeCount = cbaFileService.count(transcodeWrapper);
			result.put("suggestTranscodeCount", suggestTranscodeCount);

			// The four counts are logged and returned in one map.
			log.info("【优化统计】待检测: {}, 待优化: {}, 不支持: {}, 建议转码: {}",
					pendingCount, needOptimizeCount, unsupportedCount, suggestTranscodeCount);

			return Result.OK(result);

		} catch (Exception e) {
			log.error("获取优化状态统计失败", e);
			return Result.error("获取统计失败: " + e.getMessage());
		}
	}

	/**
	 * 获取优化列表
	 *
	 * @param flag 优化状态：optimize（需要优化）, unsupported（不支持）, pending（待检测）, transcode（建议转码）
	 * @param pageNo 页码
	 * @param pageSize 每页数量
	 * @return 视频列表
	 */
	@GetMapping(value = "/optimizationList")
	public Result<?> getOptimizationList(
			@RequestParam(name = "flag", required = true) String flag,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "50") Integer pageSize) {
		try {
			LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
			wrapper.eq(CbaFile::getType, "VIDEO")
					.eq(CbaFile::getDeleted, 0);

			// 根据 flag 添加条件
			switch (flag) {
				// Each flag value uses the same conditions as the matching count in
				// getOptimizationStats; any other value returns an error before querying.
				case "pending":
					// 待检测：optimize_flag 为 0 或 NULL
					wrapper.and(w -> w.isNull(CbaFile::getOptimizeFlag)
							.or()
							.eq(CbaFile::getOptimizeFlag, 0));
					break;
				case "optimize":
					// 待优化：optimize_flag 为 -2 或 -3
					wrapper.in(CbaFile::getOptimizeFlag, -2, -3);
					break;
				case "unsupported":
					// 不支持：optimize_flag 为 -1
					wrapper.eq(CbaFile::getOptimizeFlag, -1);
					break;
				case "transcode":
					// 建议转码：optimize_flag 为 -9
					wrapper.eq(CbaFile::getOptimizeFlag, -9);
					break;
				default:
					return Result.error("无效的 flag 参数");
			}

			// Newest build_time first, 50 rows per page by default.
			wrapper.orderByDesc(CbaFile::getBuildTime);

			Page<CbaFile> page = new Page<>(pageNo, pageSize);
			IPage<CbaFile> pageList = cbaFileService.page(page, wrapper);

			// 处理视频路径和封面
			for (CbaFile file : pageList.getRecords()) {
				// The son path and son cover are set only when the source value is non-empty,
				// unlike the main list, which sets "" otherwise.
				if (StringUtils.isNotEmpty(file.getPath())) {
					String sonPath = file.getPath().replace(fileStoragePath, "");
					file.setSonPath(sonPath);
				}

				if (StringUtils.isNotEmpty(file.getCover())) {
					String sonCover = file.getCover().replace(videoThumbPath, "");
					file.setSonCover(sonCover);
				}

				// 格式化文件大小
				if (file.getSize() != null) {
					long size = file.getSize();
					// Same size text rule as the main list, e.g. 2,097,152 bytes gives "2.0MB".
					if (size < 1024) {
						file.setSizeText(size + "B");
					} else if (size < 1024 * 1024) {
						file.setSizeText(String.format("%.1fKB", size / 1024.0));
					} else if (size < 1024 * 1024 * 1024) {
						file.setSizeText(String.format("%.1fMB", size / 1048576.0));
					} else {
						file.setSizeText(String.format("%.1fGB", size / 1073741824.0));
					}
				}
			}

			return Result.OK(pageList);

		} catch (Exception e) {
			log.error("获取优化列表失败", e);
			return Result.error("获取列表失败: " + e.getMessage());
		}
	}

}
