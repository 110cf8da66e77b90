/*
 * Builds a settings form in code, fills it from the shared preferences file, and writes it back on
 * Save. onCreate must call buildLayout before loadSettings and before attaching listeners, because
 * both use the field references that buildLayout assigns. The form has an address field and a port
 * field for the dev server and for the metrics collector, plus check boxes for the dev server and
 * PZ use. Cancel and Save are handled by listener objects that hold this activity, and Save closes
 * the screen only when saveSettings returns true.
 */
package com.evtenia.speed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/**
 * Settings screen built entirely in code, reading and writing the "EvteNiaClient" preferences
 * file.
 */
public class PzSettingsActivity extends Activity {
	/**
	 * Value in pixels, used both as the root layout's padding and as the margins around each row.
	 */
	private int padding=10;
	private EditText devServerField;
	private EditText devPortField;
	private EditText metricsIpField;
	private EditText metricsPortField;
	private CheckBox devServerCheck;
	private CheckBox usePzCheck;
	private CheckBox useMetricsCheck;
	private Button cancelButton;
	private Button saveButton;
	
    /**
     * Keys and value types must stay in step between loadSettings and saveSettings.
     */
    static SharedPreferences getSharedPrefs(Context context) {
        // Every caller that passes the same name gets the same preferences file, so the keys read
        // here and those written in saveSettings refer to the same stored values.
        return context.getSharedPreferences("EvteNiaClient", Context.MODE_PRIVATE);
    }

	/**
	 * Stacks the title, the two address rows, the check boxes and the buttons vertically. A
	 * weighted Space before the buttons takes the leftover height, which keeps the buttons at the
	 * bottom of the screen.
	 */
	private View buildLayout() {
		
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(padding, padding, padding, padding);
		
		// title
		String labelName ="N/A";
		// The title falls back to "N/A" if the app label cannot be loaded.
		try {
			labelName=getApplicationInfo().loadLabel(getPackageManager()).toString();
		} catch (Exception e1) {
		}
		TextView titleText = new TextView(this);
		titleText.setText(labelName + " - PZ Settings");
		titleText.setTextSize(22);
		
		// dev server settings
		LinearLayout devServerLayout = new LinearLayout(this);
		devServerLayout.setOrientation(LinearLayout.HORIZONTAL);
		devServerField = new EditText(this);
		devServerField.setHint("pz dev server ip");
		devServerField.setSingleLine(true);
		// Requests a number keyboard with a decimal key so dotted addresses can be typed;
		// setRawInputType changes only the keyboard type and does not filter the text entered.
		devServerField.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		devPortField = new EditText(this);
		devPortField.setHint("port");
		devPortField.setSingleLine(true);
		devPortField.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// A weight of 1 on both fields splits the row width evenly between address and port; the
		// same params also give the spacers below their stretch.
		LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		devServerLayout.addView(devServerField,weightedParams);
		devServerLayout.addView(devPortField,weightedParams);
		
		// metrics collector settings
		LinearLayout metricsLayout = new LinearLayout(this);
		metricsLayout.setOrientation(LinearLayout.HORIZONTAL);
		devServerLayout.setOrientation(LinearLayout.HORIZONTAL);
		metricsIpField = new EditText(this);
		metricsIpField.setHint("metrics server ip");
		metricsIpField.setSingleLine(true);
		metricsIpField.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		metricsPortField = new EditText(this);
		metricsPortField.setHint("port");
		metricsPortField.setSingleLine(true);
		metricsPortField.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		LinearLayout.LayoutParams metricsFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		metricsLayout.addView(metricsIpField,metricsFieldParams);
		metricsLayout.addView(metricsPortField,metricsFieldParams);
		
		// check boxes
		LinearLayout checksLayout = new LinearLayout(this);
		checksLayout.setOrientation(LinearLayout.HORIZONTAL);
		devServerCheck = new CheckBox(this);
		devServerCheck.setText("Use Dev Server");
		useMetricsCheck = new CheckBox(this);
		useMetricsCheck.setText("Use Metrics Ip");
		usePzCheck = new CheckBox(this);
		usePzCheck.setText("Use PZ");
		checksLayout.addView(devServerCheck);
		// The weighted spacer takes the free width, which pushes the PZ check box to the right
		// edge.
		checksLayout.addView(new Space(this),weightedParams);
		checksLayout.addView(usePzCheck);

		// bottom buttons
		LinearLayout buttonsLayout = new LinearLayout(this);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		saveButton = new Button(this);
		saveButton.setText("Save");
		buttonsLayout.addView(cancelButton);
		buttonsLayout.addView(new Space(this), weightedParams);
		buttonsLayout.addView(saveButton);
		
		// Each row fills the width and gets margins of padding on every side.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(padding, padding, padding, padding);
		rootLayout.addView(titleText,rowParams);
		rootLayout.addView(devServerLayout,rowParams);
		rootLayout.addView(metricsLayout,rowParams);
		rootLayout.addView(checksLayout,rowParams);

		rootLayout.addView(new Space(this),weightedParams);
		rootLayout.addView(buttonsLayout,rowParams);
		return rootLayout;
	}
	
