/*
 * Stores one Word print-layout template per design form and fills a template with a form record to
 * produce a document. Saving resolves the owning form by id or code and copies both keys onto the
 * record, while updating clears them so the form link keeps its stored values. genWordTemplateUrl
 * loads the record's report data and hands it to generateWordTemplate. That method fetches the
 * template bytes through loadImageBytes, either from a remote URL or from a file under the upload
 * directory. It renders them with WordTemplateExporter and uploads the result to the MinIO or OSS
 * store named by the configured upload type, returning the stored path.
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
import org.jeecg.modules.online.desform.word.WordTemplateExporter;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormWordTemplate;
import org.jeecg.modules.online.desform.mapper.DesignFormWordTemplateMapper;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormWordTemplateService;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * @Description: Word模板
 */
@Slf4j
@Service("designFormWordTemplateService")
public class DesignFormWordTemplateServiceImpl extends ServiceImpl<DesignFormWordTemplateMapper, DesignFormWordTemplate> implements IDesignFormWordTemplateService {

    @Autowired
    private JeecgBaseConfig baseConfig;
    @Lazy
    @Autowired
    private IDesignFormService designFormService;
    @Lazy
    @Autowired
    private IDesignFormDataService designFormDataService;

    @Override
    public DesignFormWordTemplate queryByDesformCode(String desformCode) {
        // Returns null when no template row has this code; more than one matching row makes the
        // single-row select fail.
        return super.lambdaQuery().eq(DesignFormWordTemplate::getDesformCode, desformCode).one();
    }

    @Override
    public boolean removeByDesformCodes(Collection<String> desformCodes) {
        // A null or empty collection returns true without issuing a delete, so the IN clause is
        // never built with no values.
        if (CollectionUtils.isEmpty(desformCodes)) {
            return true;
        }
        return super.lambdaUpdate().in(DesignFormWordTemplate::getDesformCode, desformCodes).remove();
    }

    /**
     * 保存Word排版打印配置
     *
     * @param designFormWordTemplate
     */
    @Override
    public void saveWordTemplate(DesignFormWordTemplate designFormWordTemplate) {
        DesignForm designForm;
        // The id is checked before the code, so when both are set only the id is used to find the
        // form.
        if (oConvertUtils.isNotEmpty(designFormWordTemplate.getDesformId())) {
            designForm = designFormService.getByIdCache(designFormWordTemplate.getDesformId());
        } else if (oConvertUtils.isNotEmpty(designFormWordTemplate.getDesformCode())) {
            designForm = designFormService.getByCode(designFormWordTemplate.getDesformCode());
        } else {
            throw new JeecgBootBizTipException("请选择表单");
        }
        if (designForm == null) {
            throw new JeecgBootBizTipException("表单不存在");
        }
        // Both keys are overwritten from the loaded form, so a code sent together with an id is
        // replaced by the form's stored code.
        designFormWordTemplate.setDesformId(designForm.getId());
        designFormWordTemplate.setDesformCode(designForm.getDesformCode());

        this.save(designFormWordTemplate);
    }

    /**
     * 编辑Word排版打印配置
     *
     * @param designFormWordTemplate
     */
    @Override
    public void updateWordTemplateById(DesignFormWordTemplate designFormWordTemplate) {
        DesignFormWordTemplate wordTemplate = this.getById(designFormWordTemplate.getId());
        if (null == wordTemplate) {
            throw new JeecgBootBizTipException("当前表单word模板未找到！");
        }
        // With MyBatis-Plus's default update strategy of skipping null fields, clearing these keys
        // makes updateById keep the stored form link and change only the other fields.
        designFormWordTemplate.setDesformId(null);
        designFormWordTemplate.setDesformCode(null);
        this.updateById(designFormWordTemplate);
    }

    @Override
    public String genWordTemplateUrl(String desformCode, String desFormDataId, String tempId, String templateUrl, String procInstId) {
        JSONObject dataJson;
        // Any failure of the lookup becomes null, so a query error and a missing record both end
        // in the same "form data not found" exception below.
        try {
            dataJson = designFormDataService.queryJmReportDataById(new IdOrCodeParam(null, desformCode), desFormDataId, true);
        } catch (Exception e) {
            dataJson = null;
        }

        if (dataJson != null) {
            // The requested data id overwrites any "id" in the data, because generateWordTemplate
            // reads the record id back from this key.
            dataJson.put("id", desFormDataId);
            return generateWordTemplate(tempId, dataJson, desformCode, templateUrl, procInstId);
        }
        throw new JeecgBootBizTipException("表单数据不存在!");
    }

