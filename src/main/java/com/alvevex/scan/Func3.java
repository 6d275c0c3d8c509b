/*
 * Three-argument callback with no return value, used for native virus reports.
 */
package com.alvevex.scan;

public interface Func3<T,T2,T3>{  void run(T t,T2 t2,T3 t3);  }
