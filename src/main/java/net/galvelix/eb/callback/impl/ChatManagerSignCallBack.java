/*
 * Handles signals pushed by the chat server. An exit removes the call cached for a chat id, a
 * message header registers a FileCache for its message id, data chunks are assembled into that
 * FileCache, and acks update the status of a stored chat message. Header and chunks meet through
 * shared EbCache temp state: msgdatas maps message id to FileCache, msgIds drops repeated headers,
 * fd_send_temp holds chunks that arrive before their header, and msgFinishIds lets one path finish
 * each message. File chunks are written to disk on a pool thread, other content is kept in memory,
 * and the UI is told through Handler messages.
 */
package net.galvelix.eb.callback.impl;

import android.os.Message;

import com.entboost.utils.AbDateUtil;
import com.entboost.utils.FileUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.galvelix.eb.api.runnable.ThreadPool;
import net.galvelix.eb.callback.EBChatManagerSignCallBack;
import net.galvelix.service.EbClientService;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.FileCache;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.UserMessage;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import org.apache.commons.lang3.StringUtils;

public class ChatManagerSignCallBack implements EBChatManagerSignCallBack {

	@Override
	public void sign_fcm_enter(Response res) {
	}
	
	@Override
	public void sign_fcm_exit(Response res) {
		// Once the call for this chat id is removed, an in-memory message of that chat that
		// completes later finds no CallInfo and is not built.
		Long chat_id= (Long)CallBackUtils.getPvValue(res, "chat-id");
		EbCache.getInstance().getChatCache().removeCallByChatid(chat_id);
		
	}

