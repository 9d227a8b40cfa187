/*
 * Supplies the three signatures that SignedDownloadFile tries in order, each from
 * SignatureUtil.deviceSignature with the same device id, key and file name. The variants differ
 * only in the two boolean arguments: false/false for the first attempt, true/false for the second
 * and false/true for the last.
 */
package app.download;

import com.melrizo.player.util.SignatureUtil;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DeviceSignedDownloadFile extends SignedDownloadFile {

    private final String deviceId;
    private final String key;
    private final String fileName;

    public DeviceSignedDownloadFile(SingleEmitter cancelToken,
                                    List fileList,
                                    String deviceId,
                                    String key,
                                    String fileName,
                                    boolean useFileList,
                                    File targetDir,
                                    File targetFile,
                                    boolean skipSpaceCheck,
                                    DownloadListener listener) {
        super(cancelToken, fileList, useFileList, targetDir, targetFile, skipSpaceCheck, listener);
        this.deviceId = deviceId;
        this.key = key;
        this.fileName = fileName;
    }

    /**
     * An exception thrown here is caught by SignedDownloadFile, which treats it as a failed
     * attempt and moves on to the next signature unless cancelled.
     */
    @Override
    protected String primarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.deviceSignature(deviceId, key, fileName, false, false);
    }

    @Override
    protected String secondarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.deviceSignature(deviceId, key, fileName, true, false);
    }

    @Override
    protected String tertiarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.deviceSignature(deviceId, key, fileName, false, true);
    }
}
