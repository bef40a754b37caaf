/*
 * Callback that receives each decoded metadata item from MetadataRenderer.
 */
package metadata;

import androidx.media3.common.Metadata;

public interface MetadataListener {
    void onMetadata(Metadata metadata);
}
