/*
 * A callback that receives the int value of a clicked colour-picker entry.
 */
package pl.rs.sip.softphone.model.interfaces;

public interface ColorPickerViewListener {

    void onColorPickerClick(int val);

}
