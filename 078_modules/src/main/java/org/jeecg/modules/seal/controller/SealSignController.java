/*
 * Spring MVC endpoints under api/ manage signing tasks (SealSign rows) and the per-person signer
 * rows (SealSigner) attached to them, using three injected services. getSignFile is the path that
 * stamps a PDF: it downloads the file from OSS, places a seal image with KeyStoreGenerate, saves
 * the signer row, then recomputes the task status from all of the task's signers. The paged list
 * endpoints share one pattern: load a page, move any task with status 3 whose deadline has passed
 * to status 1, query again if anything changed, then replace stored user ids with display names.
 * Search endpoints first try to turn the search text into a user id.
 */
package org.jeecg.modules.seal.controller;

import cn.hutool.core.util.ArrayUtil;

import com.aliyun.oss.common.utils.StringUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.seal.config.ResponseResult;
import org.jeecg.modules.seal.entity.SealAntiFake;
import org.jeecg.modules.seal.entity.SealSign;
import org.jeecg.modules.seal.entity.SealSigner;
import org.jeecg.modules.seal.entity.SealUser;
import org.jeecg.modules.seal.service.SealSignService;
import org.jeecg.modules.seal.service.SealSignerService;
import org.jeecg.modules.seal.service.SealUserService;
import org.jeecg.modules.seal.utils.DigitalCertificate.KeyStoreGenerate;
import org.jeecg.modules.seal.utils.FileOSS;
import org.jeecg.modules.seal.utils.FileUtils;
import org.jeecg.modules.seal.utils.StringUtil;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SealSignController {
    /**
     * Task rows. The signer service below handles per-signer rows, and the user service does the
     * id-to-name lookups that most list endpoints apply before returning.
     */
    @Autowired
    SealSignService sealSignService;
    @Autowired
    SealUserService sealUserService;
    @Autowired
    SealSignerService sealSignerService;

    @ResponseBody
    @GetMapping(value = "api/getSignFile")
    public ResponseResult<Object> getSignFile(
            @RequestParam String pdfUrl,
            @RequestParam String sealAntiFake

    )  throws Exception{
        // sealAntiFake arrives as a JSON string in a query parameter. Once parsed, it supplies the
        // seal image path, the signing user, the task id and the seal id used in the rest of this
        // method.
        ObjectMapper objectMapper = new ObjectMapper();
        //将json字符串转换为对象
        SealAntiFake antiFake = objectMapper.readValue(sealAntiFake, SealAntiFake.class);

        String sealUrl = antiFake.getAntiFakePath();
        // The OSS object key is the text after the first ".com/". For a URL whose host ends in
        // .com followed by /dir/a.pdf, the key is dir/a.pdf. split takes a regex, so the dot
        // matches any character. A URL with no match throws on index 1.
        String pdfName = pdfUrl.split(".com/")[1];
        // 从OSS桶中下载待签名的pdf文件
        String pdfPath = FileOSS.fileGetOss(pdfName).getResult().toString();

        // 绝对路径
        String sealPath = System.getProperty("user.dir") + "/src/main/resources/static/" + sealUrl;
        // Both paths are made absolute and normalized, so segments such as ../ are resolved before
        // the comparison. The seal file must sit strictly inside the static folder: the folder
        // itself or anything outside it is rejected. This matters because the file at sealPath is
        // deleted at the end of the method.
        Path sealBase = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "static").toAbsolutePath().normalize();
        Path sealFile = Paths.get(sealPath).toAbsolutePath().normalize();
        if (sealUrl == null || !sealFile.startsWith(sealBase) || sealFile.equals(sealBase)) {
            throw new IllegalArgumentException("Invalid seal path");
        }
        // The signer is looked up by the signing user together with the task id. It is passed to
        // signPdf and then updated. If no row matches, the setter calls below fail.
        SealSigner sealSigner = sealSignerService.getSignerBySignerId(antiFake.getAntiFakeUser(), antiFake.getAntiFakeSignId());
        // 将印章盖到文件上
        ResponseResult<Object> responseResult = KeyStoreGenerate.signPdf(pdfPath, sealPath, sealSigner);

        // 更新签署人的信息
        sealSigner.setSignerAntiFakeSealId(antiFake.getAntiFakeSealId());
        sealSigner.setSignerSignTime(new Date());
        sealSigner.setUpdateTime(new Date());
        // The signer row is saved before the task's signer list is read back below, so that read
        // sees this update.
        sealSignerService.updateSign(sealSigner);

        // 获取所有的签署人列表
        boolean isAllSigned = true;
        List<SealSigner> sealSignerList = sealSignerService.getSealSignerBySignId(antiFake.getAntiFakeSignId());
        // The task counts as finished only when every signer has status 2. An empty list leaves
        // isAllSigned true. Example: signer statuses 2, 2, 0 give false, so the task gets status
        // 3. Statuses 2, 2 give status 4 with an end time.
        for(SealSigner signer:sealSignerList){
            if(signer.getSignerSignStatus()!=2){
                isAllSigned = false;
            }
        }

        // Only the id, the signed file path, the status and, when finished, the end time are set
        // on this fresh object before it is passed to updateSealSign.
        SealSign sealSign = new SealSign();
        sealSign.setSignId(antiFake.getAntiFakeSignId());
        // The signed file location is taken from the result returned by signPdf.
        sealSign.setSignFilePath(responseResult.getResult().toString());
        // 判断stauts的情况
        if(isAllSigned){
            sealSign.setSignEndTime(new Date());
            sealSign.setSignStatus(4);
        }
        else{
            sealSign.setSignStatus(3);
        }

        // 更新sealsign表的时候就是相应的状态
        // 临时文件删除
        sealSignService.updateSealSign(sealSign);
        // The downloaded PDF and the seal image are both removed after the database updates. The
        // seal image lives under the static folder, which is why its path is confined above.
        FileUtils.deleteFile(pdfPath);
        FileUtils.deleteFile(sealPath);

        // The caller receives the signPdf result unchanged, including the signed file path.
        return responseResult;
    }

    @ResponseBody
    @PostMapping(value = "api/addSealSign")
    public ResponseResult<Object> addSealSign(
            @RequestBody SealSign sealSign
    ) {
        // One Date seeds the id and also fills the creation time and start time, so all three
        // agree.
        Date date = new Date();

        // 根据时间和随机数生成id
        // MD5进行加密，返回结果为32个字符
        String signId = DigestUtils.md5DigestAsHex((date.getTime() + UUID.randomUUID().toString()).getBytes(StandardCharsets.UTF_8)).substring(0,16);
        // signId is the first 16 of the 32 hex characters of MD5 over the epoch milliseconds
        // concatenated with a random UUID string. The same id is then stamped on each signer row
        // created below.
        sealSign.setSignId(signId);
        sealSign.setCreateTime(date);
        sealSign.setSignStartTime(date);

        // Only a task submitted with status 3 has its signer rows inserted here. Each signer is
        // reset to status 0, timestamped and linked by signId. Tasks with any other status are
        // saved without signers. Signers are inserted before the task row.
        if(sealSign.getSignStatus()==3){
            List<SealSigner> sealSignerList = sealSign.getSealSigner();
            for(SealSigner sealSigner:sealSignerList){
                sealSigner.setSignerSignStatus(0);   //未开始
                sealSigner.setCreateTime(new Date());
                sealSigner.setSignerSignId(signId);
            }
            sealSignerService.addSealSigner(sealSignerList);
        }

        // A return of 1 means one task row was inserted, and the new signId goes back to the
        // caller. Any other count is passed to getMysqlRUDResult.
        int result = sealSignService.addSealSign(sealSign);
        if(result==1){
            return ResponseResult.getSuccessResult(signId);
        }else{
            return ResponseResult.getMysqlRUDResult(result);
        }
    }

    @ResponseBody
    @PutMapping(value = "api/updateSignBasic")
    public ResponseResult<Object> updateSignBasic(
            @RequestBody SealSign sealSign
    ) {
        // Saving a task with status 3 restarts its start time at now. Other updates leave the
        // start time as sent.
        if(sealSign.getSignStatus()==3){
            sealSign.setSignStartTime(new Date());
        }

        Integer result = sealSignService.updateSignBasic(sealSign);
        return ResponseResult.getMysqlRUDResult(result);
    }

    // 根据签署参与人的id得到列表 -- 作为签署人的签署列表 -- 动态调整
    @ResponseBody
    @GetMapping(value = "api/getReceiveSign")
    public ResponseResult<Object> getReceiveSign(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signParticipant  //拥有该签章的用户id
    ){
        // The page is built from current and pageSize and filtered by the participant's user id.
        List<SealSign> sealSignList = sealSignService.getSealSignBySignParticipant(new Page(current, pageSize), signParticipant);
        boolean is_modified = false;
        for (SealSign sealSign:sealSignList){
            Date date = new Date();
            // Date.compareTo returns 1 only when now is strictly after the deadline. A task with
            // status 3 and a past deadline is set to status 1, with the deadline passed as the
            // date. A task without a deadline is never changed here.
            if(sealSign.getSignStatus()==3 && Objects.nonNull(sealSign.getSignDeadline())){
                if(date.compareTo(sealSign.getSignDeadline())==1){
                    sealSignService.updateSealSignStatus(sealSign.getSignId(), 1,sealSign.getSignDeadline());
                    is_modified = true;
                }
            }
        }
        // The status update does not change the objects already loaded, so the page is queried
        // again to return the new statuses. When nothing changed, the first result is kept.
        if(is_modified == true){
            sealSignList = sealSignService.getSealSignBySignParticipant(new Page(current, pageSize), signParticipant);
        }
        // The list is replaced by what getUserNameById returns for it.
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }

    // 根据签署参与人的id得到列表的数量 -- 作为签署人的签署列表
    @ResponseBody
    @GetMapping(value = "api/getReceiveSignNum")
    public ResponseResult<Object> getReceiveSignNum(
            @RequestParam String signParticipant  //拥有该签章的用户id
    ){
        // Total count for the same participant filter, without paging and without the expiry pass.
        Integer num = sealSignService.getSealSignNumBySignParticipant(signParticipant);

        return ResponseResult.getSuccessResult(num);
    }

    // 根据签署参与人的信息得到列表 -- 作为签署人的签署列表 -- 进行搜索
    @ResponseBody
    @GetMapping(value = "api/getSealSignBySearchParticipant")
    public ResponseResult<Object> getSealSignBySearchParticipant(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signParticipant,  //拥有该签章的用户id
            @RequestParam String content //要进行模糊查询的内容
    ){
        // If getUserByName finds a user for the search text, the search uses that user's id.
        // Otherwise the raw text is passed on. Unlike getReceiveSign, no expiry pass runs here.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        List<SealSign> sealSignList = sealSignService.getSealSignBySearchParticipant(new Page(current, pageSize), signParticipant, content);
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }

    // 根据签署参与人的信息得到列表的数量 -- 作为签署人的签署列表 -- 进行搜索
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumBySearchParticipant")
    public ResponseResult<Object> getSealSignNumBySearchParticipant(
            @RequestParam String signParticipant,  //拥有该签章的用户id
            @RequestParam String content //要进行模糊查询的内容
    ){
        // The same name-to-id substitution as the paged search, so the count matches that filter.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        Integer num = sealSignService.getSealSignNumBySearchParticipant(signParticipant, content);
        return ResponseResult.getSuccessResult(num);
    }

    // 删除文件 -- 在签署草稿中执行
    @ResponseBody
    @DeleteMapping(value = "api/deleteSign")
    public ResponseResult<Object> deleteSign(
            @RequestParam String signId  //签署id
    ){
        // Both the task row and its signer rows are deleted by signId, but only the task deletion
        // count decides the result.
        Integer result = sealSignService.deleteSign(signId);
        sealSignerService.deleteSigner(signId);
        // 文件有可能还在
        return ResponseResult.getMysqlRUDResult(result);
    }

    // 根据签署发起人的id得到列表 -- 作为发起人的签署列表
    @ResponseBody
    @GetMapping(value = "api/getStartSign")
    public ResponseResult<Object> getStart(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signSponsor  //签署发起人
    ){
        // Same expiry pass and re-query as getReceiveSign, applied to tasks started by
        // signSponsor.
        List<SealSign> sealSignList = sealSignService.getSealSignBySignSponsor(new Page(current, pageSize), signSponsor);
        boolean is_modified = false;
        for (SealSign sealSign:sealSignList){
            Date date = new Date();
            if(sealSign.getSignStatus()==3 && Objects.nonNull(sealSign.getSignDeadline())){
                if(date.compareTo(sealSign.getSignDeadline())==1){
                    sealSignService.updateSealSignStatus(sealSign.getSignId(), 1,sealSign.getSignDeadline());
                    is_modified = true;
                }
            }
        }
        if(is_modified == true){
            sealSignList = sealSignService.getSealSignBySignSponsor(new Page(current, pageSize), signSponsor);
        }
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }

    // 根据签署发起人的id得到列表的数量 -- 作为发起人的签署列表
    @ResponseBody
    @GetMapping(value = "api/getStartSignNum")
    public ResponseResult<Object> getStartSignNum(
            @RequestParam String signSponsor  //签署发起人
    ){
        // Count of tasks started by signSponsor, without the expiry pass.
        int num = sealSignService.getSealSignNumBySignSponsor(signSponsor);
        return ResponseResult.getSuccessResult(num);
    }

    // 根据签署发起人的信息得到列表 -- 作为发起人的签署列表 -- 进行搜索
    @ResponseBody
    @GetMapping(value = "api/getSealSignBySearchSignSponsor")
    public ResponseResult<Object> getSealSignBySearchSignSponsor(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam String content //要进行模糊查询的内容
    ){
        // The search text becomes a user id when a user of that name exists. There is no expiry
        // pass.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        List<SealSign> sealSignList = sealSignService.getSealSignBySearchSignSponsor(new Page(current, pageSize), signSponsor, content);
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }

    // 根据签署发起人的信息得到列表的数量 -- 作为发起人的签署列表 -- 进行搜索
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumBySearchSignSponsor")
    public ResponseResult<Object> getSealSignNumBySearchSignSponsor(
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam String content //要进行模糊查询的内容
    ){
        // Same substitution as the paged sponsor search, so the count matches that filter.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        Integer num = sealSignService.getSealSignNumBySearchSignSponsor(signSponsor, content);
        return ResponseResult.getSuccessResult(num);
    }

    // 根据签署发起人的id和状态来从sealsign表中进行筛选
    @ResponseBody
    @GetMapping(value = "api/getSealSignByStatus")
    public ResponseResult<Object> getSealSignByStatus(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam Integer signStatus  //签署状态
    ){
        // The page is filtered by sponsor and status. Example: with signStatus 3, an expired task
        // moves to status 1 in the pass below, and the re-query then leaves it out.
        List<SealSign> sealSignList = sealSignService.getSealSignByStatus(new Page(current, pageSize), signSponsor, signStatus);
        // The expiry pass and the name substitution run only inside this guard. Otherwise the list
        // is returned as fetched.
        if(ArrayUtil.isNotEmpty(sealSignList)){
            boolean is_modified = false;
            for (SealSign sealSign:sealSignList){
                Date date = new Date();
                if(sealSign.getSignStatus()==3 && Objects.nonNull(sealSign.getSignDeadline())){
                    if(date.compareTo(sealSign.getSignDeadline())==1){
                        sealSignService.updateSealSignStatus(sealSign.getSignId(), 1,sealSign.getSignDeadline());
                        is_modified = true;
                    }
                }
            }
            if(is_modified == true){
                sealSignList = sealSignService.getSealSignByStatus(new Page(current, pageSize), signSponsor, signStatus);
            }
            sealSignList = sealSignerService.getUserNameById(sealSignList);
        }

        return ResponseResult.getSuccessResult(sealSignList);
    }
    // 根据签署发起人的id和状态来从sealsign表中进行筛选，返回数量
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumByStatus")
    public ResponseResult<Object> getSealSignNumByStatus(
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam Integer signStatus  //签署状态
    ){
        // Count for the same sponsor and status filter, taken without the expiry pass, so it can
        // still include expired status-3 tasks.
        Integer num = sealSignService.getSealSignNumByStatus(signSponsor, signStatus);
        return ResponseResult.getSuccessResult(num);
    }

    // 根据签署发起人的id和状态来从sealsign表中进行搜索
    @ResponseBody
    @GetMapping(value = "api/getSealSignBySearchStatus")
    public ResponseResult<Object> getSealSignBySearchStatus(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam Integer signStatus,  //签署状态
            @RequestParam String content //搜索内容
    ){
        // Search text is mapped to a user id when possible, then combined with the sponsor and
        // status filters.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        List<SealSign> sealSignList = sealSignService.getSealSignBySearchStatus(new Page(current, pageSize), signSponsor, signStatus, content);
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }

    // 根据签署发起人的id和状态来从sealsign表中进行搜索，返回数量
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumBySearchStatus")
    public ResponseResult<Object> getSealSignNumBySearchStatus(
            @RequestParam String signSponsor,  //签署发起人
            @RequestParam Integer signStatus,  //签署状态
            @RequestParam String content //搜索内容
    ){
        // Same substitution as the paged status search, so the count matches it.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }

        Integer num = sealSignService.getSealSignNumBySearchStatus(signSponsor, signStatus, content);
        return ResponseResult.getSuccessResult(num);
    }

    // 获取经办的签署任务
    @ResponseBody
    @GetMapping(value = "api/getSealSignOperatedByMe")
    public ResponseResult<Object> getSealSignOperatedByMe(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signParticipant  //签署参与人id
    ){
        // Rows are signer records, each carrying its task through getSealSign. The expiry pass
        // reads status and deadline from that nested task.
        List<SealSigner> sealSignerList = sealSignerService.getSealSignOperatedByMe(new Page(current, pageSize), signParticipant);
        boolean is_modified = false;
        for (SealSigner sealSigner:sealSignerList){
            Date date = new Date();
            if(sealSigner.getSealSign().getSignStatus()==3 && Objects.nonNull(sealSigner.getSealSign().getSignDeadline())){
                if(date.compareTo(sealSigner.getSealSign().getSignDeadline())==1){
                    sealSignService.updateSealSignStatus(sealSigner.getSealSign().getSignId(), 1,sealSigner.getSealSign().getSignDeadline());
                    is_modified = true;
                }
            }
        }
        if(is_modified == true){
            sealSignerList = sealSignerService.getSealSignOperatedByMe(new Page(current, pageSize), signParticipant);
        }

        // In each task, the sponsor id and every signer id are overwritten with user names, so the
        // returned id fields carry display names. Empty ids are left as they are. Each row costs
        // one signer query plus one user query per signer.
        for(SealSigner sealSigner:sealSignerList){
            SealSign sealSign = sealSigner.getSealSign();
            if (!StringUtil.strIsEmpty(sealSign.getSignSponsor())){
                sealSign.setSignSponsor(sealUserService.getUserByUserId(sealSign.getSignSponsor()).getUserName());
            }
            // The task's full signer list replaces the nested one, so the caller sees every signer
            // of the task, not only the participant.
            List<SealSigner> signers = sealSignerService.getSealSignerBySignId(sealSign.getSignId());
            for (SealSigner signer:signers){
                if (!StringUtil.strIsEmpty(signer.getSignerId())){
                    signer.setSignerId(sealUserService.getUserByUserId(signer.getSignerId()).getUserName());
                }
            }
            sealSign.setSealSigner(signers);
        }
        return ResponseResult.getSuccessResult(sealSignerList);
    }

    // 获取经办的签署数量
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumOperatedByMe")
    public ResponseResult<Object> getSealSignNumOperatedByMe(
            @RequestParam String signParticipant  //签署参与人id
    ){
        // Count of signer records for the participant, without paging or the expiry pass.
        Integer num = sealSignerService.getSealSignNumOperatedByMe(signParticipant);
        return ResponseResult.getSuccessResult(num);
    }


    // 获取经办的签署任务
    @ResponseBody
    @GetMapping(value = "api/getSealSignOperatedByMeBySearch")
    public ResponseResult<Object> getSealSignOperatedByMeBySearch(
            @RequestParam Integer current,
            @RequestParam Integer pageSize,
            @RequestParam String signParticipant,  //签署参与人id
            @RequestParam String content // 查询的内容
    ){
        // Search variant of getSealSignOperatedByMe: no expiry pass, but the same id-to-name
        // replacement on each returned task.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }

        // After the name substitution, content is either a user id or the original search text.
        List<SealSigner> sealSignerList = sealSignerService.getSealSignOperatedByMeBySearch(new Page(current, pageSize), signParticipant, content);
        for(SealSigner sealSigner:sealSignerList){
            SealSign sealSign = sealSigner.getSealSign();
            if (!StringUtil.strIsEmpty(sealSign.getSignSponsor())){
                sealSign.setSignSponsor(sealUserService.getUserByUserId(sealSign.getSignSponsor()).getUserName());
            }
            List<SealSigner> signers = sealSignerService.getSealSignerBySignId(sealSign.getSignId());
            for (SealSigner signer:signers){
                if (!StringUtil.strIsEmpty(signer.getSignerId())){
                    signer.setSignerId(sealUserService.getUserByUserId(signer.getSignerId()).getUserName());
                }
            }
            sealSign.setSealSigner(signers);
        }
        return ResponseResult.getSuccessResult(sealSignerList);
    }

    // 获取经办的签署数量
    @ResponseBody
    @GetMapping(value = "api/getSealSignNumOperatedByMeBySearch")
    public ResponseResult<Object> getSealSignNumOperatedByMeBySearch(
            @RequestParam String signParticipant,  //签署参与人id
            @RequestParam String content // 查询的内容
    ){
        // Same substitution as the paged search, so the count follows the same filter.
        SealUser sealUser = sealUserService.getUserByName(content);
        if(sealUser != null){
            content = sealUser.getUserId();
        }
        Integer num = sealSignerService.getSealSignNumOperatedByMeBySearch(signParticipant, content);
        return ResponseResult.getSuccessResult(num);
    }

    // 得到签署草稿，前端会根据status的情况进行跳转
    @ResponseBody
    @GetMapping(value = "api/getSealSignDraft")
    public ResponseResult<Object> getSealSignDraft(
            @RequestParam String signId  //签署id
    ){
        // Returns the task row as stored, with ids not converted to names.
        SealSign sealSign = sealSignService.getSealSignBySignId(signId);
        return ResponseResult.getSuccessResult(sealSign);
    }

    // 得到签署信息，前端会根据status的情况进行跳转
    @ResponseBody
    @GetMapping(value = "api/getSealSignBySignId")
    public Result<?> getSealSignBySignId(
            @RequestParam String signId,  //签署id
            @RequestParam String userId
    ){
        // When the viewer is a signer of this task with status 0, a view time is recorded. Each
        // later call while the status is still 0 overwrites it. signId and userId are set on the
        // row first, because the whole object is passed to the update.
        SealSigner tempSealSigner = sealSignerService.getSignerBySignerId(userId, signId);
        if(tempSealSigner != null && tempSealSigner.getSignerSignStatus()== 0){
            // 创建查看签章时间
            tempSealSigner.setSignerSignId(signId);
            tempSealSigner.setSignerId(userId);
            tempSealSigner.setSignerViewTime(new Date());
            sealSignerService.updateSignerViewTime(tempSealSigner);
        }
        // The task is loaded after the view time is written, and its ids are replaced with names
        // below.
        SealSign sealSign = sealSignService.getSealSignBySignId(signId);

        if (!StringUtil.strIsEmpty(sealSign.getSignSponsor())){
            sealSign.setSignSponsor(sealUserService.getUserByUserId(sealSign.getSignSponsor()).getUserName());
        }
        // signParticipant holds comma-separated user ids. Each id is replaced by its user name and
        // the names are joined back with commas, so ids u1,u2 become the two names separated by a
        // comma. This join takes the separator first.
        String[] signParticipant = sealSign.getSignParticipant().split(",");
        if (ArrayUtil.isNotEmpty(signParticipant)){
            for (int i  = 0; i < signParticipant.length; i++){
                signParticipant[i] = sealUserService.getUserByUserId(signParticipant[i]).getUserName();
            }
            sealSign.setSignParticipant(StringUtils.join(",", signParticipant));
        }

        // Signer rows are loaded separately and their ids are converted to names before being
        // attached to the task.
        List<SealSigner> sealSignerList = sealSignerService.getSealSignerBySignId(sealSign.getSignId());
        for (SealSigner sealSigner : sealSignerList) {
            if (!StringUtil.strIsEmpty(sealSigner.getSignerId())){
                sealSigner.setSignerId(sealUserService.getUserByUserId(sealSigner.getSignerId()).getUserName());
            }
        }
        sealSign.setSealSigner(sealSignerList);
        // Wrapped in Result, unlike most handlers here, which use ResponseResult.
        return Result.ok(sealSign);
    }

    // 根据一个sealsigner列表，更新里面的x和y
    @ResponseBody
    @PutMapping(value = "api/updateSignPosition")
    public Result<?> updateSignPosition(
            @RequestBody List<SealSigner> sealSignerList
    ) {
        // The whole list is handed to the service in one call, and its count is returned inside
        // Result.ok without being checked.
        int result = sealSignerService.updateSignPosition(sealSignerList);
        return Result.ok(result);
    }

    /**
     * 撤销签署任务 -- 将status改变为2
     */
    @ResponseBody
    @PutMapping(value = "api/withdrawSign")
    public ResponseResult<Object> withdrawSign(
            @RequestBody String body
    ) {
        // The body is raw JSON, and signId must be a JSON string or the cast fails. Status 2 is
        // written with the current time, whereas the expiry pass passes the deadline.
        JSONObject jsonObj = new JSONObject(body);
        String signId = (String) jsonObj.get("signId");
        Integer result = sealSignService.updateSealSignStatus(signId, 2, new Date());
        return ResponseResult.getMysqlRUDResult(result);
    }

    // 返回最新的签署任务的信息
    @ResponseBody
    @GetMapping(value = "api/getSealSignLately")
    public ResponseResult<Object> getSealSignLately(
            @RequestParam String signParticipant  //签署参与人id
    ){
        // The latest tasks for the participant come from the service, then pass through
        // getUserNameById like the other lists.
        List<SealSign> sealSignList = sealSignService.getSealSignLately(signParticipant);
        sealSignList = sealSignerService.getUserNameById(sealSignList);
        return ResponseResult.getSuccessResult(sealSignList);
    }
}
