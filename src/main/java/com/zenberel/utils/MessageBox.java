package com.zenberel.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * An alert with a title, a message and one OK button. The overloads without a Context show it
 * over the screen in front.
 */
public class MessageBox {

	public static void show(Context ctx, int titleRes, int messageRes) {
		show(ctx, ctx.getString(titleRes), ctx.getString(messageRes));
	}

	public static void show(Context ctx, int titleRes, String message) {
		show(ctx, ctx.getString(titleRes), message);
	}

	public static void show(Context ctx, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	public static void show(int titleRes, int messageRes) {
		show(BaseActivity.getCurrentActivity(), titleRes, messageRes);
	}

	public static void show(int titleRes, String message) {
		show(BaseActivity.getCurrentActivity(), titleRes, message);
	}
}
