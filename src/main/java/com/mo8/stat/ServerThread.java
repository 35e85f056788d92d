/*
 * Runs a client socket loop that connects to a configured host and port, sends queued byte buffers
 * one at a time, reads a reply after each one, and passes the parsed results to a SocketCallback.
 * Callers queue data with write(), and the run loop drains the queue under writelock. Connection
 * attempts and the back-off wait between them are guarded by lock. Buffers that were sent but not
 * answered are kept in a map and put back on the queue when a pass ends. Failures are counted, and
 * once a count exceeds RetryTimes the loop reports an error flag and stops.
 */
package com.mo8.stat;

import com.mo8.andashi.utils.ProtocolInputStream;
import com.mo8.andashi.utils.ProtocolOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * android socket通信服务线程类
 */
public class ServerThread extends Thread {
	/**
	 * Replaced on every connection attempt and set to null by socketDisconnect, so isConnected()
	 * reports false after any reset.
	 */
	private Socket socket;
	
	private DataInputStream dataInputStream;
	private DataOutputStream dataOutputStream;
	/**
	 * Outgoing buffers waiting to be sent; write() adds to it under writelock and run() drains it.
	 */
	private ConcurrentLinkedQueue<byte[]> concurrentLinkedQueue;
	/** 命令类型码  */
	private int cmd;
	
	/**
	 * Buffers that were sent but whose reply has not been read yet, keyed by the array's identity
	 * hash code, so two arrays with equal content are separate entries.
	 */
	private ConcurrentHashMap<Integer, byte[]> concurrentHashMap;
	private String ip = "-1";
	
	/** 端口  */
	private int port=0;
	/** 超时设置  */
	private int timeOut=1000*30;
	/** 等待错误重连时间 */
	private long waitMillis=3000;
	
	private SocketAddress socketAddress;
	/**
	 * lock guards connecting and the reconnect wait, while writelock guards the handoff of the
	 * queue between write() and run().
	 */
	private Object lock=new Object();
	private Object writelock=new Object();
	private static final int RetryTimes=6;
	private volatile boolean isConnect=false;
	private volatile boolean isWrite=false;
	/**
	 * Result map handed to the callback; its entries build up across passes and nothing in this
	 * class clears it.
	 */
	private ConcurrentHashMap<String, Object> map=new ConcurrentHashMap<String, Object>();
	private int errorCount=0;
	/** 读写错误次数  */
	private int error=0;
	/** 网络消息回调接口  */
	private SocketCallback callback;

	/**
	 * 构造函数
	 * @param callback
	 * @param command
	 */
	public ServerThread(SocketCallback callback, int command) {
		concurrentLinkedQueue=new ConcurrentLinkedQueue<byte[]>();
		concurrentHashMap=new ConcurrentHashMap<Integer, byte[]>();
		isConnect=true;
		this.callback=callback;
		this.cmd=command;
	}
	
