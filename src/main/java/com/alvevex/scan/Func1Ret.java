/*
 * Single-argument function contract that returns a value of type RET.
 */
package com.alvevex.scan;

public interface Func1Ret<T,RET>{  RET run(T t);  }
