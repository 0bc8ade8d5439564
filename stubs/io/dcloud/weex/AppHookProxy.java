/* Stand-in for the uni-app runtime's AppHookProxy: a plug-in's hook, called when the app starts. */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
