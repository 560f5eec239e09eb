// Stand-in for Media3's TransferListener (outside code, not served): the listener a DataSource passes on to the sources it opens.
package androidx.media3.datasource;

/**
 * Has no callbacks here; Media3's is told when a transfer starts, moves bytes and ends.
 */
public interface TransferListener {
}
