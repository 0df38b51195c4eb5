/*
 * Lists a form's button records from MongoDB with a query-by-example on the design form code,
 * sorted by seq in descending order. The bean is registered only when the MongoDataFactory
 * condition matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo;

import java.util.List;

import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformButtonDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Conditional(MongoDataFactory.class)
@Component("desformButtonMongoDao")
public class DesformButtonMongoDao implements IDesformButtonDao {
    @Autowired
    private DesignFormListButtonDao designFormListButtonDao;

    @Override
    public List<ButtonInfo> selectList(String designFormCode) {
        ButtonInfo b = new ButtonInfo();
        b.setDesignFormCode(designFormCode);
        // Every non-null probe property must match, but seq and flowStatus are excluded even if
        // the probe holds values for them, so neither can narrow the result.
        ExampleMatcher matching = ExampleMatcher.matching().withIgnorePaths("seq","flowStatus");
        Example<ButtonInfo> example = Example.of(b, matching);
        // The highest seq comes first, for example 3, 2, 1.
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "seq"));
        return designFormListButtonDao.findAll(example, sort);
    }
}
