/*
 * Shows a two-part terms agreement dialog with separate portrait and landscape layouts, and closes
 * it with an agreed flag stored in AppBundle once both agree buttons are toggled on. The
 * constructor and onRotate pick the layout for the current orientation through setViewAndEvent,
 * which also wires the toggle and web-link listeners. After layout, SetScreenLayout reapplies
 * sizes saved as string parameters on the HSPUiUri. When none are saved, or when
 * CheckScreenSizeAndSave finds the dialog larger than the space it got, checkDisplaySize computes
 * the overflow and resizeScrollView shrinks the scroll views and inner layouts, then writes the
 * new sizes back to the uri. Sizes are kept per orientation under separate PORT and LAND keys.
 */
package com.ixrorio.hsp.ui.view;

import android.content.res.Configuration;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrorio.hsp.ui.AppBundle;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

public class ToastTermsView extends ContentViewContainer
{
	private static final String TAG = "ToastTermsView";
	
	/**
	 * The views belong to this instance. The flags are static, so every instance shares them, and
	 * each new instance overwrites what the previous one set.
	 */
	private View mMainView;
	private View mPortView;
	private View mLandView;
	private HSPUiUri mUri;

	/**
	 * Key under which true is stored in AppBundle when both agreements are checked; nothing in
	 * this class stores false.
	 */
	public static String RETURN_PARAM = "returnParam";
	
	/**
	 * Per-orientation uri parameter keys holding saved pixel sizes as decimal strings: dialog
	 * width and height, the shared height of both scroll views, and the shared width of both inner
	 * layouts.
	 */
	public static String SCREEN_WIDTH_PARAM_PORT = "screenWidthParamPort";
	public static String SCREEN_HEIGHT_PARAM_PORT = "screenHeightParamPort";
	public static String SCROLL_HEIGHT_PARAM_PORT = "scrollHeightParamPort";
	public static String LAYOUT_WIDTH_PARAM_PORT = "layoutWidthParamPort";
	
	public static String SCREEN_WIDTH_PARAM_LAND = "screenWidthParamLand";
	public static String SCREEN_HEIGHT_PARAM_LAND = "screenHeightParamLand";
	public static String SCROLL_HEIGHT_PARAM_LAND = "scrollHeightParamLand";
	public static String LAYOUT_WIDTH_PARAM_LAND = "layoutWidthParamLand";
	
	/**
	 * Pixels by which the dialog's natural size exceeds the space it was given. checkDisplaySize
	 * sets them and never leaves them negative; resizeScrollView reads them.
	 */
	private int mOverDisplayHeight = 0;
	private int mOverDisplayWidth = 0;
	
	private static boolean mIsPortView = false;
	private static boolean mIsCreateView = false;
	private static boolean mIsPrivacyChecked = false;
	private static boolean mIsGameUseChecked = false;

