/*
 * Opens the first MIDI device that the system MidiManager reports and connects that device's first
 * listed port as an output port. Every block of bytes arriving on that port is forwarded to one
 * optional listener. The constructor fetches the manager. connect() requests the device
 * asynchronously, and its callback stores the device and port and attaches the shared receiver.
 * close() detaches and closes them. The listener can be replaced at any time.
 */
package app.midi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.M)
public class MidiDeviceConnector {

    private MidiManager midiManager;

    private MidiDevice device;

    private MidiOutputPort outputPort;

    private MidiDataListener listener;

    /**
     * One receiver instance is kept so that close() can disconnect the same object that onConnect
     * attached.
     */
    private MidiReceiver receiver = new MidiReceiver() {

        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {

            // The field is read on every call, so setListener or close affects the next block;
            // with no listener the data is dropped.
            if (listener != null) {
                listener.onMidiData(data, offset, count, timestamp);
            }
        }
    };

    public MidiDeviceConnector(@NonNull Activity activity) {

        midiManager = (MidiManager)activity.getSystemService(Context.MIDI_SERVICE);
    }

    public void close() {

        // outputPort is assigned only inside the openDevice callback, so calling close before that
        // callback has run does nothing.
        if (outputPort != null) {

            outputPort.disconnect(receiver);

            try {
                outputPort.close();
                // The port is closed before the device that owns it.
                device.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener = null;
            }
        }
    }

    public void setListener(@Nullable MidiDataListener listener) {
        this.listener = listener;
    }

    public void connect() {

        MidiDeviceInfo[] deviceInfo = midiManager.getDevices();

        // When no device is present, connect fails at once with an unchecked exception and does
        // not open anything.
        if (deviceInfo == null || deviceInfo.length < 1) {
            throw new NullPointerException("MIDI devices not found.");
        }

        // Only the first device and its first listed port are used; that port's number is captured
        // for the callback.
        MidiDeviceInfo.PortInfo[] portInfo = deviceInfo[0].getPorts();

        if (portInfo == null || portInfo.length < 1) {
            throw new NullPointerException("MIDI device port not found. ");
        }

        final int portNumber = portInfo[0].getPortNumber();

        // openDevice returns before the device is open, so the checks below throw inside the
        // callback rather than from connect().
        midiManager.openDevice(deviceInfo[0], device -> {

            if (device == null) {
                throw new NullPointerException("MIDI device not found.");
            }

            this.device = device;
            outputPort = device.openOutputPort(portNumber);

            if (outputPort == null) {
                throw new NullPointerException("MIDI output port not found.");
            }

            // From here on, data sent by the port reaches receiver.onSend.
            outputPort.onConnect(receiver);

        }, null);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public interface MidiDataListener {

        void onMidiData(byte[] data, int offset, int count, long timestamp);
    }
}
