package com.io.crash.nineoutoften;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the settings rows in code. Each row's view id is its index in settings plus 9000, and
 * onClick relies on this to map a switch back to its Setting.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
	List<Setting> settings; // the List of settings to update
	LinearLayout settingsLayout; // the root layout to add settings to
	MediaPlayer mp; // player to play sound when toggle setting enabled

	/**
	 * Standard onCreate event, called when the Activity is first created, sets up the custom action bar and adds
	 * the settings groups and settings to the settings layout.
	 * @param savedInstanceState - the previous instance's save data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		settingsLayout = (LinearLayout)findViewById(R.id.settingsLayout);
		BackgroundHelper.glob().setCurrentActivity(this);
		BackgroundHelper.glob().init(this);
		settings = new ArrayList<Setting>();
		// Kept for the MatchSound preview; released by the action bar back button or onDestroy.
		mp = MediaPlayer.create(this, R.raw.matchready);
		getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View c = mInflater.inflate(R.layout.actionbargeneral, null);
		c.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This button is the only way out of the screen, because onBackPressed is ignored.
				BackgroundHelper.glob().swapActivity(ConnectActivity.class);
				mp.release();
			}
		});
		c.findViewById(R.id.settingsButton).setVisibility(View.INVISIBLE);
		((TextView)c.findViewById(R.id.bartitle)).setText("Settings");
		getSupportActionBar().setCustomView(c);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		List<String> localizedHeroChoices = new ArrayList<String>();
		localizedHeroChoices.add("EN");

		addSettingGroup("General");
		addToggleSetting("Enable screen lock", "Keep phone screen on when app is running", Setting.ScreenLock);
		addToggleSetting("Skip welcome on start", "Skip the start screen when you open the app", Setting.StartScreen);
		addToggleSetting("Save ID", "Save the last desktop ID that you have entered", Setting.SaveID);
		addSettingGroup("Matchmaking");
		addToggleSetting("Auto accept match", "Automatically accept matches when they pop", Setting.AutoAccept);
		addToggleSetting("Match ready sound", "Play Dota's match ready sound when a match is found", Setting.MatchSound);
		addSettingGroup("Picking");
		addSpinnerSetting("Hero name language", "The language which hero names are in your client", localizedHeroChoices, Setting.HeroLanguage);
		addSettingGroup("Chat");
		addToggleSetting("Add chat signature", "Adds NineOuttaTen signature to chat messages", Setting.ChatSignature);
		// The Debug group appears only outside production builds.
		if (!BackgroundHelper.isProduction())
		{
			addSettingGroup("Debug");
			addToggleSetting("Use local server", "Which server to connect to", Setting.UseLocalhost);
			addToggleSetting("Use router", "Skip router", Setting.UseRouter);
			addToggleSetting("Use test","Use test on router",Setting.UseTestServer);
		}
	}

	/**
	 * Quick ad-hoc method for adding settings title views.
	 * 
	 * @param String title - The name of the setting 'group' to add.
	 */
	public void addSettingGroup(String title)
	{
		RelativeLayout layout = new RelativeLayout(this);
		// Row height is 60 dp, converted to pixels by getDP.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BackgroundHelper.glob().getDP(60));
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.drawable.borderedbottomgray);
		CTextView textView = new CTextView(this);
		RelativeLayout.LayoutParams tparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textView.setLayoutParams(tparams);
		textView.setPadding(BackgroundHelper.glob().getDP(10), 0, 0, 0);
		textView.setText(title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		layout.addView(textView);
		settingsLayout.addView(layout);
	}

	/**
	 * Adds a layout that contains a settings title, subtitle(description) and toggle button to the scrollview of
	 * settings, as well as adding the toggleSwitch to the settings list for checking.
	 * 
	 * @param String name - The name text of the setting
	 * @param String description - The description subtext of the setting
	 * @param Setting setting - The enum of the setting this is for, added to list and setting boolean retrieved
	 */
	public void addToggleSetting(String name, String description, Setting setting)
	{
		// at the very top, contain everything in a relative layout
		RelativeLayout topLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BackgroundHelper.glob().getDP(60));
		topLayout.setLayoutParams(topParams);
		topLayout.setBackgroundColor(Color.WHITE); // set to the specified background

		// then contain the title/description in a layout
		LinearLayout textLayout = new LinearLayout(this);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		textLayout.setLayoutParams(textLayoutParams);
		textLayout.setPadding(0, BackgroundHelper.glob().getDP(10), 0, BackgroundHelper.glob().getDP(5));
		textLayout.setBackgroundResource(R.drawable.borderedbottom); // set to the specified background
		textLayout.setOrientation(LinearLayout.VERTICAL);

		// add the title, not longer than required
		CTextView titleText = new CTextView(this);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.weight = 1;
		titleText.setLayoutParams(titleParams);
		titleText.setText(name);
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		titleText.setPadding(BackgroundHelper.glob().getDP(10), 0, 0, 0);
		textLayout.addView(titleText);

		// then add the description, not longer than required
		CTextView descriptionText = new CTextView(this);
		LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descriptionParams.weight = 1;
		descriptionText.setLayoutParams(descriptionParams);
		descriptionText.setText(description);
		descriptionText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		descriptionText.setPadding(BackgroundHelper.glob().getDP(10), 0, 0, 0);
		textLayout.addView(descriptionText);

		// second card < top one, on the right is the switch setting
		RelativeLayout switchLayout = new RelativeLayout(this);
		switchLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		switchLayout.setPadding(0, BackgroundHelper.glob().getDP(5), BackgroundHelper.glob().getDP(10), BackgroundHelper.glob().getDP(5));
		SwitchButton button = new SwitchButton(this);
		RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		switchParams.addRule(RelativeLayout.CENTER_VERTICAL);
		switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(switchParams);
		button.setThumbMargin(6.0f, 6.0f, 6.0f, 6.0f);
		// The id is the index this Setting will take in settings once it is added below.
		// settings.add must stay after this line to keep them matched. For example, the third row
		// gets id 9002 and maps to settings.get(2).
		button.setId(settings.size() + 9000);
		button.setOnClickListener(this);

		switchLayout.addView(button);

		topLayout.addView(textLayout);
		topLayout.addView(switchLayout);
		settingsLayout.addView(topLayout);
		settings.add(setting);
		// getSetting must return a Boolean for every toggle setting; a null would throw when
		// unboxed.
		button.setChecked((Boolean)BackgroundHelper.glob().getSetting(setting));
	}

	/**
	 * Spinner version of addToggleSetting. The choice is saved when it is selected, not in
	 * onClick.
	 */
	public void addSpinnerSetting(String name, String description, final List<String> choices, final Setting setting)
	{
		// at the very top, contain everything in a relative layout
		RelativeLayout topLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BackgroundHelper.glob().getDP(60));
		topLayout.setLayoutParams(topParams);
		topLayout.setBackgroundColor(Color.WHITE); // set to the specified background

		// then contain the title/description in a layout
		LinearLayout textLayout = new LinearLayout(this);
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		textLayout.setLayoutParams(textLayoutParams);
		textLayout.setPadding(0, BackgroundHelper.glob().getDP(10), 0, BackgroundHelper.glob().getDP(5));
		textLayout.setBackgroundResource(R.drawable.borderedbottom); // set to the specified background
		textLayout.setOrientation(LinearLayout.VERTICAL);

		// add the title, not longer than required
		CTextView titleText = new CTextView(this);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.weight = 1;
		titleText.setLayoutParams(titleParams);
		titleText.setText(name);
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		titleText.setPadding(BackgroundHelper.glob().getDP(10), 0, 0, 0);
		textLayout.addView(titleText);

		// then add the description, not longer than required
		CTextView descriptionText = new CTextView(this);
		LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descriptionParams.weight = 1;
		descriptionText.setLayoutParams(descriptionParams);
		descriptionText.setText(description);
		descriptionText.setTextColor(Color.rgb(0x90, 0x90, 0x90));
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		descriptionText.setPadding(BackgroundHelper.glob().getDP(10), 0, 0, 0);
		textLayout.addView(descriptionText);

		// second card < top one, on the right is the spinner setting
		RelativeLayout spinnerLayout = new RelativeLayout(this);
		spinnerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		spinnerLayout.setPadding(0, BackgroundHelper.glob().getDP(5), BackgroundHelper.glob().getDP(10), BackgroundHelper.glob().getDP(5));
		Spinner spinner = new Spinner(this);
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinner.setLayoutParams(spinnerParams);
		// Takes an id from the same sequence so later rows keep ids that match their settings
		// indices.
		spinner.setId(settings.size() + 9000);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, choices);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// A stored value that is missing or not among the choices falls back to the first choice.
		int ind = choices.indexOf(BackgroundHelper.glob().getSetting(setting));
		if (ind == -1)
		{
			ind = 0;
		}
		spinner.setSelection(ind);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the chosen String itself, not its position.
				BackgroundHelper.glob().setSetting(setting, choices.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		spinnerLayout.addView(spinner);
		topLayout.addView(textLayout);
		topLayout.addView(spinnerLayout);
		settingsLayout.addView(topLayout);
		settings.add(setting);
	}

	// all switches call this method
	/**
	 * Calls when the SwitchButtons are clicked, and toggles the corresponding setting by enum id.
	 * If setting MatchSound being turned on, plays the match found sound.
	 * If AutoAccept is turned on, pops up a pop-up noting requirement of screen-on.
	 * 
	 * @param View v The view that called this method, e.g. one of the toggle buttons
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Only SwitchButtons register this listener, so id minus 9000 is always a toggle's
		// settings index.
		Setting s = settings.get(id - 9000);
		Boolean b = (Boolean)BackgroundHelper.glob().getSetting(s);
		// b is the value before the toggle, so !b means the setting is being switched on.
		if ((s.equals(Setting.MatchSound) && !b))
		{
			mp.start();
		}
		BackgroundHelper.glob().setSetting(s, !b);
		if ((s.equals(Setting.AutoAccept) && !b))
		{
			// The warning is shown only when AutoAccept is switched on, not when it is switched
			// off.
			BackgroundHelper.glob().showDialog("Warning", "The app must be open to auto-accept. You can turn on screen locking to keep the app open.", "OK", -1, null);
		}
	}
	
	/**
	 * The system back key is swallowed; the action bar back button is the way out.
	 */
	@Override
	public void onBackPressed()
	{
		// back is ignored
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Also when the screen is recreated, e.g. on rotation. Releasing twice does nothing.
		mp.release();
	}
}
