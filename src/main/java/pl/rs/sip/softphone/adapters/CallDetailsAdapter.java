/*
 * Shows the call and message history with one contact as chat bubbles, one row per record from the
 * cursor. For each row, bindView builds a CdrRecord and then hands it to setAlignment, which picks
 * the bubble style from the record type. Outgoing records get a plain send bubble, incoming calls
 * a call bubble, and everything else a bubble tinted by the tab colour of the receiving number.
 * setAlignment also wires the click actions for MMS attachments and voicemail. bindView then fills
 * in the date, the text and the status icon.
 */
package pl.rs.sip.softphone.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.VMManager;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorManager;
import pl.rs.sip.softphone.history.HistoryRecordManager;
import pl.rs.sip.softphone.model.CdrHelper;
import pl.rs.sip.softphone.model.CdrHelper.CdrRecord;
import pl.rs.sip.softphone.model.CdrType;
import pl.rs.sip.softphone.model.SipTelephonyHelper;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.service.SipService;

public class CallDetailsAdapter extends CursorAdapter {

	private final static String TAG = "CallDetailsAdapter";
	

	/**
	 * Holds the row's views. A new one is built on every bind, so it keeps no state between rows.
	 */
	private static class ViewHolder {
		public TextView txtMessage;
		public TextView txtDate;
		public TextView txtInfo;
		public ImageView imgMessage;
		public ImageButton ibCallVM;
		public RelativeLayout content;
		public RelativeLayout cloudBgContainer;
		public RelativeLayout rvRightSpace;
		public RelativeLayout rvLeftSpace;
	}

