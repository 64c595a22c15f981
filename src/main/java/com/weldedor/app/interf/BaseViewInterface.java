/*
 * Declares two parameterless setup hooks for a view: one that builds its widgets and one that
 * loads its data.
 */
package com.weldedor.app.interf;

/**
 * View基础接口
 */
public interface BaseViewInterface {

    void initView();

    void initData();
}
