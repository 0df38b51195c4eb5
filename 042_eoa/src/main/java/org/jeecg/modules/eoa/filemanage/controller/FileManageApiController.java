/*
 * Serves a file-manager front end over HTTP. It lists files and folders as a nested tree filtered
 * by the caller's department, roles and user id, and it creates folders, uploads, renames, moves
 * and recursively deletes entries. It also streams, previews or resolves URLs for stored content.
 * Several handlers check the request token with TokenUtils.verifyToken and then load the caller
 * with getLoginUser from the "token" parameter; getFileList runs the remove, rename or move action
 * before it builds the tree. File bytes live either under the local upload directory or in remote
 * object storage, chosen by uploadType, and a docUrl starting with "http" marks remote storage
 * throughout. Uploads, renames, deletions, previews and downloads each write an EoaFileLog row
 * with a short action code.
 */
package org.jeecg.modules.eoa.filemanage.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.MinioUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.YouBianCodeUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.eoa.filemanage.entity.EoaFile;
import org.jeecg.modules.eoa.filemanage.entity.EoaFileLog;
import org.jeecg.modules.eoa.filemanage.model.EoaFileModel;
import org.jeecg.modules.eoa.filemanage.model.FileTypeEnum;
import org.jeecg.modules.eoa.filemanage.model.SysDepartTree;
import org.jeecg.modules.eoa.filemanage.service.IEoaFileLogService;
import org.jeecg.modules.eoa.filemanage.service.IEoaFileService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerMapping;

/**
 * @Description: 文件管理
 */
@Slf4j
@RestController("fileManageApiController")
@RequestMapping("/eoa/filemanage/api")
public class FileManageApiController {

    @Autowired
    private IEoaFileService eoaFileService;
    @Autowired
    public ISysBaseAPI sysBaseAPI;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private IEoaFileLogService fileLogService;

    /**
     * Root directory for local storage: saveUploadFile writes below it, removeFileRecursive
     * deletes below it, and isWithinUploadPath confines static local paths to it.
     */
    @Value(value = "${jeecg.path.upload}")
    private String uploadpath;
    /**
     * "local" makes uploadFile store bytes on disk through saveUploadFile; any other value is
     * passed to CommonUtils.upload, and "minio" also decides which signed-URL branch doPreview and
     * getFileUrlById try first.
     */
    @Value(value = "${jeecg.uploadType}")
    private String uploadType;

    /**
     * Endpoint of the preview service; doPreview appends "?url=" and the URL-encoded file address
     * to it.
     */
    @Value(value = "${jeecg.file-view-domain}/onlinePreview")
    String onlinePreviewDomain;

    /**
     * 获取文件列表
     * @return
     */
    @RequestMapping("/getFileList")
    public JSONArray getFileList(HttpServletRequest request, HttpServletResponse response) {
        JSONArray json = new JSONArray();
        // The action parameter selects a side effect. After remove or rename the refreshed tree is
        // still returned, but move returns moveFile's array instead of the tree.
        String action = request.getParameter("action");
        if ("remove".equals(action)) {
            removeFiles(request);
        } else if ("rename".equals(action)) {
            renameFile(request);
        } else if ("move".equals(action)) {
            return moveFile(request);
        }
        return queryFileList(request);
    }

    /**
     * 查询文件列表
     * @param request
     * @return
     */
    public JSONArray queryFileList(HttpServletRequest request){
        JSONArray json = new JSONArray();
        LambdaQueryWrapper<EoaFile> queryWrapper = new LambdaQueryWrapper<EoaFile>();
        List<EoaFile> list = new ArrayList<EoaFile>();
        queryWrapper.orderByDesc(EoaFile::getCreateTime);
        // Without a valid token no query runs, so list stays empty and an empty tree comes back.
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser loginuser = getLoginUser(request);
            // type不为空则表示查询全量文件数据
            if (oConvertUtils.isNotEmpty(request.getParameter("type"))) {
                // Any non-empty type parameter returns every file row ordered by creation time and
                // skips the permission filtering in the else branch.
                list = eoaFileService.list(queryWrapper);
            } else {
                // 通过部门code 获取部门
                String orgCode = loginuser.getOrgCode();
                // 遍历部门上级部门 判断是否有文件权限
                if (oConvertUtils.isNotEmpty(orgCode)) {
                    // The department id string is matched with LIKE against auth_depart_ids, and
                    // collectDepartFiles then repeats the match for each parent department up the
                    // chain.
                    String departIds = sysBaseAPI.getDepartIdsByOrgCode(orgCode);
                    list = collectDepartFiles(departIds, list);      
                }
                // 判断角色（专业）权限
                List<String> roleIds = sysBaseAPI.getRoleIdsByUsername(loginuser.getUsername());
                for (String roleId : roleIds) {
                    // LIKE does a substring match on the stored comma-separated role id list, with
                    // one query per role of the caller.
                    List<EoaFile> roleList = eoaFileService.list(new LambdaQueryWrapper<EoaFile>().like(EoaFile::getAuthRoleIds, roleId));
                    if (roleList!=null && roleList.size()>0) {
                        list.addAll(roleList);
                    }
                }

                // 判断用户权限
                List<EoaFile> userList = eoaFileService.list(new LambdaQueryWrapper<EoaFile>().like(EoaFile::getAuthUserIds, loginuser.getId()));
                if (userList!=null && userList.size()>0) {
                    list.addAll(userList);
                }
                // 去重
                List<EoaFile> distinctList = list.stream().collect(
                        Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(
                                Comparator.comparing(EoaFile::getId)
                            )), ArrayList::new
                        )
                );
                // The TreeSet keyed on id above keeps one row per id and orders the result by id.
                // tempList will gather descendants of the granted folders, and advanceList will
                // gather the ancestors of the granted items.
                List<EoaFile> tempList = new ArrayList<EoaFile>();
                List<EoaFile> advanceList = new ArrayList<EoaFile>();

