/* Stand-in for the uni-app (Weex) runtime's WXSDKInstance: the page that a module belongs to, made on the app's Activity. */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
