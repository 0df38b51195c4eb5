package org.jeecg.modules.mahjong.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mahjong.entity.MahjongRoom;

/**
 * @Description: 麻将房间
 */
public interface IMahjongRoomService extends IService<MahjongRoom> {
    /**
     * 获取我正在进行中的麻将房间
     *
     * @return 进行中的麻将房间
     */
    MahjongRoom myGoingRoom();

    /**
     * 查询该房间号是是否存在
     *
     * @param roomNo 房间号
     * @return mahjongRoom的记录
     */
    MahjongRoom getByRoomNo(String roomNo);

    /**
     * 创建房间
     *
     * @param room
     * @return 创建好的房间
     */
    MahjongRoom createRoom(MahjongRoom room);

    /**
     * 加入房间
     *
     * @param id 麻将房间id
     * @return 加入的房间是否存在
     */
    MahjongRoom joinRoom(String id);

    /**
     * 修改规则
     *
     * @param room
     */
    void editRoom(MahjongRoom room);

    /**
     * 结束当前房间
     *
     * @param room
     */
    void closeRoom(MahjongRoom room);

    /**
     * 是否有未结束的局
     * @return
     */
    Boolean hasOverGame(String roomId);
}
