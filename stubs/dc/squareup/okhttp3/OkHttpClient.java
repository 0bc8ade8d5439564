/* Replaces the uni-app runtime's repackaged OkHttp (dc.squareup.okhttp3) for this project: the calls of doHttp, handed on to OkHttp 3.14.9. */
package dc.squareup.okhttp3;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }
}
