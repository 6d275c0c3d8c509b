/*
 * Declares no fields, methods or behavior.
 */
package com.alvevex.scan;

public class Sys {
}
