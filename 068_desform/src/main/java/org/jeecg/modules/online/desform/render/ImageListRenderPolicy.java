/*
 * Renders a tag's value as a row of pictures inside the tag's paragraph. The value is parsed into
 * URL items, and relative paths are prefixed with the configured upload directory. Each URL gets
 * its own new run, rendered by the library's picture policy. Single-space runs separate
 * consecutive pictures. The original placeholder run is emptied and then removed. Every picture
 * uses the size set through setSize, which is 100 by 100 unless changed.
 */
package org.jeecg.modules.online.desform.render;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.Pictures;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.policy.PictureRenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.template.run.RunTemplate;

import java.io.File;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;

/**
 * 多图片渲染
 */
public class ImageListRenderPolicy extends AbstractRenderPolicy<Object> {

    private final JeecgBaseConfig baseConfig;

    private int imageWidth = 100;
    private int imageHeight = 100;

    /**
     * Affects renders made after the call, and applies to every picture in them.
     */
    public void setSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public ImageListRenderPolicy(JeecgBaseConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    private List<TranslateUtils.UrlItem> loadUrls(RenderContext<Object> context) {
        Object data = context.getData();
        List<TranslateUtils.UrlItem> urls = TranslateUtils.parseUrlItems(data);
        // When no URL items come back, the placeholder is cleared and null tells doRender to stop.
        if (CollectionUtils.isEmpty(urls)) {
            context.getRun().setText("", 0);
            return null;
        }
        // 绝对地址补偿
        urls.forEach(url -> {
            // Example: files/a.png becomes the upload path, the platform file separator, then
            // files/a.png. Anything starting with http, https included, is left as is.
            if (!url.getUrl().startsWith("http")) {
                // 不是http开始，认为是相对地址
                url.setUrl(baseConfig.getPath().getUpload() + File.separator + url.getUrl());
            }
        });
        return urls;
    }

    // 模板解析要占位符合并渲染数据的地方，都会回调 doRender 方法
    @Override
    public void doRender(RenderContext<Object> context) throws Exception {
        List<TranslateUtils.UrlItem> urls = loadUrls(context);
        if (urls == null) {
            return;
        }
        String tagName = context.getEleTemplate().getTagName();
        XWPFRun run = context.getRun();
        XWPFParagraph parent = (XWPFParagraph) run.getParent();
        // 插入图片，一张图片一个Run，否则无法正常渲染
        int urlsSize = urls.size();
        for (int i = 0; i < urlsSize; i++) {

            TranslateUtils.UrlItem url = urls.get(i);
            // createRun appends to the paragraph, so the pictures follow in list order.
            XWPFRun newRun = parent.createRun();
            // 构建RunTemplate
            RunTemplate elemTemplate = new RunTemplate(tagName, newRun);
            // 构建PictureRenderData
            PictureRenderData picRenderData = Pictures.of(url.getUrl()).size(imageWidth, imageHeight).create();
            // 构建RenderContext
            RenderContext picContext = new RenderContext(elemTemplate, picRenderData, context.getTemplate());
            // 执行渲染
            PictureRenderPolicy picRenderPolicy = new PictureRenderPolicy();
            picRenderPolicy.doRender(picContext);
            // 图片间用空格较分开
            if (i != (urlsSize - 1)) {
                // Skipped after the last picture, so n pictures get n-1 separators.
                parent.createRun().setText(" ");
            }
        }

        // 删除没有值的run，如果不删除，占位符会被错误的输出
        run.setText("", 0);
        // The run is removed by its index, and only if it is still found in the paragraph.
        int idx = parent.getRuns().indexOf(run);
        if (idx != -1) {
            parent.removeRun(idx);
        }
    }

}
