/*
 * Exposes admin endpoints for site channels and the many domains attached to each channel. Create,
 * edit and delete calls write rows through the channel and domain services, then post to apiPath
 * plus ApiConfig.refreshConfig; the monitor endpoints do not make that post. Monitor toggles call
 * MonitorUtils and keep an HtMonitorRecord row in step with the remote result. One endpoint writes
 * two script files for every channel domain and every enabled child domain, each in its own
 * directory under jsPath. Every endpoint reads its input from a loose JSON map, so a missing
 * required key fails at the toString or parseInt call.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.entity.HtSiteChannel;
import org.jeecg.modules.htvideo.entity.HtSiteChannelDomain;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.jeecg.modules.htvideo.service.IHtSiteChannelDomainService;
import org.jeecg.modules.htvideo.service.IHtSiteChannelService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 网站渠道管理控制器【渠道即HtSiteChannel实体，渠道域名即HtSiteChannelDomain实体，一个渠道对应多个域名】
 */
@Api(tags = "网站渠道管理")
@RestController
@RequestMapping("/ht/channel")
public class HtChannelDomainController extends BaseController{
    /**
     * Logger shared by the batch add and file generation paths, which record failures here as well
     * as in the response.
     */
    private final static Logger log = LoggerFactory.getLogger(HtChannelDomainController.class);

    /**
     * Root directory for generated script files, read from the jeecg.path.webapp property;
     * resolveDomainDir only accepts directories strictly below it.
     */
    @Value(value = "${jeecg.path.webapp}")
    protected String jsPath;

    /**
     * Client for the external domain monitor, used only by the monitor endpoints.
     */
    @Autowired
    private MonitorUtils monitorUtils;

    @Autowired
    private IHtSiteChannelService channelService;

    @Autowired
    private IHtSiteChannelDomainService domainService;

