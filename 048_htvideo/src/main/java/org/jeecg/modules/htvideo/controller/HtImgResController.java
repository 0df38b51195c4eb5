/*
 * Stores uploaded images on disk under the upload root and keeps their metadata as HtImgRes rows.
 * It also serves them back as Base64, lists them, deletes them and runs a shell sync script. On
 * upload the bytes are either XORed with a fixed one-byte key or fully reversed, depending on the
 * site parameter. Each of these transforms undoes itself when applied again, so preview applies
 * the same one to restore the original image. The stored file name, type and created-at date are
 * the only link between a row and its file, so add, delete and preview must build the path
 * resType/yyyy-MM-dd/name+extension the same way.
 */
package org.jeecg.modules.htvideo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.htvideo.entity.HtImgRes;
import org.jeecg.modules.htvideo.service.IHtImgResService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/ht/imgres")
public class HtImgResController {
	 private static final Logger log = LoggerFactory.getLogger(HtImgResController.class);
	 /**
	  * syncPath is joined to "rsync_res.sh" by plain string concatenation, so the setting needs
	  * its own trailing path separator.
	  */
	 @Value("${ht.syncPath}")
	 protected String syncPath;
	 /**
	  * Root directory for all stored images; add writes below it and delete, preview and
	  * previewByUrl resolve paths against it.
	  */
	 @Value("${jeecg.path.upload}")
	 protected String resPath;
	 @Autowired
	 private IHtImgResService htImgResService;
	 /**
	  * Shared by add and imageToBase64; XORing twice with the same key gives back the original
	  * byte, which is why one key serves both directions.
	  */
	 final byte XOR_KEY = (byte) 0x88;
	 
	 // 将图片转换为Base64字符串的方法
	 String imageToBase64(String imagePath, String site) {
		 File file = new File(imagePath);
	     // 使用try-with-resources确保资源被关闭
	     try (FileInputStream imageInFile = new FileInputStream(file)) {
	       // The buffer is sized from file.length(), so the file is read in one go into an array
	       // of its exact size.
	       byte[] imageData = new byte[(int) file.length()];
	       imageInFile.read(imageData);
	       // Any site other than "ht", including an empty string, takes the byte-reversal branch;
	       // a null site throws before the transform.
	       if(site.equals("ht")) {
	    	   imageData = xorEncrypt(imageData, XOR_KEY);
	       }else {
	    	   imageData = reverseBytes(imageData);
	       }
	       
	       // On success the caller receives the restored bytes as a standard Base64 string; on
	       // IOException it receives null, which preview still wraps in Result.OK.
	       return Base64.getEncoder().encodeToString(imageData);
	     } catch (IOException e) {
	       log.error(e.toString());
	       return null;
	     }
	 }
	 
	// 辅助方法：格式化文件大小为人类易读的形式
	 private String formatFileSize(long sizeInBytes) {
		 // Picks the largest unit below which the size falls, e.g. 1536 bytes fails the first test
		 // and returns "1.50 KB".
		 if (sizeInBytes < 1024) return sizeInBytes + " B";
		 if (sizeInBytes < 1024 * 1024) return String.format("%.2f KB", sizeInBytes / 1024.0);
		 if (sizeInBytes < 1024 * 1024 * 1024) return String.format("%.2f MB", sizeInBytes / (1024.0 * 1024.0));
		 return String.format("%.2f GB", sizeInBytes / (1024.0 * 1024.0 * 1024.0));
	 }
	 
	// 辅助方法：计算数据的MD5十六进制字符串
	 private String md5Hex(byte[] data) {
		 try {
			 // MD5 is a required JDK algorithm, so the catch below is only reached on an unusual
			 // runtime.
			 MessageDigest md = MessageDigest.getInstance("MD5");
			 byte[] digest = md.digest(data);
	         
			 // 将字节数组转换为十六进制字符串
			 StringBuilder sb = new StringBuilder();
			 for (byte b : digest) {
				 // Masking with 0xff turns the signed byte into 0..255 so each byte prints as
				 // exactly two lowercase hex digits, giving a 32-character string.
				 sb.append(String.format("%02x", b & 0xff));
			 }
			 
			 return sb.toString();
		 } catch (NoSuchAlgorithmException e) {
			 throw new RuntimeException("MD5加密失败", e);
		 }
	 }
	 
