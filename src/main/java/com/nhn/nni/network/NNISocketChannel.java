/*
 * Keeps one non-blocking NIO socket, to either the lookup server or the push server, in static
 * fields behind a lazily created singleton. connectNPushServer opens the channel, registers it
 * with a selector and encrypts the first packet into the AesBufferPool send buffer, but does not
 * write it. run, on its own thread, drives peekChannelEventLoop, which finishes the connect,
 * writes that buffered packet, then reads incoming bytes and hands each JSON packet assembled by
 * the buffer pool to the ReceivedPacket handler. Later requests go through sendRequestPacket,
 * which encrypts with AesPacket and then calls writeChannel. Each state change is reported as an
 * int code through fireNetworkStatusChanged.
 */
package com.nhn.nni.network;

import android.net.ConnectivityManager;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;
import com.nhn.nni.library.PermissionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NNISocketChannel implements Runnable{
	
	public interface NetworkStatusChanged {
		void onNetworkStatusChanged(int networkStatus);
	}
	
	public interface ReceivedPacket {
		void onReceivedPacket(JSONObject jsonPacket);
	}
	
	// singleton
	private static NNISocketChannel instance;
	
	/**
	 * Shared by the connect, send and loop threads; null means no open connection, and both
	 * closeNPushSocket and a failed writeChannel set the channel back to null.
	 */
	private static Selector channelSelector;
	private static SocketChannel npushSocketChannel;

	/**
	 * 0 means lookup server, 1 means push server; the event loop uses it to choose status 8 or 2
	 * once the connect completes.
	 */
	private static int connectServerType;
	private static int networkStatus;
	/**
	 * readChannel sets this to false on end of stream or an unconnected channel; the event loop
	 * then resets it to true and throws so that its catch closes the socket.
	 */
	private static boolean isConnect = true;
	
	private ReceivedPacket receivedPacketHandler;
	private NetworkStatusChanged networkStatusChangedHandler;

	private PermissionManager.WakeLockWrapper mWakeLock = null;
	
	private NNISocketChannel() { }
	
	public static NNISocketChannel getInstance() {

		// On first creation status 0 is fired before any handler can be registered, so at that
		// point it is only recorded in networkStatus.
		if( instance == null ) {
			instance = new NNISocketChannel();
			instance.fireNetworkStatusChanged(0);

			instance.mWakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
		}

		return instance;
	}
	
	public void setReceivedPacket(ReceivedPacket receivedPacket) {
		receivedPacketHandler = receivedPacket;
	}
	
	public void setNetworkStatusChanged(NetworkStatusChanged networkStatusChanged) {
		networkStatusChangedHandler = networkStatusChanged;
	}

	/**
	 * channel event를 모니터링 할수 있는 thread 동작.
	 */
	@Override
	public void run() {
		// An interrupt during the sleep or loop ends the thread with no status change; any other
		// exception closes the socket and fires status 4.
		try {
			// event loop 시작 전 잠시 대기
			Thread.sleep(500);
			peekChannelEventLoop(); 
		} catch (InterruptedException e) {
			
		} catch (Exception e) {
			Logger.e(e);
			try {
				closeNPushSocket();
			} catch (IOException e1) {
				Logger.e(e1);
			} catch (Exception e1) {
				Logger.e(e1);
			}
			fireNetworkStatusChanged(4);
		}
	}

	/**
	 * Lookup, Npush서버에 접속한다.
	 * @param serverType 0: Lookup, 1: NPush
	 * @param json 접속 후 전송할 packet
	 * @return 성공시 0, 실패시 -1
	 * @throws IOException
	 * @throws Exception
	 */
	public synchronized int connectNPushServer(int serverType, JSONObject json) throws IOException, Exception {

		// Stays -1 for an unknown server type, a null push host or any exception; becomes 0 only
		// when the first packet is queued.
		int result = -1;
		try
		{
			fireNetworkStatusChanged(5);

			connectServerType = serverType;
			
			// Socket을 IPv6 주소를 사용하지 않고 IPv4만 사용하도록 설정.
			System.setProperty("java.net.preferIPv6Addresses", "false");
			
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			// Emptied before connecting so that the send buffer written once the connect completes
			// holds this call's packet.
			bufferPool.clearBufferPool();
			InetSocketAddress inetAddr = null;
			
			switch (connectServerType) {
			case 0:
				{
					inetAddr = NNIConstant.getLookupServerHost();
					Logger.d(String.format("REQ_LOOKUP_CONNECT ip:%s, port:%d", inetAddr.getHostName(), inetAddr.getPort()));
				}
				break;
				
			case 1:
				{
					inetAddr = NNIConstant.getServerHost();
					// With no push host known, -1 is returned before any channel or selector is
					// opened; status stays at 5.
					if ( inetAddr == null ) {
						return result;
					}
					Logger.d(String.format("REQ_NPUSH_CONNECT ip:%s, port:%d", inetAddr.getHostName(), inetAddr.getPort()));
				}
				break;
				
			default:
				{
					return result;
				}
			}
	
			// The channel is registered before connect; in non-blocking mode connect returns at
			// once and peekChannelEventLoop completes it with finishConnect.
			channelSelector = Selector.open();
			npushSocketChannel = SocketChannel.open();
			npushSocketChannel.socket().setKeepAlive(true);
			npushSocketChannel.configureBlocking(false);
			npushSocketChannel.register(channelSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
			npushSocketChannel.connect(inetAddr);
			
			// Only encrypts and queues the packet; the write happens in the event loop when the
			// key becomes connectable.
			if(addBufferPool(json) == true) {
				result = 0;	
			}
		}
		catch (UnresolvedAddressException e) {	
			Logger.e(e);
			// DNS 이슈일때, null처리.
			closeNPushSocket();
			
			// An unresolvable host also drops both cached server addresses, after the socket is
			// closed; the result remains -1 and status -1 is fired.
			NNIConstant.nPushServerAddress = null;
			NNIConstant.lookupServerAddress = null;
			fireNetworkStatusChanged(-1);
		} catch (Exception e) {
			closeNPushSocket();
			Logger.e("connectNPushServer exception!!", e);
			fireNetworkStatusChanged(-1);
		}
	
		return result;
	}

	/**
	 * Can be called repeatedly: each step checks for null, and the AES key is invalidated first so
	 * a new connection must exchange a fresh one.
	 */
	public synchronized void closeNPushSocket() throws Exception {
		// channel이 닫히면 AesSecretKey 는 재사용 할수 없도록 Invalid 처리.
		AesPacket.getInstance().setAesSecretKey(false);
		
		// wifi일때 server address 초기화
		if ( NNINetworkController.getInstance().getCurrentNetworkInfo() == ConnectivityManager.TYPE_WIFI ) {
			NNIConstant.nPushServerAddress = null;
			NNIConstant.lookupServerAddress = null;
			Logger.d("NNINetworkController.getCurrentNetworkInfo() : WiFi, ServerAddress = null");
		}
		
		// socket close.
		if (npushSocketChannel != null) {
			Logger.d(NNISocketChannel.class.getSimpleName() + ".closeNPushSocket()");
			npushSocketChannel.close();
			npushSocketChannel = null;
		}
		// The selector is closed even when a failed write already closed the channel.
		if ( channelSelector != null ) {
			// wakeup lets a select() blocked in peekChannelEventLoop return so that loop can end
			// instead of waiting on a dead selector.
			channelSelector.wakeup();
			channelSelector.close();
		}
		channelSelector = null;
	}

	public void disconnectNPushServer() throws Exception {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".disconnectNPushServer() ConnectServerType : " + connectServerType);
		// Status 3 is fired before the socket is closed, so the handler sees it while the channel
		// still exists.
		fireNetworkStatusChanged(3);
		closeNPushSocket();
	}
	
	public void resetConnectNPushServer() throws IOException, Exception {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".resetConnectNPushServer()");
		closeNPushSocket();
		// Assigned directly, so the status handler is not notified of this reset.
		networkStatus = 0;
		try {
			// Builds the push connect packet and hands it to the controller; a JSON error is only
			// logged.
			NNIRequestApi.connectNPushServer();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public void refuseNPushServer() {
		
	}
	
	public void resetConnectLookupServer() throws Exception {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".resetConnectLookupServer()");
		closeNPushSocket();
		networkStatus = 0;
		try {
			NNIRequestApi.connectLookupServer();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public synchronized int sendRequestPacket(JSONObject json) throws IOException {
		// Only 0 or -2 are returned: -2 covers a packet that could not be queued, a missing or
		// unconnected channel and a failed write.
		int result = -2;
		
		// The packet is encrypted and queued before the connection check, so on a not yet
		// connected channel it still enters the send buffer.
		if( addBufferPool( json) == true ) {
			// channel Connected.
			if( npushSocketChannel != null && npushSocketChannel.isConnected() == true ) {
				Logger.i(NNISocketChannel.class.getSimpleName() + "[Send] sendRequestPacket() " + String.format("%s", json.toString()));
				AesBufferPool bufferPool = AesBufferPool.getInstance();
				// write to SocketChannel.
                if(writeChannel(bufferPool.getSendBuffer()) == true) {
                	result = 0;
                }
			}
		}
		return result;
	}

	/**
	 * selector queue를 모니터링 한다.
	 *
	 * @throws Exception
	 */
	public void peekChannelEventLoop() throws IOException, Exception {
		Logger.d("peekChannelEventLoop thread start "+ NNINetworkController.getInstance().isShutdown());
		// Ends on controller shutdown, a null selector or channel, a select count of 0, or any
		// exception.
		while ( (!NNINetworkController.getInstance().isShutdown()) ) {
            try {
                if (channelSelector == null || npushSocketChannel == null) {
                    Logger.d("peekChannelEventLoop thread end");
                    break;
                }

                // Blocks until a key is ready or wakeup is called; a wakeup with nothing ready
                // returns 0 and ends the loop.
                int selectCount = channelSelector.select();
                if (selectCount == 0) {
                    Logger.d("peekChannelEventLoop thread end by selectCount == 0");
                    break;
                }

                //active apiSocketChannel event loop
                Set keys = channelSelector.selectedKeys();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    // Removed from the selected set so the same event is not handled again after
                    // the next select.
                    it.remove();

                    if (key.isConnectable() && key.isValid()) {
                        //do finish connect
                        if (npushSocketChannel != null && npushSocketChannel.isConnectionPending()) {
                            // A failed connect throws here, which reaches the catch below: socket
                            // closed and status -1 fired.
                            npushSocketChannel.finishConnect();
                        }
                        // Clearing OP_CONNECT leaves only OP_READ, so later selects report only
                        // incoming data.
                        key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);

                        AesBufferPool bufferPool = AesBufferPool.getInstance();
                        // Sends the packet queued by connectNPushServer; the boolean result is
                        // ignored here.
                        writeChannel(bufferPool.getSendBuffer());

                        switch (connectServerType) {
                            case 0: {
                                fireNetworkStatusChanged(8);
                                Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_LOOKUP, REQ_LOOKUP_CONNECT");
                            }
                            break;

                            case 1: {
                                fireNetworkStatusChanged(2);
                                Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_NPUSH, REQ_NPUSH_CONNECT");
                            }
                            break;

                            default:
                                break;
                        }
                    }

                    // read 가능
                    if (key.isReadable() && key.isValid()) {

                        // The counter is raised before acquiring and lowered again when acquire
                        // returns false, so it only counts held locks.
                        NNIConstant.wakeLockRefCount.incrementAndGet();
                        if (!mWakeLock.acquire(1500)) {
                            NNIConstant.wakeLockRefCount.decrementAndGet();
                        }

                        routePackets();

                        if (isConnect == false) {
                            //do close Socket
                            Logger.d("npushSocketChennel.isConnected() : false, peekChannelEventLoop end");
                            isConnect = true;
                            // This empty exception exists only to reach the catch, which closes
                            // the socket and fires -1.
                            throw new Exception();
                        }
                    }
                }
            }
            catch(Exception e)
            {
        		closeNPushSocket();
        		Logger.e("peekChannelEventLoop exception", e);
        		fireNetworkStatusChanged(-1);
        		break;
            }
		}
	}
	
	/**
	 * Recv데이터를 모두 읽어두고 패킷단위로 파싱한후 핸들러를 필요한 처리를 한다.
	 * @throws IOException
	 */
	synchronized void routePackets( ) throws IOException {

		// 채널 read잘됐으면
		if (readChannel() == true) {
			// 해당 채널에 속한 모든 패킷들을 가져와서 처리한다.
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			// The pool turns the bytes gathered by readChannel into whole JSON packets;
			// receivedPacketHandler must be set before data arrives, as it is called without a
			// null check.
			List<JSONObject> responsePacketLists = bufferPool.getJsonPacketLists();

			if ( responsePacketLists != null ) {
				for(int i = 0 ; i < responsePacketLists.size(); i++) {
					JSONObject response = responsePacketLists.get(i);
					receivedPacketHandler.onReceivedPacket(response);
				}
			}
			// Cleared after dispatch so the same packets are not delivered again on the next read.
			bufferPool.removeAllPacketLists();
		}
	}
	
	/**
	 * channel에 메세지를 write한다.
	 * @param sendBuffer
	 * @return
	 * @throws IOException
	 */
	synchronized boolean writeChannel(byte[] sendBuffer) throws IOException {
		boolean result = true;
		
		// Returns false without writing when there is nothing to send or no channel.
		if( sendBuffer == null || npushSocketChannel == null) {
			result = false;
		}
		else {
			ByteBuffer buffer = ByteBuffer.wrap(sendBuffer);
			
			try {
				// Repeats because a non-blocking write may take only part of the buffer.
				while(buffer.hasRemaining()) {
					long writesize = npushSocketChannel.write(buffer);
					Logger.d( String.format("write size = %d", writesize) );
				}
			} catch (IOException e) {
				Logger.e(e);
				// On a write failure the channel is closed and nulled; the selector is left for
				// closeNPushSocket to close. Later sends see the null channel and return false.
				if (npushSocketChannel != null) {
					npushSocketChannel.close();
					npushSocketChannel = null;
				}
				result = false;
			} catch (Exception e) {
				if (npushSocketChannel != null) {
					npushSocketChannel.close();
					npushSocketChannel = null;
				}
				Logger.e(e);
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * channel로 부터 read한다.
	 * @return
	 * @throws IOException
	 */
	synchronized boolean readChannel( ) throws IOException {
		// True only when at least one chunk of bytes was read and passed to the pool.
		boolean result = false;
		if( npushSocketChannel == null )
			return result;
		
		AesBufferPool bufferPool = AesBufferPool.getInstance();
		// Read in 4096-byte chunks: with 10000 bytes waiting, chunks of 4096, 4096 and 1808 are
		// added, then read returns 0 and the loop stops.
		ByteBuffer receiveBuffer = ByteBuffer.allocate(4096);
		
		if( npushSocketChannel.isConnected() == false )
		{
			Logger.d( "NNISocketChannel.readChannel(): npushSocketChannel.isConnected() = false");			
			isConnect = false;
		}
		else {
			int recv_size = npushSocketChannel.read(receiveBuffer);
			switch(recv_size){
				// -1 is end of stream; isConnect false makes the event loop close the socket.
				case -1:
				{
					isConnect = false;
					Logger.i( String.format("NNISocketChannel.readChannel(): reason %d disconnected.", recv_size));
				}
				break;
				
				case 0:{	
				}
				break;
				
				default:{
					// 데이터 읽기.
					while( recv_size > 0 ){
						result = true;
						// After a read, position equals the number of bytes just placed in the
						// buffer.
						int copySize = receiveBuffer.position();
						byte[] buffer = new byte[copySize];
						
						receiveBuffer.flip();
						receiveBuffer.get(buffer);
						receiveBuffer.clear();
						bufferPool.addRecvBuffer(buffer);
						
						try {
							// If this read throws, the loop stops but chunks already added stay in
							// the pool and the result remains true.
							recv_size  = npushSocketChannel.read(receiveBuffer);
						} catch (Exception e) {
							Logger.e("NNISocketChannel.readChannel(): readchannel failed!!", e);
							break;
						}
					}
				}
				break;
			}
		}
		
		return result;
	}

	/**
	 * 전송할 메세지를 packetbuffer에 넣는다.
	 * @param packet
	 * @return
	 * @throws IOException
	 */
	synchronized boolean addBufferPool(JSONObject packet) throws IOException {
		boolean result = false;
		// A null channel or packet returns false, so nothing is queued while disconnected.
		if( npushSocketChannel == null || packet == null ) {
			return result;
		}
		
		byte[] bytePacket = JsonTranslator.toBytes(packet);
		if(bytePacket != null) {
			result = addBufferPool(bytePacket);	
		}
		return result;
	}

	/*
	 * 전송할 바이트로 암호화 패킷을 생성한다.
	 */
	synchronized boolean addBufferPool(byte[] packetBuffer) throws IOException {
		
		AesPacket aesPacket = AesPacket.getInstance();
		// The bytes are encrypted into a packet by AesPacket, then appended to the pool's send
		// buffer; this overload always returns true.
		aesPacket.createPacket(packetBuffer);
		byte[] sendPacket =  aesPacket.getPacketBytes();
		
		// 암호화 된 패킷을 버퍼풀에 적재한다.
		AesBufferPool bufferPool = AesBufferPool.getInstance();
		bufferPool.addSendBuffer(sendPacket);
		return true;
	}
	
	public int getCurrentNetworkStatus() {
		// Holds the last fired code, or 0 after a reset that skipped notification.
		return networkStatus;
	}
	
	public void setCurrentNetworkStatus( int status ) {
		// Unlike the direct assignment in the reset methods, this path notifies the handler.
		fireNetworkStatusChanged(status);
	}
	
	void fireNetworkStatusChanged(int status) {
		// Stored before the handler call, so the status is recorded even while no handler is
		// registered.
		networkStatus = status;
		Logger.d("fireNetworkStatusChanged = " + networkStatus);
		if(networkStatusChangedHandler != null){
			networkStatusChangedHandler.onNetworkStatusChanged(networkStatus);
		}
	}

}