    /**
     * Local record of which URLs are registered with the monitor, matched by URL, not by domain
     * id.
     */
    @Autowired
    private IHtMonitorRecordService htMonitorRecordService;
    /**
     * 网站渠道-分页列表查询
     */
    @AutoLog(value = "网站渠道-分页列表查询")
    @ApiOperation(value="网站渠道-分页列表查询", notes="网站渠道-分页列表查询")
    @PostMapping(value = "/list")
    public Result<?> queryPageList(@RequestBody Map<String, Object> params) {
        // Page number and size fall back to 1 and 10; values arrive as Object, so both go through
        // toString and parseInt, which accepts either a JSON number or a numeric string.
        Page<HtSiteChannel> page = new Page<HtSiteChannel>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
        QueryWrapper<HtSiteChannel> queryWrapper = new QueryWrapper<>();
        // Each filter applies only when its key is present; text fields use a LIKE match and
        // status uses equality.
        if(params.get("siteName")!=null) queryWrapper.like("site_name", params.get("siteName"));
        if(params.get("domain")!=null) queryWrapper.like("domain", params.get("domain"));
        if(params.get("remark")!=null) queryWrapper.like("remark", params.get("remark"));
        if(params.get("status")!=null) queryWrapper.eq("status", params.get("status"));

        queryWrapper.orderByDesc("create_time");

        IPage<HtSiteChannel> pageList = channelService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 网站渠道-查询全部
     */
    @AutoLog(value = "网站渠道-查询全部")
    @ApiOperation(value="网站渠道-查询全部", notes="网站渠道-查询全部列表")
    @PostMapping(value = "/listAll")
    public Result<?> listAll() {
        // Returns every channel row unpaged and unfiltered.
        List<HtSiteChannel> list = channelService.list();
        return Result.OK(list);
    }

    /**
     * 网站渠道-添加
     */
    @AutoLog(value = "网站渠道-添加")
    @ApiOperation(value="网站渠道-添加", notes="网站渠道-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody Map<String, Object> params) {
        HtSiteChannel channel = new HtSiteChannel();
        // siteName and domain are required: if either key is absent, toString on null throws
        // before anything is saved.
        channel.setSiteName(params.get("siteName").toString());
        channel.setDomain(params.get("domain").toString());
        // Status defaults to 1 when not supplied; the same default is used by every create and
        // edit endpoint in this controller.
        channel.setStatus(Integer.parseInt(params.getOrDefault("status", 1).toString()));
        // Optional text fields become null when absent rather than empty strings.
        channel.setStatisticsScript(params.get("statisticsScript")!=null?params.get("statisticsScript").toString():null);
        channel.setStatisticsCode(params.get("statisticsCode")!=null?params.get("statisticsCode").toString():null);
        channel.setStatisticsCode2(params.get("statisticsCode2")!=null?params.get("statisticsCode2").toString():null);
        channel.setShareDomain(params.get("shareDomain")!=null?params.get("shareDomain").toString():null);
        channel.setRemark(params.get("remark")!=null?params.get("remark").toString():null);
        channel.setCreateTime(new Date());

        channelService.save(channel);
        // The refresh post follows the save; its return value is ignored, so the response says
        // success even if the post fails.
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("添加成功！");
    }

    /**
     * 网站渠道-编辑
     */
    @AutoLog(value = "网站渠道-编辑")
    @ApiOperation(value="网站渠道-编辑", notes="网站渠道-编辑")
    @PostMapping(value = "/edit")
    public Result<?> edit(@RequestBody Map<String, Object> params) {
        // The key cid carries the channel's primary key here, unlike the domain endpoints, which
        // use id.
        HtSiteChannel channel = channelService.getById(params.get("cid").toString());
        if (channel == null) {
            return Result.error("未找到对应数据");
        }

        channel.setSiteName(params.get("siteName").toString());
        channel.setDomain(params.get("domain").toString());
        channel.setStatus(Integer.parseInt(params.getOrDefault("status", 1).toString()));
        // Unlike a partial update, an optional field missing from the request overwrites the
        // stored value with null, so callers must resend every field they want to keep.
        channel.setStatisticsScript(params.get("statisticsScript")!=null?params.get("statisticsScript").toString():null);
        channel.setStatisticsCode(params.get("statisticsCode")!=null?params.get("statisticsCode").toString():null);
        channel.setStatisticsCode2(params.get("statisticsCode2")!=null?params.get("statisticsCode2").toString():null);
        channel.setShareDomain(params.get("shareDomain")!=null?params.get("shareDomain").toString():null);
        channel.setRemark(params.get("remark")!=null?params.get("remark").toString():null);
        channelService.updateById(channel);
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("编辑成功!");
    }

    /**
     * 网站渠道-通过id删除
     */
    @AutoLog(value = "网站渠道-通过id删除")
    @ApiOperation(value="网站渠道-通过id删除", notes="网站渠道-通过id删除")
    @PostMapping(value = "/delete")
    public Result<?> delete(@RequestBody Map<String, Object> params) {
        // Only the channel row is removed by this call; domain rows with this cid are not touched
        // here.
        channelService.removeById(params.get("cid").toString());
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("删除成功!");
    }

    /**
     * 渠道域名-分页列表查询
     */
    @AutoLog(value = "渠道域名-分页列表查询")
    @ApiOperation(value="渠道域名-分页列表查询", notes="渠道域名-分页列表查询")
    @PostMapping(value = "/domain/list")
    public Result<?> queryDomainPageList(@RequestBody Map<String, Object> params) {
        Page<HtSiteChannelDomain> page = new Page<HtSiteChannelDomain>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
        QueryWrapper<HtSiteChannelDomain> queryWrapper = new QueryWrapper<>();
        // cid filters to one channel's domains; without it the list spans all channels.
        if(params.get("cid")!=null) queryWrapper.eq("cid", params.get("cid"));
        if(params.get("childDomain")!=null) queryWrapper.like("child_domain", params.get("childDomain"));
        if(params.get("status")!=null) queryWrapper.eq("status", params.get("status"));

        queryWrapper.orderByDesc("create_time");

        IPage<HtSiteChannelDomain> pageList = domainService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 渠道域名-添加
     */
    @AutoLog(value = "渠道域名-添加")
    @ApiOperation(value="渠道域名-添加", notes="渠道域名-添加")
    @PostMapping(value = "/domain/add")
    public Result<?> addDomain(@RequestBody Map<String, Object> params) {
        HtSiteChannelDomain domain = new HtSiteChannelDomain();
        // cid and childDomain are required; cid must parse as an integer or parseInt throws.
        domain.setCid(Integer.parseInt(params.get("cid").toString()));
        domain.setChildDomain(params.get("childDomain").toString());
        domain.setRemark(params.get("remark")!=null?params.get("remark").toString():null);
        domain.setStatus(Integer.parseInt(params.getOrDefault("status", 1).toString()));
        domain.setCreateTime(new Date());

        // No duplicate check is made here, unlike the batch endpoint, so the same child domain can
        // be added twice under one channel.
        domainService.save(domain);
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("添加成功！");
    }

    /**
     * 渠道域名-批量添加
     */
    @AutoLog(value = "渠道域名-批量添加")
    @ApiOperation(value="渠道域名-批量添加", notes="渠道域名-批量添加")
    @PostMapping(value = "/domain/batchAdd")
    @Transactional
    public Result<?> batchAddDomain(@RequestBody Map<String, Object> params) {
        // The service returns a plain success message with no rows saved when no line is usable;
        // that early return skips the refresh post.
        Integer cid = Integer.parseInt(params.get("cid").toString());
        String domainsString = params.get("childDomains").toString(); // 前端传递用换行符分隔的域名字符串
        // 从 params 中获取 status 参数，并设置默认值为 1
        Integer status = Integer.parseInt(params.getOrDefault("status", 1).toString());
        // split drops trailing empty strings, so a final newline adds no invalid-line count; a
        // blank line in the middle is counted.
        String[] domainArray = domainsString.split("\r?\n"); // 支持 \n 和 \r\n 换行符

        List<HtSiteChannelDomain> domainsToSave = new ArrayList<>();
        List<String> existingDomainsFeedback = new ArrayList<>(); // 用于收集已存在的域名，用于反馈
        List<String> invalidFormatDomainsFeedback = new ArrayList<>(); // 用于收集无效格式的域名，用于反馈

        // 1. 预处理和收集候选域名
        List<String> candidateDomains = new ArrayList<>();
        // One-based line counter for the invalid-line messages, advanced before the blank check so
        // numbering matches the input lines.
        int processedCount = 0;
        for (String childDomain : domainArray) {
            processedCount++;
            // 基础的空值/无效值检查
            if (childDomain == null || childDomain.trim().isEmpty()) {
                invalidFormatDomainsFeedback.add("第 " + processedCount + " 行为空或无效格式");
                continue;
            }
            candidateDomains.add(childDomain.trim());
        }

        // 对候选域名列表去重，避免在当前批次内部产生重复项
        List<String> distinctCandidateDomains = candidateDomains.stream().distinct().collect(Collectors.toList());

        // Guards the IN query below, which needs at least one value.
        if (distinctCandidateDomains.isEmpty()) {
            return Result.OK("没有提供有效的域名进行处理。");
        }

        // 2. 批量查询已存在的域名
        // 构造查询条件：查找在当前 cid 下，且 child_domain 在 distinctCandidateDomains 列表中的记录
        QueryWrapper<HtSiteChannelDomain> checkExistingWrapper = new QueryWrapper<>();
        // Existence is checked only within this cid, so the same domain may still exist under
        // another channel.
        checkExistingWrapper.eq("cid", cid);
        checkExistingWrapper.in("child_domain", distinctCandidateDomains);
        // Only child_domain is selected, so the returned entities carry just that field, which is
        // all the set below needs.
        checkExistingWrapper.select("child_domain"); // 只查询child_domain字段

        List<HtSiteChannelDomain> existingDbDomains = domainService.list(checkExistingWrapper);
        Set<String> existingDbDomainNames = existingDbDomains.stream()
                .map(HtSiteChannelDomain::getChildDomain)
                .collect(Collectors.toSet()); // 转换为Set以便快速查找

        // 3. 筛选真正要新增的域名，并收集反馈信息
        for (String trimmedDomain : distinctCandidateDomains) {
            // Matching is exact and case-sensitive on the trimmed text, so "A.com" and "a.com" are
            // treated as different domains.
            if (!existingDbDomainNames.contains(trimmedDomain)) {
                // 数据库中不存在，则添加到待保存列表
                HtSiteChannelDomain domain = new HtSiteChannelDomain();
                domain.setCid(cid);
                domain.setChildDomain(trimmedDomain);
                domain.setRemark(null);
                domain.setStatus(status);// 使用从前端参数中获取或默认的status
                domain.setCreateTime(new Date());
                domainsToSave.add(domain);
            } else {
                // 数据库中已存在，添加到反馈列表
                existingDomainsFeedback.add(trimmedDomain);
            }
        }

        // Stays 0 when nothing new is saved; set to the list size only on a true result, since
        // saveBatch reports a single boolean rather than a count.
        int successCount = 0; // 声明并初始化成功计数

        // 4. 批量保存新域名
        if (!domainsToSave.isEmpty()) {
            try {
                boolean saveResult = domainService.saveBatch(domainsToSave);
                if (saveResult) {
                    successCount = domainsToSave.size();
                } else {
                    // 如果返回false，但没有抛异常，记录错误并返回错误结果
                    log.error("批量保存域名失败，但未抛出异常。domainsToSave: {}", domainsToSave);
                    // Returning normally here does not throw, so the transaction is not rolled
                    // back for this path.
                    return Result.error("批量保存部分域名失败，请检查日志。");
                }
            } catch (Exception e) {
                log.error("批量保存域名时发生异常: cid={}, domains={}", cid, domainsToSave, e);
                // 捕获异常后，再次抛出RuntimeException以确保事务被正确回滚
                throw new RuntimeException("批量保存域名失败，操作已回滚: " + e.getMessage(), e);
            }
        }

        // 5. 构建最终的反馈消息
        StringBuilder feedbackMessage = new StringBuilder();
        feedbackMessage.append("批量添加操作完成！");
        // Duplicates inside the request are removed silently and are not counted in any figure of
        // the message.
        feedbackMessage.append("成功添加 ").append(successCount).append(" 个域名。");

        if (!existingDomainsFeedback.isEmpty()) {
            feedbackMessage.append("已存在 ").append(existingDomainsFeedback.size()).append(" 个域名。");
        }
        if (!invalidFormatDomainsFeedback.isEmpty()) {
            feedbackMessage.append("检测到 ").append(invalidFormatDomainsFeedback.size()).append(" 个无效格式的行。");
        }
        // Runs whenever at least one valid line was given, even if every domain already existed
        // and nothing was saved.
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK(feedbackMessage.toString());
    }

    /**
     * 渠道域名-编辑
     */
    @AutoLog(value = "渠道域名-编辑")
    @ApiOperation(value="渠道域名-编辑", notes="渠道域名-编辑")
    @PostMapping(value = "/domain/edit")
    public Result<?> editDomain(@RequestBody Map<String, Object> params) {
        // id is the domain's primary key; cid may be changed, which moves the domain to another
        // channel.
        HtSiteChannelDomain domain = domainService.getById(params.get("id").toString());
        if (domain == null) {
            return Result.error("未找到对应数据");
        }

        domain.setCid(Integer.parseInt(params.get("cid").toString()));
        // As with channel edit, a missing remark clears the stored one and a missing status resets
        // it to 1.
        domain.setChildDomain(params.get("childDomain").toString());
        domain.setRemark(params.get("remark")!=null?params.get("remark").toString():null);
        domain.setStatus(Integer.parseInt(params.getOrDefault("status", 1).toString()));
        domainService.updateById(domain);
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("编辑成功!");
    }

    /**
     * 渠道域名-监控
     */
    @AutoLog(value = "渠道域名-监控")
    @ApiOperation(value="渠道域名-监控", notes="渠道域名-监控")
    @PostMapping(value = "/domain/editmonitor")
    public Result<?> editDomainMonitor(@RequestBody Map<String, Object> params) {
        HtSiteChannelDomain domain = domainService.getById(params.get("id").toString());
        if (domain == null) {
            return Result.error("未找到对应数据");
        }
        // 1 means register with the monitor; any other value, including the default 0, takes the
        // removal branch.
        int monitorFlag = Integer.parseInt(params.getOrDefault("monitorFlag", 0).toString());

        // The monitor URL is always built with https, so the record lookup below matches only rows
        // stored in that form.
        String url= "https://"+domain.getChildDomain();
        JSONObject json = new JSONObject();
        String msg = "";
        HtMonitorRecord exist = htMonitorRecordService.lambdaQuery().eq(HtMonitorRecord::getUrl, url).one();
        if(monitorFlag == 1){
            json.put("groupName",  "site");
            json.put("domainName",  url);
            json.put("remark",  domain.getRemark());
            json.put("telegramGroupId",  "");
            Result result = monitorUtils.domainSave(json);
            // 409 is treated like 200, so a domain the monitor already has still gets a local
            // record; the record is created only if none exists for the URL.
            if(result.getCode()==200||result.getCode()==409){
                if(exist==null){
                    exist = new HtMonitorRecord();
                    exist.setGid("site");
                    exist.setUrl(url);
                    exist.setRemark(domain.getRemark());
                    htMonitorRecordService.save(exist);
                }
            }else{
                // Any other code leaves the local record and the domain's flag unchanged and
                // returns the monitor's message.
                msg = result.getMessage();
            }
        }else {
            json.put("groupName",  "site");
            json.put("domainName",  url);
            Result result = monitorUtils.domainDel(json);
            // 404 counts as success on removal, so a domain the monitor does not know still has
            // its local record deleted.
            if(result.getCode()==200||result.getCode()==404){
                if(exist!=null){
                    htMonitorRecordService.removeById(exist.getId());
                }
            }else{
                msg = result.getMessage();
            }
        }
        // The flag is saved only when the remote call succeeded, which keeps monitorFlag in step
        // with the monitor.
        if(msg.isEmpty()){
            domain.setMonitorFlag(monitorFlag);
            domainService.updateById(domain);
            return Result.OK("编辑成功!");
        }else{
            return Result.error(msg);
        }
    }

    /**
     * 渠道域名-批量监控
     */
    @AutoLog(value = "渠道域名-批量监控")
    @ApiOperation(value="渠道域名-批量监控", notes="渠道域名-批量监控")
    @PostMapping(value = "/domain/batchMonitor")
    @Transactional
    public Result<?> batchMonitor(@RequestBody Map<String, Object> params) {
        // ids is a comma-separated string; entries are not trimmed, so "1, 2" passes " 2" as the
        // id.
        String idsString = params.get("ids").toString();
        Integer monitorFlag = Integer.parseInt(params.getOrDefault("monitorFlag", 0).toString());
        String[] idArray = idsString.split(",");

        for (String id : idArray) {
            // 逐个按单个监控处理
            editDomainMonitor(Map.of("id", id, "monitorFlag", monitorFlag));
        }
        return Result.OK("批量监控操作完成");
    }

    /**
     * 渠道域名-通过id删除
     */
    @AutoLog(value = "渠道域名-通过id删除")
    @ApiOperation(value="渠道域名-通过id删除", notes="渠道域名-通过id删除")
    @PostMapping(value = "/domain/delete")
    public Result<?> deleteDomain(@RequestBody Map<String, Object> params) {
        domainService.removeById(params.get("id").toString());
        RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));
        return Result.OK("删除成功!");
    }

