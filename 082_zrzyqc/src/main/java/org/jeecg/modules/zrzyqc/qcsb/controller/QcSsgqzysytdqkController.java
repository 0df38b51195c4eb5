/*
 * Serves REST endpoints for land-use survey records, kept in two pools by sys_org_code prefix:
 * rows under A04 and rows under A03 are listed, numbered, added and exported separately. A
 * record's progress is held in sfsb: 0 when newly imported or withdrawn, 1 after reporting, 2
 * under review, and 3 or 4 once the review result in shzt is applied, with the withdraw (1→0),
 * review start (1→2), resubmit (4→0) and restore (→3) endpoints moving it. Adds, and edits of
 * status-0 rows, fill three unit variants of each area from the entered value and its unit code
 * before saving. Drafts sit in a separate table and enter the main table through add2, and the A03
 * exports fill the supervising unit from the enterprise-info table.
 */
package org.jeecg.modules.zrzyqc.qcsb.controller;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.aspect.annotation.PermissionData;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.zrzyqc.qcsb.Untils.Zh;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqk1;
import org.jeecg.modules.zrzyqc.qcsb.entity.QcSsgqzysytdqkzc;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqk1Service;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqkService;
import org.jeecg.modules.zrzyqc.qcsb.service.IQcSsgqzysytdqkzcService;
import org.jeecg.modules.zrzyqc.qcsb.vo.QcSsgqzysytdqkVo;
import org.jeecg.modules.zrzyqc.qyxx.entity.QcQyxx;
import org.jeecg.modules.zrzyqc.qyxx.service.IQcQyxxService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 省属国企占用使用土地情况调查
 */
@Api(tags="省属国企占用使用土地情况调查")
@RestController
@RequestMapping("/qcsb/qcSsgqzysytdqk")
public class QcSsgqzysytdqkController extends JeecgController<QcSsgqzysytdqk, IQcSsgqzysytdqkService> {
	 /**
	  * Only importExcel2 writes to this logger, recording batch-insert time and import failures.
	  */
	 private static final Logger log = LoggerFactory.getLogger(QcSsgqzysytdqkController.class);


	/**
	 * Main-table service; exportXls uses the inherited service field instead, and every other
	 * main-table call in this controller goes through this one.
	 */
	@Autowired
	private IQcSsgqzysytdqkService qcSsgqzysytdqkService;

