package com.melrizo.player.util;

import com.melrizo.player.vo.EsperInfo;

import io.reactivex.Observable;

/**
 * Used when no MDM status source is present: reports nothing.
 */
public class DefaultStatusProvider implements StatusProvider {
    @Override
    public Observable<EsperInfo> getEsperInfo() {
        return Observable.empty();
    }

    @Override
    public void refresh() {
    }
}
