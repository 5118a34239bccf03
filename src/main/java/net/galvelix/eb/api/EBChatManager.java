/*
 * Sends chat messages and their data for a chat group over clientService, which this class
 * inherits from EBBaseManager. send first announces a message with eb_cm_msg; the server's msg-id
 * then drives the data upload, either through PicSendQueue or straight into eb_ds_send. The upload
 * cuts the payload into 1100-byte packets, taken from getFormatSend bytes or read from the file at
 * getFilePath. It then calls eb_ds_check, and eb_ds_check_success and eb_ds_sendAndCheck resend
 * the indexes the server lists until the answer is no longer EB_STATE_NEED_RESEND. Progress is
 * written back into the shared ChatRoomRichMsg status, and failed checks per msg-id are counted in
 * the EbCache temp cache.
 */
package net.galvelix.eb.api;

import android.annotation.SuppressLint;
import android.os.Message;

import com.entboost.utils.FileUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galvelix.eb.api.runnable.DownLoadQueue;
import net.galvelix.eb.api.runnable.PicSendQueue;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;

import org.apache.commons.lang3.StringUtils;

public class EBChatManager extends EBBaseManager implements EBChatManagerInterface{

	public EBChatManager(String addr) {
		super(addr);
	}
	/**
	 * 发送消息
	 * @param from_uid
	 * @param sTo_uid
	 * @param iPrivate
	 * @param chatid
	 * @param msg_type
	 * @param off_file
	 * @param pRichMsg
	 */
	@Override
	public void send( final Long from_uid,Long sTo_uid,int iPrivate,final Long chatid,int msg_type,int off_file,final ChatRoomRichMsg pRichMsg) {
		// Only a TYPE_FILE message with a non-blank path gets a name, the text after the last "/";
		// every other type announces a null content.
		String filename=null;
		if(StringUtils.isNotBlank(pRichMsg.getFilePath())&&pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
			filename=StringUtils.substringAfterLast(pRichMsg.getFilePath(), "/");
		}
		// The announced size is the length of the formatted bytes when there are any; otherwise it
		// is the file's size. If the file cannot be read, the error is logged and the message is
		// still announced with size 0.
		byte[] bytes=pRichMsg.getFormatSend();
		Long filesize=0l;
		if(bytes==null){
			try {
				filesize=FileUtils.getFileSize(new File(pRichMsg.getFilePath()));
			} catch (Exception e) {
				LogUtils.e("发送的文件无法读取"+e.getMessage());
			}
		} else {
			filesize=(long) bytes.length;
		}
		// The pack length 1100 matches the chunk size used by pack_bytes, eb_ds_send and the
		// resend paths, where chunk index i starts at byte offset i*1100.
		eb_cm_msg(from_uid, null, sTo_uid, iPrivate, chatid, msg_type, pRichMsg.getType(), filename, filesize,1100, off_file, new EBCallBack() {

			@Override
			public void success(Response res) {
				if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()){
					// The server-assigned msg-id is stored on the message before any data goes
					// out, because every later ds packet and check is keyed by it.
					final Long msg_id = (Long) CallBackUtils.getPvValue(res, "msg-id");
					pRichMsg.setMsgid(msg_id);
					//推小图时.单独发送一条
					if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
						// Picture, voice and file messages are handed to PicSendQueue along with
						// this manager; every other type starts its data upload at once.
						PicSendQueue.getInstance().addQueue(from_uid, chatid, msg_id, pRichMsg, EBChatManager.this);
					} else {
						eb_ds_send(from_uid, chatid, msg_id, pRichMsg);
					}
					
				} else {
					// A response with any code other than OK is routed to failure with that code's
					// text, so it marks the message with status 3.
					failure(EB_STATE_CODE.getMessage(res.getCode()));
				}
			}

			@Override
			public void failure(String msg) {
				pRichMsg.setStatusWithChanged(3);
				//推小图时如果后台小图响应失败.
				if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
					PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
				}
				
			}
		});
		
	}
	@SuppressLint("NewApi")
	private List<byte[]> pack_bytes(byte[] bytes) {
		List<byte[]> chunks=new ArrayList<byte[]>();
		if(bytes==null){
			return chunks;
		}
		int end = 1100;
	    int start = 0;
	    while(end < bytes.length){
	    	byte[] chunk=Arrays.copyOfRange(bytes, start, end);
	        chunks.add(chunk);
	        start = end;
	        end += 1100;
	    }
	    if(end>=bytes.length&&start<bytes.length){
	    	byte[] chunk=Arrays.copyOfRange(bytes, start, bytes.length);
	        chunks.add(chunk);
	    }
		return chunks;
	}
	/**
	 * 进入聊天组
	 * @from_uid 
	 * @dep_code 客户企业代码[选填]
	 * @off_uid 对方用户标识[选填]
	 * @call_id 主叫号码[选填]
	 * @chat_id 
	 * @chat_key
	 */
	@Override
	public void eb_cm_enter(int type,Long from_uid, Long dep_code, Long off_uid, Long call_id, Long chat_id, String chat_key,EBCallBack callback) {
		SendData data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_CM_ENTER);
		// The callback is registered on the SendData before send, so the response can find it.
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("type", type));
		data.addPv(new PvParam("from_uid", from_uid));//用户标识
		// Optional identifiers are left out of the request entirely when null, rather than sent as
		// empty values.
		if (dep_code != null) {
			data.addPv(new PvParam("dep-code", dep_code));//客户企业代码
		}
		if (off_uid != null) {
			data.addPv(new PvParam("off_uid", off_uid));//对方用户标识
		}
		if (call_id != null) {
			data.addPv(new PvParam("call-id", call_id));//主叫号码
		}
		data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
		data.addPv(new PvParam("chat-key", chat_key));//聊天组口令
		clientService.send(data);
	}
	/**
	 * 离开聊天讨论组
	 * @param from_uid 操作用户标识
	 * @param chat_id 聊天组标识
	 * @param chat_key 聊天组口令
	 * @param exit_ses 是否退出会话
	 * @param callback
	 */
	@Override
	public void eb_cm_exit(Long from_uid,Long chat_id,String chat_key,int exit_ses,EBCallBack callback){
		// Leaves the chat group; every parameter is always sent, and exit-ses is passed through
		// unchanged.
		SendData data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_CM_EXIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));//用户标识
		data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
		data.addPv(new PvParam("chat-key", chat_key));//聊天组口令
		data.addPv(new PvParam("exit-ses", exit_ses));//是否退出会话
		clientService.send(data);
	}
	/**
	 * 发送消息
	 * @param from_uid 操作用户标识
	 * @param r_id  回复消息标识[选填]
	 * @param to_uid 对方用户标识[选填]
	 * @param privateFlag 私聊
	 * @param chat_id 聊天组标识
	 * @param msg_type 信息类型
	 * @param sub_type
	 * @param content [选填] 		例:文件名称
	 * @param size	 [选填]  		例:文件大小字节数
	 * @param pack_len [选填] 包长度
	 * @param off_file 客户端 本地文件偏移量[选填]
	 * @param callback
	 */
	@Override
	public void eb_cm_msg(Long from_uid, String r_id, Long to_uid,int privateFlag, Long chat_id, Integer msg_type, Integer sub_type,String content, Long size, Integer pack_len, Integer off_file,EBCallBack callback) {

		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_CM_MSG);
		// Parameters that are null are left out, except off-file below.
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));
		if (r_id != null) {
			data.addPv(new PvParam("r-id", r_id));
		}
		if (to_uid != null) {
			data.addPv(new PvParam("to_uid", to_uid));
		}

		data.addPv(new PvParam("private", privateFlag));//消息是否私密
		data.addPv(new PvParam("chat-id", chat_id));
		data.addPv(new PvParam("msg-type", msg_type));
		data.addPv(new PvParam("sub-type", sub_type));
		if (content != null) {
			data.addPv(new PvParam("content", content));
		}
		if (size != null) {
			data.addPv(new PvParam("size", size));
		}
		if (pack_len != null) {
			data.addPv(new PvParam("pack-len", pack_len));
		}
		// off-file is always present: a null offset is sent as 0.
		if (off_file != null) {
			data.addPv(new PvParam("off-file", off_file));
		} else {
			data.addPv(new PvParam("off-file", 0));
			
		}
		clientService.send(data);
	}

	/**
	 * 信息ACK确认
	 * @param from_uid 操作用户标识
	 * @param chat_id 聊天组标识
	 * @param r_id  [选填]回复消息标识 	例:从接收到的eb-msg消息中的"r-id"字段获取.
	 * @param msg_id [选填] 消息标识 		例:从接收到的eb-msg消息中的"msg-id"字段获取..
	 * @param ack_Type ack确认类型
	 * @param callback
	 */
	@Override
	public void eb_cm_mack(Long from_uid,Long chat_id,Long r_id,Long msg_id,Integer ack_Type,EBCallBack callback){

		SendData data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_CM_MACK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));//用户标识
		data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
		if(r_id!=null){
			data.addPv(new PvParam("r-id", r_id));//回复消息标识
		}
		if(msg_id!=null){
			data.addPv(new PvParam("msg-id", msg_id));//消息标识
		}
		data.addPv(new PvParam("ack-type", ack_Type));//ack确认类型

		//类型3交给下载队列发送
		if(3==ack_Type){
			DownLoadQueue.getInstance().addQueue(data, clientService);
		}else{
			// For any other ack type, a pending DownLoadQueue entry for the same msg_id is dropped
			// first, then the ack is sent directly.
			if(msg_id!=null){
				DownLoadQueue.getInstance().removeQueue(msg_id);
			}
			clientService.send(data);
		}		
	}
	
	/**
	 * 发送并验证数据是否都已接收
	 * @param from_uid
	 * @param chat_id
	 * @param msg_id
	 * @param resends
	 * @param pRichMsg
	 */
	private void eb_ds_sendAndCheck(final Long from_uid , final Long chat_id , final Long msg_id,Map<String,SendData> resends,final List<byte[]> chunks,final byte[] bytes,final ChatRoomRichMsg pRichMsg){

		// The counter starts at 1 and counts only non-null entries, so the 100 ms pause falls
		// before the 10th, 20th and every later tenth packet sent. HashMap order means packets do
		// not go out in index order.
		int i=1;
		for (SendData sendData : resends.values()) {
			if(sendData==null){
				continue;
			}
			if(i%10==0){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			i++;
			//文件消息(111)只在状态为10时发送
			if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
				if(pRichMsg.getStatus()==10){
					clientService.send(sendData);
				}
			} else {
				clientService.send(sendData);
			}			
		}
		
		// The follow-up check uses the same condition, so a file that left status 10 gets no new
		// check and its cycle ends here.
		if((pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE&&pRichMsg.getStatus()==10)||pRichMsg.getType()!=ChatRoomRichMsg.TYPE_FILE){
			eb_ds_check(from_uid, chat_id, msg_id, new EBCallBack() {
				
				@Override
				public void success(Response res) {
					//响应后如果已经返回挤下线异常.不再处理.
					if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
						return;
					}
					eb_ds_check_success(res, bytes,chunks, pRichMsg, from_uid, chat_id, msg_id);
					
				}
				
				@Override
				public void failure(String msg) {
					//响应后如果已经返回挤下线异常.不再处理.
					if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
						return;
					}
					// Failed checks are counted per msg_id in the shared temp cache. This method
					// does not reset the count, so it adds up across every check issued for the
					// same message.
					EbCache.getInstance().getTempCache().addDs_check_times(msg_id);
					if(EbCache.getInstance().getTempCache().getDs_check_times(msg_id)>10){
						pRichMsg.setStatusWithChanged(3);
						//推小图时如果后台小图响应失败.
						if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
							PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
						}
						return;
					}
					// Passing this reissues the check with the same callback, so a failed check
					// retries until one succeeds or the count passes 10.
					eb_ds_check(from_uid, chat_id, msg_id, this);
				}
			});
		}
		
	}
	
	/**
	 * 传送数据
	 * @param from_uid 
	 * @param chat_id 
	 * @param msg_id
	 * @param pRichMsg 要发送的消息
	 */
	@Override
	public void eb_ds_send(final Long from_uid , final Long chat_id , final Long msg_id,final ChatRoomRichMsg pRichMsg) {
		byte[] bytes=pRichMsg.getFormatSend();
		// Formatted bytes take the in-memory path; without them, the data is read in blocks from
		// the file at getFilePath.
		if(bytes!=null){
			List<byte[]> chunks=pack_bytes(bytes);
			int off=0;
			for (int i=0;i<chunks.size();i++) {
				// Pauses 100 ms before chunk 10, 20 and every later tenth chunk.
				if(i>0&&i%10==0){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The loop stops at index 100, so at most 110,000 bytes go out in this pass.
				// Chunks past index 99 can be sent later only when a check response lists their
				// indexes for resend.
				if(i>0&&i%100==0){
					break;//一次最多发送100个分包
				}
				byte[] chunk=chunks.get(i);
				SendData data=null;
				// Only the first packet is built with getDefaultSendData; later packets use the
				// NackUnresponse variant.
				if(i==0){
					data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_SEND);
				}else{
					data=clientService.getDefaultSendDataNackUnresponse(EB_CALL_SIGN.EB_SIGN_DS_SEND);
				}
				data.addPv(new PvParam("from_uid", from_uid));//用户标识
				data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
				data.addPv(new PvParam("msg-id", msg_id));//消息标识
				// Each packet carries the total length, its own length and its offset. off
				// accumulates chunk lengths, so chunk i starts at i*1100, the same offset the
				// resend path computes from the index.
				data.setFile(new AtFile("", bytes.length, chunk.length, off, chunk));
				off+=chunk.length;
				clientService.send(data);
			}
			// A single check follows all the packets, whatever their number; the server's answer
			// decides whether anything is resent.
			eb_ds_check(from_uid, chat_id, msg_id, new EBCallBack() {
				
				@Override
				public void success(Response res) {
					//响应后如果已经返回挤下线异常.不再处理.
					if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
						return;
					}
					// The chunk list is passed on so that resends reuse the same slices instead of
					// splitting the bytes again.
					eb_ds_check_success(res, bytes,chunks, pRichMsg, from_uid, chat_id, msg_id);
					
				}
				
				@Override
				public void failure(String errmsg) {
					//响应后如果已经返回挤下线异常.不再处理.
					if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
						return;
					}
					EbCache.getInstance().getTempCache().addDs_check_times(msg_id);
					if(EbCache.getInstance().getTempCache().getDs_check_times(msg_id)>10){
						pRichMsg.setStatusWithChanged(3);
						//推小图时如果后台小图响应失败.
						if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
							PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
						}
						return;
					}
					eb_ds_check(from_uid, chat_id, msg_id, this);
				}
			});
		} else {
			String fileName = StringUtils.substringAfterLast(pRichMsg.getFilePath(), "/");
			RandomAccessFile in = null;
			try {

				in = new RandomAccessFile(new File(pRichMsg.getFilePath()),"r"); 
				Long filesize=FileUtils.getFileSize(new File(pRichMsg.getFilePath()));
				// Reads at most 100 blocks, the same cap as the in-memory path.
				for (int i=0;i<100;i++){
					// A fresh 1100-byte buffer is made for each block, but only its first
					// lengthbyte bytes are filled.
					byte[] buf = new byte[1100];
					if(i>0&&i%10==0){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Block i covers [i*1100, i*1100+1100), with the end capped at the file size.
					// For a 2500-byte file, block 2 is [2200,2500), so lengthbyte is 300, and the
					// end equals the file size, so the loop breaks after that block.
					Long start = (long) (i * 1100);
					Long end = start + 1100L;
					if ((end - filesize) >= 0) {
						end = filesize;
					}
					in.seek(start);
					int lengthbyte = (int) (end - start);
					in.read(buf, 0, lengthbyte);
					SendData data = null;
					if(i==0){
						data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_SEND);
					}else{
						data=clientService.getDefaultSendDataNackUnresponse(EB_CALL_SIGN.EB_SIGN_DS_SEND);
					}
					data.addPv(new PvParam("from_uid", from_uid));//用户标识
					data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
					data.addPv(new PvParam("msg-id", msg_id));//消息标识
					data.setFile(new AtFile(fileName, filesize, lengthbyte, start, buf));
					// File messages send their blocks only while in status 10; other file-backed
					// types always send.
					if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
						if(pRichMsg.getStatus()==10){
							clientService.send(data);
						}
					} else {
						clientService.send(data);
					}
					// The loop ends after the block whose capped end reaches the file size. A file
					// that is an exact multiple of 1100 stops on its last full block.
					if (end - filesize == 0) {
						break;
					}
				}
					
			} catch (Exception e) {
				// A read failure is only logged, and the check below still runs for whatever was
				// sent.
				LogUtils.e("发送的文件无法读取"+e.getMessage());
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// As in eb_ds_sendAndCheck, a file (type 111) gets a check only while still in status
			// 10; other file-backed types always get one.
			if((pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE&&pRichMsg.getStatus()==10)||pRichMsg.getType()!=ChatRoomRichMsg.TYPE_FILE){
				eb_ds_check(from_uid, chat_id, msg_id, new EBCallBack() {

					@Override
					public void failure(String errmsg) {
						//响应后如果已经返回挤下线异常.不再处理.
						if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
							return;
						}				
						EbCache.getInstance().getTempCache().addDs_check_times(msg_id);
						if(EbCache.getInstance().getTempCache().getDs_check_times(msg_id)>10){
							pRichMsg.setStatusWithChanged(3);
							//推小图时如果后台小图响应失败.
							if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
								PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
							}
							return;
						}
						eb_ds_check(from_uid, chat_id, msg_id, this);
						
					}

					@Override
					public void success(Response res) {
						//响应后如果已经返回挤下线异常.不再处理.
						if(pRichMsg.getStatus()==13||pRichMsg.getStatus()==12){
							return;
						}
						// Both bytes and chunks are null here, so eb_ds_check_success takes its
						// file branch and reads the requested blocks from the file again.
						eb_ds_check_success(res, bytes,null, pRichMsg, from_uid, chat_id, msg_id);
					}
				});
			}
		}
	}
	/**
	 * 处理校验响应
	 * @param res
	 * @param bytes
	 * @param chunks
	 * @param pRichMsg
	 * @param from_uid
	 * @param chat_id
	 * @param msg_id
	 */
	public void eb_ds_check_success(Response res,final byte[] bytes,final List<byte[]> chunks ,final ChatRoomRichMsg pRichMsg,final Long from_uid,final Long chat_id ,final Long msg_id){
		// The server lists the missing chunk indexes in "is" as a comma-separated list. Each index
		// becomes one resend packet in a map keyed by the index string, so duplicate indexes
		// collapse into one packet.
		if(res.getCode()==EB_STATE_CODE.EB_STATE_NEED_RESEND.getValue()){//需要重发数据
			String is=(String)CallBackUtils.getPvValue(res, "is");
			String[] indexes=is.split(",");
			Map<String,SendData> resends=new HashMap<String, SendData>();
			// Non-null bytes means the data came from getFormatSend and was split by
			// pack_bytes. Otherwise the chunks are reread from the file at index times 1100.
			if(bytes!=null){//分包数据
				for (String indexStr : indexes) {
					// The index is used directly as a position in the chunk list, so it must lie
					// within the chunks that pack_bytes produced.
					byte[] chunk=chunks.get(Integer.valueOf(indexStr));
					// Unlike the first pass, every resend packet is built with getDefaultSendData.
					SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_SEND);
					data.addPv(new PvParam("from_uid", from_uid));// 用户标识
					data.addPv(new PvParam("chat-id", chat_id));// 聊天组标识
					data.addPv(new PvParam("msg-id", msg_id));// 消息标识
					data.setFile(new AtFile("", bytes.length, chunk.length,
							Integer.valueOf(indexStr) * 1100, chunk));
					resends.put(indexStr, data);
				}
				eb_ds_sendAndCheck(from_uid, chat_id, msg_id, resends,chunks, bytes, pRichMsg);
			} else {//分包文件(图片或真正的文件)
				String fileName = StringUtils.substringAfterLast(
						pRichMsg.getFilePath(), "/");
				RandomAccessFile in = null;
				try {
					in = new RandomAccessFile(new File(pRichMsg.getFilePath()),"r");
					Long filesize=FileUtils.getFileSize(new File(pRichMsg.getFilePath()));
					// Each listed index is read again from the file at index*1100, with the end
					// capped at the file size as in eb_ds_send. For index 2 of a 2500-byte file
					// this reads 300 bytes from offset 2200.
					for (String indexStr : indexes) {
						byte[] buf = new byte[1100];
						Long start = (long) (Integer.valueOf(indexStr)
								* 1100);
						Long end = start + 1100L;
						if ((end - filesize) >= 0) {
							end = filesize;
						}
						in.seek(start);

						int lengthbyte = (int) (end - start);
						in.read(buf, 0, lengthbyte);
						SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_SEND);
						data.addPv(new PvParam("from_uid", from_uid));// 用户标识
						data.addPv(new PvParam("chat-id", chat_id));// 聊天组标识
						data.addPv(new PvParam("msg-id", msg_id));// 消息标识
						data.setFile(new AtFile(fileName, filesize, lengthbyte,
								start, buf));
						resends.put(indexStr, data);
					}
				} catch (Exception e) {
					LogUtils.e("发送的文件无法读取"+e.getMessage());
					// Unreadable now: the message fails, as after too many failed checks.
					pRichMsg.setStatusWithChanged(3);
					PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
					return;
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// chunks is passed as null, so the next check response again takes this file
				// branch.
				eb_ds_sendAndCheck(from_uid, chat_id, msg_id, resends,null, bytes, pRichMsg);
			}
		} else {//数据已全部接收
			// Any code other than NEED_RESEND counts as complete and sets status 2.
			pRichMsg.setStatusWithChanged(2);
			if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_PIC||pRichMsg.getType()==ChatRoomRichMsg.TYPE_VOICE||pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
				// A finished file goes on to status 11: it is set in memory, saved through DbDao,
				// and a handler message with what 24 carries the message object.
				if(pRichMsg.getType()==ChatRoomRichMsg.TYPE_FILE){
					pRichMsg.setStatus(11);
					DbDao.getInstance().updateChatMsgStatus(msg_id,11);
					Message m=EbCache.getInstance().getHandler().obtainMessage();
					m.what=24;
					m.obj=pRichMsg;
					EbCache.getInstance().getHandler().sendMessage(m);
				}
				// Picture, voice and file messages leave PicSendQueue, keyed by their msg-id, once
				// they are complete.
				PicSendQueue.getInstance().removeQueue(pRichMsg.getMsgid());
			}
		}
	}
	/**
	 * 发送校验
	 * @param from_uid
	 * @param chat_id
	 * @param msg_id
	 * @param callback
	 */
	@Override
	public void eb_ds_check(Long from_uid,Long chat_id,Long msg_id, EBCallBack callback){
		// The callback is registered before sending so that the check's response reaches it;
		// retries reuse this method with the same callback.
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_CHECK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));//用户标识
		data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
		data.addPv(new PvParam("msg-id", msg_id));//消息标识
		clientService.send(data);
	}
	/**
	 * 数据ACK确认
	 * @param from_uid  用户标识
	 * @param chat_id 聊天组标识
	 * @param msg_id 消息标识
	 * @param ack_Type ack确认类型
	 * @param is  ACK确认序号列表,逗号分开各序号
	 * @param callback
	 */
	@Override
	public void eb_ds_ack(Long from_uid,Long chat_id,Long msg_id,Integer ack_Type,String is,EBCallBack callback){
		SendData data=clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DS_ACK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));//用户标识
		data.addPv(new PvParam("chat-id", chat_id));//聊天组标识
		data.addPv(new PvParam("msg-id", msg_id));//消息标识
		data.addPv(new PvParam("ack-type", ack_Type));//ack确认类型
		// The index list is optional and is left out when null.
		if(is!=null){
			data.addPv(new PvParam("is", is));
		}
		clientService.send(data);
	}
}
