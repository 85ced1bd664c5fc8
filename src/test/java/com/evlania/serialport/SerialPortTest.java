/*
 * Exercises SerialPort against a loopback device started as a Python child process before each
 * test and destroyed after it. Each test takes a port from getInstance with the device path, opens
 * it through open with a baud rate or through openSerialPort, and checks that what is sent comes
 * back. Helper checks read live thread stacks and /proc/self/fd to confirm that closing ended the
 * read thread and released the descriptor.
 */
package com.evlania.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Talks to the loopback device of stubs/serial_loopback.py as an app talks to /dev/ttyS1. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    /**
     * The bytes straddle the signed-byte edge, 0x7f then 0x80 and 0xff, so values above 127 must
     * survive the round trip unchanged.
     */
    private static final byte[] MESSAGE = {0x01, 0x7f, (byte) 0x80, (byte) 0xff};

    private Process device;
    private String path;

    @Before
    public void startDevice() throws IOException {
        device = new ProcessBuilder("python3", "stubs/serial_loopback.py").start();
        // The script's first output line is taken as the device path, and readLine blocks until it
        // is printed.
        path = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    @After
    public void stopDevice() {
        // The port is closed before the process is destroyed, so it lets go of the device first.
        SerialPort.getInstance().closeSerialPort();
        device.destroy();
    }

    @Test
    public void opensByNameAndTalksRaw() {
        SerialPort port = SerialPort.getInstance(path);
        port.setBaudrate(9600);
        assertTrue(port.open());
        assertTrue(port.sendBytes(MESSAGE.length, MESSAGE, 0, 1000));
        // With a null buffer, receiveBytes is expected to return its own array holding the four
        // echoed bytes.
        assertArrayEquals(MESSAGE, port.receiveBytes(MESSAGE.length, null, 0, 1000));
        // Nothing more was sent, so this read must time out and give null.
        assertNull("no reply", port.receiveBytes(MESSAGE.length, new byte[MESSAGE.length], 0, 1000));
    }

    @Test
    public void sendDataWaitsForTheReply() throws IOException {
        SerialPort port = SerialPort.getInstance(path);
        port.openSerialPort(new File(path), 115200);
        // sendData is expected to wait for the echo and return it.
        assertArrayEquals(MESSAGE, port.sendData(MESSAGE));
    }

    @Test
    public void listenerReceivesTheReplyOnTheReadThread() throws Exception {
        SerialPort port = SerialPort.getInstance(path);
        port.openSerialPort(new File(path), 115200);
        BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(8);
        Thread caller = Thread.currentThread();
        // Only calls from a thread other than the test's own are recorded, so a reply delivered
        // synchronously on the caller would not pass.
        port.sendData(MESSAGE, data -> {
            if (Thread.currentThread() != caller) {
                received.add(data);
            }
        });
        // poll gives null after getWaitTime milliseconds with no reply, and that fails the
        // comparison.
        assertArrayEquals(MESSAGE, received.poll(port.getWaitTime(), TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeEndsTheReadThreadAndReleasesThePort() throws Exception {
        SerialPort port = SerialPort.getInstance(path);
        port.openSerialPort(new File(path), 115200);
        port.closeSerialPort();
        assertClosed();

        // Once a port is closed, getInstance must hand out a new object.
        SerialPort next = SerialPort.getInstance(path);
        assertNotSame(port, next);
        next.openSerialPort(new File(path), 115200);
        // The three ways of closing, closeSerialPort, shutdown and close, are each checked in
        // turn.
        assertTrue(next.shutdown());
        assertClosed();

        SerialPort last = SerialPort.getInstance(path);
        assertNotSame(next, last);
        last.setBaudrate(9600);
        assertTrue(last.open());
        last.close();
        assertClosed();
    }

    @Test
    public void failedOpensReturnFalseOrThrow() {
        SerialPort port = SerialPort.getInstance(path);
        // Without setBaudrate, open must fail, and 12345 is not a rate termios defines.
        assertFalse("no baud rate", port.open());
        port.setBaudrate(12345);
        assertFalse("rate termios lacks", port.open());
        port.shutdown();

        String missing = path + "-missing";
        // For a path that does not exist, open reports false while openSerialPort throws
        // IOException.
        port = SerialPort.getInstance(missing);
        port.setBaudrate(9600);
        assertFalse("missing path", port.open());
        try {
            port.openSerialPort(new File(missing), 9600);
            fail("openSerialPort on a missing path");
        } catch (IOException expected) {
        }
        // shutdown still returns true after failed opens, and no read thread may remain.
        assertTrue(port.shutdown());
        assertFalse(readThreadRuns());
    }

    private void assertClosed() throws Exception {
        // Waits up to 100 checks of 10 ms, about one second, for the read thread to end.
        for (int i = 0; i < 100 && readThreadRuns(); i++) {
            Thread.sleep(10);
        }
        assertFalse("read thread ended", readThreadRuns());
        // Each /proc/self/fd entry is a symlink to what the descriptor holds, and none may still
        // point at the device path.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse("descriptor released", fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException gone) {
                    // An entry that vanishes during the scan counts as not matching.
                    return false;
                }
            }));
        }
    }

    private static boolean readThreadRuns() {
        // A frame from any nested or anonymous SerialPort class, with a name containing $, counts
        // as the read thread, and the scan covers every thread in the JVM.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(SerialPort.class.getName() + "$")));
    }
}
