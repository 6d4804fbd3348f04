package com.lanverio.hdcloudbuy;

/**
 * 结算的手机页面
 */
public class Settle_PT extends Settle{

}
