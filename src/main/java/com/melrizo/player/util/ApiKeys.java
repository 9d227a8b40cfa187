/*
 * Collects credential strings and one service URL by passing raw values from the App singleton
 * through KeyDecoder.decode, once, inside the constructor. The results land in public final
 * fields. After construction the object reads nothing further and changes no state.
 */
package com.melrizo.player.util;

import com.melrizo.player.App;

import app.resources.ResourceIds;

public class ApiKeys {

    public final String secretAccessKey;
    public final String accessKeyId;
    public final String secretAccessKeyPop;
    public final String accessKeyIdPop;
    public final String secretAccessKeyApiV5;
    public final String accessKeyIdApiV5;
    public final String apiV5Url;
    public final String secretKeyWeb;
    public final String accessKeyIdWeb;
    public final String secretKeyMdm;
    public final String accessKeyIdMdm;
    public final String sha256Hash;
    public final String md5Hash;

    /**
     * App.getInstance() must already return the running application, because every field is filled
     * from it here.
     */
    public ApiKeys() {
        App app = App.getInstance();
        secretAccessKey = KeyDecoder.decode(app.secretAccessKey());
        accessKeyId = KeyDecoder.decode(app.accessKeyId());
        secretAccessKeyPop = KeyDecoder.decode(app.secretAccessKeyPoP());
        accessKeyIdPop = KeyDecoder.decode(app.accessKeyIdPoP());
        secretAccessKeyApiV5 = KeyDecoder.decode(app.secretAccessKeyApiV5());
        accessKeyIdApiV5 = KeyDecoder.decode(app.accessKeyIdApiV5());
        // The boolean resource useAericast picks which of the two raw URL values is decoded. Only
        // the chosen value reaches the decoder.
        apiV5Url = KeyDecoder.decode(app.getResources().getBoolean(ResourceIds.useAericast) ?
                app.aericastUrlKeyApiV5() : app.appUrlKeyApiV5());
        secretKeyWeb = KeyDecoder.decode(app.secretAccessKeyWeb());
        accessKeyIdWeb = KeyDecoder.decode(app.accessKeyIdWeb());
        secretKeyMdm = KeyDecoder.decode(app.secretAccessKeyMdm());
        accessKeyIdMdm = KeyDecoder.decode(app.accessKeyIdMdm());
        // Unlike the other fields, the two hash fields take literal strings directly and skip the
        // decoder.
        sha256Hash = "<SHA256_HASH_PLACEHOLDER>";
        md5Hash = "<MD5_HASH_PLACEHOLDER>";

    }
}
