/*
 * Wraps a serial device opened through native code: open or openSerialPort gets one file
 * descriptor, and both streams wrap it. openSerialPort also starts a reader thread that polls the
 * input stream and hands each chunk to the ReceiveDataListener or, when none is set, to dataList,
 * where sendDataAndGetResult waits on the same lock for a reply. receiveBytes and sendBytes
 * instead read and write directly on the calling thread. getInstance shares one static instance,
 * and shutdown or closeSerialPort release the streams and that instance. Static helpers list
 * serial devices from /proc/tty/drivers and /dev.
 */
package com.evlania.serialport;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 串口
 */
public class SerialPort {
    private static final String TAG = SerialPort.class.getName();
    /***是否调试，传输是否输出传输数据**/
    private boolean DEBUG = true;
    /***
     * 等待串口返回数据时间**/
    private int waitTime = 2000;
    private  FileDescriptor mFd;
    private  FileInputStream mFileInputStream;
    private  FileOutputStream mFileOutputStream;
    /**
     * Shared instance handed out by getInstance and cleared by shutdown and closeSerialPort.
     */
    private static SerialPort mSerialPort;
    /**
     * Reply slot shared by the reader thread and sendDataAndGetResult, used as the lock and
     * wait/notify monitor. The reader only adds to it while it is empty, so it holds at most the
     * first chunk after each clear.
     */
    private ArrayList<byte[]> dataList = new ArrayList<>();