	 /**
	  * Returns a new array and leaves the input untouched; the same call decrypts data it
	  * produced.
	  */
	 private byte[] xorEncrypt(byte[] data, byte key) {
	     byte[] encrypted = new byte[data.length];
	     for (int i = 0; i < data.length; i++) {
	         encrypted[i] = (byte) (data[i] ^ key);
	     }
	     return encrypted;
	 }
	     
	 /**
	  * 反转字节数组中的所有字节
	  * @param data 原始字节数组
	  * @return 反转后的字节数组
	  */
	 public static byte[] reverseBytes(byte[] data) {
		 // 获取数组的长度
	     int len = data.length;
	     // 创建一个与原数组长度相同的新数组（作为返回值）
	     byte[] reversed = new byte[len];
	
	     // 循环遍历原数组
	     for (int i = 0; i < len; i++) {
	         // 将原数组末尾的字节顺序倒过来
	         reversed[i] = data[len - 1 - i];
	     }
	     // 返回反转后的字节数组
	     return reversed;
	}

	/**
	 * 分页列表查询
	 *
	 * @param params
	 * @return
	 */
	@AutoLog("分页列表查询")
	@ApiOperation(value="分页列表查询", notes="分页列表查询")
	@PostMapping("/list")
	public Result<?> list(@RequestBody Map<String, Object> params) {
		// 解析分页参数
		Page<HtImgRes> page = new Page<>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), 
		 							   Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
		// All filters are optional; with none set, every row is paged, newest first.
		QueryWrapper<HtImgRes> queryWrapper = new QueryWrapper<HtImgRes>();
		if(params.get("imgType") != null) {
			// imgType is matched with LIKE, so a partial type also matches.
			queryWrapper.like("img_type", params.get("imgType"));
		}
		if(params.get("imgMd5") != null) {
			// Wrapping the OR in and(...) parenthesizes it, so the term matches either the stored
			// file name or the original name without weakening the imgType filter.
			queryWrapper.and(w -> w.like("img_md5", params.get("imgMd5"))
					.or().like("img_ori_name", params.get("imgMd5")));
		}
		// Sorting by img_created_at descending puts the latest uploads first.
		queryWrapper.orderByDesc("img_created_at");
		IPage<HtImgRes> pageList = htImgResService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 文件上传添加
	 *
	 * @param file
	 * @param params
	 * @return
	 */
	@PostMapping("/add")
	public Result<String> add(@RequestParam("file") MultipartFile file, @RequestParam Map<String, String> params) {
	    // 创建文件实体对象
	    HtImgRes htImgRes = new HtImgRes();
	    // Selects the storage transform: "ht" means XOR with the "_xfile" suffix, anything else
	    // means byte reversal with the "_r" suffix.
	    String site = params.get("site");
	    // 从表单参数中获取基本信息
	    String imgType = params.get("imgType");
	    String originalFilename = file.getOriginalFilename();
	    
	    // 设置图片基本信息
	    htImgRes.setImgType(imgType);
	    htImgRes.setImgOriName(originalFilename);
	    // Stores a display string such as "2.00 MB" rather than a byte count.
	    htImgRes.setImgSize(formatFileSize(file.getSize()));
	    Date dt = new Date();
	    // The same Date is saved as created-at and used for the directory name, so delete and
	    // preview can rebuild the path from the row alone.
	    htImgRes.setImgCreatedAt(dt);
	    
	    String filePath = "";
	    try {
	    	// 获取文件扩展名
	         String extension = "." + StringUtils.getFilenameExtension(originalFilename);
	         
	         // 以文件MD5值加当前时间再做MD5作为文件名
	         byte[] fileBytes = file.getBytes();
	         String md5Raw = md5Hex(fileBytes);
	         // Hashing the content hash together with the current millisecond gives two uploads of
	         // the same file different names.
	         String finalFileName = md5Hex((md5Raw + System.currentTimeMillis()).getBytes());
	         if(site.equals("ht")) {
	        	// 对文件数据进行异或加密
	     	    fileBytes = xorEncrypt(fileBytes, XOR_KEY);
	     	    finalFileName += "_xfile";
	         }else {
	     	    // 反转所有字节
		     	fileBytes = reverseBytes(fileBytes);
		     	finalFileName += "_r";
	         }	    
	         // imgMd5 holds the final stored file name with its suffix, not the content hash;
	         // delete and preview use it to find the file.
	         htImgRes.setImgMd5(finalFileName);
	         
		     // 创建按日期归档的存储路径
		     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		     String dateStr = sdf.format(dt);
	         // Produces a path of the form resPath/imgType/yyyy-MM-dd, one folder per type and
	         // upload day.
	         Path dir = Paths.get(resPath, imgType, dateStr);
	         // 防止通过imgType进行目录遍历
	         if (!dir.normalize().startsWith(Paths.get(resPath).normalize())) {
	             return Result.error("非法的文件路径");
	         }
	         // Creates any missing parent folders and does nothing if they already exist.
	         Files.createDirectories(dir);
	         
	         // 组合文件路径
	         filePath = "/" + imgType + "/" + dateStr + "/" + finalFileName + extension;
	         
	         // 写入文件
	         Files.write(dir.resolve(finalFileName + extension), fileBytes);
	
	         // 保存文件信息到数据库
	         htImgResService.save(htImgRes);
	     } catch (IOException e) {
	          // Any IOException from reading, making folders or writing ends the request here,
	          // before a success result is built.
	          return Result.error("文件存储失败");
	     }
	     // 返回操作结果，包含文件保存路径
	     return Result.OK("添加成功！", filePath);
	}
	
