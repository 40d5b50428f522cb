/*
 * Builds the About screen and its small interactions. onCreate may set off a rating prompt when
 * StoreLinks reports the Google store as installer. It then fills the text views, renders the HTML
 * link text, and routes the icon taps to ShareActions, CustomTabsHelper or a plain VIEW intent.
 * Both cards share one click listener, and its tapCount field drives a combined spin animation.
 * onActivityResult picks up the invite flow that ShareActions.inviteViaFirebase starts. Each
 * lifecycle override stamps AppStartTrace with the class name before calling super.
 */
package com.fenvovo.authenticatorplus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.BaseActivity2;
import com.fenvovo.authenticatorplus.customtabs.CustomTabsHelper;
import com.fenvovo.authenticatorplus.ui.HtmlTagHandler;

import fr.nicolaspomepuy.discreetapprate.AppRate;

    public class AboutActivity extends BaseActivity2 {

        /**
         * Both cards are looked up in onCreate and animated together by the tap listener; that
         * listener reads firstCard's height for both vertical moves.
         */
        private LinearLayout firstCard;
        private LinearLayout secondCard;

        /**
         * Counts taps on either card since the last spin; both cards share it because they use the
         * same listener instance, and it is reset to 0 after each spin.
         */
        private int tapCount = 0;

        /**
         * Starts this screen from any Context; no extras are added, so onCreate reads nothing from
         * the intent.
         */
        public static void launch(Context context) {
            Intent i = new Intent(context, AboutActivity.class);
            context.startActivity(i);
        }

        /**
         * Supplies this screen's layout through the base class's overridden hook; the findViewById
         * calls in onCreate expect the ids in activity_about.
         */
        @Override
        protected int getLayoutResId() {
            return R.layout.activity_about;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The timestamp is taken before super.onCreate, so it marks entry into this method
            // ahead of the base-class setup.
            AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.AboutActivity");
            super.onCreate(savedInstanceState);

            // The store that installed the app decides whether the rating prompt below is
            // considered at all.
            StoreLinks.Store installer =  StoreLinks.getInstallerStore(this);

            // The chain below runs only when the installer is the Google store. Of its three
            // callbacks, only onRateAppClicked() does anything: it logs that this screen was shown.
            if(installer == StoreLinks.Store.GOOGLE) {
                // checkAndShow() leaves it to the AppRate library whether a prompt actually
                // appears on this visit.
                AppRate.with(this)
                        .listener(new AppRate.OnShowListener() {
                            @Override
                            public void onRateAppShowing(AppRate prompt, View view) {

                            }

                            @Override
                            public void onRateAppDismissed() {

                            }

                            @Override
                            public void onRateAppClicked() {
                                AnalyticsTracker.logActivityShown(AboutActivity.this, "AboutActivity");
                            }
                        })
                        .checkAndShow();
                    }

            firstCard = (LinearLayout) findViewById(R.id.card1);
            secondCard = (LinearLayout) findViewById(R.id.card2);

            TextView tv_developedby = (TextView)findViewById(R.id.developed_by);
            // The developed_by string holds HTML, so fromHtml turns its markup into styled text.
            tv_developedby.setText(Html.fromHtml(getString(R.string.developed_by)));
            ImageView share = (ImageView)this.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareActions.inviteViaFirebase(AboutActivity.this);
                }
            });
            ImageView googlePlus = (ImageView)findViewById(R.id.google_plus);
            googlePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // about_googleplus holds a URL; ACTION_VIEW lets whichever app handles it open
                    // the page.
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.about_googleplus)));
                    startActivity(intent);
                }
            });

            ImageView webSite = (ImageView) findViewById(R.id.about_website);
            webSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The website string opens through CustomTabsHelper instead of a raw VIEW
                    // intent like the one the Google+ icon uses.
                    CustomTabsHelper.openCustomTab(getString(R.string.about_www), AboutActivity.this);
                }
            });

            ImageView fbLike = (ImageView) findViewById(R.id.fb_like);
            fbLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareActions.shareViaFacebook(AboutActivity.this);
                }
            });
            ImageView tweet = (ImageView) findViewById(R.id.tweet);
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareActions.shareViaTwitter(AboutActivity.this);
                }
            });
            TextView version = (TextView)findViewById(R.id.about_version);
            // The version shown is a fixed literal, not read from the package.
            version.setText("3.8.2");
            TextView bottomLinks = (TextView)findViewById(R.id.about_bottom_links);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // px is 10 dp in pixels, so scale equals the display density factor; on a density-3
            // screen px is 30 and scale is 3.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            double defx = 10;
            double scale = px / defx;
            // getTextSize() returns pixels, dividing by the density gives a dp-sized number, and
            // the int cast truncates it; setTextSize(float) then reads that number as sp. Example:
            // 44 px at density 3 gives 14.67, cast to 14, shown as 14 sp (42 px at the default
            // font scale).
            bottomLinks.setTextSize((int) (bottomLinks.getTextSize() / scale));
            // The resource text is wrapped in html/body tags and parsed with HtmlTagHandler, which
            // fromHtml calls for tags it does not handle itself; no image getter is supplied.
            bottomLinks.setText(Html.fromHtml(
                    "<html><body style=\"background-color: transparent;\" text=\"white\">"
                            + getString(R.string.about_bottom_links_new) +
                            "</body></html>", null, new HtmlTagHandler()));
            // Without LinkMovementMethod the links in the parsed text would show but would not
            // react to taps.
            bottomLinks.setMovementMethod(LinkMovementMethod.getInstance());

            // The cards are forced visible here, whatever the layout declares.
            firstCard.setVisibility(View.VISIBLE);
            secondCard.setVisibility(View.VISIBLE);


            // More than five taps on the cards spin them around
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps one to six only raise tapCount from 0 to 6; the seventh sees 6 > 5,
                    // plays the animation and resets the count, so each further spin again takes
                    // seven taps.
                    if (tapCount > 5) {
                        Toast.makeText(AboutActivity.this, "Yeah!!!", Toast.LENGTH_LONG).show();

                        ObjectAnimator rotateFirst = ObjectAnimator.ofFloat(firstCard,
                                "rotation", 0, 360);
                        ObjectAnimator rotateSecond = ObjectAnimator.ofFloat(secondCard,
                                "rotation", 0, 360);
                        // firstCard moves down by its own height and secondCard moves up by the
                        // same amount, then both return, so the cards pass each other; the height
                        // is read at tap time, after layout.
                        ObjectAnimator yTranslateFirst = ObjectAnimator.ofFloat(firstCard,
                                "translationY", 0, firstCard.getHeight(), 0);
                        ObjectAnimator yTranslateSecond = ObjectAnimator.ofFloat(secondCard,
                                "translationY", 0, -firstCard.getHeight(), 0);

                        // The four scale animators shrink each card to half size halfway through
                        // and bring it back to full size.
                        ObjectAnimator enlargeFirstX = ObjectAnimator.ofFloat(firstCard,
                                "scaleX", 1, 0.5f, 1);
                        ObjectAnimator enlargeSecondX = ObjectAnimator.ofFloat(secondCard,
                                "scaleX", 1, 0.5f, 1);
                        ObjectAnimator enlargeFirstY = ObjectAnimator.ofFloat(firstCard,
                                "scaleY", 1, 0.5f, 1);
                        ObjectAnimator enlargeSecondY = ObjectAnimator.ofFloat(secondCard,
                                "scaleY", 1, 0.5f, 1);

                        // AnticipateOvershootInterpolator makes each motion pull back first and
                        // overshoot its end before settling.
                        rotateFirst.setInterpolator(new AnticipateOvershootInterpolator());
                        rotateSecond.setInterpolator(new AnticipateOvershootInterpolator());
                        yTranslateFirst.setInterpolator(new AnticipateOvershootInterpolator());
                        yTranslateSecond.setInterpolator(new AnticipateOvershootInterpolator());
                        enlargeFirstX.setInterpolator(new AnticipateOvershootInterpolator());
                        enlargeSecondX.setInterpolator(new AnticipateOvershootInterpolator());
                        enlargeFirstY.setInterpolator(new AnticipateOvershootInterpolator());
                        enlargeSecondY.setInterpolator(new AnticipateOvershootInterpolator());

                        rotateFirst.setDuration(1500);
                        rotateSecond.setDuration(1500);
                        yTranslateFirst.setDuration(1500);
                        yTranslateSecond.setDuration(1500);
                        enlargeFirstX.setDuration(1500);
                        enlargeSecondX.setDuration(1500);
                        enlargeFirstY.setDuration(1500);
                        enlargeSecondY.setDuration(1500);

                        // Playing all eight 1500 ms animators together keeps the rotation,
                        // movement and scaling of both cards in step.
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.playTogether(rotateFirst, rotateSecond, yTranslateFirst, yTranslateSecond,
                                enlargeFirstX, enlargeSecondX, enlargeFirstY, enlargeSecondY);
                        animSet.start();
                        tapCount = 0;
                    } else {
                        tapCount++;
                    }
                }
            };


            firstCard.setOnClickListener(listener);
            secondCard.setOnClickListener(listener);
        }

        /**
         * super runs first, so the base class sees every result before the invite check below.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only a RESULT_OK reply to request code 31340 (ShareActions.inviteViaFirebase) is handled; any other result is ignored.
            if (requestCode == 31340) {
                if (resultCode == Activity.RESULT_OK) {
                    AppInviteInvitation.getInvitationIds(resultCode, data);
                    // The Answers invite event is logged only when AnalyticsTracker.optedOut is
                    // false.
                    if (!AnalyticsTracker.optedOut) {
                        Answers.getInstance().logInvite(new InviteEvent().putMethod("Google App Invite"));
                    }
                }
            }
        }

        @Override
        protected void onResume() {
            // As in onCreate, the stage time is recorded before the base-class work for that stage
            // runs.
            AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.AboutActivity");
            super.onResume();
        }

        @Override
        protected void onStart() {
            AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.AboutActivity");
            super.onStart();
        }
    }
