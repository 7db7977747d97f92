/*
 * A Dialog plus a builder that inflates either a progress layout or a general popup. The popup can
 * have a title, an icon, a message or custom content, positive and negative buttons, and an
 * optional checkbox. create reads whatever the chained setters stored, so every setter must be
 * called before it. Back-button handling depends on a static flag shared by every CustDlg. Each
 * create sets the flag true, and it becomes false only for a progress dialog with neither a
 * message nor a content view, which then ignores Back.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.elrivo.butterfly.launcher.R;

public class CustDlg extends Dialog {
	/**
	 * Static, so the most recent create call decides Back behaviour for every instance, including
	 * ones already showing.
	 */
	private static boolean isBackPress;
	private CheckBox mCheckBox;
	
    public CustDlg(Context context, int theme) {
        super(context, theme);
    }
    public CustDlg(Context context) {
        super(context);
    }


    public void setCheckBox(CheckBox cb) {
    	mCheckBox = cb;
    }
    /**
     * Needs setCheckBox first. create supplies a checkbox only for titled, non-progress dialogs
     * built with setCheckbox; in any other case mCheckBox is null here.
     */
    public boolean getChecked() {
    	return mCheckBox.isChecked();
    }
    
    
	 @Override
    public void onBackPressed() {
	 		// When the flag is false, Back is swallowed and the dialog stays up until it is
	 		// dismissed in code.
	 		if(isBackPress==true) {
	 			super.onBackPressed();
	 		}
    }
    
    public static class Builder {
    	private String positiveButtonText;
    	private String negativeButtonText;
    	/**
    	 * The click wrappers made in create read these builder fields when the button is clicked,
    	 * not when the dialog is built.
    	 */
    	OnClickListener positiveButtonClickListener;
    	OnClickListener negativeButtonClickListener;
    	private OnCancelListener cancelListener;
    	private View contentView;
    	private String message;
    	private String title;
    	/**
    	 * Default icon, used unless setIcon replaces it.
    	 */
    	private int iconId = R.drawable.elrivo_settings_questionmark_icon;
		private boolean isProgress = false;
		private boolean isCheckbox = false;
    	private CheckBox cb;
    	private Context context;

    	public Builder(Context context) {
    		this.context = context;
    	}
    	public Builder setMessage(String message) {
    		this.message = message;
    		return this;
    	}
    	public Builder setMessage(int message) {
    		// The int overloads resolve the string resource right away; the cast requires that
    		// resource text to be a plain String.
    		this.message = (String) context.getText(message);
    		return this;
    	}
    	public Builder setIcon(int icon){
    		this.iconId = icon;
    		return this;
    	}
    	public Builder setTitle(int title) {
    		this.title = (String) context.getText(title);
    		return this;
    	}

    	public Builder setTitle(String title) {
    		this.title = title;
    		return this;
    	}

    	public Builder setContentView(View v) {
    		this.contentView = v;
    		return this;
    	}

    	public Builder setPositiveButton(int positiveButtonText,
    										OnClickListener listener) {
    		this.positiveButtonText = (String) context.getText(positiveButtonText);
    		this.positiveButtonClickListener = listener;
    		return this;
    	}

    	public Builder setPositiveButton(String positiveButtonText,
    										OnClickListener listener) {
    		this.positiveButtonText = positiveButtonText;
    		this.positiveButtonClickListener = listener;
    		return this;
    	}

    	public Builder setNegativeButton(int negativeButtonText,
    										OnClickListener listener) {
    		this.negativeButtonText = (String) context.getText(negativeButtonText);
    		this.negativeButtonClickListener = listener;
    		return this;
    	}

    	public Builder setNegativeButton(String negativeButtonText,
    										OnClickListener listener) {
    		this.negativeButtonText = negativeButtonText;
    		this.negativeButtonClickListener = listener;
    		return this;
    	}
    	
    	public Builder setOnCancelListener(OnCancelListener ocl) {
    		this.cancelListener = ocl;
    		return this;
    	}
    	
    	/**
    	 * Selects the progress layout, for which create skips the title, icon, button and
    	 * cancel-listener setup.
    	 */
    	public Builder setProgressDialog() {
    		this.isProgress = true;
    		return this;
    	}
		public Builder setCheckbox() {
			this.isCheckbox = true;
			return this;
    	}
    

		public CustDlg create() {
			// Resets the shared Back flag for each new dialog before the progress case further
			// down may clear it.
			isBackPress =true;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustDlg dialog = new CustDlg(context,R.style.ThemePopupDlg);
        View layout = null;
        if(isProgress) {
		layout = inflater.inflate(R.layout.elrivo_progress_apply, null); }
        else {
        layout = inflater.inflate(R.layout.elrivo_custdlg, null);
        }
        
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        dialog.setContentView(layout, new ViewGroup.LayoutParams(-1, -2));
        if(!isProgress) {
        // A title selects the popup background, shows the title row and uses the popup message
        // text size. Without a title, the settings background and text size are used and no
        // checkbox is offered.
        if(title != null) {
        	layout.setBackgroundResource(R.drawable.elrivo_iconmaker_cust_popup_bg);
        	LinearLayout titleLayout = (LinearLayout) layout.findViewById(R.id.title_layout);
        	titleLayout.setVisibility(View.VISIBLE);
        	TextView tv = (TextView)layout.findViewById(R.id.title);
        	tv.setText(title);
        	TextView tv2 = (TextView)layout.findViewById(R.id.message);
        	tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.elrivo_iconmaker_popup_msg_text_size));
        	
        	if(isCheckbox) {
    			LinearLayout kcl = (LinearLayout) layout.findViewById(R.id.elrivo_iconchange_keepflag_checkbox_layout);
    			kcl.setVisibility(View.VISIBLE);
    			cb = (CheckBox) layout.findViewById(R.id.elrivo_iconchange_keepflag_checkbox);
    	    	dialog.setCheckBox(cb);
        	}
        } else {
        	layout.setBackgroundResource(R.drawable.elrivo_settings_dlgbg);
        	TextView tv = (TextView)layout.findViewById(R.id.message);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.elrivo_settings_popup_msg_text_size));
        }
        ImageView icon = (ImageView) layout.findViewById(R.id.popupicon);
        icon.setImageResource(iconId);

        // Text with no listener leaves a visible button with no click handler; null text hides the
        // button.
        if (positiveButtonText != null) {
        	if (positiveButtonClickListener != null) {
	        	((Button) layout.findViewById(R.id.okBtn))
		                .setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View v) {
		                        positiveButtonClickListener.onClick(dialog,  DialogInterface.BUTTON_POSITIVE);
		                    	
		                    }
		                });
        	}
        } else {
        		View b = layout.findViewById(R.id.okBtn);
        		b.setVisibility(View.GONE);
        	}
        if (negativeButtonText != null) {
	            if (negativeButtonClickListener != null) {
		        	((Button) layout.findViewById(R.id.cancelBtn))
			                .setOnClickListener(new View.OnClickListener() {
			                    public void onClick(View v) {
			                    	negativeButtonClickListener.onClick(dialog,
			                    											DialogInterface.BUTTON_NEGATIVE);
			                    }
			                });
	            }
        } else {
        		View b = layout.findViewById(R.id.cancelBtn);
        		b.setVisibility(View.GONE);
   			}
        // Set only for non-progress dialogs.
        dialog.setOnCancelListener(cancelListener);
        }

        // A message takes priority over contentView. A content view replaces every child of the
        // content container and wraps its content in both directions.
        if (message != null) {
        	((TextView) layout.findViewById(R.id.message)).setText(message);
        } else if (contentView != null) {
        	((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
        	((LinearLayout) layout.findViewById(R.id.content))
	        	.addView(contentView, new ViewGroup.LayoutParams(-2, -2));
    	} else {
    		// A progress dialog with nothing to show has Back disabled, so it stays until
    		// dismissed.
    		if(isProgress) {
    			isBackPress =false;
    		}
    	}
        dialog.setContentView(layout);
        return dialog;
        }
    }
}
