/*
 * Shows a dimmed, translucent popup for an unlocked badge, with the badge's image, name and
 * description and buttons to share a link on Facebook, WhatsApp or Twitter. A share begins in
 * startShare, which records the chosen channel, swaps the buttons for a progress bar and asks
 * ShareUtils to build a link. The link comes back as a local broadcast caught by
 * branchShareReceiver, which dismisses the dialog and hands the link to share, or restores the
 * buttons when no link arrived. The receiver is registered in onAttach and removed in onDetach.
 * Tapping the badge image wiggles it, and every fourth tap also plays a star animation, which also
 * plays once a second after the view is built.
 */
package com.zensadex.wildfire.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.animations.BezierCurveAnimation;
import com.zensadex.wildfire.models.BadgeItem;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.ShareUtils;
import com.zensadex.wildfire.utils.Util;

public class BadgeUnlockDialog extends DialogFragment
{
	final String TAG = "BadgeUnlockDialog";
	Button closeButton;
	ImageView saviourImage;
	TextView title, subTitle;
	ProgressBar shareLoading;
	View facebookShare, whatsappShare, twitterShare, dialogFrame;
	LinearLayout shareContainer;
	String gender, badge;
	Context mContext;
	MainActivity mainActivity;
	/**
	 * Channel of the last share button pressed; share reads it when the link broadcast arrives,
	 * and it is reset to null each time the view is created.
	 */
	ShareUtils.Channel shareType;
	Animation shakeAnim;
	/**
	 * Taps on the badge image since the last star trail; it runs from 0 to 3 and is reset when a
	 * tap finds it at 3.
	 */
	int clickCounter = 0;

	@Override
	public void show(FragmentManager manager, String tag)
	{
		// If commit throws IllegalStateException, the stack trace is printed and the dialog is not
		// shown.
		try
		{
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commit();
		}
		catch (IllegalStateException e) {e.printStackTrace();}
	}

	public static BadgeUnlockDialog newInstance(String badgeName)
	{
		BadgeUnlockDialog badgeUnlockDialog = new BadgeUnlockDialog();
		Bundle args = new Bundle();
		// The badge name travels in the arguments bundle under "badgeName", which the framework
		// restores on fragment re-creation; onCreateView reads it back to look up the BadgeItem.
		args.putString("badgeName", badgeName);
		badgeUnlockDialog.setArguments(args);
		return badgeUnlockDialog;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The translucent no-title theme, full width, wrapped height and centre gravity make the
		// layout float mid-screen; assigning flags outright leaves FLAG_DIM_BEHIND as the only
		// window flag, and dimAmount 0.75 darkens the content behind by three quarters.
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.75f;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_badge_unlock, container, false);
		// requestFeature must run before the window gets its content, which the framework sets
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// A transparent window background leaves only the inflated layout's own drawing visible.
		Drawable d = new ColorDrawable(Color.TRANSPARENT);
		getDialog().getWindow().setBackgroundDrawable(d);
		mContext = getActivity();
		// mainActivity stays null when the host is any other activity.
		if (mContext instanceof MainActivity) mainActivity = (MainActivity) mContext;

		// initUI needs badge and mContext already set, so both are assigned before it runs.
		badge = getArguments().getString("badgeName");
		initUI(rootView);
		shareType = null;
		AnalyticsHelper.sendScreenView("Saviour unlocked popup");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The stored "new_badge" entry is cleared as soon as the popup's view is built.
		sp.edit().remove("new_badge").apply();

