/*
 * Decodes raw MIDI channel bytes into typed callbacks on one listener. parse scans the buffer byte
 * by byte, and for each status byte from 0x80 to 0xEF it calls parseMessage. That method reads the
 * message's data bytes, notifies the listener and returns the index of the last byte it consumed,
 * so the scan's own increment lands on the next message. Control changes are split into
 * channel-mode messages (controller 120 or above), handled by parseChannelMode, and ordinary
 * controllers, handled by parseControlChange.
 */
package app.midi;

public class MidiParser {

    public interface MidiEventListener {

        void onNoteOn(int channel, int key, int value);

        void onNoteOff(int channel, int key, int value);

        void onPolyAftertouch(int channel, int key, int value);

        void onChannelPressure(int channel, int value);

        void onPitchBend(int channel, int value);

        void onControlChange(int channel, int control, int value);

        void onAllSoundOff(int channel);

        void onAllNotesOff(int channel);

        void onProgramChange(int channel, int value);

        void onVolume(int channel, int value);

        void onSustainPedal(int channel, int value);

        void onAttackTime(int channel, int value);

        void onDecayTime(int channel, int value);

        void onReleaseTime(int channel, int value);
    }

    /**
     * May be null; every branch checks it before calling, and some branches then skip reading
     * their data bytes.
     */
    private MidiEventListener listener;

    public MidiParser() {
        this(null);
    }

    public MidiParser(MidiEventListener listener) {
        this.listener = listener;
    }

    // upper nibble of the status byte is the command, lower nibble the channel
    private int parseMessage(byte[] data, int offset) {

        // Example: status byte 0x93 gives command 0x90 (note on) and, below, channel 3.
        int status = data[offset] & 0xf0;
        int channel;

        switch (status) {

            case 0xc0: // program change

                // Returning without consuming is harmless here, because the following data byte is
                // below 0x80 and parse skips it.
                if (listener == null) {
                    return offset;
                }

                channel = data[offset  ] & 0x0f;
                // Data bytes are passed on as read, without the 0x7f mask that pitch bend applies.
                int program   = data[offset+1];

                // offset now points at the message's last byte; parse's increment moves past it.
                offset++;

                listener.onProgramChange(channel, program);

                break;
            case 0xd0: // channel pressure

                if (listener == null) {
                    return offset;
                }

                channel = data[offset  ] & 0x0f;
                int pressure  = data[offset+1];

                offset++;

                listener.onChannelPressure(channel, pressure);

                break;
            case 0xa0: // polyphonic aftertouch

                if (listener == null) {
                    return offset;
                }

                channel = data[offset  ] & 0x0f;
                int key         = data[offset+1];
                pressure        = data[offset+2];

                offset += 2;

                listener.onPolyAftertouch(channel, key, pressure);

                break;
            case 0xe0: // pitch bend

                channel     = data[offset  ] & 0x0f;
                int lsb     = data[offset+1] & 0x7f;
                int msb     = data[offset+2] & 0x7f;
                // The two 7-bit bytes form a 14-bit value from 0 to 16383; for example, lsb 0x00
                // and msb 0x40 give 0x40 << 7 = 8192.
                int value   = (msb << 7) | lsb;

                offset += 2;

                if (listener != null) {
                    listener.onPitchBend(channel, value);
                }

                break;
            case 0x90: // note on
                // A note-on with velocity 0 is still reported through onNoteOn.
                if (listener != null) {

                    channel = data[offset] & 0x0f;
                    key     = data[offset+1];
                    value   = data[offset+2];

                    offset += 2;

                    listener.onNoteOn(channel, key, value);
                }

                break;

            case 0x80: // note off

                if (listener != null) {

                    channel = data[offset] & 0x0f;
                    key     = data[offset+1];
                    value   = data[offset+2];

                    offset += 2;

                    listener.onNoteOff(channel, key, value);
                }
                break;

            case 0xb0: // control change or channel mode

                // Controller numbers 120 to 127 are channel-mode messages; lower numbers are
                // ordinary controllers.
                if ((data[offset + 1] & 0x7f) >= 120) {
                    offset = parseChannelMode(data, offset);

                } else {
                    offset = parseControlChange(data, offset);
                }

                break;
        }

        return offset;
    }

    /**
     * Returns the index of the value byte. Modes other than 120 and 123 are consumed without any
     * callback.
     */
    private int parseChannelMode(byte[] data, int offset) {

        // The status is read as a signed byte, but masking with 0x0f still yields the channel.
        int status  = data[offset++];
        int type    = data[offset++] & 0x7f;

        switch (type) {

            case 120: // all sound off

                if (listener != null) {
                    listener.onAllSoundOff(status & 0x0f);
                }

                break;

            case 123: // all notes off

                if (listener != null) {
                    listener.onAllNotesOff(status & 0x0f);
                }

                break;
        }

        return offset;
    }

    // returns the index of the value byte
    private int parseControlChange(byte[] data, int offset) {

        // Each callback masks the status byte with 0x0f to get the channel.
        int status  = data[offset++];
        // Values of 120 or above never arrive here, because parseMessage routes them to
        // parseChannelMode.
        int control = data[offset++];
        int value   = data[offset];

        // Controllers 7, 64, 72, 73 and 75 get dedicated callbacks; all others go to
        // onControlChange along with their number.
        switch (control) {

            case 7: // volume

                if (listener != null) {
                    listener.onVolume(status & 0x0f, value);
                }

                break;

            case 64: // sustain pedal

                if (listener != null) {
                    listener.onSustainPedal(status & 0x0f, value);
                }

                break;

            case 73: // attack time

                if (listener != null) {
                    listener.onAttackTime(status & 0x0f, value);
                }

                break;

            case 75: // decay time

                if (listener != null) {
                    listener.onDecayTime(status & 0x0f, value);
                }

                break;

            case 72: // release time

                if (listener != null) {
                    listener.onReleaseTime(status & 0x0f, value);
                }

                break;

            default:

                if (listener != null) {
                    listener.onControlChange(status & 0x0f, control, value);
                }

                break;
        }

        return offset;
    }

    public void setListener(MidiEventListener listener) {
        this.listener = listener;
    }

    /**
     * Each message must lie wholly inside data, because the parsers read offset+1 and offset+2
     * without checking against end. The method is synchronized, so parses of one instance run one
     * at a time.
     */
    public synchronized void parse(byte[] data, int offset, int count, long timestamp) {

        int end = offset + count;

        while (offset < end) {

            // Data bytes and system bytes (0xF0 and above) that are not consumed as part of a
            // message are stepped over one at a time.
            if ((data[offset] & 0x80) == 0x80 && (data[offset] & 0xf0) < 0xf0) {

                offset = parseMessage(data, offset);
            }

            // Example: bytes 0x90 0x3C 0x64 at offset 0 make parseMessage return 2, and this
            // increment moves to 3.
            offset++;
        }
    }
}