	public CallDetailsAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}
	
	/**
	 * Only incoming calls and call-me requests get a left drawable. An incoming call with another
	 * status, or any other record type, gets no setCompoundDrawables call here.
	 */
	private void assignIcon(TextView txtInfo,CdrRecord cdr){
		if(cdr.cdr_type == CdrType.INCOMING_CALL){
			switch(cdr.call_status){
			case ANSWERED:
				txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_received_icon, 0, 0, 0);
				break;
			case REJECTED:
				txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_rejected_icon, 0, 0, 0);
				break;
			case NOT_ANSWERED:
				txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_missed_icon, 0, 0, 0);
				break;
			}
		}
		if(cdr.cdr_type == CdrType.CALL_ME){
			txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.please_call_me_icon, 0, 0, 0);
		}
		
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = v.findViewById(R.id.txtMessage);
		holder.cloudBgContainer = (RelativeLayout) v
				.findViewById(R.id.cloudBgContainer);
		holder.content = v.findViewById(R.id.content);
		holder.txtInfo = v.findViewById(R.id.txtInfo);
		holder.txtDate = v.findViewById(R.id.txtDate);
		holder.imgMessage = v.findViewById(R.id.imgMessage);
		holder.ibCallVM = v.findViewById(R.id.ibCallVM);
		holder.rvRightSpace = v.findViewById(R.id.rvRightSpace);
		holder.rvLeftSpace = v.findViewById(R.id.rvLeftSpace);
		return holder;
	}

	/**
	 * Sorts the record into one of three branches. The outgoing kinds and CALL_ME get the send
	 * bubble and lose the right spacer. INCOMING_CALL gets the call bubble and shows only its info
	 * line and date. Every other type gets a coloured bubble with white text and loses the left
	 * spacer. After that, the voicemail button is shown or hidden for every type.
	 */
	private void setAlignment(final Context context, ViewHolder holder,
			final CdrRecord cdr) {
		if ((cdr.cdr_type == CdrType.CALL_ME) || (cdr.cdr_type == CdrType.OUTGOING_VM) || 
				(cdr.cdr_type == CdrType.OUTGOING_CALL) || (cdr.cdr_type == CdrType.OUTGOING_MMS) || (cdr.cdr_type == CdrType.OUTGOING_SMS) ) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtMessage.setLayoutParams(layoutParams);
			
			RelativeLayout.LayoutParams layoutParamsinfo = (RelativeLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParamsinfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtInfo.setLayoutParams(layoutParamsinfo);
			
			RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) holder.imgMessage.getLayoutParams();
			layoutParamsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.imgMessage.setLayoutParams(layoutParamsImage);
			
			holder.rvRightSpace.setVisibility(View.GONE);

			holder.cloudBgContainer
					.setBackgroundResource(R.drawable.send_message_cloud);
			holder.txtInfo.setTextColor(context.getResources().getColor(R.color.black));
			holder.txtMessage.setTextColor(context.getResources().getColor(R.color.grey_text));
			holder.txtDate.setTextColor(context.getResources().getColor(R.color.grey_text));
			
			// Only an outgoing MMS keeps its image view among the outgoing kinds; the others have
			// no picture to show.
			if(!cdr.cdr_type.equals(CdrType.OUTGOING_MMS)) {
				holder.imgMessage.setVisibility(View.GONE);
			}
			
		} else 	if (cdr.cdr_type == CdrType.INCOMING_CALL) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtMessage.setLayoutParams(layoutParams);
			
			RelativeLayout.LayoutParams layoutParamsinfo = (RelativeLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParamsinfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtInfo.setLayoutParams(layoutParamsinfo);
			holder.txtInfo.setGravity(Gravity.CENTER);
			
			RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) holder.imgMessage.getLayoutParams();
			layoutParamsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.imgMessage.setLayoutParams(layoutParamsImage);
			
			holder.txtMessage.setVisibility(View.GONE);
			holder.ibCallVM.setVisibility(View.GONE);
			holder.imgMessage.setVisibility(View.GONE);

			holder.cloudBgContainer
					.setBackgroundResource(ColorManager.getCallCloudRecource());
			holder.txtInfo.setTextColor(context.getResources().getColor(R.color.black));
			holder.txtMessage.setTextColor(context.getResources().getColor(R.color.grey_text));
			holder.txtDate.setTextColor(context.getResources().getColor(R.color.grey_text));
		}
		else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtMessage.setLayoutParams(layoutParams);
			
			RelativeLayout.LayoutParams layoutParamsinfo = (RelativeLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParamsinfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.txtInfo.setLayoutParams(layoutParamsinfo);
			
			RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) holder.imgMessage.getLayoutParams();
			layoutParamsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.imgMessage.setLayoutParams(layoutParamsImage);
			holder.rvLeftSpace.setVisibility(View.GONE);

			holder.txtInfo.setTextColor(context.getResources().getColor(R.color.white));
			holder.txtMessage.setTextColor(context.getResources().getColor(R.color.white));
			holder.txtDate.setTextColor(context.getResources().getColor(R.color.white));

			// The loop does not stop at the first match, so if two own numbers equal used_number,
			// the later one in the list sets the colour. When nothing matches, for example because
			// used_number is null or not in the list, the bubble falls back to grey.
			TabColor tabColor = null;
			for(SnMyNumber number : SipService.snMyNumberList) {
				if(number.getMyNumber() != null) {
					if(number.getMyNumber().equals(cdr.used_number)) {
						tabColor = number.getTabColor();
					}
				}		
			}
			
			if(tabColor == null) {
				tabColor = TabColor.GREY; //default color
			}
			holder.cloudBgContainer.setBackgroundResource(ColorManager.getColorCloudRecource(tabColor));
			
			//Set bitmap
			if(cdr.cdr_type == CdrType.INCOMING_MMS && (cdr.base64_body != null)) {
				// Only these three image types are decoded into a preview; any other content type
				// shows a generic attachment icon whose click saves the file instead. content_type
				// must be non-null here, or equals throws.
				if(cdr.content_type.equals("image/jpeg") || cdr.content_type.equals("image/png") || cdr.content_type.equals("image/gif") ) {
					// The decoded bytes are kept final so the click handler below can write the
					// same bytes to a file without decoding again.
					final byte[] decodedString = Base64.decode(cdr.base64_body, Base64.DEFAULT);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
							decodedString.length);
					holder.imgMessage.setImageBitmap(bitmap);
					
					holder.imgMessage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {

	                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                             try {
	                                 Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
	                                 m.invoke(null);
	                             } catch (Exception e) {
	                                 e.printStackTrace();
	                             }
	                         }

	                         try {
		                         // The image goes into a temp file in the app's external cache
		                         // dir, so an outside viewer can open it through ACTION_VIEW with
		                         // the original content type.
		                         File tmpFile = File.createTempFile("tmpfile", null, context.getExternalCacheDir());
		                        OutputStream os = new FileOutputStream(tmpFile);
		                        try {
		                            os.write(decodedString);
		                            os.flush();
		                        } finally {
		                            os.close();
		                        }
		            
		                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		                        Uri uri = Uri.fromFile(tmpFile);
		                        intent.setDataAndType(uri, cdr.content_type);
		                        context.startActivity(intent);
	                         } catch (IOException e) {
	                         }
						}
					});
					
				} else {
					holder.imgMessage.setImageResource(R.drawable.mms_new_atta);
					
					// For non-image attachments a click writes the decoded body into an
					// attachements folder under external storage and reports the result in a
					// toast.
					holder.imgMessage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String toastText = "";
							String root = Environment.getExternalStorageDirectory().toString();
							File myDir = new File(root + "/attachements");
							myDir.mkdirs();
							// A random UUID with its dashes removed gives a 32-character hex name,
							// so saving the same attachment twice makes two files. For example,
							// "application/pdf" yields a name ending in ".pdf".
							String filename = UUID.randomUUID().toString().replaceAll("-","");
							// Only what follows the content type's last "/" names the extension, so the file stays in the folder.
							filename = filename + "." + cdr.content_type.substring(cdr.content_type.lastIndexOf("/") + 1);
							File file = new File (myDir, filename);
							FileOutputStream out;
							try {                                                                                                           
							    out = new FileOutputStream(file);                                              
							    try {
							        out.write(Base64.decode(cdr.base64_body, Base64.DEFAULT));
							        out.flush();
							    } finally {
							        out.close();
							    }
							    toastText = "Załącznik zapisany: "  + filename;
							    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {                                                                                                     
							   toastText = "Wystąpił problem z zapisywaniem załącznika "  + filename;
								Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
							}                                                                
						}
					});
				}
			}
			else { 
				holder.imgMessage.setVisibility(View.GONE);
			}
		}
		
		// The voicemail call button appears only when both img_code and img_id are non-empty.
		// Every other record type hides the button, so a recycled row never keeps a stale button.
		if(cdr.cdr_type == CdrType.INCOMING_VM) {
			if((cdr.img_code != null) && (!cdr.img_code.isEmpty())
					&& (cdr.img_id != null) && (!cdr.img_id.isEmpty()	)) {
				holder.ibCallVM.setVisibility(View.VISIBLE);
				holder.ibCallVM.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SipTelephonyHelper.placeCallToVm(context, "2nr", cdr);

					}
				});
			} else {
				holder.ibCallVM.setVisibility(View.GONE);
			}
		} else {
			
			holder.ibCallVM.setVisibility(View.GONE);
		}
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder = createViewHolder(v);
		// A recycled row shows again what the record it showed before had hidden.
		holder.txtInfo.setVisibility(View.VISIBLE);
		holder.txtMessage.setVisibility(View.VISIBLE);
		holder.imgMessage.setVisibility(View.VISIBLE);
		holder.rvLeftSpace.setVisibility(View.VISIBLE);
		holder.rvRightSpace.setVisibility(View.VISIBLE);

		CdrRecord cdr = CdrHelper.createCdr(c);

		setAlignment(context, holder, cdr);

		holder.txtDate.setText(HistoryRecordManager.parseDate(cdr.call_date));
		holder.txtInfo.setText(HistoryRecordManager
				.parseInfoMessage(context, cdr));
		// For these text types the body bytes are read as UTF-8 text as they are, with no Base64
		// decoding, and the info line is hidden so only the message shows.
		if (cdr.cdr_type == CdrType.INCOMING_SMS || cdr.cdr_type == CdrType.CALL_ME 
				|| cdr.cdr_type == CdrType.FRIENDLY_REMINDER || cdr.cdr_type == CdrType.OUTGOING_SMS) {
			holder.txtInfo.setVisibility(View.GONE);
			try {
				holder.txtMessage.setText(new String(cdr.base64_body, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}


		if(cdr.cdr_type == CdrType.INCOMING_VM) {		
			holder.txtInfo.setVisibility(View.GONE);
			// Voicemail text is built from the cursor row itself rather than from the CdrRecord.
			holder.txtMessage.setText(VMManager.parseMessage(context, c));
		}
		
		assignIcon(holder.txtInfo,cdr);
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.listitem_call_details, null);
	}

	

}
