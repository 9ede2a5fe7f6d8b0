package com.lorletia.lab.picopico.activity.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * メディアプレイヤーの機能をラップして、最も基本的な再生/一時停止、シーク、停止の呼び出しを可能にするクラス。
 * 再生中は再生位置を定期的に通知する。
 */
class PlaybackController {

    /**
     * プログレス更新を通知できるリスナー
     * 呼び出しは、プレイヤーが準備完了や終了されるイベントかもしれない。
     */
    interface PlaybackListener {
        void onProgress(int currentMs);

        void onError(int what, int extra);

        void onSeekComplete(int currentMs);

        void onPrepared(int durationMs);

        void onCompletion();
    }

    private  boolean prepared;

    /**
     * ハンドラー利用の進行状況の更新。
     */
    private Runnable progressUpdater = () -> {
        if (this.listener != null) {
            this.listener.onProgress(this.player.getCurrentPosition());
        }
        this.handler.postDelayed(this.progressUpdater, 200);
    };

    private PlaybackListener listener;

    private Handler handler;

    private MediaPlayer player;

    PlaybackController() {
        this.handler = new Handler(Looper.getMainLooper());
        this.player = new MediaPlayer();
    }

    /**
     * 進行状況の更新を中止する。
     * そして継続的に位置情報を報告を取りやめる
     * （例えば一時停止の間）。
     */
    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * プレイヤーの再生位置を変更する。
     * @param currentMs 新しい位置
     */
    void seekTo(int currentMs) {
        if (player != null) {
            player.seekTo(currentMs);
        }
    }

    /**
     * 指定したURIからメディアファイルを読み込みます。
     * そして、使用前に準備。
     */
    void load(Context context, Uri uri) throws IOException {
        this.player.setDataSource(context, uri);
        this.player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            if (listener != null) {
                listener.onPrepared(mediaPlayer.getDuration());
            }
        });
        this.player.setOnCompletionListener(mediaPlayer -> {
            if (listener != null) {
                listener.onCompletion();
            }
        });
        this.player.setOnSeekCompleteListener(mediaPlayer -> {
            if (listener != null) {
                listener.onSeekComplete(mediaPlayer.getCurrentPosition());
            }
        });
        this.player.setOnErrorListener((mediaPlayer, what, extra) -> {
            if (listener != null) {
                listener.onError(what, extra);
            }
            return false;
        });
        this.player.prepareAsync();
    }

    /**
     * プログレス更新や再生イベントを受け取るリスナーを設定します。
     * @param listener コールバックインターフェース、またはnullで解除
     */
    void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * 再生中なら一時停止し、進行状況の更新を止めます。
     */
    void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        stopProgressUpdates();
    }

    /**
     * 現在の場所から再生を開始します。
     * 準備完了前は何もしません。
     */
    void play() {
        if (!prepared) {
            return;
        }
        if (!player.isPlaying()) {
            player.start();
        }
        this.stopProgressUpdates();
        int period = 200;
        int remainingTime = period - (player.getCurrentPosition() % period);
        // Schedules the next progress update at the next 200 millisecond boundary.
        handler.postDelayed(progressUpdater, remainingTime == period ? 0 : remainingTime);
    }

    /**
     * 進行状況の更新を止め、プレイヤーを停止して解放します。
     */
    void release() {
        stopProgressUpdates();
        if (player != null) {
            stop();
            player.release();
            player = null;
        }
    }

    /**
     * 再生中なら再生を停止します。
     */
    void stop() {
        if (player.isPlaying()) {
            player.stop();
        }
    }
}
