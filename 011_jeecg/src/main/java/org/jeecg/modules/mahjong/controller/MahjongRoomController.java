/*
 * Exposes REST endpoints under /mahjong/room for mahjong rooms: finding a going room, creating and
 * joining rooms, paged listings of rooms the logged-in user has a player row in, and plain edit,
 * delete, lookup and Excel import and export. Room logic sits in IMahjongRoomService, and the
 * controller adds existence checks on top of it. Both listings follow the same order of steps.
 * They find the caller's MahjongRoomPlayer rows, limit the room query to those room ids and page
 * it. Then they load every player of the rooms on the page and attach user details fetched through
 * ISysBaseAPI. No request state is kept between calls; only the injected services are shared.
 */
package org.jeecg.modules.mahjong.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mahjong.constant.MahjongConstant;
import org.jeecg.modules.mahjong.entity.MahjongRoom;
import org.jeecg.modules.mahjong.entity.MahjongRoomPlayer;
import org.jeecg.modules.mahjong.service.IMahjongRoomPlayerService;
import org.jeecg.modules.mahjong.service.IMahjongRoomService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 牌局房间表
 */
@Api(tags = "牌局房间表")
@RestController
@RequestMapping("/mahjong/room")
public class MahjongRoomController extends JeecgController<MahjongRoom, IMahjongRoomService> {
    private static final Logger log = LoggerFactory.getLogger(MahjongRoomController.class);
    /**
     * Room service that does the create, join, going-room, edit and paging work for these
     * endpoints.
     */
    @Autowired
    private IMahjongRoomService mahjongRoomService;
    /**
     * Reads the MahjongRoomPlayer rows that link users to rooms; both listings use it to find the
     * caller's rooms and then every player in them.
     */
    @Autowired
    IMahjongRoomPlayerService roomPlayerService;
    /**
     * Turns player user ids into LoginUser records when the listings attach user details.
     */
    @Autowired
    ISysBaseAPI sysBaseAPI;

    /**
     * Wraps the service's myGoingRoom result in OK with no null check, so when the service returns
     * no room the caller still gets an OK result with empty data.
     */
    @AutoLog(value = "我的进行中的房间")
    @ApiOperation(value = "我的进行中的房间", notes = "我的进行中的房间")
    @GetMapping("/myGoingRoom")
    public Result<?> myGoingRoom() {
        MahjongRoom mahjongRoom = mahjongRoomService.myGoingRoom();
        return Result.OK(mahjongRoom);
    }

    /**
     * 创建房间
     *
     * @param mahjongRoom
     * @return
     */
    @AutoLog(value = "牌局房间表-创建房间")
    @ApiOperation(value = "牌局房间表-创建房间", notes = "牌局房间表-创建房间")
    @PostMapping(value = "/createRoom")
    public Result<?> createRoom(@RequestBody MahjongRoom mahjongRoom) {
        // The request body goes straight to the service. The room the service returns is sent
        // back, not the input, so fields the service fills in reach the caller.
        MahjongRoom room = mahjongRoomService.createRoom(mahjongRoom);
        return Result.OK(room);
    }


    /**
     * 加入房间
     *
     * @param mahjongRoom
     * @return
     */
    @AutoLog(value = "牌局房间表-加入房间")
    @ApiOperation(value = "牌局房间表-加入房间", notes = "牌局房间表-加入房间")
    @PostMapping(value = "/joinRoom")
    public Result<?> joinRoom(@RequestBody MahjongRoom mahjongRoom) {
        // Only the room number from the body is used. The room is looked up first, so an unknown
        // number gives an error result and never reaches the join logic.
        MahjongRoom room = mahjongRoomService.getByRoomNo(mahjongRoom.getNo());
        if (ObjectUtil.isEmpty(room)) {
            return Result.error("房间不存在！");
        }
        // Joins using the number stored on the found row and returns the room the service hands
        // back.
        room = mahjongRoomService.joinRoom(room.getNo());
        return Result.OK(room);
    }

