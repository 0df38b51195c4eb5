/*
 * Scheduled job that writes a JSON file of jump domains per channel and SSL certificate data under
 * the upload path, then starts a shell script to sync it. The HtJumpDomains rows only decide which
 * channels appear. The domain and jump list of each channel come from its HtSiteGroup. Generation
 * runs fully before the file is written, so a query failure leaves the previous file in place.
 */
package org.jeecg.modules.htvideo.quartz.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.htvideo.entity.HostSslReplaceRecord;
import org.jeecg.modules.htvideo.entity.HtJumpDomains;
import org.jeecg.modules.htvideo.entity.HtSiteGroup;
import org.jeecg.modules.htvideo.service.IHostSslReplaceRecordService;
import org.jeecg.modules.htvideo.service.IHtJumpDomainsService;
import org.jeecg.modules.htvideo.service.IHtSiteGroupService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description: 跳转域名和SSL证书数据生成
 */
@Slf4j
@Component
public class JumpDomainsJob implements Job {

    // 上传路径
    @Value(value = "${jeecg.path.upload}")
    private String uploadPath;

    // 文件同步脚本路径
    @Value(value = "${ht.syncPath}")
    protected String syncPath;

    @Autowired
    private IHtSiteGroupService htSiteGroupService;

    @Autowired
    private IHtJumpDomainsService jumpDomainsService;

    @Autowired
    private IHostSslReplaceRecordService sslReplaceRecordService;

    // 静态资源路径
    @Value(value = "${spring.resource.static-locations}")
    private String staticLocations;

    @Setter
    private String parameter;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Both steps share one try block, so an error in either one fails the run through
        // JobExecutionException.
        log.info("开始执行跳转域名和SSL证书数据生成任务，Job Execution key：" + jobExecutionContext.getJobDetail().getKey());
        try {
            JSONObject jsonData = generateJsonData();
            saveJsonToStaticFolder(jsonData);
            log.info("跳转域名和SSL证书数据生成任务执行成功！" + "时间: " + DateUtils.now());
        } catch (Exception e) {
            log.error("跳转域名和SSL证书数据生成任务执行失败", e);
            throw new JobExecutionException(e);
        }
    }

    /**
     * 生成JSON数据
     */
    private JSONObject generateJsonData() {
        // Rows are kept only when usefull equals 1 and are then grouped by channel id. A null flag
        // or a null channel id throws during the stream and fails the run.
        JSONObject result = new JSONObject();
        
        // 获取所有跳转域名数据
        List<HtJumpDomains> allDomains = jumpDomainsService.list();
        
        // 只保留可用的域名，按channel_id分组
        Map<String, List<HtJumpDomains>> domainsByChannel = allDomains.stream()
                .filter(domain -> domain.getUsefull() == 1)
                .collect(Collectors.groupingBy(HtJumpDomains::getChannelId));

        // 生成jump_domains部分
        JSONArray jumpDomainsArray = new JSONArray();
        for (Map.Entry<String, List<HtJumpDomains>> entry : domainsByChannel.entrySet()) {
            String channelId = entry.getKey();
            List<HtJumpDomains> domains = entry.getValue();

            if (domains.isEmpty()) {
                continue;
            }

            JSONObject channelObj = new JSONObject();
            channelObj.put("channel_id", channelId);
            // The channel id is used as the site group's primary key. A channel without a matching
            // group is left out of the output entirely.
            HtSiteGroup htSiteGroup = htSiteGroupService.getById(channelId);
            if (htSiteGroup == null) {
                continue;
            }
            channelObj.put("domain", htSiteGroup.getDomainName());

            // 提取域名列表（jumpDomains字段为按逗号连接的字符串）
            String originalJumpDomains = htSiteGroup.getJumpDomains();
            // A null or empty value yields an empty array, so the jump_domains key is always
            // present. For example, "a.com,b.com" becomes ["a.com","b.com"].
            String[] jumpDomains = new String[0];
            if (originalJumpDomains != null && !originalJumpDomains.isEmpty()) {
                // 按逗号分割字符串
                jumpDomains = originalJumpDomains.split(",");
            }
            // For example, a group with domain "x.com" and jumpDomains "a.com,b.com" yields
            // {"channel_id":...,"domain":"x.com","jump_domains":["a.com","b.com"]}. Spaces after
            // the commas are kept.
            channelObj.put("jump_domains", jumpDomains);

            jumpDomainsArray.add(channelObj);
        }
        result.put("jump_domains", jumpDomainsArray);

        // 获取所有SSL证书数据
        List<HostSslReplaceRecord> allSslRecords = sslReplaceRecordService.list();
        JSONArray sslArray = new JSONArray();

        // Records without a full chain are skipped. The host and private key are copied as stored,
        // even when they are null.
        for (HostSslReplaceRecord record : allSslRecords) {
            // 只处理有SSL证书数据的记录
            if (record.getSslFullchain() == null || record.getSslFullchain().isEmpty()) {
                continue;
            }

            JSONObject sslObj = new JSONObject();
            sslObj.put("host", record.getHost());
            sslObj.put("private_key", record.getPrivateKey());
            sslObj.put("fullchain_crt", record.getSslFullchain());

            sslArray.add(sslObj);
        }
        result.put("ssl", sslArray);

        return result;
    }

    /**
     * 保存JSON文件到上传目录下的conf文件夹，并执行同步脚本
     */
    private void saveJsonToStaticFolder(JSONObject jsonData) throws IOException {
        // The same file name is overwritten on every run, so it always reflects the latest query.
        String jsonFilePath = uploadPath + "/conf/domains_config.json";

        // 确保conf文件夹存在
        File directory = new File(uploadPath + "/conf");
        // The mkdirs result is not checked. If the folder cannot be made, the FileWriter below
        // throws.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File jsonFile = new File(jsonFilePath);
        // FileWriter uses the platform default charset. Try-with-resources closes and flushes the
        // file before the sync script is started.
        try (FileWriter writer = new FileWriter(jsonFile)) {
            writer.write(jsonData.toJSONString());
        }

        log.info("JSON文件已保存到: " + jsonFile.getAbsolutePath());

        try {
            // syncPath is joined directly to the script name, so it must end with a path
            // separator.
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", syncPath + "sync_conf.sh");
            processBuilder.redirectErrorStream(true);
            // The process is started but not waited for, and its merged output is never read. The
            // job reports success whether or not the script works.
            processBuilder.start();
        } catch (Exception e) {
            // A failure to start the script is only logged, so the written file stays and the run
            // still succeeds.
            log.info("sync_conf.sh执行出错了: " + e.toString());
        }
    }
}
