/*
 * Checks the serial-port listing against what the test itself reads from /proc/tty/drivers and
 * /dev on the host. It compares driver names with roots, then device files, as ordered string
 * lists. It runs under Robolectric so Android classes are available off a device.
 */
package com.evlania.serialport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortListTest {

    /** Every serial driver of this machine's /proc/tty/drivers is listed with the /dev entries under its root. */
    @Test
    public void listsTheMachinesSerialPorts() throws Exception {
        List<String> expectedDrivers = new ArrayList<String>();
        List<String> expectedPaths = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            // Fields are split on runs of spaces, and a serial line needs exactly five of them:
            // name, root, major, minor range and a last field of serial.
            String[] w = line.split(" +");
            if (w.length == 5 && w[4].equals("serial")) {
                expectedDrivers.add(w[0] + " " + w[1]);
                // Any /dev entry whose path starts with the root counts, so a root of /dev/ttyS
                // picks up ttyS0, ttyS1 and so on, in the order listFiles gives.
                for (File f : new File("/dev").listFiles()) {
                    if (f.getPath().startsWith(w[1])) {
                        expectedPaths.add(w[0] + " " + f.getName() + " " + f.getPath());
                    }
                }
            }
        }

        Vector<Driver> drivers = SerialPort.getDrivers();
        List<String> listedDrivers = new ArrayList<String>();
        for (Driver driver : drivers) {
            listedDrivers.add(driver.getName() + " " + driver.getRoot());
        }
        List<String> listedPaths = new ArrayList<String>();
        for (DriverFile file : SerialPort.getDriverFiles()) {
            listedPaths.add(file.getDriverName() + " " + file.getFileName() + " " + file.getPath());
        }
        // List equality is order-sensitive, so the listing must keep the proc file's driver order
        // and the same /dev order.
        assertEquals(expectedDrivers, listedDrivers);
        assertEquals(expectedPaths, listedPaths);
    }
}
