/*
 * Runs a client for the SOTP protocol over one connected UDP DatagramChannel. run() opens the
 * channel, starts the worker pools and four background loops (send queue, CALL timeouts, duplicate
 * cleanup, heartbeat), then reads datagrams and hands each copy to a ReceiveDataDeal on the pool.
 * send() only queues: SendDataDeal writes packets in order, holds CALL packets until an OPEN or
 * ACTIVE reply has set the session id, and starts a RewireRunnable for packets that ask for an
 * ACK. Received packets are parsed into a Response, acknowledged, deduplicated, matched against
 * pending ACKs and CALLs, and passed to the ClientCallBack. The session ids, the session key,
 * isOpen and networkFlag are shared by all these threads; registerCallback must come before run(),
 * because several paths call the callback without a null check.
 */
package net.galvelix.sotp.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.entity.Ua;
import net.galvelix.utils.AESEncrypt;
import net.galvelix.utils.ByteUtils;
import net.galvelix.utils.CallBackUtilsSotp;
import net.galvelix.utils.Log;
import net.galvelix.utils.RSAEncrypt;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <p> SotpClient.
 */
public class Client implements Runnable {
	
	/**
	 * Set true when run() starts; every loop polls it and ends once close() or a failed channel
	 * sets it false.
	 */
	private volatile boolean isOpen = false;
	/**
	 * Twenty threads that parse received datagrams; created by startThreadPool and set back to
	 * null by closeThreadPool.
	 */
	private ExecutorService threadPool;
	/**
	 * Runs one RewireRunnable for each first send of a packet whose nack is 1.
	 */
	private ExecutorService rewireDataThreadPool;

	private DatagramChannel channel;
	/**
	 * 65507 is the largest UDP payload over IPv4 (65535 minus the 20-byte IP header and the 8-byte
	 * UDP header).
	 */
	private int size = 65507; //读取数据
	
	/**
	 * Reused for every read and cleared after each one, so the received bytes are copied out
	 * before the hand-off.
	 */
	private ByteBuffer buffer;
	
	//sotp相关操作
	private RepeatDataManager repeatDataManager = new RepeatDataManager();
	/**
	 * Holds packets sent with nack 1, keyed by seq, until their ACK arrives or the resends run
	 * out.
	 */
	private RewireDataManager rewireDataManager = new RewireDataManager();

	/**
	 * Send queue; SendDataDeal takes the first element and removes it after the write.
	 */
	private Vector<SendData> sendDatas = new Vector<SendData>();
	/**
	 * CALL packets waiting for their reply, keyed by the callback key; removed by the matching
	 * reply or by OverTimeRunnable.
	 */
	private ConcurrentHashMap<String, SendData> sendDatasOverTime = new ConcurrentHashMap<String, SendData>(); //超时后回调使用
	
	private ClientCallBack callback;
	private boolean isEncrypt = false;
	
	private InetAddress ip;
	private int port;

	/**
	 * False after a loss has been reported; the next successful write or received datagram sets it
	 * true and calls network(), so each recovery is reported once.
	 */
	private boolean networkFlag = true;

	/**
	 * Set by OPEN and ACTIVE replies; while null, queued CALL packets are held back.
	 */
	protected String sessionCallIdCur = null;
	protected String sessionIdCur = null;
	protected RSAEncrypt rsaEncrypt = new RSAEncrypt();

	// 连续异常次数
	private int noNetworkNumTemp;
	// 首次异常的时间
	private long noNetworkTime;

	/**
	 * AES key taken from the OPEN reply when encryption is on; used to encrypt outgoing CALLs and
	 * decrypt incoming ones.
	 */
	private String ssl_pwd;
	
