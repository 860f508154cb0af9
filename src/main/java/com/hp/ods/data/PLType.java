/*
 * Declares three kinds: XML, TEXT and BINARY, with no behavior.
 */
package com.hp.ods.data;

public enum PLType {XML, TEXT, BINARY}
