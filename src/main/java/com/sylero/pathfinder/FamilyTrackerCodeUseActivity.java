/*
 * Lets a signed-in user join a circle by entering a six-character code, then records them in that
 * circle and starts location tracking. A submit runs a chain of single-read Firebase lookups, each
 * started from the previous callback. validateCode checks that the code exists and is fresh.
 * checkCircleLimit reads the circle's limit, and checkCircleLimitWithCurrentUsers counts its
 * users. getCodeGenerator reads who generated the code, and writeCodeUser writes the links and the
 * member record. The non-cancelable progress dialog is shared by these callbacks, and
 * LoginActivity.currentUser must be set for anything past the first lookup to run.
 */
package com.sylero.pathfinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sylero.pathfinder.location.Circle;
import com.sylero.pathfinder.location.Code;
import com.sylero.pathfinder.location.Member;
import com.sylero.pathfinder.location.TrackingService;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

public class FamilyTrackerCodeUseActivity extends AppCompatActivity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * The activity itself, held in a field so anonymous listeners can pass it to toasts, Prefs and
	 * Intents.
	 */
	private final Context context = this;

	/**
	 * Last entered code, upper-cased; inside the database callbacks a local Code variable of the
	 * same name hides this field.
	 */
	private String code = "";
	/**
	 * Created non-cancelable in onCreate, so only hidepDialog closes it while the lookup chain
	 * runs.
	 */
	private ProgressDialog pDialog = null;

	private DatabaseReference mDatabase;

	EditText input;

	TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The saved locale is applied before setTitle and setContentView, so the title and the
		// inflated layout use it.
		if (Prefs.with(context).contains("locale")) {
			Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
		}
		setTitle(getResources().getString(R.string.groups_code_use_title));
		setContentView(R.layout.activity_family_tracker_code_use);

		mDatabase = FirebaseDatabase.getInstance().getReference();

		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);

		input = findViewById(R.id.tv_family_tracker_code_use_input);
		Button submit = findViewById(R.id.btn_family_tracker_code_use_submit);
		title = findViewById(R.id.tv_family_tracker_code_use_title);

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upper-casing makes "ab12cd" and "AB12CD" read the same key under codes.
				code = input.getText().toString().toUpperCase();
				showpDialog(R.string.loading);
				validateCode(code);

			}
		});

		// The keyboard's send action runs the same upper-casing and validation as the button;
		// returning false leaves the event unconsumed.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					code = input.getText().toString().toUpperCase();
					validateCode(code);
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With accessibility on, focus is announced on the title after 500 ms and the keyboard is
		// not opened.
		if (SplashActivity.accessibilityEnabled) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 500);
		} else {    //show keyboard only when accessibility is off
			input.requestFocus();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
						// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
						// onPause does through hideKeyboard.
						inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
					}
				}
			}, 500);
		}

	}

	//checks if code exists, if it is still valid and if there is available space on the circle
	private void validateCode(String codeKey) {
		// Only the length is checked locally: null, empty or any length other than 6 gets
		// code_use_code_error and no database read.
		if (codeKey != null && codeKey.length() == 6) {
			mDatabase.child("codes").child(codeKey).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					Code code = dataSnapshot.getValue(Code.class);
					if (code == null) {
						hidepDialog();
						Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
						return;
					}
					// The code must be younger than 259200000 ms (72 hours); one created 48 hours
					// ago passes on to checkCircleLimit, and one created 80 hours ago gets the
					// error toast.
					if (code.createdAt > System.currentTimeMillis() - 259200000) {
						checkCircleLimit(code, codeKey);
					} else {
						hidepDialog();
						Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					hidepDialog();
					Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			hidepDialog();
			Toast.makeText(context, getResources().getText(R.string.code_use_code_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void checkCircleLimit(Code code, String codeKey) {
		// Without a signed-in user nothing is read and only a debug line is logged.
		if (LoginActivity.currentUser != null) {
			mDatabase.child("Circles").child(code.circleID).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					Circle circle = dataSnapshot.getValue(Circle.class);
					if (circle != null) {
						// The circle's limit is handed on so the next step can compare it with the
						// current member count.
						checkCircleLimitWithCurrentUsers(code, circle.limit, codeKey);
					} else {
						hidepDialog();
						Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					hidepDialog();
					Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			Log.d(TAG, "onClick: currentUser is null");
		}
	}

	private void checkCircleLimitWithCurrentUsers(Code code, int limit, String codeKey) {
		if (LoginActivity.currentUser != null) {
			mDatabase.child("Circles").child(code.circleID).child("users").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					// The count includes every child under users, so with limit 5, five members
					// reject the join and four let it continue.
					if (dataSnapshot.getChildrenCount() >= limit) {
						Log.d(TAG, "onDataChange: Circle is full");
						Toast.makeText(context, "Circle is full", Toast.LENGTH_SHORT).show();
						hidepDialog();
					} else {
						getCodeGenerator(codeKey);
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					hidepDialog();
					Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			Log.d(TAG, "onClick: currentUser is null");
		}
	}

	/**
	 * Reads the code node again for generatedBy and passes that uid to writeCodeUser as the person
	 * to be tracked; if the node is gone, nothing follows.
	 */
	private void getCodeGenerator(final String codeKey) {
		if (LoginActivity.currentUser != null) {
			mDatabase.child("codes").child(codeKey).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					final Code code = dataSnapshot.getValue(Code.class);
					if (code != null) {
						Log.d(TAG, "onDataChange: " + code.generatedBy);
						writeCodeUser(codeKey, code.generatedBy);
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					hidepDialog();
					Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			Log.d(TAG, "onClick: currentUser is null");
		}

	}

	/**
	 * Re-reads the code and its circle, then writes the joiner's membership and the two-way
	 * tracking links between the joiner and the code's generator, updates local prefs and starts
	 * tracking.
	 */
	private void writeCodeUser(final String codeKey, final String tracked) {
		try {
			if (LoginActivity.currentUser != null) {
				mDatabase.child("codes").child(codeKey).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						final Code code = dataSnapshot.getValue(Code.class);
						if (code != null) {
							mDatabase.child("Circles").child(code.circleID).addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
									Circle circle = dataSnapshot.getValue(Circle.class);
									if (circle != null) {
										// Records this user's uid under the code's usedBy.
										mDatabase.child("codes").child(codeKey).child("usedBy").child(LoginActivity.currentUser.getUid()).setValue(true);
										// The whole circle is copied into the joiner's myCircles
										// before the trackedByMe and trackers children are
										// written, because setValue on this node replaces
										// everything under it.
										mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(circle.id).setValue(circle);
										//write person who is being tracked
										mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(circle.id).child("trackedByMe").child(tracked).setValue(true);
										// Each side gets the other under both trackedByMe and
										// trackers, so the generator and the joiner track each
										// other.
										mDatabase.child("Users").child(tracked).child("myCircles").child(circle.id).child("trackedByMe").child(LoginActivity.currentUser.getUid()).setValue(true);
										//write tracker
										mDatabase.child("Users").child(tracked).child("myCircles").child(circle.id).child("trackers").child(LoginActivity.currentUser.getUid()).setValue(true);
										mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(circle.id).child("trackers").child(tracked).setValue(true);
										// The member entry under Circles/<id>/users is the node
										// checkCircleLimitWithCurrentUsers counts; its name and
										// push token come from prefs.
										Member m = new Member();
										m.fullName = Prefs.with(context).read("username");
										m.isTracking = true;
										m.pushToken = Prefs.with(context).read("token");
										mDatabase.child("Circles").child(circle.id).child("users").child(LoginActivity.currentUser.getUid()).setValue(m);
										Toast.makeText(context, getResources().getString(R.string.code_use_code_used), Toast.LENGTH_SHORT).show();
										Prefs.with(context).writeBoolean("locationTrackingEnabled", true);

										Prefs.with(context).write("activeCircle", circle.id);
										Prefs.with(context).write("activeCircleName", circle.name);
										// Relies on activeCircle having just been written, so
										// circle id "c1" gives the key
										// "locationTrackingEnabledForc1".
										Prefs.with(context).writeBoolean("locationTrackingEnabledFor" + Prefs.with(context).read("activeCircle"), true);

										startService(new Intent(context, TrackingService.class));
										hidepDialog();
										hideKeyboard(FamilyTrackerCodeUseActivity.this);
										// The dialog and keyboard are hidden before finish(),
										// while the activity is not yet finishing, so hidepDialog
										// still dismisses.
										finish();

									} else {
										hidepDialog();
										Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onCancelled(@NonNull DatabaseError databaseError) {
									hidepDialog();
									Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
								}
							});
						} else {
							hidepDialog();
							Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {
						hidepDialog();
						Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					}

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the soft keyboard using the decor view's window token; does nothing if the service is
	 * missing or inactive.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard(this);
	}

	/**
	 * The message is set only when the dialog is hidden, so a visible dialog keeps its current
	 * text.
	 */
	private void showpDialog(int message) {
		if (!pDialog.isShowing()) {
			pDialog.setMessage(getResources().getString(message));
		}
		pDialog.show();
	}

	private void hidepDialog() {
		// Dismissal is skipped once the activity is finishing; a failing dismiss is sent to
		// Crashlytics instead of crashing.
		if (pDialog.isShowing() && !this.isFinishing()) {
			try {
				pDialog.dismiss();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}
}
