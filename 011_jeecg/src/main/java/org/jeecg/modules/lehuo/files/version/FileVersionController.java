/*
 * Exposes the file version REST endpoints under /lehuo/file/version. Every endpoint except the
 * history list hands its parameters or request body to FileVersionService. The history list reads
 * child rows through the mapper itself and orders them with VersionNumberUtils. Each handler
 * catches any Exception, logs it and returns Result.error with the exception message, so clients
 * get a Result body instead of a server error page.
 */
package org.jeecg.modules.lehuo.files.version;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.version.engine.VersionEngineFactory;
import org.jeecg.modules.lehuo.files.version.utils.VersionNumberUtils;
import org.jeecg.modules.lehuo.files.version.vo.AddFileToGroupRequest;
import org.jeecg.modules.lehuo.files.version.vo.AssignVersionRequest;
import org.jeecg.modules.lehuo.files.version.vo.CandidatesResultVO;
import org.jeecg.modules.lehuo.files.version.vo.NamingRuleConfig;
import org.jeecg.modules.lehuo.files.version.vo.OrganizeResult;
import org.jeecg.modules.lehuo.files.version.vo.ParseNamingRuleRequest;
import org.jeecg.modules.lehuo.files.version.vo.VersionConfirmRequestVO;
import org.jeecg.modules.lehuo.mapper.CbaFileMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件版本管理控制器
 * <p>
 * 提供版本管理接口：
 * - 获取文件版本历史列表
 * - 统一处理版本组
 * - 智能解析文件命名规则
 * - 获取候选版本组
 * - 确认并执行版本整理
 * - 单文件添加到版本组
 * - 备份并开启新版本
 */
@Slf4j
@RestController
@RequestMapping("/lehuo/file/version")
@Api(tags = "文件版本管理")
public class FileVersionController {

	/**
	 * Handles the grouping, naming-rule, candidate, organize, add-to-group and backup operations;
	 * the controller adds no logic of its own around them.
	 */
	@Autowired
	private FileVersionService fileVersionService;
	/**
	 * Used only by getVersionList, which reads version rows directly and bypasses the service
	 * layer.
	 */
	@Autowired
	private CbaFileMapper cbaFileMapper;
	@Autowired
	private VersionEngineFactory engineFactory;

	/**
	 * 获取文件版本历史列表
	 *
	 * @param fileId 文件 ID（查询 parentId 为该 ID 的版本文件）
	 * @return 版本历史列表（按版本号降序排列，并补充 version_number），无版本时返回空列表
	 */
	@GetMapping("/list")
	@ApiOperation("获取文件版本历史列表")
	public Result<?> getVersionList(@RequestParam("fileId") String fileId) {
		// Anything thrown by the query or the sorting utility is turned into Result.error carrying
		// the exception message.
		try {
			// 参数校验
			if (fileId == null || fileId.trim().isEmpty()) {
				// A blank id such as "  " is rejected here, before any database query runs.
				return Result.error("文件ID不能为空");
			}

			// 只查询未删除的文件
			LambdaQueryWrapper<CbaFile> queryWrapper = Wrappers.<CbaFile>lambdaQuery();
			// deleted=0
			queryWrapper.eq(CbaFile::getDeleted, 0)
					.and(wrapper -> wrapper
							// 查询所有版本文件（parentId=当前文件ID）
							.eq(CbaFile::getParentId, fileId)
					);
			// The and() lambda wraps the parent condition in parentheses, giving deleted = 0 AND
			// (parent_id = fileId). Only the children of fileId are returned, never the file's own
			// row.
			List<CbaFile> versionList = cbaFileMapper.selectList(queryWrapper);

			// 排序（新→旧）并填充 versionNumber
			versionList = VersionNumberUtils.sortDescAndFillVersionNumbers(versionList);

			// Covers a null return from the sorting utility as well as an empty query, so the
			// client receives an empty array in both cases.
			if (versionList == null || versionList.isEmpty()) {
				return Result.OK(new ArrayList<>());
			}

			return Result.OK(versionList);
		} catch (Exception ex) {
			log.error("获取版本历史列表失败, fileId: {}", fileId, ex);
			return Result.error("获取版本历史列表失败: " + ex.getMessage());
		}
	}

