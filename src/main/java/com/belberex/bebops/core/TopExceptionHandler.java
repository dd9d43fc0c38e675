/*
 * Reports a crash by mail, then lets the previous default handler finish. On an uncaught exception
 * it builds an HTML-style report, with <br> as line breaks, holding the app version, the Android
 * build and device fields, the locale, the mobile country and network codes, and the exception
 * with its stack trace and direct cause. It passes the report to AppSettings.sendMail and only
 * then calls the handler that was the default when this object was constructed.
 */
package com.belberex.bebops.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belberex.bebops.AppSettings;

import java.util.Locale;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * The handler in place at construction time; keeping it lets the platform's usual crash
	 * handling still run after the report.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	public TopExceptionHandler()
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		StringBuilder sb = new StringBuilder(500);

		sb.append("------------- App --------------- ").append("<br><br>");
		sb.append("APP NAME: ").append("FACEinHOLE").append("<br><br>");
		
		sb.append("------------- Version --------------- ").append("<br><br>");
		sb.append("VERSION: ").append(AppSettings.appVersion)
				.append("<br>");
		
		sb.append("-------------Build info--------------- ").append("<br><br>");
		sb.append("SDK: ").append(Build.VERSION.SDK_INT).append("<br>");
		sb.append("RELEASE: ").append(Build.VERSION.RELEASE).append("<br>");
		sb.append("INCREMENTAL: ").append(Build.VERSION.INCREMENTAL).append("<br>");

		sb.append("-------------Mobile info--------------- ").append("<br><br>");
		sb.append("BRAND: ").append(Build.BRAND).append("<br>");
		sb.append("DEVICE: ").append(Build.DEVICE).append("<br>");
		sb.append("MODEL: ").append(Build.MODEL).append("<br>");
		sb.append("PRODUCT: ").append(Build.PRODUCT).append("<br>");

		sb.append("LOCALE: ").append(Locale.getDefault()).append("<br>");

		String mccText = "";
		String mncText = "";
		sb.append("-------------Carier info--------------- ").append("<br><br>");
		TelephonyManager manager = (TelephonyManager) AppSettings.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator string is the MCC followed by the MNC, e.g. "310260" splits into
		// MCC 310 and MNC 260; shorter strings leave both empty.
		String carrierName = manager.getNetworkOperator();
		// operator is empty when there is no network/SIM
		if (carrierName != null && carrierName.length() >= 3)
		{
			mccText = carrierName.substring(0, 3);
			mncText = carrierName.substring(3);
		}
		sb.append("MCC: ").append(mccText).append("<br>");
		sb.append("MNC: ").append(mncText).append("<br>");
		
		sb.append("-------------------------------").append("<br><br>");
				
		sb.append("<br><br>");
		

		StackTraceElement[] arr = e.getStackTrace();

		sb.append(e.toString()).append("<br><br>");
		sb.append("--------- Stack trace ---------").append("<br><br>");

		for (StackTraceElement elt : arr)
		{
			sb.append("    ").append(elt.toString()).append("<br>");
		}

		sb.append("-------------------------------").append("<br><br>");

		sb.append("--------- Cause ---------").append("<br><br>");

		// Only the direct cause is listed; deeper causes in the chain are left out.
		Throwable cause = e.getCause();

		if (cause != null)
		{
			sb.append(cause.toString()).append("<br><br>");
			arr = cause.getStackTrace();

			for (StackTraceElement elt : arr)
			{
				sb.append("    ").append(elt.toString()).append("<br>");
			}
		}

		sb.append("-------------------------------").append("<br><br>");
		
		AppSettings.sendMail(sb.toString());
		
		// Delegation comes last, so the report is handed to sendMail before the usual crash
		// handling runs.
		defaultHandler.uncaughtException(t, e);		
	}
}
