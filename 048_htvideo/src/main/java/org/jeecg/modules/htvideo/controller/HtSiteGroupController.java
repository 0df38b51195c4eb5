/*
 * Manages site groups over REST: paged and filtered listing, lookup, deletion, and create and edit
 * endpoints that turn newline-separated domain text into comma-separated strings before saving the
 * group. After saving, create and edit add one jump-domain row and, when credentials are found,
 * one SSL replacement row for each new host. They then rebuild domains_config.json from the full
 * jump-domain and SSL tables, start a sync shell script, and post to the remote API through
 * apiPath and baseBodyParams from BaseController. The group must be saved before seeding, because
 * the seeded rows carry its id, and the snapshot is built after seeding so it includes them. A
 * separate endpoint writes per-domain statistics and config scripts under uploadPath and jsPath,
 * after checking each path's canonical location.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.htvideo.dto.SiteGroupDTO;
import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;
import org.jeecg.modules.htvideo.entity.HtCloudFlareRecord;
import org.jeecg.modules.htvideo.entity.HtJumpDomains;
import org.jeecg.modules.htvideo.entity.HtSiteGroup;
import org.jeecg.modules.htvideo.groups.UpdateGroup;
import org.jeecg.modules.htvideo.service.IHostSslReplaceRecordService;
import org.jeecg.modules.htvideo.service.IHtCloudFlareRecordService;
import org.jeecg.modules.htvideo.service.IHtJumpDomainsService;
import org.jeecg.modules.htvideo.service.IHtSiteGroupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 网站分组信息
 */
