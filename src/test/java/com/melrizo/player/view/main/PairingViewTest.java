package com.melrizo.player.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.melrizo.player.R;

import host.StartedApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pairing view from the app's start against the stand-in server: its QR code, unpairing, an expired account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PairingViewTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files/media"));
        Files.copy(Paths.get("stubs/server/data/files/welcome.png"), data.resolve("files/media/one.png"));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void pairingViewShowsTheQrCodeOfThePairingUrlAndUnpairingReturnsToIt() throws Exception {
        String code = device.waitForText(R.id.pairing_code, 30);
        assertEquals(device.url("pair/" + code), decode(device.activity.findViewById(R.id.qr_code)));

        JsonObject paired = pairAndAssign();
        assertEquals("", device.text(R.id.pairing_code));

        device.admin("PUT", "devices/" + paired.get("UUID").getAsString(), "{\"accountId\":null,\"paired\":false}");
        assertEquals(code, device.waitForText(R.id.pairing_code, 30));
        assertTrue(device.activity.findViewById(R.id.qr_code).isShown());
    }

    @Test
    public void expiredAccountReplacesThePlayerWithTheAccountHoldView() throws Exception {
        JsonObject paired = pairAndAssign();
        assertTrue(!(player() instanceof AccountHoldFragment));
        device.admin("PUT", "devices/" + paired.get("UUID").getAsString(), "{\"accountStatus\":false}");
        device.run(30, () -> player() instanceof AccountHoldFragment);
        assertTrue(String.valueOf(player()), player() instanceof AccountHoldFragment);
    }

    private Fragment player() {
        return ((FragmentActivity) device.activity).getSupportFragmentManager().findFragmentByTag("MainPlayerTag");
    }

    /** Pairs the shown code and assigns a one-image playlist; returns once the code is gone. */
    private JsonObject pairAndAssign() throws Exception {
        JsonObject paired = device.pairAndAssign("{\"_id\":\"img-1\",\"type\":\"file\","
                + "\"fileType\":\"image\",\"appType\":\"image\",\"duration\":3,\"bucket\":\"media\",\"AWSS3ID\":\"one.png\"}");
        device.run(30, () -> device.text(R.id.pairing_code).isEmpty());
        return paired;
    }

    /** The text of the QR code the image view shows. */
    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
