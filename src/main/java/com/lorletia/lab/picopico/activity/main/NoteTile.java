package com.lorletia.lab.picopico.activity.main;

import android.graphics.RectF;

class NoteTile {
    private static final int[] offsets = {0, 2, 4, 5, 7, 9, 11, 1, 3, 6, 8, 10};

    private final RectF bounds;
    private final int code;
    private int count;
    private boolean visible;

    NoteTile(float w, float h, int n) {
        int pos = n % 12;
        int oct = n / 12;
        boolean sharp = pos > 6;
        this.code = (oct * 12 + 24 + offsets[pos]) | (sharp ? (1 << 8) : 0x00);
        float x = (pos % 7 + oct * 7) * w + (sharp ? w * 0.65F + (pos > 8 ? w : 0) : 0);
        float width = w * (sharp ? 0.7F : 1);
        float height = h * (sharp ? 0.55F : 1);
        this.bounds = new RectF(x, 0, width+x, height);
    }

    NoteTile(float w, float h, int n, int r, int octStep) {
        this.count = 0;
        int pos = n % 12;
        int oct = n / 12;
        boolean sharp = pos > 6;
        this.code = (oct * 12 + 24 + offsets[pos] + (octStep * r * 12)) | (sharp ? (1 << 8) : 0x00);
        float x = (pos % 7  + oct * 7) * w + (sharp ? w * 0.65F + (pos > 8 ? w : 0) : 0);
        float y = ((1 - r) * h * 0.5F);
        float width = w * (sharp ? 0.7F : 1);
        float height = h * (sharp ? 0.55F : 1) * 0.5F;
        this.bounds = new RectF(x, y, width+x, height + y);
    }

    void reset() {
        count = 0;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    int getCode() {
        return code & 0xFF;
    }

    int getCount() {
        return count;
    }

    static int decodeNote(int code) {
        int offset;
        for (offset = 0; offset < offsets.length; offset++) {
            if (offsets[offset] == (code % 12)) {
                return offset + 12 * (code/12) - 24;
            }

        }
        return -1;
    }

    RectF getBounds() {
        return bounds;
    }

    boolean isSharp() {
        return (code >>> 8) == 1;
    }

    boolean isHeld() {
        return count > 0;
    }

    boolean isVisible() {
        return visible;
    }

    void decrement() {
        --count;
        count = Math.max(count, 0);
    }

    void increment() {
        ++count;
    }
}