	/**
	 *   通过id删除
	 *
	 * @param params
	 * @return
	 */
	@PostMapping(value = "/delete")
	public Result<String> delete(@RequestBody Map<String, Object> params) {
		//参数处理
		String id = params.get("id").toString();
		// The row supplies every path part, so it is read before the file is touched.
		HtImgRes htImgRes = htImgResService.getById(id);
		// An unknown id skips all work but still returns the success message.
		if(htImgRes!=null) {
			try {
				 // 获取原始文件名和扩展名
				 String originalFilename = htImgRes.getImgOriName();
				 // The extension comes from the original name, matching how add named the file.
				 String extension = "." + StringUtils.getFilenameExtension(originalFilename);
				 //生成归档目录
				 Date dt = htImgRes.getImgCreatedAt();//文件创建时间
				 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				 String dateStr= sdf.format(dt);
		         
		         // 删除本地服务器上的文件
				String filePathString = resPath + "/" + htImgRes.getImgType() + "/" + dateStr + "/" + htImgRes.getImgMd5() + extension;
				// deleteIfExists lets a row whose file is already gone be removed without error.
				Files.deleteIfExists(Paths.get(filePathString));
			} catch (IOException e) {
			    // Returning here skips removeById, so the row stays when the file cannot be
			    // deleted.
			    return Result.error("文件删除失败");
			}
			//删除数据库记录
			htImgResService.removeById(id);
		}
		return Result.OK("删除成功！");
	}
	
