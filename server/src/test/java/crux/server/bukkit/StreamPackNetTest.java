/*
 * Checks that StreamPackNet holds a flushed plugin-message frame for packing. When the channel
 * closes before the drain timer, it must still write the frame out as one packed frame whose raw
 * deflate body holds the original. An EmbeddedChannel with a plain handler named "encoder" serves
 * as the player's pipeline.
 */
package crux.server.bukkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/** The cross-packet stream pack on a player's channel. */
class StreamPackNetTest {
    /** A crux:api plugin message (packet id 0x19) with a short body, as the encoder leaves it. */
    static byte[] frame(String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The id 0x19 is followed by 8, the length of "crux:api" as a one-byte prefix, and the
        // body then runs to the end without a length.
        o.write(0x19);
        o.write(8);
        o.writeBytes("crux:api".getBytes(StandardCharsets.UTF_8));
        o.writeBytes(body.getBytes(StandardCharsets.UTF_8));
        return o.toByteArray();
    }

    @Test
    void heldFramesLeavePackedWhenTheChannelClosesBeforeTheTimer() throws Exception {
        EmbeddedChannel ch = new EmbeddedChannel();
        ch.freezeTime(); // the 3 ms drain never comes due
        ch.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter());
        StreamPackNet.install(ch);
        // Runs whatever install queued on the channel's loop before anything is written.
        ch.runPendingTasks();
        byte[] a = frame("{\"t\":\"bye\"}");
        ChannelFuture w = ch.write(Unpooled.wrappedBuffer(a));
        ch.flush();
        // Nothing leaves on flush, because the frame waits for the timer.
        assertNull(ch.readOutbound(), "held for packing");
        ch.close();
        ByteBuf out = ch.readOutbound();
        assertNotNull(out, "the held frame is lost on close");
        // The write's future must succeed, not fail, when the close drains it.
        assertTrue(w.isSuccess(), String.valueOf(w.cause()));
        // header: id, channel, then 0 4 1 (the first bundle) and the raw deflate stream
        byte[] b = ByteBufUtil.getBytes(out);
        out.release();
        Inflater inf = new Inflater(true);
        // The header is 13 bytes: id 1, channel length 1, "crux:api" 8, then 0 4 1. Inflater(true)
        // reads a raw deflate stream with no zlib header.
        inf.setInput(b, 13, b.length - 13);
        byte[] raw = new byte[a.length + 1];
        inf.inflate(raw);
        // Inside the bundle the frame is preceded by its length. Here a is 21 bytes (10 of header
        // plus the 11-byte body), so the expected bytes are 21 followed by a.
        byte[] want = new byte[a.length + 1];
        want[0] = (byte) a.length;
        System.arraycopy(a, 0, want, 1, a.length);
        assertArrayEquals(want, raw);
    }
}
