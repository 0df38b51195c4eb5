UPDATE jimu_dict SET update_time = :reportDict.updateTime
<#if (reportDict.dictName)??>  , dict_name = :reportDict.dictName</#if>
<#if (reportDict.dictCode)??>  , dict_code = :reportDict.dictCode</#if>
<#if (reportDict.description)??>  , description = :reportDict.description</#if>
<#if (reportDict.delFlag)??>  , del_flag = :reportDict.delFlag</#if>
<#if (reportDict.type)??>  , type = :reportDict.type</#if>
<#if (reportDict.updateBy)??>  , update_by = :reportDict.updateBy</#if>
WHERE id = :reportDict.id
