/*
 * Runs a flow node that turns a text prompt into images through the AI chat handler and stores the
 * resulting file paths in the flow context. process fills {{name}} placeholders from the node's
 * input params and appends a size hint. It then builds chat params and calls image generation when
 * no reference images are configured, or image editing otherwise. Each returned image map is
 * decoded from base64 or downloaded, then uploaded through the configured storage. The non-empty
 * paths are joined with commas under the node's data key. ImageOptions reads all of its settings
 * from the node's options when it is constructed.
 */
package org.jeecg.modules.airag.flow.component.image;

import com.alibaba.fastjson.JSONObject;
import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.FileDownloadUtils;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.Path;
import org.jeecg.modules.airag.common.handler.AIChatParams;
import org.jeecg.modules.airag.common.handler.IAIChatHandler;
import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.exception.FlowNodeException;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;
import org.springframework.stereotype.Component;

/**
 * 图片生成或编辑节点组件
 */
@Slf4j
@Component("imageGen")
@RequiredArgsConstructor
public class ImageGenComponent extends AbstractFlowNode {
    /**
     * Key under which the comma-joined uploaded paths are stored for later nodes to read.
     */
    private static final String DATA_KEY = "data";
    private static final String MODEL_ID_KEY = "modelId";
    private static final String WATERMARK_KEY = "watermark";
    private static final String VALUE_KEY = "value";
    /**
     * Filled with width, height and the ratio reduced by their greatest common divisor.
     */
    private static final String SIZE_HINT_FORMAT = "\n图片尺寸要求：%dx%d 像素，宽高比 %d:%d。";
    private final IAIChatHandler chatHandler;
    private final JeecgBaseConfig config;

    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void process(NodeComponent bindCmp) {
        JeecgFlowContext context = getContext(bindCmp);
        FlowNodeConfig nodeConfig = getNodeConfig(bindCmp);
        ImageOptions options = nodeConfig.getOptionsObj(ImageOptions.class);
        String prompt = resolvePrompt(nodeConfig, context, options.getPrompt());
        String modelId = options.getModelId();
        // The prompt defaults to "" in ImageOptions, so a missing prompt reaches this check after
        // substitution instead of failing inside resolvePrompt.
        if (oConvertUtils.isEmpty(prompt)) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "提示词不能为空");
        }
        prompt = appendSizeHint(prompt, options.getWidth(), options.getHeight());
        AIChatParams params = buildChatParams(options, context);
        List<Map<String, Object>> images;
        // parseReferenceImages always returns a list, so this check needs no null guard.
        if (options.getReferenceImages().isEmpty()) {
            images = chatHandler.imageGenerate(modelId, prompt, params);
        } else {
            images = chatHandler.imageEdit(modelId, prompt, options.getReferenceImages(), params);
        }
        // Images that fail to upload are dropped, so the node fails only when none was returned or
        // every upload failed.
        String imagePaths = joinImagePaths(images);
        if (oConvertUtils.isEmpty(imagePaths)) {
            throw new FlowNodeException(nodeConfig.getNodeId(), nodeConfig.getText(), "图片生成结果为空");
        }
        context.setContextData(nodeConfig.getNodeId(), DATA_KEY, imagePaths);
        // The logged count is the number of images returned by the handler, not the number
        // uploaded.
        log.info("[AI-FLOW]<{}>节点结束-[{}]-[{}] imageCount={}", nodeConfig.getNodeType(), nodeConfig.getText(), nodeConfig.getNodeId(), images.size());
    }

    /**
     * Replaces every {{name}} occurrence with the resolved value's toString; a param whose value
     * resolves to null leaves its placeholder in the prompt.
     */
    private String resolvePrompt(FlowNodeConfig nodeConfig, JeecgFlowContext context, String prompt) {
        if (nodeConfig.getInputParams() == null) {
            return prompt;
        }
        for (FlowNodeConfig.NodeParam inputParam : nodeConfig.getInputParams()) {
            FlowNodeConfig.NodeParam.ParamValue paramValue = inputParam.getParamValue(context);
            if (paramValue != null && paramValue.getValue() != null) {
                prompt = prompt.replace("{{" + inputParam.getName() + "}}", paramValue.getValue().toString());
            }
        }
        return prompt;
    }

    /**
     * Example: 1024 and 768 have gcd 256, giving ratio 4:3 in the hint. A missing or non-positive
     * dimension returns the prompt unchanged, which also keeps gcd from receiving zero.
     */
    static String appendSizeHint(String prompt, Integer width, Integer height) {
        if (width == null || height == null || width <= 0 || height <= 0) {
            return prompt;
        }
        int divisor = gcd(width, height);
        return prompt + String.format(SIZE_HINT_FORMAT, width, height, width / divisor, height / divisor);
    }

    /**
     * Euclid's algorithm, e.g. 1024 % 768 = 256, then 768 % 256 = 0, so the result is 256.
     */
    private static int gcd(int first, int second) {
        while (second != 0) {
            int remainder = first % second;
            first = second;
            second = remainder;
        }
        return first;
    }

    private AIChatParams buildChatParams(ImageOptions options, JeecgFlowContext context) {
        AIChatParams params = new AIChatParams();
        // The size is set whenever both dimensions are present, without the positivity check that
        // appendSizeHint applies.
        if (options.getWidth() != null && options.getHeight() != null) {
            params.setImageSize(formatImageSize(options.getWidth(), options.getHeight()));
        }
        params.setImageCount(options.getImageCount());
        // The watermark flag reaches the model only through the extra params map.
        params.setExtraParams(Collections.singletonMap(WATERMARK_KEY, options.isWatermark()));
        params.setCurrentHttpRequest(context.getHttpRequest());
        return params;
    }

    /**
     * For example, 1024 and 768 become "1024*768".
     */
    static String formatImageSize(Integer width, Integer height) {
        return width + "*" + height;
    }

    private String joinImagePaths(List<Map<String, Object>> images) {
        // A null handler result yields an empty string, which process turns into the empty-result
        // error.
        if (images == null) {
            return "";
        }
        return images.stream()
                .map(this::uploadImage)
                .filter(oConvertUtils::isNotEmpty)
                .collect(Collectors.joining(","));
    }

    /**
     * Each image map carries a type and a value. Any exception while decoding, downloading or
     * uploading is logged and yields "", so one bad image does not stop the rest.
     */
    private String uploadImage(Map<String, Object> image) {
        if (image == null || image.isEmpty()) {
            return "";
        }
        try {
            String type = String.valueOf(image.get("type"));
            String value = String.valueOf(image.get(VALUE_KEY));
            byte[] data;
            if ("base64".equals(type)) {
                // Strips a data URI prefix up to the first comma so that only the base64 payload
                // is decoded.
                if (value.startsWith("data:image")) {
                    value = value.substring(value.indexOf(",") + 1);
                }
                data = Base64.getDecoder().decode(value);
            } else {
                // Any non-base64 value is treated as a location to download; http and https URLs
                // pass through SsrfFileTypeFilter first.
                if (oConvertUtils.isNotEmpty(value) && value.toLowerCase().startsWith("http")) {
                    SsrfFileTypeFilter.checkSsrfHttpUrl(value);
                }
                try (InputStream inputStream = FileDownloadUtils.getDownInputStream(value, "")) {
                    if (inputStream == null) {
                        return "";
                    }
                    // Reads the whole download into memory in 1 KB chunks before uploading.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int length;
                    while ((length = inputStream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, length);
                    }
                    data = buffer.toByteArray();
                }
            }
            Path path = config.getPath();
            // Uploads with "chat" plus the configured upload path and upload type, and returns the
            // stored path.
            return CommonUtils.uploadOnlineImage(data, path.getUpload(), "chat", config.getUploadType());
        } catch (Exception e) {
            log.error("[AI-FLOW]图片上传失败", e);
            return "";
        }
    }

    /**
     * Fields are read from the node's options at construction: imageCount defaults to 1, watermark
     * is true only when set to true, and prompt defaults to "".
     */
    @Getter
    public static class ImageOptions extends FlowNodeConfig.NodeOptions {
        private final String modelId = options.getString(MODEL_ID_KEY);
        private final Integer width = options.getInteger("width");
        private final Integer height = options.getInteger("height");
        private final int imageCount = oConvertUtils.getInt(options.getInteger("imageCount"), 1);
        private final boolean watermark = Boolean.TRUE.equals(options.getBoolean(WATERMARK_KEY));
        private final List<String> referenceImages = parseReferenceImages(options.get("referenceImages"));
        private final String prompt = oConvertUtils.getString(options.getString("prompt"), "");

        public ImageOptions(FlowNodeConfig nodeConfig) {
            super(nodeConfig);
        }

        /**
         * Accepts an iterable, such as a JSON array, or a single value; empty input gives an empty
         * list.
         */
        private static List<String> parseReferenceImages(Object images) {
            List<String> paths = new ArrayList<>();
            if (oConvertUtils.isEmpty(images)) {
                return paths;
            }
            if (images instanceof Iterable) {
                for (Object image : (Iterable<?>) images) {
                    addImagePath(paths, image);
                }
            } else {
                addImagePath(paths, images);
            }
            return paths;
        }

        private static void addImagePath(List<String> paths, Object image) {
            // JSON objects contribute their url field, other non-empty values contribute their
            // toString, and empty entries are skipped.
            if (image instanceof JSONObject) {
                String url = ((JSONObject) image).getString("url");
                if (oConvertUtils.isNotEmpty(url)) {
                    paths.add(url);
                }
            } else if (oConvertUtils.isNotEmpty(image)) {
                paths.add(image.toString());
            }
        }
    }
}
