/*
 * Holds shared constants: string keys for stored settings and for the result map that ServerThread
 * fills, numeric application and channel identifiers, protocol command codes, and codes for
 * process actions, package actions and startup types. ServerThread reads and writes the result map
 * through COMMAND, USER_ID, ERROR and the server and port keys. It also compares the command byte
 * of a reply against COMMAND_FETCH_SERVERS to decide whether to parse the server list.
 */
package com.mo8.stat;

public class StasticEnviroment {
	public  static  final String SLIENT_INSTALL_PATH="slient_install_path";
	public  static  final String SLIENT_INSTALL_BOOL="slient_install_bool";
	public  static  final String IS_SLIENT="is_slient";
	public  static  final String BACK_PAGE="back_page";
	public  static  final String FRONT_PAGE="front_page";
	public  static  final String CLOSE="close";
	public  static  final String LAUNCH="launch";
	/**
	 * ServerThread stores the unsigned 32-bit user id read from a reply under this key as a long.
	 */
	public  static  final String USER_ID="User_ID";
	/*SharedPref key */
	public  static final   String SharedData ="userinfo";
	public  static final String DATA_DIR="datadir";
	public  static final String updateInfo="updateinfo";
	public  static final String ADSDL="andashidl";
	public  static final String DATADL="datadl";
	public  static final String APKDL="apkdl";
	public  static final String POP_UPDATE="popdate";
	public  static final String APKSIZE="apksize";
	public  static final String VERSION="version";
	public  static final String VERSIONNAME="versionName";
	public  static final String TOKEN = "token";
	public  static final String DATA_TIMESTAMP = "data_timestamp";
	/**
	 * ServerThread sets this key to true once connect or exchange failures exceed its retry limit.
	 */
	public  static final String ERROR = "error";
	public  static final String IS_COLLECT = "is_collect";
	public  static final int Andashi_AppID = 101;
	public  static final int Andashi_channelID = 1500;
	public  static final int Andashi_verID = 1;
	public static final int Unins_AppID = 202;
	public  static final int Unins_channelID = 3005;
	public  static final int Unins_verID = 1;
	
	/*----------------------------------------------分区类型与协议版本-----------------------------------------------------*/
	public static final int Partition_System=1;
	public static final int Partition_User=2;
	public static final int ProtocolVersion=4;
	
	
	/*-----------------------------------------------数据活动-------------------------------------------------*/
	public static final String ANDASHI_PKG = "com.mo8.andashi";
	/**
	 * Command codes in this group are given in hexadecimal, while COMMAND_FETCH_SERVERS is given
	 * in decimal.
	 */
	public static final int COMMAND_FIRST_START = 0x01;
	public static final int COMMAND_START = 0x02;
	public static final int COMMAND_CLOSE = 0x03;
	public static final int COMMAND_UNISTALLSELF = 0x04;
	public static final int COMMAND_TOKEN=0x06;//令牌命令
	public static final int COMMAND_UPDATE=0x05;//资源数据和主程序升级命令
	public static final int COMMAND_THIRD_APP_STAT=0x0B;  //第三方应用安装统计
	public static final int COMMAND_APP_STASTIC = 0x0C; //应用统计
	public static final int COMMAND_FETCH_USER = 0x0D; //获取用户编号
	public static final int COMMAND_PAGE = 0x0A;  //页面切换
	public static final int COMMAND_APPS = 0x09; //获取应用信息
	public static final int COMMAND_APP_FC = 0x0E; //闪退
	/**
	 * This is the only command value that makes ServerThread read three server-and-port entries
	 * from a reply.
	 */
	public static final int COMMAND_FETCH_SERVERS=100;
	
	/*应用进程动作 */
	public static final int App_Launching  = 1;
	public static final int App_Running = 2;
	public static final int App_Terminating = 3;
	public static final int App_Run =4;
	
	/*应用包动作类型 */
	public static final int ACTION_RENAME=1;
	public static final int ACTION_DISABLE=2;
	public static final int ACTION_INSTALL=3;
	public static final int ACTION_UNINSTALL=3;
	public static final int ACTION_ACTIVE=4;
	public static final int ACTION_DOWNLOAD=1;
	public static final int ACTION_DOWNLOAD_DONE=2;

	
	/*------------------------------------------------启动类型------------------------------------------*/
	public static final int Startup_Activity=1;
	public static final int Startup_Service=2;

	
	/*可变量*/
	public static final String APP_ID = "App_ID";
	public static final String VER_ID = "Ver_ID";
	public static final String CHANNEL_ID = "Channel_ID";
	
	// 服务器返回数据键
	public static final String COMMAND = "Command";
	/**
	 * The three server and port pairs are filled in reply order: id, then info, then click.
	 */
	public static final String ID_SERVER = "id_server";
	public static final String ID_PORT = "id_port";
	public static final String INFO_SERVER = "info_server";
	public static final String INFO_PORT = "info_port";
	public static final String CLICK_SERVER = "click_server";
	public static final String CLICK_PORT = "click_port";
}