		return rootView;
	}

	private void initUI(final View rootView)
	{
		closeButton = (Button) rootView.findViewById(R.id.close_button);
		saviourImage = (ImageView) rootView.findViewById(R.id.saviour_image);
		title = (TextView) rootView.findViewById(R.id.title);
		subTitle = (TextView) rootView.findViewById(R.id.description);
		shareLoading = (ProgressBar) rootView.findViewById(R.id.share_progress);
		shareContainer = (LinearLayout) rootView.findViewById(R.id.share_container);
		dialogFrame = rootView.findViewById(R.id.dialog_frame);

		gender = mContext.getSharedPreferences("login", Context.MODE_PRIVATE).getString("gender", "male");
		BadgeItem badgeItem = BadgeItem.getBadges().get(badge);
		saviourImage.setImageResource(badgeItem.getImage());
		title.setText(badgeItem.getName());
		subTitle.setText(badgeItem.getDescription());

		saviourImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animateSaviour();
				// Taps one to three raise the counter from 0 to 3; the fourth tap finds 3, resets
				// it and plays the star trail, while every tap wiggles the image.
				if (clickCounter < 3)
					clickCounter++;
				else
				{
					clickCounter = 0;
					starTrail(rootView);
				}
			}
		});

		facebookShare = rootView.findViewById(R.id.facebook_share);
		facebookShare.setBackgroundResource(R.drawable.button_facebook);
		TextView fbShareText = (TextView) facebookShare.findViewById(R.id.share_text);
		ImageView fbShareMediaLogo = (ImageView) facebookShare.findViewById(R.id.share_media_logo);
		fbShareText.setText(R.string.share_facebook);
		fbShareMediaLogo.setImageResource(R.drawable.facebook_logo);
		facebookShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startShare(ShareUtils.Channel.Facebook);
			}
		});

		whatsappShare = rootView.findViewById(R.id.whatsapp_share);
		whatsappShare.setBackgroundResource(R.drawable.button_whatsapp);
		TextView waShareText = (TextView) whatsappShare.findViewById(R.id.share_text);
		ImageView waShareMediaLogo = (ImageView) whatsappShare.findViewById(R.id.share_media_logo);
		waShareText.setText(R.string.share_whatsapp);
		waShareMediaLogo.setImageResource(R.drawable.whatsapp_logo);
		whatsappShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startShare(ShareUtils.Channel.Whatsapp);
			}
		});
		// check if whatsapp is installed on the user's device
		// hide whatsapp if not
		if (!isAppInstalled("com.whatsapp"))
			whatsappShare.setVisibility(View.GONE);

		twitterShare = rootView.findViewById(R.id.twitter_share);
		twitterShare.setBackgroundResource(R.drawable.button_twitter);
		TextView twShareText = (TextView) twitterShare.findViewById(R.id.share_text);
		ImageView twShareMediaLogo = (ImageView) twitterShare.findViewById(R.id.share_media_logo);
		twShareText.setText(R.string.share_twitter);
		twShareMediaLogo.setImageResource(R.drawable.twitter_logo);
		twitterShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startShare(ShareUtils.Channel.Twitter);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// The wiggle animation is loaded once and reused by every animateSaviour call.
		shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.wiggle_animation);
		// The Handler binds to the looper of the thread running initUI, the UI thread here, so
		// after one second the intro star trail and wiggle run there.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				starTrail(rootView);
				animateSaviour();
			}
		}, 1000);
	}

	/**
	 * receive the branch io url and launch the share intent
	 */
	BroadcastReceiver branchShareReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("branchURL");
			// A broadcast without the "branchURL" extra is treated as a failed link request.
			if (url != null)
			{
				// The link may arrive after the activity saved its state.
				dismissAllowingStateLoss();
				share(url);
			}
			else
			{
				// On failure the buttons come back so the user can pick a channel again.
				Util.toast(getString(R.string.something_went_wrong), mContext);
				changeUIState(true);
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The receiver is registered on attach so the link broadcast can reach it; onDetach
		// removes it again.
		IntentFilter branchFilter = new IntentFilter("branch_share_url_generated");
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
		manager.registerReceiver(branchShareReceiver, branchFilter);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// LocalBroadcastManager.getInstance returns one instance per application, so this is the
		// same manager used in onAttach.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
		manager.unregisterReceiver(branchShareReceiver);
	}

	private void animateSaviour()
	{
		saviourImage.startAnimation(shakeAnim);
	}

	/**
	 * checks if an app is already installed on the device
	 *
	 * @param packageName the package name of the app to be checked
	 * @return boolean whether app is installed or not
	 */
	private boolean isAppInstalled(String packageName)
	{
		PackageManager packageManager = mContext.getPackageManager();
		boolean app_installed = false;
		try
		{
			// getPackageInfo throws NameNotFoundException for an absent package, so reaching the
			// next line means the package is installed.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException ignored) {}
		return app_installed;
	}

	public Intent getTwitterIntent(String shareText)
	{
		// shareText is appended unchanged to the text query parameter, and the ACTION_VIEW intent
		// opens whatever app handles that URL.
		String tweetUrl = "https://twitter.com/intent/tweet?text=" + shareText;
		Uri uri = Uri.parse(tweetUrl);
		Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
		return shareIntent;
	}

	//Share functions
	private void startShare(ShareUtils.Channel shareType)
	{
		// shareType must be stored before the link request, because share reads it when the
		// broadcast arrives; hiding the buttons also stops a second channel from being picked
		// while waiting.
		this.shareType = shareType;
		changeUIState(false);
		ShareUtils.startBranchShare(mContext, ShareUtils.Feature.badge_share, shareType);
	}

	// Launch the share intent
	private void share(String url)
	{
		// The event is tracked even when shareType is null, in which case no share is launched.
		AnalyticsHelper.trackEvent("Referral", "REF: Badge share");
		if (shareType != null)
		{
			switch (shareType)
			{
				case Facebook:
					SharedPreferences loginPrefs = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
					String title = "I just unlocked a badge on WiFire";
					String imgUrl;
					// A stored gender of "female" selects the female avatar image; any other
					// value, or none, selects the male one.
					if (loginPrefs.getString("gender", "male").equals("female"))
						imgUrl = "https://assets.example/images/female-avatar.png";
					else
						imgUrl = "https://assets.example/images/male-avatar.png";

					ShareLinkContent content = new ShareLinkContent.Builder()
							.setImageUrl(Uri.parse(imgUrl))
							.setContentTitle(title)
							.setContentDescription(getString(R.string.invite_share_text))
							.setContentUrl(Uri.parse(url))
							.build();
					// The content, with the generated link as its URL, is shown through the
					// Facebook SDK's ShareDialog.
					ShareDialog.show(getActivity(), content);
					break;
				case Whatsapp:
					Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
					whatsappIntent.setType("text/plain");
					// setPackage limits the send intent to WhatsApp, and the link is appended
					// directly after the invite text.
					whatsappIntent.setPackage("com.whatsapp");
					String whatsAppShareText = getString(R.string.invite_share_text);
					whatsappIntent.putExtra(Intent.EXTRA_TEXT, whatsAppShareText + url);
					try
					{
						startActivity(whatsappIntent);
					}
					catch (ActivityNotFoundException ex)
					{
						Util.toast("Whatsapp is not installed on your device", mContext);
					}
					break;
				case Twitter:
					String twitterShareText = getString(R.string.invite_share_text);
					// The same invite text plus link goes into the tweet text through
					// getTwitterIntent.
					startActivity(getTwitterIntent(twitterShareText + url));
					break;
			}
		}
	}

	/**
	 * @param show if true, show share buttons; else, show the progressBar
	 */
	private void changeUIState(boolean show)
	{
		if (show)
		{
			shareContainer.setVisibility(View.VISIBLE);
			shareLoading.setVisibility(View.GONE);
		}
		else
		{
			// INVISIBLE keeps the container's space, so the dialog does not change size while the
			// progress bar is shown.
			shareContainer.setVisibility(View.INVISIBLE);
			shareLoading.setVisibility(View.VISIBLE);
		}
	}

	private void starTrail(final View rootView)
	{
		// The three animations differ only in their second and fourth constructor values, so each
		// star gets its own path; all last 1000 ms at a constant rate, and setFillAfter holds each
		// star at its end position until it is hidden.
		BezierCurveAnimation animation = new BezierCurveAnimation(0f, 1.1f, 0f, -0.9f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		animation.setFillAfter(true);

		BezierCurveAnimation animation1 = new BezierCurveAnimation(0f, -1.1f, 0f, -0.7f);
		animation1.setInterpolator(new LinearInterpolator());
		animation1.setDuration(1000);
		animation1.setFillAfter(true);

		BezierCurveAnimation animation2 = new BezierCurveAnimation(0f, 1.1f, 0f, -0.6f);
		animation2.setInterpolator(new LinearInterpolator());
		animation2.setDuration(1000);
		animation2.setFillAfter(true);

		final ImageView star1 = (ImageView) rootView.findViewById(R.id.star1);
		final ImageView star2 = (ImageView) rootView.findViewById(R.id.star2);
		final ImageView star = (ImageView) rootView.findViewById(R.id.star);

		// The stars are made visible just before starting, since the end listener hides them
		// again.
		star.setVisibility(View.VISIBLE);
		star1.setVisibility(View.VISIBLE);
		star2.setVisibility(View.VISIBLE);

		star.startAnimation(animation);
		star1.startAnimation(animation1);
		star2.startAnimation(animation2);

		// Only the first animation gets a listener; the three share a start and a duration, so its
		// end hides all three stars at once. startAnimation only schedules the animation, so
		// attaching the listener afterwards still catches the end.
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{ /* stub method */ }

			@Override
			public void onAnimationEnd(Animation animation)
			{
				star.setVisibility(View.GONE);
				star1.setVisibility(View.GONE);
				star2.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{ /* stub method */ }
		});
	}
}
