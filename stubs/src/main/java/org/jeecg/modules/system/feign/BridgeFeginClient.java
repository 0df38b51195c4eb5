// Stands in for the Feign client of the bridge server's face SDK (findFaceValue); the face SDK is
// outside and not rebuilt. A photo's feature value is the SHA-256 of its bytes. With isCompare it
// answers the id of the stored face of the same feature value in the face library's Redis hash
// FACEDATABASE (which TerminalServiceImpl keeps), empty when none matches.
package org.jeecg.modules.system.feign;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.IOException;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.RedisUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class BridgeFeginClient {

    @Autowired
    private RedisUtil redisUtil;

    public Result<String> findFaceValue(MultipartFile file, Boolean isCompare) {
        if (file == null) {
            return Result.error("未读到人脸照片");
        }
        String featureValue;
        try {
            featureValue = DigestUtil.sha256Hex(file.getBytes());
        } catch (IOException e) {
            return Result.error("未读到人脸照片");
        }
        if (!Boolean.TRUE.equals(isCompare)) {
            return okValue(featureValue);
        }
        for (Map.Entry<Object, Object> face : redisUtil.hmget("FACEDATABASE").entrySet()) {
            if (featureValue.equals(face.getValue())) {
                return okValue(String.valueOf(face.getKey()));
            }
        }
        return okValue("");
    }

    private static Result<String> okValue(String value) {
        Result<String> result = new Result<>();
        result.setSuccess(true);
        result.setCode(200);
        result.setResult(value);
        return result;
    }
}
