/*
 * Stand-in for a MIDI device (a USB MIDI keyboard) plugged into the phone, not the project's code:
 * a Robolectric shadow of android.media.midi.MidiManager, registered for every run in
 * robolectric.properties. Robolectric has no MIDI service (see ShadowMidiServiceManager).
 *
 * getDevices lists one device with one output port; openDevice opens it and hands a MidiDevice
 * (ShadowMidiDevice) to the listener later, posted on the given Handler, or on the main looper
 * when there is none (a phone calls it from a binder thread then). A run plays the device with
 * ShadowMidiOutputPort.send.
 */
package shadows;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MidiManager.class)
public class ShadowMidiManager {
    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        final Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Stand-in MIDI keyboard");
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Robolectric");
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "Keyboard");
        return new MidiDeviceInfo[]{new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 0, 1,
                new String[0], new String[]{"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)};
    }

    @Implementation
    protected void openDevice(final MidiDeviceInfo info, final MidiManager.OnDeviceOpenedListener listener, final Handler handler) {
        final MidiDevice device = Shadow.newInstanceOf(MidiDevice.class);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> listener.onDeviceOpened(device));
    }
}
