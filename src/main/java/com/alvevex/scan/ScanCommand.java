/*
 * Command bit values for Scan.setCommand; KaiWeiEngine sets only cmdUNPACK. cmdNULL is zero and
 * the others are single bits, with 0x1000 to 0x8000 unused, so OR-ing several gives a distinct
 * value, e.g. cmdUNPACK | cmdLOG = 0x14.
 */
package com.alvevex.scan;

public class ScanCommand {
  public static final long cmdNULL         = 0x00;
  public static final long cmdDELETE       = 0x01;
  public static final long cmdCLEAN        = 0x02;
  public static final long cmdUNPACK       = 0x04;
  public static final long cmdZIP          = 0x08;
  public static final long cmdLOG          = 0x10;
  public static final long cmdSCANMEMORY   = 0x20;
  public static final long cmdSCANBUF      = 0x40;
  public static final long cmdDELETENOT    = 0x80;
  public static final long cmdBUF          = 0x100;
  public static final long cmdAUTO         = 0x200;
  public static final long cmdTEMP         = 0x400;
  public static final long cmdWUBAO        = 0x800;
  public static final long cmdAGAIN        = 0x10000;
  public static final long cmdREC          = 0x20000;
  public static final long cmdVMNOT        = 0x40000;
  public static final long cmdERROR        = 0x80000;
  public static final long cmdLIBIDX       = 0x100000;
}
