package org.jeecg.modules.online.desform.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;

/**
 * Deletes the uploaded files that a form record no longer holds: each address is a path under
 * the upload folder ({@code jeecg.path.upload}); an address outside it, a web address or a missing
 * file is left alone.
 */
@Slf4j
public class FileRemover {

    private FileRemover() {
    }

    public static void removeFiles(List<String> fileUrls) {
        String uploadPath = SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload();
        for (String url : fileUrls) {
            if (url == null || url.startsWith("http")) {
                continue;
            }
            try {
                File root = new File(uploadPath).getCanonicalFile();
                File file = new File(root, url).getCanonicalFile();
                if (file.toPath().startsWith(root.toPath()) && file.isFile() && !file.delete()) {
                    log.warn("could not delete the uploaded file {}", file);
                }
            } catch (IOException e) {
                log.warn("could not delete the uploaded file {}: {}", url, e.getMessage());
            }
        }
    }
}
