/*
 * Swaps the barcode capture screen for the app's activity_scanner layout and hands CaptureActivity
 * the decorated scanner view found in it.
 */
package br.com.talraro.r4;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScannerActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        // Tela de leitura: CustomCompoundBarcodeView com um CustomBarcodeView como superficie
        setContentView(R.layout.activity_scanner);
        return findViewById(R.id.zxing_barcode_scanner);
    }

}