	/**
	 * Address fields keep their hints when the stored string is missing or empty. Ports default to
	 * 8811 and 56789, and both check boxes default to unchecked.
	 */
	private void loadSettings() {
		SharedPreferences sp = getSharedPrefs(this);
		String devServerStr=sp.getString("dev_server", null);
		if (devServerStr!=null && devServerStr.isEmpty()==false) {
			devServerField.setText(devServerStr);
		}
		// Read with getLong to match putLong in saveSettings; with nothing stored, the field shows
		// "8811".
		long devPort=sp.getLong("dev_port", 8811);
		devPortField.setText(""+devPort);

		String metricsIpStr=sp.getString("dev_collector_ip", null);
		if (metricsIpStr!=null && metricsIpStr.isEmpty()==false) {
			metricsIpField.setText(metricsIpStr);
		}
		long metricsPort=sp.getLong("dev_collector_port", 56789);
		metricsPortField.setText(""+metricsPort);

		boolean devServerEnabled=sp.getBoolean("dev_enabled", false);
		devServerCheck.setChecked(devServerEnabled);

		boolean usePzEnabled=sp.getBoolean("use_pz", false);
		usePzCheck.setChecked(usePzEnabled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		
		View rootView = buildLayout();

		// The content fills the window, giving the weighted spacer in buildLayout height to
		// absorb.
		this.setContentView(rootView,contentParams);

		loadSettings();
		
		// Listeners are attached after buildLayout has created the buttons; attaching them earlier
		// would dereference null fields.
		cancelButton.setOnClickListener(new CancelClickListener(this));
		saveButton.setOnClickListener(new SaveClickListener(this));		
	}
	
	

	/**
	 * Ports are parsed as int but stored with putLong, because loadSettings reads them with
	 * getLong and SharedPreferences throws ClassCastException on a type mismatch. If a port fails
	 * to parse, nothing is committed and false is returned, so the screen stays open. For example,
	 * an empty dev port saves nothing.
	 */
	final boolean saveSettings() {
		SharedPreferences sp = getSharedPrefs(this);
        SharedPreferences.Editor spEditor = sp.edit();
        
        try {
        	// Empty text is stored as an empty string, which loadSettings treats as unset.
        	String devServerStr=devServerField.getText().toString();
        	if (devServerStr!=null) {
        		spEditor.putString("dev_server", devServerStr);
        	}
        	// Any int parses, not only valid ports. For example, "70000" is saved, while "88a" or
        	// "99999999999" throws NumberFormatException. The throw skips the commit, so puts
        	// already made on spEditor are dropped.
        	int devPortInt=Integer.parseInt(devPortField.getText().toString());
        	spEditor.putLong("dev_port", devPortInt);

        	String metricsIpStr=metricsIpField.getText().toString();
        	if (metricsIpStr!=null) {
        		spEditor.putString("dev_collector_ip", metricsIpStr);
        	}

        	int metricsPortInt=Integer.parseInt(metricsPortField.getText().toString());
        	spEditor.putLong("dev_collector_port", metricsPortInt);

        	spEditor.putBoolean("dev_enabled", devServerCheck.isChecked());
        	spEditor.putBoolean("use_pz", usePzCheck.isChecked());
        	
        }
        catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        
		// commit writes synchronously before returning, so the values are stored before
		// SaveClickListener finishes the activity.
		spEditor.commit();
		return true;
	}
}
