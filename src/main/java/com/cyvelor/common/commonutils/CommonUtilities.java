/*
 * Shared helpers that build the app's stock dialogs and launch intents: sharing the app's market
 * link, an about box, feedback, rating and exit prompts, and the app wall page. Each dialog is
 * built through CustomDialog.Builder with a message, setEmphasizeType(2) and two buttons. The
 * button listeners call back into openNewAppsPage, callMailToFeedback or a market intent.
 * openNewAppsPage also stamps the app wall's last show time in AppWallSettings after launching it,
 * while isAppInstalled is a standalone package-manager query. No method keeps state; callers pass
 * a Context and show the returned Dialog themselves.
 */
package com.cyvelor.common.commonutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.appwall.AppWallSettings;
import com.cyvelor.common.customdialog.CustomDialog;
import com.cyvelor.common.customdialog.R;

public class CommonUtilities
{
    /**
     * CHANNEL is set to 0, the same value as CHANNEL_GP below.
     */
    public static final int CHANNEL = 0;
    public static final int CHANNEL_GP = 0;
    public static final int CHANNEL_91 = 1;
    
    public static void doShare(Context context, int nameId)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String name = context.getResources().getString(nameId);
        String url = "market://details?id=" + context.getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.common_share_content, name, url));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.common_share)));
    }
    
    /**
     * Fills common_about_content_fmt with the app name, version name and email, in that order. The
     * negative button opens the app wall for adId, and the positive button has no listener.
     */
    public static Dialog createAboutDialog(Context context, int appNameId, final String email, final String adId)
    {
        // Anonymous listeners may only capture final locals, hence the final copies of context and
        // adId.
        final Context contextF = context;
        final String adIdF = adId;
        // Stays empty when the package lookup throws or returns null, so the about text then shows
        // a blank version.
        String version = "";
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null)
            {
                version = packInfo.versionName;
            }
        }
        catch (Exception e)
        {
        }
        String content = context.getString(R.string.common_about_content_fmt, context.getResources().getString(appNameId), version, email);
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(content)
               .setEmphasizeType(2)
               .setPositiveButton(R.string.common_about_ok, null).setNegativeButton(R.string.common_more_apps, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                openNewAppsPage(contextF, adIdF);
            }
        });
        return builder.create();
    }
    
    /**
     * The positive button only dismisses; the negative one starts the mail intent, with any error
     * swallowed.
     */
    public static Dialog createFeedbackDialog(Context context, final String email)
    {
        final Context contextF = context;
        final String emailF = email;
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(R.string.common_feedback_prompt)
               .setEmphasizeType(2)
               .setPositiveButton(R.string.common_dialog_cancel, null)
               .setNegativeButton(R.string.common_dialog_send_email, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    callMailToFeedback(contextF, emailF);
                }
                catch (Exception e)
                {
                }
            }
        });
        return builder.create();
    }
    
    /**
     * The negative button opens this package's market details page; if no app can handle that URI,
     * the exception is dropped.
     */
    public static Dialog createRatePromptDialog(Context context)
    {
        final Context contextF = context;
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(R.string.common_give_5_start_prompt)
               .setEmphasizeType(2)
               .setPositiveButton(R.string.common_dialog_cancel, null)
               .setNegativeButton(R.string.common_dialog_rate_us, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    contextF.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + contextF.getPackageName())));
                }
                catch (Exception e)
                {
                }
            }
        });
        return builder.create();
    }
    
    /**
     * The positive button finishes the activity, and the negative one opens the app wall for adId
     * with any launch error ignored.
     */
    public static Dialog createExitConfirmDialog(final Activity activity, final String adId)
    {
        final Activity activityF = activity;
        final String adIdF = adId;
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_dialog_exit, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                activityF.finish();
            }
        })
               .setNegativeButton(R.string.common_more_apps, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    openNewAppsPage(activityF, adIdF);
                }
                catch (Exception e)
                {
                }
            }
        }).setMessage(R.string.common_exit_confirm)
               .setEmphasizeType(2);
        return builder.create();
    }
    
    /**
     * Builds the same two-button exit prompt as createExitConfirmDialog, with the same message and
     * listeners.
     */
    public static Dialog createExitConfirmDialogWithInterstitial(Activity activity, final String adId, String InterstitialId)
    {
    	final Activity activityF = activity;
        final String adIdF = adId;
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setPositiveButton(R.string.common_dialog_exit, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                activityF.finish();
            }
        })
       .setNegativeButton(R.string.common_more_apps, new OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    openNewAppsPage(activityF, adIdF);
                }
                catch (Exception e)
                {
                }
            }
        }).setMessage(R.string.common_exit_confirm)
               .setEmphasizeType(2);
        return builder.create();
       }
    
    /**
     * Launches AppWallActivity with adId under the extra key ad_id. The show time is recorded only
     * after startActivity returns, so a failed launch leaves the stored time unchanged; every
     * exception is swallowed.
     */
    public static void openNewAppsPage(final Context context, final String adId)
    {
        try
        {
            Intent intent = new Intent(context, AppWallActivity.class);
            intent.putExtra("ad_id", adId);
            context.startActivity(intent);
            //update last show time of app wall
            AppWallSettings.setLastAppWallShowTime(context, System.currentTimeMillis());
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Opens a mail app through ACTION_SENDTO with a mailto: URI for email. Nothing is caught here,
     * so if no app handles the intent, startActivity throws to the caller, and the feedback dialog
     * wraps its call for that reason.
     */
    public static void callMailToFeedback(final Context context, String email)
    {
        Uri uri = Uri.parse("mailto:" + email);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(it);
    }
    
    /**
     * Returns true only when the package manager knows packName. A null or empty name
     * short-circuits to false, and any exception, not just NameNotFoundException, also yields
     * false.
     */
    public static boolean isAppInstalled(final Context context, final String packName)
    {
        boolean isInstalled = false;
        if (packName == null || packName.equals(""))
        {
            return isInstalled;
        }
        try
        {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so
            // those count as installed too.
            context.getPackageManager().getApplicationInfo(packName, PackageManager.GET_UNINSTALLED_PACKAGES);
            isInstalled = true;
        }
        catch (NameNotFoundException e)
        {
        }
        catch (Exception e1)
        {
        }
        return isInstalled;
    }
}
