/*
 * Checked exception carrying a message plus an optional related Throwable in mOther and an info
 * string in mInfo.
 */
package com.alvevex.scan;

public class MsgException extends Exception {
  private static final long serialVersionUID = -5560157952583772642L;
  public MsgException(String msg){super(msg);}
  public MsgException(String msg,Throwable e){
    // The Throwable is kept in a field and not passed to super, so getCause() stays null.
    super(msg);mOther=e;
  }
  public Throwable mOther;
  public String mInfo="";
  public MsgException(String msg,Throwable e,String info){
    super(msg);mOther=e;mInfo=info;
  }

  public MsgException(String msg, String info) {
    super(msg);mInfo=info;
  }
}
