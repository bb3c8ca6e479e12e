/*
 * Shows a meeting invite as a QR code. Three intent extras are joined into one URL, which is
 * encoded into a 300 by 300 bitmap and shown in the image view. Missing values or an encoding
 * failure close the screen, as does the close button.
 */
package com.norronix.workspace.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.norronix.workspace.R;
import com.norronix.workspace.utils.LogUtil;

public class QRCodeActivity extends BaseActivity {

    /**
     * Callers supply the invite URL, meeting id and PIN under these extra keys.
     */
    public static final String KEY_MEETING_URL = "keyMeetingUrl";
    public static final String KEY_MEETING_ID = "keyMeetingId";
    public static final String KEY_MEETING_PIN = "keyMeetingPin";
    @BindView(R.id.qrcode_container)
    ImageView qrContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        ButterKnife.bind(this);

        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        String inviteUrl = getIntent().getStringExtra(KEY_MEETING_URL);
        String meetingId = getIntent().getStringExtra(KEY_MEETING_ID);
        String meetingPin = getIntent().getStringExtra(KEY_MEETING_PIN);

        // A missing or empty value for any of the three closes the screen before the URL is built.
        if (TextUtils.isEmpty(inviteUrl) || TextUtils.isEmpty(meetingId) || TextUtils.isEmpty(meetingPin)) {
            finish();
            return;
        }
        // A slash is added only when needed: "x/join" with id 42 and PIN 7 gives
        // "x/join/?MEETINGID=42&PIN=7", and "x/join/" gives the same result.
        String urlWithIdAndPIN = new StringBuilder(inviteUrl).append((inviteUrl.endsWith("/")) ? "?" : "/?").append("MEETINGID=").append(meetingId).append("&PIN="+meetingPin).toString();

        LogUtil.d("QRCode", "Creating qrCode: " + urlWithIdAndPIN);
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.encodeBitmap(urlWithIdAndPIN, BarcodeFormat.QR_CODE, 300, 300);
            qrContainer.setImageBitmap(bitmap);
        } catch (Exception e) {
            // An encoding exception is logged and closes the screen instead of leaving the image
            // empty.
            LogUtil.d("QRCode", "Exception: " + e.getMessage());
            finish();
        }
    }

    @OnClick(R.id.qrcode_close)
    protected void closeActivity() {
        finish();
    }

}
