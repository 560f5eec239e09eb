// Stand-in for Media3's DataSource (outside code, not served): a source of bytes opened at a DataSpec.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DataSource {
    /** Makes a new source for each load. */
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    /** Opens the source; returns the bytes that can be read, or -1 (C.LENGTH_UNSET) when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; -1 (C.RESULT_END_OF_INPUT) at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    void close() throws IOException;
}
