/*
 * Stores Word templates bound to design forms and fills a template with one form record to produce
 * a new document in object storage. Saving resolves the form by id or code and writes both back
 * onto the template, while updates leave that binding as stored. Generation runs
 * genWordTemplateUrl, then generateAndUploadWord, then readFileBytes: template bytes are fetched
 * over HTTP(S) or from the configured upload directory, passed to WordTemplateGenerator, and the
 * result is uploaded to MinIO or OSS, whose returned path is the result. Business errors reach the
 * caller as JeecgBootBizTipException with a user-facing message.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.MinioUtil;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.Path;
import org.jeecg.modules.online.desform.word.WordTemplateGenerator;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormWordTemplate;
import org.jeecg.modules.online.desform.mapper.DesignFormWordTemplateMapper;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormWordTemplateService;
import org.jeecg.modules.online.desform.util.HttpsDownloader;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("designFormWordTemplateService")
public class DesignFormWordTemplateServiceImpl extends ServiceImpl<DesignFormWordTemplateMapper, DesignFormWordTemplate> implements IDesignFormWordTemplateService {

    /**
     * Supplies the upload type, checked before generation, and the upload directory used for local
     * template paths.
     */
    @Autowired
    private JeecgBaseConfig baseConfig;
    @Autowired
    private IDesignFormService designFormService;
    @Autowired
    private IDesignFormDataService designFormDataService;


    @Override
    public DesignFormWordTemplate queryByDesformCode(String desformCode) {
        // Selects by exact form code; MyBatis-Plus one() gives null when no template row matches.
        return super.lambdaQuery()
                .eq(DesignFormWordTemplate::getDesformCode, desformCode)
                .one();
    }

    @Override
    public boolean removeByDesformCodes(Collection<String> desformCodes) {
        // A null or empty collection returns true without touching the table, so no DELETE with an
        // empty IN list is built.
        if (CollectionUtils.isEmpty(desformCodes)) {
            return true;
        }
        return super.lambdaUpdate()
                .in(DesignFormWordTemplate::getDesformCode, desformCodes)
                .remove();
    }

    @Override
    public void saveWordTemplate(DesignFormWordTemplate designFormWordTemplate) {
        // 优先匹配desformId
        DesignForm designForm;
        if (oConvertUtils.isNotEmpty(designFormWordTemplate.getDesformId())) {
            designForm = designFormService.getByIdCache(designFormWordTemplate.getDesformId());
        } else if (oConvertUtils.isNotEmpty(designFormWordTemplate.getDesformCode())) {
            designForm = designFormService.getByCode(designFormWordTemplate.getDesformCode());
        } else {
            // Neither id nor code was given, so the request is rejected before any lookup.
            throw new JeecgBootBizTipException("请选择表单");
        }
        if (designForm == null) {
            throw new JeecgBootBizTipException("表单不存在");
        }
        // Both fields are overwritten from the resolved form, so a template saved by code also
        // gets the id, and a code sent alongside an id is replaced by that form's real code.
        designFormWordTemplate.setDesformId(designForm.getId());
        designFormWordTemplate.setDesformCode(designForm.getDesformCode());
        this.save(designFormWordTemplate);
    }

    @Override
    public void updateWordTemplateById(DesignFormWordTemplate designFormWordTemplate) {
        DesignFormWordTemplate wordTemplate = this.getById(designFormWordTemplate.getId());
        if (null == wordTemplate) {
            throw new JeecgBootBizTipException("当前表单word模板未找到！");
        }
        // With MyBatis-Plus's default field strategy, null fields are left out of the UPDATE, so
        // an edit cannot move the template to another form.
        designFormWordTemplate.setDesformId(null);
        designFormWordTemplate.setDesformCode(null);
        this.updateById(designFormWordTemplate);
    }

    @Override
    public String genWordTemplateUrl(String desformCode, String desFormDataId, String tempId, String templateUrl, String procInstId) {
        JSONObject dataJson;
        try {
            // The form is looked up by code only, since the id slot of IdOrCodeParam is null; any
            // exception here is treated like absent data and ends in 表单数据不存在.
            dataJson = designFormDataService.queryJmReportDataById(new IdOrCodeParam(null, desformCode), desFormDataId, true);
        } catch (Exception e) {
            dataJson = null;
        }
        if (dataJson != null) {
            // The record id is put into the data so generateAndUploadWord can read it back and
            // pass it to WordTemplateGenerator as dataId.
            dataJson.put("id", desFormDataId);
            return generateAndUploadWord(tempId, dataJson, desformCode, templateUrl, procInstId);
        }
        throw new JeecgBootBizTipException("表单数据不存在!");
    }

    /**
     * 下载模板并生成word附件
     *
     * @param desformData 表单数据map
     * @return 模板下载路径
     */
    private String generateAndUploadWord(String tempId, JSONObject desformData, String desformCode, String templateUrl, String procInstId) {
        // 检查配置是否正确
        if (!"minio".equals(baseConfig.getUploadType()) && !"alioss".equals(baseConfig.getUploadType())) {
            throw new JeecgBootBizTipException("生成模板失败，请配置当前上传模式为minio或者oss云存储");
        }
        // An explicit templateUrl wins; the stored template's URL is loaded by tempId only when it
        // is empty.
        if (oConvertUtils.isEmpty(templateUrl)) {
            DesignFormWordTemplate wordTemplate = this.getById(tempId);
            templateUrl = wordTemplate.getTemplateUrl();
        }
        // 读取模板内容
        byte[] fileBytes = this.readFileBytes(templateUrl);
        // 生成word模板内容
        try {
            // 表单数据ID
            String dataId = desformData.getString("id");
            WordTemplateGenerator genWordHelper = new WordTemplateGenerator(desformCode, dataId, desformData);
            byte[] wordBytes = genWordHelper.generateWord(fileBytes, procInstId);
            // A null or empty byte array from the generator counts as a failure.
            if (wordBytes == null || wordBytes.length == 0) {
                throw new JeecgBootBizTipException("生成word模板失败！");
            }
            // 上传模板
            InputStream in = new ByteArrayInputStream(wordBytes);
            // Only the file name of templateUrl is kept, with the current milliseconds inserted
            // before the extension, e.g. files/contract.docx at time 123456 becomes
            // contract_123456.docx; a name without a dot makes substring throw, which the generic
            // catch below turns into 生成word模板失败.
            File file = new File(templateUrl);
            String dbPath = "";
            String relativePath = file.getName();
            String name = relativePath.substring(0, relativePath.lastIndexOf("."));
            String suffix = relativePath.substring(relativePath.lastIndexOf(".") + 1);
            name = name + "_" + new Date().getTime() + "." + suffix;
            // The upload type was checked on entry, so one of these branches runs; an empty
            // returned path is still treated as a failure.
            if ("minio".equals(baseConfig.getUploadType())) {
                dbPath = MinioUtil.upload(in, name);
            } else if ("alioss".equals(baseConfig.getUploadType())) {
                dbPath = OssBootUtil.upload(in, name);
            }
            if (oConvertUtils.isEmpty(dbPath)) {
                throw new JeecgBootBizTipException("生成模板失败，请配置当前上传模式为minidao或者oss云存储");
            }
            return dbPath;
        } catch (JeecgBootBizTipException e) {
            throw e;
        } catch (Exception e) {
            // A business exception carried as the cause of another exception is unwrapped so its
            // own message reaches the user; anything else is logged and replaced by a generic
            // message.
            if (e.getCause() instanceof JeecgBootBizTipException) {
                //采集业务异常
                JeecgBootBizTipException cause = (JeecgBootBizTipException) e.getCause();
                throw cause;
            }
            log.error("【Word套打】生成word模板失败！", e);
            throw new JeecgBootBizTipException("生成word模板失败！");
        }
    }

    /**
     * 读取模板字节
     *
     * @param srcImg 流地址
     */
    public byte[] readFileBytes(String srcImg) {
        // The source is chosen by substring: any path containing "http" is fetched remotely, and
        // among those one containing "https" goes through HttpsDownloader. A malformed URL or a
        // download failure returns null.
        HttpURLConnection conn = null;
        byte[] byteData = new byte[0];
        URL url = null;
        // 文件来自网络地址
        if (srcImg.contains("http")) {
            try {
                // The URL is parsed first, so malformed input returns null before the URL check
                // and any connection.
                url = new URL(srcImg);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            // The URL goes through SsrfFileTypeFilter before any request; this call sits outside a
            // try, so whatever it throws propagates to the caller.
            SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
            // https请求
            if (srcImg.contains("https")) {
                try {
                    byteData = HttpsDownloader.downloadBytes(srcImg);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                // http请求
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect timeout is 50000 ms, i.e. 50 seconds.
                    conn.setConnectTimeout(50000);
                    //得到输入流
                    InputStream inStream = conn.getInputStream();
                    byteData = readStreamBytes(inStream);

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            // 文件来自系统目录
            byteData = this.readLocalFile(srcImg);
        }
        return byteData;
    }

    /**
     * Joins the upload directory with srcImg and compares canonical paths, so a path such as
     * ../../x that resolves outside the upload directory returns null; a missing file or other I/O
     * error also gives null.
     */
    private byte[] readLocalFile(String srcImg) {
        Path path = baseConfig.getPath();
        File baseDir = new File(path.getUpload() + File.separator);
        File imageDir = new File(path.getUpload() + File.separator + srcImg);
        try {
            if (!imageDir.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath())) {
                log.error("下载文件路径不在上传目录内:::" + srcImg);
                return null;
            }
            byte[] fileByte = Files.readAllBytes(imageDir.toPath());
            return fileByte;
        } catch (NoSuchFileException e) {
            log.error("下载文件路径未找到:::" + path.getUpload() + File.separator + srcImg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the input; the
     * ByteArrayOutputStream holds only memory.
     */
    private byte[] readStreamBytes(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int len = 0;
        //定义数组
        byte[] buffer = new byte[1024];
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        // 关闭流一定要记得。
        return outStream.toByteArray();
    }
}
