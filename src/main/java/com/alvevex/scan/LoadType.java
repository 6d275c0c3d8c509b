/*
 * Bit flags for the loader selection passed to Scan.init; KaiWeiEngine uses only TLOAD_ALL. Each
 * value is a single bit, so OR-ing several gives a distinct number, e.g. TLOAD_PDF | TLOAD_SCRIPT
 * = 0x0180. Bits 0x1000 to 0x8000 are unused, and the date-range flags start at 0x10000.
 */
package com.alvevex.scan;

public class LoadType {
  public final static long TLOAD_ALL= 0x0001;//加载所有引擎
  public final static long TLOAD_MIX= 0x0002;//加载混合压缩加壳恶意格式
  public final static long TLOAD_PACK= 0x0004;//加载壳库,PE/ELF查壳
  public final static long TLOAD_VM= 0x0008;//加载VM,PE/ELF/JAVA/SWF/VBS/LUA等虚拟机引擎,用于静态反编译或模拟执行用
  public final static long TLOAD_CLEAR= 0x0010;//加载清除引擎
  public final static long TLOAD_DOS= 0x0020;//加载dos引擎
  public final static long TLOAD_MACRO= 0x0040;//加载宏引擎
  public final static long TLOAD_PDF= 0x0080;//加载PDF引擎
  public final static long TLOAD_SCRIPT= 0x0100;//加载脚本病毒引擎
  public final static long TLOAD_MOBILE= 0x0200;//加载MOBILE病毒引擎
  public final static long TLOAD_LINUX= 0x0400;//加载linux病毒引擎
  public final static long TLOAD_USER= 0x0800;//加载用户特征引擎
  public final static long TLOAD_2009b= 0x10000;//最新库到2009前
  public final static long TLOAD_20092013= 0x20000;//2009-2013年
  public final static long TLOAD_2014= 0x40000;//2013-2014年病毒
  public final static long TLOAD_2015= 0x80000;//2014-2015年
  public final static long TLOAD_12mon= 0x100000;//最新库后退12月
  public final static long TLOAD_6mon= 0x200000;//最新库后退6月
  public final static long TLOAD_1mon= 0x400000;//最新库后退1月
  public final static long TLOAD_lastlib= 0x800000;//最新库前几个月
}
