/*
 * Streams EsperInfo as an RxJava Observable; refresh() returns nothing.
 */
package com.melrizo.player.util;

import com.melrizo.player.vo.EsperInfo;

import io.reactivex.Observable;

public interface StatusProvider {

    Observable<EsperInfo> getEsperInfo();
    void refresh();
}