    /**
     * 域名路径标准化辅助方法：入参 example.com 生成目录名【www.example.com】，入参 sub.example.com 生成目录名【sub.example.com】，端口号前的冒号替换为连字符
     * @param domainName 原始域名 (例如 "example.com", "example.com:8080")
     * @return 处理后的域名，用于路径拼接
     */
    private String normalizeDomainNameForPath(String domainName) {
        // Null and empty input are returned unchanged; callers then skip the domain because they
        // check for null or empty.
        if (domainName == null || domainName.isEmpty()) {
            return domainName;
        }

        String hostPart = domainName;
        String portPart = "";
        // lastIndexOf treats only the last colon as the port separator.
        int colonIndex = domainName.lastIndexOf(':');

        // 检查是否包含端口号
        if (colonIndex != -1) {
            hostPart = domainName.substring(0, colonIndex);
            portPart = domainName.substring(colonIndex);
        }

        // 统计主机部分点号数量
        long dotCount = hostPart.chars().filter(ch -> ch == '.').count();

        // 如果只有一个点号，则添加www前缀
        if (dotCount == 1 && !hostPart.toLowerCase().startsWith("www.")) {
            hostPart = "www." + hostPart;
        }

        // 重新组合主机和端口
        String normalizedDomain = hostPart + portPart;

        // 将冒号替换为连字符
        return normalizedDomain.replace(":", "-");
    }

