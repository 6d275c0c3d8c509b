/*
 * Copies an input stream into a file at a path, closing both streams, and computes a file's MD5 as
 * lowercase hex by reading it in 4096-byte blocks. It returns null when the path is not a regular
 * file.
 */
package com.alvevex.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Util {
  public static void copyFile(InputStream in,String toPath) throws Exception{
    try(in;var out=new FileOutputStream(toPath)){
      in.transferTo(out);
    }
  }
  public static String getFileMD5(File file) throws Exception{
    if(!file.isFile()) return null;
    var md=MessageDigest.getInstance("MD5");
    try(var in=new FileInputStream(file)){
      var buf=new byte[4096];
      int len;
      while((len=in.read(buf))!=-1) md.update(buf,0,len);
    }
    var sb=new StringBuilder();
    // Formatting each signed byte with %02x gives exactly two hex digits, so a 16-byte digest
    // always becomes 32 characters.
    for(var b:md.digest()) sb.append(String.format("%02x",b));
    return sb.toString();
  }
}
