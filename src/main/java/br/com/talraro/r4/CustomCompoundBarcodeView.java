/*
 * Compound barcode view whose three constructors just forward to CompoundBarcodeView, adding
 * nullability annotations and a distinct type to use from code or layout XML, with no change to
 * scanning or layout behaviour.
 */
package br.com.talraro.r4;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

public class CustomCompoundBarcodeView extends CompoundBarcodeView {

    public CustomCompoundBarcodeView(@NonNull Context context) {
        super(context);
    }

    public CustomCompoundBarcodeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCompoundBarcodeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
