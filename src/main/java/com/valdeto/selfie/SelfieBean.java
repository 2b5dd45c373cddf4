package com.valdeto.selfie;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One selfie row, kept as the strings the server sent. MyDatabase also uses it for a contact code
 * queued offline (id and code only).
 */
public class SelfieBean {

	private static String TAG = "SelfieItem->";

	private String id;
	private String categoria = "";
	private String messaggio = "";
	private String immagine = "";
	private String weila = "0";
	private String privacy = "0";
	private String codeCliente;
	private String nomeCliente = "";
	private String numWeila = "0";

	public SelfieBean(String id, String codeCliente) {
		this.id = id;
		this.codeCliente = codeCliente;
	}

	public SelfieBean(String id, String categoria, String messaggio, String immagine, String weila, String privacy,
			String codeCliente, String nomeCliente, String numWeila) {
		this(id, codeCliente);
		this.categoria = categoria;
		this.messaggio = messaggio;
		this.immagine = immagine;
		this.weila = weila;
		this.privacy = privacy;
		this.nomeCliente = nomeCliente;
		this.numWeila = numWeila;
	}

	/**
	 * Appends {"rows":[{"id","cat","msg","img","wei","pri","code","nam","num"},...]} to the caller's
	 * list and returns that same list. An error leaves the rows already added in place.
	 */
	public static ArrayList<SelfieBean> getSelfieItem(ArrayList<SelfieBean> ret, String inputString) {
		try {
			JSONArray rows = new JSONObject(inputString).getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ret.add(new SelfieBean(row.getString("id"), row.getString("cat"), row.getString("msg"),
						row.getString("img"), row.getString("wei"), row.getString("pri"), row.getString("code"),
						row.getString("nam"), row.getString("num")));
			}
		} catch (JSONException e) {
			Log.d(TAG + "getSelfieItem", e.getMessage());
		}
		return ret;
	}

	public String getId() {
		return id;
	}

	public String getCategoria() {
		return categoria;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public String getImmagine() {
		return immagine;
	}

	public String getWeila() {
		return weila;
	}

	public void setWeila(String weila) {
		this.weila = weila;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getCodeCliente() {
		return codeCliente;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public String getNumWeila() {
		return numWeila;
	}
}
