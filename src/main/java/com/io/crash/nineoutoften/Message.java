/*
 * Builds and parses a binary message made of ordered, typed parts. Parts are kept as Integer,
 * String or byte[], and size tracks the encoded body: each part costs a one-byte tag (0 bytes, 1
 * int, 2 string) plus a 4-byte little-endian value or length and any payload. toBytes writes a
 * 2-byte little-endian size header followed by the parts; parseMessage reads that format back
 * through the same write methods, so for well-formed input the parsed size equals the header. Part
 * 0 holds a MessageType code in the messages built here.
 */
package com.io.crash.nineoutoften;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Message {
    /**
     * Kept in wire order; getArg indexes straight into it.
     */
    private List<Object> parts;
    /**
     * Body length without the 2-byte header; Message(101, 1) holds two ints, so 5 + 5 = 10.
     */
    private int size = 0;
    public Message() {
        parts = new ArrayList<>();
    }
    /**
     * The type goes in first, so it is always arg 0; arguments of any other class are skipped
     * without error.
     */
    public Message(int type, Object... args) {
        parts = new ArrayList<>();
        writeInt(type);
        for(Object o : args) {
            if (o instanceof Integer) {
                writeInt((int) o);
            }
            else if (o instanceof byte[]) {
                writeBytes((byte[]) o);
            }
            else if (o instanceof String) {
                writeString((String) o);
            }
            else if (o instanceof int[]) {
                writeBytes((int[]) o);
            }
        }
    }

    public int getArgsLen() { return parts.size(); }

    /**
     * The array itself is stored, so changing it later changes the message. Three bytes add 1 + 4
     * + 3 = 8 to size.
     */
    public Message writeBytes(byte... b) {
        parts.add(b);
        size += 1 + 4 + b.length;
        return this;
    }
    /**
     * Each int keeps only its low 8 bits: 300 is stored as 44.
     */
    public Message writeBytes(int... i) {
        byte[] b = new byte[i.length];
        for(int ii = 0; ii < i.length; ii++) {
            b[ii] = (byte)i[ii];
        }
        return writeBytes(b);
    }
    public Message writeString(String s) {
        try {
            // Counted in UTF-8 bytes rather than characters, so "é" adds 2 + 1 + 4 = 7.
            size += s.getBytes("UTF-8").length + 1 + 4;
            parts.add(s);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }
    public Message writeInt(int i) {
        parts.add(i);
        size += 1 + 4;
        return this;
    }
    /**
     * i counts down the body bytes still owed; each part subtracts its tag and its bytes, and a
     * declared length larger than what remains throws, so a part cannot run past the header's
     * size. A header of 0A 00 means 10 bytes, for example two int parts.
     */
    public static Message parseMessage(InputStream input) throws IOException {
        Message m = new Message();
        int msgSize = readByte(input);
        msgSize = msgSize | (readByte(input) << 8);

        int i = msgSize;

        while(i > 0) {
            int type = readByte(input);
            i--;
            if(type == 0) { // bytes
                // Little-endian: bytes 05 00 00 00 give 5; a top byte of 128 or more gives a
                // negative length, which is rejected.
                int datalen = readByte(input) | (readByte(input) << 8) | (readByte(input) << 16) | (readByte(input) << 24);
                if(datalen < 0 || datalen > i - 4) {
                    throw new IOException();
                }
                byte[] buffer = new byte[datalen];
                for(int ii = 0; ii < datalen; ii++) {
                    buffer[ii] = (byte)readByte(input);
                }
                m.writeBytes(buffer);
                i -= datalen + 4;

            }
            else if(type == 1) { // int
                int iData = readByte(input) | (readByte(input) << 8) | (readByte(input) << 16) | (readByte(input) << 24);
                m.writeInt(iData);
                i -= 4;
            }
            else if(type == 2) { // string
                int stringLen = readByte(input) | (readByte(input) << 8) | (readByte(input) << 16) | (readByte(input) << 24);
                if(stringLen < 0 || stringLen > i - 4) {
                    throw new IOException();
                }
                byte[] stringBuffer = new byte[stringLen];
                int offset = 0;
                while(offset < stringLen) {
                    // read may fill less than asked, so it loops until the whole string is in.
                    int read = input.read(stringBuffer, offset, stringLen - offset);
                    if(read < 0) {
                        throw new IOException();
                    }
                    offset += read;
                }
                m.writeString(new String(stringBuffer, "UTF-8"));
                i -= 4 + stringLen;
            }
        }
        return m;
    }
    /**
     * One byte of a message. The stream ending, before or inside a message, throws, so a cut
     * message is not passed on with -1 read as data.
     */
    private static int readByte(InputStream input) throws IOException {
        int b = input.read();
        if(b < 0) {
            throw new IOException();
        }
        return b;
    }
    public int getSize() {
        return size;
    }
    public byte[] toBytes() {
        byte[] ret;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size + 4);
        try {
            // The header holds only the low two bytes of size, least significant first.
            out.write(new byte[] {(byte) size, (byte) (size >>> 8)});
            int i;
            for(Object o : parts) {
                if(o instanceof Integer) {
                    i = (int)o;
                    out.write(1);
                    out.write(new byte[] {(byte)i, (byte)(i >>> 8), (byte)(i >>> 16), (byte)(i >>> 24)});
                }
                else if(o instanceof String) {
                    String ss = (String)o;
                    out.write(2);
                    byte[] sb = ss.getBytes("UTF-8");
                    out.write(new byte[] {(byte)sb.length, (byte)(sb.length >>> 8), (byte)(sb.length >>> 16), (byte)(sb.length >>> 24)});
                    out.write(sb);
                }
                else if(o instanceof byte[]) {
                    byte[] b = (byte[])o;
                    out.write(0);
                    out.write(new byte[] {(byte)b.length, (byte)(b.length >>> 8), (byte)(b.length >>> 16), (byte)(b.length >>> 24)});
                    out.write(b);
                }
            }
            ret = out.toByteArray();
            out.close();
        } catch (Exception e) {
            try {
                out.close();
            } catch (Exception e2) {

            }
            // A write failure yields null rather than a partial array.
            return null;
        }
        return ret;
    }
    public Message clear() {
        this.parts.clear();
        this.size = 0;
        return this;
    }

    public Object getArg(int arg) {
        // Indexes past getArgsLen throw; callers cast the result to the type that was written
        // there.
        return parts.get(arg);
    }
}