                // 遍历查询子级 同级目录或者根目录
                for (EoaFile item: distinctList) {
                    if (oConvertUtils.isNotEmpty(item.getIsFolder()) && "1".equals(item.getIsFolder())) {
                        // Granting a folder exposes everything inside it, so the whole subtree is
                        // pulled in.
                        collectChildFiles(item.getId(), tempList);
                    }
                    if (oConvertUtils.isNotEmpty(item.getParentId())) {
                        // buildFileTree only attaches nodes that can be reached from a row with an
                        // empty parentId, so every ancestor must be present or the granted item
                        // would vanish from the tree.
                        collectAncestors(item.getParentId(), advanceList);
                    }
                }
                distinctList.addAll(tempList);
                distinctList.addAll(advanceList);
                // A second dedup is needed because the descendant and ancestor walks can return
                // rows that are already granted, or that are shared by sibling items.
                distinctList = distinctList.stream().collect(
                    Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(
                            Comparator.comparing(EoaFile::getId)
                        )), ArrayList::new
                    )
                );
                list = distinctList;
            }

        }
        List<EoaFileModel> root = new ArrayList<EoaFileModel>();
        // A null parent makes buildFileTree collect the root rows first and then nest their
        // children recursively.
        buildFileTree(root, list, null);
        String str = JSONObject.toJSONString(root);
        // Serialising and reparsing turns the EoaFileModel list into a JSONArray with the model's
        // JSON field layout.
        return JSONArray.parseArray(str);
    }

    /**
     * 创建文件夹
     * @param request
     * @return
     */
    @RequestMapping("/create")
    public JSONObject createFolder(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        // The caller comes from the Shiro subject here, not from the token parameter that the
        // other handlers use.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        EoaFile file = new EoaFile();
        String id = request.getParameter("id");//文件标识
        String title = request.getParameter("source");//文件标题
        // A target of "/" means the root, which is stored as an empty string; nextPostCode treats
        // null or empty as the root level.
        String parentId = "/".equals(request.getParameter("target")) ? "" : request.getParameter("target");//父目录标识
        // Only element 0 of the returned array is filled, and it becomes this folder's postCode.
        String[] nextPostCode = nextPostCode(parentId);
        // The id is taken from the client request, not generated on the server.
        file.setId(id);
        file.setTitle(title);
        file.setParentId(parentId);
        file.setIsFolder("1");
        file.setDocType("folder");
        file.setDocSize((long) 0);
        file.setPostCode(nextPostCode[0]);
        eoaFileService.save(file);
        json.put("value",file.getTitle());//文件标题
        json.put("id",file.getId());//文件标识
        json.put("size",file.getDocSize());//文件大小
        json.put("type",file.getDocType());//文件类型
        return json;
    }

    /**
     * 重命名文件
     * @param request
     * @return
     */
    public JSONArray renameFile(HttpServletRequest request) {
        JSONArray json = new JSONArray();
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            // In this request "source" carries the file id and "target" carries the new title.
            String id = request.getParameter("source");//文件标识
            String source = request.getParameter("target");//文件标题
            EoaFile file = eoaFileService.getById(id);
            // The row is written and a rename log (code "2") is recorded only when the new title
            // is non-empty and differs from the current one.
            if(oConvertUtils.isNotEmpty(source) && !source.equals(file.getTitle())) {
                file.setTitle(source);
                eoaFileService.updateById(file);
                EoaFileLog log = new EoaFileLog(file.getId(), user.getId(),"2", null, new Date());
                fileLogService.save(log);
            }
        }
        return json;
    }

    /**
     * 删除文件
     * @param request
     * @return
     */
    public JSONArray removeFiles(HttpServletRequest request) {
        JSONArray json = new JSONArray();
        String id = request.getParameter("source");//文件标识
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            // source is a comma-separated id list, for example "a,b", and each id is deleted
            // together with its subtree.
            String[] ids = id.split(",");
            for (int i = 0; i < ids.length; i++) {
                removeFileRecursive(ids[i], user);
            }
        }
        return json;
    }

    /**
     * 移动文件
     * @param request
     * @return
     */
    public JSONArray moveFile(HttpServletRequest request) {
        JSONArray json = new JSONArray();
        if (!TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            return json;
        }
        String id = request.getParameter("source");//文件标识
        // In contrast to createFolder and uploadFile, the root is represented here as null;
        // buildFileTree treats null and empty parentId alike as roots.
        String parentId = "/".equals(request.getParameter("target")) ? null : request.getParameter("target");//父目录标识
        EoaFile file = eoaFileService.getById(id);
        if(oConvertUtils.isNotEmpty(parentId)) {
            EoaFile parent = eoaFileService.getById(parentId);
            // If the target id matches no row, parentId stays unchanged but the row is still
            // written back.
            if(parent!=null) {
                file.setParentId(parent.getId());
            }
        } else {
            file.setParentId(null);
        }
        eoaFileService.updateById(file);
        return json;
    }

    /**
     * 文件上传
     * @param request
     * @return
     */
    @RequestMapping("/uploadFile")
    public JSONObject uploadFile(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            // The request must be multipart, and the file part must be named "upload".
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartRequest.getFile("upload");
            // The cleaned original name is used here only to work out the extension.
            String filePath = CommonUtils.getFileName(file.getOriginalFilename());
            String postfix = "";
            String fileUrl;
            //判断上传类别
            if("local".equals(uploadType)) {
                fileUrl = saveUploadFile(file,"eoafile");
            }else {
                fileUrl = CommonUtils.upload(file, "eoafile", uploadType,"eoafile");
            }
            // saveUploadFile returns "" on an I/O failure, and that case ends up here as an
            // exception.
            if (oConvertUtils.isEmpty(fileUrl)) {
                throw new JeecgBootException("文件上传失败！");
            }
            String parentId = "/".equals(request.getParameter("target")) ? "" : request.getParameter("target");//父目录标识
            Long fileSiz = file.getSize();
            //获取文件后缀
            String poststr = filePath.lastIndexOf(".") == -1 ? "" : filePath.substring(filePath.lastIndexOf("."),filePath.length());
			FileTypeEnum fileTypeEnum = FileTypeEnum.getByType(poststr);
            //保存文件内容
            EoaFile doc = new EoaFile();
            doc.setParentId(parentId);
            // The title comes from the upload_fullpath parameter, not from the uploaded file name.
            doc.setTitle(request.getParameter("upload_fullpath"));
            doc.setDocSize(fileSiz);
            doc.setDocExtension(poststr);
            doc.setDocUrl(fileUrl);
            doc.setUpdateBy(user.getUsername());
			if (fileTypeEnum != null) {
				doc.setDocType(fileTypeEnum.getValue());
			} else {
				doc.setDocType("file");
			}
			eoaFileService.save(doc);
            // Writes the upload log with code "1" against the id of the row saved just before.
            EoaFileLog log = new EoaFileLog(doc.getId(), user.getId(),"1", null, new Date());
            fileLogService.save(log);
            //封装返回结果
            json.put("value",doc.getTitle());//文件标题
            json.put("id",doc.getId());//文件标识
            json.put("size",doc.getDocSize());//文件大小
            // The creation time is formatted two-digit-year style, for example 24/03/05 14:07:09.
            json.put("date",DateUtils.formatDate(doc.getCreateTime(),"yy/MM/dd HH:mm:ss"));//文件创建时间
            json.put("type",doc.getDocType());//文件类型
        }
        return json;
    }

    /**
     * 文件下载
     * @param request
     */
    @RequestMapping("/download")
    public void downloadFile(HttpServletRequest request, HttpServletResponse response) {
        JSONArray json = new JSONArray();
        String id = request.getParameter("source");//文件标识
        // The row is loaded before the token check. After the check a download log (code "5") is
        // written and downCount is increased, treating null as 0.
        EoaFile file = eoaFileService.getById(id);
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            EoaFileLog log = new EoaFileLog(file.getId(), user.getId(),"5", null, new Date());
            fileLogService.save(log);
            file.setDownCount((file.getDownCount()==null?0:file.getDownCount())+1);
            eoaFileService.updateById(file);
            String filePath = file.getDocUrl();
			// viewAndDownload writes the content straight to the response, so this handler returns
			// nothing.
			eoaFileService.viewAndDownload(filePath, uploadpath, uploadType, response);
        }
    }

    /**
     * 文件预览
     * @param request
     * @return
     */
    @RequestMapping("/doPreview")
    public String doPreview(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
        String tokenFailMessage = "Token验证失败";
        //参数
        String id = request.getParameter("id");//文件标识
        EoaFile file = eoaFileService.getById(id);
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            String path = file.getDocUrl();
            EoaFileLog log = new EoaFileLog(file.getId(), user.getId(),"4", null, new Date());
            fileLogService.save(log);
            file.setReadCount((file.getReadCount()==null?0:file.getReadCount())+1);
            eoaFileService.updateById(file);

			// 根据 path 是否带 http 决定前缀
			if(oConvertUtils.isNotEmpty(path) && path.startsWith("http")){
				String baseUrl = CommonUtils.getBaseUrl(request) + "/eoa/filemanage/api/static/";
				String url = baseUrl + path;

				if ("image".equals(file.getDocType())) {
					// 图片直接返回 img 标签
					return "<img src='" + url + "' class='fit_parent'>";
				}

				// 获取真实的文件访问URL
				String realFileUrl;
				// The configured store is tried first for a signed URL, and the other store is
				// tried if that yields an empty result.
				if ("minio".equals(uploadType)) {
					realFileUrl = getFileUrl(path, "minio");
					if (oConvertUtils.isEmpty(realFileUrl)) {
						realFileUrl = getFileUrl(path, "alioss");
					}
				} else {
					realFileUrl = getFileUrl(path, "alioss");
					if (oConvertUtils.isEmpty(realFileUrl)) {
						realFileUrl = getFileUrl(path, "minio");
					}
				}

				if ( onlinePreviewDomain != null ){
					// The preview service receives the signed URL as a query parameter, and the
					// reply is JSON-shaped text such as {"url": "<domain>?url=<encoded>"}, not a
					// Result object.
					String encodeUrl = onlinePreviewDomain + "?url=" + URLEncoder.encode(realFileUrl, "utf-8");
					// 返回 json 类型
					return "{\"url\": \"" + encodeUrl + "\"}";
				}else{ 
					return "<p>文件预览失败，可能是未配置预览服务器地址</p>" ;
				}
			}else{ 
				// Local files are addressed through the common static endpoint using the stored
				// relative path.
				String url = CommonUtils.getBaseUrl(request) + "/sys/common/static/" + path;

				if ("image".equals(file.getDocType())) {
					return "<img src='" + url + "' class='fit_parent'>";
				} else {
					if (onlinePreviewDomain != null) {
						String encodeUrl = onlinePreviewDomain + "?url=" + URLEncoder.encode(url, "utf-8");
						return "{\"url\": \"" + encodeUrl + "\"}";
					}else{ 
						return "<p>文件预览失败，可能是未配置预览服务器地址</p>" ;
					}
				}
			}
        }
        return tokenFailMessage;
    }

    /**
     * 文件授权
     * @param request
     * @return
     */
    @RequestMapping("/doAuth")
    public JSONObject doAuth(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        if (!TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            json.put("success", false);
            return json;
        }
        String id = request.getParameter("id");//文件标识
        String userIds = request.getParameter("userIds");//授权用户
        String roleIds = request.getParameter("roleIds");//授权角色
        String orgIds = request.getParameter("orgIds");//授权部门
        EoaFile file = eoaFileService.getById(id);
        // The three lists are stored as comma-separated id strings exactly as sent; queryFileList
        // later matches them with LIKE.
        file.setAuthUserIds(userIds);
        file.setAuthRoleIds(roleIds);
        file.setAuthDepartIds(orgIds);
        eoaFileService.updateById(file);
        json.put("success", true);
        return json;
    }

    /**
     * 查看文件日志
     * @param id
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @RequestMapping("/showFileLog")
    public JSONObject showFileLog(@RequestParam(name="id") String id,
                                  @RequestParam(name="page", defaultValue="1") Integer pageNo,
                                  @RequestParam(name="limit", defaultValue="10") Integer pageSize,
                                  HttpServletRequest request) {
        JSONObject json = new JSONObject();
        // Pages start at 1, and the reply uses the code/data/total shape that the front-end table
        // expects.
        Page<EoaFileLog> page = new Page(pageNo, pageSize);
        IPage pageList = fileLogService.queryFileLogPage(page, id);
        json.put("data",pageList.getRecords());
        json.put("total",pageList.getTotal());
        json.put("code",200);
        return json;
    }

    /**
     * 查询可授权用户
     * @param id
     * @param pageNo
     * @param pageSize
     * @param request
     * @return
     */
    @RequestMapping("/getUser")
    public JSONObject getUser(@RequestParam(name="id") String id,
                              @RequestParam(name="page", defaultValue="1") Integer pageNo,
                              @RequestParam(name="limit", defaultValue="10") Integer pageSize,
                              HttpServletRequest request) {
        EoaFile file = eoaFileService.getById(id);
        String authUserIds = null;
        if(oConvertUtils.isNotEmpty(file.getAuthUserIds())) {
            authUserIds = file.getAuthUserIds();
        }
        // Passes the file's stored user id string, or null when there is none, along with the
        // paging values.
        JSONObject json = sysBaseAPI.queryAllUser(authUserIds, pageNo, pageSize);
        json.put("code",200);
        return json;
    }

    /**
     * 查询可授权角色
     * @param request
     * @return
     */
    @RequestMapping("/getRole")
    public Result<?> getRole(HttpServletRequest request) {
        String id = request.getParameter("id");
        EoaFile file = eoaFileService.getById(id);
        String[] authRoleIds = null;
        if(oConvertUtils.isNotEmpty(file.getAuthRoleIds())) {
            // The stored role ids are split into an array; it stays null when nothing is
            // authorised.
            authRoleIds = file.getAuthRoleIds().split(",");
        }
        return Result.ok(sysBaseAPI.queryAllRole(authRoleIds));
    }

    /**
     * 查询可授权专业
     * @param request
     * @return
     */
    @RequestMapping("/getOrg")
    public List<SysDepartTree> getOrg(HttpServletRequest request) {
        JSONArray json = new JSONArray();
        String id = request.getParameter("id");
        EoaFile file = eoaFileService.getById(id);
        List<SysDepartModel> sysDepartSourceList = sysBaseAPI.getAllSysDepart();
        String[] authDepartIds = null;
        if(oConvertUtils.isNotEmpty(file.getAuthDepartIds())) {
            authDepartIds = file.getAuthDepartIds().split(",");
        }
        List<SysDepartTree> root = new ArrayList<SysDepartTree>();
        // Builds the full department tree and marks as checked the departments whose ids are
        // stored on the file.
        buildDepartTree(root, sysDepartSourceList, null, authDepartIds);
        return root;
    }

    /**
     * 获取文件授权
     * @param id
     * @param request
     * @return
     */
    @RequestMapping("/getInitAuth")
    public Result<?> getInitAuth(@RequestParam(name="id") String id, HttpServletRequest request) {
        EoaFile file = eoaFileService.getById(id);
        String authUserIds = file.getAuthUserIds();
        String authRoleIds = file.getAuthRoleIds();
        String authDepartIds = file.getAuthDepartIds();
        JSONObject json = new JSONObject();
        if(oConvertUtils.isNotEmpty(authUserIds)) {
            StringBuffer realname = new StringBuffer();
            String[] owners = authUserIds.split(",");
            // Looks up display names for the stored ids in sys_user; the role and department
            // blocks below do the same against their own tables.
            List<String> list = sysBaseAPI.queryTableDictByKeys("sys_user", "realname", "id", owners);
            for (String str : list) {
                realname.append(",").append(str);
            }
            // Each name is added with a leading comma and the first character is then dropped, so
            // ["Ann","Bo"] becomes ",Ann,Bo" and then "Ann,Bo"; an empty lookup leaves an empty
            // buffer.
            json.put("userNames", realname.length()>0?realname.deleteCharAt(0):realname);
            json.put("userIds", authUserIds);
        }
        if(oConvertUtils.isNotEmpty(authRoleIds)) {
            StringBuffer rolename = new StringBuffer();
            String[] owners = authRoleIds.split(",");
            List<String> list = sysBaseAPI.queryTableDictByKeys("sys_role", "role_name", "id", owners);
            for (String str : list) {
                rolename.append(",").append(str);
            }
            json.put("roleNames", rolename.length()>0?rolename.deleteCharAt(0):rolename);
            json.put("roleIds", authRoleIds);
        }
        if(oConvertUtils.isNotEmpty(authDepartIds)) {
            StringBuffer departname = new StringBuffer();
            String[] owners = authDepartIds.split(",");
            List<String> list = sysBaseAPI.queryTableDictByKeys("sys_depart", "depart_name", "id", owners);
            for (String str : list) {
                departname.append(",").append(str);
            }
            json.put("departNames", departname.length()>0?departname.deleteCharAt(0):departname);
            json.put("departIds", authDepartIds);
        }
        return Result.ok(json);
    }


    /**
     * 获取下一个文件编码
     * @return
     */
    private String[] nextPostCode(String parentId) {
        LambdaQueryWrapper<EoaFile> queryWrapper = new LambdaQueryWrapper<>();
        LambdaQueryWrapper<EoaFile> parent = new LambdaQueryWrapper<>();
        String[] arr = new String[2];
        List<EoaFile> list = new ArrayList();
        String newPostCode = "";
        String parentCode = "";
        // Root-level entries are siblings whose parentId is "", sorted by postCode in descending
        // order so that element 0 holds the highest existing code.
        if(StringUtil.isNullOrEmpty(parentId)){
            parent.eq(EoaFile::getParentId, "");
            parent.orderByDesc(EoaFile::getPostCode);
            list = eoaFileService.list(parent);
            if(list == null || list.size() == 0){
                // With no siblings yet, a null seed makes YouBianCodeUtil produce the first code
                // of the level.
                newPostCode = YouBianCodeUtil.getNextYouBianCode(null);
                arr[0] = newPostCode;
                return arr;
            }else{
                newPostCode = YouBianCodeUtil.getNextYouBianCode(list.get(0).getPostCode());
            }
        }else{
            queryWrapper.eq(EoaFile::getParentId, parentId);
            queryWrapper.orderByDesc(EoaFile::getPostCode);
            list = eoaFileService.list(queryWrapper);
            // At child level the parent's code is combined with the highest sibling code, or with
            // null when the folder is empty, through getSubYouBianCode.
            EoaFile parentFile = eoaFileService.getById(parentId);
            parentCode = parentFile.getPostCode();
            if(list == null || list.size() == 0){
                newPostCode = YouBianCodeUtil.getSubYouBianCode(parentCode, null);
            }else{
                newPostCode = YouBianCodeUtil.getSubYouBianCode(parentCode,list.get(0).getPostCode());
            }
        }
        arr[0] = newPostCode;
        return arr;
    }

    /**
     * 构造文件树
     * @param files
     * @param list
     * @param parent
     */
    private void buildFileTree(List<EoaFileModel> files, List<EoaFile> list, EoaFileModel parent) {
        // Each call scans the whole list. Rows with no parentId become roots when parent is null,
        // and otherwise rows whose parentId equals the parent's id are nested. Rows whose parent
        // is absent, or that sit in a parentId cycle, are never reached and are left out.
        for (EoaFile file : list) {
            String parentId = file.getParentId();
            EoaFileModel model = new EoaFileModel(file);
            if (parent == null && oConvertUtils.isEmpty(parentId)) {
                files.add(model);
                buildFileTree(files, list, model);
            } else if (parent != null && parentId != null && parentId.equals(parent.getId())) {
                parent.getData().add(model);
                buildFileTree(files, list, model);
            }
        }
    }

    /**
     * 递归删除文件及文件夹
     * @param fileId
     */
    private void removeFileRecursive(String fileId, LoginUser user) {
        EoaFile file = eoaFileService.getById(fileId);
        // Children are read before the row is removed, because afterwards the parent_id query is
        // the only way to find them.
        List<EoaFile> childList = eoaFileService.list(new QueryWrapper<EoaFile>().eq("parent_id",fileId));
        eoaFileService.removeById(fileId);
        // 删除文件
        if(!"1".equals(file.getIsFolder())) {
            String filePath = file.getDocUrl();
        	// Only non-folder rows have stored content. An http prefix means remote storage, and a
        	// URL containing the MinIO base goes to MinIO while any other remote URL goes to OSS.
        	if (filePath.startsWith("http")) {
				// minio
				if (filePath.contains(MinioUtil.getMinioUrl())) {
					// With MinIO base B, the URL B + "docs/a/b.txt" gives bucket "docs" and object
					// "/a/b.txt".
					String bucketName = filePath.replace(MinioUtil.getMinioUrl(), "").split("/")[0];
					String objectName = filePath.replace(MinioUtil.getMinioUrl() + bucketName, "");
					MinioUtil.removeObject(bucketName,objectName);
				} else {
					// oss
					OssBootUtil.deleteUrl(filePath);
				}
			} else {
				//本地存储
				filePath = uploadpath + File.separator + filePath;
				File deleteFile = new File(filePath);
				if(deleteFile.isFile()) {
					deleteFile.delete();
				}
			}
        }
        // 记录文件日志
        EoaFileLog log = new EoaFileLog(file.getId(), user.getId(),"3", null, new Date());
        fileLogService.save(log);
        if(childList!=null && childList.size()>0) {
            for (EoaFile child : childList) {
                removeFileRecursive(child.getId(), user);
            }
        }
    }

    /**
     * 获取当前用户
     * @param request
     * @return
     */
    private LoginUser getLoginUser(HttpServletRequest request) {
        // The JWT is read from the "token" request parameter. A token without a username, or an
        // unknown user, raises AuthenticationException.
        String username = JwtUtil.getUsername(request.getParameter("token"));
		if (username == null) {
			throw new AuthenticationException("token非法无效!") ;
        }
        LoginUser loginUser = sysBaseAPI.getUserByName(username);
        if (loginUser == null) {
			throw new AuthenticationException("用户不存在!");
        }
        return loginUser;
    }

    /**
     * 递归查询专业文件
     * @param departIds
     * @param list
     * @return
     */
    private List<EoaFile> collectDepartFiles(String departIds, List<EoaFile> list) {
        // Adds the files whose department grant contains this id. getParentDepartId returns the
        // parent id in its text field, and the recursion stops when that text is empty at the top
        // department.
        list.addAll(eoaFileService.list(new QueryWrapper<EoaFile>().like("auth_depart_ids",departIds)));
        DictModel dictModel = sysBaseAPI.getParentDepartId(departIds);
        if (oConvertUtils.isNotEmpty(dictModel.getText())) {
            collectDepartFiles(dictModel.getText(), list);
        }
        return list;
    }

    /**
     * 递归查询子级目录文件
     * @param parentId
     * @param list
     * @return
     */
    private List<EoaFile> collectChildFiles(String parentId, List<EoaFile> list) {
        // Adds all direct children and descends only into rows flagged as folders ("1"),
        // collecting the whole subtree depth first.
        List<EoaFile> children = eoaFileService.list(new QueryWrapper<EoaFile>().eq("parent_id",parentId));
        list.addAll(children);
        for (EoaFile child : children) {
            if (oConvertUtils.isNotEmpty(child.getIsFolder()) && "1".equals(child.getIsFolder())) {
                collectChildFiles(child.getId(), list);
            }
        }
        return list;
    }

    /**
     * 递归查询各级父目录，使文件所在目录在树中可见
     * @param parentId
     * @param list
     * @return
     */
    private List<EoaFile> collectAncestors(String parentId, List<EoaFile> list) {
        // Climbs one parent at a time and stops at a missing row or at a row whose parentId is
        // empty, which is a root.
        EoaFile parentFile = eoaFileService.getById(parentId);
        if (parentFile != null) {
            list.add(parentFile);
            if (oConvertUtils.isNotEmpty(parentFile.getParentId())) {
                collectAncestors(parentFile.getParentId(), list);
            }
        }
        return list;
    }

    /**
     * 递归机构树
     * @param tree
     * @param list
     * @param parent
     * @param idArr
     */
    private void buildDepartTree(List<SysDepartTree> tree, List<SysDepartModel> list, SysDepartTree parent, String[] idArr) {
        for (SysDepartModel depart : list) {
            String parentId = depart.getParentId();
            SysDepartTree model = new SysDepartTree(depart);
            // A department is marked checked when its id appears in idArr; a null idArr leaves
            // everything unchecked.
            if(oConvertUtils.isNotEmpty(idArr)) {
                for (int i = 0; i < idArr.length; i++) {
                    if(idArr[i].equals(depart.getId())) {
                        model.setChecked(true);
                    }
                }
            }
            // Uses the same root and child rule as buildFileTree, so departments whose parent is
            // not in the list are left out.
            if (parent == null && oConvertUtils.isEmpty(parentId)) {
                tree.add(model);
                buildDepartTree(tree, list, model, idArr);
            } else if (parent != null && parentId != null && parentId.equals(parent.getId())) {
                parent.getChildren().add(model);
                buildDepartTree(tree, list, model, idArr);
            }
        }
    }

    /**
	 * 功能描述：文件上传，文件存储在外部文件夹中，不在项目中
	 * @param mf
	 * @param bizPath
	 * @return
	 */
	private String saveUploadFile(MultipartFile mf, String bizPath) {
		// Rejects a bizPath that contains a parent-directory segment, so files cannot be written
		// outside uploadpath.
		if(oConvertUtils.isNotEmpty(bizPath)&&(bizPath.contains("../")||bizPath.contains("..\\"))) {
			throw new JeecgBootException("上传目录bizPath，格式非法！");
		}
		
		try {
			String modelPath = uploadpath;
            File file = null;
			file = new File(modelPath + File.separator + bizPath + File.separator );
			if(!file.exists()){
				file.mkdirs();// 创建文件根目录
			}

			String orgName = CommonUtils.getFileName(mf.getOriginalFilename());// 获取文件名
			String fileName = "";
			if(orgName.indexOf(".")!=-1){
				// A millisecond timestamp is inserted before the extension to keep names unique,
				// so "report.pdf" becomes "report_<millis>.pdf" and "notes" becomes
				// "notes_<millis>".
				fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.indexOf("."));
			}else{
				fileName = orgName+ "_" + System.currentTimeMillis();
			}
			String savePath = file.getPath() + File.separator + fileName;
			file = new File(savePath);
			// 转存文件
			FileCopyUtils.copy(mf.getBytes(),file);
			String dbpath = null;
			if(oConvertUtils.isNotEmpty(bizPath)){
				dbpath = bizPath + File.separator + fileName;
			}else{
				dbpath = fileName;
			}
			// Windows separators are turned into "/" so that the stored path can be appended to
			// static URLs.
			if (dbpath.contains("\\")) {
				dbpath = dbpath.replace("\\", "/");
			}
			return dbpath;
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		return "";
	}
    @GetMapping("/static/**")
    public void serveStatic(HttpServletRequest request, HttpServletResponse response) {
        // Extracts the part of the URL after /static/, which is either a remote URL or a path
        // relative to uploadpath.
        String path = getRequestPath(request);
        path = path.replace(":/","://");
        // Local paths must resolve inside uploadpath, and anything else gets a 404; http paths
        // pass straight to viewAndDownload.
        if (!path.startsWith("http") && !isWithinUploadPath(path)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        eoaFileService.viewAndDownload(path, uploadpath, uploadType,response);
    }

    /**
     * 判断本地文件路径是否位于上传目录内
     */
    private boolean isWithinUploadPath(String path) {
        try {
            // Canonical resolution removes ".." segments and symbolic links, so "../x" resolves
            // outside the base and is rejected. Path.startsWith compares whole name elements, so a
            // sibling directory whose name merely begins with the base name is not treated as
            // inside.
            File base = new File(uploadpath == null ? "" : uploadpath).getCanonicalFile();
            File target = new File(base, path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据id获取文件 url
     */
    @RequestMapping("/getFileUrlById")
    public String getFileUrlById(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
        String tokenFailMessage = "Token验证失败";
        //参数
        String id = request.getParameter("id");//文件标识
        EoaFile file = eoaFileService.getById(id);
        if (TokenUtils.verifyToken(request, sysBaseAPI, redisUtil)) {
            LoginUser user = getLoginUser(request);
            String path = file.getDocUrl();
            // Writes the same log code "4" as doPreview, but readCount is not changed here.
            EoaFileLog fileLog = new EoaFileLog(file.getId(), user.getId(), "4", null, new Date());
            fileLogService.save(fileLog);
 
            if (oConvertUtils.isNotEmpty(path) && path.startsWith("http")) {
                // minio  oss
                String baseUrl = CommonUtils.getBaseUrl(request) + "/eoa/filemanage/api/static/";
                String url = baseUrl + path;

                // Images get the proxied /static/ URL, while other remote files get a signed
                // direct URL.
                if ("image".equals(file.getDocType())) {
                    return url;
                }

                // 获取真实的文件访问URL
                 String realFileUrl;
                if ("minio".equals(uploadType)) {
                    realFileUrl = getFileUrl(path, "minio");
                    if (oConvertUtils.isEmpty(realFileUrl)) {
                        realFileUrl = getFileUrl(path, "alioss");
                    }
                } else {
                    realFileUrl = getFileUrl(path, "alioss");
                    if (oConvertUtils.isEmpty(realFileUrl)) {
                        realFileUrl = getFileUrl(path, "minio");
                    }
                }
                //定义两个不同的url变量
                String temporaryUrl=realFileUrl;
                final String targetUrl = "http://storage-bucket.example";
                final String replacementUrl = "https://files.example";

                // When the signed URL begins with targetUrl, that prefix is replaced with
                // replacementUrl before the URL is returned.
                if (temporaryUrl.startsWith(targetUrl)) {
                    temporaryUrl = temporaryUrl.replace(targetUrl, replacementUrl);
                }
                //打印替换过后的url
                log.info("-----替换后的URL------"+temporaryUrl);
                return temporaryUrl;
                
            } else {
                // 本地化
				return CommonUtils.getBaseUrl(request) + "/sys/common/static/" + path;
            }

        }
        return tokenFailMessage;
    }

    private static String getRequestPath(HttpServletRequest request) {
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        String bestMatchPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern, path);
    }

    /**
     * 获取文件 url
     */
    private String getFileUrl(String filePath, String type) {
        if (type.equals("minio")) {
            // Splits the URL into bucket and object with the same rule as removeFileRecursive and
            // signs it for CommonConstant.UPLOAD_EFFECTIVE_DAYS.
            String bucketName = filePath.replace(MinioUtil.getMinioUrl(), "").split("/")[0];
            String objectName = filePath.replace(MinioUtil.getMinioUrl() + bucketName, "");
            return MinioUtil.getObjectUrl(bucketName, objectName, CommonConstant.UPLOAD_EFFECTIVE_DAYS);
        } else {
            // 链接有效期一小时
            Date effectiveTime = new Date(new Date().getTime() + 3600000L);
            // The OSS branch passes the whole stored URL together with the fixed "eoafile"
            // argument and a one-hour expiry.
            return OssBootUtil.getObjectUrl("eoafile", filePath, effectiveTime);
        }
    }
}
