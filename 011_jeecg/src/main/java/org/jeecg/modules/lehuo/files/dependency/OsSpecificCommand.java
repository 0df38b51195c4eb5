package org.jeecg.modules.lehuo.files.dependency;

/**
 * 操作系统特定命令信息
 * 封装不同 OS 下的命令和安装指引
 *
 */
public class OsSpecificCommand {
    /** 操作系统类型 */
    OSType os;
    /** 检测用命令 */
    String command;
    /** 安装指引 */
    String installGuide;

    public OSType getOs() {
        return os;
    }

    public String getCommand() {
        return command;
    }

    public String getInstallGuide() {
        return installGuide;
    }


    /**
     * 构造函数
     *
     * @param os           操作系统类型
     * @param command      检测用命令
     * @param installGuide 安装指引
     */
    public OsSpecificCommand(final OSType os, final String command, final String installGuide) {
        this.os = os;
        this.command = command;
        this.installGuide = installGuide;
    }
}
