/*
 * Builds a profile screen with two tabs, one for profile details and one for a password change,
 * inside a frame whose height is clamped to the screen. init inflates the frame and both tab
 * bodies, wires the tab buttons, date picker, spinner and submit buttons, then sizes the frame.
 * onPush reads the signed-in user's data through AccountManager and, for a secured account, fills
 * the form. The loaded account is kept in mAccount, which the password tab reads to decide whether
 * it may open. Both submit paths validate input locally, show loading, call AccountManager and
 * report the result in a status popup.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.model.Account;

import java.util.Calendar;

public class ProfileViewController extends ViewController {
	/**
	 * Log tag passed to ILog.d in resize.
	 */
	private final String TAG = "Indo.PVC";
	
	/**
	 * Tab bodies: both stay attached to profile_body, and switching tabs only changes which one is
	 * visible.
	 */
	private LinearLayout mUpdateProfileLayout;
	private LinearLayout mUpdatePasswordLayout;
	
	/**
	 * Null until onPush's read succeeds; it is set even for an account that is not secured, before
	 * that account's popup appears.
	 */
	private Account mAccount;
	
	public ProfileViewController(Activity aActivity) {
		super(aActivity);
	}

	@Override
	public void init() {
		// All three layouts are inflated without a parent, so the two tab bodies join the
		// hierarchy only when they are added to profile_body below.
		this.mView = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.profile_layout, null);
		this.mUpdateProfileLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.update_profile_layout, null);
		this.mUpdatePasswordLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.update_password_layout, null);
		
		
		ImageButton xButton = mView.findViewById(R.id.x_button);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The close button leaves the screen without sending or saving anything.
				if (mNavigation != null)
					mNavigation.popViewController();
			}
		});
		
		final Button profileButton = mView.findViewById(R.id.profile_button);
		final Button passwordButton = mView.findViewById(R.id.password_button);
		LinearLayout profileBody = mView.findViewById(R.id.profile_body);
		
		profileBody.addView(mUpdateProfileLayout);
		profileBody.addView(mUpdatePasswordLayout);
		
		// Start state is the profile tab highlighted and shown and the password tab hidden; text
		// colors keep their layout defaults until a tab is clicked.
		profileButton.setBackgroundResource(R.color.bg_profile_button_selected);
		this.mUpdateProfileLayout.setVisibility(View.VISIBLE);
		this.mUpdatePasswordLayout.setVisibility(View.GONE);
		
		// Each tab handler sets both buttons' background and text color and flips both bodies, so
		// clicking the active tab again changes nothing.
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				passwordButton.setBackgroundResource(R.color.bg_profile_button);
				passwordButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color_inactive));
				
				profileButton.setBackgroundResource(R.color.bg_profile_button_selected);
				profileButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color));
				
				mUpdateProfileLayout.setVisibility(View.VISIBLE);
				mUpdatePasswordLayout.setVisibility(View.GONE);
			}
		});
		
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The password tab opens only once onPush has loaded an account bound to Garvitia
				// (flag 1); before the load finishes mAccount is null, so the popup is shown
				// instead.
				if (mAccount != null && mAccount.getIsBoundToGarvitia() == 1) {
					profileButton.setBackgroundResource(R.color.bg_profile_button);
					profileButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color_inactive));
					
					passwordButton.setBackgroundResource(R.color.bg_profile_button_selected);
					passwordButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color));
					
					mUpdateProfileLayout.setVisibility(View.GONE);
					mUpdatePasswordLayout.setVisibility(View.VISIBLE);
				} else {
					// In this branch the tabs stay as they were.
					mNavigation.showStatusPopup("Only Garvitia account can change password.", null);
				}
				

			}
		});
		
		// The picker writes day/month/year here, e.g. choosing 5 March 1990 gives 5/3/1990;
		// doUpdateProfile later sends this text unchanged.
		final EditText birthdateText = mView.findViewById(R.id.birthdate_picker);
		ImageButton datePickerButton = mView.findViewById(R.id.date_picker_button);
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog opens on today's date each time, not on the date already in the
				// field.
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
		        int month = c.get(Calendar.MONTH);
		        int day = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePicker = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker aDatePicker, int aYear, int aMonth, int aDay) {
						// the picker's month is zero-based
						birthdateText.setText(aDay + "/" + (aMonth + 1) + "/" + aYear);
					}
				}, year, month, day);
				datePicker.show();
			}
		});
		
		ImageButton submitButton = mView.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				doUpdateProfile();
			}
		});
		
		ImageButton submitPasswordButton = mView.findViewById(R.id.submit_password_button);
		submitPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				doChangePassword();
			}
		});
		
		// Items come from security_questions_array in order; doUpdateProfile turns the selected
		// position into the question id it sends.
		Spinner spinner = mView.findViewById(R.id.secret_question_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity,
		        R.array.security_questions_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Sizes the frame once here; onConfigurationChanged repeats it when the configuration
		// changes.
		resize();
	}
	
	/**
	 * Runs only after a successful read of an account marked as secured. The secret question and
	 * answer fields are not filled, so they keep their defaults.
	 */
	private void initializeField(Account aAccount) {
		EditText usernameText = mView.findViewById(R.id.username_textfield);
		EditText fullnameText = mView.findViewById(R.id.fullname_textfield);
		EditText emailText = mView.findViewById(R.id.email_textfield);
		EditText cityText = mView.findViewById(R.id.city_textfield);
		EditText mobilePhoneText = mView.findViewById(R.id.mobile_phone_textfield);
		EditText birthdateText = mView.findViewById(R.id.birthdate_picker);
		RadioButton maleButton = mView.findViewById(R.id.male);
		RadioButton femaleButton = mView.findViewById(R.id.female);
		
		// The city field is filled from the account's country value, and the birthdate is shown as
		// the account stores it.
		usernameText.setText(aAccount.getUsername());
		fullnameText.setText(aAccount.getName());
		emailText.setText(aAccount.getEmail());
		cityText.setText(aAccount.getCountry());
		mobilePhoneText.setText(aAccount.getPhoneNumber());
		birthdateText.setText(aAccount.getBirthdate());
		
		// A null or empty gender leaves both radio buttons unchanged; a value starting with F or f
		// checks female, and any other, e.g. "X", checks male.
		if (!(aAccount.getGender() == null || aAccount.getGender().isEmpty())) {
			if (aAccount.getGender().startsWith("F") || aAccount.getGender().startsWith("f")) {
				femaleButton.setChecked(true);
			} else {
				maleButton.setChecked(true);
			}
		}
	}
	
	/**
	 * Reads the form and sends every field in one update request; only the email is checked, and
	 * other fields may be empty and are sent as empty strings.
	 */
	private void doUpdateProfile() {
		EditText fullnameText = mView.findViewById(R.id.fullname_textfield);
		EditText emailText = mView.findViewById(R.id.email_textfield);
		EditText cityText = mView.findViewById(R.id.city_textfield);
		EditText mobilePhoneText = mView.findViewById(R.id.mobile_phone_textfield);
		Spinner secretQuestionSpinner = mView.findViewById(R.id.secret_question_spinner);
		EditText secretAnswerText = mView.findViewById(R.id.answer_textfield);
		EditText birthdateText = mView.findViewById(R.id.birthdate_picker);
		RadioButton femaleButton = mView.findViewById(R.id.female);
		
		String fullname = fullnameText.getText().toString();
		String email = emailText.getText().toString();
		String city = cityText.getText().toString();
		String mobilePhone = mobilePhoneText.getText().toString();
		// question ids are one-based
		String secretQuestion = secretQuestionSpinner.getSelectedItemPosition()+1 + "";
		String secretAnswer = secretAnswerText.getText().toString();
		String birthdate = birthdateText.getText().toString();
		// An empty answer leaves the stored secret question and answer as they are: neither is sent.
		if (secretAnswer.isEmpty()) {
			secretQuestion = null;
			secretAnswer = null;
		}
		// With neither radio button checked, gender is still sent as "M".
		String gender = femaleButton.isChecked() ? "F" : "M";
		
		// Checks stop at the first failure: an empty email and a malformed one get different
		// messages, and no request starts until both checks pass.
		if (email.isEmpty()) {
			mNavigation.showStatusPopup("Email must be filled", null);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mNavigation.showStatusPopup("Email format is not valid", null);
		} else {
			// Loading stays up until the callback closes it, whatever the result code.
			mNavigation.showLoading();
			
			AccountManager.getInstance().doUpdateProfile(mActivity, fullname, email, mobilePhone, gender, city, birthdate, secretQuestion, 
					secretAnswer, new RequestListener() {
						
						@Override
						public void onRequestComplete(int aErrorCode, String aMessage) {
							mNavigation.closeLoading();
							// Any code other than ECSuccess shows the message from the callback as
							// it is.
							if (aErrorCode == Constants.ECSuccess) {
								mNavigation.showStatusPopup("Your profile successfully changed", null);
							}
							else {
								mNavigation.showStatusPopup(aMessage, null);		
							}
						}
					});
		}
	}
	
	/**
	 * Checks the old, new and confirm fields in that order and shows only the first failure; the
	 * one rule across fields is that new equals confirm, e.g. "abc" against "abd" fails.
	 */
	private void doChangePassword() {
		EditText oldPasswordText = mView.findViewById(R.id.old_password_textfield);
		EditText newPasswordText = mView.findViewById(R.id.new_password_textfield);
		EditText confirmPasswordText = mView.findViewById(R.id.password_confirm_textfield);
		
		String oldPassword = oldPasswordText.getText().toString();
		String newPassword = newPasswordText.getText().toString();
		String confirmPassword = confirmPasswordText.getText().toString();
		
		if (oldPassword.isEmpty()) {
			mNavigation.showStatusPopup("Old password must be filled", null);
		} else if (newPassword.isEmpty()) {
			mNavigation.showStatusPopup("New password must be filled", null);
		} else if (confirmPassword.isEmpty()) {
			mNavigation.showStatusPopup("Confirm password must be filled", null);
		} else if (!newPassword.equals(confirmPassword)) {
			mNavigation.showStatusPopup("Confirm password does not match", null);
		} else {
			mNavigation.showLoading();
			
			AccountManager.getInstance().doChangePassword(mActivity, oldPassword, newPassword, 
					new RequestListener() {
				
						@Override
						public void onRequestComplete(int aErrorCode, String aMessage) {
							mNavigation.closeLoading();
							if (aErrorCode == Constants.ECSuccess) {
								mNavigation.showStatusPopup("Your password successfully changed", null);
							}
							else {
								mNavigation.showStatusPopup(aMessage, null);		
							}
						}
					});
		}
	}
	
	/**
	 * Clamps the frame's preferred height to the screen height less one fab_margin at top and
	 * bottom. Example: heightPixels 1920 and a margin of 48 px give tHeight 1824; a preferred
	 * height of 2000 becomes 1824, while 1500 is kept.
	 */
	private void resize() {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		FrameLayout frame = mView.findViewById(R.id.profile_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
		int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.profile_frame_height));
		int tHeight = metrics.heightPixels - (2 * Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin)));
		
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		
		if (vHeight > tHeight) {
			params.height = tHeight;
		} else {
			params.height = vHeight;
		}
	}
	
	@Override
	public void onPush() {
		// The loading indicator is closed in the request callback, or at once on the no-token branch.
		mNavigation.showLoading();
		
		// A missing or empty stored token goes straight to the popup for an account that is not
		// secured, without any request.
		String token = SharedPreferencesManager.getInstance(mActivity).getLastToken();
		
		if (token != null && !token.isEmpty()) {
			// There are three outcomes: success with isSecured 1 fills the form, while success
			// with any other value and any error code each show a popup whose callback pops this
			// screen.
			AccountManager.getInstance().doReadUserData(mActivity, new LoginListener() {
				@Override
				public void onLoginComplete(int aErrorCode, String aMessage, Account aAccount) {
					mNavigation.closeLoading();
					if (aErrorCode == Constants.ECSuccess) {
						// Stored before the secured check, so the password tab can read it even
						// when the popup is shown.
						mAccount = aAccount;
						if (aAccount.getIsSecured() == 1) {
							initializeField(aAccount);
						} else {
							mNavigation.showStatusPopup("Your account haven't been secured. \n Please secure your account by binding before changing your profile", new PopupViewListener() {
								@Override
								public void onCallback() {
									mNavigation.popViewController();
								}
							});
						}
					} else {
						mNavigation.showStatusPopup(aMessage, new PopupViewListener() {
							@Override
							public void onCallback() {
								mNavigation.popViewController();
							}
						});
					}
				}
			});
		} else {
			// Loading is closed here because no request callback will close it.
			mNavigation.closeLoading();
			mNavigation.showStatusPopup("Your account haven't been secured. \n Please secure your account by binding before changing your profile", new PopupViewListener() {
				@Override
				public void onCallback() {
					mNavigation.popViewController();
				}
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		// Clamps the height again, since heightPixels changes with orientation.
		resize();
	}

}