    //串口label
    private String deviceName = "";
    //串口波特率
    private int baudrate = -1;

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }
    public FileDescriptor getFileDescriptor(){
        return mFd;
    }

    /**
     * 串口监听，如果有监听器则通过监听器返回串口接收到的数据
     */
    private Thread mReadThread;

    private ReceiveDataListener receiveDataListener;

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    static {
        // Loads the native library that supplies open(String, int) and close().
        System.loadLibrary("SerialPort");
    }

    public SerialPort(){
        MyLog.log("串口构造完成");
    }

    private SerialPort(String deviceName){
        this.deviceName = deviceName;
        MyLog.log("串口构造完成："+deviceName);
    }

    public static SerialPort getInstance(){
        if(mSerialPort==null){
            mSerialPort = new SerialPort();
        }
        MyLog.log("获取串口实例："+mSerialPort);
        return mSerialPort;
    }

    /**
     * Only the first call creates the instance, so deviceName is ignored once an instance exists,
     * including one made by the no-argument getInstance.
     */
    public static SerialPort getInstance(String deviceName){
        if(mSerialPort==null){
            mSerialPort = new SerialPort(deviceName);
        }
        MyLog.log("获取串口实例："+mSerialPort);
        return mSerialPort;
    }

    public  InputStream getInputStream() {
        return mFileInputStream;
    }

    // JNI
    public native FileDescriptor open(String path, int baudrate);

    public  OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void setReceiveDataListener(ReceiveDataListener receiveDataListener) {
        this.receiveDataListener = receiveDataListener;
    }

    public ReceiveDataListener getReceiveDataListener() {
        return receiveDataListener;
    }

    public native void close();




    /**
     * 关闭串口
     * @return
     */
    public boolean shutdown()
    {
        boolean re = false;
        try {
            if(mFileInputStream!=null) {
                mFileInputStream.close();
                mFileInputStream = null;
            }
            if(mFileOutputStream!=null) {
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            // Closes the native port through the shared static instance rather than this object,
            // then clears it so getInstance builds a fresh one.
            if(mSerialPort!=null) {
                mSerialPort.close();
                mSerialPort = null;
            }
            re = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    /**
     * A null output stream throws inside the try and is only logged.
     */
    public void flush(){
        try {
            mFileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送消息
     * @param length
     * @param message
     * @param offset
     * @param timeoutMs
     * @return
     */
    public boolean sendBytes(Integer length, byte[] message, Integer offset, Integer timeoutMs)
    {
        boolean re = false;
        try {
            // The timeout is not consulted; the write goes straight to the stream, and any
            // exception, including a null stream, yields false.
            mFileOutputStream.write(message, offset, length);
            re = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    /**
     * 读取数据
     * @param length
     * @param messageSpace
     * @param offset
     * @param timeoutMs
     * @return
     */
    public byte[] receiveBytes(Integer length,byte[] messageSpace,Integer offset,Integer timeoutMs)
    {
        if (messageSpace == null)
            messageSpace = new byte[length + offset];
        try {

                // Polls in 1 ms sleeps until length bytes are buffered or 1000 polls have passed,
                // so the wait lasts at least about one second.
                int responseWaitTime = 0;
                while ((mFileInputStream.available() < length) && (responseWaitTime < 1000))
                {
                    Thread.sleep(1);
                    responseWaitTime++;
                }
                if (mFileInputStream.available() <= 0) {
                    // With nothing available the port is shut down and null is returned.
                    shutdown();
                    throw new Exception("No Response from reader.");
                }
                // A single read may deliver fewer than length bytes once any data is present; the
                // buffer is returned either way.
                mFileInputStream.read(messageSpace, offset, length);


        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return messageSpace;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // Interrupting and nulling mReadThread both end the reader loop, which checks this field
        // on every pass.
        if(mReadThread!=null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        if(mFileInputStream!=null) {
            try {
                mFileInputStream.close();
                mFileInputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mFileOutputStream!=null) {
            try {
                mFileOutputStream.close();
                mFileOutputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mSerialPort!=null) {
            mSerialPort.close();
            mSerialPort=null;
        }

    }

    /**
     * 打开串口
     */
    public boolean open() {
        boolean re = false;

        // Without a device name and baud rate nothing is opened and false is returned.
        if((!TextUtils.isEmpty(deviceName))&&(baudrate!=-1)){

            File device = new File(deviceName);
            /* Check access permission */
            if (!device.canRead() || !device.canWrite()) {
                try {
                    /* Missing read/write permission, trying to chmod the file */
                    String command="chmod 777 "+device.getAbsolutePath();
                    Log.i("spdev","command = "+command+"\ndevice.getAbsolutePath = "+device.getAbsolutePath());
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(command);

                } catch (Exception e) {
                    Log.i("spdev","chmod fail!!  !!");
                    e.printStackTrace();
                    throw new SecurityException();
                }
                Log.i(TAG, "Get serial port read/write   permission");
            }

            // Unlike openSerialPort, this path starts no reader thread, so data is read only
            // through receiveBytes or getInputStream.
            mFd = open(device.getAbsolutePath(), baudrate);
            if(mFd==null){
                Log.e(TAG, "native open returns null ");
            }else{
                mFileInputStream = new FileInputStream(mFd);
                mFileOutputStream = new FileOutputStream(mFd);
                re = true;
            }
        }

        return re;

    }

    /**
     * 开启串口
     * @param device
     * @param baudrate
     * @throws SecurityException
     * @throws IOException
     */
    public void openSerialPort(File device, int baudrate) throws SecurityException, IOException {
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                String command="chmod 777 "+device.getAbsolutePath();
                Log.i("spdev","command = "+command+"\ndevice.getAbsolutePath = "+device.getAbsolutePath());
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(command);

            } catch (Exception e) {
                Log.i("spdev","chmod fail!!  !!");
                e.printStackTrace();
                throw new SecurityException();
            }
            Log.i(TAG, "Get serial port read/write   permission");
        }

        mFd = open(device.getAbsolutePath(), baudrate);
        if(mFd==null){
            Log.e(TAG, "native open returns null ");
            // A failed native open is reported as IOException here, whereas open() returns false.
            throw new IOException();
        }
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);


        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Locks the Runnable itself, which no other code shares, so it does not coordinate
                // with the dataList lock.
                synchronized (this) {
                    Thread readThread;
                    // Reads the field on each pass, so closeSerialPort stops the loop either by
                    // interrupting the thread or by setting the field to null.
                    while((readThread = mReadThread)!=null&&(!readThread.isInterrupted())) {
                        try {
                            if(mFileInputStream!=null) {
                                // Polls available() in a tight loop with no sleep; only a positive
                                // count leads to a read.
                                int size = mFileInputStream.available();
                                if(size>=0){
                                    if(size != 0)
                                    {
                                        byte[] buffer = new byte[size];
                                        // 这是调用串口就有数据时的数据传入，没有数据时时不会进入
                                        mFileInputStream.read(buffer, 0, size);
                                        byte[] data = null;
                                        if (size > 0){
                                            data = new byte[size];
                                            for(int i=0;i<data.length;i++){
                                                data[i] = buffer[i];
                                            }
                                            if (DEBUG) {
                                                System.out.print("recieve data:");
                                                for (byte b : data) {
                                                    System.out.printf("%x ", b);
                                                }
                                                System.out.println();
                                                if (data != null && data.length > 0) {
                                                    MyLog.log("串口读线程本次读入数据长度：" + data.length);
                                                } else {
                                                    MyLog.log("串口读线程本次读入数据为空");
                                                }
                                            }
                                            MyLog.log("串口读线程本次,receiveDataListener："+receiveDataListener);
                                            // A set listener takes every chunk, so
                                            // sendData(byte[]) gets no reply while one is
                                            // registered.
                                            if (receiveDataListener != null) {
                                                MyLog.log("串口读线程本次1");
                                                // 调用数据接口回传数据
                                                receiveDataListener.receive(data);
                                            } else {
                                                synchronized (dataList) {
                                                    // Only the first chunk since the last clear is kept;
                                                    // later chunks just wake the waiter and are dropped.
                                                    if (dataList.isEmpty()) {
                                                        MyLog.log("串口读线程本次2");
                                                        dataList.add(data);
                                                        dataList.notifyAll();
                                                    }else{
                                                        MyLog.log("串口读线程本次3");
                                                        dataList.notifyAll();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyLog.log("串口读线程异常:"+e.getMessage());
                            // Any read or listener exception ends the thread for good; only
                            // openSerialPort starts a new one.
                            return;
                        }

                    }
                    MyLog.log("串口读线程结束");
                }
            }
        });
        mReadThread.start();
    }

    /**
     * 发送指令
     * @param data
     */
    public void sendData(byte[] data,ReceiveDataListener receiveDataListener) {
        // Stores the listener before writing, so the reply reaches it through the reader thread
        // instead of being returned.
        this.receiveDataListener = receiveDataListener;
        if(mFileOutputStream!=null&&data!=null) {

            if (DEBUG) {
                System.out.print("send:");
                for (byte b : data) {
                    System.out.printf("%x ", b);
                }
                System.out.println();
            }
            if (mFileOutputStream != null&&data!=null) {
                synchronized(dataList) {
                    // Clearing under the lock stops a stale chunk from an earlier exchange
                    // remaining in the reply slot.
                    dataList.clear();
                    try {
                        mFileOutputStream.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 发送指令到串口并读取返回数据
     * @param data
     * @return
     */
    public byte[] sendData(byte[] data) {
        byte[] re = null;
        if(mFileOutputStream!=null&&data!=null) {
            if (DEBUG) {
                System.out.print("send:");
                for (byte b : data) {
                    System.out.printf("%x ", b);
                }
                System.out.println();
            }
            if (mFileOutputStream != null&&data!=null) {
                // Blocks the caller for up to about two waitTime periods until the reader thread
                // posts a reply.
                re = sendDataAndGetResult(data);
            }
        }
        return re;
    }

    /**
     * 向串口发送数据并得到有否接收到有效数据
     * @param data
     * @return
     */
    private byte[] sendDataAndGetResult(byte[] data){
        byte[] re = null;
        boolean isInterupted = false;
        try {
            // The lock is held across clear and write, and wait releases it so the reader thread
            // can add the reply.
            synchronized(dataList) {
                dataList.clear();
                mFileOutputStream.write(data);
                // Deadline is one waitTime after the write, e.g. 2000 ms later with the default.
                long srcT = SystemClock.elapsedRealtime(),dstT=srcT+waitTime;//得到当前时间
                int loopNum = 0;
                while (true){
                    loopNum++;
                    long gap = dstT-SystemClock.elapsedRealtime();
                    if(gap>waitTime){
                        gap = waitTime;
                    }
                    // Exits on a passed deadline, an interrupt or the third pass, so at most two
                    // waits run. With waitTime 2000 and no reply, the first wait ends near the
                    // deadline; if the second pass still finds gap at or above zero it waits up to
                    // 2000 ms more, and the third pass stops, about 4000 ms in total.
                    if(gap<0||loopNum>=3||isInterupted){
                        break;
                    }else {
                        try{
                            dataList.wait(waitTime);
                        }catch(InterruptedException ine){
                            isInterupted=true;
                        }
                        // A wake-up with an empty list, from notifyAll with nothing new stored or
                        // a spurious return, just loops again.
                        if(dataList.size()>0){
                            break;
                        }
                    }
                }
                if(isInterupted){
                    // Restores the interrupt flag swallowed by the wait so the caller can still
                    // see it.
                    Thread.currentThread().interrupt();
                }
                if(dataList.size()>0){
                    re = dataList.get(0);

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re;
    }

    /***
     * 使用前向来先获取所有可用的串口
     * @return
     */
    public static Vector<Driver> getDrivers() {
        Vector<Driver> drivers = new Vector<Driver>();
        try (LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"))) {
            String l;
            while((l = r.readLine()) != null) {
                // Splits a /proc/tty/drivers line on runs of spaces; a line such as "serial
                // /dev/ttyS 4 64-67 serial" has five fields, with the driver name first and the
                // device path prefix second.
                String[] w = l.split(" +");
                if((w.length == 5) && (w[4].equals("serial"))) {
                    Log.d(TAG,"Found new driver: "+ w[1]);
                    Driver driver = new Driver();
                    driver.setName(w[0]);
                    String root = w[1];
                    driver.setRoot(root);
                    Vector<DriverFile> files = new Vector<DriverFile>();
                    File[] allfiles = new File("/dev").listFiles();
                    for(int i = 0; i < allfiles.length; i++) {
                        // Matches by path prefix, so root /dev/ttyS picks up /dev/ttyS0,
                        // /dev/ttyS1 and any other name that begins with it.
                        if(allfiles[i].getAbsolutePath().startsWith(root)){
                            Log.d(TAG,"Found new device: "+ allfiles[i]);
                            DriverFile file = new DriverFile();
                            file.setDriverName(driver.getName());
                            file.setFileName(allfiles[i].getName());
                            file.setPath(allfiles[i].getAbsolutePath());
                            files.add(file);
                        }
                    }
                    driver.setFiles(files);
                    drivers.add(driver);
                }
            }
            return drivers;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading fails, the drivers found before the failure are still returned.
        return drivers;
    }

    /***
     * 使用前向来先获取所有可用的串口
     * @return
     */
    public static  List<DriverFile> getDriverFiles(){
        // Flattens the device files of every driver found by getDrivers into one list, in driver
        // order.
        List<DriverFile> list = new ArrayList<DriverFile>();
        Vector<Driver> drivers = getDrivers();
        for(Driver driver:drivers){
            Vector<DriverFile> files = driver.getFiles();
            for(DriverFile driverFile:files){
                list.add(driverFile);
            }
        }
        return list;
    }

}