	/**
	 * 设置端口
	 * @param port
	 */
	public void setPort(int port) {
		this.port=port;
	}
	/**
	 * 设置ip地址
	 * @param ip
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	@Override
	public void run() {
		super.run();
		
		while (isConnect) {
			//连接错误大于重连次数
			if(errorCount>RetryTimes){
				//每次连接都失败,带错误标记回调
				if(callback!=null){
					map.put(StasticEnviroment.ERROR, true);
					callback.socketReceive(map);
				}
				disConnect();
				continue;
			}
			//锁定线程,为连接
			synchronized (lock) {
				if(!isConnected()){
					try{
						socket=new Socket();
						socketAddress=new InetSocketAddress(ip, port);
						socket.connect(socketAddress,timeOut);
						socket.setSoTimeout(timeOut);
					}catch(Exception e){
						AnLog.e(getClass(),ip+"-----------------1------------------------"+port+" ---- "+e.getMessage());
						//连接错误,等待重连
						try {
							errorCount++;
							resetConnect();
							// The wait is bounded, so the next attempt comes after waitMillis
							// unless disConnect notifies lock sooner.
							lock.wait(waitMillis);
						} catch (InterruptedException e1) {
						}
						
						continue;
					}
				}
			}
			//连接成功
			if(isConnected()){
				try {
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					isWrite=true;
					synchronized (writelock) {
						// Blocks until write() queues a buffer or resetConnect notifies writelock.
						if(concurrentLinkedQueue.size()<=0){
							try{
								writelock.wait();
							}catch (InterruptedException e){
								continue;
							}
						}
						while (concurrentLinkedQueue.size()>0) {
							byte[] temp=concurrentLinkedQueue.poll();
							// The buffer is recorded before it is sent, so if the exchange fails
							// it is still in the map and finally can requeue it.
							concurrentHashMap.put(temp.hashCode(), temp);
							
							if(isWrite){
								if(dataOutputStream!=null){
									dataOutputStream.write(temp);
									dataOutputStream.flush();
								}
								dataInputStream=new DataInputStream(socket.getInputStream());
								if(dataInputStream!=null){
									ProtocolInputStream inputStream=new ProtocolInputStream(dataInputStream);
									// The reply is read right after each buffer is sent. A length
									// of 2 counts as a bare acknowledgement, and any other length
									// is parsed as a body.
									int length=inputStream.readUnsignedShort();
									map.put(StasticEnviroment.COMMAND, cmd);
									if(length!=2){
										concurrentHashMap.remove(temp.hashCode());
										// The body skips three bytes, then reads a command byte
										// and then a 4-byte unsigned user id.
										inputStream.read();
										inputStream.read();
										inputStream.read();
										int cm=inputStream.read();
										long user_id=inputStream.readUnsignedInt();
										AnLog.e(getClass(),ip+"-----------------2323------------------------"+port+" ---- "+user_id);
										map.put(StasticEnviroment.USER_ID, user_id);
										if(cm==StasticEnviroment.COMMAND_FETCH_SERVERS){
											//id服务器
											length=inputStream.read();
											byte[] buf=new byte[length];
											dataInputStream.readFully(buf,0, length);
											String server=new String(buf);
											int port=inputStream.readUnsignedShort();
											map.put(StasticEnviroment.ID_SERVER, server);
											map.put(StasticEnviroment.ID_PORT, port);
											//开关服务器
											length=inputStream.read();
											buf=new byte[length];
											dataInputStream.readFully(buf,0, length);
											server=new String(buf);
											port=inputStream.readUnsignedShort();
											map.put(StasticEnviroment.INFO_SERVER, server);
											map.put(StasticEnviroment.INFO_PORT, port);
											//点击服务器
											length=inputStream.read();
											buf=new byte[length];
											dataInputStream.readFully(buf,0, length);
											server=new String(buf);
											port=inputStream.readUnsignedShort();
											map.put(StasticEnviroment.CLICK_SERVER, server);
											map.put(StasticEnviroment.CLICK_PORT, port);
										}
									}else{
										concurrentHashMap.remove(temp.hashCode());
									}
								}
							}else{
								// When resetConnect has cleared isWrite, the polled buffer stays
								// in concurrentHashMap and finally puts it back on the queue.
								writelock.notify();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AnLog.e(getClass(),ip+"----------------2-------------------------"+port+" ---- "+e.getMessage());
					error++;
					resetConnect();
					// error counts failed exchanges and is kept apart from errorCount, which
					// counts failed connects.
					if(error>ServerThread.RetryTimes){
						//不再重试: 不重新添加, finally中带错误标记回调
						concurrentHashMap.clear();
						map.put(StasticEnviroment.ERROR, true);
						disConnect();
						continue;
					}
				} finally{
					//没有发送成功的重新添加到发送队列
					if(concurrentHashMap.size()!=0){
						Collection<byte[]> collection=concurrentHashMap.values();
						for (byte[] buffer : collection) {
							concurrentLinkedQueue.add(buffer);
						}
					}else{
						if(callback!=null){
							callback.socketReceive(map);
						}
						disConnect();
					}
				}
			}
		}
	}
	/**
	 * 写数据
	 * @param buffer
	 */
	public void write(byte[] buffer){
		// Adding and notifying under the same monitor the run loop waits on means the notify
		// cannot fall between its size check and its wait.
		synchronized (writelock) {
			concurrentLinkedQueue.add(buffer);
			writelock.notify();
		}
	}
	
