package com.melrizo.player.vo;

import java.util.List;

public class OptiSoundQueueResponse {
    public List<FeatureRest.AssetQueueItemRest> assetQueue;
}
