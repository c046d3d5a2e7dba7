package com.ixralor.goods;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixralor.goods.controller.pakhandler;
import com.ixralor.goods.controller.pakkage;
import com.ixralor.goods.listsprovider.ListProvider;

import java.util.List;

/**
 * Hosts every screen: an action bar with a title and left/right views, one fragment container with
 * a back stack, and the tab bar of the four root screens (lists, search, interesting, own profile).
 */
public class ActivityShowcase extends AppCompatActivity implements controllerUser {
	private static final String BUNDLE_SHOWCASE_TAB = "BUNDLE_SHOWCASE_TAB";
	private static final int TAB_SEARCH = 1;
	/**
	 * Inactive and active icon of each tab, in the order of the tab bar.
	 */
	private static final sharedStuff.iconShowCase[][] s_tabIcons = {
			{sharedStuff.iconShowCase.LISTS, sharedStuff.iconShowCase.LIST_ACT},
			{sharedStuff.iconShowCase.SEARCH, sharedStuff.iconShowCase.SEARCH_ACT},
			{sharedStuff.iconShowCase.INTERST, sharedStuff.iconShowCase.INTEREST_ACT},
			{sharedStuff.iconShowCase.PROFILE, sharedStuff.iconShowCase.PROFILE_ACT}};

