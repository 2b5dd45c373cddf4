/*
 * Collects a message text, a privacy choice and a category, and on Send forwards them with any
 * contact extras to the intent from ValdeToActivity.getiSendSmsActivity, then closes. onStart
 * closes the screen when a network is available but the login check fails.
 */
package com.valdeto.messages;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

public class NewMessageActivity extends Activity {

	private static final String TAG = "NewMessageActivity->";
	private Button buttonSend;
	private ActionBar actionBar;
	private SessionManager session;
	private EditText messaggioEdit;
	private Spinner spinnerPrivacy;
	private TextView categoria;
	/**
	 * idMessage is never reassigned here, so id_object is always sent as "0".
	 */
	private String idMessage = "0";
	private String idContatto = "0";
	private String idNomeContatto = "";
	private String codeCliente = "0";
	private boolean isIdContatto=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmessage);
		buttonSend = (Button) findViewById(R.id.buttonSend);
		messaggioEdit = (EditText) findViewById(R.id.messaggioEdit);
		categoria = (TextView) findViewById(R.id.editTextCategoria);
		spinnerPrivacy = (Spinner) findViewById(R.id.spinnerPrivacy);
		session = SessionManager.getInstance();
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (getIntent().getExtras() != null) {
			
			if (getIntent().getExtras().getString("id_contatto") != null){
				idContatto = getIntent().getExtras().getString("id_contatto");
				// isIdContatto records that a contact id arrived, so the contact extras are
				// forwarded only in that case.
				isIdContatto=true;
			}
			if (getIntent().getExtras().getString("id_name_contatto") != null) {
				idNomeContatto = getIntent().getExtras().getString("id_name_contatto");
			}
			if (getIntent().getExtras().getString("codeCliente") != null){
				codeCliente = getIntent().getExtras().getString("codeCliente");
			}
		}
		
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String messaggio = messaggioEdit.getText().toString();
				// Blank or whitespace-only text is ignored and the button does nothing.
				if (messaggio.trim().length() > 0) {
					Intent i = ValdeToActivity.getiSendSmsActivity();
					i.putExtra("id_object", idMessage);
					if (isIdContatto){
						i.putExtra("id_contatto", idContatto);
						i.putExtra("id_name_contatto", idNomeContatto);
						i.putExtra("codeCliente", codeCliente);
						isIdContatto=false;
					}
					i.putExtra("id_type_object", "2");
					i.putExtra("msg", "" + messaggio);
					i.putExtra("pri", ""
							+ spinnerPrivacy.getSelectedItemPosition());
					String cat = categoria.getText().toString()
							.replaceAll("\\s+", "").toLowerCase();
					i.putExtra("cat", "" + cat);
					overridePendingTransition(R.anim.pull_in_left,
							R.anim.push_out_right);
					startActivity(i);
					finish();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			if (session.checkLogin()) {

			} else {
				finish();
			}
		}
	}

}
