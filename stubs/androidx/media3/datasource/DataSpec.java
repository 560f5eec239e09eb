// Stand-in for Media3's DataSpec (outside code, not served): which bytes of which URI to open.
package androidx.media3.datasource;

import android.net.Uri;

/**
 * Holds only the URI, position and length; Media3's DataSpec also carries the HTTP method,
 * headers, key and flags.
 */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** -1 (C.LENGTH_UNSET) reads to the end. */
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Uri uri;
        private long position;
        private long length;

        Builder(DataSpec spec) {
            uri = spec.uri;
            position = spec.position;
            length = spec.length;
        }

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public DataSpec build() {
            return new DataSpec(uri, position, length);
        }
    }
}
