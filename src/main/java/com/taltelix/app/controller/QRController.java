/*
 * Opens a camera QR scanner and hands the decoded text to the charger activation controller.
 * start() asks for camera permission and builds the scanner only when it is granted. The scanner's
 * callbacks show the header once the camera opens and call hide() on an error or a result. hide()
 * stops and drops the scanner, fades the view out, closes the header, and also closes the contents
 * when the scan began from station info.
 */
package com.taltelix.app.controller;

import android.Manifest;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.taltelix.app.App;
import com.taltelix.app.R;
import com.taltelix.qr.QRScanner;
import com.taltelix.util.L;
import com.taltelix.util.Util;

public class QRController extends AppController {
    public QRScanner qrScanner;
    private boolean fromStationInfo;

    public boolean isFromStationInfo() {
        return fromStationInfo;
    }

    /**
     * fromStationInfo is stored before the permission check, so hide() and isFromStationInfo see
     * it even if permission is refused.
     */
    public void start(boolean fromStationInfo) {
        this.fromStationInfo = fromStationInfo;
        Util.checkPermission(getActivity(), Manifest.permission.CAMERA, new Util.OnRequestPermissionsResultListener() {
            @Override
            public void onResult(boolean granted) {
                if(!granted) {
                    return;
                }
                initQR();
            }
        });
    }

    public void start() {
        start(false);
    }

    private void initQR(){
        FrameLayout lQRScan = findViewById(R.id.lQRScan);
        SurfaceView view = new SurfaceView(getActivity());

        // The preview of an earlier scan is dropped first. Index 0 puts the camera preview
        // beneath the other children of lQRScan.
        lQRScan.removeAllViews();
        lQRScan.addView(view, 0);
        qrScanner = new QRScanner(view, new QRScanner.OnEventListener() {
            @Override
            public void onCameraOpened() {
                showHeaderBar(getString(R.string.charge_activation), new Runnable() {
                    @Override
                    public void run() {
                        App.qrController.hide();
                        closeHeaderBar();
                    }
                });
                setHeaderBackgroundColor(getColor(R.color.header_bar_background_light));
            }

            @Override
            public void onError(Exception e) {
                L.e(e);
                hide();
                alert("Error", "Can not connect camera.\nPlease restart camera service.");
            }

            @Override
            public void onResult(String result) {
                L.d("QR result=" + result);
                // Activation starts before hide(), so the result is passed on before the scanner
                // is finished.
                App.activateChargerController.start(result);
                hide();
            }
        });
        qrScanner.start();

        Util.fadeIn(findViewById(R.id.lQRScan));
    }

    public void hide() {
        // The null check lets hide() run when no scanner was built, for example after permission
        // was refused.
        if (qrScanner != null) qrScanner.finish();
        qrScanner = null;

        Util.fadeOut(findViewById(R.id.lQRScan));

        closeHeaderBar();
        if (fromStationInfo) closeContents();
    }
}
