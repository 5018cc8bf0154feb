/*
 * Builds fixed-layout command packets for the connection layer: each build method picks a
 * one-letter ASCII code, encodes three int fields with ByteUtil.intToBytes, and concatenates code
 * and fields into one new byte array. Unused fields are sent as zero, so every packet has the same
 * shape and only the letter and the meaningful fields differ. The methods keep no state and can be
 * called in any order, and every call returns a fresh array. The joystick methods choose between
 * two letters according to the JoystickType passed in.
 */
package com.bellarex.psjoy.connection;

import com.bellarex.psjoy.enumeration.JoystickType;
import com.bellarex.psjoy.util.ByteUtil;

import java.io.UnsupportedEncodingException;

/**
 * Builds command packets: a one-letter ASCII code followed by three encoded int fields.
 */
abstract class CommandBuilder {
    /**
     * These constants hold the one-letter codes the build methods write inline: l/r joystick
     * command, g/h joystick select, b/f button down/up, p/o direction set/released, x touch pad,
     * y/w press/release, a remote play state, c request.
     */
    private final String codeL = "l";
    private final String codeR = "r";
    private final String codeG = "g";
    private final String codeH = "h";
    private final String codeB = "b";
    private final String codeF = "f";
    private final String codeP = "p";
    private final String codeO = "o";
    private final String codeX = "x";
    private final String codeY = "y";
    private final String codeW = "w";
    private final String codeA = "a";
    private final String codeC = "c";

    /**
     * Sends code x with the two coordinates in the first and second fields, in argument order, and
     * zero in the third.
     */
    byte[] buildTouchPadMove(int first, int second) {
        byte[] code;
        try {
            // US-ASCII is a charset every Java platform must support, so the default-charset
            // fallback is not expected to run. Packet size is always read from code.length, so the
            // layout still holds whatever the fallback returns.
            code = "x".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "x".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(first);
        byte[] field2 = ByteUtil.intToBytes(second);
        byte[] field3 = ByteUtil.intToBytes(0);
        // Size comes from the actual array lengths, not a constant. The code sits at offset 0,
        // field1 at code.length, field2 right after it and field3 last. With a one-byte code and
        // n-byte fields the packet is 1 + 3n bytes, for example 13 when n is 4.
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Only MAIN_JOYSTICK maps to g; every other value, including null, maps to h. All three fields
     * are zero, so the letter alone carries the choice.
     */
    byte[] buildJoystickSelect(JoystickType type) {
        String letter;
        if(type == JoystickType.MAIN_JOYSTICK) {
            letter = "g";
        } else {
            letter = "h";
        }

        byte[] code;
        try {
            code = letter.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = letter.getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(0);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Uses the same selection rule as buildJoystickSelect, but with l for MAIN_JOYSTICK and r
     * otherwise. first and second carry the stick values in that order, and the third field is
     * zero.
     */
    byte[] buildJoystickCommand(JoystickType type, int first, int second) {
        String letter;
        if(type == JoystickType.MAIN_JOYSTICK) {
            letter = "l";
        } else {
            letter = "r";
        }

        byte[] code;
        try {
            code = letter.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = letter.getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(first);
        byte[] field2 = ByteUtil.intToBytes(second);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code b with the button value in the first field. buildButtonUp uses the same layout
     * with f, so a press and its matching release differ only in the leading letter.
     */
    byte[] buildButtonDown(int value) {
        byte[] code;
        try {
            code = "b".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "b".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(value);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Mirror of buildButtonDown. It carries the same value in the first field so the receiver can
     * match it to the earlier b packet.
     */
    byte[] buildButtonUp(int value) {
        byte[] code;
        try {
            code = "f".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "f".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(value);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Counterpart of buildDirection: code o with all three fields zero, so no direction value is
     * sent.
     */
    byte[] buildDirectionReleased() {
        byte[] code;
        try {
            code = "o".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "o".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(0);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field1, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code p with the direction value in the first field and zeros after it.
     */
    byte[] buildDirection(int value) {
        byte[] code;
        try {
            code = "p".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "p".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(value);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code y with every field zero, so the letter alone is the command; buildRelease does
     * the same with w.
     */
    byte[] buildPress() {
        byte[] code;
        try {
            code = "y".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "y".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(0);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field1, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code c with the requested value in the first field and two zero fields.
     */
    byte[] buildRequest(int value) {
        byte[] code;
        try {
            code = "c".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "c".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(value);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field2, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code w with all fields zero, the pairing letter to y from buildPress.
     */
    byte[] buildRelease() {
        byte[] code;
        try {
            code = "w".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "w".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(0);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field1, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }

    /**
     * Sends code a with all fields zero, so the packet carries no parameter.
     */
    byte[] buildRemotePlayState() {
        byte[] code;
        try {
            code = "a".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            code = "a".getBytes();
        }

        byte[] field1 = ByteUtil.intToBytes(0);
        byte[] field2 = ByteUtil.intToBytes(0);
        byte[] field3 = ByteUtil.intToBytes(0);
        byte[] packet = new byte[code.length + field1.length + field2.length + field3.length];
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(field1, 0, packet, code.length, field1.length);
        System.arraycopy(field1, 0, packet, code.length + field1.length, field2.length);
        System.arraycopy(field3, 0, packet, code.length + field1.length + field2.length, field3.length);
        return packet;
    }
}
