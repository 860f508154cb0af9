/*
 * Four fixed Integer level values, running from ROOT at -1 up to DETAIL at 2.
 */
package com.hp.ods.data;

public class CtrlVcblryLevel
{
    public static final Integer LVL_ROOT = -1;
    public static final Integer LVL_HOME = 0;
    public static final Integer LVL_MAIN = 1;
    public static final Integer LVL_DETAIL = 2;
}
