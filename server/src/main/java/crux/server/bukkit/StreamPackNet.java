package crux.server.bukkit;

import crux.server.core.StreamPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Cross-packet stream pack: an outbound pipeline handler that holds small
 * frames (under 1024 bytes) once the pack has learned its packet id, and
 * ships them together as one packed frame -- on flush (3 ms later, on the
 * channel's event loop) or once 128 KiB are pending.
 * <p>
 * Larger frames drain the pending ones first, so order is kept. If packing
 * fails, the handler turns itself off and writes the held frames unpacked.
 */
final class StreamPackNet extends ChannelOutboundHandlerAdapter {
	static final String NAME = "crux_zs";

	private final StreamPack pack = new StreamPack();
	private final List<byte[]> pend = new ArrayList<>();
	private final List<ChannelPromise> promises = new ArrayList<>();
	private int pendBytes;
	private boolean scheduled, off;

	/** Install before crux_cc_bytes if present, else before the encoder; idempotent, runs on the event loop. */
	static void install(Channel ch) {
		if (ch == null || !ch.isOpen()) return;
		// Pipeline changes run on the channel's event loop, as do write and flush, so the
		// handler's fields need no locking.
		ch.eventLoop().execute(() -> {
			try {
				ChannelPipeline pl = ch.pipeline();
				if (pl.get(NAME) != null) return;
				if (pl.get("encoder") == null) return;   // not a standard init: skip
				// Placed ahead of crux_cc_bytes, so that handler sees the packed frames.
				pl.addBefore(pl.get("crux_cc_bytes") != null ? "crux_cc_bytes" : "encoder", NAME, new StreamPackNet());
			} catch (RuntimeException e) { StreamPack.warn(e); }
		});
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		// Once off, pass everything through.
		if (off || !(msg instanceof ByteBuf b)) { ctx.write(msg, promise); return; }
		int n = b.readableBytes();
		// Until the id is learned, each frame's first 16 bytes at most are offered to learn.
		if (pack.pid < 0 && n > 0) {
			byte[] h = new byte[Math.min(n, 16)];
			b.getBytes(b.readerIndex(), h);
			// Untouched buffer: the next handler can still read it.
			pack.learn(h, 0, h.length);
		}
		if (pack.pid >= 0 && n != 0 && n < StreamPack.SMALL) {
			byte[] a = new byte[n];
			b.getBytes(b.readerIndex(), a);
			// The bytes are copied, so the buffer is released here. The promise is held until the
			// packed write completes.
			b.release();
			pend.add(a);
			promises.add(promise);
			pendBytes += n;
			// At 131072 bytes (128 KiB), the pending frames are packed right away without waiting
			// for a flush.
			if (pendBytes >= StreamPack.MAX_BUNDLE) drain(ctx);
			return;
		}
		// Not packable (id not learned yet, empty or large frame): send pending frames first to keep order.
		drain(ctx);
		ctx.write(msg, promise);
	}

	@Override
	public void flush(ChannelHandlerContext ctx) throws Exception {
		if (pend.isEmpty()) {
			ctx.flush();
			return;
		}
		// Drain a few ms later so frames written close together share one packed chunk.
		if (scheduled)
			return;
		// Only one timer at a time. Flushes within the 3 ms window are absorbed by the pending
		// one.
		scheduled = true;
		ctx.executor().schedule(() -> {
			scheduled = false;
			if (!ctx.channel().isActive()) {
				dropPending();              // channel gone: fail the held promises instead of leaving them pending
				return;
			}
			drain(ctx);
			ctx.flush();
		}, 3, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		// Pending frames are written and flushed before the pack is ended and the channel closes.
		drain(ctx);
		ctx.flush();
		pack.end();
		ctx.close(promise);
	}

	private void dropPending() {
		for (ChannelPromise p : promises)
			if (!p.isVoid()) p.tryFailure(new ClosedChannelException());
		pend.clear();
		promises.clear();
		pendBytes = 0;
	}

	private void drain(ChannelHandlerContext ctx) {
		if (pend.isEmpty()) return;
		// Copied and cleared first, so a write made during packing cannot see or resend these
		// frames.
		List<byte[]> ps = new ArrayList<>(pend);
		List<ChannelPromise> pr = new ArrayList<>(promises);
		pend.clear();
		promises.clear();
		pendBytes = 0;
		byte[] out;
		try {
			out = pack.pack(ps);
		} catch (RuntimeException e) {
			StreamPack.warn(e);
			off = true;   // pass-through from now on; the held frames go out unpacked
			for (int i = 0; i < ps.size(); i++)
				ctx.write(ctx.alloc().buffer(ps.get(i).length).writeBytes(ps.get(i)), pr.get(i));
			return;
		}
		// Complete the held promises with the packed write's result.
		ChannelFuture w = ctx.write(ctx.alloc().buffer(out.length).writeBytes(out));
		w.addListener(f -> {
			for (ChannelPromise p : pr)
				if (f.isSuccess()) p.trySuccess();
				else p.tryFailure(f.cause());
		});
	}
}
