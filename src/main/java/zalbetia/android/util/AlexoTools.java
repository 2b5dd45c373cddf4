package zalbetia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;

/**
 * Static helpers shared by every screen: preferences, network state, alerts, hashing, dates,
 * cached image files and the QR code image.
 */
public class AlexoTools {

	public static final long _1_MINUTO = 60 * 1000;
	public static final long _15_MINUTI = 15;
	public static final long _60_MINUTI = 60;

	private static final String PREFERENCES = "valdeto_preferences";
	private static final int DEFAULT_QUALITY = 90;

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setMySharedPreferences(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setMySharedPreferences(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getMySharedPreferences(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static boolean getBooleanMySharedPreferences(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static AlertDialog showAlertDialog(Context context, String title, String message, Boolean status) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static String sha256(String base) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(base.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidEmailId(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** "yyyy-MM-dd HH:mm:ss" from the server to "dd/MM/yyyy HH:mm"; text that does not parse is returned as it is. */
	public static String getDateFromDB(String date) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	public static Bitmap findFile(String name, String dir) {
		File file = new File(dir, name);
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static Bitmap loadBitmap(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return BitmapFactory.decodeStream(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveFile(Bitmap bitmap, String name, String dir) {
		saveFile(bitmap, name, dir, DEFAULT_QUALITY);
	}

	public static void saveFile(Bitmap bitmap, String name, String dir, int quality) {
		try {
			new File(dir).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The camera's output file, external storage Weila/weila_tmp_image.jpg. */
	public static File getTmpFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Weila");
		dir.mkdirs();
		return new File(dir, "weila_tmp_image.jpg");
	}

	public static Bitmap uriToBitmap(Uri uri, Context context) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap encodeToQrCode(String text, int width, int height) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			return null;
		}
	}
}
