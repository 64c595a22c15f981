/*
 * Contract for serializable containers that expose a list of Entity subtypes.
 */
package com.weldedor.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * 实体基类的实现接口
 */
public interface ListEntity<T extends Entity> extends Serializable {

    public List<T> getList();
}