	/**
	 * Upload root from configuration, handed to each export as the image base path for image
	 * columns.
	 */
	@Value("${jeecg.path.upload}")
	private String upLoadPath;
	/**
	 * Service over the QcSsgqzysytdqk1 entity; exportXls2, exportXls3 and importExcel2 read and
	 * write through it rather than through the main service.
	 */
	@Autowired
	private IQcSsgqzysytdqk1Service qcSsgqzysytdqkService1;
	/**
	 * Draft-box service: addStag, listStag, editStag, addToList and deleteStag keep unfinished
	 * records here, apart from the main table.
	 */
	@Autowired
	private IQcSsgqzysytdqkzcService qcSsgqzysytdqkzcService;
	/**
	 * Enterprise-info service, used by the two A03 exports to look up sjdw by creator and put it
	 * in the zgdw column.
	 */
	@Autowired
	private IQcQyxxService qcQyxxService;
	/**
	 * Used only by queryBydkbh to turn an A04 record's sjyt category code into display text.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-分页列表查询", notes="省属国企占用使用土地情况调查-分页列表查询")
	@GetMapping(value = "/list")
	@PermissionData(pageComponent = "qcsb/QcSsgqzysytdqkList")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList(QcSsgqzysytdqk qcSsgqzysytdqk,
												@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
												@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
												HttpServletRequest req) {
		//创建了QueryWrapper对象,该对象用于构建查询条件，通过initQueryWrapper方法将参数qcSsgqzysytdqk和请求req中的参数映射到查询条件中。
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		//创建了一个Page<QcSsgqzysytdqk>对象,该对象是分页查询的参数,其中pageNo和pageSize是分页的页码和每页的条数。
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		List<String> status = new ArrayList<>();
		// The principal comes from the Shiro subject of the current request and is needed for the
		// username test below.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		System.out.println(sysUser);
		// Every caller ends up with the A04 prefix filter: for gzw this branch adds the same
		// likeRight condition that the next statement adds for everyone, and the two conditions
		// select the same rows.
		if ("gzw".equals(sysUser.getUsername())){
			queryWrapper.likeRight("sys_org_code","A04");
		}
		queryWrapper.likeRight("sys_org_code","A04");
		//使用调用了qcSsgqzysytdqkService的page方法进行分页查询。将page和queryWrapper作为参数传入，查询结果将会封装在IPage<QcSsgqzysytdqk>对象中。
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 上报
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息是否上报")
	@ApiOperation(value="用地单位信息是否上报", notes="用地单位信息是否上报")
	@GetMapping(value = "/sfsb")
	public Result<String> sfshz(String id){
		// The status change is left wholly to the service's upSfsb; this endpoint answers success
		// without checking the outcome or whether the id exists.
		qcSsgqzysytdqkService.upSfsb(id);
		return Result.OK("提交成功!");
	}


	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-已上报待审核分页列表查询", notes="省属国企占用使用土地情况调查-已上报待审核分页列表查询")
	@GetMapping(value = "/list1")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList1(QcSsgqzysytdqk qcSsgqzysytdqk,
													   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
													   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
													   HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// Pending-review list for A04: sfsb is limited to 1 or 2, so rows still at 0 and rows
		// already decided (3, 4) are left out.
		List<Integer> sbzts = new ArrayList<>();
		sbzts.add(1);
		sbzts.add(2);
		queryWrapper.in("sfsb",sbzts);
		// shzt is matched exactly only when supplied; without it the list is not narrowed by
		// review result.
		if (qcSsgqzysytdqk.getShzt() != null){
			queryWrapper.eq("shzt",qcSsgqzysytdqk.getShzt());
		}
		queryWrapper.likeRight("sys_org_code","A04");
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}



	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-已上报待审核分页列表查询", notes="省属国企占用使用土地情况调查-已上报待审核分页列表查询")
	@GetMapping(value = "/listBygly")
	public Result<IPage<QcSsgqzysytdqk>> queryPageListBygly(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		// Administrator view of A04: sfsb greater than 0 keeps every row that has been reported at
		// some point (1 to 4) and drops rows at 0.
		queryWrapper.likeRight("sys_org_code","A04");
		queryWrapper.gt("sfsb",0);
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * Same query as queryPageListBygly, but over the A03 prefix.
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-已上报待审核分页列表查询", notes="省属国企占用使用土地情况调查-已上报待审核分页列表查询")
	@GetMapping(value = "/listByglyy")
	public Result<IPage<QcSsgqzysytdqk>> queryPageListBygly2(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		queryWrapper.likeRight("sys_org_code","A03");
		queryWrapper.gt("sfsb",0);
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 撤回
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息是否可以撤回")
	@ApiOperation(value="用地单位信息是否可以撤回", notes="用地单位信息是否可以撤回")
	@GetMapping(value = "/sfch")
	public Result<String> sfch(String id){
		// The new instance is replaced at once by the loaded row, so the database copy is what
		// gets changed and saved.
		QcSsgqzysytdqk qk = new QcSsgqzysytdqk();
		qk = qcSsgqzysytdqkService.getById(id);
		// Withdrawal works only from status 1; once review has started (2) or finished (3, 4) the
		// row is left as is and an error is returned. An unknown id makes getById return null, and
		// the status read then throws.
		if (qk.getSfsb() == 1){
			qk.setSfsb(0);
			qcSsgqzysytdqkService.saveOrUpdate(qk);
			return Result.OK("撤回成功!");
		}else {
			return Result.error("无法撤回！");
		}
	}
	/**
	 * 已上报(1)的记录置为审核中(2)
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息是否审核")
	@ApiOperation(value="用地单位信息是否审核", notes="用地单位信息是否审核")
	@GetMapping(value = "/sfsh")
	public Result<String> sfsh(String id){
		QcSsgqzysytdqk qk = new QcSsgqzysytdqk();
		qk = qcSsgqzysytdqkService.getById(id);
		// Moves 1 to 2 only; for any other status nothing is written, yet the same 审核中 message
		// comes back, so the reply does not show whether the change happened. edit calls this
		// after updating a row whose sfsb is 1.
		if (qk.getSfsb() == 1){
			qk.setSfsb(2);
			qcSsgqzysytdqkService.saveOrUpdate(qk);
		}
		return Result.OK("审核中!");
	}

	/**
	 * 重新上报
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息重新上报")
	@ApiOperation(value="用地单位信息重新上报", notes="用地单位信息重新上报")
	@GetMapping(value = "/cxsb")
	public Result<String> cxsb(String id){
		QcSsgqzysytdqk qk = new QcSsgqzysytdqk();
		qk = qcSsgqzysytdqkService.getById(id);
		// Only rejected rows reopen: 4 becomes 0, which lets edit recompute their areas again;
		// other statuses stay unchanged, though the reply is the same.
		if (qk.getSfsb() == 4){
			qk.setSfsb(0);
			qcSsgqzysytdqkService.saveOrUpdate(qk);
		}
		return Result.OK("审核中!");
	}

	/**
	 * Copies the attachment files named in zbwzxgzmcl from D:/upload/ into D:/opt/result/,
	 * renaming each copy after the record's wjbh. It runs over every row with a non-null
	 * zbwzxgzmcl, whatever its org prefix or status, and answers with a blank OK message.
	 */
	@GetMapping("/wjcl")
	public Result<String> wjcl() throws IOException {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = new QueryWrapper<>();
		queryWrapper.isNotNull("zbwzxgzmcl");
		List<QcSsgqzysytdqk> list = qcSsgqzysytdqkService.list(queryWrapper);
		for (QcSsgqzysytdqk qcSsgqzysytdqk : list) {
			// wjbh is trimmed so stray spaces do not reach the target file name; a null wjbh
			// throws here.
			String wjbh = qcSsgqzysytdqk.getWjbh().trim();
			String zbwzxgzmcl = qcSsgqzysytdqk.getZbwzxgzmcl();
			// A comma means several files: each copy gets its list index after wjbh, so copies
			// from one record do not overwrite each other.
			if(zbwzxgzmcl.contains(",")){
				String[] split = zbwzxgzmcl.split(",");
				List<String> strings = Arrays.asList(split);
				for (int i = 0;i < strings.toArray().length;i++){
					// The base name ends at the first dot, so the extension keeps everything from
					// that dot on: for a.b.pdf the extension is .b.pdf. A name with no dot makes
					// indexOf return -1 and substring throw.
					String baseName = strings.get(i).substring(0, strings.get(i).indexOf("."));
					String extension = strings.get(i).substring(baseName.length(),strings.get(i).length());
					System.out.println(extension);
					// Example: wjbh W01 and the second file (i = 1) named plan.pdf give
					// D:/opt/result/W011.pdf.
					File result = new File("D:/opt/result/" + wjbh+i+ extension);
					// Source and target must both resolve inside their base folders; a name such
					// as ../x.pdf resolves outside D:/upload/, so that file is skipped and the
					// loop moves on.
					if (!inDir("D:/opt/result/", result) || !inDir("D:/upload/", new File("D:/upload/"+strings.get(i)))) {
						continue;
					}
					// Creates D:/opt/result/ on first use so the output stream can be opened.
					if (!result.getParentFile().exists()){
						result.getParentFile().mkdirs();
					}
					//构建文件输入流对象读入源文件
					FileInputStream input = new FileInputStream("D:/upload/"+strings.get(i));
					//构建文件输出流对象将结果写入
					FileOutputStream out = new FileOutputStream(result);

					//定义一个缓冲字节数组
					byte buffer[] = new byte[100];
					int  len = 0;//存储输入流读取到的数量
					while ((len=input.read(buffer))>0) {//每次循环读取缓存大小的内容
						out.write(buffer,0,len);//每次循环写出读取到的数据
					}
					System.out.println(result.getAbsolutePath());
					input.close();
					out.close();
				}
			}else{
				// Single-file case: no index is added, so the copy is wjbh plus extension, e.g.
				// W01.pdf. Two records with the same wjbh and extension write the same target, and
				// the later copy replaces the earlier one.
				String baseName = zbwzxgzmcl.substring(0, zbwzxgzmcl.indexOf("."));
				String extension = zbwzxgzmcl.substring(baseName.length(),zbwzxgzmcl.length());
				System.out.println(extension);
				File result = new File("D:/opt/result/" + wjbh+ extension);
				if (!inDir("D:/opt/result/", result) || !inDir("D:/upload/", new File("D:/upload/"+zbwzxgzmcl))) {
					continue;
				}
				if (!result.getParentFile().exists()){
					result.getParentFile().mkdirs();
				}
				//构建文件输入流对象读入源文件
				FileInputStream input = new FileInputStream("D:/upload/"+zbwzxgzmcl);
				//构建文件输出流对象将结果写入
				FileOutputStream out = new FileOutputStream(result);

				//定义一个缓冲字节数组
				byte buffer[] = new byte[100];
				int  len = 0;//存储输入流读取到的数量
				while ((len=input.read(buffer))>0) {//每次循环读取缓存大小的内容
					out.write(buffer,0,len);//每次循环写出读取到的数据
				}
				System.out.println(result.getAbsolutePath());
				input.close();
				out.close();
			}

		}
		return Result.OK(" ");
	}

	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-所有已经审核分页列表查询", notes="省属国企占用使用土地情况调查-所有已经审核分页列表查询")
	@GetMapping(value = "/list2")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList2(QcSsgqzysytdqk qcSsgqzysytdqk,
													   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
													   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
													   HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// Decided A04 rows: sfsb 3 or 4, optionally narrowed to one exact shzt value.
		List<Integer> sbzts = new ArrayList<>();
		sbzts.add(3);
		sbzts.add(4);
		queryWrapper.in("sfsb",sbzts);
		queryWrapper.likeRight("sys_org_code","A04");
		if (qcSsgqzysytdqk.getShzt() != null){
			queryWrapper.eq("shzt",qcSsgqzysytdqk.getShzt());
		}
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-审核错误退回分页列表查询", notes="省属国企占用使用土地情况调查-审核错误退回分页列表查询")
	@GetMapping(value = "/list4")
	@PermissionData(pageComponent = "qcsb/QcSsgqzysytdqkList4")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList4(QcSsgqzysytdqk qcSsgqzysytdqk,
													  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
													  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
													  HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// Only rejected A04 rows (sfsb 4), the set that cxsb can reopen.
		queryWrapper.eq("sfsb",4);
		queryWrapper.likeRight("sys_org_code","A04");
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-分页列表查询", notes="机关事业单位占用使用土地情况调查-分页列表查询")
	@GetMapping(value = "/list5")
	@PermissionData(pageComponent = "sydwqcsb/QcSsgqzysytdqkList")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList5(QcSsgqzysytdqk qcSsgqzysytdqk,
												@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
												@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
												HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		List<String> status = new ArrayList<>();
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// A03 rows at any status; no sfsb condition is added.
		queryWrapper.likeRight("sys_org_code","A03");
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-已上报待审核分页列表查询", notes="省属国企占用使用土地情况调查-已上报待审核分页列表查询")
	@GetMapping(value = "/list6")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList6(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// A03 counterpart of queryPageList1: sfsb 1 or 2 with an optional exact shzt.
		List sbzts = new ArrayList<>();
		sbzts.add(1);
		sbzts.add(2);
		queryWrapper.in("sfsb",sbzts);
		queryWrapper.likeRight("sys_org_code","A03");

		if (qcSsgqzysytdqk.getShzt() != null){
			queryWrapper.eq("shzt",qcSsgqzysytdqk.getShzt());
		}
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * A03 counterpart of queryPageList2: decided rows (sfsb 3 or 4) with an optional exact shzt.
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-所有已经审核分页列表查询", notes="省属国企占用使用土地情况调查-所有已经审核分页列表查询")
	@GetMapping(value = "/list7")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList7(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		List<Integer> sbzts = new ArrayList<>();
		sbzts.add(3);
		sbzts.add(4);
		queryWrapper.in("sfsb",sbzts);
		queryWrapper.likeRight("sys_org_code","A03");
		if (qcSsgqzysytdqk.getShzt() != null){
			queryWrapper.eq("shzt",qcSsgqzysytdqk.getShzt());
		}
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-所有已经审核分页列表查询", notes="省属国企占用使用土地情况调查-所有已经审核分页列表查询")
	@GetMapping(value = "/list9")
	@PermissionData(pageComponent = "sydwqcsb/QcSsgqzysytdqkList4")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList9(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// Only rejected A03 rows; in() with the single value 4 selects the same rows as eq would.
		List<Integer> sbzts = new ArrayList<>();
		sbzts.add(4);
		queryWrapper.in("sfsb",sbzts);

		queryWrapper.likeRight("sys_org_code","A03");
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 3-审核通过，4-审核不通过
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息审核结果")
	@ApiOperation(value="用地单位信息审核结果", notes="用地单位信息审核结果")
	@GetMapping(value = "/wcsh")
	public Result<String> wcsh(String id){
		QcSsgqzysytdqk qk = new QcSsgqzysytdqk();
		qk = qcSsgqzysytdqkService.getById(id);
		// The review result must be filled in shzt first; a null shzt returns an error and nothing
		// is saved.
		if (qk.getShzt() != null){
			// 通过 maps to 3 and 不通过 to 4; any other text leaves sfsb unchanged while the reviewer
			// name and date below are still written.
			if (qk.getShzt().equals("通过")){
				qk.setSfsb(3);
			}else if (qk.getShzt().equals("不通过")){
				qk.setSfsb(4);
			}
			// The reviewer is the current login name and the review date is the server time of
			// this call.
			LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			String username = sysUser.getUsername();
			qk.setShren(username);
			Date date = new Date();
			qk.setShrq(date);
			qcSsgqzysytdqkService.saveOrUpdate(qk);
		}else {
			return Result.error("请先进行审核！");
		}
		return Result.OK("完成审核!");
	}
	/**
	 * 恢复为审核通过
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用地单位信息审核结果")
	@ApiOperation(value="用地单位信息审核结果", notes="用地单位信息审核结果")
	@GetMapping(value = "/hfysh")
	public Result<String> hfysh(String id){
		QcSsgqzysytdqk qk = new QcSsgqzysytdqk();
		qk = qcSsgqzysytdqkService.getById(id);

		// Approval is restored unconditionally: whatever the current sfsb and shzt, the row
		// becomes 3 with 通过, and the reviewer and date are overwritten with the caller and now.
		qk.setSfsb(3);
		qk.setShzt("通过");
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String username = sysUser.getUsername();
		qk.setShren(username);
		Date date = new Date();
		qk.setShrq(date);
		qcSsgqzysytdqkService.saveOrUpdate(qk);
		return Result.OK("已经恢复!");
	}


	/**
	 * 分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-审核正确的分页列表查询", notes="省属国企占用使用土地情况调查-审核正确的分页列表查询")
	@GetMapping(value = "/list3")
	public Result<IPage<QcSsgqzysytdqk>> queryPageList3(QcSsgqzysytdqk qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqk> page = new Page<QcSsgqzysytdqk>(pageNo, pageSize);
		// Approved rows only, with no sys_org_code condition, so A03 and A04 rows are listed
		// together.
		queryWrapper.eq("sfsb",3);
		IPage<QcSsgqzysytdqk> pageList = qcSsgqzysytdqkService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 *   查询当前用户的企业信息
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-添加")
	@ApiOperation(value="省属国企占用使用土地情况调查-添加", notes="省属国企占用使用土地情况调查-添加")
	@GetMapping(value = "/selectQyxx")
	public Result<?> selectQyxx(){
		//查询用户名，机构编码查询企业信息表
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String username = sysUser.getUsername();
		String orgCode = sysUser.getOrgCode();
		// The enterprise record is looked up by both username and org code.
		QcQyxx qcQyxx = qcSsgqzysytdqkService.selectQyxx(username,orgCode);
		System.out.println(qcQyxx);
		// The record is returned only when tyshxybm is set and its own sfsb is above 0; otherwise
		// the caller is told to complete and report the unit information. A null sfsb on that
		// record makes this comparison throw.
		if (qcQyxx.getTyshxybm()!= null && qcQyxx.getSfsb() > 0){
			return Result.ok(qcQyxx);
		}else {
			return Result.error("请补全用地单位信息并进行上报");
		}
	}

	/**
	 * 添加
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-添加")
	@ApiOperation(value="省属国企占用使用土地情况调查-添加", notes="省属国企占用使用土地情况调查-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody QcSsgqzysytdqk qcSsgqzysytdqk) {
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		QueryWrapper queryWrapper = new QueryWrapper();
		// Only A04 users get automatic SQ numbering and the enterprise fields; for other callers
		// the dkbh and those fields are saved as sent. substring(0,3) needs an org code of at
		// least three characters.
		if (sysUser.getOrgCode().substring(0,3).equals("A04")){
			queryWrapper.likeRight("sys_org_code","A04");
			// Ordering DKBH descending puts the highest existing number first, and the next number
			// is derived from that one row.
			queryWrapper.orderByDesc("DKBH");
			List<QcSsgqzysytdqk> list = qcSsgqzysytdqkService.list(queryWrapper);
			// With no A04 rows yet, a blank entity stands in for the top row.
			QcSsgqzysytdqk qcdk = list.isEmpty() ? new QcSsgqzysytdqk() : list.get(0);
			if (list.isEmpty()){
				// 该前缀下的首条记录从 0001 起编号
				qcdk.setDkbh("SQ0000");
			}
			if (StringUtils.isNotEmpty(qcdk.getDkbh())){
				// The last four characters are read as the serial: a top row SQ0042 gives 42, and
				// %04d zero-pads 43 to SQ0043; the seed SQ0000 yields SQ0001. A top row without
				// dkbh skips numbering and the body's own dkbh is kept.
				Integer lastSerial = Integer.valueOf(qcdk.getDkbh().substring(qcdk.getDkbh().length()-4, qcdk.getDkbh().length()));
				qcSsgqzysytdqk.setDkbh(String.format("SQ%04d", lastSerial+1));
			}
			// Copies the credit code, sjdw and jglx from the caller's enterprise record onto the
			// new row, so the client does not send them.
			QcQyxx qcQyxx = qcSsgqzysytdqkService.selectQyxx(sysUser.getUsername(),sysUser.getOrgCode());
			qcSsgqzysytdqk.setTyshxydm(qcQyxx.getTyshxybm());
			qcSsgqzysytdqk.setSjdw(qcQyxx.getSjdw());
			qcSsgqzysytdqk.setJglx(qcQyxx.getJglx());
		}
		//根据面积单位进行公顷和平方米和亩的换算
		if (qcSsgqzysytdqk.getSjzytdmjdw().equals("1")){
			// Unit code 1: the entered sjzytdmj is kept as the M field and the Gq and Pf fields
			// come from Zh.MzGq and Zh.MzP. qzpzsymj is converted with the same code, so both land
			// areas share one unit. A null unit code makes the equals test above throw before
			// anything is saved.
			qcSsgqzysytdqk.setSjzytdmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjPf(Zh.MzP(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjM(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjM(qcSsgqzysytdqk.getQzpzsymj());
		}else if (qcSsgqzysytdqk.getSjzytdmjdw().equals("2")){
			// Code 2 keeps the entered value as the Gq field and fills Pf and M from it.
			qcSsgqzysytdqk.setSjzytdmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjM(Zh.GqZm(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjGq(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjGq(qcSsgqzysytdqk.getQzpzsymj());
		}else if (qcSsgqzysytdqk.getSjzytdmjdw().equals("3")){
			// Code 3 keeps the entered value as the Pf field and fills M and Gq; any other code
			// leaves all six land-area fields as sent.
			qcSsgqzysytdqk.setSjzytdmjM(Zh.PzM(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjPf(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjPf(qcSsgqzysytdqk.getQzpzsymj());
		}
		// Building areas follow the same three codes through sjsyjzmjdw, and qzpzsymj2 shares that
		// unit with sjsyjzmj.
		if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("1")){
			qcSsgqzysytdqk.setSjsyjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(Zh.MzP(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjM(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjM(qcSsgqzysytdqk.getQzpzsymj2());
		}else if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("2")){
			qcSsgqzysytdqk.setSjsyjzmjM(Zh.GqZm(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjGq(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjGq(qcSsgqzysytdqk.getQzpzsymj2());
		}else if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("3")){
			qcSsgqzysytdqk.setSjsyjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjM(Zh.PzM(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(qcSsgqzysytdqk.getQzpzsymj2());
		}
		// All derived fields are set on the object before this single insert.
		qcSsgqzysytdqkService.save(qcSsgqzysytdqk);
		return Result.OK("添加成功！");
	}

	/**
	 * 添加
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "省直单位有使用土地情况调查-添加")
	@ApiOperation(value="省直单位有使用土地情况调查-添加", notes="省直单位有使用土地情况调查-添加")
	@PostMapping(value = "/add2")
	public Result<String> add2(@RequestBody QcSsgqzysytdqk qcSsgqzysytdqk) {
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		QueryWrapper queryWrapper = new QueryWrapper();
		// Numbering always uses the A03 pool and the SZ prefix, whoever the caller is; addToList
		// reuses this method to move drafts into the main table.
		queryWrapper.likeRight("sys_org_code","A03");
		queryWrapper.orderByDesc("DKBH");
		List<QcSsgqzysytdqk> list = qcSsgqzysytdqkService.list(queryWrapper);
		// Same serial rule as add: a top row SZ0099 gives SZ0100, and an empty pool is seeded with
		// SZ0000 so the first row becomes SZ0001.
		QcSsgqzysytdqk qcdk = list.isEmpty() ? new QcSsgqzysytdqk() : list.get(0);
		if (list.isEmpty()){
			// 该前缀下的首条记录从 0001 起编号
			qcdk.setDkbh("SZ0000");
		}
		if (StringUtils.isNotEmpty(qcdk.getDkbh())){
			Integer lastSerial = Integer.valueOf(qcdk.getDkbh().substring(qcdk.getDkbh().length()-4, qcdk.getDkbh().length()));
			qcSsgqzysytdqk.setDkbh(String.format("SZ%04d", lastSerial+1));
		}

		// Unlike add and edit, each unit code is first checked for emptiness, so a blank or null
		// unit skips conversion instead of throwing.
		if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjzytdmjdw()) && qcSsgqzysytdqk.getSjzytdmjdw().equals("1")){
			qcSsgqzysytdqk.setSjzytdmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjPf(Zh.MzP(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjM(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjM(qcSsgqzysytdqk.getQzpzsymj());
		}else if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjzytdmjdw()) && qcSsgqzysytdqk.getSjzytdmjdw().equals("2")){
			qcSsgqzysytdqk.setSjzytdmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjM(Zh.GqZm(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjGq(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjGq(qcSsgqzysytdqk.getQzpzsymj());
		}else if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjzytdmjdw()) && qcSsgqzysytdqk.getSjzytdmjdw().equals("3")){
			qcSsgqzysytdqk.setSjzytdmjM(Zh.PzM(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjzytdmj()));
			qcSsgqzysytdqk.setSjzytdmjPf(qcSsgqzysytdqk.getSjzytdmj());
			qcSsgqzysytdqk.setQzpztdmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj()));
			qcSsgqzysytdqk.setQzpztdmjPf(qcSsgqzysytdqk.getQzpzsymj());
		}

		// Building-area conversion follows the same three codes as the land-area block above.
		if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjsyjzmjdw()) && qcSsgqzysytdqk.getSjsyjzmjdw().equals("1")){
			qcSsgqzysytdqk.setSjsyjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(Zh.MzP(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjM(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjM(qcSsgqzysytdqk.getQzpzsymj2());
		}else if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjsyjzmjdw()) && qcSsgqzysytdqk.getSjsyjzmjdw().equals("2")){
			qcSsgqzysytdqk.setSjsyjzmjM(Zh.GqZm(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjGq(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjGq(qcSsgqzysytdqk.getQzpzsymj2());
		}else if (StringUtils.isNotEmpty(qcSsgqzysytdqk.getSjsyjzmjdw()) && qcSsgqzysytdqk.getSjsyjzmjdw().equals("3")){
			qcSsgqzysytdqk.setSjsyjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjM(Zh.PzM(qcSsgqzysytdqk.getSjsyjzmj()));
			qcSsgqzysytdqk.setSjsyjzmjPf(qcSsgqzysytdqk.getSjsyjzmj());
			qcSsgqzysytdqk.setQzpzjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj2()));
			qcSsgqzysytdqk.setQzpzjzmjPf(qcSsgqzysytdqk.getQzpzsymj2());
		}

		qcSsgqzysytdqkService.save(qcSsgqzysytdqk);
		return Result.OK("添加成功！");
	}

	/**
	 * Returns the first main-table row whose sys_org_code equals the caller's org code exactly, or
	 * an OK result with null data when none exists; with several matches, which one comes first
	 * follows database order.
	 */
	@AutoLog(value = "查询存在的用户")
	@ApiOperation(value="查询存在的用户-添加", notes="查询存在的用户-添加")
	@GetMapping(value = "/selectUser")
	public Result<QcSsgqzysytdqk> selectUser(){
		QcSsgqzysytdqk qcSsgqzysytdqk = null;
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String orgCode = sysUser.getOrgCode();
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = new QueryWrapper<QcSsgqzysytdqk>();
		queryWrapper.eq("sys_org_code",orgCode);
		List<QcSsgqzysytdqk> list = qcSsgqzysytdqkService.list(queryWrapper);
		if (list.size() > 0){
			qcSsgqzysytdqk = list.get(0);
		}
		return Result.ok(qcSsgqzysytdqk);
	}

	/**
	 *  编辑
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-编辑")
	@ApiOperation(value="省属国企占用使用土地情况调查-编辑", notes="省属国企占用使用土地情况调查-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody QcSsgqzysytdqk qcSsgqzysytdqk) {
		//更新登记信息
		qcSsgqzysytdqkService.updateById(qcSsgqzysytdqk);
		// updateById has already stored the body as sent; for a row at status 0 the derived area
		// fields are then recomputed and written again, so stored values follow the edited inputs.
		if (qcSsgqzysytdqk.getSfsb() != null && qcSsgqzysytdqk.getSfsb() == 0){
			//根据面积单位进行公顷和平方米和亩的换算
			if (qcSsgqzysytdqk.getSjzytdmjdw().equals("1")){
				// Same unit-code handling as add; a null unit code throws here, after the first
				// update has already been saved.
				qcSsgqzysytdqk.setSjzytdmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjPf(Zh.MzP(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjM(qcSsgqzysytdqk.getSjzytdmj());
				qcSsgqzysytdqk.setQzpztdmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjM(qcSsgqzysytdqk.getQzpzsymj());
			}else if (qcSsgqzysytdqk.getSjzytdmjdw().equals("2")){
				qcSsgqzysytdqk.setSjzytdmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjM(Zh.GqZm(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjGq(qcSsgqzysytdqk.getSjzytdmj());
				qcSsgqzysytdqk.setQzpztdmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjGq(qcSsgqzysytdqk.getQzpzsymj());
			}else if (qcSsgqzysytdqk.getSjzytdmjdw().equals("3")){
				qcSsgqzysytdqk.setSjzytdmjM(Zh.PzM(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjzytdmj()));
				qcSsgqzysytdqk.setSjzytdmjPf(qcSsgqzysytdqk.getSjzytdmj());
				qcSsgqzysytdqk.setQzpztdmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj()));
				qcSsgqzysytdqk.setQzpztdmjPf(qcSsgqzysytdqk.getQzpzsymj());
			}
			if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("1")){
				qcSsgqzysytdqk.setSjsyjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjPf(Zh.MzP(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjM(qcSsgqzysytdqk.getSjsyjzmj());
				qcSsgqzysytdqk.setQzpzjzmjGq(Zh.MzGq(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjPf(Zh.MzP(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjM(qcSsgqzysytdqk.getQzpzsymj2());
			}else if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("2")){
				qcSsgqzysytdqk.setSjsyjzmjM(Zh.GqZm(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjGq(qcSsgqzysytdqk.getSjsyjzmj());
				qcSsgqzysytdqk.setQzpzjzmjM(Zh.GqZm(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjPf(Zh.GqZp(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjGq(qcSsgqzysytdqk.getQzpzsymj2());
			}else if (qcSsgqzysytdqk.getSjsyjzmjdw().equals("3")){
				qcSsgqzysytdqk.setSjsyjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjM(Zh.PzM(qcSsgqzysytdqk.getSjsyjzmj()));
				qcSsgqzysytdqk.setSjsyjzmjPf(qcSsgqzysytdqk.getSjsyjzmj());
				qcSsgqzysytdqk.setQzpzjzmjGq(Zh.PzGq(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjM(Zh.PzM(qcSsgqzysytdqk.getQzpzsymj2()));
				qcSsgqzysytdqk.setQzpzjzmjPf(qcSsgqzysytdqk.getQzpzsymj2());
			}
			// saveOrUpdate updates here, since the body carries the id that updateById just used.
			qcSsgqzysytdqkService.saveOrUpdate(qcSsgqzysytdqk);
		}else if (qcSsgqzysytdqk.getSfsb() != null && qcSsgqzysytdqk.getSfsb() == 1){
			// Editing a reported row (sfsb 1) hands it to sfsh, which reloads it after the update
			// above and moves it to 2; statuses 2 to 4 get only the plain update.
			sfsh(qcSsgqzysytdqk.getId());
		}
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-通过id删除")
	@ApiOperation(value="省属国企占用使用土地情况调查-通过id删除", notes="省属国企占用使用土地情况调查-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		qcSsgqzysytdqkService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-批量删除")
	@ApiOperation(value="省属国企占用使用土地情况调查-批量删除", notes="省属国企占用使用土地情况调查-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list, e.g. a1,b2 removes two rows; nothing is trimmed, so a
		// space after a comma becomes part of the next id.
		this.qcSsgqzysytdqkService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="省属国企占用使用土地情况调查-通过id查询", notes="省属国企占用使用土地情况调查-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<QcSsgqzysytdqk> queryById(@RequestParam(name="id",required=true) String id) {
		QcSsgqzysytdqk qcSsgqzysytdqk = qcSsgqzysytdqkService.getById(id);
		// getById yields null for an unknown id, which is reported as an error rather than as an
		// empty OK.
		if(qcSsgqzysytdqk==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(qcSsgqzysytdqk);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param qcSsgqzysytdqk
    */
    @RequestMapping(value = "/exportXls")
	@PermissionData(pageComponent = "qcsb/QcSsgqzysytdqkList")
    public ModelAndView exportXls(HttpServletRequest request, QcSsgqzysytdqk qcSsgqzysytdqk) {
        // Step.1 组装查询条件
        QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, request.getParameterMap());
        // The exporter's real name goes into the second title line. The list query below runs
        // through the inherited service and adds the A04 prefix to the generated conditions, so
        // only A04 rows can be exported here.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        // Step.2 AutoPoi 导出Excel
        //1.组装查询条件查询数据列表
        List<QcSsgqzysytdqk> pageList = service.list((Wrapper<QcSsgqzysytdqk>) queryWrapper.likeRight("sys_org_code","A04"));
        //2.获取ids集合【从而获取导出选中数据】
        List<QcSsgqzysytdqk> exportList = null;

        // 过滤选中数据
        String selections = request.getParameter("selections");
        // selections holds comma-separated ids; when present, only rows of the query result whose
        // id is listed are exported, and a listed id outside that result is silently dropped.
        if (oConvertUtils.isNotEmpty(selections)) {
            List<String> selectionList = Arrays.asList(selections.split(","));
            exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
        } else {
            exportList = pageList;
        }
        // 3.创建ModelAndView【将所需内容赋值给model对象】
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // 4.Excel表格名
        mv.addObject("fileName", "省属国企占用使用土地情况调查");
        // 5.导出相应实体
        mv.addObject("entity", QcSsgqzysytdqk.class);
        // 6.封装文档参数
        ExportParams exportParams = new ExportParams("省属国企占用使用土地情况调查报表", "导出人:" + sysUser.getRealname(), "省属国企占用使用土地情况调查");
        // Image cells are resolved against the configured upload root.
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        mv.addObject("data", exportList);
        return mv;
    }

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param qcSsgqzysytdqk
	 */
	@RequestMapping(value = "/exportXls2")
	@PermissionData(pageComponent = "sydwqcsb/QcSsgqzysytdqkList")
	public ModelAndView exportXls2(HttpServletRequest request, QcSsgqzysytdqk1 qcSsgqzysytdqk) {
		// Step.1 组装查询条件
		QueryWrapper<QcSsgqzysytdqk1> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, request.getParameterMap());
		// Rows are read through the QcSsgqzysytdqk1 service, limited to A03; the selection filter
		// then works as in exportXls.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		// Step.2 AutoPoi 导出Excel
		//1.组装查询条件查询数据列表
		List<QcSsgqzysytdqk1> pageList = qcSsgqzysytdqkService1.list((Wrapper<QcSsgqzysytdqk1>) queryWrapper.likeRight("sys_org_code","A03"));
		//2.获取ids集合【从而获取导出选中数据】
		List<QcSsgqzysytdqk1> exportList = null;

		// 过滤选中数据
		String selections = request.getParameter("selections");
		if (oConvertUtils.isNotEmpty(selections)) {
			List<String> selectionList = Arrays.asList(selections.split(","));
			exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
		} else {
			exportList = pageList;
		}
		// The supervising unit comes from the enterprise record created by the same user: one
		// getOne query per exported row, and a row whose creator has no enterprise record gets a
		// null zgdw. getOne expects at most one match, so a creator with two enterprise records
		// makes it throw.
		for (QcSsgqzysytdqk1 qcSsgqzysytdqk1 : exportList) {
			QueryWrapper<QcQyxx> qcQyxxQueryWrapper = new QueryWrapper<>();
			QcQyxx createBy = qcQyxxService.getOne(qcQyxxQueryWrapper.eq("create_by", qcSsgqzysytdqk1.getCreateBy()));
			qcSsgqzysytdqk1.setZgdw(createBy == null ? null : createBy.getSjdw());
		}

		// 3.创建ModelAndView【将所需内容赋值给model对象】
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		// 4.Excel表格名
		mv.addObject("fileName", "用地单位占用使用土地情况调查");
		// 5.导出相应实体
		mv.addObject("entity", QcSsgqzysytdqk1.class);
		// 6.封装文档参数
		ExportParams exportParams = new ExportParams("用地单位占用使用土地情况调查报表", "导出人:" + sysUser.getRealname(), "用地单位占用使用土地情况调查");
		exportParams.setImageBasePath(upLoadPath);
		mv.addObject("params", exportParams);
		mv.addObject("data", exportList);
		return mv;
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param qcSsgqzysytdqk
	 */
	@RequestMapping(value = "/exportXls3")
	@PermissionData(pageComponent = "sydwqcsb/QcSsgqzysytdqkList")
	public ModelAndView exportXls3(HttpServletRequest request, QcSsgqzysytdqk1 qcSsgqzysytdqk) {
		// Step.1 组装查询条件
		QueryWrapper<QcSsgqzysytdqk1> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, request.getParameterMap());
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		// Step.2 AutoPoi 导出Excel
		//1.组装查询条件查询数据列表
		queryWrapper.likeRight("sys_org_code","A03");
		// Unlike exportXls2, rows never reported are dropped by keeping sfsb above 0.
		queryWrapper.gt("sfsb",0);
		List<QcSsgqzysytdqk1> pageList = qcSsgqzysytdqkService1.list(queryWrapper);
		//2.获取ids集合【从而获取导出选中数据】
		List<QcSsgqzysytdqk1> exportList = null;

		// 过滤选中数据
		String selections = request.getParameter("selections");
		if (oConvertUtils.isNotEmpty(selections)) {
			List<String> selectionList = Arrays.asList(selections.split(","));
			exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
		} else {
			exportList = pageList;
		}
		// All A03 enterprise records are loaded once and matched in memory, instead of one query
		// per row as in exportXls2.
		QueryWrapper<QcQyxx> qcQyxxQueryWrapper = new QueryWrapper<>();
		List<QcQyxx> list = qcQyxxService.list(qcQyxxQueryWrapper.likeRight("sys_org_code", "A03"));
		//截取行政区划前4位，并按创建人匹配主管单位
		for (QcSsgqzysytdqk1 qcSsgqzysytdqk1 : exportList) {
			// xq is the first four characters of xzqh, e.g. 370102 gives 3701; a null or shorter
			// xzqh throws.
			qcSsgqzysytdqk1.setXq(qcSsgqzysytdqk1.getXzqh().substring(0, 4));
			for (QcQyxx qcQyxx : list) {
				// The first enterprise record with the same creator wins; rows without a match
				// keep zgdw as loaded. An enterprise record with a null createBy makes equals
				// throw.
				if (qcQyxx.getCreateBy().equals(qcSsgqzysytdqk1.getCreateBy())){
					qcSsgqzysytdqk1.setZgdw(qcQyxx.getSjdw());
					break;
				}
			}
		}
		System.out.println(exportList);
		// 3.创建ModelAndView【将所需内容赋值给model对象】
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		// 4.Excel表格名
		mv.addObject("fileName", "用地单位占用使用土地情况调查");
		// 5.导出相应实体
		mv.addObject("entity", QcSsgqzysytdqk1.class);
		// 6.封装文档参数
		ExportParams exportParams = new ExportParams("用地单位占用使用土地情况调查报表", "导出人:" + sysUser.getRealname(), "用地单位占用使用土地情况调查");
		exportParams.setImageBasePath(upLoadPath);
		mv.addObject("params", exportParams);
		mv.addObject("data", exportList);
		return mv;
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
        // Delegates to the base controller's import for the main entity, without the org code,
        // status and unit defaults that importExcel2 sets.
        return super.importExcel(request, response, QcSsgqzysytdqk.class);
    }

	/**
	 * 通过excel导入数据，只处理第一个上传文件
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel2", method = RequestMethod.POST)
	public Result<?> importExcel2(HttpServletRequest request, HttpServletResponse response) {
		// The cast requires a multipart request; any other request fails here with a
		// ClassCastException.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			// 获取上传文件对象
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// Two title rows and one header row are skipped, so data is read from the fourth sheet
			// row on.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				List<QcSsgqzysytdqk1> list = ExcelImportUtil.importExcel(file.getInputStream(), QcSsgqzysytdqk1.class, params);
				// Every imported row is stamped with the importer's org code, status 0 and the
				// text 平方米 as both unit fields; that text matches none of the codes 1, 2 or 3, so
				// a later edit leaves these rows' derived areas untouched.
				for (QcSsgqzysytdqk1 qcSsgqzysytdqk : list) {
					qcSsgqzysytdqk.setSysOrgCode(sysUser.getOrgCode());
					qcSsgqzysytdqk.setSfsb(0);
					qcSsgqzysytdqk.setSjsyjzmjdw("平方米");
					qcSsgqzysytdqk.setSjzytdmjdw("平方米");
				}
				// The timing covers only the batch insert, not the parsing above.
				long start = System.currentTimeMillis();
				qcSsgqzysytdqkService1.saveBatch(list);
				log.info("消耗时间" + (System.currentTimeMillis() - start) + "毫秒");
				// Returning inside the loop ends the request after the first file, with the count
				// of rows parsed and saved.
				return Result.ok("文件导入成功！数据行数：" + list.size());
			} catch (Exception e) {
				String msg = e.getMessage();
				log.error(msg, e);
				// Duplicate-key messages contain Duplicate entry and get a dedicated error; any
				// other failure returns its raw message. getMessage can be null, hence the check.
				if (msg != null && msg.indexOf("Duplicate entry") >= 0) {
					return Result.error("文件导入失败:有重复数据！");
				} else {
					return Result.error("文件导入失败:" + e.getMessage());
				}
			} finally {
				// finally asks the upload for its input stream again and closes that; an
				// IOException there is only printed.
				try {
					file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the request carried no files.
		return Result.error("文件导入失败！");
	}

	/**
	 * 添加
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "省直单位占用使用土地情况调查-添加暂存")
	@ApiOperation(value="省直单位占用使用土地情况调查-添加暂存", notes="省直单位占用使用土地情况调查-添加暂存")
	@PostMapping(value = "/addStag")
	public Result<String> addStag(@RequestBody QcSsgqzysytdqkzc qcSsgqzysytdqk) {

		// The draft is saved as sent, with no numbering or area conversion; both happen when
		// addToList moves it into the main table.
		qcSsgqzysytdqkzcService.save(qcSsgqzysytdqk);
		return Result.OK("暂存成功！请到草稿箱查看！");
	}

	/**
	 * 草稿箱分页列表查询
	 *
	 * @param qcSsgqzysytdqk
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="草稿箱分页列表查询", notes="草稿箱分页列表查询")
	@GetMapping(value = "/listStag")
	@PermissionData(pageComponent = "sydwqcsb/listStag")
	public Result<IPage<QcSsgqzysytdqkzc>> queryPagelistStag(QcSsgqzysytdqkzc qcSsgqzysytdqk,
														@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
														HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqkzc> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		Page<QcSsgqzysytdqkzc> page = new Page<QcSsgqzysytdqkzc>(pageNo, pageSize);

		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		// Drafts are shown only to users with exactly the same org code, not by prefix.
		queryWrapper.eq("sys_org_code",sysUser.getOrgCode());
		IPage<QcSsgqzysytdqkzc> pageList = qcSsgqzysytdqkzcService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *  暂存
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "暂存")
	@ApiOperation(value="暂存", notes="暂存")
	@RequestMapping(value = "/editStag", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> editStag(@RequestBody QcSsgqzysytdqkzc qcSsgqzysytdqk) {
		//保存或更新暂存信息
		qcSsgqzysytdqkzcService.saveOrUpdate(qcSsgqzysytdqk);
		return Result.OK("暂存成功!");
	}


	/**
	 *  编辑
	 * @param qcSsgqzysytdqk
	 * @return
	 */
	@AutoLog(value = "将地块暂存转为填报列表-编辑")
	@ApiOperation(value="将地块暂存转为填报列表-编辑", notes="将地块暂存转为填报列表-编辑")
	@RequestMapping(value = "/addToList", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> addToList(@RequestBody QcSsgqzysytdqkzc qcSsgqzysytdqk) {
		//转入填报列表
		QcSsgqzysytdqk result = new QcSsgqzysytdqk();
		// Copies the properties with matching names and compatible types from the draft onto a new
		// main-table entity; fields found only on the draft are dropped.
		BeanUtils.copyProperties(qcSsgqzysytdqk,result);
		// add2 assigns the next SZ number, derives the area fields and inserts; the draft is
		// removed only after that returns, so an insert that throws leaves the draft in place.
		add2(result);
		qcSsgqzysytdqkzcService.removeById(qcSsgqzysytdqk.getId());
		return Result.OK("转入成功!");
	}
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-通过id删除")
	@ApiOperation(value="省属国企占用使用土地情况调查-通过id删除", notes="省属国企占用使用土地情况调查-通过id删除")
	@DeleteMapping(value = "/deleteStag")
	public Result<String> deleteStag(@RequestParam(name="id",required=true) String id) {
		// Removes from the draft table only; main-table rows go through delete.
		qcSsgqzysytdqkzcService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * Looks up one main-table row by DKBH and returns it as a VO with sjytText filled for display.
	 */
	@AutoLog(value = "省属国企占用使用土地情况调查-通过DKBH进行查询")
	@ApiOperation(value="省属国企占用使用土地情况调查-通过DKBH进行查询", notes="省属国企占用使用土地情况调查-通过DKBH进行查询")
	@GetMapping(value = "/queryBydkbh")
	public Result<QcSsgqzysytdqkVo> queryBydkbh(@RequestParam(name="DKBH",required=true) String DKBH) {
		LambdaQueryWrapper<QcSsgqzysytdqk> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(QcSsgqzysytdqk::getDkbh,DKBH);
		// An unknown DKBH leaves one null and the copy below fails; several rows with the same
		// DKBH make getOne throw.
		QcSsgqzysytdqk one = qcSsgqzysytdqkService.getOne(queryWrapper);
		QcSsgqzysytdqkVo Vo = new QcSsgqzysytdqkVo();
		BeanUtils.copyProperties(one,Vo);
		// A04 rows hold sjyt as a category dictionary code, so the first text loadCategoryDictItem
		// returns is used, and an empty list there throws; A03 rows already hold the text, which
		// is copied as is; any other prefix leaves sjytText unset.
		if ("A04".equals(one.getSysOrgCode().substring(0,3))){
			List<String> strings = sysBaseAPI.loadCategoryDictItem(one.getSjyt());
			Vo.setSjytText(strings.get(0));
		}else if("A03".equals(one.getSysOrgCode().substring(0,3))){
			Vo.setSjytText(one.getSjyt());
		}

		return Result.OK("查询成功!",Vo);
	}

	/**
	 * Totals for A04 rows that have been reported (sfsb above 0), the same filter as listBygly;
	 * the loaded rows go to the service's sumList, which builds the returned list of maps.
	 */
	@ApiOperation(value="省属列表数据查询", notes="省属列表数据查询")
	@GetMapping(value = "/sumList")
	@PermissionData(pageComponent = "qcsb/QcSsgqzysytdqkList")
	public Result<?> queryPageList(QcSsgqzysytdqk qcSsgqzysytdqk, HttpServletRequest req) {
		QueryWrapper<QcSsgqzysytdqk> queryWrapper = QueryGenerator.initQueryWrapper(qcSsgqzysytdqk, req.getParameterMap());
		queryWrapper.likeRight("sys_org_code","A04");
		queryWrapper.gt("sfsb",0);
		List<QcSsgqzysytdqk> list = qcSsgqzysytdqkService.list(queryWrapper);
		List<Map<String , Double>> map = qcSsgqzysytdqkService.sumList(list);
		return Result.OK(map);
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
	 * gets a trailing separator, so D:/upload/a.pdf passes while D:/uploadX/a.pdf, and the base
	 * folder itself, do not.
	 */
	private static boolean inDir(String base, File f) throws IOException {
		return f.getCanonicalPath().startsWith(new File(base).getCanonicalPath() + File.separator);
	}
}
