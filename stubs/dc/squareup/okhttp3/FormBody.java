/* Replaces the uni-app runtime's repackaged OkHttp (dc.squareup.okhttp3) for this project, handed on to OkHttp 3.14.9. */
package dc.squareup.okhttp3;

public class FormBody {
    final okhttp3.FormBody body;

    private FormBody(okhttp3.FormBody body) {
        this.body = body;
    }

    public static class Builder {
        private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        public Builder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public FormBody build() {
            return new FormBody(builder.build());
        }
    }
}