	@Override
	public void sign_fcm_msg(Response res) {
		UserMessage message=EntityUtils.getObject(res, UserMessage.class);
		Map<Long, FileCache> msgdatas=EbCache.getInstance().getTempCache().getMsgdatas();

		Vector<Long> msgIds=EbCache.getInstance().getTempCache().getMsgIds();
		// The id is checked and added under the Vector's lock, so of two identical headers only
		// the first goes on to create a FileCache.
		synchronized (msgIds) {
			if (msgIds.contains(message.getMsg_id())) return;			
				msgIds.add(message.getMsg_id());			
		}

		// The FileCache takes its expected total size and pack length from the header; fds_send
		// later drops chunks whose total length differs from this size.
		FileCache fileCache=new FileCache(message.getMsg_id(),message.getChat_id(),message.getSize(),message.getPack_len());
		fileCache.setMsg_time(message.getMsg_time());
		// Only file messages are given a file name and target path here; other types get no name,
		// and their bytes are collected in memory by fds_send.
		if(EB_MSG_TYPE.EB_MSG_FILE.getValue()==message.getMsg_type()){
			String fileName=fileNameOf(message.getContent());
			DynamicNews news=new DynamicNews(message.getFrom_uid());
			String name=EbCache.getInstance().getSysDataCache().getName(message.getFrom_uid());
			
			// A chat message and a news item for the file are created only when a call is cached
			// for the chat; the FileCache is registered either way.
			CallInfo call=EbCache.getInstance().getChatCache().getCallFromChatId(message.getChat_id());
			long time=System.currentTimeMillis();
			if(call!=null){
				news.init(name,"收到文件\""+message.getContent()+"("+FileUtils.formatFileSize(message.getSize())+")"+"\",请处理！", System.currentTimeMillis(),DynamicNews.TYPE_USERCHAT,call.getCardInfo());
				news.noRead();
				EbCache.getInstance().getSysDataCache().addDynamicNews(news);
				Long to=UserCenter.getInstance().getUserid();
				// A zero difference of the unboxed ids means this user sent the file, so the other
				// party of the call becomes the recipient.
				if(message.getFrom_uid()- UserCenter.getInstance().getUser().getUid()==0){
					to=call.getCallTo();
				}
				ChatRoomRichMsg msg=new ChatRoomRichMsg(message.getMsg_id(), message.getChat_id(),message.getFrom_uid(),to,call.getCardInfo());
				// When a file of that name already exists in the download folder, a time stamp is
				// put before the extension, e.g. report.pdf becomes report[<time>].pdf. A name
				// without a dot gets the stamp at the end, because substringBeforeLast returns the
				// whole string when no dot is found.
				if(FileUtils.isExistFile(FileCacheUtils.getFilePath(), fileName)){
					if(StringUtils.contains(fileName, ".")){
						msg.setText(StringUtils.substringBeforeLast(fileName, ".")+"["+AbDateUtil.getStringByFormat(time, AbDateUtil.dateFormatYMDHMS2)+"]"+StringUtils.substring(fileName, StringUtils.lastIndexOf(fileName, "."), fileName.length())+"("+FileUtils.formatFileSize(message.getSize())+")");
					}else{
						msg.setText(StringUtils.substringBeforeLast(fileName, ".")+"["+AbDateUtil.getStringByFormat(time, AbDateUtil.dateFormatYMDHMS2)+"]"+"("+FileUtils.formatFileSize(message.getSize())+")");
					}
				}else{
					msg.setText(fileName+"("+FileUtils.formatFileSize(message.getSize())+")");
				}
				msg.setType(ChatRoomRichMsg.TYPE_FILE);
				// Offline-chat files keep the resource id, app name and server from the header and
				// take status 41, while others take 4; a cancel ack later moves either to 8.
				if(message.getOff_chat()==1){
					msg.setStatus(41);
					msg.setRes_cm_appname(message.getRes_cm_appname());
					msg.setRes_cm_server(message.getRes_cm_server());
					msg.setRes_id(message.getRes_id());
				}else msg.setStatus(4);
				EbCache.getInstance().getChatCache().addChatMsgs(message.getFrom_uid(), msg);
				
				
				  // Handler message 6 carries the new chat message.
				  Message m = new Message(); m.what =
				  6; m.obj = msg;
				  EbCache.getInstance().getHandler().sendMessage(m);
			}
			// The same time-stamped name is chosen for the FileCache, using the same time value,
			// so the file on disk matches the name shown in the chat message.
			fileCache.setFilePath(FileCacheUtils.getFilePath());
			if(FileUtils.isExistFile(fileCache.getFilePath(), fileName)){
				if(StringUtils.contains(fileName, ".")){
					fileCache.setFileName(StringUtils.substringBeforeLast(fileName, ".")+"["+AbDateUtil.getStringByFormat(time, AbDateUtil.dateFormatYMDHMS2)+"]"+StringUtils.substring(fileName, StringUtils.lastIndexOf(fileName, "."), fileName.length()));
				}else{
					fileCache.setFileName(StringUtils.substringBeforeLast(fileName, ".")+"["+AbDateUtil.getStringByFormat(time, AbDateUtil.dateFormatYMDHMS2)+"]");
				}
			}else fileCache.setFileName(fileName);
		}
		fileCache.setSub_type(message.getSub_type());
		// The FileCache is registered before fd_send_temp is locked. A chunk arriving meanwhile is
		// then either found by sign_fds_send's second lookup or is already buffered and replayed
		// below.
		msgdatas.put(message.getMsg_id(), fileCache);

		// 文件已经提前到达
		Vector<Response> fd_send_temp = EbCache.getInstance().getTempCache().getFd_send_temp();
		// Buffered chunks of this message are replayed against its cache and taken out of the
		// buffer; chunks of other messages stay buffered.
		synchronized (fd_send_temp) {
			if (fd_send_temp.size() != 0) {			
				Iterator<Response> iterator = fd_send_temp.iterator();
				while (iterator.hasNext()) {
					Response r = iterator.next();
					UserMessage m=EntityUtils.getObject(r, UserMessage.class);
					// Subtracting the Long ids compares their values, whereas == on two Long
					// objects would compare references.
					if(m.getMsg_id()!=null&&m.getMsg_id()-message.getMsg_id()==0){
						iterator.remove();
						fds_send(msgdatas, m, fileCache, r);
					}
				}
			}
		}
	}

	/**
	 * Keeps only the part after the last '/' or '\\', so dir/sub\\a.txt yields a.txt, and a bare .
	 * or .. becomes _ or __. Null content gives null, and content ending in a separator gives an
	 * empty name.
	 */
	private static String fileNameOf(String content) {
		if (content == null) return null;
		String name = content.substring(Math.max(content.lastIndexOf('/'), content.lastIndexOf('\\')) + 1);
		if (name.equals(".") || name.equals("..")) name = name.replace('.', '_');
		return name;
	}

