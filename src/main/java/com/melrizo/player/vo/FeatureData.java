package com.melrizo.player.vo;

import java.io.Serializable;

public class FeatureData implements Serializable {
    public ContentTagRule contentTagRule;
}
