package com.valdeto;

import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.valdeto.contacts.AddContactActivity;
import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;
import com.valdeto.selfie.MySelfieOfflineAdapter;
import com.valdeto.selfie.NewSelfieActivity;

import java.util.ArrayList;

/**
 * The home screen without network: the selfies kept in the local database until they can be sent.
 */
public class ValdeToOfflineActivity extends Activity {

	private ArrayList<MessageBean> selfieItem;
	private MySelfieOfflineAdapter arrayAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myselfie);

		selfieItem = new ArrayList<MessageBean>();
		arrayAdapter = new MySelfieOfflineAdapter(this, R.layout.adapter_myselfie_offline_item, selfieItem);
		ListView listView = (ListView) findViewById(R.id.listViewSelfie);
		listView.setAdapter(arrayAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "0");
		selfieItem.clear();
		new MyDatabase(getApplicationContext()).getSelfieOffline(selfieItem);
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_valdeto_offline_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.newSelfie:
			startActivity(new Intent(this, NewSelfieActivity.class));
			break;
		case R.id.addContact:
			startActivity(new Intent(this, AddContactActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		return true;
	}
}
