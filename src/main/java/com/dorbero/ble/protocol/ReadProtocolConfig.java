package com.dorbero.ble.protocol;

/**
 * How BleUtil.notifyDevice puts frames back together: the head byte that opens a frame, where its
 * length byte and command byte lie, what is added to the length byte to give the whole frame, the
 * head and tail lengths cut off the body, and the commands whose packets are dropped mid-frame.
 */
public class ReadProtocolConfig {
    private byte head;
    private int lengthLocation, lengthSub, cmdLocation, headLength, tailLength;
    private byte[] ignoreCmd;

    public byte getHead() {
        return head;
    }

    public int getLengthLocation() {
        return lengthLocation;
    }

    public int getLengthSub() {
        return lengthSub;
    }

    public int getCmdLocation() {
        return cmdLocation;
    }

    public int getHeadLength() {
        return headLength;
    }

    public int getTailLength() {
        return tailLength;
    }

    public byte[] getIgnoreCmd() {
        return ignoreCmd;
    }

    public static class Builder {
        private ReadProtocolConfig config = new ReadProtocolConfig();

        public Builder setHead(byte head) {
            config.head = head;
            return this;
        }

        public Builder setLengthLocation(int lengthLocation) {
            config.lengthLocation = lengthLocation;
            return this;
        }

        public Builder setLengthSub(int lengthSub) {
            config.lengthSub = lengthSub;
            return this;
        }

        public Builder setCmdLocation(int cmdLocation) {
            config.cmdLocation = cmdLocation;
            return this;
        }

        public Builder setHeadLength(int headLength) {
            config.headLength = headLength;
            return this;
        }

        public Builder setTailLength(int tailLength) {
            config.tailLength = tailLength;
            return this;
        }

        public Builder setIgnoreCmd(byte... ignoreCmd) {
            config.ignoreCmd = ignoreCmd;
            return this;
        }

        public ReadProtocolConfig build() {
            return config;
        }
    }
}
