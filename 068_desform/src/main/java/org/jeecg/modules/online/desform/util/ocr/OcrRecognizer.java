/*
 * Sends an image file to the Baidu OCR service and returns the JSON result as a Map. recognize
 * picks one of four recognizers by an exact type string. Each recognizer first calls initClient,
 * which builds one shared AipOcr client from the Baidu API settings in the Spring-managed
 * JeecgBaseConfig and keeps it for all later calls. Missing or incomplete settings raise
 * JeecgBootBizTipException before any request is made.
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

public class OcrRecognizer {
	
	/**
	 * Accepted values of the type argument to recognize; they are public and not final, so
	 * reassigning one changes what recognize matches.
	 */
	public static String typeNormal = "normal";
	public static String typeIdCard = "id_card";
	public static String typeVatInvoice = "vat_invoice";
	public static String typeTrainTicket = "train_ticket";
	
	/**
	 * Built on first use by initClient and then reused by every recognizer.
	 */
	private static AipOcr client = null;
	
	/**
	 * 初始化client
	 */
	private static void initClient() {
		// 初始化一次
		if(client == null){
			JeecgBaseConfig baseConfig = (JeecgBaseConfig) SpringContextUtils.getBean(JeecgBaseConfig.class);
	        BaiduApi baiduApi = baseConfig.getBaiduApi();
	        // Checked before the individual fields so a missing section gets its own message
	        // instead of a NullPointerException.
	        if(baiduApi==null){
	        	throw new JeecgBootBizTipException("请配置百度API参数");
	        }
	        String appId = baiduApi.getAppId();
	        String apiKey = baiduApi.getApiKey();
	        String secretKey = baiduApi.getSecretKey();
	        if(oConvertUtils.isEmpty(appId) || oConvertUtils.isEmpty(apiKey) || oConvertUtils.isEmpty(secretKey)){
	        	throw new JeecgBootBizTipException("百度API参数配置的不完整");
	        }
	        
			client = new AipOcr(appId, apiKey, secretKey);
			
			// 可选：设置网络连接参数
			client.setConnectionTimeoutInMillis(2000);
			// Connection attempts give up after 2 seconds and a read may wait up to 60 seconds.
			client.setSocketTimeoutInMillis(60000);
		}
	}
	
	
	/**
	 * 根据类型，进行识别
	 * @param filePath
	 * @param type
	 * @return
	 */
	public static Map<String,Object> recognize(String filePath, String type) {
		
    	if (typeNormal.equals(type)) {
    		// 通用文字识别
    		return recognizeGeneral(filePath);
    	}
    	if (typeIdCard.equals(type)) {
    		// 身份证识别
    		return recognizeIdCard(filePath);
    	}
    	if (typeVatInvoice.equals(type)) {
    		// 增值税发票识别
    		return recognizeVatInvoice(filePath);
    	}
    	if (typeTrainTicket.equals(type)) {
    		// 火车票发票识别
    		return recognizeTrainTicket(filePath);
    	}
    	// A null or unknown type returns null rather than throwing, so callers must check the
    	// result.
    	return null;
	}
	
	/**
	 * 通用文字识别
	 * @param filePath
	 * @return
	 */
	public static Map<String,Object> recognizeGeneral(String filePath) {
		initClient();
		// 传入可选参数调用接口
        HashMap<String, String> options = new HashMap<String, String>();
        // 调用接口
        org.json.JSONObject res = client.basicGeneral(filePath, options);
        // toMap turns the org.json result into nested Maps and Lists for the caller.
        return res.toMap();
	}
	
	
	/**
	 * 身份证识别
	 * @param filePath
	 * @return
	 */
	public static Map<String,Object> recognizeIdCard(String filePath) {
		initClient();
		// 传入可选参数调用接口,调用身份证识别接口
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("detect_direction", "true");
        options.put("detect_risk", "false");
        
        // Only the front side of the ID card is requested.
        String idCardSide = "front";
        // 参数为本地图片路径
        org.json.JSONObject res = client.idcard(filePath, idCardSide, options);
        return res.toMap();
	}
	
	
	/**
	 * 增值税发票识别
	 * @param filePath
	 * @return
	 */
	public static Map<String,Object> recognizeVatInvoice(String filePath) {
		initClient();
		// 传入可选参数调用接口,调用增值税发票识别接口
        HashMap<String, String> options = new HashMap<String, String>();
        
        // EImgType.FILE makes the client treat filePath as a local file path.
        org.json.JSONObject res = client.vatInvoice(filePath, EImgType.FILE, options);
        return res.toMap();
	}
	
	/**
	 * 火车票发票识别
	 * @param filePath
	 * @return
	 */
	public static Map<String,Object> recognizeTrainTicket(String filePath){
		initClient();
		// 传入可选参数调用接口,调用火车票识别接口
        HashMap<String, String> options = new HashMap<String, String>();
 
        org.json.JSONObject res = client.trainTicket(filePath, EImgType.FILE, options);
        return res.toMap();
	}
	
}
