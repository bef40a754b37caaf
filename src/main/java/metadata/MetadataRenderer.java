/*
 * Reads metadata samples from the renderer's stream and decodes them. Entries that wrap metadata
 * in another supported format are expanded, and each result goes to a MetadataListener once
 * playback reaches its time. Each render pass reads, then flushes: readSourceMetadata fills at
 * most one pendingMetadata slot, and flushPendingMetadata empties it when its time is at or before
 * the position, or at once when skipping is allowed. Times are rebased to renderer time by
 * subtracting the stream offset. Delivery goes through a Handler on the given looper, or is direct
 * when no looper is given. onStreamChanged must run before any sample is decoded, because it
 * creates the decoder and sets the offset that toRendererTime requires.
 */
package metadata;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.Metadata;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.dataflow.qual.SideEffectFree;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    private final MetadataInputBuffer inputBuffer;
    private final Handler handler;
    private final MetadataListener listener;
    private final MetadataDecoderFactory decoderFactory;
    /**
     * When true, pending metadata is dispatched as soon as it is decoded, without waiting for the
     * playback position to reach its time.
     */
    private final boolean allowSkipping;
    /**
     * Created per stream by onStreamChanged from the first format, and cleared by onDisabled.
     */
    private MetadataDecoder metadataDecoder;
    private long streamStartOffsetUs;
    /**
     * Taken from the last format read and stamped on every later input buffer before it is
     * decoded.
     */
    private long subsampleOffsetUs;
    /**
     * Single-slot queue between reading and dispatching, holding renderer time rather than stream
     * time; while it is non-null no further samples are read.
     */
    private Metadata pendingMetadata;
    /**
     * Set when the end-of-stream buffer arrives; outputEnded follows only once the pending slot is
     * also empty, and isEnded reports that.
     */
    private boolean inputEnded;
    private boolean outputEnded;


    /**
     * Uses the default decoder factory and does not allow skipping.
     */
    public MetadataRenderer(MetadataListener listener, Looper looper) {
        this(listener, looper, MetadataDecoderFactory.DEFAULT);
    }

    public MetadataRenderer(
            MetadataListener listener, Looper looper, MetadataDecoderFactory decoderFactory) {
        this(listener, looper, decoderFactory, false);
    }

    public MetadataRenderer(
            MetadataListener listener,
            Looper looper,
            MetadataDecoderFactory decoderFactory,
            boolean allowSkipping) {
        super(C.TRACK_TYPE_METADATA);
        this.listener = Assertions.checkNotNull(listener);
        // A null looper leaves handler null, and then the listener is called synchronously inside
        // render.
        this.handler = looper == null ? null : Util.createHandler(looper, /* callback= */ this);
        this.decoderFactory = Assertions.checkNotNull(decoderFactory);
        this.allowSkipping = allowSkipping;
        inputBuffer = new MetadataInputBuffer();
        // Sentinel that toRendererTime rejects. It stays until onStreamChanged sets a real offset.
        streamStartOffsetUs = C.TIME_UNSET;
    }

    @Override
    protected void onDisabled() {
        // Drops undelivered metadata and the decoder; the offset goes back to the sentinel, so
        // toRendererTime fails until a new stream is set.
        pendingMetadata = null;
        metadataDecoder = null;
        streamStartOffsetUs = C.TIME_UNSET;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // Only the first format is used to choose the decoder for the whole stream.
        metadataDecoder = decoderFactory.createDecoder(formats[0]);
        if (pendingMetadata != null) {
            // Rebases the pending time so it points to the same moment under the new offset. For
            // example, presentationTimeUs 2,000 with old offset 1,000 and new offset 3,000 gives 0.
            pendingMetadata = pendingMetadata.copyWithPresentationTimeUs((pendingMetadata.presentationTimeUs + streamStartOffsetUs - offsetUs));
        }

        // Assigned after the rebase above, because the rebase still needs the previous offset.
        streamStartOffsetUs = offsetUs;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // A reset discards pending metadata and reopens reading, so an earlier end of stream no
        // longer ends output.
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        // Starts true so at least one read-and-flush pass runs; passes repeat while each one
        // dispatches, so several samples already due at positionUs are all delivered in one call.
        boolean metadataUpdated = true;
        while (metadataUpdated) {
            readSourceMetadata();
            metadataUpdated = flushPendingMetadata(positionUs);
        }
    }

    @Override
    public int supportsFormat(Format format) {
        // A supported type is still reported as unsupported DRM when the format carries any crypto
        // type.
        if (decoderFactory.supportsFormat(format)) {
            return RendererCapabilities.create(
                    format.cryptoType == C.CRYPTO_TYPE_NONE
                            ? C.FORMAT_HANDLED
                            : C.FORMAT_UNSUPPORTED_DRM);
        } else {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean isEnded() {
        return outputEnded;
    }

    @Override
    public boolean isReady() {
        // Reports ready whether or not metadata is pending or the source has data.
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 1 is the only message dispatchMetadata posts; any other code throws.
        if (msg.what == 1) {
            deliverMetadata((Metadata) msg.obj);
            return true;
        } else {
            throw new IllegalStateException();
        }
    }

    private void readSourceMetadata() {
        // Nothing is read after end of stream or while decoded metadata still waits, so the
        // pending slot is never overwritten.
        if (inputEnded || pendingMetadata != null) {
            return;
        }

        inputBuffer.clear();
        FormatHolder formatHolder = getFormatHolder();
        // Results other than a format or a buffer, such as nothing read, leave all state
        // unchanged, and render's loop then stops because nothing is dispatched.
        int result = readSource(formatHolder, inputBuffer, 0);
        if (result == C.RESULT_FORMAT_READ) {
            subsampleOffsetUs = Assertions.checkNotNull(formatHolder.format).subsampleOffsetUs;
        } else if (result == C.RESULT_BUFFER_READ) {
            if (inputBuffer.isEndOfStream()) {
                inputEnded = true;
            } else {
                // Samples earlier than the last reset position are read but dropped undecoded, so
                // a seek does not replay earlier metadata.
                if (inputBuffer.timeUs >= getLastResetPositionUs()) {
                    inputBuffer.subsampleOffsetUs = subsampleOffsetUs;
                    inputBuffer.flip();
                    // Relies on onStreamChanged having created the decoder for this stream.
                    Metadata metadata = Util.castNonNull(metadataDecoder).decode(inputBuffer);
                    if (metadata != null) {
                        // Capacity is the outer entry count, though nested expansion can yield
                        // more or fewer entries.
                        List<Metadata.Entry> entries = new ArrayList<>(metadata.length());
                        decodeMetadata(metadata, entries);
                        // Metadata whose entries all expand to nothing produces no pending item.
                        if (!entries.isEmpty()) {
                            // Stamped in renderer time: for example, timeUs 5,000,000 with offset
                            // 1,000,000 gives 4,000,000.
                            pendingMetadata = new Metadata(toRendererTime(inputBuffer.timeUs), entries);
                        }
                    }
                }
            }
        }
    }

    private boolean flushPendingMetadata(long positionUs) {
        boolean didInteractWithImmediateConsumer = false;
        // Due when its time is at or before the position converted the same way; position
        // 4,500,000 with offset 1,000,000 gives 3,500,000, so metadata at 4,000,000 still waits.
        if (pendingMetadata != null && (allowSkipping || pendingMetadata.presentationTimeUs <= toRendererTime(positionUs))) {
            dispatchMetadata(pendingMetadata);
            pendingMetadata = null;
            didInteractWithImmediateConsumer = true;
        }
        // Output ends only after the last pending item is dispatched, so isEnded stays false while
        // one is waiting for its time.
        if (inputEnded && pendingMetadata == null) {
            outputEnded = true;
        }
        // True makes render attempt another read in the same call.
        return didInteractWithImmediateConsumer;
    }

    /**
     * Recursive and depth-first: each entry that wraps bytes in a format the factory supports is
     * decoded with a new decoder, and its entries replace it in order. Other entries, including
     * wrapped ones in unsupported formats, are added as they are, and an inner decode returning
     * null contributes nothing.
     */
    private void decodeMetadata(Metadata metadata, List<Metadata.Entry> decodedMetadata) {
        for (int i = 0; i < metadata.length(); i++) {
            Format format = metadata.get(i).getWrappedMetadataFormat();
            if (format != null && decoderFactory.supportsFormat(format)) {
                MetadataDecoder decoder = decoderFactory.createDecoder(format);
                byte[] rawMetadata =
                        Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
                inputBuffer.clear();
                // Grows the data buffer if needed so all the raw bytes fit before they are copied
                // in.
                inputBuffer.ensureSpaceForWrite(rawMetadata.length);
                Util.castNonNull(inputBuffer.data).put(rawMetadata);
                // Makes the written bytes readable from the start for the inner decoder.
                inputBuffer.flip();
                Metadata innerMetadata = decoder.decode(inputBuffer);
                if (innerMetadata != null) {
                    decodeMetadata(innerMetadata, decodedMetadata);
                }
            } else {
                decodedMetadata.add(metadata.get(i));
            }
        }
    }

    @SideEffectFree
    private long toRendererTime(long outputStreamOffsetUs) {
        // Both checks fail fast: the input time must be set, and a stream offset must exist,
        // meaning onStreamChanged has run since construction or the last onDisabled.
        Assertions.checkState(outputStreamOffsetUs != C.TIME_UNSET);
        Assertions.checkState(streamStartOffsetUs != C.TIME_UNSET);
        return outputStreamOffsetUs - streamStartOffsetUs;
    }

    private void dispatchMetadata(Metadata metadata) {
        // With a handler, delivery is deferred to the looper's thread as message code 1, which
        // handleMessage passes on to the listener.
        if (handler != null) {
            handler.obtainMessage(1, metadata).sendToTarget();
        } else {
            deliverMetadata(metadata);
        }
    }

    private void deliverMetadata(Metadata metadata) {
        listener.onMetadata(metadata);
    }
}
