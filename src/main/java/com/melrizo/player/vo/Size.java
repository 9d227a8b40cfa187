package com.melrizo.player.vo;

import java.io.Serializable;

public class Size implements Serializable {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
