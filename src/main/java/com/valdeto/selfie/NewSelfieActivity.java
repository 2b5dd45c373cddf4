package com.valdeto.selfie;

import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Asks the camera for a photo in AlexoTools.getTmpFile(), then hands over to PostSelfieActivity.
 */
public class NewSelfieActivity extends Activity {

	private static final int REQUEST_CAMERA = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AlexoTools.getTmpFile()));
		startActivityForResult(camera, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			startActivity(new Intent(this, PostSelfieActivity.class));
		}
		finish();
	}
}
