/*
 * Maps a TabColor value to drawable resource ids for several UI elements: color swatches,
 * received-message clouds, invite backgrounds and read or unread message backgrounds. All methods
 * are static and keep no state. Each color method compares the value against six named colors in
 * turn and falls back to a default for any other value, including null, since null fails every
 * equality check.
 */
package pl.rs.sip.softphone.extra.pickers.colorpicker;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.model.TabColor;

/**
 * This class aggregates methods
 * for operations with colors.
 */
public class ColorManager {

	/**
	 * Returns the swatch drawable; an unmatched or null color falls back to green, so GREEN and
	 * the fallback give the same resource.
	 */
	public static int getColorResource(TabColor color) {
		if (color == TabColor.BLUE) {
			return R.drawable.blue_colour;
		} else if (color == TabColor.VIOLET) {
			return R.drawable.violet_colour;
		} else if (color == TabColor.GREEN) {
			return R.drawable.green_colour;
		} else if (color == TabColor.ORANGE) {
			return R.drawable.orange_colour;
		} else if (color == TabColor.PINK) {
			return R.drawable.pink_colour;
		} else if (color == TabColor.RED) {
			return R.drawable.red_colour;
		} else {
			return R.drawable.green_colour;
		}
		
	}
	
	/**
	 * Takes no color: the call-status cloud always uses one fixed drawable.
	 */
	public static int getCallCloudRecource() {		
			return R.drawable.notification_call_status_background;
		}
		
	/**
	 * Unmatched or null colors give the grey cloud; for example, null skips all six checks and
	 * returns grey_receive_message_cloud.
	 */
	public static int getColorCloudRecource(TabColor color) {
		if (color == TabColor.BLUE) {
			return R.drawable.blue_receive_message_cloud;
		} else if (color == TabColor.VIOLET) {
			return R.drawable.violet_receive_message_cloud;
		} else if (color == TabColor.GREEN) {
			return R.drawable.green_receive_message_cloud;
		} else if (color == TabColor.ORANGE) {
			return R.drawable.orange_receive_message_cloud;
		} else if (color == TabColor.PINK) {
			return R.drawable.pink_receive_message_cloud;
		} else if (color == TabColor.RED) {
			return R.drawable.red_receive_message_cloud;
		} else {
			return R.drawable.grey_receive_message_cloud;
		}
		
	}
	
	/**
	 * Picks a new-message background for each color, with grey for unmatched or null colors.
	 */
	public static int getColorResourceInvite(TabColor color){
		if (color == TabColor.BLUE) {
			return R.drawable.blue_new_message_background;
		} else if (color == TabColor.VIOLET) {
			return R.drawable.violet_new_message_background;
		} else if (color == TabColor.GREEN) {
			return R.drawable.green_new_message_background;
		} else if (color == TabColor.ORANGE) {
			return R.drawable.orange_new_message_background;
		} else if (color == TabColor.PINK) {
			return R.drawable.pink_new_message_background;
		} else if (color == TabColor.RED) {
			return R.drawable.red_new_message_background;
		}else {
			return R.drawable.grey_new_message_background;
		}
	}
	
	/**
	 * Within each color, readed true selects the old variant and false the new one; for example,
	 * (RED, true) gives red_old_message_background, and (null, false) reaches the final branch and
	 * gives grey_new_message_background.
	 */
	public static int getColorResource(TabColor color, boolean readed) {
		if (color == TabColor.BLUE) {
			if (readed){
				return R.drawable.blue_old_message_background;
			}else {
				return R.drawable.blue_new_message_background;
			}
		} else if (color == TabColor.VIOLET) {
			if (readed){
				return R.drawable.violet_old_message_background;
			}else {
				return R.drawable.violet_new_message_background;
			}
		} else if (color == TabColor.GREEN) {
			if (readed){
				return R.drawable.green_old_message_background;
			}else {
				return R.drawable.gree_new_message_background;
			}
		} else if (color == TabColor.ORANGE) {
			if (readed){
				return R.drawable.orange_old_message_background;
			}else {
				return R.drawable.orange_new_message_background;
			}
		} else if (color == TabColor.PINK) {
			if (readed){
				return R.drawable.pink_old_message_background;
			}else {
				return R.drawable.pink_new_message_background;
			}
		} else if (color == TabColor.RED) {
			if (readed){
				return R.drawable.red_old_message_background;
			}else {
				return R.drawable.red_new_message_background;
			}
		} else{		
			if (readed){
				return R.drawable.grey_old_message_background;
			}else {
				return R.drawable.grey_new_message_background;
			}
		} 
		
	}

}
