INSERT INTO jimu_dict (id, dict_name, dict_code, description, del_flag, type, tenant_id, create_by, create_time, update_by, update_time)
VALUES (:reportDict.id, :reportDict.dictName, :reportDict.dictCode, :reportDict.description, :reportDict.delFlag, :reportDict.type,
        :reportDict.tenantId, :reportDict.createBy, :reportDict.createTime, :reportDict.updateBy, :reportDict.updateTime)