    /**
     * 解析域名对应的目录，目录必须位于jsPath之下
     * @param domainDirName 标准化后的域名目录名
     * @return 域名目录
     */
    private File resolveDomainDir(String domainDirName) throws IOException {
        // Both paths are made canonical so that ".." segments and redundant separators are
        // resolved before the comparison.
        File base = new File(jsPath + "/").getCanonicalFile();
        File dir = new File(jsPath + "/" + domainDirName).getCanonicalFile();
        // Path.startsWith compares whole path elements, so a sibling directory whose name merely
        // begins with the base name is rejected; the base itself is also rejected so no files land
        // directly in jsPath.
        if (dir.equals(base) || !dir.toPath().startsWith(base.toPath())) {
            throw new IOException("域名目录不在jsPath之下: " + domainDirName);
        }
        return dir;
    }

    /**
     * 生成所有渠道的js文件
     */
    @ApiOperation(value="生成所有渠道的js文件", notes="为所有渠道生成hm.js和conf.js文件")
    @PostMapping(value = "/generateAllJsFiles")
    public Result<?> generateAllJsFiles() {
        // 获取所有渠道
        List<HtSiteChannel> channels = channelService.list();
        // With no channels this returns an error and writes nothing.
        if (channels == null || channels.isEmpty()) {
            return Result.error("没有找到任何渠道信息");
        }

        StringBuilder resultMsg = new StringBuilder();
        // Counts channels, not files: one failure anywhere inside a channel counts once and moves
        // on to the next channel.
        int failCount = 0;

        // 遍历所有渠道
        for (HtSiteChannel channel : channels) {
            try {
                // 规范化域名名称，用作目录名
                String originalDomainName = channel.getDomain();
                String processedDomainName = normalizeDomainNameForPath(originalDomainName);

                String statisticsCode = channel.getStatisticsCode();
                String statisticsCode2 = channel.getStatisticsCode2();
                // Every file for this channel embeds the same cid, site name and share domain,
                // whether it sits under the channel domain or a child domain.
                Integer cid = channel.getCid();
                String shareDomain = channel.getShareDomain();

                // 获取该渠道下的所有子域名
                QueryWrapper<HtSiteChannelDomain> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("cid", cid);
                // Only child domains with status 1 get files; the channel's own domain gets files
                // whatever its channel status.
                queryWrapper.eq("status", 1); // 只生成启用的域名
                List<HtSiteChannelDomain> domainList = domainService.list(queryWrapper);

                String siteName = channel.getSiteName();

                // 为主域名生成文件
                if (processedDomainName != null && !processedDomainName.isEmpty()) {
                    // Throws IOException when the name would escape jsPath, which the outer catch
                    // turns into a failure for the whole channel.
                    File dir = resolveDomainDir(processedDomainName);
                    if (!dir.exists()) {
                        // The mkdirs result is not checked; if creation fails, the FileWriter
                        // below throws instead.
                        dir.mkdirs();
                    }

                    File hmJs = new File(dir, "sc.js");
                    // The false argument truncates any existing file, so each run fully replaces
                    // the previous content.
                    try (FileWriter writer = new FileWriter(hmJs, false)) {
                        // siteName is written between double quotes as it is; a null siteName is
                        // written as the text null.
                        writer.write("var __xyz_cid_=\"" + cid + "\";");
                        writer.write("var __xyz_sn_=\"" + siteName + "\";");
                        writer.write("var __xyz_share_domain_=\"" + (shareDomain != null ? shareDomain : "") + "\";");
                        // The first statistics code follows the variable declarations in sc.js,
                        // while ss.js holds only the second code.
                        writer.write(statisticsCode != null ? statisticsCode : "");
                    } catch (IOException e) {
                        log.error("生成渠道[{}]的hm.js失败", channel.getSiteName(), e);
                        throw e;
                    }

                    File hm2Js = new File(dir, "ss.js");
                    try (FileWriter writer = new FileWriter(hm2Js, false)) {
                        writer.write(statisticsCode2 != null ? statisticsCode2 : "");
                    } catch (IOException e) {
                        log.error("生成渠道[{}]的hm2.js失败", channel.getSiteName(), e);
                        throw e;
                    }
                }

                // 为每个子域名生成相同的文件
                if (domainList != null && !domainList.isEmpty()) {
                    // Child domain files get the same content as the channel domain's files; a
                    // child domain that normalizes to the channel's directory name rewrites the
                    // same files.
                    for (HtSiteChannelDomain domain : domainList) {
                        // 同样处理子域名
                        String originalSubDomain = domain.getChildDomain();
                        String processedSubDomain = normalizeDomainNameForPath(originalSubDomain);

                        if (processedSubDomain != null && !processedSubDomain.isEmpty()) {
                            try {
                                // A child domain that resolves outside jsPath aborts the rest of
                                // this channel's child domains, since the rethrow reaches the
                                // outer catch.
                                File subDir = resolveDomainDir(processedSubDomain);
                                if (!subDir.exists()) {
                                    subDir.mkdirs();
                                }

                                File subHmJs = new File(subDir, "sc.js");
                                try (FileWriter writer = new FileWriter(subHmJs, false)) {
                                    writer.write("var __xyz_cid_=\"" + cid + "\";");
                                    writer.write("var __xyz_sn_=\"" + siteName + "\";");
                                    writer.write("var __xyz_share_domain_=\"" + (shareDomain != null ? shareDomain : "") + "\";");
                                    writer.write(statisticsCode != null ? statisticsCode : "");
                                }

                                File subHm2Js = new File(subDir, "ss.js");
                                try (FileWriter writer = new FileWriter(subHm2Js, false)) {
                                    writer.write(statisticsCode2 != null ? statisticsCode2 : "");
                                }
                            } catch (IOException e) {
                                log.error("生成子域名[{}]的文件失败", domain.getChildDomain(), e);
                                // Rethrown so the per-channel catch records the failure; files
                                // already written for this channel stay on disk.
                                throw e;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The exception itself is not logged here; the message names only the channel, and
                // earlier logs hold the cause for IO errors.
                failCount++;
                resultMsg.append("渠道[").append(channel.getSiteName()).append("]生成失败; ");
            }
        }

        // Any single failed channel turns the whole response into an error, even though other
        // channels' files were written.
        if (failCount > 0) {
            log.error(resultMsg.toString());
            return Result.error("生成失败, 失败原因: " + resultMsg.toString());
        }
        return Result.OK("生成成功");
    }

}
