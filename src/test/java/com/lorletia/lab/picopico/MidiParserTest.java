/*
 * Feeds MidiParser a stream of mixed MIDI bytes and then a slice of a second array, with a dynamic
 * proxy standing in for its listener that logs each callback, and checks that only the channel
 * messages come out, in order.
 */
package com.lorletia.lab.picopico;

import static org.junit.Assert.assertEquals;

import app.midi.MidiParser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** MidiParser's rules: which bytes make which messages (plain Java, no Android host needed). */
public class MidiParserTest {
    @Test
    public void parserDecodesChannelMessagesOnly() {
        final List<String> calls = new ArrayList<>();
        // The proxy's handler logs the method name with its arguments formatted by
        // Arrays.toString, and returns null whatever add returns.
        final MidiParser parser = new MidiParser((MidiParser.MidiEventListener) Proxy.newProxyInstance(
                MidiParser.class.getClassLoader(), new Class<?>[]{MidiParser.MidiEventListener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)) ? null : null));
        final byte[] data = {
                0x40, (byte) 0xF8, (byte) 0xF0, 0x7E, 0x3C, (byte) 0xF7,  // stray data, clock, sysex
                (byte) 0x93, 60, 100, (byte) 0x83, 60, 0,  // note on, note off on channel 4
                (byte) 0xB1, 120, 0, (byte) 0xB1, 121, 0, (byte) 0xB1, 123, 0,  // channel mode
                (byte) 0xB2, 7, 100, (byte) 0xB2, 1, 5,  // volume, modulation
                (byte) 0xE4, 0x01, 0x40, (byte) 0xE4, 0x7F, 0x7F};  // pitch bend: lsb, msb
        parser.parse(data, 0, data.length, 0);
        // Offset 3 and count 2 cover only 0xC5 9, a program change on channel index 5, so the 0x90
        // bytes on either side of it make no note.
        parser.parse(new byte[]{(byte) 0x90, 1, 2, (byte) 0xC5, 9, (byte) 0x90}, 3, 2, 0);
        // Channel indexes come from the status's low nibble, so 0x93 gives 3. Pitch bend joins two
        // seven-bit halves, lsb first: 0x40 << 7 | 0x01 = 8193 and 0x7F << 7 | 0x7F = 16383.
        // Controller 121 gives no call.
        assertEquals(Arrays.asList("onNoteOn[3, 60, 100]", "onNoteOff[3, 60, 0]", "onAllSoundOff[1]",
                "onAllNotesOff[1]", "onVolume[2, 100]", "onControlChange[2, 1, 5]", "onPitchBend[4, 8193]",
                "onPitchBend[4, 16383]", "onProgramChange[5, 9]"), calls);
    }
}