	@Override
	public void sign_fcm_mack(Response res) {
		int ack_type=(Integer) CallBackUtils.getPvValue(res, "ack-type");
		Long msg_id=(Long) CallBackUtils.getPvValue(res, "msg-id");
		Long from_uid=(Long) CallBackUtils.getPvValue(res, "from_uid");
		Long chat_id=(Long) CallBackUtils.getPvValue(res, "chat-id");
		// If the message is not cached yet, it is looked up again after each one-second sleep. num
		// runs 1 to 11, so at most 11 sleeps and 11 further lookups happen on the calling thread
		// before giving up.
		ChatRoomRichMsg msg=EbCache.getInstance().getChatCache().getChatMsgById(msg_id);
		// 消息可能尚未进入缓存，最多等待约10秒
		int num=0;
		do {
			if(msg!=null){
				// A message stored without a chat id takes the one from this ack and is saved
				// again before its status changes.
				if(msg.getChatid()==null){
					msg.setChatid(chat_id);
					DbDao.getInstance().saveOrUpdateChatMsg(msg);
				}
				// Ack types 0, 1 and 3 change only file messages, to 11, 12 and 10. Type 2 applies
				// to any message type. Each change is written through DbDao and sent to the
				// Handler as message 24.
				if(ack_type == 0){
					// 文件接收或发送成功
					if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
						LogUtils.e("文件已经接收");
						msg.setStatus(11);
						DbDao.getInstance().updateChatMsgStatus(msg_id, 11);
						Message m= EbCache.getInstance().getHandler().obtainMessage();
						m.what=24;
						m.obj=msg;
						EbCache.getInstance().getHandler().sendMessage(m);
					}
				}else if(ack_type == 1){
					// 文件接收或发送失败
					if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
						LogUtils.e( "文件接收失败");
						msg.setStatus(12);
						DbDao.getInstance().updateChatMsgStatus(msg_id, 12);
						Message m= EbCache.getInstance().getHandler().obtainMessage();
						m.what=24;
						m.obj=msg;
						EbCache.getInstance().getHandler().sendMessage(m);
					}
				}else if (ack_type == 2) {
					LogUtils.e( "文件接收或发送被取消");
					// A cancel moves statuses 9 and 10 to 13, and 4, 5 and 41 to 8; any other
					// status is left as it is, but message 24 is still sent.
					if(msg.getStatus()==10 || msg.getStatus() ==9){
						msg.setStatus(13);
						DbDao.getInstance().updateChatMsgStatus(msg_id, 13);
					}else if(msg.getStatus()==5||msg.getStatus() ==41||msg.getStatus() ==4){
						msg.setStatus(8);
						DbDao.getInstance().updateChatMsgStatus(msg_id, 8);
					}
					Message m= EbCache.getInstance().getHandler().obtainMessage();
					m.what=24;
					m.obj=msg;
					EbCache.getInstance().getHandler().sendMessage(m);
				}else if(ack_type == 3){
					// 开始接收发送的文件
					if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
						LogUtils.e( "开始接收发送的文件");
						msg.setStatus(10);
						DbDao.getInstance().updateChatMsgStatus(msg_id, 10);
						Message m= EbCache.getInstance().getHandler().obtainMessage();
						m.what=24;
						m.obj=msg;
						EbCache.getInstance().getHandler().sendMessage(m);
					}
				}
				// Any found message ends the method here, whatever its ack type.
				return;
			}else{
				num++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			msg=EbCache.getInstance().getChatCache().getChatMsgById(msg_id);
		} while (num<=10);
		LogUtils.e("会话缓存已经被清空！");
	}

	@Override
	public void sign_fds_send(Response res) {
		Map<Long, FileCache> msgdatas=EbCache.getInstance().getTempCache().getMsgdatas();
		UserMessage message=EntityUtils.getObject(res, UserMessage.class);
		FileCache fileCache= msgdatas.get(message.getMsg_id());
		// The header has not been seen yet; keep the chunk until sign_fcm_msg replays it. The
		// cache is looked up again under the buffer's lock, so a header registered meanwhile is seen.
		if(fileCache==null){
			Vector<Response> fd_send_temp = EbCache.getInstance().getTempCache().getFd_send_temp();
			synchronized (fd_send_temp) {
				fileCache= msgdatas.get(message.getMsg_id());
				if(fileCache==null) fd_send_temp.add(res);
			}
		}
		if(fileCache!=null){
			fds_send(msgdatas, message, fileCache, res);
		}
	}
	
	
	private void fds_send(Map<Long, FileCache> msgdatas,UserMessage message,FileCache fileCache,Response res){
		// A chunk with no file part, or whose total length differs from the header's size, is
		// logged and dropped without touching the FileCache.
		if(res.getFile()==null || (fileCache.getTotalSize()-res.getFile().getTotalLength())!=0){
			LogUtils.e("fileCache.getTotalSize():"+fileCache.getTotalSize()+"res.getFile().getTotalLength():"+(res.getFile()==null?null:res.getFile().getTotalLength())+"接收的数据包有错误");
		}else{
			fileCache.setCurReceiveTime(System.currentTimeMillis());
			// A start time of 0 marks the first valid chunk: it stamps the start and launches one
			// ReplenishDataThread for this FileCache on the ack pool.
			if(fileCache.getStartTime()==0){
				fileCache.setStartTime(System.currentTimeMillis());
				ThreadPool.getAckThreadPool().execute(new ReplenishDataThread(message.getChat_id(), message.getMsg_id(), message.getFrom_uid(), fileCache));
			}
			String fileName=fileCache.getFileName();
			// 有文件名时数据写入磁盘文件，否则作为消息内容保存在内存中
			if(fileName!=null){
				// addFileData gets the chunk's offset with an empty array, and the bytes
				// themselves go to FileWriteThread, which writes them at that offset.
				fileCache.updateCurSize(res.getFile().getCurrentLength());				
				fileCache.addFileData(res.getFile().getOrderLength(),new byte[0]);
				Message m= EbCache.getInstance().getHandler().obtainMessage();
				// Handler message 19 carries the FileCache and is sent before the write is queued.
				m.what=19;
				m.obj=fileCache;
				EbCache.getInstance().getHandler().sendMessage(m);
				ThreadPool.getDownLoadFilePool().execute(new FileWriteThread(res.getFile().getOrderLength(),res.getFile().getFileBytes(), fileCache));
				
				// checkFinish may already be true before the asynchronous writes land;
				// FileWriteThread renames the file once every chunk is written.
				if(fileCache.checkFinish()){
					ChatInfo chatInfo=EbCache.getInstance().getChatCache().getChatInfoFromChatId(message.getChat_id());
					String cm_server = null;
					if(chatInfo != null) cm_server = chatInfo.getCm_server();
					// The server is taken from the chat's ChatInfo, else from the FileCache. With
					// neither, the method returns before the message is marked finished, so
					// msgdatas keeps its entry.
					if(cm_server == null){
						if(fileCache.getCmServer()!=null){
							cm_server=fileCache.getCmServer();
						} 
					}
					if(cm_server == null){
						LogUtils.d("cm_server无法获取！");
						return;
					}
					Vector<Long> finishIds=EbCache.getInstance().getTempCache().getMsgFinishIds();
					// Only the first thread to add the id goes on to acknowledge. A repeat
					// completion, or one after receiveFailed added the id, returns here.
					synchronized (finishIds) {
						if (finishIds.contains(message.getMsg_id())) return;			
							finishIds.add(message.getMsg_id());			
					}
					msgdatas.remove(message.getMsg_id());
					ChatRoomRichMsg msg= EbCache.getInstance().getChatCache().getChatMsg(fileCache.getMsgId(), message.getFrom_uid());
					// No chat message was added when no call was cached at the header; the file is
					// still kept and acknowledged.
					if(msg!=null){
						msg.setStatus(6);
						DbDao.getInstance().updateChatMsgStatus(fileCache.getMsgId(), 6);
						
						Message m1= EbCache.getInstance().getHandler().obtainMessage();
						m1.what=24;
						m1.obj=msg;
						EbCache.getInstance().getHandler().sendMessage(m1);
					}
					// Ack type 0 is sent for this message under the current user's uid.
					EbClientService.getInstance().getEbServiceCache().getEBChatManager(cm_server).eb_cm_mack(EbCache.getInstance().getSysDataCache().getUser().getUid(), message.getChat_id(), null, message.getMsg_id(),0, null); 
					
				}
			}else{
				// In-memory path: bytes are kept in the FileCache and become the message contents
				// once checkFinish is true.
				fileCache.addFileData(res.getFile().getOrderLength(),res.getFile().getFileBytes());
				if(fileCache.checkFinish()){
					ChatInfo chatInfo=EbCache.getInstance().getChatCache().getChatInfoFromChatId(message.getChat_id());
					String cm_server=null;
					if(chatInfo!=null) cm_server=chatInfo.getCm_server();
					if(cm_server==null){
						if(fileCache.getCmServer()!=null){
							cm_server=fileCache.getCmServer();
						}
					}
					if(cm_server==null){
						LogUtils.d("cm_server无法获取！");
						return;
					}
					Vector<Long> finishIds=EbCache.getInstance().getTempCache().getMsgFinishIds();
					synchronized (finishIds) {
						if (finishIds.contains(message.getMsg_id())) return;			
							finishIds.add(message.getMsg_id());			
					}
					
					// Without a cached call, for instance after sign_fcm_exit removed it, the id
					// is already in finishIds, so the message is neither built nor acknowledged.
					CallInfo call=EbCache.getInstance().getChatCache().getCallFromChatId(message.getChat_id());
					if(call==null){
						LogUtils.e("发送消息时，缓存中没有呼叫信息，请重新呼叫，或者检查缓存是否被清空！");
						return;
					}
					ChatRoomRichMsg msg=null;
					Long sender=message.getFrom_uid();
					Long to = UserCenter.getInstance().getUserid();
					if(message.getFrom_uid()- UserCenter.getInstance().getUser().getUid()==0){
						to=call.getCallTo();
					}
					msg=new ChatRoomRichMsg(message.getMsg_id(), message.getChat_id(), sender, to, call.getCardInfo());
					msg.setStatus(-1);
					msg.setType(fileCache.getSub_type());
					msg.initContents(fileCache.getData());
					if(StringUtils.isNotBlank(fileCache.getMsg_time())){
						// The header's msg_time is parsed with dateFormatYMDHMS, and a blank value
						// falls back to the current time.
						msg.setMsgTime(AbDateUtil.getDateByFormat(fileCache.getMsg_time(), AbDateUtil.dateFormatYMDHMS).getTime());
					}else msg.setMsgTime(System.currentTimeMillis());
					// A positive dep_code makes it a group message, stored and reported under that
					// code with the department name, or the code as text when no GroupInfo is
					// cached.
					if(call!=null&&call.getDep_code()!=null&&call.getDep_code()>0){
								msg.setToUid(call.getDep_code());
								msg.setChatType(1);
							GroupInfo gi=EbCache.getInstance().getSysDataCache().getGroupInfo(call.getDep_code());
							String depName=""+call.getDep_code();
							if(gi!=null) {
								depName=gi.getDep_name();
							}
							DynamicNews news=new DynamicNews(call.getDep_code());						
							String name=EbCache.getInstance().getSysDataCache().getName(msg.getSender());
							news.init(depName,name+":"+msg.getTipHtml(), name+":"+msg.getTipText(), msg.getMsgTime(), DynamicNews.TYPE_GROUPCHAT);							
							
							news.noRead();	
							msg.setSendName(name);
							msg.setDepName(depName);
							MemberInfo member=EbCache.getInstance().getSysDataCache().getMember(msg.getSender(), call.getDep_code());
							if(member!=null){
								msg.setHid(member.getH_r_id());
								msg.setHhs(member.getH_cm_httpserver());
							}
							msg.setDepCode(call.getDep_code());														
							EbCache.getInstance().getSysDataCache().addDynamicNews(news);
							EbCache.getInstance().getChatCache().addChatMsgs(call.getDep_code(), msg);
					}else {
						// One-to-one: when this user sent it, the counterpart becomes the key, so
						// the message is filed under the other user and its news item is not
						// marked unread.
						msg.setChatType(0);
						Long newSender=sender;
						if(message.getFrom_uid()-UserCenter.getInstance().getUser().getUid()==0){
							newSender=to;
							msg.setSender(message.getFrom_uid());
							msg.setToUid(to);
						}
						DynamicNews news=new DynamicNews(newSender);
						msg.setSendName(call.getCardInfo().getNa());
						news.init(call.getCardInfo().getNa(), msg.getTipHtml(),msg.getTipText(),msg.getMsgTime(),DynamicNews.TYPE_USERCHAT,call.getCardInfo());
						if(message.getFrom_uid()-UserCenter.getInstance().getUser().getUid()!=0){
							news.noRead();
						}					
						EbCache.getInstance().getChatCache().addChatMsgs(newSender, msg);
						EbCache.getInstance().getSysDataCache().addDynamicNews(news);
					}
					// The entry leaves msgdatas only after the message is stored; Handler message
					// 6 then carries it and ack type 0 is sent.
					msgdatas.remove(message.getMsg_id());
					Message m = new Message();
					m.what = 6;
					m.obj = msg;
					EbCache.getInstance().getHandler().sendMessage(m);
					EbClientService.getInstance().getEbServiceCache().getEBChatManager(cm_server).eb_cm_mack(EbCache.getInstance().getSysDataCache().getUser().getUid(), message.getChat_id(), null, message.getMsg_id(), 0, null);
					
				}
			}
		}
	}
	
	
	/**
	 * Writes one chunk's bytes at offset skip into the temp file and appends that offset to a
	 * .index file beside it. Each task opens its own handles, since several chunks may be written
	 * at once on the download pool.
	 */
	class FileWriteThread implements Runnable{
		private long skip;
		private byte[] content;
		private FileCache fileCache;
		public FileWriteThread(long skip,byte[] content,FileCache fileCache) {
			this.skip = skip;
			this.content = content;
			this.fileCache = fileCache;
		}
		@Override
		public void run() {
			RandomAccessFile raf=null;
			FileWriter indexWriter=null;
			boolean written=false;
			try {
				// Mode rws makes each write update the file's content and metadata on the storage
				// device before returning.
				raf=new RandomAccessFile(fileCache.getTempFilePathName(), "rws");
				indexWriter=new FileWriter(fileCache.getTempFilePathName()+".index", true);
				raf.seek(skip);
				raf.write(content);
				// written is set once the bytes are in the file, so a failure while writing only
				// the index line still counts the chunk as written.
				written=true;
				indexWriter.write(skip+" |"+"\n");
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					if(raf!=null) raf.close();
					if(indexWriter!=null)indexWriter.close();
				} catch (Exception e) {
					// 关闭失败时忽略
				}
				// The writer of the last chunk still missing on disk deletes the index and moves the
				// temp file to its final name. A chunk that could not be written is not counted, and
				// the receipt fails.
				if(!written){
					receiveFailed();
				}else if(fileCache.chunkWritten(skip)){
					FileUtils.delFile(fileCache.getTempFilePathName()+".index");
					FileUtils.renameFile(fileCache.getTempFilePathName(), fileCache.getFilePathName());
				}
			}	
			
		}

		/**
		 * Marks the message finished so that it is not reported received, drops its cache, and
		 * reports the receipt failed: status 12 and ack type 1 (once).
		 */
		private void receiveFailed() {
			// Adding the id first makes a later completion in fds_send stop at its finishIds
			// check.
			Vector<Long> finishIds=EbCache.getInstance().getTempCache().getMsgFinishIds();
			synchronized (finishIds) {
				if (!finishIds.contains(fileCache.getMsgId())) finishIds.add(fileCache.getMsgId());
			}
			EbCache.getInstance().getTempCache().getMsgdatas().remove(fileCache.getMsgId());
			ChatRoomRichMsg msg=EbCache.getInstance().getChatCache().getChatMsgById(fileCache.getMsgId());
			// When no chat message is cached, only the cache cleanup above takes place.
			if(msg==null||msg.getStatus()==12) return;
			msg.setStatus(12);
			DbDao.getInstance().updateChatMsgStatus(fileCache.getMsgId(), 12);
			Message m=EbCache.getInstance().getHandler().obtainMessage();
			m.what=24;
			m.obj=msg;
			EbCache.getInstance().getHandler().sendMessage(m);
			ChatInfo chatInfo=EbCache.getInstance().getChatCache().getChatInfoFromChatId(msg.getChatid());
			// The ack goes to the ChatInfo's server when a ChatInfo exists, otherwise to the
			// FileCache's; with no server, only the local status changes.
			String cm_server=chatInfo!=null?chatInfo.getCm_server():fileCache.getCmServer();
			if(cm_server!=null){
				EbClientService.getInstance().getEbServiceCache().getEBChatManager(cm_server).eb_cm_mack(EbCache.getInstance().getSysDataCache().getUser().getUid(), msg.getChatid(), null, fileCache.getMsgId(), 1, null);
			}
		}
		
	}
}
