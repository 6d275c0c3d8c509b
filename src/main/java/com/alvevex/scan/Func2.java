/*
 * Two-argument callback, used here for result-and-error pairs in either order.
 */
package com.alvevex.scan;

public interface Func2<T,T2>{  void run(T t,T2 t2);  }
