/*
 * Callback that receives each chunk of bytes read from the serial port.
 */
package com.evlania.serialport;

/***
 * 注释：串口数据接收监听器
 */

public interface ReceiveDataListener {
    void receive(byte [] data);
}
