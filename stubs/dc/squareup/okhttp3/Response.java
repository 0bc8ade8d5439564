/* Replaces the uni-app runtime's repackaged OkHttp (dc.squareup.okhttp3) for this project, handed on to OkHttp 3.14.9. */
package dc.squareup.okhttp3;

import okhttp3.ResponseBody;

public class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public ResponseBody body() {
        return response.body();
    }
}
