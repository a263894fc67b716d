/*
 * Receives WeChat login callbacks; all behaviour comes from the DCloud base activity.
 */
package com.solneno.digitalmuseum.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
