#!/usr/bin/env python3
# Stand-in serial device for tests and tries: a loopback port on a pseudo-terminal.
# Prints the slave's path (open it as an app opens /dev/ttyS1) as its first line,
# then writes back every byte it reads until it is ended.
import os
import tty

master, slave = os.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
while True:
    data = os.read(master, 4096)
    if not data:
        break
    os.write(master, data)