	/**
	 * 统一处理版本组
	 *
	 * @param request 统一版本整理请求对象
	 * @return 处理后的文件列表
	 */
	@PostMapping("/process-group")
	@ApiOperation("统一处理版本组")
	public Result<?> processGroup(@RequestBody AssignVersionRequest request) {
		try {
			// The six request fields are passed by position, so their order here must match the
			// parameter order of the service method.
			List<CbaFile> result = fileVersionService.processGroup(
					request.getFiles(),
					request.getVersionPrefix(),
					request.getVersionFormat(),
					request.getStartVersion(),
					request.getCustomBaseName(),
					request.getSeparator()
			);
			return Result.OK(result);
		} catch (Exception ex) {
			log.error("处理版本组失败", ex);
			return Result.error("处理失败: " + ex.getMessage());
		}
	}

	/**
	 * 智能解析文件命名规则
	 *
	 * @param request 解析请求对象
	 * @return 解析得到的命名规则配置
	 */
	@PostMapping("/parse-naming-rule")
	@ApiOperation("智能解析文件命名规则")
	public Result<?> parseNamingRule(@RequestBody ParseNamingRuleRequest request) {
		try {
			// Only the file list from the request is used; no other fields of the request reach
			// the service.
			NamingRuleConfig result = fileVersionService.parseNamingRule(request.getFiles());
			return Result.OK(result);
		} catch (Exception ex) {
			log.error("解析命名规则失败", ex);
			return Result.error("解析失败: " + ex.getMessage());
		}
	}

	/**
	 * 获取候选版本组
	 * <p>
	 * 扫描指定目录，识别可整理的版本文件组
	 *
	 * @param directoryPath   目录路径
	 * @param includeSubDir   是否包含子目录（默认true）
	 * @param includeArchived 是否包含已归档文件（默认false）
	 * @return 候选版本组结果
	 */
	@GetMapping("/candidates")
	@ApiOperation("获取候选版本组")
	public Result<?> getCandidates(@RequestParam String directoryPath,
								   @RequestParam(defaultValue = "true") boolean includeSubDir,
								   @RequestParam(defaultValue = "false") boolean includeArchived) {
		try {
			// directoryPath is required, and the two flags default to true and false when the
			// query string omits them.
			CandidatesResultVO result = fileVersionService.getCandidates(directoryPath, includeSubDir, includeArchived);
			return Result.OK(result);
		} catch (Exception ex) {
			log.error("获取候选版本组失败", ex);
			return Result.error("获取失败: " + ex.getMessage());
		}
	}

	/**
	 * 确认并执行整理
	 *
	 * @param request 包含要整理的版本组和命名规则配置
	 * @return 整理结果
	 */
	@PostMapping("/confirm-organize")
	@ApiOperation("确认并执行整理")
	public Result<?> confirmOrganize(@RequestBody VersionConfirmRequestVO request) {
		try {
			// The whole request object is passed on, and group validation happens in the service.
			OrganizeResult result = fileVersionService.confirmOrganize(request);
			return Result.OK(result);
		} catch (Exception ex) {
			log.error("执行整理失败", ex);
			return Result.error("整理失败: " + ex.getMessage());
		}
	}

	/**
	 * 添加文件到版本组
	 *
	 * @param request 添加文件到版本组的请求对象
	 * @return 添加结果
	 */
	@PostMapping("/add-to-group")
	@ApiOperation("添加文件到版本组")
	public Result<?> addFileToGroup(@RequestBody AddFileToGroupRequest request) {
		try {
			// The request is forwarded unchanged, and the OrganizeResult comes back as the
			// response data.
			OrganizeResult result = fileVersionService.addFileToGroup(request);
			return Result.OK(result);
		} catch (Exception e) {
			log.error("添加文件到版本组失败", e);
			return Result.error("添加失败: " + e.getMessage());
		}
	}

	/**
	 * 备份当前版本并开启新版本（单文件）
	 *
	 * @param fileId 源文件 ID
	 * @return 新版本文件
	 */
	@PostMapping("/backupAndNewVersion")
	@ApiOperation("备份并开启新版本")
	public Result<?> backupAndNewVersion(@RequestParam("fileId") String fileId) {
		try {
			// Unlike getVersionList, this handler does no blank check, so the id reaches the
			// service exactly as sent.
			CbaFile result = fileVersionService.backupAndNewVersion(fileId);
			return Result.OK(result);
		} catch (Exception ex) {
			log.error("备份并开启新版本失败", ex);
			return Result.error("操作失败: " + ex.getMessage());
		}
	}

}
