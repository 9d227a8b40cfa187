/*
 * Supplies the three signatures that SignedDownloadFile tries in order, each from
 * SignatureUtil.keySignature with the same file name and key. Only the two boolean arguments vary:
 * true/false first, false/false second and false/true last.
 */
package app.download;

import com.melrizo.player.util.SignatureUtil;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class KeyedSignedDownloadFile extends SignedDownloadFile {

    private final String fileName;
    private final String key;

    public KeyedSignedDownloadFile(SingleEmitter cancelToken,
                                   List fileList,
                                   boolean useFileList,
                                   File targetDir,
                                   File targetFile,
                                   boolean skipSpaceCheck,
                                   DownloadListener listener,
                                   String fileName,
                                   String key) {
        super(cancelToken, fileList, useFileList, targetDir, targetFile, skipSpaceCheck, listener);
        this.fileName = fileName;
        this.key = key;
    }

    /**
     * An exception thrown here is caught by SignedDownloadFile and counts as a failed first
     * attempt, so the second signature is tried next unless cancelled.
     */
    @Override
    protected String primarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.keySignature(fileName, true, false, key);
    }

    @Override
    protected String secondarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.keySignature(fileName, false, false, key);
    }

    @Override
    protected String tertiarySignature() throws InvalidKeyException, NoSuchAlgorithmException {
        return SignatureUtil.keySignature(fileName, false, true, key);
    }
}
