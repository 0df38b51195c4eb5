/*
 * Records which payments belong to an invoice application by writing one link row per payment id.
 * The comma-separated id string is split, each id is paired with the same application id, and all
 * rows are inserted in one batch.
 */
package org.jeecg.modules.pay.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.pay.entity.SysVipInvoicePayments;
import org.jeecg.modules.pay.mapper.SysVipInvoicePaymentsMapper;
import org.jeecg.modules.pay.service.ISysVipInvoicePaymentsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员发票申请关系表
 */
@Service
public class SysVipInvoicePaymentsServiceImpl extends ServiceImpl<SysVipInvoicePaymentsMapper, SysVipInvoicePayments> implements ISysVipInvoicePaymentsService {

    @Override
    public void saveInvoicePayments(String applyId, String paymentIds) {
        List<SysVipInvoicePayments> paymentsList = new ArrayList<>();
        // "p1,p2" gives two rows, each holding applyId; a repeated id gives a repeated row.
        List<String> paymentIdList = Arrays.asList(paymentIds.split(","));
        paymentIdList.forEach(item -> {
            SysVipInvoicePayments vipInvoicePayments = new SysVipInvoicePayments();
            vipInvoicePayments.setInvoiceId(applyId);
            vipInvoicePayments.setPaymentId(item);
            paymentsList.add(vipInvoicePayments);
        });
        // Inserts all rows through the inherited batch save instead of one insert per payment.
        this.saveBatch(paymentsList);
    }

}
