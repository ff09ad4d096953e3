package com.teltevia.app;

public class Utils {

    /**
     * The scan type that JS passes as a decimal string, as BluetoothService.isFitDeviceType reads
     * it. A missing or non-numeric value gives 0, the same as a scan with no bundle.
     */
    public static int parseDeviceType(String type) {
        if (type == null) {
            return 0;
        }
        try {
            return Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
