/*
 * Streams a binary image to a device over TCP using a framed command protocol, and reports
 * progress on the main thread. Send starts a 250 ms timer that posts to mHandler, which calls the
 * listener with the bytes written and the payload size. Send also starts a worker thread. The
 * worker connects and sends enter-boot then start-program, drops reads until FRAME_FLASH_ADDR
 * bytes of the file have been read, and sends the rest in 512-byte download frames. It issues a
 * write command after every four full frames and once more at the end, then sends enter-app. Every
 * command goes through sendAndCheck. On errors the worker reconnects and restarts from the start
 * of the file; after 100 errors it reports failure by zeroing the size.
 */
package com.melmezo.app.bootloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.melmezo.app.util.CRC8Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class SendBinUtil {

    private    int port = 9908;
    private String hostIp;
    private Socket mConnectSocket = null;
    private static SendBinUtil sendUtil;
    private downFlashListener mDownFlash;
    private boolean isNeedToClose = false;
    private static final int FRAME_HEAD = 0x555555;
    private static final int FRAME_TAIL = 0xAAAAAA;
    private static final byte STATUS_SUCCESS = 0x10;
    private static final int FRAME_ADDR = 0x00;
    private static final int FRAME_FLASH_ADDR = 0x4000;
    private static final int FRAME_FLASH_SIZE = 0x10000;
    /**
     * The size sent by start-program: 0x10000 - 0x4000 - 1 = 0xBFFF.
     */
    private static final int FRAME_FLASH_TOTAL = (FRAME_FLASH_SIZE - FRAME_FLASH_ADDR - 1);
    private long fileLenSize;//文件总大小
    /**
     * This counts bytes covered by write commands, not bytes framed, so progress moves in
     * 2048-byte steps.
     */
    private long hasSendLen;//已发送大小
    private static final byte CMD_ENTER_BOOT = 0x01;
    private static final byte CMD_START_PROGRAM = 0x02;
    private static final byte CMD_DOWNLOAD_FLASH = 0x03;
    private static final byte CMD_WRITE_BLOCK = 0x04;
    private static final byte CMD_ENTER_APP = 0x07;
    private Timer mTimer;
    /**
     * Runs on the main thread on each timer tick. The reported size is fileLenSize minus the
     * dropped FRAME_FLASH_ADDR bytes, so a 20480-byte file reports 4096. When hasSendLen reaches
     * that size, the timer is cancelled before the final report and hasSendLen is cleared after
     * it. When fileLenSize is 0, the listener receives size 0, which is the failure signal.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void dispatchMessage(Message msg) {
            if(mDownFlash != null){
                if(hasSendLen + FRAME_FLASH_ADDR >= fileLenSize){
                    mTimer.cancel();
                }
                // 文件大小为0表示更新失败
                mDownFlash.progress(hasSendLen, fileLenSize == 0 ? 0 : fileLenSize - FRAME_FLASH_ADDR);
                if(hasSendLen + FRAME_FLASH_ADDR >= fileLenSize){
                    hasSendLen = 0;
                }
            }
        }
    };

    public interface downFlashListener {
        public void progress(long down, long size);
    }

    private SendBinUtil(String hostip, int portCfg){
         hostIp = hostip;
         port = portCfg;
    }

    /**
     * Keeps one instance, and every call overwrites host and port, so the next connection uses the
     * latest caller's target.
     */
    public static synchronized SendBinUtil setHostIp(String ip, int portCfg){
        if(sendUtil == null){
            sendUtil = new SendBinUtil(ip, portCfg);
        }
        sendUtil.hostIp = ip;
        sendUtil.port = portCfg;
        return sendUtil;
    }

    public synchronized void Send(final long fileLen, InputStream binStream, downFlashListener downFlash){
        fileLenSize = fileLen;
        // 标记文件开头，出错后可从头重发
        final InputStream inputStream = new BufferedInputStream(binStream, (int) fileLen + 1);
        inputStream.mark((int) fileLen + 1);
        // Without a listener no timer runs, so neither progress nor failure is reported.
        if(downFlash != null){
            mDownFlash = downFlash;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            }, 250, 250);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errCnt = 0;
        while (true) {
            try {
                    // An open socket is reused, and a null or closed one is reopened. Reads time
                    // out after one second, and the timeout exception causes a retry.
                    if(mConnectSocket == null || mConnectSocket.isClosed()){
                        mConnectSocket = new Socket(InetAddress.getByName(hostIp), port);
                        mConnectSocket.setSoTimeout(1000);
                    }
                    OutputStream outStream = mConnectSocket.getOutputStream();
                    InputStream inStream  = mConnectSocket.getInputStream();
                    isNeedToClose = false;
                    // The handshake runs on every connection, including reconnects, before any
                    // data frame is sent.
                    prepareData(inStream, outStream);

                    // The frame is 8 header bytes, up to 512 data bytes read at offset 8, then a
                    // CRC byte and three tail bytes, hence 512+12.
                    byte[] buf = new byte[512 + 12];
                    int len = 0, cnt = 0, oldReadLen =0, dropLen = 0;
                    boolean isGetAddr = false;
                    short addr = 0;
                    hasSendLen = 0;
                    while (isNeedToClose == false)
                    {
                        try {
                            len = inputStream.read(buf, 8, 512);
                            dropLen+=len;
                            // With full 512-byte reads, the first 32 reads (16384 bytes) are
                            // dropped, so the data sent starts at that file offset.
                            if(dropLen <= FRAME_FLASH_ADDR){
                                if(len==-1) {break;}else{continue;}
                            }
                            if(len!=-1){
                                if(!isGetAddr){
                                    // addr comes big-endian from data bytes 1 and 2 of the first
                                    // frame sent, and is later passed to enterApp.
                                    addr = (short)((buf[8+0+1] & 0xff)<<8 | (buf[8+1+1] & 0xff));
                                    isGetAddr = true;
                                }
                                byte[] sendData = buildCmd(CMD_DOWNLOAD_FLASH, buf, len+8);
                                sendAndCheck(sendData, len+12, inStream, outStream);

                                // cnt counts full frames since the last write, so the fourth full
                                // frame triggers a 2048-byte write at FRAME_FLASH_ADDR +
                                // hasSendLen. For example, the second write starts at 0x4000 +
                                // 2048 = 0x4800. A short read stores its length in oldReadLen for
                                // the final write.
                                if(cnt == 3 && len == 512) {
                                    cnt = 0; oldReadLen =0;
                                    //一次写块2K
                                    sendWrite(inStream, outStream, FRAME_FLASH_ADDR + (int)hasSendLen, (512*4));
                                    hasSendLen = hasSendLen + (512*4);
                                    continue;
                                } else if(len == 512){
                                    cnt++;
                                    continue;
                                }else{
                                    oldReadLen = len;
                                    continue;
                                }
                            }
                            else{
                                // At end of file the final write covers the frames since the last
                                // block, cnt*512 + oldReadLen. Then enter-app is sent, and
                                // hasSendLen is set to the full payload size so the next tick
                                // reports completion.
                                sendWrite(inStream, outStream, FRAME_FLASH_ADDR + (int)hasSendLen, (cnt*512)+oldReadLen);
                                enterApp(inStream, outStream, addr);
                                hasSendLen = fileLenSize - FRAME_FLASH_ADDR;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 关闭连接，回到文件开头，由外层重新连接、握手并从头发送
                            mConnectSocket.close();
                            inputStream.reset();
                            throw e;
                        }
                        // Reached only at end of file, because every data path above continues the
                        // loop.
                        break;
                    }
                    // On success the socket is closed and cleared, so a later Send opens a new
                    // connection.
                    mConnectSocket.close();
                    mConnectSocket = null;
                    return;
                }catch (Exception e) {
                    e.printStackTrace();
                    // Each failure waits 500 ms. At 100 failures, after at least 50 s of sleeping,
                    // both sizes are zeroed and one message is posted so the handler reports
                    // failure.
                    errCnt++;
                    SystemClock.sleep(500);
                    if(errCnt >= 100)
                    {
                        hasSendLen = 0;
                        fileLenSize = 0;
                        mHandler.sendEmptyMessage(0);
                        return;
                    }
                    else if(errCnt%10 == 0)
                    {
                        // Every tenth failure closes and drops the socket, so the next attempt
                        // reconnects from scratch.
                        try {
                            if(mConnectSocket != null && mConnectSocket.isConnected()){
                                mConnectSocket.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        mConnectSocket = null;
                    }
                }
            }
            }
        }).start();
    }

    /**
     * Each step waits for a successful reply before the next one is sent.
     */
    private void prepareData(InputStream ins, OutputStream ops) throws IOException {
        enterBoot(ins,ops);
        startProgram(ins, ops);
    }

    private void enterBoot(InputStream ins, OutputStream ops) throws IOException {
        // The enter-boot frame has no payload: 8 header bytes, the CRC at index 8 and the tail at
        // 9..11, 12 bytes in all.
        byte[] data = buildCmd(CMD_ENTER_BOOT, new byte[12], 8);
        sendAndCheck(data, 12, ins, ops);
    }

    private void enterApp(InputStream ins, OutputStream ops, short addr) throws IOException {
        // The 14-byte frame holds the header, two address bytes, the CRC and the tail.
        byte[] data = buildCmd(CMD_ENTER_APP, new byte[14], 8+2);
        //addr
        data[8+0] = (byte)(addr>>8);
        data[8+1] = (byte)(addr&0xff);
        // 地址写入后重新计算CRC
        data[8+2] = CRC8Utils.calcCrc8(data, 0, 8+2);

        sendAndCheck(data, 14, ins, ops);
    }

    private  void startProgram(InputStream ins, OutputStream ops) throws IOException {
        // 20 bytes: 8 header bytes, a 4-byte big-endian flash start, a 4-byte big-endian size, the
        // CRC and 3 tail bytes. For example, start 0x4000 is written as 00 00 40 00.
        byte[] initData = new byte[8 + 8 + 4];
        int flashAddr = FRAME_FLASH_ADDR ;
        int flashSize = FRAME_FLASH_TOTAL;

        initData[8 + 0] = (byte) ((flashAddr >> 24) & 0xff);
        initData[8 + 1] = (byte) ((flashAddr >> 16) & 0xff);
        initData[8 + 2] = (byte) ((flashAddr >> 8) & 0xff);
        initData[8 + 3] = (byte) ((flashAddr) & 0xff);

        initData[8 + 4] = (byte) ((flashSize >> 24) & 0xff);
        initData[8 + 5] = (byte) ((flashSize >> 16) & 0xff);
        initData[8 + 6] = (byte) ((flashSize >> 8) & 0xff);
        initData[8 + 7] = (byte) ((flashSize) & 0xff);

        byte[] data = buildCmd(CMD_START_PROGRAM, initData, 16);
        sendAndCheck(data, 20, ins, ops);
    }


    /**
     * Both call sites pass a byte count as the second argument, such as 2048 for a full block.
     * Both values are written big-endian in the same layout as startProgram.
     */
    private  void sendWrite(InputStream ins, OutputStream ops, int start, int end) throws IOException {
        byte[] initData = new byte[8 + 8 + 4];

        initData[8 + 0] = (byte) ((start >> 24) & 0xff);
        initData[8 + 1] = (byte) ((start >> 16) & 0xff);
        initData[8 + 2] = (byte) ((start >> 8) & 0xff);
        initData[8 + 3] = (byte) ((start) & 0xff);

        initData[8 + 4] = (byte) ((end >> 24) & 0xff);
        initData[8 + 5] = (byte) ((end >> 16) & 0xff);
        initData[8 + 6] = (byte) ((end >> 8) & 0xff);
        initData[8 + 7] = (byte) ((end) & 0xff);

        byte[] data = buildCmd(CMD_WRITE_BLOCK, initData, 16);
        sendAndCheck(data, 20, ins, ops);
    }

    /**
     * Resends the same frame until a full 12-byte reply arrives whose CRC over bytes 0-7 equals
     * byte 8 and whose byte 5 has upper nibble 0x10. After a short or closed read it waits a
     * further 100 ms before resending. There is no attempt limit here, so it returns only on
     * success or leaves through an exception from write or read.
     */
    private  void sendAndCheck(byte[] data, int sendlen, InputStream ins, OutputStream ops) throws IOException {
        byte[] readData = new byte[12];
        int len;
        while (true)
        {
            ops.write(data, 0, sendlen);
            len = ins.read(readData);
            SystemClock.sleep(20);
            if (len == -1 || len < 12)
            {
                SystemClock.sleep(100);
                continue;
            }
            byte crc8 = CRC8Utils.calcCrc8(readData, 0, len-4);
            if ((crc8 != readData[len-4]) || ((readData[5] & 0xf0) != STATUS_SUCCESS))
            {
                continue;
            }
            return;
        }
    }

    /**
     * Fills the frame in place: 0x55 three times, a 16-bit length, the command and the 16-bit
     * FRAME_ADDR. It then puts a CRC8 over the first len bytes at index len, followed by 0xAA
     * three times, so the array must hold at least len+4 bytes. len counts header plus payload, so
     * a full data frame passes 8+512=520 and becomes 524 bytes.
     */
    private byte[] buildCmd(byte cmd, byte[] payload, int len)
    {
        payload[0] = 0x55;
        payload[1] = 0x55;
        payload[2] = 0x55;
        payload[3] = (byte)((len>>8) & 0xff);
        payload[4] = (byte)((len) & 0xff);
        payload[5] = (byte)(cmd & 0xff);
        payload[6] = (byte)((FRAME_ADDR>>8) & 0xff);
        payload[7] = (byte)((FRAME_ADDR) & 0xff);

        payload[len] = CRC8Utils.calcCrc8(payload, 0, len);

        payload[len+1] = (byte) 0xAA;
        payload[len+2] = (byte) 0xAA;
        payload[len+3] = (byte) 0xAA;
        return payload;
    }
}