	/**
	 *  图片预览
	 *
	 * @param params
	 * @return
	 */
	@PostMapping(value = "/preview")
	public Result<String> preview(@RequestBody Map<String, Object> params) {
		//参数处理
		String id = params.get("id").toString();
		// site should equal the value used at upload so that imageToBase64 applies the matching
		// inverse transform.
		String site = params.get("site").toString();
		HtImgRes htImgRes = htImgResService.getById(id);
		if(htImgRes!=null) {
			try {
				 // 获取原始文件名和扩展名
				 String originalFilename = htImgRes.getImgOriName();
				 String extension = "." + StringUtils.getFilenameExtension(originalFilename);
				 //生成归档目录
				 Date dt = htImgRes.getImgCreatedAt();//文件创建时间
				 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				 String dateStr= sdf.format(dt);
		         
		         // 文件读取
				String filePathString = resPath + "/" + htImgRes.getImgType() + "/" + dateStr + "/" + htImgRes.getImgMd5() + extension;
				// The Base64 image is returned as the result data with an empty message.
				return Result.OK("", imageToBase64(filePathString, site));
			} catch (Exception e) {
			    // Catching Exception also turns failures such as a null created-at date into the
			    // generic preview error.
			    return Result.error("文件预览失败");
			}
		}else {
			return Result.error("文件预览失败");
		}
	}
	
	/**
	 *  图片预览
	 *
	 * @param params
	 * @return
	 */
	@PostMapping(value = "/previewbyurl")
	public Result<String> previewByUrl(@RequestBody Map<String, Object> params) {
	    // 参数处理
	    String site = params.get("site").toString();
	    Object urlObject = params.get("url");

	    // 校验 url 是否存在、是否为字符串、是否为空白
	    if (!(urlObject instanceof String) || !StringUtils.hasText((String) urlObject)) {
	        return Result.error("参数错误：url必须为非空字符串");
	    }
	    String url = (String) urlObject;

	    // 定义并校验URL前缀
	    String protocol = "n-res:upload/";
	    if (!url.startsWith(protocol)) {
	        return Result.error("文件路径格式不正确");
	    }

	    // 基于 Path 安全拼接并校验
	    String relativePathStr = url.substring(protocol.length());
	    Path basePath = Paths.get(resPath); // 根上传目录
	    // For example "n-res:upload/icon/a.png" resolves to resPath/icon/a.png, and normalize
	    // collapses any ".." before the check below.
	    Path fullPath = basePath.resolve(relativePathStr).normalize();

	    // 防止目录遍历攻击的核心验证
	    if (!fullPath.startsWith(basePath)) {
	        log.warn("检测到潜在的路径遍历攻击: {}", url);
	        return Result.error("非法的文件路径");
	    }

	    try {
	        String filePathString = fullPath.toString();
	        return Result.OK("", imageToBase64(filePathString, site));
	    } catch (Exception e) {
	        log.error("文件预览失败, url: {}", url, e);
	        return Result.error("文件预览失败");
	    }
	}

	/**
	 * 执行rsync同步脚本
	 */
	@PostMapping(value = "/asyncres")
	@ApiOperation(value = "执行同步脚本", notes = "物理机目录下的sync.sh脚本")
	@AutoLog(value = "执行同步脚本")
	public Result<?> executeSync() {
		try {
			// 通过 "bash" 命令来执行脚本文件
			ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", syncPath + "rsync_res.sh");
			// 将错误流合并到标准输出流
			processBuilder.redirectErrorStream(true);
			// The script's combined output goes to the server process's own console rather than
			// into the response.
			processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);

			// 启动进程并同步等待其结束
			Process process = processBuilder.start();
			// Blocks the request thread until the script exits.
			int exitCode = process.waitFor();

			// 判断退出码
			if (exitCode == 0) {
				// Only exit code 0 counts as success; any other code is logged and reported as
				// failure.
				return Result.OK("同步脚本执行结束");
			} else {
				// 非零退出码通常表示错误
				log.error("同步脚本执行失败，退出码: {}", exitCode);
				return Result.error("同步脚本执行失败");
			}

		} catch (Exception e) {
			log.error("执行同步脚本时发生错误: {}", e.getMessage());
			return Result.error("执行同步脚本时发生错误");
		}
	}

}
