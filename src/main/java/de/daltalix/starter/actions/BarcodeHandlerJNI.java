/*
 * Declares a native method that registers a Java callback which receives barcode strings.
 */
package de.daltalix.starter.actions;

public class BarcodeHandlerJNI {

    public interface BarcodeCallbackHandler {
        void onBarcode(String barcode);
    }

    public native void registerBarcodeCallback(BarcodeCallbackHandler callback);

}
