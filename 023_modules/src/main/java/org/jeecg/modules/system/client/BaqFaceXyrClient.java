/*
 * Declares a Feign client for the auth-server service that posts a multipart form to
 * /v1/face/findFaceValue. The form carries an uploaded file and an isCompare flag, and the call
 * returns a Result wrapping a String.
 */
package org.jeecg.modules.system.client;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.api.FeignConfig;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@FeignClient(
        value = "auth-server",
        configuration = {FeignConfig.class})
@Component
public interface BaqFaceXyrClient {
    @PostMapping(value = "/v1/face/findFaceValue", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    Result<String> findFaceValue(@RequestPart("file") MultipartFile file, @RequestPart("isCompare") Boolean isCompare);

}
