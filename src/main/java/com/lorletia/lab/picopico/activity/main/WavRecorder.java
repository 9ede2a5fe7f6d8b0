package com.lorletia.lab.picopico.activity.main;

import android.os.Handler;
import android.os.Looper;

import app.util.FileUtils;
import app.util.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class WavRecorder {
    /**
     * 録音の結果指定
     */
    enum RecordStatus {
        /**
         * 成功
         */
        SUCCESSFUL,
        /**
         * 最大時間オーバ
         */
        TIME_OVER,
        /**
         * 空き容量不足
         */
        NOT_ENOUGH_SPACE,
        /**
         * io例外
         */
        IO_EXCEPTION
    }

    /* default */ interface RecordListener {
        void onRecorded(RecordStatus status, String fileName);
        void onError(Exception ex);
    }

    private File file;

    private DataOutputStream output;

    private int bufferFrames;

    private int sampleRate;

    private int maxDataBytes;

    private long minFreeSpace;

    private boolean recording;

    private boolean stopRequested;

    private Handler handler;

    private RecordStatus status;

    private RecordListener listener;

    private final ThreadPool executor;

    private final Object lock;

    private final LinkedList<short[]> pending;

    /**
     * バックグラウンドスレッドでキューのデータを書き込み、録音終了後にファイルを仕上げます。
     */
    private final Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            status = RecordStatus.SUCCESSFUL;
            while(recording || !pending.isEmpty()) {
                synchronized (lock) {
                    writePending();
                }
            }
            finishFile();
        }
    };

    /**
     * WavRecorderのコンストラクター
     * @param sampleRate サンプリングレート
     * @param frameSize フレームサイズ
     */
    WavRecorder(int sampleRate, int frameSize) {
        this.setSampleRate(sampleRate);
        this.setBufferFrames(frameSize);
        this.handler = new Handler(Looper.getMainLooper());
        this.pending = new LinkedList<>();
        this.lock = new Object();
        this.executor = new ThreadPool(1, Thread.MAX_PRIORITY);
    }

    private void finishWith(RecordStatus status) {
        this.status = status;
        this.pending.clear();
        this.stopRecording();
    }

    /**
     * Sets the buffer size.
     *
     * @param frames the buffer size in frames. It must be positive.
     */
    private void setBufferFrames(int frames) {
        if (frames < 1) throw new IllegalArgumentException("frame per buffer must be a positive number");
        this.bufferFrames = frames;
    }

    /**
     * Sets the sample rate.
     *
     * @param hz the sample rate. It must be positive.
     */
    private void setSampleRate(int hz) {
        if (hz <= 0) throw new IllegalArgumentException("sample rate must be a positive number");
        this.sampleRate = hz;
    }


    /**
     * 出力先を閉じます。
     */
    private void closeOutput() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {}
    }

    /**
     * 録音ファイルを削除します。
     */
    private void deleteFile() {
        synchronized (lock) {
            FileUtils.deleteFile(this.file);
        }
    }

    /**
     * 録音ファイルを削除後、出力先を閉じます。
     */
    private void abort() {
        this.deleteFile();
        this.closeOutput();
        this.listener = null;
    }

    private void finishFile() {
        this.closeOutput();
        try {
            new WavHeaderWriter().writeHeader(file, sampleRate);
            this.handler.post(() -> {
                if (this.listener != null) {
                    this.listener.onRecorded(this.status, this.file.getName());
                    this.listener = null;
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            this.deleteFile();
            this.handler.post(() -> {
                if (this.listener != null) {
                    this.listener.onError(e);
                    this.listener = null;
                }
            });
        }
    }

    /**
     * 保留リストのオーディオデータを出力先に書き込みます。
     * データが指定サイズ以上もしくは空き容量数を超えた時点で録音を中止します。
     */
    private void writePending() {
        while (!pending.isEmpty()) {
            short[] frame = pending.poll();
            if (frame == null) break;
            try {
                for (short s : frame) {
                    output.writeByte(s & 0x00FF);
                    output.writeByte((s & 0xFF00) >> 8);
                    if (output.size() - 44 >= maxDataBytes) {
                        this.finishWith(RecordStatus.TIME_OVER);
                        break;
                    }
                    if (this.minFreeSpace - output.size() < 64 * 1024) {
                        this.finishWith(RecordStatus.NOT_ENOUGH_SPACE);
                        break;
                    }
                }
                output.flush();
            } catch (IOException e) {
                this.finishWith(RecordStatus.IO_EXCEPTION);
            }
        }

    }

    /**
     * リスナを解除して録音を停止します。
     */
    void requestStop() {
        this.stopRequested = true;
        this.listener = null;
        this.stopRecording();
    }

    void setMaxSeconds(int seconds) {
        if (seconds < 1) throw new IllegalArgumentException("seconds must be a positive number");
        this.maxDataBytes = 2 * sampleRate * seconds;
    }

    void setMinFreeSpace(long bytes) {
        if (bytes < 1) throw new IllegalArgumentException("free size be a positive number");
        this.minFreeSpace = bytes;
    }

    void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 録音ファイルを開きます。
     * @param fileName ファイル名
     */
    void open(String directoryPath, String directoryName, String fileName) throws IOException {
        this.file = new File(directoryPath + "/" + directoryName, fileName);
        if (!file.createNewFile()) {
            throw new IOException("This file name already exists.");
        }
        try {
            try {
                this.output = new DataOutputStream(
                                new BufferedOutputStream(
                                    new FileOutputStream(file), bufferFrames));
            } catch (FileNotFoundException e) {
                this.abort();
                throw new FileNotFoundException("File not found.");
            }
            try {
                this.output.write(new byte[44]);
                this.output.flush();
            } catch (IOException e) {
                this.abort();
                throw new IOException("Failed to create a wav header.");
            }
        } catch (IllegalArgumentException e) {
            this.abort();
            throw new IllegalArgumentException("Illegal argument exception.");
        }
    }

    void enqueue(short[] audioFrame) {
        synchronized (lock) {
            if (recording) {
                pending.offer(audioFrame);
            }
        }
    }

    String getFileName() {
        return this.file.getName();
    }

    boolean isStopRequested() {
        return this.stopRequested;
    }

    boolean isRecording() {
        return this.recording;
    }

    void shutdownExecutor() {
        if (this.executor != null) {
            this.executor.shutdownPool();
        }
    }

    /**
     * 録音を開始します。
     */
    void start() {
        if (!recording) {
            // Set before the task runs, so frames and a stop that come first are not lost.
            recording = true;
            stopRequested  = false;
            executor.execute(writerTask);
        }
    }

    /**
     * 録音を停止します。
     */
    void stopRecording() {
        synchronized (lock) {
            this.recording = false;
        }
    }
}
