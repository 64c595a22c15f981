/*
 * Declares a single callback that passes an untyped result object back to whoever registered it.
 */
package com.weldedor.app.interf;

/**
 * 接口回调
 */
public interface ICallbackResult {

    void OnBackResult(Object t);
}
