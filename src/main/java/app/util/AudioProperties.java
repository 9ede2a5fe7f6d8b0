package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/** Class for rewriting frequency and buffer size adaptively by device.<br><br>
 *  デバイスごとにサンプリング周波数・バッファ長を適応的に書き換えるクラス
 */
public class AudioProperties {

    /** Returns the optimum buffer size.<br>
     *  最適なバッファ長を返す
     */
    public static int getOptimalBufferSize(Context context) {

        // Starting at 0 lets older API levels fall through to the default.
        int size = 0;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {

            size = getAudioProperty(
                    context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        // Unsupported or unparseable values come back as -1, so 1024 frames is used.
        if (size <= 0) {
            size = 1024;
        }

        return size;
    }

    /** Returns the value of the specified property.<br>
     *  指定したプロパティの値を返す
     *
     * @param context For using AudioManager.<br>AudioManager 使用するためのコンテキスト
     * @param key Property name.<br>プロパティ名
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getAudioProperty(Context context, String key) {

        AudioManager manager =
                (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (manager == null) {
            return -1;
        }

        int property;

        try {

            // getProperty may return null. parseInt then throws NumberFormatException, which maps
            // to -1.
            property = Integer.parseInt(manager.getProperty(key));

        } catch (NumberFormatException e) {
            property = -1;
        }

        return property;
    }

    /** Returns the optimum sampling rate.<br>
     *  最適なサンプリング周波数を返す
     */
    public static int getOptimalSampleRate(Context context) {

        int rate = 0;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {

            rate = getAudioProperty(
                    context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        }

        // 44100 Hz when the platform reports no usable rate.
        if (rate <= 0) {
            rate = 44100;
        }

        return rate;
    }
}
