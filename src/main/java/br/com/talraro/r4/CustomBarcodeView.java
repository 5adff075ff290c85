/*
 * Barcode view that only adds constructors and an onDraw override which delegates straight to
 * BarcodeView, so it scans and draws exactly like its parent while still being usable from code or
 * layout XML.
 */
package br.com.talraro.r4;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

public class CustomBarcodeView extends BarcodeView {

    public CustomBarcodeView(Context context) {
        super(context);
    }

    public CustomBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // Mantem as funcionalidades do BarcodeView padrão
    }

}
