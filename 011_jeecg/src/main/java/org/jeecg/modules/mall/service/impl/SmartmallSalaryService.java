/*
 * Works out, for a list of mall users acting as salers, how much per-item salary is still pending
 * and how much is earned, and writes the totals back onto those user objects. It loads the
 * order-goods lines credited to the users, limited to one month by add time when year and month
 * are given. It then loads the orders of those lines to attach each order and its status, groups
 * the lines by saler, and sums salary times number into two status buckets. Nothing is returned:
 * callers read salaryGoing, salaryOver and orderGoods from the same user instances afterwards.
 */
package org.jeecg.modules.mall.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.mall.entity.SmartmallOrder;
import org.jeecg.modules.mall.entity.SmartmallOrderGoods;
import org.jeecg.modules.mall.entity.SmartmallUser;
import org.jeecg.modules.mall.service.ISmartmallOrderGoodsService;
import org.jeecg.modules.mall.service.ISmartmallOrderService;
import org.jeecg.modules.mall.service.ISmartmallSalaryService;
import org.jeecg.modules.mall.service.ISmartmallUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DS("mall")
public class SmartmallSalaryService implements ISmartmallSalaryService {
    @Autowired
    private ISmartmallUserService smartmallUserService;
    /**
     * Loads the orders that the matched lines point to.
     */
    @Autowired
    private ISmartmallOrderService smartmallOrderService;
    /**
     * Source of the order-goods lines that carry saler id, add time, salary and number.
     */
    @Autowired
    private ISmartmallOrderGoodsService smartmallOrderGoodsService;



    /**
     * 初始化销售工资信息
     * @param users
     * @param year
     * @param month
     */
    @Override
    public void initSalary(List<SmartmallUser> users, Integer year, Integer month) {
        // A null or empty user list ends the call with nothing changed, which also keeps the IN
        // list below from being empty.
        if(ObjectUtil.isNotEmpty(users)&&users.size()>0){
            List<Integer> userIds = users.stream().map(SmartmallUser::getId).collect(Collectors.toList());

            //获取商品列表
            LambdaQueryWrapper<SmartmallOrderGoods> wrapperOrderGoods = new LambdaQueryWrapper<>();
            // Only lines credited to one of the given users are loaded.
            wrapperOrderGoods.in(SmartmallOrderGoods::getSalerId,userIds);
            //按月份筛选
            if(year!=null&&month!=null){
                // The window is half-open, from midnight on the first of the month up to but not
                // including the first of the next month; if year or month is null, every line of
                // these users counts whatever its date.
                DateTime time = DateUtil.parse(year+"-"+month+"-01 00:00:00");
                //下月一日作为结束时间
                Date endTime = null;
                // Month 12 rolls over to January of year+1; any other month M uses month M+1 of
                // the same year.
                if(month==12){
                    endTime = DateUtil.parse((year+1)+"-01-01 00:00:00");
                }else{
                    endTime = DateUtil.parse(year+"-"+(month+1)+"-01 00:00:00");
                }
                //创建时间
                wrapperOrderGoods.ge(SmartmallOrderGoods::getAddTime,time);
                wrapperOrderGoods.lt(SmartmallOrderGoods::getAddTime,endTime);
            }
            // When this list is empty the whole block below is skipped, and the users keep
            // whatever salary and orderGoods values they already had.
            List<SmartmallOrderGoods> listOrderGoods = smartmallOrderGoodsService.list(wrapperOrderGoods);


            //填充用户商品
            if(ObjectUtil.isNotEmpty(listOrderGoods)&&listOrderGoods.size()>0) {
                //获取商品订单
                List<Integer> orderIds = listOrderGoods.stream().map(SmartmallOrderGoods::getOrderId).collect(Collectors.toList());
                LambdaQueryWrapper<SmartmallOrder> wrapperOrder = new LambdaQueryWrapper<>();
                // orderIds repeats an id when one order has several lines; the repeats in IN do
                // not change the result.
                wrapperOrder.in(SmartmallOrder::getId,orderIds);
                List<SmartmallOrder> orders = smartmallOrderService.list(wrapperOrder);
                // Indexes the loaded orders by id so each line can find its order.
                Map<Integer, SmartmallOrder> mapOrder = orders.stream().collect(Collectors.toMap(k -> k.getId(), v -> v));
                for(SmartmallOrderGoods orderGood:listOrderGoods) {
                    // A line whose order was not found gets a null orderInfo and therefore a null
                    // status.
                    orderGood.setOrderInfo(mapOrder.get(orderGood.getOrderId()));
                    orderGood.setOrderStatus(orderGood.getOrderInfo() == null ? null : orderGood.getOrderInfo().getOrderStatus());
                }
                // Groups lines by saler id; each line has a non-null saler id because the IN
                // filter cannot match null.
                Map<Integer, List<SmartmallOrderGoods>> mapUserOrderGoods = listOrderGoods.stream().collect(Collectors.groupingBy(SmartmallOrderGoods::getSalerId));

                //状态集合
                Map<Integer, String> mapOrderStatus = new HashMap<>();
                mapOrderStatus.put(101,"未支付");
                mapOrderStatus.put(102,"已取消");
                mapOrderStatus.put(103,"已取消");
                mapOrderStatus.put(201,"待发货");
                mapOrderStatus.put(202,"退款中");
                mapOrderStatus.put(203,"已取消");
                mapOrderStatus.put(301,"待收货");
                mapOrderStatus.put(401,"已完成");
                mapOrderStatus.put(402,"已完成");

                //计算用户工资
                for(SmartmallUser user:users) {
                    // Both totals restart at zero for each user, so a user with no lines ends with
                    // both totals zero and orderGoods null.
                    BigDecimal salaryGoing = BigDecimal.ZERO;
                    BigDecimal salaryOver = BigDecimal.ZERO;
                    List<SmartmallOrderGoods> orderGoods = mapUserOrderGoods.get(user.getId());
                    user.setOrderGoods(orderGoods);
                    if(ObjectUtil.isNotEmpty(orderGoods)&&orderGoods.size()>0){
                        for(SmartmallOrderGoods orderGood:orderGoods){
                            // a line whose order was deleted earns nothing
                            if(orderGood.getOrderStatus()==null) continue;
                            //计算待完成集合 101和201和301
                            if(orderGood.getOrderStatus()==101 || orderGood.getOrderStatus()==201 || orderGood.getOrderStatus()==301){
                                // Pending bucket, status codes 101, 201 and 301: for example a
                                // salary of 2.50 with number 4 adds 10.00.
                                salaryGoing=salaryGoing.add(orderGood.getSalary().multiply(new BigDecimal(orderGood.getNumber())));
                            }
                            //计算已完成集合
                            if(orderGood.getOrderStatus()==401 || orderGood.getOrderStatus()==402){
                                // Earned bucket, status codes 401 and 402; a line with any other
                                // status code adds to neither total.
                                salaryOver=salaryOver.add(orderGood.getSalary().multiply(new BigDecimal(orderGood.getNumber())));
                            }
                        }
                    }
                    // Writing onto the caller's user objects is this method's only output.
                    user.setSalaryGoing(salaryGoing);
                    user.setSalaryOver(salaryOver);
                }


            }


        }
    }
}
