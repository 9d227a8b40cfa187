/*
 * Decrypts a web asset's script and two-factor secret, then hands both to a subclass that picks
 * the concrete web slide. build resolves each value through resolveValue and calls createWebSlide,
 * so subclasses only choose the slide type and receive decrypted strings or null.
 */
package app.slide2;

import android.text.TextUtils;

import com.melrizo.player.App;
import com.melrizo.player.util.CipherUtil;
import com.melrizo.player.view.slide.data.WebSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

public abstract class AbstractWebSlideBuilder extends SlideBuilder {

    protected AbstractWebSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    // Values protected by the master password need it to be set; otherwise null.
    private String resolveValue(String value, boolean isMaster) {
        // The key is derived from the stored master password on every call, so a password change
        // applies to the next build.
        if (isMaster) {
            String plainText = App.getInstance().featureFlags.getMasterPassword();
            if (!TextUtils.isEmpty(plainText)) {
                return CipherUtil.decrypt(value, CipherUtil.deriveKey(plainText));
            }
            return null;
        }
        // Without the master flag, the value is decrypted with no derived key.
        return CipherUtil.decrypt(value, null);
    }

    @Override
    public WebSlideData build() {
        String javascriptRun = null;
        String secretTwoFA = null;
        if (!TextUtils.isEmpty(assets.javascriptRun)) {
            javascriptRun = resolveValue(assets.javascriptRun, assets.isPasswordMaster);
            // The secret is resolved only inside the script branch, so an asset with a secret but
            // no script passes a null secret.
            if (!TextUtils.isEmpty(assets.secretTwoFA)) {
                secretTwoFA = resolveValue(assets.secretTwoFA, assets.isPasswordMaster);
            }
        }
        return createWebSlide(javascriptRun, secretTwoFA);
    }

    protected abstract WebSlideData createWebSlide(String javascriptRun, String secretTwoFA);
}
