/* Replaces the uni-app runtime's repackaged OkHttp (dc.squareup.okhttp3) for this project, handed on to OkHttp 3.14.9. */
package dc.squareup.okhttp3;

import java.io.IOException;

public class Call {
    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public Response execute() throws IOException {
        return new Response(call.execute());
    }
}
