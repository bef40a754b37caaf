package metadata;

import Q.J_2;

import U.O0_2;
import U.g_2;
import U.k0_2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.Metadata;

import java.util.ArrayList;
import java.util.List;

import k0.F_2;

import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Reads metadata samples, flattens nested entries, and hands each group to the listener once
 * playback reaches its time.
 */
public final class MetadataRenderer extends g_2 implements Handler.Callback {
    private final B0.b_2 inputBuffer;
    private final Handler handler;
    private final MetadataListener listener;
    private final e0.a_2 decoderFactory;
    private final boolean allowSkipping;
    private B0.a_2 metadataDecoder;
    private long streamStartOffsetUs;
    private long subsampleOffsetUs;
    private Metadata pendingMetadata;
    private boolean inputEnded;
    private boolean outputEnded;


    public MetadataRenderer(MetadataListener listener, Looper looper) {
        this(listener, looper, e0.a_2.a);
    }

    public MetadataRenderer(
            MetadataListener listener, Looper looper, e0.a_2 decoderFactory) {
        this(listener, looper, decoderFactory, false);
    }

    public MetadataRenderer(
            MetadataListener listener,
            Looper looper,
            e0.a_2 decoderFactory,
            boolean allowSkipping) {
        // track type: metadata
        super(5);
        this.listener = Q.a_2.e(listener);
        // A null looper leaves handler null, and then the listener is called synchronously inside
        // h.
        this.handler = looper == null ? null : J_2.z(looper, /* callback= */ this);
        this.decoderFactory = Q.a_2.e(decoderFactory);
        this.allowSkipping = allowSkipping;
        inputBuffer = new B0.b_2();
        // Sentinel that toRendererTime rejects. It stays until Z sets a real offset.
        streamStartOffsetUs = -9223372036854775807L;
    }

    @Override
    protected void Q() {
        pendingMetadata = null;
        metadataDecoder = null;
        streamStartOffsetUs = -9223372036854775807L;
    }

    @Override
    protected void Z(androidx.media3.common.a_2[] formats, long startPositionUs, long offsetUs, F_2.b_2 mediaPeriodId) {
        // The decoder is chosen from the first format only.
        metadataDecoder = decoderFactory.b(formats[0]);
        if (pendingMetadata != null) {
            // Rebases the pending time so it points to the same moment under the new offset. For
            // example, b 2,000 with old offset 1,000 and new offset 3,000 gives 0.
            pendingMetadata = pendingMetadata.c((pendingMetadata.b + streamStartOffsetUs - offsetUs));
        }

        streamStartOffsetUs = offsetUs;
    }

    @Override
    protected void T(long positionUs, boolean joining) {
        // Drops the pending group and clears both end flags so reading resumes after a reset.
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public void h(long positionUs, long elapsedRealtimeUs) {
        // Repeats until a flush delivers nothing, so several due groups can go out in one call.
        boolean metadataUpdated = true;
        while (metadataUpdated) {
            readSourceMetadata();
            metadataUpdated = flushPendingMetadata(positionUs);
        }
    }

    @Override
    public int a(androidx.media3.common.a_2 format) {
        if (decoderFactory.a(format)) {
            return O0_2.a(
                    format.K == 0
                            ? 4
                            : 2);
        } else {
            return O0_2.a(0);
        }
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean b() {
        return outputEnded;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what == 1 is posted, by dispatchMetadata. Any other message throws.
        if (msg.what == 1) {
            deliverMetadata((Metadata) msg.obj);
            return true;
        } else {
            throw new IllegalStateException();
        }
    }

    private void readSourceMetadata() {
        // At most one group is pending. No new sample is read until it has been dispatched.
        if (inputEnded || pendingMetadata != null) {
            return;
        }

        inputBuffer.h();
        k0_2 formatHolder = K();
        int result = b0(formatHolder, inputBuffer, 0);
        // -5: format read, -4: buffer read
        if (result == -5) {
            subsampleOffsetUs = Q.a_2.e(formatHolder.b).s;
        } else if (result == -4) {
            if (inputBuffer.k()) {
                inputEnded = true;
            } else {
                if (inputBuffer.f >= M()) {
                    inputBuffer.j = subsampleOffsetUs;
                    inputBuffer.r();
                    Metadata metadata = J_2.i(metadataDecoder).a(inputBuffer);
                    if (metadata != null) {
                        List<Metadata.Entry> entries = new ArrayList<>(metadata.e());
                        decodeMetadata(metadata, entries);
                        // A group whose entries all vanish during expansion produces nothing.
                        if (!entries.isEmpty()) {
                            pendingMetadata = new Metadata(toRendererTime(inputBuffer.f), entries);
                        }
                    }
                }
            }
        }
    }

    private boolean flushPendingMetadata(long positionUs) {
        boolean didInteractWithImmediateConsumer = false;
        // With allowSkipping a group is sent as soon as it is read, whatever the position.
        if (pendingMetadata != null && (allowSkipping || pendingMetadata.b <= toRendererTime(positionUs))) {
            dispatchMetadata(pendingMetadata);
            pendingMetadata = null;
            didInteractWithImmediateConsumer = true;
        }
        // Output ends only when input has ended and nothing is still pending.
        if (inputEnded && pendingMetadata == null) {
            outputEnded = true;
        }
        return didInteractWithImmediateConsumer;
    }

    /**
     * Entries whose wrapped format the factory supports are decoded and their entries flattened
     * recursively. An inner decode that yields null drops that entry. This reuses inputBuffer.
     */
    private void decodeMetadata(Metadata metadata, List<Metadata.Entry> decodedMetadata) {
        for (int i = 0; i < metadata.e(); i++) {
            androidx.media3.common.a_2 format = metadata.d(i).o();
            if (format != null && decoderFactory.a(format)) {
                B0.a_2 decoder = decoderFactory.b(format);
                byte[] rawMetadata =
                        Q.a_2.e(metadata.d(i).r());
                inputBuffer.h();
                inputBuffer.q(rawMetadata.length);
                J_2.i(inputBuffer.d).put(rawMetadata);
                inputBuffer.r();
                Metadata innerMetadata = decoder.a(inputBuffer);
                if (innerMetadata != null) {
                    decodeMetadata(innerMetadata, decodedMetadata);
                }
            } else {
                decodedMetadata.add(metadata.d(i));
            }
        }
    }

    @SideEffectFree
    private long toRendererTime(long outputStreamOffsetUs) {
        Q.a_2.g(outputStreamOffsetUs != -9223372036854775807L);
        Q.a_2.g(streamStartOffsetUs != -9223372036854775807L);
        // Output time 5,000,000 with stream offset 1,000,000 gives 4,000,000.
        return outputStreamOffsetUs - streamStartOffsetUs;
    }

    private void dispatchMetadata(Metadata metadata) {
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
