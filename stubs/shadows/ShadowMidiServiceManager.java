/*
 * Stand-in for the phone's MIDI service (a MIDI device host), not the project's code: Robolectric
 * has no MIDI service, so getSystemService(Context.MIDI_SERVICE) finds nothing published under
 * "midi" and gives null. This extends Robolectric's own ShadowServiceManager (which keeps serving
 * every other service) and publishes an idle "midi" binder, so the system builds a MidiManager on
 * it as on a phone; ShadowMidiManager answers that MidiManager's calls. Registered for every run
 * in robolectric.properties.
 */
package shadows;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowMidiServiceManager extends ShadowServiceManager {
    static {
        addBinderService(binderServices, Context.MIDI_SERVICE, IMidiManager.class);
    }

    /** Robolectric's own, declared here so that the first call publishes the binder above. */
    @Implementation
    protected static IBinder getService(final String name) {
        return ShadowServiceManager.getService(name);
    }
}
