package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.SoExecuteFirstPickProReq;
import org.jeecg.modules.pad.api.bean.req.SoExecuteFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoListFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoListGoodsReq;
import org.jeecg.modules.pad.api.bean.req.SoPullFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoReturnRestPickReq;
import org.jeecg.modules.pad.api.bean.res.GoodsTypeInfo;
import org.jeecg.modules.pad.api.bean.res.ResponsibleUserInfo;
import org.jeecg.modules.pad.api.bean.res.SoBoxInfo;
import org.jeecg.modules.pad.api.bean.res.SoFirstPickByCode;
import org.jeecg.modules.pad.api.bean.res.SoFirstPickInfo;
import org.jeecg.modules.pad.api.bean.res.SoListGoods;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;

/**
 * First-pick and sorting operations. getOutMaterials and getOutMaterialsPage share a request type;
 * the paged form takes boxed pageNo and pageSize and returns only the GoodsInfo rows.
 * getExcessMaterials has the same signature as the methods of that name in IPdaMergePallets and
 * IPdaTransferPallets. executeFirstPickPro and finishFirstPick take the same request type, but
 * only executeFirstPickPro returns box info (SoBoxInfo).
 */
public interface IPdaSorting {


    /**
     * 获取待分拣订单列表
     *
     * @param soListGoodsReq 请求参数
     * @return {@code WmsRes<SoListGoods>}
     */
    WmsRes<SoListGoods> getOutMaterials(SoListGoodsReq soListGoodsReq);

    /**
     * 获取待分拣订单列表
     *
     * @param goodsReq 请求参数
     * @param pageNo 第几页
     * @param pageSize 每页大小
     * @return {@code WmsPageRes<SoListGoods.GoodsInfo>}
     */
    WmsPageRes<SoListGoods.GoodsInfo> getOutMaterialsPage(SoListGoodsReq goodsReq, Integer pageNo, Integer pageSize);

    /**
     * 获取首拣物料
     *
     * @param soListFirstPickReq 请求参数
     * @return {@code WmsRes<SoFirstPickInfo>}
     */
    WmsRes<SoFirstPickInfo> getPickMaterials(SoListFirstPickReq soListFirstPickReq);

    /**
     * 首拣出库
     *
     * @param soPullFirstPickReq 请求参数
     * @return {@code WmsRes<?>}
     */
    WmsRes<?> stockOut(SoPullFirstPickReq soPullFirstPickReq);

    /**
     * 根据托盘ID获取首拣物料
     *
     * @param palletCode 托盘码
     * @return {@code WmsRes<SoFirstPickByCode>}
     */
    WmsRes<SoFirstPickByCode> getPalletInfo(String palletCode);

    /**
     * 执行首拣
     *
     * @param pickReq 请求参数
     * @return {@code WmsRes<?>}
     */
    WmsRes<?> pick(SoExecuteFirstPickReq pickReq);

    /**
     * 获取剩余物料
     * @param palletCode 托盘码
     */
    WmsRes<SoListRestPick > getExcessMaterials(String palletCode);

    /**
     * 退回剩余物料
     */
    WmsRes<?> returnMaterials(SoReturnRestPickReq soReturnRestPickReq);

    /**
     * 商品分类
     */
    WmsRes<GoodsTypeInfo> getGoodsTypeList();

    /**
     * 获取责任用户
     */
    WmsRes<ResponsibleUserInfo> getResponsibleUserList();

    /**
     * 首拣执行
     */
    WmsRes<SoBoxInfo> executeFirstPickPro(SoExecuteFirstPickProReq soExecuteFirstPickProReq);

    /**
     * 完成首拣
     */
    WmsRes<?> finishFirstPick(SoExecuteFirstPickProReq soExecuteFirstPickProReq);
}
