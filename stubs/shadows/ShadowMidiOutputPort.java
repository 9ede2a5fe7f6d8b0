/*
 * Stand-in for a MIDI device (a USB MIDI keyboard) plugged into the phone, not the project's code:
 * a Robolectric shadow of android.media.midi.MidiOutputPort, the device's output port as
 * ShadowMidiDevice opens it, registered for every run in robolectric.properties.
 *
 * The port keeps the MidiReceiver connected to it (onConnect; disconnect goes through
 * onDisconnect) until it is disconnected or closed, and send() plays the device: it hands the
 * bytes to that receiver as the keyboard's messages.
 */
package shadows;

import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private static volatile MidiReceiver connected;
    /** The receiver connected to this port, if any. */
    private MidiReceiver receiver;

    /** Sends the bytes from the device to the app's connected receiver, if any. */
    public static void send(final byte[] bytes) throws IOException {
        final MidiReceiver receiver = connected;
        if (receiver != null) receiver.send(bytes, 0, bytes.length);
    }

    @Implementation
    protected void onConnect(final MidiReceiver receiver) {
        this.receiver = receiver;
        connected = receiver;
    }

    @Implementation
    protected void onDisconnect(final MidiReceiver receiver) {
        if (this.receiver == receiver) this.receiver = null;
        if (connected == receiver) connected = null;
    }

    @Implementation
    protected void close() {
        // Drops only this port's own receiver: a port is also closed by its finalizer, maybe
        // long after another port took the device.
        if (receiver != null && connected == receiver) connected = null;
        receiver = null;
    }
}
