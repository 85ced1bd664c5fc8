/*
 * Plain bean for one serial driver: its name, its device root path and the device files found
 * under that root.
 */
package com.evlania.serialport;

import java.util.Vector;

/**
 * 串口驱动：/proc/tty/drivers 中的一个 serial 驱动及其设备文件
 */
public class Driver {
    private String name;
    private String root;
    /**
     * Stays null until setFiles is called, and getFiles returns this same Vector to callers.
     */
    private Vector<DriverFile> files;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public Vector<DriverFile> getFiles() {
        return files;
    }

    public void setFiles(Vector<DriverFile> files) {
        this.files = files;
    }
}
