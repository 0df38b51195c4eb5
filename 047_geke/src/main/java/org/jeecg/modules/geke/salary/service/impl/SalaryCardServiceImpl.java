/*
 * Builds the salary card view for one user. It loads the user's cards, splits each card number
 * into four-character display segments, then loads each card's salary rows for the given date. The
 * returned map always holds the cards under "card". "data" holds the salaries, and that key is
 * absent when the user has no card. The two injected mappers are called directly rather than
 * through inherited service methods.
 */
package org.jeecg.modules.geke.salary.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.geke.salary.entity.Salary;
import org.jeecg.modules.geke.salary.entity.SalaryCard;
import org.jeecg.modules.geke.salary.mapper.SalaryCardMapper;
import org.jeecg.modules.geke.salary.mapper.SalaryMapper;
import org.jeecg.modules.geke.salary.service.ISalaryCardService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 薪酬(银行卡) 服务实现类
 * </p>
 *
 */
@Service
public class SalaryCardServiceImpl extends ServiceImpl<SalaryCardMapper, SalaryCard> implements ISalaryCardService {
    @Autowired
    private SalaryCardMapper salaryCardMapper;
    @Autowired
    private SalaryMapper salaryMapper;
    @Override
    public Map<String, Object> queryCard(String userId,String date) {
        Map<String,Object> map=new HashMap<>();
//        银行卡
        List<SalaryCard> salaryCards=salaryCardMapper.queryCard(userId);
        String card="";//卡号
        String del="";//截取
        String del2="";
        String del3="";
        String del4="";
        // Exactly one card: its salaries become "data" directly. A null card number makes every
        // segment null, since StringUtils.substring returns null for null input.
        if (salaryCards.size()>0&&salaryCards.size()<2){
            card=salaryCards.get(0).getCard();
            // Segments cover only the first 16 characters. For example, "1234567890123456789"
            // gives 1234, 5678, 9012, 3456 and drops 789. A 10-character number leaves del3 with
            // two characters and del4 empty.
            del=StringUtils.substring(card,0,4);
            del2=StringUtils.substring(card,4,8);
            del3=StringUtils.substring(card,8,12);
            del4=StringUtils.substring(card,12,16);
            salaryCards.get(0).setDel(del);
            salaryCards.get(0).setDel2(del2);
            salaryCards.get(0).setDel3(del3);
            salaryCards.get(0).setDel4(del4);
            salaryCards.get(0).setDel5("1");
//            查询薪水
            List<Salary>salaries=salaryMapper.querySalary(salaryCards.get(0).getId(),date);
            map.put("data",salaries);
        }
        // Two or more cards: each card gets the same segments, and all their salary rows are
        // merged into one list in card order. That list is stored as "data" even when it stays
        // empty.
        if (salaryCards.size()>1){
            List<Salary> list=new ArrayList<>();
            for (SalaryCard s:salaryCards) {
                card=s.getCard();
                del=StringUtils.substring(card,0,4);
                del2=StringUtils.substring(card,4,8);
                del3=StringUtils.substring(card,8,12);
                del4=StringUtils.substring(card,12,16);
                s.setDel(del);
                s.setDel2(del2);
                s.setDel3(del3);
                s.setDel4(del4);
                s.setDel5("1");
                List<Salary>salaries=salaryMapper.querySalary(s.getId(),date);
                if (salaries.size()>0){
                    for (Salary salary:salaries) {
                        list.add(salary);
                    }
                }else{
                    map.put("data",list);
                }
                map.put("data",list);

            }

        }

        map.put("card",salaryCards);
        return map;
    }
}
