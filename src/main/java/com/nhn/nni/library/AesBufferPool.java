package com.nhn.nni.library;

import com.nhn.nni.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The connection's byte streams: frames waiting to be sent, and bytes received, from which whole
 * frames (see {@link AesPacket}) are cut and opened into packets, however the reads split them.
 */
public final class AesBufferPool {

	/**
	 * One pool per process, shared by the connection's threads. Every method synchronizes on it.
	 */
	private static final AesBufferPool sInstance = new AesBufferPool();

	private final ByteArrayOutputStream mSend = new ByteArrayOutputStream();
	private byte[] mRecv = new byte[0];
	private final List<JSONObject> mPackets = new ArrayList<>();

	private AesBufferPool() {
	}

	public static AesBufferPool getInstance() {
		return sInstance;
	}

	public synchronized void clearBufferPool() {
		mSend.reset();
		// Dropping a partial frame too, so a new connection doesn't start reading mid-frame.
		mRecv = new byte[0];
		mPackets.clear();
	}

	public synchronized void addSendBuffer(byte[] frame) {
		mSend.write(frame, 0, frame.length);
	}

	/** Everything waiting to be sent, which is no longer waiting; null when nothing is. */
	public synchronized byte[] getSendBuffer() {
		if (mSend.size() == 0) {
			return null;
		}
		byte[] all = mSend.toByteArray();
		mSend.reset();
		return all;
	}

	/** Adds received bytes, and opens every frame they complete. */
	public synchronized void addRecvBuffer(byte[] bytes) throws IOException {
		// The partial frame left by earlier reads comes first, so a frame split across reads is
		// joined.
		byte[] recv = Arrays.copyOf(mRecv, mRecv.length + bytes.length);
		System.arraycopy(bytes, 0, recv, mRecv.length, bytes.length);
		int offset = 0;
		// The length and the flag byte must both be present before either is read.
		while (recv.length - offset >= AesPacket.HEADER_SIZE) {
			int length = ByteBuffer.wrap(recv, offset, 4).getInt();
			// The length counts the flag byte, so it is at least 1. A smaller value means the
			// stream is out of step, and reading can't go on.
			if (length < 1) {
				throw new IOException("bad frame length " + length);
			}
			// Wait for more bytes; the incomplete frame stays in mRecv.
			if (recv.length - offset - 4 < length) {
				break;
			}
			byte flag = recv[offset + 4];
			// For example, length 21 at offset 0: the flag is at 4, the body is bytes 5 to 24, and
			// the next frame starts at 25.
			byte[] body = Arrays.copyOfRange(recv, offset + AesPacket.HEADER_SIZE, offset + 4 + length);
			offset += 4 + length;
			// A frame that can't be opened, or isn't JSON, is dropped, and the frames after it are
			// still read.
			try {
				JSONObject packet = JsonTranslator.toJson(AesPacket.open(flag, body, AesPacket.getInstance().getKey()));
				if (packet != null) {
					mPackets.add(packet);
				}
			} catch (GeneralSecurityException e) {
				Logger.e("packet can't be opened", e);
			}
		}
		// Only the unconsumed tail is kept.
		mRecv = Arrays.copyOfRange(recv, offset, recv.length);
	}

	/** The packets opened so far, or null when there are none. */
	public synchronized List<JSONObject> getJsonPacketLists() {
		// A copy, so callers can iterate while packets keep arriving.
		return mPackets.isEmpty() ? null : new ArrayList<>(mPackets);
	}

	public synchronized void removeAllPacketLists() {
		mPackets.clear();
	}
}
