/*
 * Base class for the app's alert dialogs. Chained setters store the icon, the texts, the dismiss
 * flag and the caller's extras bundle in the fragment arguments, and subclasses read them back in
 * onCreateDialog through the package-private getters. Because these settings live in the
 * arguments, they come back when the fragment is recreated. The listener is held only in a field,
 * so onAttach finds it again. Cancel and dismiss events go to the listener with the fragment tag,
 * and the listener is dropped after a dismiss.
 */
package com.lorletia.lab.picopico.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Every setter writes into the bundle from getArguments() and does nothing when it is null, so
 * newInstance must supply a bundle before setters are chained.
 */
public abstract class ConfigurableDialog extends AppCompatDialogFragment {
    private static final String KEY_BUNDLE = "KEY_BUNDLE";
    private static final String KEY_ICON = "KEY_ICON";
    private static final String KEY_IS_DISMISSIBLE = "KEY_IS_DISMISSIBLE";
    private static final String KEY_MESSAGE_RES_ID = "KEY_MESSAGE_RES_ID";
    private static final String KEY_MESSAGE_STRING = "KEY_MESSAGE_STRING";
    private static final String KEY_NEGATIVE_RES_ID = "KEY_NEGATIVE_RES_ID";
    private static final String KEY_NEGATIVE_STRING = "KEY_NEGATIVE_STRING";
    private static final String KEY_NEUTRAL_RES_ID = "KEY_NEUTRAL_RES_ID";
    private static final String KEY_NEUTRAL_STRING = "KEY_NEUTRAL_STRING";
    private static final String KEY_POSITIVE_RES_ID = "KEY_POSITIVE_RES_ID";
    private static final String KEY_POSITIVE_STRING = "KEY_POSITIVE_STRING";
    private static final String KEY_TITLE_RES_ID = "KEY_TITLE_RES_ID";
    private static final String KEY_TITLE_STRING = "KEY_TITLE_STRING";

    interface DialogCallback {
        void onCancelled(String tag);
        void onDismissed(String tag);
    }

    /**
     * Package-private so that subclasses in this package can cast it to their own callback type.
     * It is not kept in the arguments, so after recreation it is set again in onAttach, but only
     * when the activity implements DialogCallback.
     */
    DialogCallback listener;

    /**
     * Returns the bundle given to setExtras, or null when none was set; subclasses pass it back
     * through their callbacks.
     */
    Bundle getExtraBundle() {
        return getArguments() != null ? getArguments().getBundle(KEY_BUNDLE) : null;
    }
    /**
     * 0 stands for no icon, and 0 is also returned when there are no arguments.
     */
    int getIconRes() { return getArguments() != null ? getArguments().getInt(KEY_ICON, 0) : 0; }
    String getMessageText() { return resolveText(KEY_MESSAGE_RES_ID, KEY_MESSAGE_STRING); }
    String getNegativeText() { return resolveText(KEY_NEGATIVE_RES_ID, KEY_NEGATIVE_STRING); }
    String getNeutralText() { return resolveText(KEY_NEUTRAL_RES_ID, KEY_NEUTRAL_STRING); }
    String getPositiveText() { return resolveText(KEY_POSITIVE_RES_ID, KEY_POSITIVE_STRING); }
    String getTitleText() { return resolveText(KEY_TITLE_RES_ID, KEY_TITLE_STRING); }

    /**
     * A resource id wins over a plain string. getInt yields 0 for an absent key, so only a
     * positive id is looked up. For example, after setTitleResId(someId) and setTitle("Hi") the
     * title comes from someId; with only setTitle("Hi") it is "Hi"; with neither it is null, which
     * subclasses read as not set.
     */
    private String resolveText(final String keyRes, final String key) {
        final Bundle b = getArguments();
        if (b != null) {
            if (b.getInt(keyRes) > 0) {
                // Fragment.getString needs the fragment to be attached, so these text getters are
                // meant for onCreateDialog and later.
                return getString(b.getInt(keyRes));
            } else if (b.getString(key) != null) {
                return b.getString(key);
            }
        }
        return null;
    }

    /**
     * An absent flag reads as false, so the dialog stays open across a pause unless
     * setDismissible(true) was called.
     */
    private boolean isDismissible() {
        return getArguments() != null && getArguments().getBoolean(KEY_IS_DISMISSIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an explicit true flag leads to dismiss() when the screen pauses.
        if (isDismissible()) {
            dismiss();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A listener set before attach is kept. Otherwise the activity is used, but only when it
        // implements DialogCallback.
        if (listener == null && getActivity() instanceof DialogCallback) {
            listener = (DialogCallback)getActivity();
        }
    }

    /**
     * These setters return ConfigurableDialog. In a chain, subclass setters such as
     * WaveformSelectDialog.setNames therefore have to come before them.
     */
    public ConfigurableDialog setExtras(final Bundle extras) {
        if (getArguments() != null) {
            getArguments().putBundle(KEY_BUNDLE, extras);
        }
        return this;
    }

    public ConfigurableDialog setIconRes(final int iconResId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_ICON, iconResId);
        }
        return this;
    }

    public ConfigurableDialog setMessage(final String msg) {
        if (getArguments() != null) {
            getArguments().putString(KEY_MESSAGE_STRING, msg);
        }
        return this;
    }

    public ConfigurableDialog setMessageResId(final int msgResId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_MESSAGE_RES_ID, msgResId);
        }
        return this;
    }

    public ConfigurableDialog setNegativeResId(final int negaStrId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_NEGATIVE_RES_ID, negaStrId);
        }
        return this;
    }

    public ConfigurableDialog setNegativeText(final String negaStr) {
        if (getArguments() != null) {
            getArguments().putString(KEY_NEGATIVE_STRING, negaStr);
        }
        return this;
    }

    public ConfigurableDialog setNeutralResId(final int netrStrId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_NEUTRAL_RES_ID, netrStrId);
        }
        return this;
    }

    public ConfigurableDialog setPositiveResId(final int posiStrId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_POSITIVE_RES_ID, posiStrId);
        }
        return this;
    }

    public ConfigurableDialog setPositiveText(final String posiStr) {
        if (getArguments() != null) {
            getArguments().putString(KEY_POSITIVE_STRING, posiStr);
        }
        return this;
    }

    public ConfigurableDialog setTitleResId(final int titleStrId) {
        if (getArguments() != null) {
            getArguments().putInt(KEY_TITLE_RES_ID, titleStrId);
        }
        return this;
    }

    public ConfigurableDialog setTitle(final String title) {
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE_STRING, title);
        }
        return this;
    }

    public ConfigurableDialog setDismissible(final boolean dismissible) {
        if (getArguments() != null) {
            getArguments().putBoolean(KEY_IS_DISMISSIBLE, dismissible);
        }
        return this;
    }

    // Shortcut methods
    public ConfigurableDialog setPositiveToOk() { return setPositiveResId(android.R.string.ok); }
    /**
     * Both shortcuts set resource ids, so they override any button text given with setPositiveText
     * or setNegativeText.
     */
    public ConfigurableDialog setNegativeToCancel() { return setNegativeResId(android.R.string.cancel); }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // The listener is told of the cancel but kept here; only onDismiss clears it.
        if (listener != null) {
            listener.onCancelled(getTag());
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is notified first and then dropped. Later events from this instance reach
        // no one until onAttach sets a listener again.
        if (listener != null) {
            listener.onDismissed(getTag());
            listener = null;
        }
    }
}
