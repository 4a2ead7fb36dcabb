/*
 * Outgoing bytes are buffered until they are drained. Incoming bytes are cut into fixed RSA-sized
 * blocks, and each block is decrypted with the shared RsaCrypto key pair, parsed to JSON and
 * queued in arrival order. One lazily created instance holds both byte streams and the JSON queue.
 * RsaCrypto.createKey must run before blocks arrive; otherwise decryption throws and the block is
 * dropped.
 */
package com.nhn.nni.library;

import com.nhn.nni.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RsaBufferPool {
	/** One block of RsaCrypto's key. */
	private static final int RSA_BLOCK_SIZE = RsaCrypto.RSA_KEY_SIZE / 8;
	private static RsaBufferPool instance = null;
	
	private ByteArrayOutputStream sendBufferStream;
	private ByteArrayOutputStream recvBufferStream;
	private List<JSONObject> jsonPackets;
	
	public static RsaBufferPool getInstance() {
		if (instance == null) {
			instance = new RsaBufferPool();
			
			instance.sendBufferStream = new ByteArrayOutputStream();
			instance.recvBufferStream = new ByteArrayOutputStream();
			
			instance.jsonPackets = new ArrayList<JSONObject>();
		}
		
		return instance;
	}

	private RsaBufferPool() {
	}
	
	/**
	 * Resets both byte streams but keeps any queued JSON packets, which only removeAllPacketLists
	 * empties.
	 */
	public void clearBufferPool() throws IOException {
		sendBufferStream.reset();
		recvBufferStream.reset();
	}

	public void addSendBuffer(byte[] srcBytes) throws IOException {
		sendBufferStream.write(srcBytes);
	}

	/**
	 * Drains the send stream, so a second call with no new writes in between returns an empty
	 * array.
	 */
	public byte[] getSendBuffer() {
		byte[] buffer = sendBufferStream.toByteArray();

		sendBufferStream.reset();

		return buffer;
	}	

	public byte[] getRecvBuffer() {
		return recvBufferStream.toByteArray();
	}	

	/**
	 * Each whole RSA block buffered is taken as one packet; a partial block stays buffered until
	 * the rest of it arrives.
	 */
	public void addRecvBuffer(byte[] srcBytes) throws IOException {
		recvBufferStream.write(srcBytes);
		byte[] recvBytes = getRecvBuffer();
		
		// Example: with 600 buffered bytes the loop runs twice, passing bytes 0–255 and then
		// 256–511 to restructPacket, and leaves 88 bytes waiting for more input.
		while(recvBytes.length >= RSA_BLOCK_SIZE) {
			ByteBuffer packetBuffer;
			packetBuffer = ByteBuffer.wrap(recvBytes, 0, recvBytes.length);
			byte[] packetStream = new byte[RSA_BLOCK_SIZE];
			packetBuffer.get(packetStream);
			
			restructPacket(packetStream);
			// The stream is rebuilt from the bytes after the first block, because
			// ByteArrayOutputStream cannot drop bytes from its front.
			recvBufferStream.reset();
			recvBufferStream.write(recvBytes, RSA_BLOCK_SIZE, recvBytes.length - RSA_BLOCK_SIZE);
			recvBytes = getRecvBuffer();
		}
	}
	
	/**
	 * A decryption or parse failure is only logged, so that block is discarded and nothing is
	 * queued for it.
	 */
	private void restructPacket(byte[] packet) {
		try {
			RsaCrypto rsaCrypto = RsaCrypto.getInstance();
			byte[] destJsonBytes = rsaCrypto.decrypt(packet);
			
			if(destJsonBytes != null) {
				JSONObject recvJson = JsonTranslator.toJson(destJsonBytes);
				
				pushJsonPackets(recvJson);
				Logger.i(getClass().getSimpleName() + ".restruckPacket()");
			}
		} catch (Exception ex) {
			Logger.d(ex.toString());
		}
	}	
	
	public void pushJsonPackets(JSONObject json) {
		jsonPackets.add(json);
	}
	
	public JSONObject popJsonPackets() {
		JSONObject object;
		if(jsonPackets.size() == 0) {
			object = null;
		} else {
			object = jsonPackets.get(0);
			jsonPackets.remove(0);
		}
		return object;
	}
	
	/**
	 * Returns the live queue, not a copy, and reports an empty queue as null rather than an empty
	 * list.
	 */
	public List<JSONObject> getJsonPacketLists() {
		List<JSONObject> jsonObjectList;
		if(jsonPackets.size() == 0) {
			jsonObjectList = null;
		} else {
			jsonObjectList = jsonPackets;
		}
		return jsonObjectList;
	}
	
	public void removeAllPacketLists() {
		jsonPackets.clear();
	}	
}
