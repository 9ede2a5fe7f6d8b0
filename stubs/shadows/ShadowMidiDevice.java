/*
 * Stand-in for a MIDI device (a USB MIDI keyboard) plugged into the phone, not the project's code:
 * a Robolectric shadow of android.media.midi.MidiDevice as ShadowMidiManager opens it, registered
 * for every run in robolectric.properties. Its one output port is number 0; closing the device
 * holds nothing more to free.
 */
package shadows;

import android.media.midi.MidiDevice;
import android.media.midi.MidiOutputPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    @Implementation
    protected MidiOutputPort openOutputPort(final int portNumber) {
        return portNumber == 0 ? Shadow.newInstanceOf(MidiOutputPort.class) : null;
    }

    @Implementation
    protected void close() {
    }
}
