/*
 * Exposes the ObjectBinding that a view info object carries.
 */
package com.pelvera.interfaces;

import androidx.annotation.Keep;

import app.core.ObjectBinding;

@SuppressWarnings("unused")
@Keep
public interface IXoneViewInfo {

    ObjectBinding getXoneViewInfo();
}
