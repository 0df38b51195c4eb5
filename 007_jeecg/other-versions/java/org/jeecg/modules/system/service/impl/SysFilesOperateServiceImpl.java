/*
 * Lists files inside a folder tree, stars and download counts, and the recycle bin. Folder trees
 * are walked by recursive queries. getChildrenId collects every sub-folder id below a start
 * folder, and getFileList uses them to query across a whole tree. Star and download operations are
 * kept as one record per file, user and operate type, through the insert-or-update in fileOperate.
 * The recycle bin is filled by one of two recursive walks, chosen by whether a parent folder is
 * given and by the search type.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.system.entity.SysFiles;
import org.jeecg.modules.system.entity.SysFilesOperate;
import org.jeecg.modules.system.mapper.SysFilesAuthMapper;
import org.jeecg.modules.system.mapper.SysFilesMapper;
import org.jeecg.modules.system.mapper.SysFilesOperateMapper;
import org.jeecg.modules.system.service.ISysFilesOperateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysFilesOperateServiceImpl extends ServiceImpl<SysFilesOperateMapper, SysFilesOperate> implements
    ISysFilesOperateService {

  @Autowired
  private SysFilesOperateMapper filesOperateMapper;

  @Autowired
  private SysFilesMapper sysFilesMapper;

  @Autowired
  private SysFilesAuthMapper sysFilesAuthMapper;

  @Override
  public IPage<SysFiles> getFileList(Page<SysFiles> page, SysFiles sysFiles,
      String keyword, String userId, String searchType) {
    // When a folder is open, its id alone is the parent filter; the branch below replaces it for a
    // root listing or a search.
    String parentId = sysFiles.getParentId();
    List<String> parentIds = Arrays.asList(parentId);
    String search = "search";

    // With no parent, the listing starts from every file linked to the user through the auth
    // table; in search mode, it starts from the given folder, and that folder's whole sub-tree is
    // searched.
    if (oConvertUtils.isEmpty(parentId) || search.equals(searchType)) {
      List<String> fileIds = new ArrayList<>();
      if (search.equals(searchType)) {
        fileIds.add(parentId);
      } else {
        fileIds = sysFilesAuthMapper.getFileByUserId(userId);
      }
      //将子目录查询出也加入 parentIds
      List<String> childId = new ArrayList<>();
      // Each start id is added after its descendants, e.g. root A with sub-folder B, which holds
      // C, gives [B, C, A].
      for (String id : fileIds) {
        getChildrenId(id, childId);
        childId.add(id);
      }
      parentIds = childId;
    }

    // The page object is passed to the mapper so MyBatis-Plus can apply paging, and the same page
    // is returned with these records set.
    List<SysFiles> fileList = filesOperateMapper.getFileList(page, sysFiles, keyword, parentIds);

    //查询是否被收藏
    for (SysFiles files : fileList) {
      // One lookup per listed file; a file without a star record is shown as izStar "0".
      LambdaQueryWrapper<SysFilesOperate> query = new LambdaQueryWrapper<>();
      query.eq(SysFilesOperate::getOperateType, "star");
      query.eq(SysFilesOperate::getUserId, userId);
      query.eq(SysFilesOperate::getFileId, files.getId());
      query.select(SysFilesOperate::getIzStar);
      SysFilesOperate operate = filesOperateMapper.selectOne(query);
      if (null == operate) {
        files.setIzStar("0");
      }else{
        files.setIzStar(operate.getIzStar());
      }
    }
    return page.setRecords(fileList);
  }

  @Override
  public IPage<SysFiles> getFileListByType(Page<SysFiles> page, SysFiles sysFiles,
      String keyword, String userId, String type) {
    return page.setRecords(filesOperateMapper.getFileListByType(page, sysFiles, keyword, userId, type));
  }

  @Override
  public void fileOperate(SysFilesOperate filesOperate) {
    // Operation records are unique per file, user and operate type, so a repeated star or download
    // overwrites the earlier record and doesn't add a second one.
    LambdaQueryWrapper<SysFilesOperate> query = new LambdaQueryWrapper<>();
    query.eq(SysFilesOperate::getFileId, filesOperate.getFileId());
    query.eq(SysFilesOperate::getUserId, filesOperate.getUserId());
    query.eq(SysFilesOperate::getOperateType, filesOperate.getOperateType());

    SysFilesOperate operate = filesOperateMapper.selectOne(query);
    // The timestamp is set before the branch, so both a new record and an updated one carry the
    // time of this call.
    filesOperate.setUpdateTime(new Date());
    if (null == operate) {
      filesOperateMapper.insert(filesOperate);
    } else {
      // The update uses the same three-key query, so it changes the record found above.
      filesOperateMapper.update(filesOperate, query);
    }
  }

  @Override
  public void updateDownNum(SysFilesOperate filesOperate) {
    //查询下载次数
    SysFiles files = sysFilesMapper.selectById(filesOperate.getFileId());
    // A file that has never been downloaded may hold a null count, which is treated as 0, so the
    // first download stores 1.
    Integer downCount = files.getDownCount();
    if (null == downCount) {
      downCount = 0;
    }
    files.setDownCount(downCount + 1);
    sysFilesMapper.updateById(files);
    //记录文件操作
    fileOperate(filesOperate);
  }

  /**
   * 递归查询子目录 id
   *
   * @param id       父目录 id
   * @param childId  子目录集合
   */
  private void getChildrenId(String id, List<String> childId) {
    // Only rows flagged izFolder "1" are followed, so plain files never add ids to childId.
    LambdaQueryWrapper<SysFiles> query = new LambdaQueryWrapper<>();
    query.eq(SysFiles::getParentId, id);
    query.eq(SysFiles::getIzFolder, "1");
    query.select(SysFiles::getId);
    List<SysFiles> sysFiles = sysFilesMapper.selectList(query);
    if (null != sysFiles && sysFiles.size() > 0) {
      for (int i = 0; i < sysFiles.size(); i++) {
        // Depth-first: each child is added before its own descendants, and no visited set is kept.
        childId.add(sysFiles.get(i).getId());
        getChildrenId(sysFiles.get(i).getId(), childId);
      }
    }
  }

  @Override
  public List<SysFiles> getRecycleBinList(String parentId, String keyword, String searchType, String userId) {
    List<SysFiles> sysFilesList = new ArrayList<>();
    String search = "search";
    // A global or search request walks from the user's linked files, or from the given folder in
    // search mode, using the "search" query mode; a plain folder view walks only below parentId in
    // "list" mode.
    if (oConvertUtils.isEmpty(parentId) || search.equals(searchType)) {
      //全局搜索

      List<String> fileIds = new ArrayList<>();
      if (search.equals(searchType)) {
        fileIds.add(parentId);
      } else {
        //查询当前用户关联的文件
        fileIds = sysFilesAuthMapper.getFileByUserId(userId);
      }
      for (String fileId : fileIds) {
        getSearchDeleteFile(fileId, keyword, sysFilesList);
      }
    } else {
      //parent 搜索
      getDeleteFile(parentId, keyword, sysFilesList);
    }
    return sysFilesList;
  }

  private void getDeleteFile(String parentId, String keyword, List<SysFiles> sysFilesList) {
    //查询当前文件夹下的文件
    List<SysFiles> list = filesOperateMapper.getRecycleBinList(parentId, keyword, "list");
    if (null != list && list.size() > 0) {
      //遍历查询出的数据，已删除的放入集合，未删除的继续递归查询其下的文件
      for (SysFiles sysFiles : list) {
        // A deleted entry is collected without descending into it, so items beneath a deleted
        // folder aren't listed on their own; entries that aren't deleted are descended into.
        if (String.valueOf(CommonConstant.DEL_FLAG_1).equals(sysFiles.getDelFlag())) {
          sysFilesList.add(sysFiles);
        } else {
          getDeleteFile(sysFiles.getId(), keyword, sysFilesList);
        }
      }
    }
  }

  /**
   * 全局搜索回收站：收集当前目录下匹配的已删除文件，并递归进入未删除的子文件夹
   *
   * @param fileId 栏目 id
   * @param keyword 搜索关键词
   * @param sysFilesList 搜索记录集合
   */
  private void getSearchDeleteFile(String fileId, String keyword, List<SysFiles> sysFilesList) {
    //查询当前目录下匹配的回收站文件
    List<SysFiles> list = filesOperateMapper.getRecycleBinList(fileId, keyword, "search");
    //查询当前目录下未被删除的文件夹
    List<String> noDeleteFolder = filesOperateMapper.getNoDeleteFolder(fileId);
    //查询结果不为空则加入 list 集合中
    if (null != list && list.size() > 0) {
      // Matches from every level go into one shared list, in the order the walk reaches them.
      sysFilesList.addAll(list);
    }
    //再判断存在文件夹是否为空，不为空则循环递归查询，否则跳过
    if (null != noDeleteFolder && noDeleteFolder.size() > 0) {
      for (String id : noDeleteFolder) {
        // Recursion follows only folders that aren't deleted, so the walk never enters deleted
        // folders.
        getSearchDeleteFile(id, keyword, sysFilesList);
      }
    }
  }
}