	/** 断开连接并结束线程循环 */
	private void disConnect() {
		// Resets both failure counters and stops the loop; the notify wakes a thread waiting out
		// the reconnect delay.
		synchronized (lock) {
			errorCount=0;
			error=0;
			isConnect=false;
			lock.notify();
			resetConnect();
		}
	}
	/**
	 * 判断是否连接
	 * @return
	 */
	private boolean isConnected(){
		// A socket counts as connected only when it is non-null, not closed and reports
		// isConnected.
		boolean connected=false;
		if(socket!=null && !socket.isClosed()){
			connected=socket.isConnected();
		}
		return connected;
	}
	/**
	 * 重置连接
	 */
	private void resetConnect() {
		// Clearing isWrite under writelock and notifying it wakes a run loop that is blocked
		// waiting for data.
		synchronized (writelock) {
			isWrite=false;
			writelock.notify();
		}
		socketDisconnect();
	}
	
	private void socketDisconnect() {
		// Input and output are shut down before the streams and socket are closed. If any step
		// throws, a bare close is still attempted. The finally block always notifies the callback
		// and nulls all three fields, including after a failed connect.
		try{
			if(socket!=null){
				if(!socket.isInputShutdown()){
					socket.shutdownInput();
				}
				if(!socket.isOutputShutdown()){
					socket.shutdownOutput();
				}
			}
			if(dataOutputStream!=null){
				dataOutputStream.close();
			}
			if(dataInputStream!=null){
				dataInputStream.close();
			}
			if(socket!=null && !socket.isClosed()){
				socket.close();
			}
		}catch (Exception e) {
			//关闭输入输出失败时仍关闭socket
			try{
				if(socket!=null){
					socket.close();
				}
			}catch (IOException e1) {
			}
		}finally{
			if(callback!=null){
				callback.socketDisconnect();
			}
			dataOutputStream = null;
			dataInputStream = null;
			socket = null;
		}
	}
	
	private boolean writeBuffer(byte[] buffer) throws IOException, InterruptedException{
		ProtocolOutputStream outputStream=new ProtocolOutputStream();
		ProtocolOutputStream xorStream=new ProtocolOutputStream();
		//发送类型码
		xorStream.write(IOUtils.intToByteArray(cmd),0,1);
		//发送消息内容
		xorStream.write(buffer);
		byte[] bufBytes=xorStream.toByteArray();
		//数据进行异或
		byte []xorBytes=new byte[bufBytes.length];
		for(int i=0;i<bufBytes.length;i++){
			xorBytes[i]=(byte)(bufBytes[i]^0xb5);
		}
		//添加数据长度
		int len=5+xorBytes.length;
		outputStream.writeUnsignedShort(len);
		outputStream.write(IOUtils.intToByteArray(1),0,1);
		int checksum=4+xorBytes[0];
		for(int i=1;i<xorBytes.length;i++){
			checksum=checksum^xorBytes[i];
		}
		//计算异或值，发送
		outputStream.write(IOUtils.intToByteArray(checksum),0,1);
		outputStream.write(IOUtils.intToByteArray(4),0,1);
		//异或消息内容
		outputStream.write(xorBytes);
		if(dataOutputStream!=null){
			AnLog.e(ServerThread.class, printHexString(outputStream.toByteArray()));
			dataOutputStream.write(outputStream.toByteArray());
			dataOutputStream.flush();
			Thread.sleep(200);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Each byte is masked with 0xFF and padded to two upper-case hex digits; for example, byte -5
	 * becomes "FB" and 10 becomes "0A", giving "[0A FB ]".
	 */
	public static String printHexString(byte[] b) { 
		StringBuffer returnValue=new StringBuffer();
		for (int i = 0; i < b.length; i++) { 
			String hex = Integer.toHexString(b[i] & 0xFF); 
			if (hex.length() == 1) { 
				hex = '0' + hex; 
			} 
			returnValue.append(hex.toUpperCase()+" ");
		}
		return "["+returnValue.toString()+"]";
	}
}
