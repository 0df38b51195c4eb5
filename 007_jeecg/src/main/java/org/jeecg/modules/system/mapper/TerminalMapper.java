/*
 * MyBatis-Plus CRUD access to terminal_login rows.
 */
package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.system.entity.TerminalLogin;

public interface TerminalMapper extends BaseMapper<TerminalLogin> {
}
