/* Stand-in for the uni-app (Weex) runtime's JSCallback: a JavaScript function handed to a module method. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
