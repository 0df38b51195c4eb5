/*
 * Resolves one sales-order line to the purchase or outsourcing order line behind it, across three
 * account databases. queryOrder splits the key into an account code and a row id, and reads the
 * account list from the data plan coded senYu_syOrder. It then queries the data source whose
 * position in that list matches the account and maps the row onto SyOrderDataVO. All collaborators
 * sit in static fields that setApplicationContext fills, so the methods work only after Spring has
 * built the bean.
 */
package org.jeecg.modules.documents.orderData.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.documents.orderData.entity.SyOrderDataVO;
import org.jeecg.modules.documents.orderData.mapper.SyGetOrderMapper;
import org.jeecg.modules.documents.orderData.service.ISyGetOrderService;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.jeecg.modules.system.util.JsonChangeUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class SyGetOrderServiceImpl extends ServiceImpl<SyGetOrderMapper, SyOrderDataVO> implements ISyGetOrderService, ApplicationContextAware {

    /**
     * These fields are static and are assigned in setApplicationContext, not injected. They stay
     * null until Spring calls that method, and every instance shares them.
     */
    private static IDxpDataPlanService dxpDataPlanService;
    private static SyGetOrderMapper syGetOrderMapper;

    /**
     * The data sources pair by position with the parsed account codes: index 0 uses One, index 1
     * uses Two, and index 2 uses Three.
     */
    private static ISenYuDataSourceOne senYuDataSourceOne;
    private static ISenYuDataSourceTwo senYuDataSourceTwo;

    private static ISenYuDataSourceThree senYuDataSourceThree;


    /**
     * Returns the mapped row for the matching account. If the query finds no row, it returns an
     * empty SyOrderDataVO. If the code matches none of the first three configured accounts, it
     * returns null.
     */
    public SyOrderDataVO queryOrder(String orderItemID) {
        SyOrderDataVO syOrderDataVO = new SyOrderDataVO();
        // For the key 001123, setId stores account 001 and id 123, and the matching below uses
        // both.
        syOrderDataVO.setId(orderItemID);
        List<Map<String, Object>> listSon = new ArrayList<>();
        SyOrderDataVO result = new SyOrderDataVO();
        QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("code", "senYu_syOrder");
        // get(0) throws IndexOutOfBoundsException when no plan row has this code, and any rows
        // after the first are ignored.
        List<DxpDataPlan> pageList = dxpDataPlanService.list(queryWrapper);
        //获取账套信息
        String pkorg = pageList.get(0).getPkOrg();
        // Each comma-separated pair gives its part after the colon. For a:001,b:002,c:003,
        // accountSlip becomes 001, 002, 003 and a null fourth slot. A fifth pair, or a pair
        // without a colon, throws ArrayIndexOutOfBoundsException.
        String[] pkorgSplit = pkorg.split(",");
        //获取账套列表
        String accountSlip[] = new String[4];
        int index = 0;
        for (String orgReal : pkorgSplit) {
            String pkorgValue[] = orgReal.split(":");
            accountSlip[index] = pkorgValue[1];
            index++;
        }
        //账套号对应
        if (accountSlip[0].equals(syOrderDataVO.getAccount())) {
            // The account code is spliced in as a quoted constant column, so each row reports
            // its source account as ompoAccount.
            String sql = "  SELECT ompoCode,ompoIdItem,ompoId,supplierCode,v.cVenAbbName as supplier,iTaxPrice," +
                    sqlLiteral(accountSlip[0]) + " as ompoAccount FROM SO_SODetails s left join ( " +
                    "SELECT om.cCode as ompoCode,om.MOID as ompoId,od.MODetailsID as ompoIdItem, om.cVenCode as supplierCode,od.iTaxPrice,od.cInvCode,od.isosid " +
                    "FROM OM_MOMain om LEFT JOIN  OM_MODetails  od on om.MOID =od.MOID where om.cState = 1) p on s.isosid  = p.isosid and s.cInvCode = p.cInvCode " +
                    "left join Vendor v on p.supplierCode=v.cVenCode where s.autoid =" + sqlLiteral(syOrderDataVO.getId());
            // Account index 0 reads outsourcing order tables only. Headers with cState = 1 are
            // joined to the sales line on isosid and inventory code, and the line is picked by
            // autoid.
            listSon = senYuDataSourceOne.queryForList(sql);
            // list 集合转 JSONObject
            List<JSONObject> jian = JsonChangeUtils.toJSONObject(listSon);

            // Each row overwrites result, so when the join yields several rows the last one wins.
            for (JSONObject jsonObject : jian) {
                result = JSONObject.toJavaObject(jsonObject, SyOrderDataVO.class);
            }

            return result;
        } else if (accountSlip[1].equals(syOrderDataVO.getAccount())) {
            // Account index 1 reads purchase order tables and uses the detail's iorderdid as the
            // sales link. It also selects poIrowno, which the follow-up query needs.
            String sql = "SELECT ompoCode,ompoIdItem,ompoId,supplierCode,v.cVenAbbName as supplier,iTaxPrice,poIrowno," +
                    sqlLiteral(accountSlip[1]) + " as ompoAccount FROM SO_SODetails s left join ( " +
                    "SELECT pm.cPOID as ompoCode,pm.POID as ompoId,pd.id as ompoIdItem,pd.irowno as poIrowno, pm.cVenCode as supplierCode,pd.iTaxPrice,pd.cInvCode,pd.iorderdid as isosid FROM PO_Pomain pm " +
                    "LEFT JOIN  PO_Podetails pd on pm.POID=pd.POID where pm.cState = 1) p on s.isosid  = p.isosid and s.cInvCode = p.cInvCode " +
                    "left join Vendor v on p.supplierCode=v.cVenCode where s.autoid =" + sqlLiteral(syOrderDataVO.getId());

            List<Map<String, Object>> list = senYuDataSourceTwo.queryForList(sql);
            // list 集合转 JSONObject
            List<JSONObject> jian = JsonChangeUtils.toJSONObject(list);

            for (JSONObject jsonObject : jian) {
                result = JSONObject.toJavaObject(jsonObject, SyOrderDataVO.class);
            }
            // this supplier's orders are looked up again in the third account
            if ("张三".equals(result.getSupplier())){
                // The follow-up runs in data source Three over purchase and outsourcing orders
                // together. It matches the sales line by iRowNo against the poIrowno just found.
                // If poIrowno is null, the statement becomes = NULL, which matches no row.
                String sql2 = "SELECT ompoCode,ompoIdItem,ompoId,supplierCode,v.cVenAbbName as supplier,iTaxPrice," +
                        sqlLiteral(accountSlip[2]) + " as ompoAccount FROM SO_SODetails s left join ( " +
                        "SELECT pm.cPOID as ompoCode,pm.POID as ompoId,pd.id as ompoIdItem, pm.cVenCode as supplierCode,pd.iTaxPrice," +
                        "pd.cInvCode,pd.iorderdid as isosid FROM PO_Pomain pm LEFT JOIN  PO_Podetails pd on pm.POID=pd.POID where pm.cState = 1 UNION " +
                        "SELECT om.cCode as ompoCode,om.MOID as ompoId,od.MODetailsID as ompoIdItem, om.cVenCode as supplierCode,od.iTaxPrice,od.cInvCode,od.isosid " +
                        "FROM OM_MOMain om LEFT JOIN  OM_MODetails  od on om.MOID =od.MOID where om.cState = 1 " +
                        ") p on s.isosid  = p.isosid and s.cInvCode = p.cInvCode " +
                        "left join Vendor v on p.supplierCode=v.cVenCode where s.iRowNo =" + sqlLiteral(result.getPoIrowno());
                listSon = senYuDataSourceThree.queryForList(sql2);

                // list 集合转 JSONObject
                List<JSONObject> jian2 = JsonChangeUtils.toJSONObject(listSon);

                // A row found here replaces result wholesale, so ompoAccount becomes the third
                // account code and poIrowno becomes null. If no row is found, the earlier result
                // is kept.
                for (JSONObject jsonObject : jian2) {
                    result = JSONObject.toJavaObject(jsonObject, SyOrderDataVO.class);
                }
            }
            return result;
        } else if (accountSlip[2].equals(syOrderDataVO.getAccount())) {
            // Account index 2 searches purchase and outsourcing orders together in data source
            // Three and picks the sales line by autoid.
            String sql = "SELECT ompoCode,ompoIdItem,ompoId,supplierCode,v.cVenAbbName as supplier,iTaxPrice," +
                    sqlLiteral(accountSlip[2]) + " as ompoAccount FROM SO_SODetails s left join ( " +
                    "SELECT pm.cPOID as ompoCode,pm.POID as ompoId,pd.id as ompoIdItem, pm.cVenCode as supplierCode,pd.iTaxPrice," +
                    "pd.cInvCode,pd.iorderdid as isosid FROM PO_Pomain pm LEFT JOIN  PO_Podetails pd on pm.POID=pd.POID where pm.cState = 1 UNION " +
                    "SELECT om.cCode as ompoCode,om.MOID as ompoId,od.MODetailsID as ompoIdItem, om.cVenCode as supplierCode,od.iTaxPrice,od.cInvCode,od.isosid " +
                    "FROM OM_MOMain om LEFT JOIN  OM_MODetails  od on om.MOID =od.MOID where om.cState = 1" +
                    ") p on s.isosid  = p.isosid and s.cInvCode = p.cInvCode " +
                    "left join Vendor v on p.supplierCode=v.cVenCode where s.autoid =" + sqlLiteral(syOrderDataVO.getId());
            listSon = senYuDataSourceThree.queryForList(sql);

            // list 集合转 JSONObject
            List<JSONObject> jian = JsonChangeUtils.toJSONObject(listSon);

            for (JSONObject jsonObject : jian) {
                result = JSONObject.toJavaObject(jsonObject, SyOrderDataVO.class);
            }
            return result;

        }
        return null;
    }

    /**
     * In data source One, finds the sales line whose purchase detail id equals ompoitem and
     * returns the vendor short name of the outsourcing order joined to that line.
     */
    String queryOmSupplier(String ompoitem){
        String sql = "SELECT p.ompoIdItem,v.cVenAbbName as supplier " +
                "FROM SO_SODetails s left join ( " +
                "SELECT pm.cPOID as ompoCode,pm.POID as ompoId,pd.id as ompoIdItem, pm.cVenCode as supplierCode,pd.iTaxPrice," +
                "pd.cInvCode,pd.iorderdid as isosid FROM PO_Pomain pm LEFT JOIN  PO_Podetails pd on pm.POID=pd.POID where pm.cState = 1) p on s.isosid  = p.isosid and s.cInvCode = p.cInvCode " +
                "left join ( SELECT om.cCode as ompoCode,om.MOID as ompoId,od.MODetailsID as ompoIdItem, om.cVenCode as supplierCode,od.iTaxPrice,od.cInvCode,od.isosid " +
                "FROM OM_MOMain om LEFT JOIN  OM_MODetails  od on om.MOID =od.MOID where om.cState = 1) o on s.isosid  = o.isosid and s.cInvCode = o.cInvCode " +
                "left join Vendor v on o.supplierCode=v.cVenCode where p.ompoIdItem =" + sqlLiteral(ompoitem);
        List<Map<String, Object>> listSon = senYuDataSourceOne.queryForList(sql);


        // An empty result throws IndexOutOfBoundsException, and a null supplier column throws
        // NullPointerException on toString.
        return listSon.get(0).get("supplier").toString();

    }

    /**
     * Doubles embedded single quotes and wraps the value, so it's becomes 'it''s'. A null value
     * gives the bare keyword NULL.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    @Override
    public List<SyOrderDataVO> queryList(SyOrderDataVO sy) {
        return null;
    }

    /**
     * Spring calls this after creating the bean. Each getBean call looks up by type and throws
     * BeansException unless exactly one matching bean exists.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        dxpDataPlanService=applicationContext.getBean(IDxpDataPlanService.class);
        syGetOrderMapper=applicationContext.getBean(SyGetOrderMapper.class);

        senYuDataSourceOne=applicationContext.getBean(ISenYuDataSourceOne.class);
        senYuDataSourceTwo=applicationContext.getBean(ISenYuDataSourceTwo.class);
        senYuDataSourceThree=applicationContext.getBean(ISenYuDataSourceThree.class);
    }
}
