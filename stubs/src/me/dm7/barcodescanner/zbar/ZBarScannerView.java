package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;

/**
 * Stand-in for me.dm7's ZBarScannerView (its native zbar library can't load on a JVM). The real me.dm7 core view
 * runs the camera; each preview frame is decoded with ZXing core instead of zbar and handed back as ZBar's Result
 * (ZXing's format named as ZBar names it), on the main thread, if its format is among those set.
 */
public class ZBarScannerView extends BarcodeScannerView {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Starts empty, so no code is reported until setFormats is called, whereas the real view scans
     * all formats when none are set.
     */
    private List<BarcodeFormat> formats = new ArrayList<>();
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        if (getRotationCount() % 2 == 1) {
            width = size.height;
            height = size.width;
        }
        data = getRotatedData(data, camera);
        BarcodeFormat format = null;
        String contents = null;
        try {
            com.google.zxing.Result decoded = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            format = zbarFormat(decoded.getBarcodeFormat());
            contents = decoded.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            // nothing found in this frame
        } finally {
            reader.reset();
        }
        // BarcodeFormat has no equals, so contains matches only the shared constants and not a new
        // BarcodeFormat with the same id.
        if (format == null || !formats.contains(format)) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        final Result result = new Result(contents, format);
        new Handler(Looper.getMainLooper()).post(() -> {
            ResultHandler handler = resultHandler;
            resultHandler = null;
            stopCameraPreview();
            if (handler != null) handler.handleResult(result);
        });
    }

    private static BarcodeFormat zbarFormat(com.google.zxing.BarcodeFormat format) {
        switch (format) {
            case EAN_8: return BarcodeFormat.EAN8;
            case UPC_E: return BarcodeFormat.UPCE;
            case UPC_A: return BarcodeFormat.UPCA;
            case EAN_13: return BarcodeFormat.EAN13;
            case ITF: return BarcodeFormat.I25;
            case RSS_14: return BarcodeFormat.DATABAR;
            case RSS_EXPANDED: return BarcodeFormat.DATABAR_EXP;
            case CODABAR: return BarcodeFormat.CODABAR;
            case CODE_39: return BarcodeFormat.CODE39;
            case PDF_417: return BarcodeFormat.PDF417;
            case QR_CODE: return BarcodeFormat.QRCODE;
            case CODE_93: return BarcodeFormat.CODE93;
            case CODE_128: return BarcodeFormat.CODE128;
            default: return null;
        }
    }
}
