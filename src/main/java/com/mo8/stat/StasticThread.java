/*
 * Runs a client thread that connects to a configured host and port, sends queued byte packets one
 * at a time, and reads one reply per packet, parsing its fields by the reply's command byte into a
 * shared map that is finally handed to a SocketCallback. Packets arrive through write(), which
 * feeds a static queue and wakes the thread; each sent packet is tracked in a static in-flight map
 * until its reply is read, and anything still tracked after a failure is requeued for the next
 * connection. Callers construct the thread, call setIp and setPort, then start it. Connection
 * failures and I/O failures each get more than RetryTimes attempts, with a pause between connect
 * attempts, before the callback is given an error flag. Once every packet is answered, the
 * callback receives the map and the thread disconnects and ends.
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

public class StasticThread extends Thread {
    private Socket socket;
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;
    private SocketAddress socketAddress;
    /**
     * Stays "-1" unless setIp is called before start; it goes straight into InetSocketAddress on
     * each connect attempt.
     */
    private String ip = "-1";
    private int port = 0;
    /**
     * Used both as the connect timeout and as SO_TIMEOUT, so a reply that takes longer than 30000
     * ms to arrive throws and counts as an I/O error in run.
     */
    private int timeOut = 30 * 1000;
    private int cmd;
    /**
     * Both counters are compared with a strict greater-than, so the seventh consecutive failure is
     * the one that gives up.
     */
    private static final int RetryTimes = 6;
    private long waitMillis = 3 * 1000L;
    /**
     * Static, so it is shared by every instance: the constructor turns it on and disConnect turns
     * it off, and run returns as soon as it is false.
     */
    private static volatile boolean isConnect = false;
    private SocketCallback callback;
    /**
     * Static queue of packets waiting to be sent; every constructor replaces it, so write() always
     * feeds the queue of the most recently constructed instance.
     */
    private static ConcurrentLinkedQueue<byte[]> concurrentLinkedQueue;
    /**
     * Packets sent but not yet answered, keyed by the array's hashCode, which for arrays is the
     * identity hash, so equal contents in two arrays are two entries.
     */
    private static ConcurrentHashMap<Integer, byte[]> concurrentHashMap;
    /**
     * Guards connecting and disconnecting and provides the pause between connect attempts;
     * writelock guards the queue wait and the isWrite flag.
     */
    private Object lock = new Object();
    private Object writelock = new Object();
    private static volatile boolean isWrite = false;
    /**
     * Accumulates reply fields across all packets and is never cleared, so a later reply
     * overwrites keys set by an earlier one.
     */
    private ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();
    /**
     * errorCount counts failed connect attempts, error counts I/O failures after connecting;
     * disConnect zeroes both.
     */
    private int errorCount = 0;
    private int error = 0;

    /**
     * Resets all static state, so creating a second instance discards packets queued for the
     * first.
     */
    public StasticThread(SocketCallback callback, int cmd) {
        super();
        StasticThread.concurrentLinkedQueue = new ConcurrentLinkedQueue<byte[]>();
        StasticThread.concurrentHashMap = new ConcurrentHashMap<Integer, byte[]>();
        StasticThread.isConnect = true;
        this.callback = callback;
        this.cmd = cmd;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void run() {
        super.run();
        while (true) {
            if (!StasticThread.isConnect) return;
            // More than RetryTimes failed connects: the callback gets the error flag, and
            // disConnect clears isConnect so the next pass returns at the top.
            if (errorCount > RetryTimes) {
                // Every connect failed: the caller is told, with the error flag.
                if (callback != null) {
                    map.put("error", true);
                    callback.socketReceive(map);
                }
                disConnect();
                continue;
            }

            synchronized (lock) {
                if (!isConnected()) {
                    try {
                        // A fresh Socket is made on each attempt because socketDisconnect nulls
                        // the field after every failure.
                        socket = new Socket();
                        socketAddress = new InetSocketAddress(ip, port);
                        socket.connect(socketAddress, timeOut);
                        socket.setSoTimeout(timeOut);
                    } catch (Exception e) {
                        AnLog.e(getClass(), ip + "-----------------1------------------------" + port + " ---- " + e.getMessage());
                        try {
                            // The failure is counted, the half-built socket is torn down, and the
                            // thread waits up to waitMillis, releasing lock meanwhile, before the
                            // loop retries.
                            errorCount += 1;
                            resetConnect();
                            lock.wait(waitMillis);
                        } catch (InterruptedException e1) {

                        }
                        continue;
                    }
                }
            }

            if (isConnected()) {
                try {
                    // A new output stream wraps the socket on every pass, since socketDisconnect
                    // nulls the old one.
                    dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    // Set before waiting so that only a later resetConnect can stop the send loop
                    // below.
                    StasticThread.isWrite = true;
                    synchronized (writelock) {
                        // With nothing queued the thread blocks until write() or resetConnect
                        // notifies; an interrupt just restarts the outer loop.
                        if (concurrentLinkedQueue.size() <= 0) {
                            try {
                                writelock.wait();
                            } catch (InterruptedException e) {
                                continue;
                            }
                        }
                        while (concurrentLinkedQueue.size() > 0) {
                            byte[] temp = concurrentLinkedQueue.poll();
                            // Recorded before writing, so an exception before the reply leaves it
                            // in the map, and the finally block requeues it.
                            concurrentHashMap.put(temp.hashCode(), temp);
                            if (StasticThread.isWrite) {
                                if (dataOutputStream != null) {
                                    dataOutputStream.write(temp);
                                    dataOutputStream.flush();
                                }
                                dataInputStream = new DataInputStream(socket.getInputStream());
                                if (dataInputStream != null) {
                                    ProtocolInputStream inputStream = new ProtocolInputStream(dataInputStream);
                                    // Each reply starts with an unsigned short length; a length of
                                    // 2 means no body follows, so the packet counts as answered
                                    // and the next one is sent.
                                    int msgLength = inputStream.readUnsignedShort();
                                    map.put("Command", cmd);
                                    if (msgLength == 2) {
                                        concurrentHashMap.remove(temp.hashCode());
                                        continue;
                                    }
                                    concurrentHashMap.remove(temp.hashCode());
                                    // Three header bytes are skipped; the fourth byte selects how
                                    // the rest of the reply is parsed.
                                    inputStream.read();
                                    inputStream.read();
                                    inputStream.read();
                                    int cm = inputStream.read();
                                    long userID = inputStream.readUnsignedInt();
                                    AnLog.e(getClass(), ip + "-----------------2323------------------------" + port + " ---- " + userID);
                                    map.put("User_ID", userID);
                                    // Three records follow, each a length byte, that many bytes
                                    // decoded with the platform charset, then an unsigned short
                                    // port, stored under the id, info and click keys in that
                                    // order.
                                    if (cm == StasticEnviroment.COMMAND_FETCH_SERVERS) {
                                        int length = inputStream.read();
                                        byte[] buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        String server = new String(buffer);
                                        int port = inputStream.readUnsignedShort();
                                        map.put("id_server", server);
                                        map.put("id_port", port);

                                        length = inputStream.read();
                                        buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        server = new String(buffer);
                                        port = inputStream.readUnsignedShort();
                                        map.put("info_server", server);
                                        map.put("info_port", port);

                                        length = inputStream.read();
                                        buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        server = new String(buffer);
                                        port = inputStream.readUnsignedShort();
                                        map.put("click_server", server);
                                        map.put("click_port", port);
                                        continue;
                                    } else if (cm == StasticEnviroment.COMMAND_PAGE) {
                                        // Both lengths come first and both strings after them,
                                        // back page before front page.
                                        int backLength = inputStream.read();
                                        int frontLength = inputStream.read();
                                        byte[] buffer = new byte[backLength];
                                        dataInputStream.readFully(buffer, 0, backLength);
                                        String backPage = new String(buffer);
                                        map.put("back_page", backPage);

                                        buffer = new byte[frontLength];
                                        dataInputStream.readFully(buffer, 0, frontLength);
                                        String frontPage = new String(buffer);
                                        map.put("front_page", frontPage);
                                        continue;
                                    } else if (cm == StasticEnviroment.COMMAND_UPDATE) {
                                        long token = inputStream.readUnsignedInt();
                                        map.put("token", token);
                                        long newVer = inputStream.readUnsignedInt();
                                        map.put("version", newVer);
                                        // The value read is multiplied by 1024 in long arithmetic,
                                        // so 300 becomes 307200 under apksize.
                                        long apkSize = inputStream.readUnsignedInt() * 1024L;
                                        map.put("apksize", apkSize);

                                        int verLength = inputStream.read();
                                        byte[] buffer = new byte[verLength];
                                        dataInputStream.readFully(buffer, 0, verLength);
                                        String versionName = new String(buffer);
                                        map.put("versionName", versionName);

                                        int length = inputStream.read();
                                        buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        String updateInfo = new String(buffer);
                                        map.put("updateinfo", updateInfo);

                                        length = inputStream.read();
                                        buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        String dl = new String(buffer);
                                        map.put("apkdl", dl);

                                        long dataTime = inputStream.readUnsignedInt();
                                        map.put("data_timestamp", dataTime);
                                        // Read only to move the stream past this field to the
                                        // download string that follows.
                                        long data = inputStream.readUnsignedInt();

                                        length = inputStream.read();
                                        buffer = new byte[length];
                                        dataInputStream.readFully(buffer, 0, length);
                                        String datadl = new String(buffer);
                                        map.put("datadl", datadl);

                                        // Three single-byte flags close the reply, each stored as
                                        // an int from 0 to 255.
                                        int popData = inputStream.read();
                                        map.put("popdate", popData);
                                        int is_collect = inputStream.read();
                                        map.put("is_collect", is_collect);
                                        int is_slient = inputStream.read();
                                        map.put("is_slient", is_slient);
                                        continue;
                                    } else if (cm == StasticEnviroment.COMMAND_TOKEN) {
                                        long token = inputStream.readUnsignedInt();
                                        AnLog.e(getClass(), "-------token----------------------------------");
                                        map.put("token", token);
                                        continue;
                                    }

                                }
                            } else {
                                // Reached only after a reset has cleared isWrite: each remaining
                                // packet is moved into the in-flight map without being sent, so
                                // the finally block puts all of them back on the queue.
                                writelock.notify();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any I/O failure lands here, including a read timeout or the stream ending
                    // mid-reply; the socket is reset so the next pass reconnects.
                    AnLog.e(getClass(), ip + "----------------2-------------------------" + port + " ----重试次数-- " + errorCount + e.getMessage());
                    error += 1;
                    resetConnect();
                    // When giving up, the in-flight map is emptied so the finally block takes its
                    // else branch and delivers the error to the callback.
                    if (error > RetryTimes) {
                        // No more retries: nothing is requeued, and the finally below hands the
                        // error to the callback.
                        concurrentHashMap.clear();
                        map.put("error", true);
                        disConnect();
                    }
                } finally {
                    AnLog.e(getClass(), ip + "----------------2-------------------------" + port + " --重试次数-- " + errorCount);
                    // Entries are copied back to the queue but stay in the map; when they are
                    // resent they go back under the same key, so none is tracked twice.
                    if (concurrentHashMap.size() != 0) {
                        // Requeue packets that were sent but not yet answered
                        Collection<byte[]> collection = concurrentHashMap.values();
                        for (byte[] buffer : collection) {
                            concurrentLinkedQueue.add(buffer);
                        }
                    } else {
                        // An empty in-flight map means every packet was answered or the map was
                        // cleared after giving up; either way the callback receives the map and
                        // the thread shuts down.
                        if (callback != null) {
                            callback.socketReceive(map);
                        }
                        disConnect();
                    }
                }
            }
        }
    }

    /**
     * Callable from any thread; the notify wakes run if it is waiting on an empty queue.
     */
    public void write(byte[] buffer) {
        synchronized (writelock) {
            concurrentLinkedQueue.add(buffer);
            writelock.notify();
        }
    }

    /**
     * Used both for the normal end and for giving up; clearing isConnect makes run return on its
     * next pass.
     */
    private void disConnect() {
        synchronized (lock) {
            errorCount = 0;
            error = 0;
            StasticThread.isConnect = false;
            lock.notify();
            resetConnect();
        }
    }

    /**
     * False once socketDisconnect has nulled the socket, which is what makes run reconnect after a
     * reset.
     */
    private boolean isConnected() {
        if (socket != null && !socket.isClosed()) {
            return socket.isConnected();
        }
        return false;
    }

    /**
     * Clearing isWrite under writelock stops the send loop from writing any further queued packet,
     * and the notify wakes a thread waiting for packets.
     */
    private void resetConnect() {
        synchronized (writelock) {
            StasticThread.isWrite = false;
            writelock.notify();
        }
        socketDisconnect();
    }

    /**
     * Runs after every failed connect attempt as well as on shutdown, so callback.socketDisconnect
     * fires once per retry; the finally always nulls the streams and socket.
     */
    private void socketDisconnect() {
        try {
            if (socket != null) {
                if (!socket.isInputShutdown()) {
                    socket.shutdownInput();
                }
                if (!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e) {
            // the connection is dropped anyway; a failed shutdown still closes the socket
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
            }
        } finally {
            if (callback != null) {
                callback.socketDisconnect();
            }
            dataOutputStream = null;
            dataInputStream = null;
            socket = null;
        }
    }

    @SuppressWarnings("unused")
	private boolean writeBuffer(byte[] buffer) throws IOException, InterruptedException {
        // Builds a frame: the payload is the first byte of IOUtils.intToByteArray(cmd) followed by
        // the buffer, every payload byte XORed with 0xB5, behind a header of length, the byte 1, a
        // check byte and the byte 4.
        ProtocolOutputStream sendOutputStream = new ProtocolOutputStream();
        ProtocolOutputStream xorStream = new ProtocolOutputStream();
        xorStream.write(IOUtils.intToByteArray(cmd), 0, 1);
        xorStream.write(buffer);
        byte[] xorArray = xorStream.toByteArray();
        byte[] sendArray = new byte[xorArray.length];
        for (int i = 0; i < xorArray.length; i++) {
            sendArray[i] = (byte) (xorArray[i] ^ 0xB5);
        }
        // The length counts the payload plus five bytes, so a two-byte payload gives 7.
        int msgLength = sendArray.length + 5;
        sendOutputStream.writeUnsignedShort(msgLength);
        sendOutputStream.write(IOUtils.intToByteArray(1), 0, 1);
        // The check byte starts from the first payload byte plus 4 and XORs in every later byte;
        // for payload bytes 0x10 and 0x03 that is 0x14 then 0x17.
        int valid = sendArray[0] + 4;
        for (int i = 1; i < sendArray.length; i++) {
            valid ^= sendArray[i];
        }
        sendOutputStream.write(IOUtils.intToByteArray(valid), 0, 1);
        sendOutputStream.write(IOUtils.intToByteArray(4), 0, 1);
        sendOutputStream.write(sendArray);

        // True only when an output stream exists and the frame was written; the 200 ms sleep
        // follows every successful write.
        boolean isWrite = false;
        if (dataOutputStream != null) {
            AnLog.e(StasticThread.class, printHexString(sendOutputStream.toByteArray()));
            dataOutputStream.write(sendOutputStream.toByteArray());
            dataOutputStream.flush();
            isWrite = true;
            Thread.sleep(200);
        }
        return isWrite;

    }

    /**
     * Turns bytes into two uppercase hex digits each, separated by spaces inside brackets; the &
     * 0xFF maps a byte of -1 to FF, so {0x0A, -1} gives "[0A FF ]" and an empty array gives "[]".
     */
    public static String printHexString(byte[] b) {
        StringBuffer returnValue = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            String hex = (Integer.toHexString(b[i] & 0xFF));
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            returnValue.append(hex.toUpperCase() + " ");
        }
        return "[" + returnValue.toString() + "]";

    }

}
