/*
 * Word-template render policy that replaces one tag with a picture for each image URL in the tag's
 * data. loadImageUrls keeps http addresses as they are and turns other entries into paths under
 * the upload directory, dropping any that resolve outside it. doRender then appends one sized
 * picture run per kept item and removes the tag's own run.
 */
package org.jeecg.modules.online.desform.render.picture;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.Pictures;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.policy.PictureRenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.template.run.RunTemplate;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.translate.util.TranslateUtils;

public class ImageUrlRenderPolicy extends AbstractRenderPolicy<Object> {

    private final JeecgBaseConfig config;
    /**
     * Applied to every picture; both start at 100 and change only through setSize before
     * rendering.
     */
    private int width = 100;
    private int height = 100;

    /**
     * 设置图片大小
     *
     * @param width  图片宽度
     * @param height 图片高度
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageUrlRenderPolicy(JeecgBaseConfig baseConfig) {
        this.config = baseConfig;
    }

    private List<TranslateUtils.UrlItem> loadImageUrls(RenderContext<Object> context) {
        Object data = context.getData();
        List<TranslateUtils.UrlItem> urls = TranslateUtils.parseUrlItems(data);
        if (CollectionUtils.isEmpty(urls)) {
            context.getRun().setText("", 0);
            // Null tells doRender to stop; the tag run stays in place with its text cleared.
            return null;
        }
        // 设置地址
        String uploadPath = config.getPath().getUpload();
        List<TranslateUtils.UrlItem> result = new ArrayList<>();
        for (TranslateUtils.UrlItem url : urls) {
            // Anything starting with "http", including https, is kept unchanged; everything else
            // is treated as relative to the upload directory.
            if (!url.getUrl().startsWith("http")) {
                String fullPath = uploadPath + File.separator + url.getUrl();
                // With upload path /data/upload, the item ../conf/a.png becomes
                // /data/upload/../conf/a.png, which normalizes to /data/conf/a.png and is skipped;
                // img/a.png is kept.
                if (!isInsideUploadPath(uploadPath, fullPath)) {
                    continue;
                }
                url.setUrl(fullPath);
            }
            result.add(url);
        }
        return result;
    }

    private static boolean isInsideUploadPath(String uploadPath, String fullPath) {
        try {
            Path base = Paths.get(uploadPath + File.separator).toAbsolutePath().normalize();
            Path target = Paths.get(fullPath).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /data/upload2/x does not count as
            // inside /data/upload.
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public void doRender(RenderContext<Object> context) throws Exception {
        List<TranslateUtils.UrlItem> urls = loadImageUrls(context);
        if (urls == null) {
            return;
        }
        String tagName = context.getEleTemplate().getTagName();
        XWPFRun run = context.getRun();
        XWPFParagraph parent = (XWPFParagraph) run.getParent();
        int urlsSize = urls.size();
        for (int i = 0; i < urlsSize; i++) {
            TranslateUtils.UrlItem url = urls.get(i);
            // createRun appends at the paragraph's end, so the pictures follow any runs that came
            // after the tag.
            XWPFRun newRun = parent.createRun();
            RunTemplate elemTemplate = new RunTemplate(tagName, newRun);
            PictureRenderData picRenderData = Pictures.of(url.getUrl()).size(width, height).create();
            RenderContext picContext = new RenderContext(elemTemplate, picRenderData, context.getTemplate());
            new PictureRenderPolicy().doRender(picContext);
            // 如果后续还有元素则加一个空格
            if (i != urlsSize - 1) {
                parent.createRun().setText(" ");
            }
        }
        // Clearing the text first means the tag is still emptied if the run is not found for
        // removal.
        run.setText("", 0);
        int idx = parent.getRuns().indexOf(run);
        if (idx != -1) {
            parent.removeRun(idx);
        }
    }

}
