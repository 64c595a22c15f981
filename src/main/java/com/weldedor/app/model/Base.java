package com.weldedor.app.model;

import java.io.Serializable;

/**
 * Base数据类
 */
public abstract class Base implements Serializable {
}