	private TextView m_title;
	private ViewGroup m_abLeft;
	private ViewGroup m_abRight;
	private TextView m_badge;
	private ImageView[] m_tabs;
	private int m_tab = TAB_SEARCH;
	private Drawable m_barColor = null;
	/**
	 * Set by setClickableButton: a tap on the title opens it. Cleared with the action bar.
	 */
	private Uri m_titleUri = null;
	/**
	 * Result handed from a screen to the one below it (setBundle, then onBackPressed).
	 */
	private Bundle m_bundle = null;
	private pakhandler m_hdrInit = new inithdr();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showcase);

		View bar = findViewById(R.id.showcaseBar);
		((ViewGroup) bar.getParent()).removeView(bar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_title = bar.findViewById(R.id.showcaseTitle);
		m_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_titleUri != null) openUri(m_titleUri);
			}
		});
		m_abLeft = bar.findViewById(R.id.showcaseBarLeft);
		m_abRight = bar.findViewById(R.id.showcaseBarRight);
		m_badge = findViewById(R.id.showcaseBadge);
		m_tabs = new ImageView[]{findViewById(R.id.showcaseTabLists), findViewById(R.id.showcaseTabSearch),
				findViewById(R.id.showcaseTabInteresting), findViewById(R.id.showcaseTabProfile)};
		for (int i = 0; i < m_tabs.length; i++) {
			final int tab = i;
			m_tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		m_barColor = sharedStuff.getDrawableByPrivacy(this);
		ab.setBackgroundDrawable(m_barColor);

		controller.get().registerUser(this);
		ListProvider.setReferenceToShowCase(this);
		if (savedInstanceState == null) {
			showTab(TAB_SEARCH);
			onIntent(getIntent());
			guiFactory.showChangeLogDlgIfNeeded(this);
			global.gcm.registerInBackground(getApplicationContext(), new interfaces.callback() {
				@Override
				public void call(Object regid) {
					// only for a session still signed in when the id comes
					if (regid != null && util.isStrNotEmpty(protocol.getKToken())) protocol.setPushId((String) regid);
				}
			});
			sqlcontroller.doProcessCmdCache();
			// The status may have come already (the login screen asks for it): then it is checked
			// at once, otherwise when it arrives.
			protocol.initStatus.addListener(m_hdrInit);
			if (protocol.initStatus.initIfNeeded()) {
				protocol.initStatus.removeListener(m_hdrInit);
				protocol.initStatus.checkInitStatusShit(this);
			}
		} else {
			selectTab(savedInstanceState.getInt(BUNDLE_SHOWCASE_TAB, TAB_SEARCH));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		onIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		contextManager.addActivity(this);
		controller.get().registerUser(this);
		AppGoods.hockeyRegister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		contextManager.remActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.get().unregisterUser(this);
	}

	@Override
	protected void onDestroy() {
		protocol.initStatus.removeListener(m_hdrInit);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_SHOWCASE_TAB, m_tab);
	}

	@Override
	public void onBackPressed() {
		clearActionBar();
		super.onBackPressed();
	}

	/**
	 * The scanner's answer (6557) opens the scanned code; other answers to requests made through
	 * the activity (social sign-in) go to the screen on top, which made them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (info.ID_SCANDIT_SCANNER_REQUEST == requestCode) {
			if (RESULT_OK == resultCode && data != null) onIntent(data);
		} else if (0 == requestCode >> 16) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
			if (f != null) f.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		locationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	/**
	 * A scan result (extra SCAN_RESULT, from onActivityResult or from the scanner started without
	 * the showcase) or a VIEW of an internal link.
	 */
	private void onIntent(Intent intent) {
		String code = intent.getStringExtra(ZBarConstants.SCAN_RESULT);
		if (code != null) {
			// A code that is no EAN is taken as an EGAIS (alcohol) stamp.
			if (util.barcodeChecker.checkEan(code)) {
				FragmentGoods f = new FragmentGoods();
				f.setGood(code, null, null);
				f.setScantime(util.now());
				showFragment(f);
			} else {
				showFragment(new fragmentEgaisInfo(code));
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			openUri(intent.getData());
		}
	}

	/**
	 * Opens the screen an internal link names (protocol.getUri*(..., uriType.INT), util.getUri,
	 * comment links): kginternal://gi/[lang/]gtoken, pb/ut, pe, sh/token, at/id, tg/id.
	 */
	private void openUri(Uri uri) {
		String act = uri.getAuthority();
		List<String> seg = uri.getPathSegments();
		String id = seg.isEmpty() ? null : seg.get(seg.size() - 1);
		FragmentAttachable f = null;
		if ("gi".equals(act)) {
			FragmentGoods g = new FragmentGoods();
			g.setGood(null, id, seg.size() > 1 ? seg.get(0) : null);
			f = g;
		} else if ("pb".equals(act)) {
			f = new fragmentUser(id);
		} else if ("pe".equals(act)) {
			f = new fragmentProfileEdit();
		} else if ("sh".equals(act)) {
			f = new fragmentTags(id, protocol.attrType.CONTRA);
		} else if (protocol.uriAction.TAGS.str.equals(act)) {
			f = new fragmentTags(id, protocol.attrType.TAG);
		} else if (protocol.uriAction.ATTRIBUTES.str.equals(act)) {
			f = new fragmentTags(id, protocol.attrType.PROIZ);
		}
		if (f != null) showFragment(f);
		else logger.w(String.format("unknown link: %s", uri), info.isDebug());
	}

	/**
	 * A root screen: the back stack is dropped and the tab's screen is shown anew.
	 */
	private void showTab(int tab) {
		selectTab(tab);
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		clearActionBar();
		FragmentAttachable f = 0 == tab ? new fragmentBarLists() : 1 == tab ? new fragmentSearch()
				: 2 == tab ? new fragmentInteresting() : new fragmentUser(true);
		fm.beginTransaction().replace(R.id.showcaseContainer, f, f.getClass().getSimpleName()).commit();
	}

	private void selectTab(int tab) {
		m_tab = tab;
		for (int i = 0; i < m_tabs.length; i++) {
			m_tabs[i].setImageBitmap(sharedStuff.getIconShowCase(s_tabIcons[i][i == tab ? 1 : 0]));
		}
	}

	/**
	 * Puts the screen on top of the current one; Back returns to it. The tag is the class name,
	 * which screens use to find each other.
	 */
	public void showFragment(FragmentAttachable f) {
		clearActionBar();
		String tag = f.getClass().getSimpleName();
		getSupportFragmentManager().beginTransaction().replace(R.id.showcaseContainer, f, tag).addToBackStack(tag).commit();
	}

	public String getLastFragName() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.showcaseContainer);
		return f == null ? null : f.getTag();
	}

	public void setBundle(Bundle bundle) {
		m_bundle = bundle;
	}

	public Bundle getBundle() {
		return m_bundle;
	}

	public void setAppTitle(int stringRes) {
		setAppTitleDefaultCase(getString(stringRes).toUpperCase());
	}

	public void setAppTitleDefaultCase(String title) {
		m_titleUri = null;
		m_title.setText(title);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (m_title != null) m_title.setText(title);
	}

	/**
	 * The title shows the name and opens the link when tapped.
	 */
	public void setClickableButton(String title, Uri uri) {
		m_title.setText(title);
		m_titleUri = uri;
	}

	public void setABLeftView(TextView v) {
		m_abLeft.removeAllViews();
		m_abLeft.addView(v);
	}

	public void setABRightView(View v) {
		m_abRight.removeAllViews();
		m_abRight.addView(v);
	}

	public void addABRightView(ImageView v) {
		m_abRight.addView(v);
	}

	/**
	 * Drops the views and the title link a screen put into the action bar; the title text stays.
	 */
	public void clearActionBar() {
		m_abLeft.removeAllViews();
		m_abRight.removeAllViews();
		m_titleUri = null;
	}

	/**
	 * The badge on the profile tab; hidden at 0.
	 */
	public void setBagesValue(int count) {
		m_badge.setText(String.valueOf(count));
		m_badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void refreshActionBarColorByPrivacy(boolean isPrivate, boolean animate) {
		Drawable color = new ColorDrawable(ContextCompat.getColor(this, isPrivate ? sharedStuff.s_colorPrivacyOn : sharedStuff.s_colorPrivacyOff));
		if (animate) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[]{m_barColor, color});
			getSupportActionBar().setBackgroundDrawable(td);
			td.startTransition(300);
		} else {
			getSupportActionBar().setBackgroundDrawable(color);
		}
		m_barColor = color;
	}

	/**
	 * Removes itself on the INIT_STATUS answer and checks it (newer version offered).
	 */
	class inithdr extends pakhandler {
		@Override
		protected void onCompleted(pakkage pak) {
			protocol.initStatus.removeListener(this);
			if (protocol.isErrorCodeOk(pak)) protocol.initStatus.checkInitStatusShit(ActivityShowcase.this);
		}
	}
}
