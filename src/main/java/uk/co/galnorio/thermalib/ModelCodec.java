/*
 * Static helpers for an in-place byte reorder of an 8-byte buffer and for adding or removing a
 * leading "D" on model numbers.
 */
package uk.co.galnorio.thermalib;

final class ModelCodec {

    // Reverses bytes 0..3 and swaps the pairs 4/5 and 6/7 in place
    static void permuteBytes(byte[] src) {
        swapBytes(src, 0, 3);
        swapBytes(src, 1, 2);
        swapBytes(src, 4, 5);
        swapBytes(src, 6, 7);
    }

    /**
     * Swapping two indices twice restores the original, so permuteBytes undoes itself when applied
     * again.
     */
    private static void swapBytes(byte[] array, int a, int b) {
        byte t = array[b];
        array[b] = array[a];
        array[a] = t;
    }

    /**
     * Example: "123" becomes "D123", while "D123" is returned unchanged.
     */
    static String addDPrefix(String value){
        String returnValue = value;
        if(!returnValue.startsWith("D")) returnValue = "D" + returnValue;
        return returnValue;
    }

    static String stripDPrefix(String modelNumber){
        if(modelNumber.startsWith("D")) return modelNumber.substring(1);
        else return modelNumber;
    }
}
