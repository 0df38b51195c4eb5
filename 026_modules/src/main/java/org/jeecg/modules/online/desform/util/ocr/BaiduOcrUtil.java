/*
 * Sends images to the Baidu OCR service through the AipOcr SDK and returns each JSON response
 * converted to a Map. A single static client is built lazily on the first recognize call and
 * reused afterwards. Its settings come from the baiduApi section of JeecgBaseConfig, taken from
 * the Spring context. recognizeByType picks general text, ID card front, VAT invoice or train
 * ticket recognition by a type string.
 */
package org.jeecg.modules.online.desform.util.ocr;

import com.baidu.aip.contentcensor.EImgType;
import com.baidu.aip.ocr.AipOcr;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.BaiduApi;
import org.json.JSONObject;

public class BaiduOcrUtil {

    /**
     * Type keys accepted by recognizeByType.
     */
    public static String normalType = "normal";
    public static String idCardType = "id_card";
    public static String vatInvoiceType = "vat_invoice";
    public static String trainTicketType = "train_ticket";

    /**
     * Stays null until initClient passes its checks; a failed check throws before assignment, so
     * the next call tries again.
     */
    private static AipOcr client = null;

    /**
     * Must run before the client is used, and every recognize method calls it first. It throws
     * JeecgBootBizTipException when baiduApi is absent or any of appId, apiKey and secretKey is
     * empty. It sets a connect timeout of 2 seconds and a read timeout of 60 seconds.
     */
    private static void initClient() {
        if (client == null) {
            JeecgBaseConfig config = SpringContextUtils.getBean(JeecgBaseConfig.class);
            BaiduApi baiduApi = config.getBaiduApi();
            if (baiduApi == null) {
                throw new JeecgBootBizTipException("请配置百度API参数");
            }
            String appId = baiduApi.getAppId();
            String apiKey = baiduApi.getApiKey();
            String secretKey = baiduApi.getSecretKey();
            if (oConvertUtils.isEmpty(appId) || oConvertUtils.isEmpty(apiKey) || oConvertUtils.isEmpty(secretKey)) {
                throw new JeecgBootBizTipException("百度API参数配置的不完整");
            }
            // 初始化一个AipOcr
            client = new AipOcr(appId, apiKey, secretKey);
            // 可选：设置网络连接参数
            client.setConnectionTimeoutInMillis(2000);
            client.setSocketTimeoutInMillis(60000);
        }
    }

    /**
     * Each comparison puts the constant first, so a null type returns null like any unknown type,
     * without building the client.
     */
    public static Map<String, Object> recognizeByType(String image, String type) {
        if(normalType.equals(type)) {
            return BaiduOcrUtil.recognizeGeneral(image);
        } else if (idCardType.equals(type)) {
            return BaiduOcrUtil.recognizeIdCard(image);
        } else if (vatInvoiceType.equals(type)) {
            return BaiduOcrUtil.recognizeVatInvoice(image);
        } else if (trainTicketType.equals(type)) {
            return BaiduOcrUtil.recognizeTrainTicket(image);
        }
        return null;
    }

    public static Map<String, Object> recognizeGeneral(String image) {
        initClient();
        // 传入可选参数调用接口
        HashMap<String, String> options = new HashMap<String, String>();
        JSONObject ocr = client.basicGeneral(image, options);
        return ocr.toMap();
    }

    public static Map<String, Object> recognizeIdCard(String image) {
        initClient();
        // 传入可选参数调用接口
        HashMap<String, String> options = new HashMap<String, String>();
        // Requests image rotation detection and no risk check; only the front side of the card is
        // read.
        options.put("detect_direction", "true");
        options.put("detect_risk", "false");
        // 身份证正面 idCardSide=front
        JSONObject ocr = client.idcard(image, "front", options);
        return ocr.toMap();
    }

    public static Map<String, Object> recognizeVatInvoice(String image) {
        initClient();
        // 传入可选参数调用接口
        HashMap<String, String> options = new HashMap<String, String>();
        // Unlike the general and ID card calls, the invoice and ticket calls pass EImgType.FILE
        // along with the image string.
        JSONObject ocr = client.vatInvoice(image, EImgType.FILE, options);
        return ocr.toMap();
    }

    public static Map<String, Object> recognizeTrainTicket(String image) {
        initClient();
        // 传入可选参数调用接口
        HashMap<String, String> options = new HashMap<String, String>();
        JSONObject ocr = client.trainTicket(image, EImgType.FILE, options);
        return ocr.toMap();
    }
}