@Api(tags = "\u7f51\u7ad9\u5206\u7ec4\u7ba1\u7406")
@RestController
@RequestMapping("/ht/sitegroup")
public class HtSiteGroupController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(HtSiteGroupController.class);

    @Autowired
    private IHtSiteGroupService htSiteGroupService;

    @Autowired
    private IHtJumpDomainsService htJumpDomainsService;

    @Autowired
    private IHtCloudFlareRecordService htCloudFlareRecordService;

    @Autowired
    private IHostSslReplaceRecordService hostSslReplaceRecordService;

    /**
     * Root for conf/domains_config.json and the tj directory of per-domain statistics scripts.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;

    /**
     * Root under which generateJsFile creates one directory per domain holding hm.html and
     * conf.js.
     */
    @Value("${jeecg.path.webapp}")
    protected String jsPath;

    /**
     * Joined directly to "sync_conf.sh" with no separator added, so the configured value must end
     * with one.
     */
    @Value("${ht.syncPath}")
    protected String syncPath;

    /**
     * 分页列表查询
     *
     * @param params
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u5206\u9875\u5217\u8868\u67e5\u8be2")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u5206\u9875\u5217\u8868\u67e5\u8be2", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u5206\u9875\u5217\u8868\u67e5\u8be2")
    @PostMapping(value = "/list")
    public Result<IPage<HtSiteGroup>> queryPageList(@RequestBody Map<String, Object> params) {
        // pageNo and pageSize default to 1 and 10; each value is turned into a string and parsed,
        // so JSON numbers and numeric strings both work, while anything non-numeric throws
        // NumberFormatException out of this method.
        Page<HtSiteGroup> page = new Page<>(
                Integer.parseInt(params.getOrDefault("pageNo", 1).toString()),
                Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));

        // The cast only accepts a JSON string; a numeric keyword would fail here.
        String keyword = (String)params.get("keyword"); 

        QueryWrapper<HtSiteGroup> queryWrapper = new QueryWrapper<>();

        if (keyword != null && !keyword.isEmpty()) {
            // Wrapping the three LIKE clauses in and(...) puts them in parentheses, so the status
            // filter is ANDed with the whole OR group; keyword "abc" with status 1 gives
            // (channel_name LIKE '%abc%' OR site_name LIKE '%abc%' OR domain_name LIKE '%abc%')
            // AND status = 1.
            queryWrapper.and(wq -> 
                wq.like("channel_name", keyword).or()
                  .like("site_name", keyword).or()
                  .like("domain_name", keyword)
            );
        }

        // Applied only when status is present and non-null; a number or a numeric string both
        // parse.
        if (params.get("status") != null) {
            queryWrapper.eq("status", Integer.valueOf(params.get("status").toString()));
        }
        // Most recently updated groups come first.
        queryWrapper.orderByDesc("update_time");

        IPage<HtSiteGroup> pageList = htSiteGroupService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     *
     * @param siteGroupDTO
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u6dfb\u52a0")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u6dfb\u52a0", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u6dfb\u52a0")
    @PostMapping(value = "/add")
    public Result<HtSiteGroup> add(@RequestBody @Validated SiteGroupDTO siteGroupDTO) {
        // Any exception from parsing, saving, writing files or the remote posts ends in the catch
        // below and gives the generic failure result.
        try {
            // 实体类
            HtSiteGroup htSiteGroup = new HtSiteGroup();
            // 复制属性
            BeanUtils.copyProperties(siteGroupDTO, htSiteGroup);
            // 热门域名处理
            String originalDomainName = htSiteGroup.getDomainName();
            // An empty array leaves the seeding loop below with nothing to do when no domain text
            // is sent.
            String[] domains = new String[0];
            // The split pattern \s*\R\s* breaks on any line break and trims whitespace around it,
            // so runs of blank lines merge into one separator; " a.com \r\n\r\n b.com:8080"
            // becomes ["a.com", "b.com:8080"], stored as "a.com,b.com:8080".
            if (originalDomainName != null && !originalDomainName.isEmpty()) {
                // 使用正则匹配一个或多个换行符并分割字符串
                domains = originalDomainName.split("\\s*\\R\\s*");
                // 用逗号将域名数组连接成一个字符串
                String commaSeparatedDomains = String.join(",", domains);
                htSiteGroup.setDomainName(commaSeparatedDomains);
            }

            // 防止拦截域名处理
            String originalJumpDomains = htSiteGroup.getJumpDomains();
            // Jump domains are normalised the same way but only stored; they are not seeded as
            // rows.
            String[] jumpDomains = new String[0];
            if (originalJumpDomains != null && !originalJumpDomains.isEmpty()) {
                // 使用正则匹配一个或多个换行符并分割字符串
                jumpDomains = originalJumpDomains.split("\\s*\\R\\s*");
                // 用逗号将域名数组连接成一个字符串
                String commaSeparatedDomains = String.join(",", jumpDomains);
                htSiteGroup.setJumpDomains(commaSeparatedDomains);
            }
            // The current Shiro subject's principal is cast to LoginUser, and its username fills
            // both the creator and updater fields.
            LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
            htSiteGroup.setCreateTime(new Date());
            htSiteGroup.setCreateBy(sysUser.getUsername());
            htSiteGroup.setUpdateTime(new Date());
            htSiteGroup.setUpdateBy(sysUser.getUsername());

            // 保存分组信息
            htSiteGroupService.save(htSiteGroup);

            // Runs after save, which fills in the generated id that the seeded jump-domain rows
            // use as their channel id.
            if (domains.length > 0) {
                for (String domain : domains) {
                    String host = "";
                    int port = 80;
                    // "b.com:8080" gives host b.com and port 8080; "b.com" keeps port 80;
                    // "b.com:x" keeps 80 because the parse error is ignored; only the first two
                    // colon-separated parts are read.
                    if (domain.contains(":")) {
                        String[] parts = domain.split(":");
                        host = parts[0];
                        try {
                            port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            // 端口格式错误时使用默认端口80
                        }
                    } else {
                        host = domain;
                    }

                    // 查询域名是否已经存在
                    long jumpDomainCount = htJumpDomainsService.count(new QueryWrapper<HtJumpDomains>().eq("domain", host));

                    // 如果域名不存在，则创建并保存
                    if (jumpDomainCount == 0) {
                        // A row is added only when no row with this host exists in any channel, so
                        // a host already held by another group stays with that group; usefull is
                        // set to 1 because generateJsonData keeps only those rows.
                        HtJumpDomains htJumpDomains = new HtJumpDomains();
                        htJumpDomains.setDomain(host);
                        htJumpDomains.setPort(port);
                        htJumpDomains.setChannelId(htSiteGroup.getId().toString());
                        htJumpDomains.setUsefull(1);
                        htJumpDomainsService.save(htJumpDomains);
                    }

                    // 查询匹配的ssl记录是否已经存在
                    long sslRecordCount = hostSslReplaceRecordService.count(new QueryWrapper<HostSslReplaceRecord>().eq("host", host));
                    // 如果ssl记录不存在，则创建并保存
                    if (sslRecordCount == 0) {
                        // Credentials come from the record whose id equals the group's cloudFlare
                        // value; if none matches, no SSL row is made for this host.
                        HtCloudFlareRecord cloudFlareRecord = htCloudFlareRecordService.getOne(new QueryWrapper<HtCloudFlareRecord>().eq("id", htSiteGroup.getCloudFlare()));
                        if (cloudFlareRecord != null) {
                            // The private key and fullchain are not set here, and generateJsonData
                            // leaves out rows with an empty fullchain, so this host is not in the
                            // ssl section yet.
                            HostSslReplaceRecord hostSslReplaceRecord = new HostSslReplaceRecord();
                            hostSslReplaceRecord.setHost(host);
                            hostSslReplaceRecord.setCfAccountId(cloudFlareRecord.getCfAccountId());
                            hostSslReplaceRecord.setCfApiKey(cloudFlareRecord.getCfApiKey());
                            hostSslReplaceRecord.setCfToken(cloudFlareRecord.getCfToken());
                            hostSslReplaceRecord.setZerosslApi(cloudFlareRecord.getZerosslApi());
                            hostSslReplaceRecordService.save(hostSslReplaceRecord);
                        }
                    }
                }
            }

            // The snapshot covers all groups, not just this one, and is built only after seeding
            // so the new rows are in it.
            JSONObject jsonData = generateJsonData();
            saveJsonToStaticFolder(jsonData);

            // 添加广告
            JSONObject params = new JSONObject();
            // Posts a fixed source channel id and the new group id to the addAdvByBaseChannel
            // endpoint; neither this response nor the refresh response is checked.
            params.put("oriChannelId", 5);
            params.put("newChannelId", htSiteGroup.getId());
            RestUtil.post(apiPath + ApiConfig.addAdvByBaseChannel, null, baseBodyParams(params));

            // 刷新配置文件
            RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));

            // Reached only when every step above finished without throwing.
            return Result.OK("\u6dfb\u52a0\u6210\u529f\uff01", htSiteGroup);
        } catch (Exception e) {
            // Only the exception's toString is logged, with no stack trace.
            log.error(e.toString());
        }
        return Result.error("\u6dfb\u52a0\u5931\u8d25");
    }

    /**
     * 编辑
     *
     * @param siteGroupDTO
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u7f16\u8f91")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u7f16\u8f91", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u7f16\u8f91")
    @PostMapping(value = "/edit")
    public Result<HtSiteGroup> edit(@RequestBody @Validated(UpdateGroup.class) SiteGroupDTO siteGroupDTO) {
        try {
            // The DTO is validated with the UpdateGroup group, and its id picks the row to change.
            HtSiteGroup htSiteGroup = htSiteGroupService.getById(siteGroupDTO.getId());
            // 判断是否查询到对应数据
            if (htSiteGroup == null) {
                return Result.error("\u672a\u627e\u5230\u5bf9\u5e94\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f");
            }

            // 处理域名格式，按换行符分割
            String originalDomainName = siteGroupDTO.getDomainName();
            String[] domains = new String[0];
            if (originalDomainName != null && !originalDomainName.isEmpty()) {
                // Same line-break split and comma join as in add; when the text is absent or
                // empty, the stored list is left unchanged.
                domains = originalDomainName.split("\\s*\\R\\s*");
                String commaSeparatedDomains = String.join(",", domains);
                htSiteGroup.setDomainName(commaSeparatedDomains);
            }

            // 处理跳转域名格式，按换行符分割
            String originalJumpDomains = siteGroupDTO.getJumpDomains();
            String[] jumpDomains = new String[0];
            if (originalJumpDomains != null && !originalJumpDomains.isEmpty()) {
                jumpDomains = originalJumpDomains.split("\\s*\\R\\s*");
                String commaSeparatedDomains = String.join(",", jumpDomains);
                htSiteGroup.setJumpDomains(commaSeparatedDomains);
            }

            // The two list fields are excluded so the comma-joined values set above are not
            // replaced by the raw text; Spring's copyProperties copies every other property, null
            // values included, onto the loaded entity.
            BeanUtils.copyProperties(siteGroupDTO, htSiteGroup, "domainName", "jumpDomains");
            LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
            htSiteGroup.setUpdateTime(new Date());
            htSiteGroup.setUpdateBy(sysUser.getUsername());
            htSiteGroupService.updateById(htSiteGroup);

            // Same seeding as in add; it only inserts, so hosts dropped from the list keep their
            // existing jump-domain and SSL rows.
            if (domains.length > 0) {
                for (String domain : domains) {
                    String host = "";
                    int port = 80;

                    if (domain.contains(":")) {
                        String[] parts = domain.split(":");
                        host = parts[0];
                        try {
                            port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            // The message goes to standard output, and the port stays at 80.
                            System.out.println("\u7aef\u53e3\u683c\u5f0f\u9519\u8bef");
                        }
                    } else {
                        host = domain;
                    }

                    // 查询域名是否已经存在
                    long jumpDomainCount = htJumpDomainsService.count(new QueryWrapper<HtJumpDomains>().eq("domain", host));

                    // 如果域名不存在，则创建并保存
                    if (jumpDomainCount == 0) {
                        HtJumpDomains htJumpDomains = new HtJumpDomains();
                        htJumpDomains.setDomain(host);
                        htJumpDomains.setPort(port);
                        htJumpDomains.setChannelId(htSiteGroup.getId().toString());
                        htJumpDomains.setUsefull(1);
                        htJumpDomainsService.save(htJumpDomains);
                    }

                    // 查询匹配的ssl记录是否已经存在
                    long sslRecordCount = hostSslReplaceRecordService.count(new QueryWrapper<HostSslReplaceRecord>().eq("host", host));
                    // 如果ssl记录不存在，则创建并保存
                    if (sslRecordCount == 0) {
                        HtCloudFlareRecord cloudFlareRecord = htCloudFlareRecordService.getOne(new QueryWrapper<HtCloudFlareRecord>().eq("id", htSiteGroup.getCloudFlare()));
                        if (cloudFlareRecord != null) {
                            HostSslReplaceRecord hostSslReplaceRecord = new HostSslReplaceRecord();
                            hostSslReplaceRecord.setHost(host);
                            hostSslReplaceRecord.setCfAccountId(cloudFlareRecord.getCfAccountId());
                            hostSslReplaceRecord.setCfApiKey(cloudFlareRecord.getCfApiKey());
                            hostSslReplaceRecord.setCfToken(cloudFlareRecord.getCfToken());
                            hostSslReplaceRecord.setZerosslApi(cloudFlareRecord.getZerosslApi());
                            hostSslReplaceRecordService.save(hostSslReplaceRecord);
                        }
                    }
                }
            }

            // The snapshot is rebuilt as in add, but edit makes no advert copy call.
            JSONObject jsonData = generateJsonData();
            saveJsonToStaticFolder(jsonData);

            // 刷新配置文件
            RestUtil.post(apiPath + ApiConfig.refreshConfig, null, baseBodyParams(null));

            return Result.OK("\u7f16\u8f91\u6210\u529f!", htSiteGroup);
        } catch (Exception e) {
            log.error(e.toString());
        }
        return Result.error("\u7f16\u8f91\u5931\u8d25");
    }
        
    // 生成JSON数据
    private JSONObject generateJsonData() {
        // Result shape:
        // {"jump_domains":[{"channel_id","domain","jump_domains":[...]}],"ssl":[{"host","private_key","fullchain_crt"}]}.
        JSONObject result = new JSONObject();
        
        // 1. 获取所有跳转域名数据
        List<HtJumpDomains> allDomains = htJumpDomainsService.list();
        
        // 2. 按channel_id分组处理
        Map<String, List<HtJumpDomains>> domainsByChannel = allDomains.stream()
                .filter(domain -> domain.getUsefull() == 1) // 只处理有效的域名
                .collect(Collectors.groupingBy(HtJumpDomains::getChannelId));
        
        // Jump-domain rows only decide which groups appear: each group with at least one usable
        // row appears once, and its domain and jump_domains values come from the group record, not
        // from the rows; two usable rows with channel id "7" give one entry built from group 7.
        JSONArray jumpDomainsArray = new JSONArray();
        
        // 3. 处理每个分组
        for (Map.Entry<String, List<HtJumpDomains>> entry : domainsByChannel.entrySet()) {
            String channelId = entry.getKey();
            List<HtJumpDomains> domains = entry.getValue();
            
            // groupingBy never produces an empty list, so this check never skips an entry.
            if (domains.isEmpty()) {
                continue;
            }
            
            // 提取跳转域名数据
            JSONObject channelObj = new JSONObject();
            channelObj.put("channel_id", channelId);
            
            // 首先从htJumpDomains表获得channel_id
            // 然后拿着这个channel_id找htSiteGroup表里对应的记录
            // 拿到channel_id整个对象后再去拿domain_name
            HtSiteGroup htSiteGroup = htSiteGroupService.getById(channelId);
            // Channel ids that match no group are dropped from the output.
            if (htSiteGroup == null) {
                continue;
            }
            
            // The comma-joined string is written as stored, not split.
            channelObj.put("domain", htSiteGroup.getDomainName());
            
            String originalJumpDomains = htSiteGroup.getJumpDomains();
            String[] jumpDomains = new String[0];
            if (originalJumpDomains != null && !originalJumpDomains.isEmpty()) {
                // 按逗号分割字符串
                jumpDomains = originalJumpDomains.split(",");
            }
            
            // Written as an array: "x.com,y.com" becomes ["x.com","y.com"], and an absent or empty
            // value becomes [].
            channelObj.put("jump_domains", jumpDomains);
            
            jumpDomainsArray.add(channelObj);
        }
        
        result.put("jump_domains", jumpDomainsArray);
        
        // 4. 获取所有SSL数据
        List<HostSslReplaceRecord> allSslRecords = hostSslReplaceRecordService.list();
        
        JSONArray sslArray = new JSONArray();
        
        // Every SSL row is scanned, but only rows with a non-empty fullchain are written, each
        // with its host and private key.
        for (HostSslReplaceRecord record : allSslRecords) {
            // 只处理有fullchain的记录
            if (record.getSslFullchain() != null && !record.getSslFullchain().isEmpty()) {
                JSONObject sslObj = new JSONObject();
                sslObj.put("host", record.getHost());
                sslObj.put("private_key", record.getPrivateKey());
                sslObj.put("fullchain_crt", record.getSslFullchain());
                
                sslArray.add(sslObj);
            }
        }
        
        result.put("ssl", sslArray);
        
        return result;
    }
    
    // 保存JSON到上传目录下的conf目录，并执行同步脚本
    private void saveJsonToStaticFolder(JSONObject jsonData) throws IOException {
        // 获取目标文件路径
        String jsonFilePath = uploadPath + "/conf/domains_config.json";
        
        // 确保目录存在
        File directory = new File(uploadPath + "/conf");
        // mkdirs also creates any missing parent directories.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        
        // 保存JSON文件
        File jsonFile = new File(jsonFilePath);
        // FileWriter replaces the whole file on each call and uses the platform default charset;
        // an IOException goes to the caller's catch.
        try (FileWriter writer = new FileWriter(jsonFile)) {
            writer.write(jsonData.toJSONString());
        }

        log.info("JSON\u6587\u4ef6\u5df2\u4fdd\u5b58\u5230: " + jsonFile.getAbsolutePath());
        // bash is started and not waited for, and the merged output is never read; a launch
        // failure is only logged, so the caller still reports success.
        try {
            // 同步
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", syncPath + "sync_conf.sh");
            processBuilder.redirectErrorStream(true); // 合并错误流到标准流
            processBuilder.start();
        } catch (Exception e) {
            log.info("sync_conf.sh\u6267\u884c\u51fa\u9519\u4e86: " +e.toString());
        }

    }

    /**
     * 通过id删除
     *
     * @param params
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u5220\u9664")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u5220\u9664", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u5220\u9664")
    @PostMapping(value = "/delete")
    public Result<?> delete(@RequestBody Map<String, Object> params) {
        // The id must arrive as a JSON integer for this cast to succeed.
        Integer id = (Integer)params.get("id");
        // Only the group row is removed; its jump-domain rows, SSL rows and the config snapshot
        // are not touched here.
        htSiteGroupService.removeById(id);
        return Result.OK("\u5220\u9664\u6210\u529f!");
    }

    /**
     * 通过id查询
     *
     * @param params
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u67e5\u8be2")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u67e5\u8be2", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u901a\u8fc7id\u67e5\u8be2")
    @PostMapping(value = "/queryById")
    public Result<HtSiteGroup> queryById(@RequestBody Map<String, Object> params) {
        // Same integer cast as delete; when id is absent, null goes to getById.
        Integer id = (Integer)params.get("id");
        HtSiteGroup htSiteGroup = htSiteGroupService.getById(id);
        if (htSiteGroup == null) {
            return Result.error("\u672a\u627e\u5230\u5bf9\u5e94\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f");
        }
        return Result.OK(htSiteGroup);
    }

    /**
     * 根据id生成统计js、hm.html和conf.js
     *
     * @param params
     * @return
     */
    @ApiOperation(value = "\u751f\u6210hm.js\u548cconf.js", notes = "\u6839\u636eid\u751f\u6210js\u6587\u4ef6")
    @PostMapping(value = "/generateJsFile")
    public Result<?> generateJsFile(@RequestBody Map<String, Integer> params) {
        // A missing id returns an error before any lookup.
        Integer id = params.get("id");
        if (id == null) {
            return Result.error("\u7f3a\u5c11\u53c2\u6570id");
        }
        
        HtSiteGroup htSiteGroup = htSiteGroupService.getById(id);
        if (htSiteGroup == null) {
            return Result.error("\u672a\u627e\u5230\u5bf9\u5e94\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f");
        }
        
        String domainName = htSiteGroup.getDomainName();
        String statisticsCode = htSiteGroup.getStatisticsCode();
        String statisticsScript = htSiteGroup.getStatisticsScript();
 
        Integer cid = htSiteGroup.getId();
        String siteName = htSiteGroup.getSiteName();

        // Each non-blank comma-separated domain gets three files; the first failure returns an
        // error, and files already written for earlier domains stay in place.
        if(StringUtils.isNotBlank(domainName)) {
            String[] domainList = domainName.split(",");
            for (String domain : domainList) {
                // The colon is replaced by a hyphen before building paths, so "b.com:8080" gives
                // tj/b.com-8080.js and the directory b.com-8080.
                if(StringUtils.isNotBlank(domain)) {
                    // 支持端口域名
                    domain = domain.replace(":", "-");

                    // 生成tj目录下的js文件
                    String tjDir = this.uploadPath + "/tj";
                    File tjdir = new File(tjDir);
                    if (!tjdir.exists()) {
                        // 如果目录不存在，则创建目录
                        tjdir.mkdirs();
                    }
                    // 根据域名生成统计js
                    File tjJs = new File(tjdir, domain + ".js");
                    // Names that resolve outside tj, such as "../x", get an error result before
                    // any write.
                    if (!isInsideDirectory(tjdir, tjJs)) {
                        return Result.error("\u57df\u540d\u683c\u5f0f\u9519\u8bef: " + domain);
                    }
                    try (FileWriter writer = new FileWriter(tjJs, false)) {
                        // The file holds two variable assignments with the group id and site name,
                        // followed by the statistics code or nothing.
                        writer.write("var __xyz_cid_=\""+ cid +"\";");
                        writer.write("var __xyz_sn_=\""+ siteName +"\";");
                        writer.write(statisticsCode != null ? statisticsCode : "");
                    } catch (IOException e) {
                        log.error("\u751f\u6210\u6e20\u9053[{}]\u7684\u7edf\u8ba1\u4ee3\u7801\u5931\u8d25", siteName, e);
                        return Result.error("\u751f\u6210\u7edf\u8ba1\u4ee3\u7801\u5931\u8d25: " + e.getMessage());
                    }

                    // 生成jsPath目录下域名的js文件和hm.html
                    String baseDir = this.jsPath + "/" + domain;
                    File dir = new File(baseDir);
                    // The per-domain directory must lie strictly below jsPath; domain "." resolves
                    // to jsPath itself and is rejected.
                    if (!isInsideDirectory(new File(this.jsPath + "/"), dir)) {
                        return Result.error("\u57df\u540d\u683c\u5f0f\u9519\u8bef: " + domain);
                    }
                    if (!dir.exists()) {
                        // 如果目录不存在，则创建目录
                        dir.mkdirs();
                    }
                    // 生成hm.html
                    File hmHtml = new File(dir, "hm.html");
                    // hm.html holds only the statistics script, or is empty when the script is
                    // null.
                    try (FileWriter writer = new FileWriter(hmHtml, false)) {
                        writer.write(statisticsScript != null ? statisticsScript : "");
                    } catch (IOException e) {
                        log.error("\u751f\u6210\u6e20\u9053[{}]\u7684hm.html\u5931\u8d25", siteName, e);
                        return Result.error("\u751f\u6210hm.html\u5931\u8d25: " + e.getMessage());
                    }

                    // 根据域名生成conf.js
                    File confJs = new File(dir, "conf.js");
                    // conf.js holds the same two assignments as the tj file, without statistics
                    // code.
                    try (FileWriter writer = new FileWriter(confJs, false)) {
                        writer.write("var __xyz_cid_=\""+ cid +"\";");
                        writer.write("var __xyz_sn_=\""+ siteName +"\";");
                    } catch (IOException e) {
                        // This write failure returns an error without logging, unlike the two
                        // above.
                        return Result.error("\u751f\u6210conf.js\u5931\u8d25: " + e.getMessage());
                    }
                }
            }
        }

        return Result.OK("\u751f\u6210js\u6587\u4ef6\u6210\u529f\uff01");
    }

    // 判断目标文件是否位于指定目录之下
    private static boolean isInsideDirectory(File base, File target) {
        // Canonical paths resolve ".", ".." and symbolic links; the trailing separator stops a
        // sibling with the same prefix from matching, so base /data/tj rejects /data/tjx/a.js, and
        // any I/O error gives false.
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 查询全部渠道信息
     *
     * @param channelName
     * @param siteName
     * @param domainName
     * @return
     */
    @AutoLog("\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u67e5\u8be2\u5168\u90e8")
    @ApiOperation(value = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u67e5\u8be2\u5168\u90e8", notes = "\u7f51\u7ad9\u5206\u7ec4\u4fe1\u606f-\u67e5\u8be2\u5168\u90e8")
    @PostMapping(value = "/listAll")
    public Result<List<HtSiteGroup>> queryAllList(
            @RequestParam(name = "channelName", required = false) String channelName,
            @RequestParam(name = "siteName", required = false) String siteName,
            @RequestParam(name = "domainName", required = false) String domainName) {
        
        // A QueryWrapper built from an entity adds an equality test for each non-null field, so
        // with no parameters every group is returned, and channelName "x" matches only
        // channel_name = 'x' exactly, not LIKE.
        HtSiteGroup record = new HtSiteGroup();
        record.setChannelName(channelName);
        record.setSiteName(siteName);
        record.setDomainName(domainName);
        
        // 查询条件
        QueryWrapper<HtSiteGroup> queryWrapper = new QueryWrapper<>(record);
        List<HtSiteGroup> list = htSiteGroupService.list(queryWrapper);
        return Result.OK(list);
    }

}
