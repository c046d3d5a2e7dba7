/*
 * Runs the sign-in and registration screen: the user logs in by email and password or through one
 * of several social networks, and once a session token is stored the activity moves on to the
 * showcase or the barcode scanner. The field m_page picks what setUI builds: the chooser at NONE,
 * the email form, a WebView driven by the social helper, or a hand-off to that helper for FB and
 * GOOGLE. A finished social sign-in reaches socialListener, and proceed() then sends an
 * auth-or-register request. Replies come to thisreqhandler.onCompleted, which stores the token
 * through onAuth, offers the licence dialog for unknown accounts, or holds the reply in m_pak
 * until onResume if the screen is hidden.
 */
package com.ixralor.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.logger.incLogger;
import com.ixralor.goods.scanner.BarcodeCaptureActivity;
import com.ixralor.goods.util.EmailValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityLogin extends FragmentActivity implements controllerUser {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Bundle keys that keep the current page and the social user across recreation; onCreate reads
	 * them back only if present.
	 */
	private static final String SAVE_PAGE = "page";
	private static final String SAVE_SOCUSER = "socuser";
	/**
	 * Chooses the screen setUI builds, the token slot onAuth fills and the analytics event sent;
	 * back from any page other than NONE resets it to NONE.
	 */
	private protocol.socialid m_page = protocol.socialid.NONE;
	private EditText m_etlogin;
	private EditText m_etpass;
	private Button m_butok;
	private Button m_butcancel;
	private Button m_butforgotpass;
	/**
	 * Kept between setUI calls so the email form is refilled when the user comes back to it; set
	 * only by the OK button of the email form.
	 */
	private String m_email;
	/**
	 * Cleared by every setUI call and sent with every auth or register request, so social flows
	 * send an empty password.
	 */
	private String m_pass;
	/**
	 * True only between onResume and onPause; onLogin and the reply handler act only while it is
	 * set.
	 */
	private boolean m_isVisible = false;
	/**
	 * Set when the registration dialog should open while the screen is hidden; onResume opens it
	 * and showRegisterDlg clears it.
	 */
	private boolean m_shouldShowRegisterDlg = false;
	private social m_social = null;
	private socialListener m_socCallback = new socialListener();
	/**
	 * The profile returned by the social helper; its fields fill the auth and register requests,
	 * and it is saved in the bundle when not null.
	 */
	private social.socialUser m_socialUser = null;
	/**
	 * True when a session token is already stored; inithdr then skips the init-status check.
	 */
	private boolean m_registered = false;
	private boolean m_initialized = false; //need to get INITSTATUS
	/**
	 * A reply that arrived while the screen was hidden; onResume hands it back to the handler,
	 * which clears it once processed.
	 */
	private pakkage m_pak = null;
	private WebView m_webView = null;
	private thisreqhandler m_requestHandler = new thisreqhandler();
	private inithdr m_hdrinit = new inithdr();
	/**
	 * Result of protocol.init(); while false, each gain of window focus shows the library error
	 * dialog.
	 */
	private boolean m_protoInitOk = false;
	private static incLogger m_incLogger = new incLogger();

	/**
	 * Passwords shorter than this are rejected by the email form: a six-character password gets
	 * the short-field toast, a seven-character one is sent.
	 */
	private static final int MIN_PASS_LENGTH = 7;

	private TextView m_tvEnterUsing;
	private TextView m_tvEnterUsingOr;
	private TextView m_tvPrivPol;
	private Button m_butVK;
	private Button m_butFB;
	private Button m_butFQ;
	private Button m_butTwit;
	private Button m_butGP;
	private Button m_butEmail;
	private ImageView m_iv;

	/**
	 * Fades every chooser control out over one second after a successful registration, then turns
	 * the "or" label into the loading text. One Animation object is shared by all views.
	 */
	protected void despawnControls() {
		Animation animationIn = AnimationUtils.loadAnimation(ActivityLogin.this, android.R.anim.fade_out);
		animationIn.setDuration(1000);

		m_tvEnterUsing.startAnimation(animationIn);
		m_tvEnterUsing.setVisibility(View.INVISIBLE);

		m_tvEnterUsingOr.startAnimation(animationIn);
		m_tvEnterUsingOr.setVisibility(View.INVISIBLE);

		m_tvPrivPol.startAnimation(animationIn);
		m_tvPrivPol.setVisibility(View.INVISIBLE);

		m_butVK.startAnimation(animationIn);
		m_butVK.setVisibility(View.INVISIBLE);

		m_butFB.startAnimation(animationIn);
		m_butFB.setVisibility(View.INVISIBLE);

		m_butFQ.startAnimation(animationIn);
		m_butFQ.setVisibility(View.INVISIBLE);

		m_butTwit.startAnimation(animationIn);
		m_butTwit.setVisibility(View.INVISIBLE);

		m_butGP.startAnimation(animationIn);
		m_butGP.setVisibility(View.INVISIBLE);

		m_butEmail.startAnimation(animationIn);
		m_butEmail.setVisibility(View.INVISIBLE);

		// A second fade-out carries the listener, so the label text changes only after its fade
		// ends; starting it on the label replaces the first animation that was set on that view.
		Animation animationOut = AnimationUtils.loadAnimation(ActivityLogin.this, android.R.anim.fade_out);
		animationOut.setDuration(1000);
		animationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// After the fade-out, the label shows the loading text and fades in over half a
				// second.
				m_tvEnterUsingOr.setText(R.string.loading);
				Animation anim = AnimationUtils.loadAnimation(ActivityLogin.this, android.R.anim.fade_in);
				anim.setDuration(500);
				m_tvEnterUsingOr.startAnimation(anim);
			}
		});
		m_tvEnterUsingOr.startAnimation(animationOut);
	}

	/**
	 * Fades the chooser controls back in over one second. check() calls it when no session token
	 * is stored, so the buttons appear only for users who still need to sign in.
	 */
	protected void spawnControls() {
		Animation animationIn = AnimationUtils.loadAnimation(ActivityLogin.this, android.R.anim.fade_in);
		animationIn.setDuration(1000);

		m_tvEnterUsing.startAnimation(animationIn);
		m_tvEnterUsing.setVisibility(View.VISIBLE);

		m_tvEnterUsingOr.startAnimation(animationIn);
		m_tvEnterUsingOr.setVisibility(View.VISIBLE);

		m_butVK.startAnimation(
				animationIn);
		m_butVK.setVisibility(View.VISIBLE);

		m_butFB.startAnimation(animationIn);
		m_butFB.setVisibility(View.VISIBLE);

		m_butFQ.startAnimation(animationIn);
		m_butFQ.setVisibility(View.VISIBLE);

		m_butTwit.startAnimation(animationIn);
		m_butTwit.setVisibility(View.VISIBLE);

		m_butGP.startAnimation(animationIn);
		m_butGP.setVisibility(View.VISIBLE);

		m_butEmail.startAnimation(animationIn);
		m_butEmail.setVisibility(View.VISIBLE);

		if (info.isDebug()) {}

		m_tvEnterUsingOr.startAnimation(animationIn);
		m_tvPrivPol.startAnimation(animationIn);
		m_tvPrivPol.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// reset() runs before the saved state is read, so the chooser layout and its view fields
		// are always bound first.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		reset();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVE_PAGE)) {
				m_page = (protocol.socialid) savedInstanceState.getSerializable(SAVE_PAGE);
			}
			if (savedInstanceState.containsKey(SAVE_SOCUSER)) {
				m_socialUser = (social.socialUser) savedInstanceState.getParcelable(SAVE_SOCUSER);
			}
			// FB and GOOGLE set no layout in setUI and only start the social sign-in, so after
			// recreation they keep the chooser layout from reset(); the email and WebView pages
			// are rebuilt.
			if (protocol.socialid.NONE != m_page && protocol.socialid.FB != m_page && protocol.socialid.GOOGLE != m_page) {
				setUI();
			}
		}
		logger.d(String.format("actLogin onCreate, page = %s", m_page), info.isDebug());

		// Registers here and again in onResume; onStop unregisters.
		controller.get().registerUser(this);
		m_protoInitOk = protocol.init();
		AppGoods.sendScreenName(AppGoods.analyticsScreenName.LOGIN);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (!m_initialized) {
				init();
				check();
			}
			if (!m_protoInitOk) {
				showErrorLoadKgDlg();
			}
			logger.i(String.format("focus changed (HAS FOCUS)"), true);
		} else {
			logger.w(String.format("focus changed"), true);
		}
	}

	/**
	 * With a stored token the activity goes straight to onLogin; without one, it takes the return
	 * value of initIfNeeded as the init flag and shows the chooser.
	 */
	public void check() {
		logger.d(String.format("check()"), true);
		m_registered = util.isStrNotEmpty(sqlcontroller.getKToken());
		if (m_registered) {
			onLogin();
		} else { //not registered
			m_initialized = protocol.initStatus.initIfNeeded();
			spawnControls();
		}
	}

	/**
	 * Sets the page back to the chooser and rebuilds it, binding the chooser view fields.
	 */
	protected void reset() {
		m_page = protocol.socialid.NONE;
		setUI();
	}

	/**
	 * The listener is added before initIfNeeded so the reply reaches inithdr, which removes itself
	 * when it completes.
	 */
	protected void init() {
		m_registered = false;
		protocol.initStatus.addListener(m_hdrinit);
		protocol.initStatus.initIfNeeded();
	}

	/**
	 * Shows an error dialog whose HTML message is formatted with the store, uninstall and install
	 * labels. The store button opens this package's store page, and the close button ends the
	 * activity.
	 */
	protected void showErrorLoadKgDlg() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.error);

		LinearLayout lay = new LinearLayout(this);
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);

		lay.addView(tv);
		String play = getString(R.string.googlePlay);
		String uninst = getString(R.string.uninstall);
		String inst = getString(R.string.install);
		tv.setText(util.fromHtml(String.format(getString(R.string.errorLoadLib), play, uninst, inst)));

		b.setView(lay);

		b.setPositiveButton(play, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Builds a market: URI from this package name; if no activity can handle it, a
				// toast reports the failure instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent inte = new Intent(Intent.ACTION_VIEW, uri);
				boolean res = util.startActivityIfPossible(ActivityLogin.this, inte);
				if (!res) {
					util.showToast(ActivityLogin.this, R.string.errorPlayIntent, Toast.LENGTH_LONG);
				}
				dialog.dismiss();
			}
		});

		b.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog dlg = b.create();
		dlg.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.d(String.format("actLogin onResume, page = %s", m_page), info.isDebug());
		incLogger.sc();
		contextManager.addActivity(this);
		controller.get().registerUser(this);
		AppGoods.hockeyRegister(this);
		m_isVisible = true;

		if (m_pak != null) { m_requestHandler.onCompleted(m_pak); }
		if (m_shouldShowRegisterDlg) { showRegisterDlg(); }

		// Hides any progress dialog left from before the pause; a replayed reply may already have
		// hidden it.
		guiFactory.hideProgressDialog();

	} 

	@Override
	protected void onPause() {
		// Clearing m_isVisible makes replies that arrive from now on wait in m_pak.
		super.onPause();
		incLogger.sc();
		contextManager.remActivity(this);
		m_isVisible = false;

	}

	@Override
	protected void onStop() {
		super.onStop();
		incLogger.sc();
		// Pairs with the registration in onCreate and onResume.
		controller.get().unregisterUser(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		incLogger.sc();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVE_PAGE, m_page);
		logger.d(String.format("onSaveInstanceState: page = %s", m_page), true);

		if (m_socialUser != null) {
			outState.putParcelable(SAVE_SOCUSER, m_socialUser);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setPage(protocol.socialid id) {
		m_page = id;
	}

	/**
	 * Each call creates a new social helper bound to m_socCallback, so onActivityResult always
	 * forwards to the helper of the latest page.
	 */
	protected void setUI() {
		m_pass = "";
		// classes init
		m_social = new social(this, m_socCallback);
		switch (m_page) {
			// Chooser page: binds every control that spawnControls and despawnControls animate,
			// and resets the label text that despawnControls may have changed.
			case NONE:
				setContentView(R.layout.activity_login);

				m_tvEnterUsing = (TextView) findViewById(R.id.actLoginTVEnterUsing);
				m_butVK = (Button) findViewById(R.id.actLoginButVK);
				m_butFB = (Button) findViewById(R.id.actLoginButFB);
				m_butFQ = (Button) findViewById(R.id.actLoginButFQ);
				m_butTwit = (Button) findViewById(R.id.actLoginButTwit);
				m_butGP = (Button) findViewById(R.id.actLoginButGP);
				m_tvEnterUsingOr = (TextView) findViewById(R.id.actLoginTVEnterUsingOr);
				m_butEmail = (Button) findViewById(R.id.actLoginButEmail);

				m_tvEnterUsingOr.setText(R.string.activityLoginEnterUsingOr);

				m_tvPrivPol = (TextView) findViewById(R.id.actLoginTVPrivacy);
				// The privacy text is underlined across its whole length, from 0 to its length. A
				// tap opens the privacy page, with the app language appended and passed through
				// AppGoods.localUrl.
				SpannableString content = new SpannableString(m_tvPrivPol.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				m_tvPrivPol.setText(content);
				m_tvPrivPol.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppGoods.localUrl("http://app.example/privacy/" + AppGoods.getLang())));
						startActivity(i);
					}
				});

				break;
			// Email form: restores the last typed email, and enables the forgot-password button
			// again in case an earlier request disabled it.
			case EMAIL:
				setContentView(R.layout.activity_login_email);

				m_etlogin = (EditText) findViewById(R.id.actLoginEmailETLogin);
				if (util.isStrNotEmpty(m_email)) {
					m_etlogin.setText(m_email);
				}
				m_etpass = (EditText) findViewById(R.id.actLoginEmailETPass);
				m_butok = (Button) findViewById(R.id.actLoginEmailButOk);
				m_butok.setOnClickListener(new emailButListener());

				m_butforgotpass = (Button) findViewById(R.id.actLoginEmailButForgotPass);
				m_butforgotpass.setOnClickListener(new forgotPassButListener());
				m_butforgotpass.setEnabled(true);
				break;
			// FB and GOOGLE hand over to the social helper without a layout; their result arrives
			// through onActivityResult.
			case FB:
				m_social.onFB();
				break;
			case VK:
				// VK, TWITTER and FQ run their sign-in inside a fresh WebView that the social
				// helper prepares before it becomes the content view.
				m_webView = new WebView(this);
				m_social.prepareWebView(m_webView);
				setContentView(m_webView);
				m_social.onVK();
				break;
			case TWITTER:
				m_webView = new WebView(this);
				m_social.prepareWebView(m_webView);
				setContentView(m_webView);
				m_social.onTwit();
				break;
			case FQ:
				m_webView = new WebView(this);
				m_social.prepareWebView(m_webView);
				setContentView(m_webView);
				m_social.onFQ();
				break;
			case GOOGLE:
				m_social.onGoogle();
				break;
			default:
				break;
		}
	}

	/**
	 * Acts only with internet available, after init status succeeded, and while the chooser is
	 * shown; taps made during a running flow or before init are ignored.
	 */
	public void onLoginButClick(View w) {
		boolean ok = true;
		ok &= global.isInternetAvailable(this);
		ok &= m_initialized;
		if (ok && protocol.socialid.NONE.equals(m_page)) {
			loginButClick(w);
		}
	}

	/**
	 * Maps the tapped view to a page and builds it; an unknown id leaves the page unchanged and
	 * only rebuilds the current screen.
	 */
	private void loginButClick(View w) {
		switch (w.getId()) {
			case R.id.actLoginButEmail:
				m_page = protocol.socialid.EMAIL;
				break;
			case R.id.actLoginButFB:
				m_page = protocol.socialid.FB;
				break;
			case R.id.actLoginButFQ:
				m_page = protocol.socialid.FQ;
				break;
			case R.id.actLoginButGP:
				m_page = protocol.socialid.GOOGLE;
				break;
			case R.id.actLoginButTwit:
				m_page = protocol.socialid.TWITTER;
				break;
			case R.id.actLoginButVK:
				m_page = protocol.socialid.VK;
				break;
			default:
				break;
		}
		setUI();
	}

	@Override
	public void onBackPressed() {
		boolean shouldCallOnBackPressed = true;
		if (protocol.socialid.NONE != m_page) {
			shouldCallOnBackPressed = false;
			m_page = protocol.socialid.NONE;
			setUI();
			check();
		}
		if (shouldCallOnBackPressed && !isFinishing()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.d(String.format("onActivityResult: requestCode=%s; resultCode=%s; data: %s; extras: ",
				requestCode, resultCode, data), true);
		if (data != null) {
			util.printBundle(data.getExtras(), "extras");
		}
		if (m_social != null) {
			logger.d(String.format("SENDING TO SOCIAL..."), true);
			m_social.onActivityResult(requestCode, resultCode, data);
		}
	}

	

	/**
	 * Completes init status: it removes itself first, so it runs once per init() call. On an OK
	 * INIT_STATUS reply it sets m_initialized, and it also runs checkInitStatusShit when the user
	 * is not registered and the screen is visible. Other outcomes leave the login buttons inert.
	 */
	class inithdr extends pakhandler {

		@Override
		protected void onSending(pakkage pak) {
		}

		@Override
		protected void onError(pakkage pak) {
		}

		@Override
		protected void onCompleted(pakkage pak) {
			JSONObject resp = pak.getResponse();
			protocol.initStatus.removeListener(this);
			if (protocol.isActionEqual(pak, protocol.actions.INIT_STATUS)) {
				if (protocol.isErrorCodeOk(resp)) {
					boolean content = !m_registered && m_isVisible;
					if (content) {
						protocol.initStatus.checkInitStatusShit(ActivityLogin.this);
					}
					m_initialized = true;
				}
			}
		}
	}

	/**
	 * Receives the social sign-in result: a profile stores the user and starts proceed(), while
	 * null returns to the chooser.
	 */
	class socialListener implements interfaces.callback {
		@Override
		public void call(Object obj) {
			if (obj != null) {
				social.socialUser user = (social.socialUser) obj;
				m_socialUser = user;
				proceed();
			} else {
				ActivityLogin.this.onBackPressed();
			}
		}
	}

	/**
	 * Starts another instance of this activity.
	 */
	public void onEmail() {
		Intent in = new Intent(ActivityLogin.this, ActivityLogin.class);
		startActivity(in);
	}

	/**
	 * On the EMAIL page this returns the typed address. Otherwise it returns the social user's
	 * email when that is not empty; if it is empty, util.getGmail is called and null is returned.
	 * It also returns null when there is no social user.
	 */
	private String getEmailByPage() {
		String email = null;
		if (protocol.socialid.EMAIL == m_page) {
			email = this.m_email;
		} else {
			if (m_socialUser != null) {
				if (util.isStrNotEmpty(m_socialUser.email)) {
					email = m_socialUser.email;
				} else {
					util.getGmail(this);
				}
			}
		}
		return email;
	}

	
	/**
	 * Builds one JSON object per friend, holding the given key's type string, the uid and the
	 * name, and sends them all in one request; a null or empty list sends nothing.
	 */
	private void sendFriendsToHost(List<Friend> friends, protocol.key key) {
		if ((null != friends) && (!friends.isEmpty())) {
			JSONArray array = new JSONArray();
			for (Friend friend : friends) {
				JSONObject obj = new util.jsonBuilder().put(protocol.key.TYPE, key.str).
						put(protocol.key.ID, friend.getUid()).
						put(protocol.key.FNAME, friend.getName()).
						getObj();
				array.put(obj);
			}
			if (array != null) {
				protocol.sendContactsToHost(m_requestHandler, array);
			}
		}
	}
		
	
    /**
     * Shows the licence agreement. Its Yes button is enabled only while the box is ticked, and
     * pressing it sends the request with false as its first argument, unlike proceed(). Declining
     * or dismissing the dialog closes the progress dialog and goes back to the chooser.
     */
    private void showRegisterDlg() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.licenseagreement, null);

        TextView textView = (TextView) view.findViewById(R.id.et);
        textView.setText(util.fromHtml(getString(R.string.licenseText)));
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);

        final ScrollView scroll = (ScrollView)view.findViewById(R.id.sv);

        final AlertDialog dlg = new AlertDialog.Builder(ActivityLogin.this)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.activityLoginRegistration)
                .setView(view)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the page stays until the reply: onAuth stores the network's token by it
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        guiFactory.showProgressDialog(ActivityLogin.this);
                        // Without a social user the request carries only page, email and password,
                        // with -1 as the birth date.
                        String email = getEmailByPage();
                        if (m_socialUser != null) {
                            protocol.authOrRegister(false, ActivityLogin.this, m_requestHandler,
                                    m_page, m_socialUser.token, m_socialUser.userid, m_socialUser.firstname,
                                    m_socialUser.lastname, m_socialUser.sex, m_socialUser.bdate, m_socialUser.photourl, email, m_pass);
                        } else {
                            protocol.authOrRegister(false, ActivityLogin.this, m_requestHandler,
                                    m_page, null, null, null, null, null, -1, null, email, m_pass);
                        }
                    }
                }).setNegativeButton(R.string.no, null).create();

        // Any dismissal except Yes leads back to the chooser, because the Yes handler removes this
        // listener before the dialog closes.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                guiFactory.hideProgressDialog();
                onBackPressed();
            }
        });

        // the positive button is enabled only while the agreement is checked
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(arg1);
            }
        });
        dlg.show();
        // AlertDialog creates its buttons only in show(), so the Yes button can be disabled only
        // after this call.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        m_shouldShowRegisterDlg = false;
    }

	/**
	 * Shows progress and sends the auth-or-register request with true as its first argument. The
	 * network sent is the social user's own type when it is set and not NONE; otherwise it is
	 * m_page. For example, on the email form with no social user the request carries EMAIL, the
	 * typed email and password, and 0 as the birth date.
	 */
	private void proceed() {
		guiFactory.showProgressDialog(ActivityLogin.this);
		String email = getEmailByPage();
		if (m_socialUser != null) {
			protocol.socialid action = (m_socialUser.soctype != null) && (protocol.socialid.NONE != m_socialUser.soctype) ?
					m_socialUser.soctype :
					m_page;

			protocol.authOrRegister(true, ActivityLogin.this, m_requestHandler,
					action, m_socialUser.token, m_socialUser.userid, m_socialUser.firstname,
					m_socialUser.lastname, m_socialUser.sex, m_socialUser.bdate, m_socialUser.photourl, email, m_pass);
		} else {
			protocol.authOrRegister(true, ActivityLogin.this, m_requestHandler,
					m_page, null, null, null, null, null, 0, null, email, m_pass);
		}
	}

	/**
	 * Plain holder of a friend's uid and name, read by sendFriendsToHost.
	 */
	class Friend {
		private String uid;
		private String name;

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Validates the email form in order: email format first, then password length. Only when both
	 * pass does it mark the address-book request and call proceed(); each failure shows its own
	 * toast.
	 */
	class emailButListener implements View.OnClickListener {
		public void onClick(View v) {
			boolean ok = false;
			EmailValidator validator = new EmailValidator();
			m_email = m_etlogin.getText().toString();
			m_pass = m_etpass.getText().toString();
			if ((m_email != null) && (m_pass != null)) {
				boolean validEmail = validator.isValid(m_email);
				if (validEmail) {
					final int len = m_pass.length();
					if (len < MIN_PASS_LENGTH) {
						Toast.makeText(ActivityLogin.this, String.format(getString(R.string.activityLoginEmailShortField), MIN_PASS_LENGTH), Toast.LENGTH_SHORT).show();
					} else {
						ok = true;
					}
				} else {
					Toast.makeText(ActivityLogin.this, getString(R.string.activityLoginEmailWrong), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityLogin.this, getString(R.string.activityLoginEmailNullField), Toast.LENGTH_SHORT).show();
			}
			if (ok) {
				SocialRequestWrapper.markForRequest("abook");
				proceed();
			}
		}
	}

	/**
	 * Sends a password reset for a valid address and disables the button so the request is not
	 * repeated. The reply handler enables it again on timeout, refusal, error, cancel or a
	 * BADEMAIL reply.
	 */
	class forgotPassButListener implements View.OnClickListener {
		public void onClick(View v) {
			boolean ok = false;
			String login = m_etlogin.getText().toString();
			if (util.isStrNotEmpty(login)) {
				EmailValidator validator = new EmailValidator();
				ok = validator.isValid(login);

			}
			if (ok) {
				protocol.sendRetrievePassword(m_requestHandler, login);
				m_butforgotpass.setEnabled(false);
			}
			if (!ok) {
				Toast.makeText(ActivityLogin.this, getString(R.string.activityLoginEmailWrong), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stores the session from a successful auth or register reply, with price_exp defaulting to 0
	 * when missing. The token is given to protocol before onLogin, which reads it from there.
	 */
	private void onAuth(JSONObject res) {
		String tok = protocol.getFieldFromJson(res, protocol.key.KTOKEN);
		String ut = protocol.getFieldFromJson(res, protocol.key.UT);
		String cur = protocol.getFieldFromJson(res, protocol.key.CUR);
		String lang = protocol.getFieldFromJson(res, protocol.key.LANG);
		String nn = protocol.getFieldFromJson(res, protocol.key.NN);
		sqlcontroller.setUser(tok, ut, cur, util.getIntFromJsonObj(res, "price_exp", 0), lang, nn, null);
		protocol.setKtoken(tok);
		AppGoods.analyticsEventAction action = null;
		// The reply's "token" goes into the slot of setAccessTokens that matches the page; the
		// EMAIL page stores no network token and only logs its analytics event.
		switch (m_page) {
			case TWITTER:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_TWIT;
				sqlcontroller.setAccessTokens(null, null, null, null, util.getStrFromJsonObj(res, "token", null));
				break;
			case VK:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_VK;
				sqlcontroller.setAccessTokens(null, util.getStrFromJsonObj(res, "token", null), null, null, null);
				break;
			case FB:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_FB;
				sqlcontroller.setAccessTokens(null, null, util.getStrFromJsonObj(res, "token", null), null, null);
				break;
			case FQ:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_FQ;
				sqlcontroller.setAccessTokens(null, null, null, util.getStrFromJsonObj(res, "token", null), null);
				break;
			case GOOGLE:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_GP;
				sqlcontroller.setAccessTokens(util.getStrFromJsonObj(res, "token", null), null, null, null, null);
				break;
			case EMAIL:
				action = AppGoods.analyticsEventAction.AUTHORIZATION_EMAIL;
				break;
			default:
				break;
		}
		if (action != null) {
			AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, action, action.name);
		}
		onLogin();
	}

	/**
	 * Does nothing unless the screen is visible and protocol holds a non-empty token. With the
	 * launch_scan extra it opens the barcode scanner with autofocus and without_root set;
	 * otherwise it opens the showcase. finish() removes the login screen from the back stack.
	 */
	private void onLogin() {

		if (m_isVisible) {
			boolean ok = util.isStrNotEmpty(protocol.getKToken());
			if (ok) {
				guiFactory.hideProgressDialog();

				Intent inte = null;
				if (getIntent().getBooleanExtra("launch_scan", false)) {
					inte = new Intent(this, BarcodeCaptureActivity.class);
					inte.putExtra("AutoFocus", true);
					inte.putExtra("without_root", true);
				} else {
					inte = new Intent(ActivityLogin.this, ActivityShowcase.class);
				}
				startActivity(inte);
				finish();
			}
		}
	}

	/**
	 * Handles every request reply. The four failure callbacks only enable the forgot-password
	 * button again, and only for the RETRIEVE_PASSWORD action.
	 */
	class thisreqhandler extends pakhandler {

		protected void onRequestTimeout(pakkage pak) {
			protocol.actions action = pak.getAction();
			if (protocol.actions.RETRIEVE_PASSWORD.equals(action)) {
				m_butforgotpass.setEnabled(true);
			}
		}

		protected void onRequestRefused(pakkage pak) {

			protocol.actions action = pak.getAction();
			if (protocol.actions.RETRIEVE_PASSWORD.equals(action)) {
				m_butforgotpass.setEnabled(true);
			}
		}

		@Override
		protected void onError(pakkage p) {

			protocol.actions action = p.getAction();
			if (protocol.actions.RETRIEVE_PASSWORD.equals(action)) {
				m_butforgotpass.setEnabled(true);
			}
		}

		@Override
		protected void onCanceled(pakkage p) {

			protocol.actions action = p.getAction();
			if (protocol.actions.RETRIEVE_PASSWORD.equals(action)) {
				m_butforgotpass.setEnabled(true);
			}
		}

		@Override
		protected void onCompleted(pakkage p) {
			JSONObject json = p.getResponse();
			logger.d(String.format("onCompleted: isVisible: %s; page: %s", m_isVisible, m_page), info.isDebug());
			if (m_isVisible) {
				m_pak = null;
				if (json != null) {
					logger.test(json.toString());
					boolean error = !protocol.isErrorCodeOk(json);
					String action = protocol.getActionFromJson(json);
					String emess = protocol.getFieldFromJson(json, protocol.key.ERRORMESSAGE);
					util.printJSON(json, "LOGIN RESULT", info.DEBUG_AUTH_REG);
					if (protocol.actions.AUTH.str.equals(action)) {
						util.printJSON(json, info.DEBUG_AUTH_REG);
						util.printJSON(p.getRequest().json, info.DEBUG_AUTH_REG);
						guiFactory.hideProgressDialog();
						if (!error) {
							onAuth(json);
						} else {
							// The email is already in use: the network-specific event and error
							// report are sent with the email, the screen returns to the chooser,
							// and then the message dialog is shown.
							if (protocol.isErrorCodeEqual(p, protocol.errorcode.DUPEMAIL)) {
                                String email = getEmailByPage();
                                switch (m_page) {
                                    case FB:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_FB_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_FB_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    case TWITTER:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_TW_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_TW_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    case VK:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_VK_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_VK_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    case GOOGLE:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_GP_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_GP_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    case FQ:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_FQ_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_FQ_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    case EMAIL:
                                        AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_EMAIL_DUPEMAIL, email);
                                        protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_EMAIL_DUPEMAIL.name, String.format("email: %s", email));
                                        break;
                                    default:
										break;
								}
                                String str_ = String.format(getString(R.string.activityLoginDupEmail), email);
								AlertDialog.Builder b = new AlertDialog.Builder(ActivityLogin.this);
								b
										.setPositiveButton(getString(R.string.OK), null)
										.setMessage(str_);
								onBackPressed();
								b.show();
                            } else if (protocol.isErrorCodeEqual(p, protocol.errorcode.NOEMAILPASSWORD)) {
                                util.showWrongPassword();
                                AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_EMAIL_NOEMAILPASSWORD, getEmailByPage());
                                protocol.sendError(ActivityLogin.this, AppGoods.analyticsEventAction.AUTHORIZATION_ERROR_EMAIL_NOEMAILPASSWORD.name, String.format("email: %s", getEmailByPage()));
                            } else {
								// the account is not known yet: offer registration
								boolean sh = false;
								// Each page has its own "account not found" code; only that code
								// opens the registration dialog, and an unmatched page goes back
								// to the chooser.
								if (protocol.socialid.FQ == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOFQ);
								} else if (protocol.socialid.EMAIL == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOEMAIL);
								} else if (protocol.socialid.FB == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOFACEBOOK);
								} else if (protocol.socialid.GOOGLE == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOGPLUS);
								} else if (protocol.socialid.TWITTER == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOTWITTER);
								} else if (protocol.socialid.VK == m_page) {
									sh = protocol.isErrorCodeEqual(p, protocol.errorcode.NOVK);
								} else {
									onBackPressed();
								}
								if (sh) {
									if (!m_isVisible) {
										m_shouldShowRegisterDlg = true;
									} else {
										showRegisterDlg();
									}
								}
							}
						}
					}
					else if (action.equals(protocol.actions.REGISTER.str)) {
						// A successful registration fades out the chooser, logs the event for the
						// page and stores the session the same way a login does; a failure shows
						// its error code and returns to the chooser.
						util.printJSON(json, info.DEBUG_AUTH_REG);
						util.printJSON(p.getRequest().json, info.DEBUG_AUTH_REG);
						guiFactory.hideProgressDialog();
						if (!error) {
							despawnControls();
                            AppGoods.analyticsEventAction event = null;
                            switch (m_page) {
                                case FB:
                                    event = AppGoods.analyticsEventAction.REGISTER_FB;
									break;
								case GOOGLE:
									event = AppGoods.analyticsEventAction.REGISTER_GP;
									break;
								case VK:
									event = AppGoods.analyticsEventAction.REGISTER_VK;
									break;
								case FQ:
									event = AppGoods.analyticsEventAction.REGISTER_FQ;
									break;
								case TWITTER:
									event = AppGoods.analyticsEventAction.REGISTER_TWIT;
									break;
								case EMAIL:
									event = AppGoods.analyticsEventAction.REGISTER_EMAIL;
									break;
								default:
									break;
							}
                            if (event != null) {
                                AppGoods.sendEvent(AppGoods.analyticsEventCategory.ACCOUNT, event, event.name);
                            }
							onAuth(json);
						} else {
							final String msg = String.format("registration: FAILED; errorcode: %s", protocol.getErrorCode(json));
							Toast.makeText(ActivityLogin.this, msg, Toast.LENGTH_LONG).show();
							onBackPressed();
						}
					}
					else if (action.equals(protocol.actions.INIT_STATUS.str)) {
					} else if (protocol.actions.RETRIEVE_PASSWORD.str.equals(action)) {
						// BADEMAIL enables the button again only on the email page; an OK reply
						// shows the sent notice and keeps the button disabled.
						boolean pmErr = protocol.isErrorCodeEqual(p, protocol.errorcode.BADEMAIL);
						if (pmErr) {
							if (protocol.socialid.EMAIL.equals(m_page)) {
								util.showToast(ActivityLogin.this, R.string.activityLoginEmailWrongEmail, Toast.LENGTH_LONG);
								m_butforgotpass.setEnabled(true);
							}
						} else {
							pmErr = protocol.isErrorCodeOk(p);
							if (pmErr) {
								Toast.makeText(ActivityLogin.this,
										getString(R.string.activityLoginEmailForgotPasswordEmailSent), Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			else {
				// not visible: keep the result until onResume
				m_pak = p;
			}
		}
	}
}