	public ToastTermsView(HSPUiUri uri) {
		super(uri);

		Log.d(TAG , "ToastTermsView  : " + uri);
		mUri = uri;
		// Cleared so that a focus-change layout listener from an earlier instance removes itself
		// instead of saving sizes.
		mIsCreateView = false;
		
		// Both layouts are inflated up front and kept, so a rotation swaps between them without
		// re-inflating, and onRotate can compare their sizes.
		mPortView = ResourceUtil.getLayout("hsp_toast_terms_alert_port");
		mLandView = ResourceUtil.getLayout("hsp_toast_terms_alert_land");

		setViewAndEvent(ResourceUtil.getActivity().getResources().getConfiguration().orientation);

		mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			        // Removed at once, so this body runs for the first layout pass only.
			        mMainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					// 저장된 화면 크기 값이 있으면 레이아웃에 적용한다.
					SetScreenLayout();

		        	// Without a previous view, the saved sizes are still applied above, but no
		        	// fresh overflow is computed.
		        	if( getPreviousView() == null) return ;
		        	
	        		try 
	        		{
	        			if(mIsPortView)
	        			{
	        				// The parse only probes whether a width is saved for this orientation
	        				// and discards the value. A missing or non-numeric parameter sends
	        				// control to the catch block, which does the first-time sizing.
	        				Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_PORT));
	        			}else{
	        				Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_LAND));
	        			}
	        		} catch (Exception e) {

	        			View dialogLayout = mMainView.findViewWithTag("dialoglayout");
			        	// measure(0, 0) passes UNSPECIFIED specs, so the measured size is the
			        	// dialog's unconstrained natural size, which is then compared against the
			        	// root view's actual size.
			        	dialogLayout.measure( 0,  0);

			        	int dialogWidth  	= dialogLayout.getMeasuredWidth();
			        	int dialogHeight 	= dialogLayout.getMeasuredHeight();
			        	
			        	checkDisplaySize(dialogWidth, mMainView.getWidth(),
								dialogHeight, mMainView.getHeight());

						resizeScrollView();
						refreshContentView();
	        		}
	        		
			    }
			});
	}

	/**
	 * 저장된 크기 값이 있으면 스크롤과 레이아웃의 크기를 그 값으로 재설정한다.
	 */
	private void SetScreenLayout() {
		View dialogLayout = mMainView.findViewWithTag("dialoglayout");
		dialogLayout.measure(0, 0);

		Log.d(TAG, "ToastTermsView getMeasuredHeight() : " + dialogLayout.getMeasuredHeight() + " getHeight() : " + dialogLayout.getHeight());

		int orgWidth= 0;
		int orgHeight= 0;
		int scrollHeight= 0;
		int layoutWidth= 0;
		
		try 
		{				
			// If any parse throws, no saved size is applied.
			if(mIsPortView)
			{
				orgWidth = Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_PORT));
				orgHeight = Integer.valueOf(mUri.getParameter(SCREEN_HEIGHT_PARAM_PORT));
				scrollHeight = Integer.valueOf(mUri.getParameter(SCROLL_HEIGHT_PARAM_PORT));
				layoutWidth = Integer.valueOf(mUri.getParameter(LAYOUT_WIDTH_PARAM_PORT));
			}else{
				orgWidth = Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_LAND));
				orgHeight = Integer.valueOf(mUri.getParameter(SCREEN_HEIGHT_PARAM_LAND));
				scrollHeight = Integer.valueOf(mUri.getParameter(SCROLL_HEIGHT_PARAM_LAND));
				layoutWidth = Integer.valueOf(mUri.getParameter(LAYOUT_WIDTH_PARAM_LAND));
			}
		} catch (Exception e) {
			orgWidth = 0;
		}
		
		// A saved width of 0 is treated the same as nothing saved. Example: PORT keys 720, 1100,
		// 300 and 680 set both scroll heights to 300, the dialog to 720 by 1100, and both inner
		// layouts to 680 wide.
		if( orgWidth != 0)
		{
			ScrollView gameScrollView = (ScrollView)mMainView.findViewWithTag("game_scroll");
			ScrollView privacyScrollView = (ScrollView)mMainView.findViewWithTag("privacy_scroll");

			gameScrollView.getLayoutParams().height = scrollHeight;
			privacyScrollView.getLayoutParams().height = scrollHeight;
			dialogLayout.getLayoutParams().height = orgHeight;
			
			RelativeLayout gameLayout = (RelativeLayout)mMainView.findViewWithTag("gameuselayout");
			RelativeLayout privacyLayout = (RelativeLayout)mMainView.findViewWithTag("privacylayout");

			gameLayout.getLayoutParams().width = layoutWidth;
			privacyLayout.getLayoutParams().width = layoutWidth;
			dialogLayout.getLayoutParams().width = orgWidth;
		}
	}

	/**
	 * 화면 방향에 따른 리소스 설정
	 * @param orientation 화면 방향
	 */
	public void setViewAndEvent(int orientation)
	{
		Log.d(TAG, "setViewAndEvent  : " + orientation);

		// Any orientation other than portrait, including undefined, uses the landscape layout.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mMainView = mPortView; 
			mIsPortView = true;
		}else{
			mMainView = mLandView; 
			mIsPortView = false;
		}

		setView(mMainView);

		setViewEvent();
	}
	
	@Override
	protected void onBackButtonPressed()
	{
		closeView();
	}
	
	private void setViewEvent()
	{
		Log.d(TAG, "setViewEvent");
		
		// Both flags restart unchecked every time listeners are bound, so a rotation drops a
		// half-finished agreement; both buttons are also reset to the normal background below.
		mIsPrivacyChecked = false;
		mIsGameUseChecked = false;

		OnClickListener privacyListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				View agreeCheckBox = mMainView.findViewWithTag("privacy_agree_check");

				// Each tap toggles this agreement. Checking it while the game-use agreement is
				// already checked stores true under RETURN_PARAM and closes the view. Unchecking
				// hides the tick and restores the normal color.
				if( !mIsPrivacyChecked ) {
					mIsPrivacyChecked = true;
					agreeCheckBox.setVisibility(View.VISIBLE);
					agreeCheckBox.bringToFront();
					v.setBackgroundColor(ResourceUtil.getColor("hsp_toast_terms_red"));
					if( mIsGameUseChecked ) {
						AppBundle.setBundle(RETURN_PARAM , true);
						closeView();
					}
				}else{
					mIsPrivacyChecked = false;
					agreeCheckBox.setVisibility(View.GONE);
					v.setBackgroundColor(ResourceUtil.getColor("hsp_toast_agree_normal"));
				}
			}
		};

		OnClickListener gameUseListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				View agreeCheckBox = mMainView.findViewWithTag("gameuse_agree_check");

				// This mirrors the privacy listener with the roles swapped, so whichever agreement
				// is checked second is the one that closes the view.
				if( !mIsGameUseChecked ) {

					mIsGameUseChecked = true;
					agreeCheckBox.setVisibility(View.VISIBLE);
					agreeCheckBox.bringToFront();
					v.setBackgroundColor(ResourceUtil.getColor("hsp_toast_terms_red"));
					if( mIsPrivacyChecked ) {
						AppBundle.setBundle(RETURN_PARAM , true);
						closeView();
					}
				}else{
					mIsGameUseChecked = false;
					agreeCheckBox.setVisibility(View.GONE);
					v.setBackgroundColor(ResourceUtil.getColor("hsp_toast_agree_normal"));
				}
			}
		};		
		
		Button privacyAgreeBtn = (Button) mMainView.findViewWithTag("privacy_agree");
		privacyAgreeBtn.setOnClickListener(privacyListener);
		privacyAgreeBtn.setBackgroundColor(ResourceUtil.getColor("hsp_toast_agree_normal"));

		Button gameUseAgreeBtn = (Button) mMainView.findViewWithTag("gameuse_agree");
		gameUseAgreeBtn.setOnClickListener(gameUseListener);
		gameUseAgreeBtn.setBackgroundColor(ResourceUtil.getColor("hsp_toast_agree_normal"));

		TextView gameUseWebBtn = (TextView) mMainView.findViewWithTag("gameuse_webview");
		gameUseWebBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both links launch a terms uri with the same three underscore parameters set;
				// only the uri name differs.
				HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.ixrorio");
				uri.setParameter("_gnbShow", "false");
				uri.setParameter("_history", "false");
				uri.setParameter("_closecurrentview", "true");
				HSPUiLauncher.getInstance().launch(uri);
			}
		});

		TextView privacyWebBtn = (TextView) mMainView.findViewWithTag("privacy_webview");
		privacyWebBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HSPUiUri termsUrl = HSPUiFactory.getUiUri("supports.terms.personal.collection");
				termsUrl.setParameter("_gnbShow", "false");
				termsUrl.setParameter("_history", "false");
				termsUrl.setParameter("_closecurrentview", "true");
				HSPUiLauncher.getInstance().launch(termsUrl);
			}
		});
	}

	@Override
	protected void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		Log.d(TAG , "onWindowFocusChanged");
		
		// Checks once immediately. Setting mIsCreateView then arms the listener below to keep
		// checking on later layout passes.
		CheckScreenSizeAndSave();

		mIsCreateView = true;
		
		mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {

					Log.d(TAG, "onWindowFocusChanged : onGlobalLayout : " + mIsCreateView);
					// A rotation or a new instance clears mIsCreateView, so a listener left from
					// an earlier focus change drops out on its next pass. Otherwise the listener
					// stays until one check reports a resize.
					if( mIsCreateView == false )
					{
						mMainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}else{
						if( CheckScreenSizeAndSave())
						{
							mMainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
	}

	/**
	 * 화면 정보 확인하고 저장한다. - 정상적인 위젯 사이즈를 저장한다.
	 * @return Screen size 정보 변경
	 */
	private boolean CheckScreenSizeAndSave() {
		boolean resized = false;
		int width = 0;
		int height = 0;
		View dialogLayout = mMainView.findViewWithTag("dialoglayout");
		dialogLayout.measure( 0,  0);

		// getWidth and getHeight give the size actually laid out, while the measured values below
		// give the unconstrained natural size.
		width  = dialogLayout.getWidth();
		height = dialogLayout.getHeight();
		
		int orgWidth  	= dialogLayout.getMeasuredWidth();
		int orgHeight 	= dialogLayout.getMeasuredHeight();
		
		try 
		{
			// Reads the keys of the current orientation. If parsing fails, the measured natural
			// size stays as the reference.
			orgWidth = Integer.valueOf(mUri.getParameter(mIsPortView ? SCREEN_WIDTH_PARAM_PORT : SCREEN_WIDTH_PARAM_LAND));
			orgHeight = Integer.valueOf(mUri.getParameter(mIsPortView ? SCREEN_HEIGHT_PARAM_PORT : SCREEN_HEIGHT_PARAM_LAND));

		} catch (Exception e) {

		}
		
		// Because && binds tighter than ||, landscape compares widths and portrait compares
		// heights. Example: in landscape, a natural width of 900 laid out at 800 yields an
		// overflow of 100, saves 800, and returns true. The saved 800 then becomes the reference,
		// so the next pass sees no overflow.
		if( !mIsPortView && (orgWidth > width) || (mIsPortView && (orgHeight > height)) )
		{
			// The current size is written under the keys of the current orientation.
			mUri.setParameter(mIsPortView ? SCREEN_WIDTH_PARAM_PORT : SCREEN_WIDTH_PARAM_LAND, String.valueOf( width ));
			mUri.setParameter(mIsPortView ? SCREEN_HEIGHT_PARAM_PORT : SCREEN_HEIGHT_PARAM_LAND, String.valueOf( height ));

			// The saved reference, or the natural size, is passed as the dialog size and the
			// laid-out size as the display size.
			checkDisplaySize(orgWidth, width,
					orgHeight, height);

			resizeScrollView();
			refreshContentView();
			resized = true;
		}
		
		return resized;
	}

	/**
	 * 단말기 화면 정보보다 큰 레이아웃 값을 가지고 있는 경우 Diff 수치값을 가진다.
	 */
	private void checkDisplaySize(int dialogWidth, int displayWidth,
			int dialogHeight, int displayHeight) {

		View dialogLayout = mMainView.findViewWithTag("dialoglayout");
		dialogLayout.measure( 0,  0);
		
		// Example: a dialog 1200 high in 1000 of space gives 200. A dialog 900 high gives 0 after
		// the clamp, so nothing shrinks in that axis.
		mOverDisplayHeight = dialogHeight - displayHeight;
		if( mOverDisplayHeight < 0 ) mOverDisplayHeight = 0;
		Log.d(TAG , " dialogHeight : " + dialogHeight + " dialogLayout.getHeight : " + displayHeight);
		Log.d(TAG , "mOverDisplayHeight : " + mOverDisplayHeight);
		
		mOverDisplayWidth = dialogWidth - displayWidth;
		if( mOverDisplayWidth < 0 ) mOverDisplayWidth = 0;
		Log.d(TAG , " dialogWidth : " + dialogWidth + " dialogLayout.getWidth : " + displayWidth);
		Log.d(TAG , "mOverDisplayWidth : " + mOverDisplayWidth);
	}

	/**
	 * 동적 레이아웃 설정
	 */
	private void resizeScrollView()
	{
		View dialogLayout = mMainView.findViewWithTag("dialoglayout");
		dialogLayout.measure( 0, 0);

		int widthReduction= 0;
		int heightReduction= 0;
		
		// In portrait, the height overflow is split across the two scroll views and each inner
		// layout loses the whole width overflow; landscape does the reverse. Example: in portrait,
		// with a height overflow of 200 and scroll views 500 high, each scroll view becomes 400
		// and the dialog height drops by 200.
		if( mIsPortView )
		{
			widthReduction = mOverDisplayWidth;
			heightReduction = mOverDisplayHeight / 2;
		}else {
			widthReduction = mOverDisplayWidth / 2;
			heightReduction = mOverDisplayHeight;
		}
		
		ScrollView gameScrollView = (ScrollView)mMainView.findViewWithTag("game_scroll");
		ScrollView privacyScrollView = (ScrollView)mMainView.findViewWithTag("privacy_scroll");

		// Uses the current laid-out height, so this must run after layout. Both scroll views get
		// the height computed from the game scroll view.
		int resizedOneScrollHeight= gameScrollView.getHeight() - heightReduction;
		Log.d(TAG , "resizedOneScrollHeight : " + resizedOneScrollHeight);
		
		gameScrollView.getLayoutParams().height = resizedOneScrollHeight;
		privacyScrollView.getLayoutParams().height = resizedOneScrollHeight;
		// The dialog's layout height loses the full overflow whatever the orientation.
		dialogLayout.getLayoutParams().height -= mOverDisplayHeight;

		if(mIsPortView)
		{
			// Stored so that SetScreenLayout and CheckScreenSizeAndSave can reuse these sizes
			// after a rotation or a rebuild.
			mUri.setParameter(SCROLL_HEIGHT_PARAM_PORT, String.valueOf( resizedOneScrollHeight ));
			mUri.setParameter(SCREEN_HEIGHT_PARAM_PORT, String.valueOf( dialogLayout.getLayoutParams().height ));
		}else{
			mUri.setParameter(SCROLL_HEIGHT_PARAM_LAND, String.valueOf( resizedOneScrollHeight ));
			mUri.setParameter(SCREEN_HEIGHT_PARAM_LAND, String.valueOf( dialogLayout.getLayoutParams().height ));
		}

		RelativeLayout gameLayout = (RelativeLayout)mMainView.findViewWithTag("gameuselayout");
		RelativeLayout privacyLayout = (RelativeLayout)mMainView.findViewWithTag("privacylayout");

		int resizedOneLayoutWidth= gameLayout.getWidth()  - widthReduction;
		Log.d(TAG , "resizedOneLayoutWidth : " + resizedOneLayoutWidth);

		gameLayout.getLayoutParams().width = resizedOneLayoutWidth;
		privacyLayout.getLayoutParams().width = resizedOneLayoutWidth;
		dialogLayout.getLayoutParams().width -= mOverDisplayWidth;
		
		if(mIsPortView)
		{
			mUri.setParameter(LAYOUT_WIDTH_PARAM_PORT, String.valueOf( resizedOneLayoutWidth ));
			mUri.setParameter(SCREEN_WIDTH_PARAM_PORT, String.valueOf( dialogLayout.getLayoutParams().width ));
		}else{
			mUri.setParameter(LAYOUT_WIDTH_PARAM_LAND, String.valueOf( resizedOneLayoutWidth ));
			mUri.setParameter(SCREEN_WIDTH_PARAM_LAND, String.valueOf( dialogLayout.getLayoutParams().width ));
		}
		

		Log.d(TAG , "result : dialogLayout.getMeasuredHeight() : " + dialogLayout.getMeasuredHeight() + "result :  dialogLayout.getHeight() : " + dialogLayout.getHeight());
		Log.d(TAG , "result : dialogLayout.getMeasuredWidth() : " + dialogLayout.getMeasuredWidth() + "result :  dialogLayout.getWidth() : " + dialogLayout.getWidth());
	}

	@Override
	protected void onRotate(int orientation) {

		// Cleared before switching so the focus listener removes itself instead of saving sizes
		// measured during the swap.
		mIsCreateView = false;
		setViewAndEvent(orientation);
		
		refreshContentView();

		mMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {

					// Does nothing and stays registered while the portrait and landscape roots
					// report identical width and height. The first pass where they differ removes
					// the listener and runs the sizing once.
					if( mPortView.getHeight() != mLandView.getHeight() ||
							mPortView.getWidth() != mLandView.getWidth() )
					{
						mMainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}else{
						return;
					}

					// 저장된 화면 크기 값이 있으면 레이아웃에 적용한다.
					SetScreenLayout();

					// Same probe as in the constructor: only a missing or non-numeric saved width
					// for the new orientation triggers fresh overflow sizing, here without the
					// previous-view check.
					try
					{
						if(mIsPortView)
						{
							Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_PORT));
						}else{
							Integer.valueOf(mUri.getParameter(SCREEN_WIDTH_PARAM_LAND));
						}
					} catch (Exception e) {

						View dialogLayout = mMainView.findViewWithTag("dialoglayout");
						dialogLayout.measure( 0,  0);

						int dialogWidth  	= dialogLayout.getMeasuredWidth();
						int dialogHeight 	= dialogLayout.getMeasuredHeight();

						checkDisplaySize(dialogWidth, mMainView.getWidth(),
								dialogHeight, mMainView.getHeight());

						resizeScrollView();
						refreshContentView();
					}
				}
			});
	}
}
