package org.jeecg.modules.system.controller;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.CommonUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/** The system's common routes: the file upload. */
@RestController
@RequestMapping("/sys/common")
public class CommonController {

    /** Stores the part "file" under the folder "biz"; the message is the stored file's path. */
    @PostMapping("/upload")
    public Result<?> upload(HttpServletRequest request) {
        MultipartFile file = request instanceof MultipartHttpServletRequest ? ((MultipartHttpServletRequest) request).getFile("file") : null;
        if (file == null) {
            return Result.error("未找到上传文件");
        }
        String bizPath = request.getParameter("biz");
        return Result.ok(CommonUtils.upload(file, bizPath == null ? "" : bizPath, null));
    }
}