	public RSAEncrypt getRsaEncrypt() {
		return rsaEncrypt;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	/**
	 * <p>
	 * 设置读取数据大小
	 * 
	 * @param size
	 */
	public void setSize(int size) {
		// Only read when run() allocates the buffer, so it must be set before run().
		this.size = size;
	}
	
	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/** Whether the open connection still waits for the reply to a CALL. */
	public boolean isWaiting() {
		return isOpen && !sendDatasOverTime.isEmpty();
	}

	/**
	 * Resets the duplicate and resend bookkeeping; the send queue and pending CALLs are left as
	 * they are.
	 */
	public void clearAll() {
		repeatDataManager.clear();
		rewireDataManager.clear();
	}

	public Client(InetAddress ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void registerCallback(ClientCallBack callback) {
		this.callback = callback;
	}

	/**
	 * Returns null after reporting noNetwork when the address is null or opening fails, and run()
	 * then stops. Connecting fixes the peer, so reads and writes need no address and only that
	 * peer's datagrams are received.
	 */
	private DatagramChannel createDatagramChannel(InetAddress ip, int port) {
		try {
			if(ip == null) {
				Log.err("域名地址无法解析！");
				networkFlag = false;
				callback.noNetwork();
				return null;
			}

			DatagramChannel channel = DatagramChannel.open();
			channel.configureBlocking(true);
			Log.debug(Log.API_INFO, "开始建立服务器通道连接:" + ip + ":" + port);
			channel.connect(new InetSocketAddress(ip, port));
			Log.debug(Log.API_INFO, "服务器通道连接建立成功！");
			return channel;
		} catch (Exception e) {
			Log.err("本地网络设备运行异常！");
			networkFlag = false;
			callback.noNetwork();
			return null;
		}
	}
	
	public void close() {
		clearAll();
		try {
			isOpen = false;
			// Closing the channel also ends a read blocked in run(), which sees isOpen false and
			// leaves its loop.
			channel.close();
		} catch (Exception e) {
			Log.err("关闭Client:" + e.getMessage());
		}
	}

	public void startThreadPool(){
		threadPool = Executors.newFixedThreadPool(20);
		rewireDataThreadPool = Executors.newCachedThreadPool();
	}

	/**
	 * shutdown() accepts no new tasks but lets running ones finish; both pools are then polled
	 * once a second until terminated.
	 */
	public boolean closeThreadPool(){
		if(threadPool == null || rewireDataThreadPool == null){
			return true;
		}
		threadPool.shutdown();
		rewireDataThreadPool.shutdown();
		while (threadPool != null && !threadPool.isTerminated()) {
			try{
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (rewireDataThreadPool != null && !rewireDataThreadPool.isTerminated()) {
			try{
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		threadPool = null;
		rewireDataThreadPool = null;

		return true;
	}

	@Override
	public void run() {
		this.isOpen = true;
		buffer = ByteBuffer.allocate(size);

		//建立通道
		channel = createDatagramChannel(ip, port);
		if(channel == null){
			isOpen = false;
			return;
		}

		startThreadPool();

		// Each of the four endless loops needs its own thread, hence a pool of exactly four.
		ExecutorService loops = Executors.newFixedThreadPool(4);
		loops.execute(new SendDataDeal());
		//超时包检测
		loops.execute(new OverTimeRunnable()); 
		//去除重复包
		loops.execute(new RepeatDataDeal());
		//心跳维持session
		loops.execute(new ActiveSessionRunnable());
		// The four loops still run; their threads end when the loops see isOpen false.
		loops.shutdown();
		// Shadows the field; holds the byte count of the last read.
		int size = 0;

		while (isOpen) {
			try {
				// Blocking mode: waits until a datagram arrives or the channel is closed.
				size = channel.read(buffer);
			} catch (Exception e) {
				Log.err("接收数据出现错误！");

				// The 10-second window is timed from the failure that finds the counter at 0. The
				// check runs when a failure finds the counter at 5 and sets it back to 0. Successful
				// reads do not reset the counter.
				if (noNetworkNumTemp == 0) {
					noNetworkTime = System.currentTimeMillis();
				}
				// Example with reads that fail at once: failures 1 to 5 raise the counter from 0
				// to 5, each followed by a 1 s sleep, so the sixth failure comes about 5 s after
				// the first, within 10 s, and noNetwork fires.
				if(noNetworkNumTemp == 5){
					// 5次异常发生在10秒内则提示网络异常
					if (System.currentTimeMillis() - noNetworkTime <= 10000) {
						Log.err("连接出现错误！");
						networkFlag = false;
						callback.noNetwork();
					}
					noNetworkNumTemp = 0;
				}else{
					noNetworkNumTemp++;
				}
				// 异常时休息一秒再继续
				sleep(1000);
				continue;
			}
			try {
				if (size > 0) {
					// flip() limits the copy to the bytes just read; the parsing thread gets its
					// own array while the buffer is reused.
					buffer.flip();
					byte[] bytes = new byte[buffer.remaining()];
					buffer.get(bytes, 0, bytes.length);
					threadPool.execute(new ReceiveDataDeal(bytes));
				}
			} catch (Exception e) {
				Log.err(e.getMessage());
			} finally {
				// Cleared in finally so a failed hand-off still leaves the buffer ready for the
				// next read.
				buffer.clear();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		//关闭线程池
		closeThreadPool();

		Log.debug(Log.API_INFO, ip + ":" + port + " Client close");
	}
	
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Log.err("休眠InterruptedException：" + ex.getMessage());
		}
	}
	
	/**
	 * Resends from RewireRunnable pass through here too, which refreshes the send time of the same
	 * object and so restarts its CALL timeout.
	 */
	public void send(SendData data) {
		sendDatas.add(data);
		data.setSendTime(System.currentTimeMillis());
		if(SOTPConstants.CALL.equals(data.getHeadType())){
			sendDatasOverTime.put(CallBackUtilsSotp.getCallBackKey(data), data);
		}
	}


	private void receiveData(Response res){
		// ACK replies need no action here; acceptACK has already cleared the resend entry.
		if(SOTPConstants.ACK.equals(res.getHeadType())){
			
		}else{
			if(callback == null){
				return;
			}
			if(SOTPConstants.OPEN.equals(res.getHeadType())) {
				// With encryption on, the session key comes in SD, encrypted with this client's
				// RSA public key. It is set before the ids, which release the queued CALLs.
				if (isEncrypt) {
					try {
						ssl_pwd = new String(rsaEncrypt.decrypt(rsaEncrypt.getPrivateKey(), res.getSd()));
					} catch (Exception e) {
						Log.err("rsa私钥解析出错");
					}
				}
				sessionCallIdCur = res.getParam(SOTPConstants.CID);
				sessionIdCur = res.getParam(SOTPConstants.SID);

			}else if(SOTPConstants.ACTIVE.equals(res.getHeadType())) {
				sessionCallIdCur = res.getParam(SOTPConstants.CID);
				sessionIdCur = res.getParam(SOTPConstants.SID);
				// On either code the ids just stored are cleared with the key, and the callback
				// decides how to reopen the session.
				if (res.getCode() == -103 || res.getCode() == -102) {
					sessionCallIdCur = null;
					sessionIdCur = null;
					ssl_pwd = null;
					callback.detectInvaildSessionAndReopen(res);
				}
			}else if(SOTPConstants.CLOSE.equals(res.getHeadType())) {
				sessionCallIdCur = null;
				sessionIdCur = null;
				ssl_pwd = null;
				// The session ends with the connection: close() stops every loop.
				close();
			}
			else if(SOTPConstants.CALL.equals(res.getHeadType())){
				//清除超时包
				String callKey = CallBackUtilsSotp.getCallBackKey(res);
				// Removing the entry first keeps OverTimeRunnable from also reporting this CALL; a
				// code of 0 or more goes to receive, a negative one to onError.
				if(callKey != null){
					sendDatasOverTime.remove(callKey);
				}
				if (res.getCode() >= 0) {
					callback.receive(res);
				} else {
					callback.onError(res);
				}
			}
		}
	}

	public String getSessionCallIdCur() {
		return sessionCallIdCur;
	}

	public String getSessionIdCur() {
		return sessionIdCur;
	}

	/**
	 * Parses and dispatches one received datagram on a pool thread.
	 */
	public class ReceiveDataDeal implements Runnable{
		protected Response response = null;
		private byte [] data;
		
		public ReceiveDataDeal(byte [] data){
			this.data = data;
		}

		/**
		 * Clamps a declared block length to the bytes left after offset; a negative length gives
		 * 0. Example: length 100, offset 40, total 90 gives min(100, 50) = 50; offset 95 gives 0.
		 */
		private int boundedLength(int length, int offset, int total){
			if(length < 0){
				return 0;
			}
			return Math.min(length, Math.max(0, total - offset));
		}

		/**
		 * Returns non-CALL packets and CALLs without an SD line unchanged. nextIndex is the offset
		 * just past the current line and its newline. Example: a 6-byte first line and a 6-byte SD
		 * line give nextIndex 14, so the block starts at byte 14 and the kept prefix is bytes 0 to
		 * 7 (14 - 6 - 1).
		 */
		public byte[] getEncryptData(byte[] data){
			List<byte[]> lineDatas = ByteUtils.split(data, SOTPConstants.ENTER);
			int nextIndex = 0;
			for (int index = 0;index<lineDatas.size();index++) {
				byte [] lineData = lineDatas.get(index);
				nextIndex += (lineData.length+1);
				if(index == 0){
					List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
					//如果不是CALL包就不解密
					if (!ByteUtils.startWith(topLines.get(0), SOTPConstants.CALL)){
						return data;
					}
				}else if(ByteUtils.startWith(lineData, SOTPConstants.SD)){
					// The length digits start two bytes after the SD name.
					int sdlen = boundedLength(Integer.valueOf(new String(ArrayUtils.subarray(lineData,SOTPConstants.SD.length+2,lineData.length))), nextIndex, data.length);
					byte [] value = ArrayUtils.subarray(data, nextIndex, nextIndex+sdlen);
					// The clear lines before the SD line, then the decrypted lines in place of the block.
					return ByteUtils.addBytes(ArrayUtils.subarray(data, 0, nextIndex-lineData.length-1),AESEncrypt.decrypt(value,ssl_pwd));
				}

			}
			return data;
		}

		/**
		 * The first line gives head type, version and an optional code; SD, PV and AT lines are
		 * each followed by a raw block of declared length that may contain newline bytes, so the
		 * split lines covering that block are skipped.
		 */
		public Response getResponse(byte[] data){

			if(isEncrypt){
				data = getEncryptData(data);
			}
			Response response = new Response();
			if(data == null) {
				return response;
			}
			int nextIndex = 0;
			int num;
			List<byte[]> lineDatas = ByteUtils.split(data, SOTPConstants.ENTER);
			for (int index = 0;index<lineDatas.size();index++) {
				byte [] lineData = lineDatas.get(index);
				nextIndex += (lineData.length+1);
				if(index == 0){
					List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
					response.setHeadType(new String(topLines.get(0)));
					response.setHeadVersion(new String(topLines.get(1)));
					if(topLines.size() > 2){//登录包1：0时无2
						response.setCode(Integer.valueOf(new String(topLines.get(2))));
					}
				}else if(ByteUtils.startWith(lineData, SOTPConstants.NACK)){
					response.setNack(Integer.valueOf(new String(ArrayUtils.subarray(lineData,SOTPConstants.NACK.length+2,lineData.length))));
				}else if(ByteUtils.startWith(lineData, SOTPConstants.SD)){
					int sdlen = boundedLength(Integer.valueOf(new String(ArrayUtils.subarray(lineData,SOTPConstants.SD.length+2,lineData.length))), nextIndex, data.length);
					byte [] value = ArrayUtils.subarray(data, nextIndex, nextIndex+sdlen);
					if(sdlen >= 0){
						num = 0;
						int length = 0;
						// Counts the following split lines until their lengths plus newlines
						// exceed the block. Example: block 10, lines of 4 and 5 bytes give 5 then
						// 11 > 10, so both are skipped.
						for (int j = index+1;j<lineDatas.size();j++) {
							byte [] ldata = lineDatas.get(j);
							length += (ldata.length+1);
							num++;
							if(length > sdlen)
								break;
						}
						index+=num;
					}
					// Moves past the block and the newline after it.
					nextIndex = nextIndex+sdlen+1;
					response.setSd(value);
				}else if(ByteUtils.startWith(lineData, SOTPConstants.SEQ)){
					response.setSeq(Integer.valueOf(new String(ArrayUtils.subarray(lineData,SOTPConstants.SEQ.length+2,lineData.length))));
				}else if(ByteUtils.startWith(lineData, SOTPConstants.PV)){
					// A PV line carries the name, type (PT) and length (PL) fields separated by
					// semicolons; the value block is converted by type, and an unknown type adds
					// no parameter.
					List<byte[]> pvlines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					byte [] pvName = null;
					byte [] pt = null;
					int pl = 0;
					for (int j = 0;j<pvlines.size();j++) {
						byte [] pvdata = pvlines.get(j);
						if(ByteUtils.startWith(pvdata, SOTPConstants.PV)){
							pvName = ArrayUtils.subarray(pvdata, 4, pvdata.length);
						}else if(ByteUtils.startWith(pvdata, PvParam.PT_FORM)){
							pt = ArrayUtils.subarray(pvdata, 3, pvdata.length);
						}else if(ByteUtils.startWith(pvdata, PvParam.PL_FORM)){
							pl = Integer.valueOf(new String(ArrayUtils.subarray(pvdata, 3, pvdata.length)));
						}
					}
					pl = boundedLength(pl, nextIndex, data.length);
					byte [] value = ArrayUtils.subarray(data, nextIndex, nextIndex+pl);
					if(pl >= 0){
						num = 0;
						int length = 0;
						for (int j = index+1;j<lineDatas.size();j++) {
							byte [] ldata = lineDatas.get(j);
							length += (ldata.length+1);
							num++;
							if(length > pl)
								break;
						}
						index+=num;
					}
					nextIndex = nextIndex+pl+1;
					if(Arrays.equals(pt, PvParam.TYPE_DOUBLE)){
						response.addPv(new PvParam(pvName,Double.valueOf(new String(value))));
					}else if(Arrays.equals(pt, PvParam.TYPE_INT)){
						response.addPv(new PvParam(pvName,Integer.valueOf(new String(value))));
					}else if(Arrays.equals(pt, PvParam.TYPE_FLOAT)){
						response.addPv(new PvParam(pvName,Float.valueOf(new String(value))));
					}else if(Arrays.equals(pt, PvParam.TYPE_BIGINT)){
						response.addPv(new PvParam(pvName,Long.valueOf(new String(value))));
					}else if(Arrays.equals(pt, PvParam.TYPE_STREAM)){
						response.addPv(new PvParam(pvName,value));
					}else if(Arrays.equals(pt, PvParam.TYPE_STRING)){
						// Only STRING values are decoded as UTF-8; the numeric and boolean values
						// use the platform default charset.
						String utf8Value = "";
						try {
							utf8Value = new String(value, "UTF-8");
						}
						catch (UnsupportedEncodingException e){}
						response.addPv(new PvParam(pvName,utf8Value));
					}else if(Arrays.equals(pt, PvParam.TYPE_BOOLEAN)){
						response.addPv(new PvParam(pvName,Boolean.valueOf(new String(value))));
					}
				}else if(ByteUtils.startWith(lineData, SOTPConstants.AT)){
					// An AT line describes an attached file; its AL-length block becomes the file
					// content.
					List<byte[]> atlines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					String atName = null;
					int at = 0;
					int ai = 0;
					int al = 0;
					for (int j = 0;j<atlines.size();j++) {
						byte [] atdata = atlines.get(j);
						if(ByteUtils.startWith(atdata, SOTPConstants.AT)){
							atName = new String(Arrays.copyOfRange(atdata, 4, atdata.length));
						}else if(ByteUtils.startWith(atdata, AtFile.AT_FORM)){
							at = Integer.valueOf(new String(Arrays.copyOfRange(atdata, 3, atdata.length)));
						}else if(ByteUtils.startWith(atdata, AtFile.AI_FORM)){
							ai = Integer.valueOf(new String(Arrays.copyOfRange(atdata, 3, atdata.length)));
						}else if(ByteUtils.startWith(atdata, AtFile.AL_FORM)){
							al = Integer.valueOf(new String(Arrays.copyOfRange(atdata, 3, atdata.length)));
						}
					}
					al = boundedLength(al, nextIndex, data.length);
					byte [] value = ArrayUtils.subarray(data, nextIndex, nextIndex+al);
					if(al >= 0){
						num = 0;
						int length = 0;
						for (int j = index+1;j<lineDatas.size();j++) {
							byte [] ldata = lineDatas.get(j);
							length += (ldata.length+1);
							num++;
							if(length > al)
								break;
						}
						index+=num;
					}
					nextIndex = nextIndex+al+1;
					response.setFile(new AtFile(atName,at,al,ai,value));
				}else if(ByteUtils.startWith(lineData, SOTPConstants.UA)){
					// The first field holds the account after a 4-byte prefix; PWD and ENC fields
					// are optional.
					List<byte[]> lines = ByteUtils.split(lineData, SOTPConstants.SEMI_COLON);
					Ua ua = new Ua();
					ua.setAccount(new String(Arrays.copyOfRange(lines.get(0), 4, lines.get(0).length)));
					for (int j = 1;j<lines.size();j++) {
						if(ByteUtils.startWith(lines.get(j), SOTPConstants.PWD)){
							ua.setPasswd(new String(Arrays.copyOfRange(lines.get(j), 4, lines.get(j).length)));
						}else if(ByteUtils.startWith(lines.get(j), SOTPConstants.ENC)){
							ua.setEncode(new String(Arrays.copyOfRange(lines.get(j), 4, lines.get(j).length)));
						}
					}
					response.setUa(ua);
				}else{
					// Any other line becomes a parameter only when it splits on colons into
					// exactly two parts; other lines are dropped.
					List<byte[]> paramList = ByteUtils.split(lineData, SOTPConstants.COLON);
					if(paramList != null && paramList.size() == 2){
						response.putParam(paramList.get(0), new String(paramList.get(1)));
					}
				}
			}
			data = null;
			return response;
		}

		/**
		 * ACK is sent before the duplicate check, so a peer that resends because an ACK was lost
		 * is acknowledged again.
		 */
		@Override
		public void run() {
			if(!networkFlag){
				networkFlag = true;
				callback.network();
			}

			//1、转换接收包
			response = getResponse(data);
			//2、发送ACK包
			sendAck();
			//3、去除重复包
			if(repeatDataManager.checkRepeat(response)){
				return;
			}
			//4、去除发送数据中的nack
			rewireDataManager.acceptACK(response);
			//5、收到数据，返回给回调
			receiveData(response);
		}

		private void sendAck(){
			// Only packets sent with nack 1 get an ACK; it echoes their seq and is written
			// directly, bypassing the send queue.
			if (response.getNack() == 1) {
				SendData ackData = new SendData();
				ackData.setHeadType(SOTPConstants.ACK);
				ackData.setSeq(response.getSeq());
				try {
					channel.write(ByteBuffer.wrap(ackData.toBytes()));
				} catch (UnsupportedEncodingException e) {
					Log.err("sendAck发送响应包UnsupportedEncodingException：" + e.getMessage());
				} catch (IOException e) {
					Log.err("sendAck发送响应包IOException：" + e.getMessage());
				}
			}
		}
	}

	public class RepeatDataDeal implements Runnable{
		@Override
		public void run() {
			// Every 5 s drops expired entries from the duplicate tracker.
			while (isOpen) {
				repeatDataManager.clearOverTime();
				sleep(5000);
			}
		}
	}

	//重新发送包体
	private class RewireRunnable implements Runnable{
		private SendData data ;
		public RewireRunnable(SendData data){
			this.data = data;
		}

		@Override
		public void run() {
			//发送后三秒内等待ACK
			while(System.currentTimeMillis()-data.getSendTime() < 3000L){
				if(!isOpen)
					return;
					//判断是否收到ACK
				if(!rewireDataManager.getList().containsKey(data.getSeq()))
					return;
				sleep(1000);
			}

			// Example: from a count of 0 it resends up to four times, 3 s apart, while the seq is
			// still listed; a count of 4 removes the seq, ending resends.
			for (int i = 1; i <= 4; i++) {
				// 仍未收到ACK时重发
				if(rewireDataManager.getList().containsKey(data.getSeq()))
				{
					data.setReSendTimes(data.getReSendTimes() + 1);
					send(data);
					sleep(3000L);
				}
				if(data.getReSendTimes() >= 4)
					rewireDataManager.getList().remove(data.getSeq());
			}
		}
	}
	
	/**
	 *  监测哪些调用超时
	 */
	private class OverTimeRunnable implements Runnable{
		/**
		 * Seconds a CALL may wait for its reply.
		 */
		private final int OVER_TIMES = 15;
		
		@Override
		public void run() {
			List<String> overList = new ArrayList<String>();
			while(isOpen){
				synchronized (sendDatasOverTime) {
					if(!sendDatasOverTime.isEmpty()){
						overList.clear();
						for(String key : sendDatasOverTime.keySet()){
							SendData data = sendDatasOverTime.get(key);
							// Checked every 5 s, so overTime fires 15 to 20 s after the last send.
							// A reply may remove the entry during the scan.
							if(data != null && System.currentTimeMillis() - data.getSendTime() >= (OVER_TIMES*1000)){
								// Keys are collected and removed after the scan so the key set is
								// not changed while being iterated.
								callback.overTime(data);
								overList.add(key);
							}
						}
						for(String key : overList){
							sendDatasOverTime.remove(key);
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends queued packets one at a time. An empty queue makes firstElement throw; the outer catch
	 * swallows it, so the loop just waits 15 ms and tries again.
	 */
	public class SendDataDeal implements Runnable{
		@Override
		public void run() {
			long waitSessionTime = 0;
			while (isOpen) {
				try {
					SendData senddata;
					senddata = sendDatas.firstElement();
					waitSessionTime = 0;

					if(senddata.getHeadType().equals(SOTPConstants.CALL)){
						// Waits up to 30 s in 1 s steps; if no session appears, noNetwork is
						// reported and the CALL is dropped.
						while (sessionIdCur==null) {
							if (waitSessionTime >= 30) {
								networkFlag = false;
								callback.noNetwork();
								sendDatas.remove(senddata);
								break;
							}
							sleep(1000);
							waitSessionTime += 1;
						}
						if(sessionIdCur==null)
							continue;

						// Stamped at write time, so a queued CALL carries the id from the latest
						// OPEN or ACTIVE reply.
						senddata.putParam(SOTPConstants.SID, sessionIdCur);
					}
					if(senddata.getNack() == 1){
						// Registered before the write so that an ACK arriving at once still finds
						// the entry.
						rewireDataManager.addSendData(senddata);
					}
					try {
						// Only CALL packets are encrypted with the session key; every other type
						// goes out plain.
						if(SOTPConstants.CALL.equals(senddata.getHeadType())){
							if(isEncrypt){
								channel.write(ByteBuffer.wrap(senddata.toEncryptBytes(ssl_pwd)));
							}else{
								channel.write(ByteBuffer.wrap(senddata.toBytes()));
							}
						}else{
							channel.write(ByteBuffer.wrap(senddata.toBytes()));
						}

						if(!networkFlag){
							networkFlag = true;
							callback.network();
						}

						if(!SOTPConstants.ACTIVE.equals(senddata.getHeadType())){
							Log.debug(Log.API_INFO_DETAIL, senddata.toString());
						}
						if(senddata.getParams().get(SOTPConstants.API) != null){
							Log.debug(Log.API_INFO, "发送协议"+senddata.getSeq()+"：" + senddata.getParams().get(SOTPConstants.API));
						}
						// Only the first send starts a resend watcher; resends already carry a
						// count above 0.
						if(senddata.getNack() == 1 && senddata.getReSendTimes() == 0){
							rewireDataThreadPool.execute(new RewireRunnable(senddata));
						}
					} catch (UnsupportedEncodingException e) {
						Log.err("发送协议UnsupportedEncodingException：" + e.getMessage());
					} catch (IOException e) {
						Log.err("发送协议IOException：" + e.getMessage());
						// A failed write reports the packet and the loss, then closes the whole
						// client.
						networkFlag = false;
						callback.sendErrorNetwork(senddata);
						callback.noNetwork();
						close();
					} finally {
						// The packet leaves the queue whether its write succeeded or failed.
						sendDatas.remove(senddata);
					}
				} catch (Exception e) {
				}
				
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 登录成功后，进入心跳维持活跃状态
	 */
	private class ActiveSessionRunnable implements Runnable{
		@Override
		public void run() {
			// Every 3 s while a session exists, queues an ACTIVE packet carrying SID and CID; its
			// reply refreshes the ids or triggers a reopen.
			while (isOpen) {
				if(sessionCallIdCur != null && sessionIdCur != null){
					SendData data = new SendData();
					data.setHeadType(SOTPConstants.ACTIVE);
					data.putParam(SOTPConstants.SID, sessionIdCur);
					data.putParam(SOTPConstants.CID, sessionCallIdCur);
					send(data);
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
