package app.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;

import net.glxn.qrgen.android.QRCode;

/** Binding of layout/content_qr_code.xml: the QR code of the auto-pairing url, hidden without one. */
public class ContentQrCodeBinding extends ViewDataBinding {
    public final ImageView qrCode;
    private String mUrl;

    public ContentQrCodeBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        qrCode = root.findViewById(R.id.qr_code);
    }

    public void setUrl(String url) {
        if (TextUtils.equals(mUrl, url)) return;
        mUrl = url;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        qrCode.setImageBitmap(TextUtils.isEmpty(mUrl) ? null : QRCode.from(mUrl).withSize(250, 250).bitmap());
        qrCode.setVisibility(TextUtils.isEmpty(mUrl) ? View.GONE : View.VISIBLE);
    }
}
