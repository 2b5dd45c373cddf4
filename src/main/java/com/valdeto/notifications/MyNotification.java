/*
 * Builds and posts one system notification for a received message, choosing title, text, icon and
 * target activity from the message type string "1" to "4". Each branch starts the builder with a
 * default content intent and then replaces it with a PendingIntent for the type's own activity,
 * carrying message fields as extras. The message id, parsed as an int, is both that
 * PendingIntent's request code and the notification id, so each message gets its own tap target
 * and a repeated id replaces its earlier notification. Any other type posts nothing.
 */
package com.valdeto.notifications;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.util.AlexoTools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdeto.R;
import com.valdeto.messages.MessageBean;
import com.valdeto.messages.MyMessegeSmsDetailActivity;

public class MyNotification {

	/**
	 * getIdTipoMessaggio must be non-null and getIdMessaggio must parse as an int; otherwise the
	 * exception propagates to the caller and nothing is posted.
	 */
	public static void runNotification(Context context, MessageBean item) {

		// default content intent, replaced below by the one for the message type
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification.Builder notification = null;

		// Type 1 passes object id, image URL, category, text and message id to
		// ImageTouchMySelfieActivity.
		if (item.getIdTipoMessaggio().equalsIgnoreCase("1")) {
			notification = new Notification.Builder(context)
					.setContentTitle(item.getNomeContatto())
					.setContentText(item.getMessaggio()).setSmallIcon(R.drawable.ic_circle_logo_3)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// create pending intent needed to the result of the selected item
			Intent resultIntent = new Intent(context, ImageTouchMySelfieActivity.class);
			resultIntent.putExtra("id", item.getIdObject());
			resultIntent.putExtra("url", item.getImmagine());
			resultIntent.putExtra("cat", item.getCategoria());
			resultIntent.putExtra("msg", item.getMessaggio());
			resultIntent.putExtra("notifica", item.getIdMessaggio());
			resultIntent.putExtra("id_type_object", item.getIdTipoMessaggio());

			// A request code per message keeps each notification's PendingIntent distinct from
			// other messages' and from the default one with code 0.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(item.getIdMessaggio()), resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setContentIntent(resultPendingIntent);

		} else if (item.getIdTipoMessaggio().equalsIgnoreCase("2")) {
			// Type 2 opens MyMessegeSmsDetailActivity with contact id and client code instead of
			// an image URL.
			notification = new Notification.Builder(context)
					.setContentTitle(item.getNomeContatto())
					.setContentText(item.getMessaggio())
					.setSmallIcon(R.drawable.ic_circle_logo_3)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// create pending intent needed to the result of the selected item
			Intent resultIntent = new Intent(context, MyMessegeSmsDetailActivity.class);
			resultIntent.putExtra("id", item.getIdObject());
			resultIntent.putExtra("cat", item.getCategoria());
			resultIntent.putExtra("id_contatto", item.getIdContatto());
			resultIntent.putExtra("notifica", item.getIdMessaggio());
			resultIntent.putExtra("codeCliente", item.getCodeCliente());
			resultIntent.putExtra("id_type_object", item.getIdTipoMessaggio());

			PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
					Integer.parseInt(item.getIdMessaggio()), resultIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setContentIntent(resultPendingIntent);

		} else if (item.getIdTipoMessaggio().equalsIgnoreCase("3")) {
			// Type 3 ignores the message body: the text is fixed plus the formatted insertion
			// date, with its own icon.
			notification = new Notification.Builder(context)
					.setContentTitle(item.getNomeContatto() + " " + context.getString(R.string.text_notification_weila_title))
					.setContentText("WEILAAA! @ " + AlexoTools.getDateFromDB(item.getDataInserimento()))
					.setSmallIcon(R.drawable.weila64).setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// create pending intent needed to the result of the selected item
			Intent resultIntent = new Intent(context, SetNotificationActivity.class);
			// Types 3 and 4 open SetNotificationActivity with the same four extras; only title
			// suffix, text and icon differ.
			resultIntent.putExtra("notifica", item.getIdMessaggio());
			resultIntent.putExtra("id_contatto", item.getIdContatto());
			resultIntent.putExtra("name_contatto", item.getNomeContatto());
			resultIntent.putExtra("id_type_object", item.getIdTipoMessaggio());

			PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
					Integer.parseInt(item.getIdMessaggio()), resultIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setContentIntent(resultPendingIntent);

		} else if (item.getIdTipoMessaggio().equalsIgnoreCase("4")) {
			// Type 4 adds the chess-move string to the title and shows the message body.
			notification = new Notification.Builder(context)
					.setContentTitle(item.getNomeContatto() + " " + context.getString(R.string.text_notification_chess_move))
					.setContentText(item.getMessaggio())
					.setSmallIcon(R.drawable.ic_strategy).setAutoCancel(true)
					.setContentIntent(pendingIntent);

			// create pending intent needed to the result of the selected item
			Intent resultIntent = new Intent(context, SetNotificationActivity.class);
			resultIntent.putExtra("notifica", item.getIdMessaggio());
			resultIntent.putExtra("id_contatto", item.getIdContatto());
			resultIntent.putExtra("name_contatto", item.getNomeContatto());
			resultIntent.putExtra("id_type_object", item.getIdTipoMessaggio());

			PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
					Integer.parseInt(item.getIdMessaggio()), resultIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setContentIntent(resultPendingIntent);

		}

		if (notification == null) return; // only types 1 to 4 are notified
		// Flags are set on the built Notification: alert only once per id, clear on tap, and add
		// default vibration to the builder's defaults.
		Notification n = notification.build();
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_VIBRATE;

		String uriWeila = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.weila448;
		n.sound = Uri.parse(uriWeila);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id equals message id, so the same message posted twice replaces rather than
		// stacks.
		notificationManager.notify(Integer.parseInt(item.getIdMessaggio()), n);

	}
}
