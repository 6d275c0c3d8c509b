/*
 * Plain record filled by the native getScanTask with results and counters. KaiWeiEngine sets
 * FileName, VirusName and FileNameSrc itself when a virus is reported, and the string fields start
 * as empty strings.
 */
package com.alvevex.scan;

public class ScanTask{
  public int Result = 0;
  public long FileLen = 0;   //文件长度
  public int VirInfo = 0;
  public int ScanType = 0;
  public int th32ProcessID = 0;
  public int Cmd = 0;

  //统计
  public int VirNum = 0;
  public int DeleteNum = 0;
  public int CleanNum = 0;
  public int UnpackNum = 0;
  public int ZipNum = 0;
  public int UnzipNum = 0;
  public int TotalFiles = 0;
  public int USBvirusFind = 0;

  public int OnlyMd5 = 0;    //命令:只扫md5,将无视USBvirusFind & CheckUSB
  public String VirusName = "";
  public String FileName = "";
  public String FileNameSrc = "";
}
