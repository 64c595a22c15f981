package com.weldedor.app.ui;

import com.weldedor.app.ui.browser.WebBrowserActivity;

/**
 * Inner web page opened by the page bridge (App.innerWeb): the same in-app browser, reading the
 * "url" extra.
 */
public class WebviewActivity extends WebBrowserActivity {
}