    /**
     * 生成模板文件并返回文件访问路径
     *
     * @param desformData
     * @param desformCode
     * @return
     */
    private String generateWordTemplate(String tempId, JSONObject desformData, String desformCode, String wordTemplate, String procInstId) {
        //只支持minio|oss存储
        if (!"minio".equals(baseConfig.getUploadType()) && !"alioss".equals(baseConfig.getUploadType())) {
            throw new JeecgBootBizTipException("生成模板失败，请配置当前上传模式为minio或者oss云存储");
        }
        // The upload type is checked before anything is downloaded. An explicitly passed template
        // URL wins; only when it is empty is the URL stored on the template with id tempId used.
        if (oConvertUtils.isEmpty(wordTemplate)) {
            DesignFormWordTemplate designFormWordTemplate = this.getById(tempId);
            wordTemplate = designFormWordTemplate.getTemplateUrl();
        }

        // 下载
        byte[] fileBytes = loadImageBytes(wordTemplate);

        try {
            String dataId = desformData.getString("id");
            WordTemplateExporter genWordHelper = new WordTemplateExporter(desformCode, dataId, desformData);

            // The template bytes and the process instance id go to the exporter; a null or empty
            // result is reported as a generation failure.
            byte[] wordBytes = genWordHelper.renderWordForProcess(fileBytes, procInstId);
            if (wordBytes == null || wordBytes.length == 0) {
                throw new JeecgBootBizTipException("生成word模板失败！");
            }
            InputStream in = new ByteArrayInputStream(wordBytes);
            // Only the last path segment names the upload. For example, ".../files/report.docx"
            // gives name "report" and suffix "docx", and the upload name becomes "report_<current
            // millis>.docx".
            File file = new File(wordTemplate);
            String dbPath = "";
            // 扩展名
            String relativePath = file.getName();
            // A name without a dot makes substring throw, which the generic catch below turns into
            // the generic failure message.
            String name = relativePath.substring(0, relativePath.lastIndexOf("."));
            String suffix = relativePath.substring(relativePath.lastIndexOf(".") + 1);
            name = name + "_" + new Date().getTime() + "." + suffix;

            // These branches mirror the check at the top, so one of them runs. An empty returned
            // path is still treated as failure.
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
            // Tip exceptions pass through unchanged so their message reaches the caller.
            throw e;
        } catch (Exception e) {
            // A tip exception wrapped by another exception is unwrapped. Anything else is logged
            // with its stack trace and replaced by a generic failure message.
            if (e.getCause() instanceof JeecgBootBizTipException) {
                throw (JeecgBootBizTipException) e.getCause();
            }

            log.error("【Word套打】生成word模板失败！", e);
            throw new JeecgBootBizTipException("生成word模板失败！");
        }
    }

    /**
     * 根据图片地址 获取图片文件
     *
     * @param srcImg
     * @return
     */
    public byte[] loadImageBytes(String srcImg) {
        HttpURLConnection conn = null;
        byte[] byteData = new byte[0];
        URL url = null;
        if (srcImg.contains("http")) {
            try {
                // The URL is parsed before the filter check, so a malformed address returns null
                // without reaching the filter.
                url = new URL(srcImg);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            // SsrfFileTypeFilter.checkSsrfHttpUrl runs before any request is sent, on both the
            // https and the plain http path.
            SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
            if (srcImg.contains("https")) {
                try {
                    byteData = HttpsUtil.httpGet(srcImg);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect timeout is 50 seconds.
                    conn.setConnectTimeout(50000);
                    //读取数据流转为文件
                    InputStream inStream = conn.getInputStream();
                    byteData = readStream(inStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            byteData = readLocalImage(srcImg);
        }
        return byteData;
    }

    /**
     * 文件地址是本地时
     *
     * @param srcImg
     * @return
     */
    private byte[] readLocalImage(String srcImg) {
        Path path = baseConfig.getPath();
        File baseDir = new File(path.getUpload() + File.separator);
        File imageDir = new File(path.getUpload() + File.separator + srcImg);
        java.nio.file.Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        // The joined path is normalized and must stay under the normalized upload directory. For
        // example, with upload dir "/data/upload", srcImg "../other/t.docx" normalizes to
        // "/data/other/t.docx", which is outside the directory, so the method logs and returns
        // null without reading it.
        if (!imageDir.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
            log.error("下载文件路径不在上传目录内:::" + srcImg);
            return null;
        }
        byte[] fileByte;
        try {
            //读取文件内容
            fileByte = Files.readAllBytes(imageDir.toPath());
            return fileByte;
        } catch (NoSuchFileException e) {
            log.error("下载文件路径未找到:::" + path.getUpload() + File.separator + srcImg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从输入流中获取字节数组
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1. The input stream is closed only after
        // a full copy, so a read failure leaves it to the caller's catch unclosed.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }
}
