/*
 * Callback contract that receives one value and returns nothing.
 */
package com.alvevex.scan;

public interface Func1<T>{  void run(T t);  }
