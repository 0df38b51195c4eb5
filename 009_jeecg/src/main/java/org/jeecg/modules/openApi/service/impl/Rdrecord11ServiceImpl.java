/*
 * Builds JSON views of rdrecord11 documents, each a header joined with its detail rows and fetched
 * by document code. The account string selects the source: 101 queries multi-one through
 * ISenYuDataSourceOne, 102 and 103 return an empty object, and any other value throws. The print
 * variant also renders the rows as a QR code image embedded in Base64.
 */
package org.jeecg.modules.openApi.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.service.IRdrecord11Service;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.jeecg.modules.system.util.oConvertUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Rdrecord11ServiceImpl implements IRdrecord11Service {

    @Autowired
    private ISenYuDataSourceOne iSenYuDataSourceOne;
    @Autowired
    private ISenYuDataSourceTwo iSenYuDataSourceTwo;
    @Autowired
    private ISenYuDataSourceThree iSenYuDataSourceThree;

    //转义单引号,防止拼接进SQL字符串字面量时被截断
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public JSONObject getRdrecord(String account, String cCode) throws Exception {
        JSONObject resultJson = new JSONObject();

        String hsql = "select top 1  a.ccode,c.cVenName,a.cMPoCode,a.dDate,b.cDefine22,d.cWhName From  rdrecord11 a  " +
                "left join rdrecords11 b on a.id=b.id left join  Vendor c on a.cVenCode=c.cVenCode left join Warehouse d on a.cWhCode=d.cWhCode where a.cCode='" + escapeSql(cCode) + "'";

        String bsql  = "select b.cbatch,b.cbatchproperty9,b.iquantity,b.cfree5,b.cinvcode,b.cfree4,b.cfree1,b.cfree6  From  rdrecord11 a   " +
                "join rdrecords11 b on a.id=b.id where a.cCode='" + escapeSql(cCode) + "'";

        if (account.equals("101")) {
            List<Map<String, Object>> hresult = iSenYuDataSourceOne.queryForList(hsql);
            List<Map<String, Object>> bresult = iSenYuDataSourceOne.queryForList(bsql);
            // hsql selects top 1, so hresult holds at most one row. This check therefore fires
            // when the code matches no header or the document has no detail rows.
            if(hresult.size() != 1 || bresult .size() == 0){
                throw new Exception(cCode+"单号查询有误,请确认数据！");
            }

            // The single header row becomes the result object, and the detail rows are nested as
            // an array under b.
            resultJson = JsonChangeUtils.toJSONObject(hresult).get(0);
            resultJson.put("b",JsonChangeUtils.toJSONObject(bresult));

        } else if (account.equals("102")) {
            //该账套暂无查询,返回空结果
        } else if (account.equals("103")) {
            //该账套暂无查询,返回空结果
        } else {
            throw new Exception(account+"该账套号不存在！");
        }

        return resultJson;
    }

    @Override
    public JSONObject getRdrecordToPrint(String account, String cCode) throws Exception {

        JSONObject resultJson = new JSONObject();

        // Each detail row becomes one label line, with the column aliases serving as label
        // captions. Two of the selected columns are constant strings.
        String sql = "select a.csysbarcode as '缸单条码（单据条码）',c.cCusCode as '客户',b.cBatch as '缸号' ," +
                "a.cVenCode as '供应商', '染厂色号',d.cVenCode  as '委外供应商',b.iQuantity   as '数量',b.csocode as '上游订单号',b.irowno   as '匹数(行号)', b.comcode as '委外订单号',b.cInvCode as '存货名称',a.cCode  as '材料出库单号','描述'  " +
                "From rdrecord11 a " +
                "left join  rdrecords11 b on a.id=b.id left join SO_SOMain c on  b.csocode=c.csocode left join OM_MOMain d on b.comcode=d.cCode where  a.cCode='" + escapeSql(cCode) + "'";

        if (account.equals("101")) {
            List<Map<String, Object>> result = iSenYuDataSourceOne.queryForList(sql);
            if(result.size() == 0){
                throw new Exception(cCode+"单号查询有误,请确认数据！");
            }
            resultJson.put("b",JsonChangeUtils.toJSONObject(result));

            // The QR image encodes the JSON array of rows at 350 by 350 pixels. It passes through
            // a temp file because the generator writes to a path, and the finally block deletes
            // that file even if generating or reading it fails.
            File qrFile = File.createTempFile("qrcode", ".png");
            try {
                oConvertUtils.generateQRCodeImage(JsonChangeUtils.toJSONObject(result).toString(), 350, 350, qrFile.getAbsolutePath());
                resultJson.put("qrcode", Base64.getEncoder().encodeToString(Files.readAllBytes(qrFile.toPath())));
            } finally {
                qrFile.delete();
            }

        } else if (account.equals("102")) {
            //该账套暂无查询,返回空结果
        } else if (account.equals("103")) {
            //该账套暂无查询,返回空结果
        } else {
            throw new Exception(account+"该账套号不存在！");
        }

        return resultJson;

    }
}
