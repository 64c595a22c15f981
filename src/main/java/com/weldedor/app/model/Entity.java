package com.weldedor.app.model;

/**
 * Entity数据类
 */
public abstract class Entity extends Base {
}
