/*
 * Stores form settings in MongoDB through a Spring Data repository, mapping the IDesformSettingDao
 * operations onto load, insert, save, merge and delete helpers. Reads go by id or by a
 * query-by-example on the form code. updateIncremental loads the stored record, copies the
 * argument over it and saves the result. The bean is registered only when the MongoDataFactory
 * condition matches.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo;

import java.util.List;

import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormSettingDao;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.stereotype.Component;

@Conditional(MongoDataFactory.class)
@Component("desformSettingDaoMongoImpl")
public class DesformSettingMongoDao implements IDesformSettingDao {

    @Autowired
    private DesignFormSettingDao designFormSettingDao;

    public DesformSetting loadById(String pk) {
        return this.designFormSettingDao.findById(pk).orElse(null);
    }

    /**
     * The id is read from the argument after saving, not from the entity that the repository
     * returns.
     */
    public String insert(DesformSetting desformSetting) {
        this.designFormSettingDao.save(desformSetting);
        return desformSetting.get_id();
    }

    /**
     * Returns true on every call that completes; a repository failure propagates as an exception.
     */
    public boolean saveEntity(DesformSetting desformSetting) {
        this.designFormSettingDao.save(desformSetting);
        return true;
    }

    /**
     * Returns false when no record has pk. copyProperties copies every property except the id,
     * nulls included, so null fields in the argument overwrite stored values.
     */
    public boolean mergeUpdate(String pk, DesformSetting desformSetting) {
        DesformSetting find = this.loadById(pk);
        if (find == null) return false;
        BeanUtils.copyProperties(desformSetting,find,"_id");
        return this.saveEntity(find);
    }

    @Override
    public boolean removeById(String pk) {
        this.designFormSettingDao.deleteById(pk);
        return true;
    }

    @Override
    public List<DesformSetting> selectList(String designFormCode, String username) {
        return this.selectList(designFormCode);
    }

    @Override
    public List<DesformSetting> selectList(String designFormCode) {
        DesformSetting desformSetting = new DesformSetting();
        desformSetting.setDesformCode(designFormCode);
        // The default matcher requires every non-null probe property to match; if designFormCode
        // is null, that property no longer restricts the result.
        ExampleMatcher matching = ExampleMatcher.matching();
        Example<DesformSetting> example = Example.of(desformSetting, matching);
        return this.designFormSettingDao.findAll(example);
    }

    @Override
    public boolean saveAll(List<DesformSetting> deleteList) {
        this.designFormSettingDao.saveAll(deleteList);
        return true;
    }

    @Override
    public boolean deleteAll(List<DesformSetting> deleteList) {
        this.designFormSettingDao.deleteAll(deleteList);
        return true;
    }

    @Override
    public boolean updateIncremental(String pk, DesformSetting object) {
        return mergeUpdate(pk, (DesformSetting) object);
    }

    @Override
    public boolean update(DesformSetting object) {
        return saveEntity((DesformSetting) object);
    }

    @Override
    public String save(DesformSetting object) {
        return insert((DesformSetting) object);
    }

    @Override
    public DesformSetting findById(String pk) {
        return loadById(pk);
    }
}
