package com.weldedor.app.common;

/**
 * 微信相关的定义
 */
public class WxApiConstants {

}