    /**
     * 分页列表查询
     *
     * @param mahjongRoom
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "牌局房间表-分页列表查询")
    @ApiOperation(value = "牌局房间表-分页列表查询", notes = "牌局房间表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<?> queryPageList(MahjongRoom mahjongRoom,
                                   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                   HttpServletRequest req) {
        // Starts from conditions built from the bound MahjongRoom fields and the request
        // parameters; the id restriction added below narrows these further.
        QueryWrapper<MahjongRoom> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoom, req.getParameterMap());
        //获取登录用户信息
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //type = out 按进行中或已结束状态查询 ; 其他按已取消状态查询，未传时默认为 in
        String type = req.getParameter("type");

        // A missing or empty type becomes "in", which takes the else branch below, so by default
        // the listing matches cancelled player rows.
        if (StringUtils.isEmpty(type)) {
            type = "in";
        }
        //查询当前用户房间
        LambdaQueryWrapper<MahjongRoomPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
        wrapperPlayer.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
        // The status test is on the player row, not on the room, so a room is listed according to
        // the caller's own player status. For example, type=out matches player rows whose status
        // is ROOM_STATUS_GOING or ROOM_STATUS_OVER.
        if (type.equals("out")) {
            wrapperPlayer.in(MahjongRoomPlayer::getStatus, Arrays.asList(
                    MahjongConstant.ROOM_STATUS_GOING,
                    MahjongConstant.ROOM_STATUS_OVER));
        } else {
            wrapperPlayer.eq(MahjongRoomPlayer::getStatus, MahjongConstant.ROOM_STATUS_CANCEL);
        }
        List<MahjongRoomPlayer> listMyJoinRoomPlayer = roomPlayerService.list(wrapperPlayer);
        // With no matching player rows, an empty Page is returned at once, so the room query never
        // runs with an empty id list.
        if (ObjectUtil.isEmpty(listMyJoinRoomPlayer) || listMyJoinRoomPlayer.size() == 0) {
            return Result.OK(new Page<MahjongRoom>());
        }
        List<String> myJoinRoomIds = listMyJoinRoomPlayer.stream()
                .map(MahjongRoomPlayer::getRoomId).collect(Collectors.toList());
        // Limits rooms to those the caller has a matching player row in, so the page total and
        // page numbers count only the caller's rooms.
        queryWrapper.in("id", myJoinRoomIds);

        // Page number and size come straight from the request and default to 1 and 10.
        Page<MahjongRoom> page = new Page<>(pageNo, pageSize);
        IPage<MahjongRoom> pageList = mahjongRoomService.page(page, queryWrapper);
        //组装房间各个用户信息
        List<MahjongRoom> listRoom = pageList.getRecords();
        // Player and user details are loaded only for the rooms on this page, in two extra calls,
        // not for every room the user joined.
        if (ObjectUtil.isNotEmpty(listRoom) && listRoom.size() > 0) {
            List<String> roomIds = listRoom.stream().map(MahjongRoom::getId).collect(Collectors.toList());
            //查询这些房间内的所有玩家
            LambdaQueryWrapper<MahjongRoomPlayer> wrapperRoomPlayer = new LambdaQueryWrapper<>();
            wrapperRoomPlayer.in(MahjongRoomPlayer::getRoomId, roomIds);
            // Lists every player of those rooms, not just the caller, and applies no status
            // filter.
            List<MahjongRoomPlayer> listRoomPlayer = roomPlayerService.list(wrapperRoomPlayer);
            if (ObjectUtil.isNotEmpty(listRoomPlayer) && listRoomPlayer.size() > 0) {
                List<String> userIds = listRoomPlayer.stream().map(MahjongRoomPlayer::getUserId)
                        .collect(Collectors.toList());
                // Fetches user records for all player user ids in one call. The map below keys
                // them by id so each player can find its user.
                List<LoginUser> listUsers = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
                Map<String, LoginUser> mapUser = listUsers.stream().collect(Collectors.toMap(LoginUser::getId, a -> a));
                for (MahjongRoomPlayer player : listRoomPlayer) {
                    // A player whose user id is not among the returned users gets a null user; the
                    // player is kept, not dropped.
                    player.setUser(mapUser.get(player.getUserId()));
                }
                // Grouping by room id turns the flat player list into one list per room. A room
                // with no entry in the map gets null players.
                Map<String, List<MahjongRoomPlayer>> mapRoomPlayer =
                        listRoomPlayer.stream().collect(Collectors.groupingBy(MahjongRoomPlayer::getRoomId));
                for (MahjongRoom room : listRoom) {
                    room.setPlayers(mapRoomPlayer.get(room.getId()));
                }
            }
        }
        // The rooms were changed in place through getRecords, so the page sent back carries their
        // player lists.
        return Result.OK(pageList);
    }


    /**
     * 分页列表查询
     *
     * @param mahjongRoom
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "牌局房间表-分页列表查询")
    @ApiOperation(value = "牌局房间表-分页列表查询", notes = "牌局房间表-分页列表查询")
    @GetMapping(value = "/listMyRooms")
    public Result<?> queryPageListMyRooms(MahjongRoom mahjongRoom,
                                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                          HttpServletRequest req) {
        // Follows the same steps as queryPageList but has no type parameter and no player status
        // filter, so every room the caller has any player row in is listed.
        QueryWrapper<MahjongRoom> queryWrapper = QueryGenerator.initQueryWrapper(mahjongRoom, req.getParameterMap());
        //获取登录用户信息
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //查询当前用户房间
        LambdaQueryWrapper<MahjongRoomPlayer> wrapperPlayer = new LambdaQueryWrapper<>();
        wrapperPlayer.eq(MahjongRoomPlayer::getUserId, loginUser.getId());
        List<MahjongRoomPlayer> listMyJoinRoomPlayer = roomPlayerService.list(wrapperPlayer);
        if (ObjectUtil.isEmpty(listMyJoinRoomPlayer) || listMyJoinRoomPlayer.size() == 0) {
            return Result.OK(new Page<MahjongRoom>());
        }
        List<String> myJoinRoomIds = listMyJoinRoomPlayer.stream()
                .map(MahjongRoomPlayer::getRoomId).collect(Collectors.toList());
        queryWrapper.in("id", myJoinRoomIds);

        Page<MahjongRoom> page = new Page<>(pageNo, pageSize);
        IPage<MahjongRoom> pageList = mahjongRoomService.page(page, queryWrapper);
        //组装房间各个用户信息
        List<MahjongRoom> listRoom = pageList.getRecords();
        if (ObjectUtil.isNotEmpty(listRoom) && listRoom.size() > 0) {
            List<String> roomIds = listRoom.stream().map(MahjongRoom::getId).collect(Collectors.toList());
            //查询这些房间内的所有玩家
            LambdaQueryWrapper<MahjongRoomPlayer> wrapperRoomPlayer = new LambdaQueryWrapper<>();
            wrapperRoomPlayer.in(MahjongRoomPlayer::getRoomId, roomIds);
            // As in queryPageList, all players of each room on this page are loaded and then given
            // their user details.
            List<MahjongRoomPlayer> listRoomPlayer = roomPlayerService.list(wrapperRoomPlayer);
            if (ObjectUtil.isNotEmpty(listRoomPlayer) && listRoomPlayer.size() > 0) {
                List<String> userIds = listRoomPlayer.stream().map(MahjongRoomPlayer::getUserId)
                        .collect(Collectors.toList());
                List<LoginUser> listUsers = sysBaseAPI.queryAllUserByIds(userIds.toArray(new String[userIds.size()]));
                Map<String, LoginUser> mapUser = listUsers.stream().collect(Collectors.toMap(LoginUser::getId, a -> a));
                for (MahjongRoomPlayer player : listRoomPlayer) {
                    player.setUser(mapUser.get(player.getUserId()));
                }
                Map<String, List<MahjongRoomPlayer>> mapRoomPlayer =
                        listRoomPlayer.stream().collect(Collectors.groupingBy(MahjongRoomPlayer::getRoomId));
                for (MahjongRoom room : listRoom) {
                    room.setPlayers(mapRoomPlayer.get(room.getId()));
                }
            }
        }
        return Result.OK(pageList);
    }


    /**
     * 编辑
     *
     * @param mahjongRoom
     * @return
     */
    @AutoLog(value = "牌局房间表-编辑")
    @ApiOperation(value = "牌局房间表-编辑", notes = "牌局房间表-编辑")
    @PutMapping(value = "/edit")
    public Result<?> edit(@RequestBody MahjongRoom mahjongRoom) {
        // The whole body goes to editRoom. The reply is a fixed success message and does not carry
        // the updated room.
        mahjongRoomService.editRoom(mahjongRoom);
        return Result.OK("编辑成功!");
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "牌局房间表-通过id删除")
    @ApiOperation(value = "牌局房间表-通过id删除", notes = "牌局房间表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // The result of removeById is not checked, so an id with no matching row still gets the
        // success message.
        mahjongRoomService.removeById(id);
        return Result.OK("删除成功!");
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "牌局房间表-批量删除")
    @ApiOperation(value = "牌局房间表-批量删除", notes = "牌局房间表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // Ids arrive as one comma-separated string, so "a,b" becomes the list [a, b]. String.split
        // drops trailing empty pieces, so "a,b," gives the same list.
        this.mahjongRoomService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功!");
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "牌局房间表-通过id查询")
    @ApiOperation(value = "牌局房间表-通过id查询", notes = "牌局房间表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // A missing row gives an error result instead of OK with empty data.
        MahjongRoom mahjongRoom = mahjongRoomService.getById(id);
        if (mahjongRoom == null) {
            return Result.error("未找到对应数据");
        }
        return Result.OK(mahjongRoom);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param mahjongRoom
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, MahjongRoom mahjongRoom) {
        // Hands the work to JeecgController's exportXls, passing the bound room, the entity class
        // and the title 牌局房间表.
        return super.exportXls(request, mahjongRoom, MahjongRoom.class, "牌局房间表");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Hands the work to JeecgController's importExcel, passing MahjongRoom.class as the row
        // type.
        return super.importExcel(request, response, MahjongRoom.class);
    }
}
